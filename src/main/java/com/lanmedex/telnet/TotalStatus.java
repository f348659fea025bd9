/*
 * Holds per-protocol counters as AtomicLongs, so many threads can update them without locks, and
 * renders them as one table row. Each update method adds one to a counter, or a given batch size
 * for the int overloads. toString reads the counters one at a time, so a row taken during updates
 * may mix values from different moments.
 */
package com.lanmedex.telnet;

import com.lanmedex.config.ConfigReader;

import java.util.concurrent.atomic.AtomicLong;

public class TotalStatus {
	private String protocol;
	private AtomicLong receive = new AtomicLong();
	private AtomicLong cache = new AtomicLong();
	private AtomicLong send = new AtomicLong();
	private AtomicLong send_es = new AtomicLong();
	private AtomicLong send_mongo = new AtomicLong();
	private AtomicLong send_hdfs = new AtomicLong();
	private AtomicLong lost = new AtomicLong();
	private AtomicLong error = new AtomicLong();
	private AtomicLong lost_es = new AtomicLong();
	private AtomicLong lost_mongo = new AtomicLong();
	private AtomicLong lost_hdfs = new AtomicLong();
	
	
	public TotalStatus(String protocol) {
		this.protocol = protocol;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// A protocol with no entry in LUA_MAPPINGS prints its own name.
		sb.append(String.format("%-10s", getRealName(protocol))).append("\t");
		// The row holds the name left-aligned in 10 columns, then eight counters right-aligned in
		// 10 each, tab-separated and ending in CRLF. It shows receive, error, and the send and
		// lost counters for es, mongo and hdfs; cache, send and lost are not printed.
		sb.append(String.format("%10s", receive)).append("\t");
		sb.append(String.format("%10s", send_es)).append("\t");
		sb.append(String.format("%10s", send_mongo)).append("\t");
		sb.append(String.format("%10s", send_hdfs)).append("\t");
		sb.append(String.format("%10s", error)).append("\t");
		sb.append(String.format("%10s", lost_es)).append("\t");
		sb.append(String.format("%10s", lost_mongo)).append("\t");
		sb.append(String.format("%10s", lost_hdfs)).append("\r\n");
		return sb.toString();
	}
	
	public void updateReceive(){
		this.receive.incrementAndGet();
	}
	public void updateError(){
		this.error.incrementAndGet();
	}
	public void updateCache(){
		this.cache.incrementAndGet();
	}
	public void updateSend(){
		this.send.incrementAndGet();
	}
	public void uodateLost(){
		this.lost.incrementAndGet();
	}
	public void updateLostEs(){
		this.lost_es.incrementAndGet();
	}
	/**
	 * Adds a batch count in one atomic step; a negative argument would lower the counter.
	 */
	public void updateLostEs(int lost){
		this.lost_es.addAndGet(lost);
	}
	public void updateLostMongo(){
		this.lost_mongo.incrementAndGet();
	}
	public void updateLostMongo(int lost){
		this.lost_mongo.addAndGet(lost);
	}
	public void updateLostHdfs(){
		this.lost_hdfs.incrementAndGet();
	}
	public void updateLostHdfs(int lost){
		this.lost_hdfs.addAndGet(lost);
	}

	
	public void updateSendEs(){
		this.send_es.incrementAndGet();
	}
	
	public void updateSendMongo(){
		this.send_mongo.incrementAndGet();
	}
	
	public void updateSendHdfs(){
		this.send_hdfs.incrementAndGet();
	}

	
	/**
	 * Looks up the display name for a protocol, or the protocol itself where the mapping has none.
	 */
	public String getRealName(String protocol){
		return ConfigReader.LUA_MAPPINGS.getOrDefault(protocol, protocol);
	}
	
	
}
