/*
 * Routes info, debug and error messages to three log4j loggers named "forI", "forD" and "forE", so
 * the log4j configuration can send each level to its own appender. The overloads that take a
 * Throwable also log its stack trace.
 */
package com.lanmedex.util;

import org.apache.log4j.Logger;

public class LogUtil {
    private static Logger debugLog = Logger.getLogger("forD");
    private static Logger infoLog = Logger.getLogger("forI");
    private static Logger errLog = Logger.getLogger("forE");

    public static void info(String message) {
        infoLog.info(message);
    }

    public static void info(String message, Throwable t) {
        infoLog.info(message, t);
    }

    public static void debug(String message) {
        debugLog.debug(message);
    }

    public static void debug(String message, Throwable t) {
        debugLog.debug(message, t);
    }

    public static void error(String message) {
        errLog.error(message);
    }

    public static void error(String message, Throwable t) {
        errLog.error(message, t);
    }
}
