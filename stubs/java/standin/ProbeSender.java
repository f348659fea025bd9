/*
 * STAND-IN for the probe, the device that captures traffic and sends it; not the device itself.
 * It reads a file of JSON lines and sends each line to the server as one frame: an 8-byte header
 * (bytes 0 and 1 the source id, bytes 4-7 the body's length, little-endian) and the body. An
 * empty line is sent as a header-only frame, a ping.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.ProbeSender -Dexec.args="<file> [source0 source1] [seconds]"
 * It sends to 127.0.0.1 at the server_port of etc/traffic-config.xml, with source id 1 14 unless
 * given, and stays connected for the given seconds after the last frame.
 */
package standin;

import com.lanmedex.config.ConfigReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ProbeSender {

	public static byte[] frame(byte source0, byte source1, String line) {
		byte[] body = line.getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.put(0, source0).put(1, source1).putInt(4, body.length);
		frame.position(8);
		frame.put(body);
		return frame.array();
	}

	/** Sends the lines over one connection and stays connected for holdMillis. */
	public static void send(String host, int port, byte source0, byte source1, List<String> lines, long holdMillis)
			throws IOException, InterruptedException {
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			for (String line : lines) {
				out.write(frame(source0, source1, line));
			}
			out.flush();
			Thread.sleep(holdMillis);
		}
	}

	public static void main(String[] args) throws Exception {
		ConfigReader.configInit();
		List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		byte source0 = args.length > 2 ? Byte.parseByte(args[1]) : 1;
		byte source1 = args.length > 2 ? Byte.parseByte(args[2]) : 14;
		int seconds = args.length % 2 == 0 ? Integer.parseInt(args[args.length - 1]) : 0;
		send("127.0.0.1", ConfigReader.SERVER_PORT, source0, source1, lines, seconds * 1000L);
		System.out.println("sent " + lines.size() + " frames to 127.0.0.1:" + ConfigReader.SERVER_PORT);
	}
}
