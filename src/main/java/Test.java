/*
 * Registers one command unit with the command manager, then starts a telnet listener whose prompt
 * reads "Search>". RunStatus accepts input that begins with "show" plus whitespace, or with
 * "state". checkCommand stores the accepted text in the inherited command field, and excute
 * matches that text again to choose its reply.
 */
import command.CommandHelper;
import command.CommandManager;
import command.CommandUnit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import other.TelnetD;

public class Test {

	public static void main(String[] args) {
		CommandManager.register(thread_status);
		TelnetD td = TelnetD.createTelnetD(10010, 3, 50000, "1", "1");
		TelnetD.setLogPath("log/telnet");
		td.setPrompt("Search>");
		td.start();

	}

	/**
	 * Fixed reply that RunStatus gives for a "state" command.
	 */
	public static String getState(){
		return "111111";
	}
	
	/**
	 * Shared instance created when Test is loaded; its constructor adds two help entries through
	 * registerHelp.
	 */
	static RunStatus thread_status = new RunStatus();

	
	public static class RunStatus extends CommandUnit
	{

		public RunStatus()
		{
			this.registerHelp();
		}

		String[] cmdList = { "show", "state" };
		Pattern patt1 = Pattern.compile("^(show)\\s+\\s*");
		/**
		 * Anchored only at the start, so "statement" is accepted as well as "state".
		 */
		Pattern patt2 = Pattern.compile("^(state)");

		@Override
		public boolean checkCommand(String cmd)
		{

			// patt1 is tried first, and command is overwritten only on a match, so a rejected line
			// leaves the previous command in place.
			Matcher mt = patt1.matcher(cmd);
			if (mt.find())
			{
				command = cmd;
				return true;
			}
			mt = patt2.matcher(cmd);
			if (mt.find())
			{
				command = cmd;
				return true;
			}
			return false;
		}

		@Override
		public String excute()
		{
			Matcher mt = patt1.matcher(command);
			int[] numbers = new int[10];
			if (mt.find())
			{
				// For "show config" the split yields ["show", "config"], so str[1] is the word
				// after show.
				String[] str = command.split("\\s+");
				return "Search " + str[1] + numbers[10];
			}
			mt = patt2.matcher(command);
			if (mt.find())
			{
				return Test.getState();
			}
			return "";
		}

		@Override
		public String excuteAll()
		{
			// excuteAll gives the same reply as excute.
			return excute();
		}

		@Override
		public String help()
		{
			return "Show system running status.";
		}

		@Override
		public String[] getCommandList()
		{
			return cmdList;
		}

		@Override
		public void registerHelp()
		{
			CommandHelper.addHelp("show config", "Show configuration information.");
			CommandHelper.addHelp("show state", "Show system running information.");
		}

	}

}
