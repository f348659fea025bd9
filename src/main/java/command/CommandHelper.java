package command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Help text of each console command, filled by the units' registerHelp.
 */
public class CommandHelper {

	private static Map<String, String> helps = new ConcurrentHashMap<String, String>();

	public static void addHelp(String cmd, String help) {
		helps.put(cmd, help);
	}

	public static String getHelp(String cmd) {
		return helps.get(cmd);
	}
}
