package command;

/**
 * One group of console commands. CommandManager asks each registered unit in turn whether it
 * takes a line (checkCommand, which keeps the line in the field command) and then runs it
 * (excute).
 */
public abstract class CommandUnit {

	/**
	 * The line that checkCommand took last; excute reads it.
	 */
	protected String command;

	public abstract boolean checkCommand(String cmd);

	public abstract String excute();

	public abstract String excuteAll();

	/**
	 * The title of this unit in the help list.
	 */
	public abstract String help();

	public abstract String[] getCommandList();

	/**
	 * Puts the help text of each command into CommandHelper.
	 */
	public abstract void registerHelp();
}
