/*
 * Drives the server's telnet console over a socket through TelnetSession: login, help, every show
 * command, history keys, tab completion, quit and the cutoff after wrong passwords. One server
 * with its own MongoDB is started for the whole class, and the username and password are read from
 * its config. Every exchange reads up to the mgsa> prompt, so each answer is kept apart from the
 * next.
 */
package com.lanmedex.telnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TelnetSession;
import com.lanmedex.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/** J15: the server's telnet console. */
public class ConsoleTest {

	private static final String PROMPT = "mgsa>";

	private static int telnetPort;
	private static String user;
	private static String password;

	@BeforeClass
	public static void startServer() throws Exception {
		int mongoPort = TestEnv.freePort();
		telnetPort = TestEnv.freePort();
		TestEnv.startMongo(mongoPort);
		// The second port is the telnet port that every session of the class connects to.
		TestEnv.startServer(TestEnv.freePort(), telnetPort, mongoPort);
		user = TestEnv.config("telnet", "telnet_username");
		password = TestEnv.config("telnet", "telnet_password");
	}

	private static TelnetSession login() throws Exception {
		TelnetSession session = new TelnetSession(telnetPort);
		session.login(user, password, PROMPT);
		return session;
	}

	/**
	 * Sends one line and returns everything printed before the next prompt, which is the command's
	 * whole answer.
	 */
	private static String run(TelnetSession session, String command) throws Exception {
		session.line(command);
		return session.readUntil(PROMPT);
	}

	@Test
	public void threeWrongPasswordsEndTheSession() throws Exception {
		try (TelnetSession session = new TelnetSession(telnetPort)) {
			session.readUntil("Username:");
			session.line(user);
			// After three wrong passwords in a row, the console must say Goodbye and close the
			// connection instead of asking again.
			for (int i = 0; i < 3; i++) {
				session.readUntil("Password:");
				session.line("wrong" + i);
			}
			assertTrue(session.readToEnd().contains("Goodbye"));
			assertTrue(session.isClosed());
		}
	}

	@Test
	public void answersEveryShowCommandAndHelp() throws Exception {
		try (TelnetSession session = login()) {
			String help = run(session, "help");
			assertTrue(help, help.contains("show total") && help.contains("show connect status") && help.contains("quit"));
			assertTrue(run(session, "?").contains("show receive status"));
			assertTrue(run(session, "help show total").contains("show total\tshow receive, send and lost counts"));

			// Each pair is a command and the text its answer must contain; show mongo is checked
			// by a processor name rather than a heading.
			String[][] answers = {{"show config", "Config Info"}, {"show protocol", "Protocol Info"},
					{"show analyse", "Analyse Info"}, {"show mongo", "insertProcessor-1"}, {"show es", "Post-Detail"},
					{"show hdfs", "Post-Detail"}, {"show receive", "Receive Info"}, {"show connect", "Connect Info"},
					{"show total", "Total Info"}};
			for (String[] answer : answers) {
				String text = run(session, answer[0]);
				assertTrue(answer[0] + ": " + text, text.contains(answer[1]));
			}
			assertTrue(run(session, "show nothing").contains("unknown command"));
		}
	}

	@Test
	public void upAndDownWalkTheHistory() throws Exception {
		try (TelnetSession session = login()) {
			run(session, "show receive");
			run(session, "show connect");
			// The history is [show receive, show connect]. Up goes to show connect, up to show
			// receive, down back to show connect, and up again to show receive. The last up stays
			// on show receive, as the missing Connect Info confirms.
			session.type(TelnetSession.UP + TelnetSession.UP + TelnetSession.DOWN + TelnetSession.UP + TelnetSession.UP);
			String text = run(session, "");
			assertTrue(text, text.contains("Receive Info"));
			assertFalse(text, text.contains("Connect Info"));
		}
	}

	@Test
	public void tabListsTheCommandsThatStartSoAndCompletesOnlyASingleOne() throws Exception {
		try (TelnetSession session = login()) {
			session.type("show c" + TelnetSession.TAB);
			// Two commands start with show c, so tab lists both and fills in neither.
			String listed = session.readUntil("show connect");
			assertTrue(listed, listed.contains("show config"));
			// neither of the two is filled in: the line stays as typed
			session.line("");
			session.readUntil("unknown command [show c]");
		}
		try (TelnetSession session = login()) {
			// Only show receive starts with show rec, so tab completes it and an empty line runs
			// it.
			session.type("show rec" + TelnetSession.TAB);
			String text = run(session, "");
			assertTrue(text, text.contains("Receive Info"));
		}
	}

	@Test
	public void quitEndsTheSession() throws Exception {
		try (TelnetSession session = login()) {
			session.line("quit");
			assertTrue(session.readToEnd().contains("Goodbye"));
			assertTrue(session.isClosed());
		}
	}
}
