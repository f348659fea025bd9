package util;

public class E {

	public static String formatException(Exception e) {
		// Output is toString() then one line per stack frame, each ending in a newline; causes and
		// suppressed exceptions are not included.
		String errCode = new StringBuilder(String.valueOf(e.toString())).append("\n").toString();

		for(StackTraceElement err : e.getStackTrace())
			errCode = new StringBuilder(String.valueOf(errCode)).append(err).append("\n").toString();

		return errCode;
	}
	
	/**
	 * Same format as formatException, for Errors and other non-Exception throwables.
	 */
	public static String formatThrowable(Throwable t) {
		String errCode = new StringBuilder(String.valueOf(t.toString())).append("\n").toString();

		for(StackTraceElement err : t.getStackTrace())
			errCode = new StringBuilder(String.valueOf(errCode)).append(err).append("\n").toString();

		return errCode;
	}

}
