/*
 * Starts a Telnet console directly, with an empty TELNET_PASSWORD on a free port, and tries three
 * passwords: empty, a single space and a common placeholder. The console must close with Goodbye
 * and never show the mgsa> prompt.
 */
package com.lanmedex.telnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TelnetSession;
import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;

import org.junit.Test;

/** J15: a console whose config gives no telnet_password lets nobody in. */
public class NoPasswordConsoleTest {

	@Test
	public void noPasswordSignsIn() throws Exception {
		// configInit runs first so that it cannot replace the port and password set after it.
		ConfigReader.configInit();
		ConfigReader.TELNET_PORT = TestEnv.freePort();
		ConfigReader.TELNET_PASSWORD = "";
		new Telnet().startTelnet();

		try (TelnetSession session = new TelnetSession(ConfigReader.TELNET_PORT)) {
			session.readUntil("Username:");
			session.line(ConfigReader.TELNET_USER_NAME);
			String text = "";
			for (String password : new String[] {"", " ", "CHANGE_ME"}) {
				text += session.readUntil("Password:");
				session.line(password);
			}
			text += session.readToEnd();
			assertTrue(text, text.contains("Goodbye"));
			assertFalse(text, text.contains("mgsa>"));
		}
	}
}
