/*
 * Sets up the config with configWithMongo, then starts the TelnetServer console on the configured
 * telnet port. The test signs in with the configured user and password and checks that each status
 * command answers with an expected word before the next prompt.
 */
package com.lanmedex.telnet;

import static org.junit.Assert.assertTrue;

import com.lanmedex.TelnetSession;
import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;

import org.junit.Test;

/** J16: the other console, TelnetServer, started by a caller in place of Telnet. */
public class TelnetServerTest {

	@Test
	public void answersItsStatusCommands() throws Exception {
		TestEnv.configWithMongo();
		new TelnetServer().startTelnet();

		try (TelnetSession session = new TelnetSession(ConfigReader.TELNET_PORT)) {
			session.login(ConfigReader.TELNET_USER_NAME, ConfigReader.TELNET_PASSWORD, "mgsa>");
			// Each pair is a command and the text its answer must contain; all the thread commands
			// are expected to print ThreadName.
			String[][] answers = {{"status", "Buffer Info"}, {"receivestat", "Receive Info"},
					{"stockingstat", "Analyse Info"}, {"threadstat", "ThreadName"}, {"config", "Config Info"},
					{"analysethread", "ThreadName"}, {"dnsinsertthread", "ThreadName"}, {"httpinsertthread", "ThreadName"},
					{"ctinsertthread", "ThreadName"}, {"you", "pps"}};
			for (String[] answer : answers) {
				session.line(answer[0]);
				String text = session.readUntil("mgsa>");
				assertTrue(answer[0] + ": " + text, text.contains(answer[1]));
			}
		}
	}
}
