package command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import other.SimpleCompletor;

/**
 * The registered command units of the telnet console, asked in the order they were registered.
 */
public class CommandManager {

	private static List<CommandUnit> units = new CopyOnWriteArrayList<CommandUnit>();

	public static void register(CommandUnit unit) {
		if (!units.contains(unit)) {
			units.add(unit);
		}
	}

	/**
	 * Runs the line on the first unit that takes it. Synchronized because a unit keeps the line it
	 * took in a field until excute reads it.
	 */
	public static synchronized String executeCommand(String cmd) {
		for (CommandUnit unit : units) {
			if (unit.checkCommand(cmd)) {
				return unit.excute();
			}
		}
		return "unknown command [" + cmd + "], type ? or help for help";
	}

	public static String help() {
		StringBuilder sb = new StringBuilder();
		for (CommandUnit unit : units) {
			sb.append(unit.help()).append("\r\n");
			for (String cmd : unit.getCommandList()) {
				String help = CommandHelper.getHelp(cmd);
				sb.append("  ").append(String.format("%-20s", cmd)).append(help == null ? "" : help).append("\r\n");
			}
		}
		return sb.toString();
	}

	public static String help(String cmd) {
		cmd = cmd.trim();
		String help = CommandHelper.getHelp(cmd);
		if (help == null) {
			return "no help for [" + cmd + "]";
		}
		return cmd + "\t" + help;
	}

	/**
	 * Fills list with every command that starts with cmd.
	 */
	public static int complete(String cmd, ArrayList<String> list) {
		SimpleCompletor completor = new SimpleCompletor();
		for (CommandUnit unit : units) {
			completor.addCandidateString(unit.getCommandList());
		}
		return completor.complete(cmd, list);
	}
}
