/*
 * Builds and holds one process-wide telnet console. createTelnetD registers the login shell class,
 * sets the listener and terminal properties, registers the built-in session commands and stores
 * the login name and password. Shells read the username, password and prompt back through
 * getInstance, so createTelnetD must succeed before any connection runs a shell. start and stop
 * drive the port listener, and stop also shuts down logging.
 */
package other;

import command.CommandHelper;
import command.CommandManager;
import command.CommandUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import log.TelnetLOG;

import net.wimpi.telnetd.BootException;
import net.wimpi.telnetd.io.terminal.TerminalManager;
import net.wimpi.telnetd.net.PortListener;
import net.wimpi.telnetd.shell.ShellManager;

import shell.Shell;

import util.E;

public class TelnetD {
	/**
	 * Set only when createTelnetD succeeds; getInstance returns null until then.
	 */
	private static TelnetD c_Self = null;
	private PortListener m_Listeners;

	private String username = "operator";
	// No password until one is given, so nobody signs in to a console that was started without one.
	private  String password;
	private  String prompt = "operator>";

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrompt() {
		return this.prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	private TelnetD() {
	}


	public static TelnetD getInstance() {
		return c_Self;
	}


	public void start() {
		// Does nothing when createTelnetD never got as far as building the listener.
		if (m_Listeners != null)
			m_Listeners.start();
	}


	public void stop() {
		// shutdown application parts
		TelnetLOG.stop();
		if (m_Listeners != null) {
			m_Listeners.stop();
		}
	}




	public String getVersion() {
		return VERSION;
	}


	private void prepareListener(
		String name, Properties settings,Class<Shell> shclass
		) throws BootException {
		m_Listeners = PortListener.createPortListener(name, settings);
	}


	private void prepareShellManager(String key,Class<Shell> shclass) {
		// The key given here is the same name later set as std.loginshell, which ties login
		// sessions to this shell class.
		ShellManager.createShellManager(new HashMap<>(Map.of(key, shclass.getName())));
	}

	public static TelnetD createTelnetD(int port,int max_connnect,int client_timeout,
			String username,String password) {
		// A second call after a success returns null rather than the existing instance. Any
		// failure below also returns null and stores no instance.
		if(TelnetD.c_Self==null) {
			try {
				String shclassname = "shell.MyShell";
				// The class is loaded by name, so a missing class surfaces as
				// ClassNotFoundException and is logged rather than thrown.
				Class<Shell> shclass = (Class<Shell>) Class.forName(shclassname);
				TelnetD td = new TelnetD();

				td.prepareShellManager("myshell",shclass);

				Properties main = new Properties();
				main.setProperty("std.port", ""+port);
				main.setProperty("std.floodprotection", "5");
				main.setProperty("std.maxcon", ""+max_connnect);
				main.setProperty("std.time_to_warning", ""+client_timeout);
				main.setProperty("std.time_to_timedout", "60000");
				main.setProperty("std.housekeepinginterval", "1000");
				main.setProperty("std.connectionfilter", "none");

				main.setProperty("std.inputmode", "character");
				main.setProperty("std.loginshell", "myshell");
				// create default terminals
				main.setProperty("terminals", "vt100,ansi,xterm");
				main.setProperty("term.vt100.class", "net.wimpi.telnetd.io.terminal.vt100");
				main.setProperty("term.vt100.aliases", "default,vt100-am,vt102,dec-vt100");
				main.setProperty("term.ansi.class", "net.wimpi.telnetd.io.terminal.ansi");
				main.setProperty("term.ansi.aliases", "color-xterm,xterm-color,vt320,vt220,linux,screen");
				main.setProperty("term.xterm.class", "net.wimpi.telnetd.io.terminal.xterm");
				main.setProperty("term.xterm.aliases", "xterm-256color");
				TerminalManager.createTerminalManager(main);

				// Registers the unit naming quit, exit, help and ?; its constructor has already
				// added their help texts.
				CommandManager.register(os_user_info);


				// Blank or whitespace-only arguments keep the current values, so the username
				// stays operator and the password stays null.
				if (username != null && username.trim().length() > 0) {
					td.username = username;
				}

				if (password != null && password.trim().length() > 0) {
					td.password = password;
				}
				td.prepareListener("std",main,shclass);
				// Only a console whose listener is ready becomes the instance, so a failed start can be tried again.
				c_Self = td;
				return td;
			} catch (ClassNotFoundException e) {
				TelnetLOG.error(E.formatException(e));
				return null;
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public static void setLogPath(String path) {
		TelnetLOG.setLogPath(path);
	}

	private static final String VERSION =
		"1.0";



	static RunStatus os_user_info = new RunStatus();
	/**
	 * Holds only names and help text for the session commands: checkCommand returns false and both
	 * execute methods return null, while MyShell's loop acts on those words itself.
	 */
	public static class RunStatus extends CommandUnit {
		public RunStatus() {
			registerHelp();
		}
		String[] cmdList = {"quit","exit","help","?"};
		@Override
		public boolean checkCommand(String cmd) {
			return false;
		}

		@Override
		public String excute() {
			return null;
		}

		@Override
		public String excuteAll() {
			return null;
		}

		@Override
		public String help() {
			return "quit/exit       Close current session.\r\n?/help \t\t Show help infomation\r\n";
		}

		@Override
		public String[] getCommandList() {
			return cmdList;
		}

		@Override
		public void registerHelp() {
			CommandHelper.addHelp("quit", "Close current session.");
			CommandHelper.addHelp("exit", "Close current session.");
			CommandHelper.addHelp("?", "Show help infomation.");
			CommandHelper.addHelp("help", "Show help infomation.");
		}
	}

}
