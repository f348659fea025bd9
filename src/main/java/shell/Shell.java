package shell;

import net.Connection;
import net.ConnectionListener;

public
interface Shell
extends ConnectionListener
{
	void run(Connection con);
}
