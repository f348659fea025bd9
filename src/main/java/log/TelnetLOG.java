package log;

import java.text.SimpleDateFormat;

/* 最好是内部使用的日志信息分类记录（控制打印与否），这样可以控制对外的分出去的日志可读性，和用户层的分隔行为：只是扩展日志对外可有控制行为，使用者可以自调用日志-功能；*/
public class TelnetLOG {
    /**
     * Each level writes to the file when a path is set and to stdout when this is on; both outputs
     * are independent.
     */
    private static boolean output2Stdout = false;

    public static boolean isOutput2Stdout() {
        return output2Stdout;
    }

    public static void setOutput2Stdout(boolean output2Stdout) {
        TelnetLOG.output2Stdout = output2Stdout;
    }

    private static JLogBase telnetLog = null;
    //输出到标准输出的日志
    private static JLogBase print = new JLogBase(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS "));

    static {
        print.setParentClassname(TelnetLOG.class.getName());
    }

    /**
     * 初始化日志文件路径
     * @param path
     */
    public static void setLogPath(String path) {
        //自定义路径，按日期分目录、按小时分文件
        if (path != null) {
            path = path.trim();

            // Closes the previous logger before replacing it; queued lines that have not been
            // written yet are lost.
            if (!path.isEmpty()) {
                if (telnetLog != null) {
                    telnetLog.close();
                }

                try {
                    // The path is quoted as literal text, giving one directory per day and one
                    // file per hour; a path that contains a quote breaks the pattern.
                    telnetLog = new JLogBase(String.format("'%s/'yyyy-MM-dd'/TelnetD.'HH'.log'", path),
                            new SimpleDateFormat("HH:mm:ss_SSS "));
                } catch (Throwable t) {
                    t.printStackTrace();
                    telnetLog = null;
                }
            }//end of checking path empty
        }//end  of checking null path string
    }

    /**
     *Disable the trace information of run class,file and liner
     */
    public static void disableRunTraceInfo() {
        // Affects only the file logger; stdout output keeps its trace info.
        if (telnetLog == null) {
            return;
        }
        telnetLog.setShowClassname(false);
        telnetLog.setShowFilename(false);
        telnetLog.setShowLineNo(false);
    }

    /**
     *Enable the trace information of run class,file and liner
     */
    public static void enableRunTraceInfo() {
        if (telnetLog == null) {
            return;
        }
        telnetLog.setShowClassname(true);
        telnetLog.setShowFilename(true);
        telnetLog.setShowLineNo(true);
    }


    /**
     * Logs an error message to the log file, if a log path is set, and to
     * standard output, if enabled.
     * @param msgs The stringable objects to log.
     */
    public static void error(Object... msgs) {
        // Nothing is written anywhere until setLogPath has been called or output2Stdout has been
        // turned on.
        if (telnetLog != null) {
            telnetLog.trace("[ERROR] | ", msgs);
        }
        if (output2Stdout) {
            print.print("[ERROR] | ", msgs);
        }
    }

    /**
     * Logs an information message to the log file, if a log path is set, and
     * to standard output, if enabled.
     * @param msgs The stringable objects to log.
     */
    public static void info(Object... msgs) {
        if (telnetLog != null) {
            telnetLog.trace("[INFO]  | ", msgs);
        }
        if (output2Stdout) {
            print.print("[INFO]  | ", msgs);
        }
    }

    public static void warn(Object... msgs) {
        if (telnetLog != null) {
            telnetLog.trace("[WARN]  | ", msgs);
        }
        if (output2Stdout) {
            print.print("[WARN]  | ", msgs);
        }
    }

    public static void fatal(Object... msgs) {
        if (telnetLog != null) {
            telnetLog.trace("[FATAL] | ", msgs);
        }
        if (output2Stdout) {
            print.print("[FATAL] | ", msgs);
        }
    }

    /**
     * Logs a debug message to the log file, if a log path is set, and to
     * standard output, if enabled.
     * @param msgs The stringable objects to log.
     */
    public static void debug(Object... msgs) {
        if (telnetLog != null) {
            telnetLog.trace("[DEBUG] | ", msgs);
        }
        if (output2Stdout) {
            print.print("[DEBUG] | ", msgs);
        }
    }

    /**
     * Stops only the file logger's thread; telnetLog stays non-null, so later calls keep queuing
     * entries that no thread writes.
     */
    public static void stop() {
        if (telnetLog != null) {
            telnetLog.close();
        }
    }
}
