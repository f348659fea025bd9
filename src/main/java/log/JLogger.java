package log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to a file whose path is derived from a date format,
 * switching to a new file at the start of each timing period.
 */
public class JLogger {

	/**
	 * The line separator string. This is the value of <code>
	 * System.getProperty("line.separator")</code>.
	 */
	private final static String LINESEPARATOR = System.getProperty("line.separator");

	/**
	 * Writer for write log
	 */
	private Writer writer;

	/**
	 * File for write log
	 */
	private File logFile;
	/*当前日志周期的起始时间，以及周期长度（毫秒）*/
	private long timingBase = 0;
	/**
	 * Default period is one hour in milliseconds; it also works as the divisor that aligns each
	 * file to a period boundary.
	 */
	private long timingSpace = 3600000; //one hour
	/**
	 * @return the timingSpace
	 */
	public long getTimingSpace() {
		return timingSpace;
	}

	/**
	 * @param timingSpace the timingSpace to set
	 */
	public void setTimingSpace(long timingSpace) {
		this.timingSpace = timingSpace;
	}
	/**
	 * Path format of log file
	 */
	private final SimpleDateFormat pathFormat;

	/**
	 * Error string
	 */
	private String errString = "";

	private final StringBuilder sb = new StringBuilder();


	/**
	 * Constructor of Logger
	 * 
	 * @param pathTemple
	 *            path format of log file
	 */
	public JLogger(String pathTemple) {
		pathFormat = new SimpleDateFormat(pathTemple);
	}

	/**
	 * @return the error String
	 */
	public final String getErrString() {
		return this.errString;
	}

	private void createNewLogFile(long t) throws IOException{
		// Rounds t down to a period boundary, e.g. t=5400000 with a 3600000 span gives a base of
		// 3600000; the path is formatted from this base, not from t.
		this.timingBase = t/timingSpace*timingSpace;
		logFile = new File(pathFormat.format(new Date(timingBase)));
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Check the file and the writer
	 */
	private boolean checkFile() throws IOException {
		// Check log file
		if (!logFile.exists()) {
			File pf = logFile.getParentFile();
			// Parent directories are created only when the file is missing; a mkdirs failure is
			// reported through errString, not by an exception.
			if (pf != null && !pf.exists()) { // 判断这个pf父路径是否存在，不存在创建目录；
				if (!pf.mkdirs()) { // 创建目录
					this.errString = "JLogger can_not create path " + pf.getPath();
					return false;
				}
			} // 文件创建之前，父目录必须存在；

			// A missing file with an open writer means it was removed externally; reopening
			// recreates it.
			if (writer != null) {
				writer.close();
				writer = null;
			}
		} // end of file exist or not;

		// Check writer
		if (writer == null) {
            /* FileWriter(File file,boolean append)
             * 参数解释：send data to File,param append whether the data is append to the end of file.*/
			writer = new FileWriter(logFile, true);
		}

		return true;
	}

	/**
	 * Append text to log file
	 * 
	 * @param s
	 *            text to append
	 * @return true for successful, false for fail
	 * @throws IOException
	 */
	private boolean append(long t, String s) throws IOException {
		// Empty lines are skipped but still count as success, and they never trigger rotation.
		if (s == null || s.isEmpty()) {
			return true;
		}

		// The base starts at 0, so the first real timestamp always creates a file; earlier
		// timestamps never roll back.
		if ((t - this.timingBase) >= this.timingSpace) {
			this.createNewLogFile(t);
		}
		if (!checkFile()) {
			return false;
		}

		writer.write(s);
		writer.write(LINESEPARATOR);
		// Flushed after every line so the file is current even if the process ends abruptly.
		writer.flush(); // 因为先创建的FileWriter，所以要flush一下，把数据刷出。

		return true;
	}

	/**
	 * Closes the open log file, if any; a later append opens it again.
	 */
	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Append strings to lof file
	 * 
	 * @param ss
	 *            strings be appended
	 * @return success or not
	 * @throws IOException
	 */
	public boolean append(long t, Object... ss) throws IOException {
		// Reusing sb makes this method unsafe to call concurrently; JLogBase calls it from one
		// thread or under its own lock.
		sb.setLength(0);

		// Concatenate strings
		for (Object s : ss) {
			sb.append(s);
		}

		return append(t, sb.toString());
	}

}
