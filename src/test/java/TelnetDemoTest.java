/*
 * Starts the telnet demo, signs in as 1/1 and checks that state answers with 111111. It then sends
 * a show line that must end the session. Last, it searches log/telnet for a TelnetD log file that
 * names ArrayIndexOutOfBoundsException.
 */
import static org.junit.Assert.assertTrue;

import com.lanmedex.TelnetSession;

import java.io.File;
import java.nio.file.Files;

/** J17: Test.main, the telnet demo whose "show" command fails on purpose (Test is the demo, not JUnit's). */
public class TelnetDemoTest {

	@org.junit.Test
	public void failingCommandEndsTheSessionAndIsLogged() throws Exception {
		Test.main(new String[0]);
		// TelnetSession retries the connection for up to 10 s, so the demo's listener may still be
		// opening port 10010 when this runs.
		try (TelnetSession session = new TelnetSession(10010)) {
			session.login("1", "1", "Search>");
			session.line("state");
			assertTrue(session.readUntil("Search>").contains("111111"));
			session.line("show abc");
			session.readToEnd();
			assertTrue(session.isClosed());
		}
		File logs = new File("log/telnet");
		// The log is written apart from the session, so it is polled every 200 ms for up to 10 s
		// instead of read once.
		com.lanmedex.TestEnv.waitFor(() -> logged(logs), 10000);
	}

	private static boolean logged(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			// Subdirectories are searched depth-first. A file counts only if its name is TelnetD,
			// a dot, exactly two digits and .log (e.g. TelnetD.07.log), and its text holds the
			// exception name.
			if (file.isDirectory() ? logged(file)
					: file.getName().matches("TelnetD\\.\\d\\d\\.log")
							&& new String(Files.readAllBytes(file.toPath())).contains("ArrayIndexOutOfBoundsException")) {
				return true;
			}
		}
		return false;
	}
}
