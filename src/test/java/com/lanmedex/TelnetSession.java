package com.lanmedex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A telnet client for the console tests: it refuses every option the server offers, drops the
 * terminal's escape sequences and reads the text up to a marker.
 */
public class TelnetSession implements Closeable {

	public static final String UP = "\u001b[A";
	public static final String DOWN = "\u001b[B";
	public static final String TAB = "\t";

	private static final int IAC = 255, WILL = 251, WONT = 252, DO = 253, DONT = 254, SB = 250, SE = 240;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private boolean closed;

	/** Connects, waiting up to 10 s for the console's listener to open its port. */
	public TelnetSession(int port) throws IOException, InterruptedException {
		socket = connect(port, System.currentTimeMillis() + 10000);
		socket.setSoTimeout(200);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	private static Socket connect(int port, long end) throws IOException, InterruptedException {
		while (true) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Signs in and returns the text up to the prompt. */
	public String login(String user, String password, String prompt) throws IOException {
		readUntil("Username:");
		line(user);
		readUntil("Password:");
		line(password);
		return readUntil(prompt);
	}

	public void type(String keys) throws IOException {
		out.write(keys.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void line(String text) throws IOException {
		type(text + "\r\n");
	}

	/** The text up to and with marker; throws when 20 s pass or the server closes first. */
	public String readUntil(String marker) throws IOException {
		String text = read(marker);
		if (!text.contains(marker)) {
			throw new AssertionError("no [" + marker + "] in [" + text + "]");
		}
		return text;
	}

	/** All the text until the server closes the session. */
	public String readToEnd() throws IOException {
		return read(null);
	}

	public boolean isClosed() {
		return closed;
	}

	private String read(String marker) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !closed) {
			int b;
			try {
				b = in.read();
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				b = -1;
			}
			if (b == -1) {
				closed = true;
			} else if (b == IAC) {
				command();
			} else if (b == 0x1b) {
				skipEscape();
			} else {
				text.write(b);
				if (marker != null && text.toString(StandardCharsets.UTF_8).endsWith(marker)) {
					break;
				}
			}
		}
		return text.toString(StandardCharsets.UTF_8);
	}

	private void command() throws IOException {
		int command = in.read();
		if (command == WILL || command == DO) {
			int option = in.read();
			out.write(new byte[] {(byte) IAC, (byte) (command == WILL ? DONT : WONT), (byte) option});
			out.flush();
		} else if (command == WONT || command == DONT) {
			in.read();
		} else if (command == SB) {
			int previous = 0;
			for (int b = in.read(); b != -1 && !(previous == IAC && b == SE); b = in.read()) {
				previous = b;
			}
		}
	}

	/** ESC [ digits and ; up to the final letter. */
	private void skipEscape() throws IOException {
		int b = in.read();
		if (b != '[') {
			return;
		}
		do {
			b = in.read();
		} while (b != -1 && !Character.isLetter(b));
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
