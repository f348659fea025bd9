/*
 * Base for the traffic counters: a key, plus upload, download, time and connection totals that
 * only grow through the update methods, and flag and appClass that setters overwrite. Fields are
 * package-visible so each subclass reads them directly when getUpdateDocument maps them to short
 * BSON field names.
 */
package com.lanmedex.stat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;

public abstract class Stat{

	/**
	 * id或者名字
	 */
	String key;

	/**
	 * 上传量
	 */
	long upload;

	/**
	 * 下载量
	 */
	long download;

	/**
	 * 活跃时间
	 */
	long time;

	/**
	 * 最近的更新时间
	 */
	long lastUpdateTime;

	/**
	 * 连接数
	 */
	int connectNumber;

	/**
	 * appClass,for protocol
	 */
	int appClass;

	/**
	 * flag
	 */
	int flag;

	public void setKey(String key){
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void updateUpload(long upload) {
		this.upload += upload;
	}

	public void updateDownload(long download) {
		this.download += download;
	}

	public void updateTime(long time) {
		this.time += time;
	}

	public void updateConnectNumber(int connectNumber) {
		this.connectNumber += connectNumber;
	}

	/**
	 * Formats now to the minute and parses it back, dropping seconds and milliseconds in the local
	 * time zone: 12:34:56.789 becomes 12:34:00.000 as epoch milliseconds. A new formatter is made
	 * per call because SimpleDateFormat keeps mutable state.
	 */
	public void updateLastUpdateTime() throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		String time = simpleDateFormat.format(new Date());
		lastUpdateTime = simpleDateFormat.parse(time).getTime();
	}

	public long getLastUpdateTime(){
		return lastUpdateTime;
	}

	public void setAppClass(int appClass) {
		this.appClass = appClass;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public abstract Document getUpdateDocument();
	
}
