package com.lanmedex.store;

import com.lanmedex.util.LogUtil;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;

/**
 * The open HDFS output stream of one table, with the date path (DateUtil.datePath) its file
 * belongs to.
 */
public class FSStream {

	private String date;

	private FSDataOutputStream out;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public FSDataOutputStream getOut() {
		return out;
	}

	public void setOut(FSDataOutputStream out) {
		this.out = out;
	}

	public void closeStream() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			LogUtil.error("close hdfs stream failed cause: " + e.getMessage());
		}
		out = null;
	}
}
