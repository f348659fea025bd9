/*
 * Runs one telnet session: a login dialog checked against the credentials held by the TelnetD
 * instance, then a prompt loop. The loop reads a line, records it in history and then ends the
 * session, prints help or hands the line to CommandManager. A TabFilter on the prompt field calls
 * back into the history and completion methods, which share the history and terminal fields set in
 * run. The connection callbacks write notices to the same terminal, so they rely on run having
 * stored it first.
 */
package shell;

import command.CommandManager;
import command.History;

import net.wimpi.telnetd.io.BasicTerminalIO;
import net.wimpi.telnetd.io.toolkit.BufferOverflowException;
import net.wimpi.telnetd.io.toolkit.Editfield;
import net.wimpi.telnetd.io.toolkit.Label;

import java.io.IOException;
import java.util.ArrayList;

import log.TelnetLOG;

import net.wimpi.telnetd.net.Connection;
import net.wimpi.telnetd.net.ConnectionEvent;

import other.TabFilter;
import other.TelnetD;

public class MyShell
	implements Shell {
	private static final int LOGIN_STATUS_USERNAME = 1;
	private static final int LOGIN_STATUS_PASSWORD = 2;
	private static final int LOGIN_STATUS_LOGIN = 3;
	/**
	 * Created anew in each run, so history belongs to one session; the history methods return null
	 * while it is unset.
	 */
	private History myHis = null;
	private Connection m_Connection;

	private BasicTerminalIO m_IO;

	private Editfield m_EF;

	private int loginStatus = LOGIN_STATUS_USERNAME;
	public static final int HISTORY_LEN = 500;


	@Override
	public void run(Connection con) {


		try {
			myHis = new History();
			if (myHis != null) {
				myHis.setMaxSize(HISTORY_LEN);

			}
			String telUser = TelnetD.getInstance().getUsername();
			String telPwd = TelnetD.getInstance().getPassword();
			String prompt = TelnetD.getInstance().getPrompt();


			m_Connection = con;
			m_IO = m_Connection.getTerminalIO();
			m_Connection.addConnectionListener(this);

			m_IO.eraseScreen();
			m_IO.homeCursor();

			boolean done = false;

			// Counts password prompts since the last name match and is reset when the name
			// matches. For example, a wrong name three times in a row, or a right name followed by
			// three wrong passwords, closes the session.
			int errorCount = 0;
			while (LOGIN_STATUS_LOGIN != loginStatus) {
				String username = "";
				String password = "";

				if (LOGIN_STATUS_USERNAME == loginStatus) {

					if (errorCount > 0) {
						m_IO.write("\r\n");
						m_IO.flush();
					}
					Label lbUsername =
						new Label(m_IO, "Username", "Username:");
					Editfield edUsername =
						new Editfield(m_IO, "edit", 32);

					lbUsername.draw();
					edUsername.draw();

					edUsername.run();
					username = edUsername.getValue();

					if (username.equals(telUser)) {
						loginStatus = LOGIN_STATUS_PASSWORD;
						errorCount = 0;
					}
				}

				// A password is read on every pass, whether or not the name matched, but it is
				// compared only in the PASSWORD state.
				m_IO.write("\r\n");
				m_IO.flush();
				Label lbPassword =
					new Label(m_IO, "Password", "Password:");
				Editfield edPassword =
					new Editfield(m_IO, "edit", 32);

				lbPassword.draw();
				edPassword.draw();
				edPassword.setPasswordField(true);

				edPassword.run();
				password = edPassword.getValue();

				errorCount += 1;

				if (loginStatus == LOGIN_STATUS_PASSWORD) {
					if (password.equals(telPwd)) {
						break;
					}
				}

				if (errorCount == 3) {
					m_IO.homeCursor();
					m_IO.eraseScreen();
					m_IO.write(">Goodbye!....\r\n\r\n");
					m_IO.flush();
					m_IO.close();
					m_Connection.close();
					return;
				}
			}

			m_IO.write("\r\n");
			m_IO.flush();
			m_IO.eraseScreen();
			m_IO.homeCursor();
			showhelp();
			// The label and edit field are built once and reused for every command; TabFilter
			// needs both, plus this shell, to redraw the prompt and fill in completions.
			Label l = new Label(
				m_IO, "promtLabel", prompt);
			m_EF = new Editfield(
				m_IO, "edit", 80);
			TabFilter filter = new TabFilter();
			filter.setMyED(m_EF);
			filter.setMysh(this);
			filter.setMyLB(l);

			m_EF.registerInputFilter(filter);

			while (!done) {
				l.setLocation(null);
				l.draw();
				m_EF.clear();

				m_EF.run();

				String _command = m_EF.getValue();

				if (_command != null) {
					_command = _command.trim();
				}
				// An empty line prints a newline and prompts again without touching history.
				if (_command.length() <= 0) {
					//就是直接回车就会出现回车
					if(_command.isEmpty()) {
						m_IO.write("\r\n");
						m_IO.flush();
					}
					continue;
				}
				// Each nonempty command goes into history, quit words included, and the history
				// position is reset to its end.
				myHis.addToHistory(_command);
				myHis.moveToEnd();

				if (_command.equalsIgnoreCase("q")
					|| _command.equalsIgnoreCase("quit")
					|| _command.equalsIgnoreCase("exit")) {
					break;
				}

				// An exact help or ? lists all help, and help followed by text asks for help on
				// that text. Anything else is executed, with any non-null result printed on a new
				// line.
				if (_command.equals("?") || _command.equals("help")) {
					String ret =CommandManager.help();
					if(ret!=null) {
						m_IO.write("\r\n");
						m_IO.write(ret);
					}
				}
				else if(_command.startsWith("help ") && _command.length()>5) {
					String ret = CommandManager.help(_command.substring(5));
					if(ret!=null) {
						m_IO.write("\r\n");
						m_IO.write(ret);
					}
				}
				else {
					String ret =  CommandManager.executeCommand(_command);
					if(ret!=null) {
						m_IO.write("\r\n");
						m_IO.write(ret);
					}

				}

				m_IO.write("\r\n");
				m_IO.flush();
			}

			m_IO.homeCursor();
			m_IO.eraseScreen();
			m_IO.write("Goodbye!....\r\n\r\n");
			m_IO.flush();
			m_IO.close();

		} catch (Throwable t) {
			// Any error, including terminal I/O failures, closes the connection and is logged.
			m_Connection.close();
			TelnetLOG.error("run()", t);
		}
	}

	@Override
	public void connectionTimedOut(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_TIMEDOUT\r\n");
			m_IO.flush();
			m_Connection.close();
		} catch (Exception ex) {
			TelnetLOG.error(
				"connectionTimedOut()", ex);
		}
	}

	@Override
	public void connectionIdle(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_IDLE\r\n");
			m_IO.flush();
		} catch (IOException e) {
			TelnetLOG.error(
				"connectionIdle()", e);
		}

	}

	@Override
	public void connectionLogoutRequest(ConnectionEvent ce) {
		try {
			m_IO.write("CONNECTION_LOGOUTREQUEST\r\n");
			m_IO.flush();
		} catch (Exception ex) {
			TelnetLOG.error(
				"connectionLogoutRequest()",
				ex);
		}

	}

	@Override
	public void connectionSentBreak(ConnectionEvent ce) {
		try {

			m_IO.write("CONNECTION_BREAK\r\n");
			m_IO.flush();
		} catch (Exception ex) {
			TelnetLOG.error(
				"connectionSentBreak()", ex);
		}

	}

	public static Shell createShell() {
		return new MyShell(); // create this shell
	}

	public static void main(String[] args) {
		System.out.println(BasicTerminalIO.TABULATOR);
	}

	/**
	 * Called by TabFilter on the up arrow; returns null when history is unset or cannot move back,
	 * so the field is left unchanged.
	 */
	public String getPrevCommand() {
		 if(myHis!=null && myHis.movePrevious()) {
			 return  myHis.current();
		 }
		 return null;
	}

	public String getNextCommand() {
		 if(myHis!=null && myHis.moveNext()) {
			 return  myHis.current();
		 }
		 return null;
	}


	/**
	 * Strips a leading help prefix so that only the command part is completed, and puts the prefix
	 * back in what is written to the field. A single match replaces the field. Several matches are
	 * listed on a new line and the prompt is redrawn. The field then gets the first candidate cut
	 * after its next word when every other candidate starts with that cut, and the typed text
	 * otherwise.
	 */
	public void autoCompleteCommand(String cmd,Label myLB,Editfield myED) {

		 ArrayList<String> _templist = new ArrayList<String>();
		 String preHelp = "";
		 if(cmd.startsWith("help ")) {
				cmd = cmd.substring(4);
				cmd = cmd.trim();
				preHelp = "help ";
		 }
		 CommandManager.complete(cmd, _templist);
		 try {
			 if(_templist.size()==1) {
					 String _command = _templist.get(0);
					 myED.setValue(preHelp+_command);
				 }
			 else if(_templist.size()>1) {
					 String text = _templist.get(0);
					 int startPos = 0;
					 int endPos = text.length();



						 // Finds the first non-space character after the typed length, then the
						 // next space after it. With typed sh and first candidate show status the
						 // cut is show; with typed show it is show status.
						 for(int i=cmd.length(); i < text.length(); i++) {
							 if(text.charAt(i)!=' ') {
								 startPos = i;
								 break;
							 }
						 }

						 if(startPos < text.length()-1) {
							 for(int i=startPos+1; i < text.length(); i++) {
								 if(text.charAt(i)==' ') {
									 endPos = i;
									 break;
								 }
							 }
						 }

					 text = text.substring(0,endPos);


					 // startPos is reused here: it stays at the list size only if every candidate
					 // begins with the cut text.
					 startPos = _templist.size();


					 for(int i=1; i < _templist.size(); i++) {
						 if(!_templist.get(i).startsWith(text)) {
							 startPos =i;
							 break;
						 }
					 }
					 // List the candidate commands
					 m_IO.write("\r\n");
					 for(int i=0;i < _templist.size();i++) {
						  m_IO.write(_templist.get(i)+"\t");
					 }
					 m_IO.write("\r\n");
					 myLB.setLocation(null);
					 myLB.draw();
					 myED.clear();


					 if(startPos == _templist.size()) {
							 myED.setValue(preHelp+text);
					 }
					 else {
						 // Just print the command out
						 myED.setValue(preHelp+cmd);
					 }
				 }


		 } catch (BufferOverflowException e) {
			e.printStackTrace();
		 } catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showhelp() throws IOException {

		 m_IO.write("\r\n");
		 m_IO.write("exit|q|quit    \tclose current session. \r\n");
		 m_IO.write("?|help    \t\tfor help. \r\n");
		 m_IO.write("\r\n");

	}
}
