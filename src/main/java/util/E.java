package util;

public class E {

	/**
	 * Returns the exception's toString, then each stack frame, each on its own newline-terminated
	 * line; frames of any cause are not included.
	 */
	public static String formatException(Exception e) {
		String errCode = e.toString() + "\n";

		for(StackTraceElement err : e.getStackTrace())
			errCode = errCode + err + "\n";

		return errCode;
	}
	
	/**
	 * Produces the same text as formatException, but accepts any Throwable, including Errors.
	 */
	public static String formatThrowable(Throwable t) {
		String errCode = t.toString() + "\n";

		for(StackTraceElement err : t.getStackTrace())
			errCode = errCode + err + "\n";

		return errCode;
	}

}
