package log;

import java.io.IOException;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import util.E;

/**
 * Each file-backed instance is a daemon thread draining its own queue, so logging calls do not
 * block on file I/O and a still-running logger does not keep the JVM alive.
 */
public class JLogBase extends Thread {
    /**
     * Non-null only when a file constructor ran; trace() checks it to decide between queuing the
     * line and writing it directly.
     */
    JLogBase me = null;
    /*日志打印时的时间每行前面*/
    private SimpleDateFormat headerFormat = null;
    private JLogger jLogger = null;
    private boolean showClassname = true;
    private boolean showFilename = true;
    private boolean showLineNo = true;
    private String parentClassname = null;
    private volatile boolean running = false;
    /*StringBuilder 复用，sb用于分状态源打印指定的*/
    StringBuilder sb = new StringBuilder();

    public void setParentClassname(String parentClassname) {
        this.parentClassname = parentClassname;
    }

    /**
     * @return the headerFormat
     */
    public SimpleDateFormat getHeaderFormat() {
        return headerFormat;
    }

    /**
     * @param headerFormat the headerFormat to set
     */
    public void setHeaderFormat(SimpleDateFormat headerFormat) {
        this.headerFormat = headerFormat;
    }

    /**
     * Stdout-only form: no JLogger and no thread, so trace() returns at once and only print()
     * produces output.
     */
    public JLogBase(SimpleDateFormat headerFormat) {
        this.headerFormat = headerFormat;
    }

    /**
     * @param logFilenameTimeFormatString '/var/log/app/'yyyy-MM-dd'/Test.'HH
     * @param headerFormat                （SimpleDateFormat）今排好的，也作为参数，完全就可以共享一个；
     */
    public JLogBase(String logFilenameTimeFormatString, SimpleDateFormat headerFormat) {
        /* 表示“”中的字符不能使用SimpleDateFormat中的关键字，不会被过滤，jdk中帮助文档：12、转义数据中的文本。
         * 包含在 ASCII 单引号字符（即 '）之间的文本不进行解析，而是直接复制到新的时间格式字符串中。
         * 的解析中继续使用模式符号或者文字类型，可以使用单引号(’)普通字符将是模式对照。
         * （比如：yyyyMMdd HH:mm:ss， 问题就是传内容，只有加引号了他才会把内容当成字符串，
         * 而不是模式符号！例：yyyyMMdd 'at' HH:mm:ss）*/
        this.headerFormat = headerFormat;
        // The argument is a SimpleDateFormat pattern, so literal path text must sit in single
        // quotes, e.g. '/var/log/app/'yyyy-MM-dd'/Test.'HH.
        jLogger = new JLogger(logFilenameTimeFormatString);
        me = this;
        me.setName(logFilenameTimeFormatString);
        me.running = true;
        me.start();
    }

    /**
     * @param format 'TestJlog.'yyyy-MM-dd'.log' 则是每天有一个日志文件，用程序打印的时间值来判断是否有日志文件
     * @param timeSpan 时间间隔轮转，分钟，根据print的时间来打印日志
     */
    public JLogBase(String format, SimpleDateFormat headerFormat, int timeSpan) {
        this.headerFormat = headerFormat;
        jLogger = new JLogger(format);
        // timeSpan is in minutes and becomes milliseconds, e.g. 15 gives 900000; with int
        // arithmetic, values above about 35791 minutes overflow.
        jLogger.setTimingSpace(timeSpan * 60000);
        me = this;
        me.setName(format);
        me.running = true;
        me.start();
    }

    /**
     * @return the showClassname
     */
    public boolean isShowClassname() {
        return showClassname;
    }

    /**
     * @param showClassname the showClassname to set
     */
    public void setShowClassname(boolean showClassname) {
        this.showClassname = showClassname;
    }

    /**
     * @return the showFilename
     */
    public boolean isShowFilename() {
        return showFilename;
    }

    /**
     * @param showFilename the showFilename to set
     */
    public void setShowFilename(boolean showFilename) {
        this.showFilename = showFilename;
    }

    /**
     * @return the showLineNo
     */
    public boolean isShowLineNo() {
        return showLineNo;
    }

    /**
     * @param showLineNo the showLineNo to set
     */
    public void setShowLineNo(boolean showLineNo) {
        this.showLineNo = showLineNo;
    }

    /**
     * Appends to sb, not a fresh buffer, so the caller must clear sb first; null items and null
     * toString() results are skipped.
     */
    private String catStrings(String text, Object... msgs) {
        if (text != null)
            sb.append(text);
        if (msgs != null && msgs.length > 0) {
            try {
                for (Object obj : msgs) {
                    if (obj != null) {
                        String tmp = obj.toString();
                        if (tmp != null) {
                            sb.append(tmp);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Finds the first frame after the last frame of clsName and describes the caller; set
     * parentClassname when a wrapper such as TelnetLOG sits between the caller and this class.
     */
    private String getTraceInfo() {
        if (!this.showClassname && !this.showFilename && !this.showLineNo) {
            return "";
        }
        String clsName = null;
        if (parentClassname == null) {
            clsName = JLogBase.class.getName();
        } else {
            clsName = parentClassname;
        }
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        int index = 0;
        // Searched from the outermost frame, so the frame found is the last one of clsName.
        for (int i = stacks.length - 1; i >= 0; i--) {
            if (clsName.equals(stacks[i].getClassName())) {
                index = i + 1;
                break;
            }
        }
        // If clsName is never found, index stays 0 and frame 0 is described; if it is the last
        // frame, nothing is appended here and the fallback below runs.
        if (index < stacks.length) {
            if (isShowClassname()) {
                //不能使用$ ，因为在正则表达中这里表示字符行的结束符，它属于正则表达式的关键字；
                String cls = stacks[index].getClassName();
                // Cuts at the first '$' so inner and anonymous classes show their outer class
                // name; pos > 0 keeps names that start with '$'.
                int pos = cls.indexOf("$");
                if (pos > 0) {
                    sb.append(cls.substring(0, pos));
                } else {
                    sb.append(cls);
                }
                if (isShowLineNo()) {
                    sb.append(" (line ").append(stacks[index].getLineNumber()).append(")");
                }
            } else if (isShowFilename()) {
                sb.append(stacks[index].getFileName());
                if (isShowLineNo()) {
                    sb.append(" (line ").append(stacks[index].getLineNumber()).append(")");
                }
            } else if (isShowLineNo()) {
                sb.append(" (line ").append(stacks[index].getLineNumber()).append(")");
            }
        }
        // Fallback reuses frame 0, the frame for getTraceInfo itself.
        if (sb.length() == 0) {
            if (isShowClassname()) {
                //不能使用$ ，因为在正则表达中这里表示字符行的结束符，它属于正则表达式的关键字；
                String cls = stacks[0].getClassName();
                int pos = cls.indexOf("$");
                if (pos > 0) {
                    sb.append(cls.substring(0, pos));
                } else {
                    sb.append(cls);
                }
                if (isShowLineNo()) {
                    sb.append(" (line ").append(stacks[0].getLineNumber()).append(")");
                }
            } else if (isShowFilename()) {
                sb.append(stacks[0].getFileName());
                if (isShowLineNo()) {
                    sb.append(" (line ").append(stacks[0].getLineNumber()).append(")");
                }
            } else if (isShowLineNo()) {
                sb.append(" (line ").append(stacks[0].getLineNumber()).append(")");
            }
        }

        return sb.toString();
    }

    /**
     * Synchronized because sb is shared between calls; the SimpleDateFormat, which is not
     * thread-safe and may be shared with other instances, is used under its own lock.
     */
    public synchronized void trace(String preHit, Object... msgs) {
        if (jLogger == null)
            return;
        String preTime = "";
        long tm = System.currentTimeMillis();
        if (this.headerFormat != null) {
            synchronized (this.headerFormat) {
                preTime = this.headerFormat.format(new Date(tm));
            }
        }
        // The result of getTraceInfo is copied into progMsg before sb is cleared again below;
        // reversing the order would drop the trace text.
        sb.delete(0, sb.length());
        //获取调用的程序信息,类名，文件名和行号
        String progMsg = getTraceInfo();
        if (preHit == null) {
            preHit = "";
        }
        sb.delete(0, sb.length());
        String msg = catStrings(preHit + preTime + " " + progMsg + " ",
                msgs);
        try {
            if (me == null) {
                if (!this.jLogger.append(tm, msg)) {
                    System.err.println(this.jLogger.getErrString());
                }
            } else {
                // Queued lines keep their creation time, so file rotation follows the time of the
                // call, not the time of the write.
                logBlockingQueue.add(new LogInfo(tm, msg));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same format as trace but written to stdout synchronously; works even when no file logger
     * exists.
     */
    public synchronized void print(String preHit, Object... msgs) {
        String preTime = "";
        long tm = System.currentTimeMillis();
        if (this.headerFormat != null) {
            synchronized (this.headerFormat) {
                preTime = this.headerFormat.format(new Date(tm));
            }
        }
        sb.delete(0, sb.length());
        String progMsg = getTraceInfo();
        if (preHit == null) {
            preHit = "";
        }
        sb.delete(0, sb.length());
        String msg = catStrings(preHit + preTime + " " + progMsg + " ",
                msgs);
        System.out.println(msg);
    }

    private BlockingQueue<LogInfo> logBlockingQueue = new LinkedBlockingQueue<LogInfo>();

    static {
        // Replaces the JVM-wide default handler when this class loads; it logs the death of a
        // JLogBase thread and prints that of any other thread, as the JVM does without a handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (t instanceof JLogBase) {
                            TelnetLOG.error("FAT: Thread ", JLogBase.class.getName(), " died due to ",
                                    E.formatThrowable(e));
                        } else {
                            System.err.print("Exception in thread \"" + t.getName() + "\" ");
                            e.printStackTrace();
                        }
                    }
                });
        //open and close a Selector once when the class is loaded
        try {
            Selector.open().close();
        } catch (IOException e) {
            TelnetLOG.error("Selector failed to open", E.formatException(e));
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see Thread#start()
     */
    @Override
    public void start() {
        // Starting only from NEW makes repeated start() calls harmless instead of throwing
        // IllegalThreadStateException.
        if (this.getState() == Thread.State.NEW) {
            this.setDaemon(true);
            super.start();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The one-second timeout lets the loop notice running == false after close()
                // without being interrupted.
                LogInfo msg = logBlockingQueue.poll(1, TimeUnit.SECONDS);
                // A false return from append is ignored here, so write failures on this path are
                // not reported.
                if (msg != null && this.jLogger != null) {
                    this.jLogger.append(msg.getLogTime(), msg.getLogMessage());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The loop has ended, so the file the logger has open is released.
        try {
            this.jLogger.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the loop within about a second; entries still queued at that point are not written,
     * and the log file is closed.
     */
    public void close() {
        running = false;
    }

    class LogInfo {
        private long logTime;
        private String logMessage;

        public LogInfo(long tm, String msg) {
            this.logMessage = msg;
            this.logTime = tm;
        }

        public long getLogTime() {
            return logTime;
        }

        public void setLogTime(long logTime) {
            this.logTime = logTime;
        }

        public String getLogMessage() {
            return logMessage;
        }

        public void setLogMessage(String logMessage) {
            this.logMessage = logMessage;
        }

    }
}
