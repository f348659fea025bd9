/*
 * Keeps process-wide runtime counters and renders them as fixed-width text reports for the
 * console. The counters cover received, over and error messages, per-buffer packet counts,
 * per-table and per-protocol tallies, and client connections. Other code updates them through the
 * update methods or by writing the public atomics and volatiles directly; the get...Status methods
 * read them without resetting anything, except that getReceiveStatus moves its speed baseline on
 * each call. Initializing the class starts two background jobs. One upserts the HDFS store counts
 * into MongoDB every RECORD_PERIOD minutes. The other samples receiveSize once a second to keep
 * the peak byte rate.
 */
package com.lanmedex.telnet;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.util.DBUtil;
import com.lanmedex.util.LogUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;

@SuppressWarnings("deprecation")
public class RunTimeStatus {
	private static AtomicLong receiveCount ;
	private static volatile long  receiveSize;
	/**
	 * Baseline for getReceiveStatus: the receiveSize and time seen at its last call.
	 */
	private static long  lastReceiveSize ;
	private static long lastShowTime ;
	/**
	 * Largest one-second growth of receiveSize; written only by RecordMaxBps and never lowered.
	 */
	private static volatile long maxRevBps ;
	private static AtomicLong overCount ;
	private static volatile long  overSize ;
	private static AtomicLong errorCount ;
	private static volatile long  errorSize ;
	public static AtomicLong basic_count ;
	public static AtomicLong dbasic_count ;
	public static AtomicLong revPackets ;
	public static volatile long rev_pps ;
	public static AtomicLong c_tPackets ;
	public static volatile long c_t_pps ;
	public static AtomicLong dnsPackets ;
	public static volatile long dns_pps ;
	public static AtomicLong httpPackets ;
	public static volatile long http_pps ;
	public static AtomicLong otherPackets ;
	public static volatile long other_pps ;
	public static AtomicLong resultPackets ;
	/**
	 * Discard and over counters fill the Discard and Over columns of getBufferStatus, one row per
	 * buffer.
	 */
	public static AtomicLong C_T_DISCARD ;
	public static AtomicLong HTTP_DISCARD ;
	public static AtomicLong DNS_DISCARD ;
	public static AtomicLong OTHER_DISCARD ;
	
	public static AtomicLong ANALYSE_OVER ;
	
	public static AtomicLong C_T_OVER ;
	public static AtomicLong HTTP_OVER ;
	public static AtomicLong DNS_OVER ;
	public static AtomicLong OTHER_OVER ;
	public static AtomicLong RESULT_OVER ;
	/**
	 * Current fill levels, shown in the Cached column; stockBuffer appears in the ResultBuffer
	 * row.
	 */
	public static volatile long analyseBuffer;
	public static volatile long stockBuffer;
	public static volatile long ctBuffer;
	public static volatile long httpBuffer;
	public static volatile long dnsBuffer;
	public static volatile long otherBuffer;
	/**
	 * Plain HashMap: updateTableCount and getAnalyseStatus both hold the class lock, so updates
	 * and iteration never overlap.
	 */
	private static HashMap<String , Integer> tableCount ;
	/**
	 * Plain HashMap; every access in this class holds its own monitor.
	 */
	private static HashMap<String , Integer> protocolCount ;
	/**
	 * Each read-add-write here and the drain in RecordHdfsInsert hold this map's monitor, so a
	 * count added during a drain cannot be removed unwritten.
	 */
	private static Map<String , Long> hdfsStoreCount ;
	/**
	 * Maps each client channel to its connect time in epoch milliseconds, as getConnectStatus
	 * reads it.
	 */
	public static Map<Channel , Long> connectMap ;
	public static AtomicInteger connectTime ;
	public static AtomicInteger disconnectTime ;
	/**
	 * One TotalStatus per protocol name, created on first use by updateProtocolCount.
	 */
	public static Map<String , TotalStatus> totalMap;
	
	static{
		// The first run waits one minute, well after this block has assigned hdfsStoreCount, which
		// the task locks; constructing the task also initializes RecordHdfsInsert and so makes its
		// MongoDB connection attempt.
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new RecordHdfsInsert(), 1, ConfigReader.RECORD_PERIOD, TimeUnit.MINUTES);
		new Thread(new RecordMaxBps()).start();
		receiveCount = new AtomicLong(0);
		lastShowTime = System.currentTimeMillis();
		overCount = new AtomicLong(0);
		errorCount = new AtomicLong(0);
		basic_count = new AtomicLong();
		dbasic_count = new AtomicLong();
		revPackets = new AtomicLong();
		rev_pps = 0;
		
		c_tPackets = new AtomicLong();
		c_t_pps = 0;
		dnsPackets = new AtomicLong();
		dns_pps = 0;
		httpPackets = new AtomicLong();
		http_pps = 0;
		otherPackets = new AtomicLong();
		other_pps = 0;
		resultPackets = new AtomicLong();
		C_T_DISCARD = new AtomicLong();
		HTTP_DISCARD = new AtomicLong();
		DNS_DISCARD = new AtomicLong();
		OTHER_DISCARD = new AtomicLong();
		
		
		ANALYSE_OVER = new AtomicLong();
	
		C_T_OVER = new AtomicLong();
		HTTP_OVER = new AtomicLong();
		DNS_OVER = new AtomicLong();
		OTHER_OVER = new AtomicLong();
		RESULT_OVER = new AtomicLong();
		tableCount = new HashMap<String , Integer>();
		protocolCount = new  HashMap<String , Integer>();
		hdfsStoreCount = new ConcurrentHashMap<String , Long>();
		connectMap = new ConcurrentHashMap<Channel , Long>();
		connectTime = new AtomicInteger();
		disconnectTime = new AtomicInteger();
		totalMap = new ConcurrentHashMap<String , TotalStatus>(40);
	}
	
	
	/**
	 * Size counts bytes in the platform default charset, not characters.
	 */
	public static synchronized void updateReceive(String message){
		receiveCount.incrementAndGet();
		// receiveSize is volatile, not atomic: the class lock keeps this read-add-write whole when
		// several threads call it at once.
		receiveSize += message.getBytes().length;
	}
	
	public static synchronized void updateReceive(byte[] message){
		receiveCount.incrementAndGet();
		receiveSize += message.length;
	}
	
	/**
	 * Same pattern as updateReceive, for messages counted as over.
	 */
	public static synchronized void updateOver(String message){
		overCount.incrementAndGet();
		overSize += message.getBytes().length;
	}
	
	
	
	public static synchronized void updateOver(byte[] message){
		overCount.incrementAndGet();
		overSize += message.length;
	}
	
	
	
	public static synchronized void updateError(String message){
		errorCount.incrementAndGet();
		errorSize += message.getBytes().length;
	}
	
	
	public static synchronized void updateError(byte[] message){
		errorCount.incrementAndGet();
		errorSize += message.length;
	}
	
	/**
	 * A table seen for the first time starts from 0: calls with 3 then 5 leave 8.
	 */
	public  static synchronized void updateTableCount(String tableName , int count){
		synchronized(tableCount){
		int oldValue = 0;
		if(tableCount.containsKey(tableName)){
			oldValue = tableCount.get(tableName);
		}
		int newValue = oldValue+count;
		tableCount.put(tableName, newValue);
		}
	}
	
	/**
	 * The protocol tally grows by count, but the TotalStatus receive counter grows by one per
	 * call, whatever count is.
	 */
	public  static void updateProtocolCount(String tableName , int count){
		synchronized(protocolCount){
		int oldValue = 0;
		if(protocolCount.containsKey(tableName)){
			oldValue = protocolCount.get(tableName);
		}
		int newValue = oldValue+count;
		protocolCount.put(tableName, newValue);
		}
		
		// computeIfAbsent makes the TotalStatus once, however many threads meet a new table at once.
		totalMap.computeIfAbsent(tableName , TotalStatus::new).updateReceive();
	}
	
	/**
	 * Holds the same monitor as RecordHdfsInsert.run, so it waits while a drain is in progress.
	 */
	public  static void updateHdfsCount(String tableName , int count){
		synchronized(hdfsStoreCount){
		long oldValue = 0L;
		if(hdfsStoreCount.containsKey(tableName)){
			oldValue = hdfsStoreCount.get(tableName);
		}
		long newValue = oldValue+count;
		hdfsStoreCount.put(tableName, newValue);
		}
	}
	
	// Periodically adds the accumulated HDFS store counts to the "storestats" collection and resets them
	static class RecordHdfsInsert implements Runnable{

		static MongoClient client;
		static MongoDatabase mongoDatabase;
		static{
			// Runs once, when the outer static block constructs the task; on failure the fields
			// stay null.
			try {
				client = DBUtil.getMongoClient();
				mongoDatabase = client.getDatabase(ConfigReader.MONGO_DB_NAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * A failure is logged and the counts not yet written wait for the next run, since an exception
		 * would end the fixed-rate task; a database that could not be reached before is connected here.
		 */
		@Override
		public void run() {
			try {
				if(mongoDatabase == null){
					client = DBUtil.getMongoClient();
					mongoDatabase = client.getDatabase(ConfigReader.MONGO_DB_NAME);
				}
				MongoCollection<Document> collection = mongoDatabase.getCollection("storestats");
				synchronized(hdfsStoreCount){
					// ConcurrentHashMap iterators tolerate the remove inside this loop without
					// throwing ConcurrentModificationException.
					for(Entry<String, Long> entry : hdfsStoreCount.entrySet()){
						Document condition = new Document();
						condition.append("protocol", entry.getKey());
						Document doc = new Document();
						doc.append("store", entry.getValue());
						// Adding 0 creates discard as 0 on a newly upserted document and leaves an
						// existing value unchanged.
						doc.append("discard", 0L);
						Document update = new Document("$inc", doc);
						// Upsert creates the document from the protocol condition when none
						// matches, so the first run for a protocol needs no insert.
						UpdateOptions updateOptions = new UpdateOptions().upsert(true);
						
						collection.updateOne(condition, update, updateOptions);
						// Counted now, so a failure further on neither loses nor repeats this count.
						hdfsStoreCount.remove(entry.getKey());
						
						Document updateDate = new Document();
						updateDate.put("time", new java.util.Date());
						Document excuteDocument = new Document("$set", updateDate);
						
						// No upsert needed: the update above has made sure the document exists.
						// Example: "http" with 120 stored gets store +120, discard +0, then time
						// set to now.
						collection.updateOne(condition, excuteDocument);
						
					}
				}
			} catch (Exception e) {
				LogUtil.error("record the hdfs store counts failed", e);
			}
		}
	}
	
	static class RecordMaxBps implements Runnable{
		@Override
		public void run() {
			// Reads receiveSize without locking; volatile makes the other threads' writes visible.
			// Example: 5000 before the sleep and 8000 after gives 3000 B/s.
			while(true){
				long size = receiveSize;
				try {
					// An interrupt is printed and the loop goes on, measuring a shorter window
					// that time.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				long revBps = receiveSize-size;
				if(revBps>maxRevBps){
					maxRevBps = revBps;
				}
			}
		}
		
	}
	
	/**
	 * Speed covers only the time since the previous call. Example: 2,048,000 bytes over 2000 ms
	 * gives 1,024,000 B/s, shown as "1000K"; a zero interval reports 0 instead of dividing by
	 * zero.
	 */
	public static  String getReceiveStatus(){
		long time = (System.currentTimeMillis()-lastShowTime);
		long size = receiveSize - lastReceiveSize;
		lastShowTime = System.currentTimeMillis();
		lastReceiveSize = receiveSize;
		long postSpeed = 0;
		if(time!=0)
			postSpeed = (long)(size/(time/1000.0));
		StringBuffer sb = new StringBuffer();
		sb.append("*********************************Receive Info*********************************\r\n");
		// %4s pads the AtomicLong's toString, so counts are right-aligned to at least four
		// characters.
		sb.append("ReceiveCount:\t"+ String.format("%4s", receiveCount)+"\t|");
		sb.append("ReceiveSize: \t"+ String.format("%4s", (getStringSize(receiveSize)))+"\r\n");
		sb.append("OverCount    \t"+ String.format("%4s", (overCount))+"\t|");
		sb.append("OverSize:    \t"+ String.format("%4s", (getStringSize(overSize)))+"\r\n");
		sb.append("ErrorCount:  \t"+ String.format("%4s", (errorCount))+"\t|");
		sb.append("ErrorSize:   \t"+ String.format("%4s", (getStringSize(errorSize)))+"\r\n");
		sb.append("RevBps:   \t    "+ String.format("%4s", (getStringSize(postSpeed)))+"|");
		sb.append("MaxBps:   \t    "+ String.format("%4s", (getStringSize(maxRevBps)))+"\r\n");
		
		return sb.toString();
	}
	
	/**
	 * Reads every counter without locking, so values in one table may come from slightly different
	 * moments. The Analyse and Result rows have no discard counter and print a literal 0.
	 */
	public static String getBufferStatus(){
		StringBuilder sb = new StringBuilder();
		sb.append("*********************************Buffer Info*********************************\r\n");
		sb.append(String.format("%-20s" , "Buffer"))
		.append(String.format("%20s" , "Receive"))
		.append(String.format("%20s" , "Discard"))
		.append(String.format("%20s" , "Over"))
		.append(String.format("%20s" , "Cached"))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "AnalyseBuffer"))
		.append(String.format("%20s" , revPackets))
		.append(String.format("%20s" , 0))
		.append(String.format("%20s" , ANALYSE_OVER))
		.append(String.format("%20s" , analyseBuffer))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "CtBuffer"))
		.append(String.format("%20s" , c_tPackets))
		.append(String.format("%20s" , C_T_DISCARD))
		.append(String.format("%20s" , C_T_OVER))
		.append(String.format("%20s" , ctBuffer))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "HttpBuffer"))
		.append(String.format("%20s" , httpPackets))
		.append(String.format("%20s" , HTTP_DISCARD))
		.append(String.format("%20s" , HTTP_OVER))
		.append(String.format("%20s" , httpBuffer))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "DnsBuffer"))
		.append(String.format("%20s" , dnsPackets))
		.append(String.format("%20s" , DNS_DISCARD))
		.append(String.format("%20s" , DNS_OVER))
		.append(String.format("%20s" , dnsBuffer))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "OtherBuffer"))
		.append(String.format("%20s" , otherPackets))
		.append(String.format("%20s" , OTHER_DISCARD))
		.append(String.format("%20s" , OTHER_OVER))
		.append(String.format("%20s" , otherBuffer))
		.append("\r\n");
		
		sb.append(String.format("%-20s" , "ResultBuffer"))
		.append(String.format("%20s" , resultPackets))
		.append(String.format("%20s" , 0))
		.append(String.format("%20s" , RESULT_OVER))
		.append(String.format("%20s" , stockBuffer))
		.append("\r\n");
		return sb.toString();
	}
	

	/**
	 * The class lock keeps updateTableCount from changing the map mid-iteration; any exception is
	 * returned as text so the console still gets a reply.
	 */
	public synchronized static String getAnalyseStatus(){
		StringBuffer sb = new StringBuffer();
		try{
		sb.append("*********************************Analyse Info*********************************\r\n");
		sb.append(String.format("%-20s" , "TableName")+String.format("%20s" , "InsertCount")+"\r\n");
		Iterator<Entry<String, Integer>> it = tableCount.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, Integer> entry = it.next();
			sb.append(String.format("%-20s" , entry.getKey())+String.format("%20s" , entry.getValue())+"\r\n");
		}
		}catch(Exception e){
			return "exception occur ["+e.getMessage()+"]";
		}
		
		return sb.toString();
	}
	
	/**
	 * Four entries per line: lineCount 0, 1 and 2 end with "|", and the fourth ends with CRLF and
	 * resets. Five entries give "a|b|c|d" and a second line "e|" with no line break. Order is
	 * HashMap order.
	 */
	public static String getProtocolStatus(){
		StringBuffer sb = new StringBuffer();
		try{
		sb.append("*********************************Protocol Info*********************************\r\n");
		int  lineCount = 0;
		synchronized(protocolCount){
		Iterator<Entry<String, Integer>> it = protocolCount.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, Integer> entry = it.next();
			if(lineCount<3){
				sb.append(String.format("%-20s" , entry.getKey()+"="+entry.getValue())+"|");
				lineCount++;
			}
			else{
			lineCount = 0;
			sb.append(String.format("%-20s" , entry.getKey()+"="+entry.getValue())+"\r\n");
			}
		}
		}
		}catch(Exception e){
			return "exception occur ["+e.getMessage()+"]";
		}
		return sb.toString();
	}
	
	/**
	 * java.sql.Date prints only year-month-day, so each client shows its host and connect date;
	 * entries are laid out four per line as in getProtocolStatus.
	 */
	public static String getConnectStatus(){
		StringBuffer sb = new StringBuffer();
		sb.append("*********************************Connect Info*********************************\r\n");
		sb.append(String.format("%-20s" , "ConnectTimes = "+connectTime)+String.format("%20s" , "DisConnectTimes = "+disconnectTime)+"\r\n");
		sb.append(String.format("%-20s" , "CurrentClient:\r\n"));
		int  lineCount = 0;
		synchronized(connectMap){
			Iterator<Entry<Channel, Long>> it = connectMap.entrySet().iterator();
			while(it.hasNext()){
				Entry<Channel, Long> entry = it.next();
			
				Channel channel = entry.getKey();
				InetSocketAddress isa = (InetSocketAddress) channel.remoteAddress();
				Date connectDate = new Date(entry.getValue());
				if(lineCount<3){
					sb.append(String.format("%-20s" , isa.getHostString()+":"+connectDate)+"|");
					lineCount++;
				}
				else{
				lineCount = 0;
				sb.append(String.format("%-20s" , isa.getHostString()+":"+connectDate)+"\r\n");
				}
			}
		}
		return sb.toString();
		
	}
	
	/**
	 * Each row is whatever TotalStatus.toString returns, in the map's iteration order, under the
	 * nine-column header.
	 */
	public static String getTotalStatus(){
		StringBuilder sb = new StringBuilder();
		sb.append("************************************************************Total Info************************************************************\r\n");
		sb.append(String.format("%-10s" , "protocol")).append("\t").append(String.format("%10s" , "receive")).append("\t").append(String.format("%10s" , "send-es")).append("\t").
		append(String.format("%10s" , "send-mongo")).append("\t").append(String.format("%10s" , "send-hdfs")).append("\t").append(String.format("%10s" , "error")).append("\t").
		append(String.format("%10s" , "lost-es")).append("\t").append(String.format("%10s" , "lost-mongo")).append("\t").append(String.format("%10s" , "lost-hdfs")).append("\r\n");
		for(TotalStatus ts : totalMap.values()){
			sb.append(ts);
		}
		return sb.toString();
	}
	
	
	
	private static final int _1K = 1024;
	private static final int _1M = 1024*1024;
	private static final int _1G = 1024*1024*1024;
	/**
	 * Below 1G, integer division truncates: 1,572,864 gives "1M". From 1G up, one decimal is
	 * rounded: 1,610,612,736 gives 1.5G.
	 */
	private static String getStringSize(long size) {
			if(size < _1K)
				return String.valueOf(size) +"B";
			else if(size < _1M)
				return String.valueOf(size/_1K)+"K";
			else if(size < _1G){
				return String.valueOf((size/_1M))+"M";
			}else{
				double result = size/(_1G*1.0d);
				return String.valueOf((Math.round(result*10)/10.0))+"G";
			}
	}
}
