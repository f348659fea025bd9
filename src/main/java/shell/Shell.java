/*
 * Telnet shell type whose run method drives one connection's whole session.
 */
package shell;

import net.wimpi.telnetd.net.Connection;

public
interface Shell
extends net.wimpi.telnetd.shell.Shell
{
	void run(Connection con);
}
