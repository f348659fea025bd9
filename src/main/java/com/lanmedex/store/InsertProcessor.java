/*
 * Buffers incoming messages, groups them into per-table batches and writes each batch through a
 * backend chosen by the subclass. A fill thread drains the buffer into batch holders kept in
 * batchHolders, and a full holder moves to executeQueue either from that thread or from a check
 * that runs every 500 ms. An insert thread takes holders from executeQueue, executes them and
 * updates the success and fail counters. All threads share the dbConnected flag. When it is false,
 * the next fillBatch drops every pending batch into dumpCount and reconnects before going on.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.queue.LoopQueue;
import com.lanmedex.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract  class InsertProcessor {

	protected int id;
	
	private Object connectLock = new Object();
	
	private LoopQueue<MessageEvent> buffer = new LoopQueue<>(ConfigReader.INSERT_BUFFER);

	protected ConcurrentHashMap<String, BatchHolder> batchHolders = new ConcurrentHashMap<>(100);
	
	protected BlockingQueue<BatchHolder> executeQueue = new ArrayBlockingQueue<>(50);
	
	protected long dumpCount = 0;

	protected long insertCount = 0;
	
	protected long insertFailCount = 0;
	
	protected long insertSuccCount = 0;
	
	protected long lastInsertSuccCount = 0;
	
	protected long lastTime = System.currentTimeMillis();
	
	private Map<String,Long> tableCounter = new HashMap<>();
	
	private List<String> tableList = new ArrayList<>();

	protected volatile boolean dbConnected;

	/**
	 * The first connect must succeed before any thread starts; if it fails the process exits with
	 * status 0.
	 */
	public InsertProcessor(int id){
		this.id = id;
		if(!connect()){
			System.exit(0);
		}
		InsertThread inserThread = new InsertThread();
		inserThread.setName("insertThread-"+id);
		inserThread.start();
		
		FillBatchThread fillBatchThread = new FillBatchThread();
		fillBatchThread.setName("fillBatchThread-"+id);
		fillBatchThread.start();
		
	    Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new CheckNeedCommitTask(), 500, 500, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Keeps a running total per table, starting from 0 the first time a table is seen; calls with
	 * 5 and then 3 leave 8.
	 */
	private void tableCount(String tableName,long count){
		Long tableCount = tableCounter.get(tableName);
		if(tableCount==null){
			tableCount = new Long(0);
		}
		tableCount+=count;
		tableCounter.put(tableName, tableCount);
	}
	
	public List<String> getTableList() {
		return tableList;
	}

	public long getProcessorCount(){
		return insertCount;
	}

	public int getID(){
		return id;
	}
	
	public boolean isConnected() {
		return dbConnected;
	}

	public  void setConnected(boolean dbConnected) {
		this.dbConnected = dbConnected;
	}

	public boolean addBuffer(MessageEvent im){
		return buffer.add(im);
	}

	/**
	 * Taking the holder out of the map rather than reading it means the commit task cannot queue
	 * it while this message is being added.
	 */
	public void fillBatch(MessageEvent im){
		waitForConnect();
		String tabName = im.getTableName();
		BatchHolder po = batchHolders.remove(tabName);
		if(po==null){
			po = createBatchHolder(tabName);
		}else{
			// A full holder is queued and replaced by a fresh one. The put blocks while all 50
			// slots of executeQueue are taken.
			if (po.needCommit()) {
				try {
					executeQueue.put(po);
				} catch (InterruptedException e) {
				}
				po = createBatchHolder(tabName);
			}
		}
		// When the subclass could not build a holder, only this message is counted as dumped.
		if(po==null){
			dumpCount++;
			return;
		}
		try {
			po.addBatch(im);
			// The holder goes back into the map if the link is up or the holder reports itself
			// valid; otherwise its whole batch is counted as dumped and released.
			if(isConnected() || po.isValid()){
				batchHolders.put(tabName, po);
			}else{
				dumpCount+=po.getBatchCount();
				po.release();
			}
		} catch (SQLException e) {
			// Only this message is added to dumpCount, and the holder is not returned to the map.
			e.printStackTrace();
			dumpCount++;
		}
	}
	
	abstract protected BatchHolder createBatchHolder(String tabName);

	/**
	 * Before reconnecting, all pending batches are dropped. Waits between attempts grow by one
	 * second (1 s, 2 s, … 100 s), and then the count restarts at 1 s.
	 */
	private void waitForConnect(){
		if (!isConnected()) {
			disconect();
			int i = 0;
			while (!connect()) {
				i++;
				synchronized (connectLock) {
					try {
						connectLock.wait(1000 * i);
						if (i == 100) {
							i = 0;
						}
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * The flag is cleared first. Every holder still in the map or the queue then adds its batch to
	 * dumpCount and is released, and finally the subclass frees its connection.
	 */
	public void disconect() {
		setConnected(false);
		for (String tn : batchHolders.keySet()) {
			BatchHolder po = batchHolders.get(tn);
			dumpCount+=po.getBatchCount();
			po.release();
		}
		batchHolders.clear();
		
		for (BatchHolder po :executeQueue) {
			dumpCount+=po.getBatchCount();
			po.release();
		}
		executeQueue.clear();
		release();
	}
	
	abstract protected void release();
	
	abstract public boolean connect();
	
	/**
	 * Scheduled after 500 ms and every 500 ms after that, and skipped while disconnected.
	 */
	class CheckNeedCommitTask implements Runnable {
		@Override
		public void run() {
			if(isConnected()){
				checkedCommit();
			}
		}
	}
	
	private void checkedCommit() {
		Set<String> keys = batchHolders.keySet();
		for (String key : keys) {
			// the fill thread may have taken the holder out meanwhile
			BatchHolder current = batchHolders.get(key);
			boolean needCommit = current != null && current.needCommit();
			if (needCommit) {
				// Only a non-null result from remove is queued, so a holder reaches executeQueue
				// at most once.
				BatchHolder batchHolder = batchHolders.remove(key);
				if(batchHolder!=null){
					try {
						executeQueue.put(batchHolder);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	abstract protected boolean keepAline();
	
	/**
	 * Runs forever; an exception is printed and the loop goes on with the next message.
	 */
	class FillBatchThread extends Thread{
		@Override
		public void run(){
			while(true){
				try {
					MessageEvent im = buffer.remove();
					// A null from the buffer means nothing to take, so the thread sleeps 1 ms
					// instead of spinning.
					if(im==null){
						Thread.sleep(1);
						continue;
					}
					if(im!=null){
						fillBatch(im);
						// Counts every message handed to fillBatch, whether it ended in a batch or
						// in dumpCount.
						insertCount++;
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private long lastOperateDbTime = System.currentTimeMillis();
	
	/**
	 * Probes with keepAline only when connected and more than 60 s have passed since the last
	 * database write. A failed probe marks the link down, and the timer restarts either way.
	 */
	public void checkForConnect(){
		if(isConnected()){
			if(System.currentTimeMillis()-lastOperateDbTime>60000){
				if(!keepAline()){
					setConnected(false);
				}
				lastOperateDbTime = System.currentTimeMillis();
			}
		}
	}
	
	class InsertThread extends Thread {

		@Override
		public void run() {
			while (true) {
				BatchHolder batchHolder = null;
				try {
					waitForConnect0();
					// Blocks until a holder is queued.
					batchHolder = executeQueue.take();
					batchHolder.executeBatch();
					insertSuccCount += batchHolder.getInsertSuccessCount();
					tableCount(batchHolder.getTableName(), batchHolder.getInsertSuccessCount());
					insertFailCount += batchHolder.getInsertFailCount();
					lastOperateDbTime = System.currentTimeMillis();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.error("insert db failed",e);
					insertFailCount += batchHolder.getInsertFailCount();
					// After a failed batch the link is probed, and a failing probe clears the flag
					// so the fill thread reconnects on its next message.
					if(!keepAline()){
						setConnected(false);
					}
				}
			}
		}

		
		/**
		 * Only polls the flag every 100 ms; reconnecting is left to the fill thread.
		 */
		private void waitForConnect0(){
			while (!isConnected()) {
				synchronized(this){
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Speed covers only the time since the previous call, which also starts a new window. For
	 * example, 3000 successes over 1500 ms give 3000 / 1.5 = 2000 c/s, and an interval of 0 ms
	 * reports 0.
	 */
	public String getStatus(){
		long time = System.currentTimeMillis()-lastTime;
		long count = insertSuccCount-lastInsertSuccCount;
		lastTime = System.currentTimeMillis();
		lastInsertSuccCount = insertSuccCount;		
		long insertSpeed = 0l;
		if(time!=0){
			insertSpeed = (long)(count/(time/1000.0));
		}

		StringBuilder sb = new StringBuilder(); 
		sb.append("insertProcessor-").append(id).append("\r\n");
		sb.append("database_is_connected : ").append(isConnected()).append("\t").append("\r\n");
		sb.append("insert_count : ").append(insertCount).append("\t").append("insert_speed(c/s) : ").append(insertSpeed).append("\r\n");
		sb.append("insert_succ_count : ").append(insertSuccCount).append("\t").append("insert_fail_count : ").append(insertFailCount)
		.append("\t").append("dump_count : ").append(dumpCount).append("\r\n");
		sb.append("\r\n");
		return sb.toString();
	}
}
