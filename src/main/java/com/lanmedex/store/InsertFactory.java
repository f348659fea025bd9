/*
 * Holds one lazily built factory per store type, each with a fixed list of insert processors sized
 * from the configuration. postMessage hands messages to processors in turn and falls back to
 * scanning all of them when the chosen one refuses. It records per-table sent and lost counts in
 * RunTimeStatus. A one-minute scheduled task asks every processor to check its connection, and
 * getStatus reports totals, the rate since the last call and per-processor status.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.telnet.RunTimeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class InsertFactory {
	private final List<InsertProcessor> processors = new ArrayList<InsertProcessor>();
	/**
	 * Round-robin cursor into processors, wrapped back to 0 after the last index.
	 */
	private int nextProcessor = 0;
	private long postCount;
	private long postSuccCount;
	private long postFailCount;
	private long lastTime = System.currentTimeMillis();
	private long lastPostCount = 0l;
	/**
	 * Per-table count of messages that no processor accepted.
	 */
	private Map<String, Long> overDetails=new HashMap<>();
	
	private StoreType storeType;
	private static InsertFactory mongoFactory;
	private static InsertFactory esFactory;
	private static InsertFactory hdfsFactory;
	
	private InsertFactory(StoreType storeType){
		this.storeType = storeType;
	}
	
	/**
	 * Counts a refused message both here and in the store type's lost counter for that table.
	 */
	private void updateOver(MessageEvent im){
		String tableName=im.getTableName();
		Long overCount=overDetails.get(tableName);
		if(overCount==null){
			overCount=0L;
		}
		overCount=overCount+1;
		overDetails.put(tableName, overCount);
		switch (storeType) {
			case MONGODB:
				RunTimeStatus.totalMap.get(tableName).updateLostMongo();
				break;
		
			case ES:
				RunTimeStatus.totalMap.get(tableName).updateLostEs();
				break;
				
				case HDFS:
					RunTimeStatus.totalMap.get(tableName).updateLostHdfs();
					break;
		}
	}
	
	public String getStatus() {
		long time = System.currentTimeMillis() - lastTime;
		long count = postCount - lastPostCount;
		
		lastTime = System.currentTimeMillis();
		lastPostCount = postCount;
		
		long postSpeed = 0;
		if(time!=0){
			// Rate since the previous call; for example, 3000 posts over 1500 ms gives 3000/1.5 =
			// 2000 per second.
			postSpeed = (long) (count/(time/1000.0));
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("**Post-Detail").append("\r\n");
		sb.append("post->").append("\r\n");
		sb.append("post_count : ").append(postCount).append("\t").append("post_speed(c/s) : ").append(postSpeed).append("\r\n");
		sb.append("post_succ_count : ").append(postSuccCount).append("\t").append("post_fail_count : ").append(postFailCount).append("\r\n");
		sb.append("post_over_detail : ").append("\r\n");
		int tempCount=0;
		for(Map.Entry<String, Long> overEntry:overDetails.entrySet()){
			tempCount++;
			sb.append(overEntry.getKey()).append(" : ").append(overEntry.getValue());
			// Entries 1 to 3 end with "|" and the fourth with a line break, so four entries fit on
			// each line.
			if(tempCount<=3){
				sb.append("|");
			}else{
				tempCount=0;
				sb.append("\r\n");
			}
		}
		sb.append("\r\r").append("processor->").append("\r\n");
		for(InsertProcessor p : processors)
		{
		    sb.append(p.getStatus());
		    sb.append("\r\n");
		}
		

		return sb.toString();
	}

	public void postMessage(MessageEvent im) {
		postCount++;
		// Advances the cursor before the processor's addBuffer call, so the next message goes to
		// the next processor even if this one refuses.
		InsertProcessor currentProcessor = processors.get(nextProcessor++);
	    if( nextProcessor == processors.size() ){
	      nextProcessor = 0;
	    }
	    
	    // Short-circuit: the fallback scan runs only when the chosen processor refuses, and it
	    // tries every processor again, the chosen one included.
	    if(!currentProcessor.addBuffer(im) && !this.tryOtherProcessors(im)){
	    	postFailCount++;
	    	updateOver(im);
	    }else{
	    	postSuccCount++;
	    	switch (storeType) {
				case MONGODB:
					RunTimeStatus.totalMap.get(im.getTableName()).updateSendMongo();
					break;
			
				case ES:
					RunTimeStatus.totalMap.get(im.getTableName()).updateSendEs();
					break;
				
					case HDFS:
						RunTimeStatus.totalMap.get(im.getTableName()).updateSendHdfs();
						break;
			}
	    }
	}
	
	private boolean tryOtherProcessors(MessageEvent im){
		for(InsertProcessor insertProcessor : processors){
			if(insertProcessor.addBuffer(im)){
		        return true;
		     }
		}
		return false;
	}
	
	/**
	 * Synchronized so concurrent first calls build and set up only one factory per store type.
	 */
	public static synchronized InsertFactory getFactory(StoreType storeType){
		InsertFactory factory = null;
		switch (storeType) {
			case MONGODB:
				if(mongoFactory == null){
					mongoFactory = new InsertFactory(StoreType.MONGODB);
					mongoFactory.setup(storeType);
				}
				factory = mongoFactory;
				break;
		
			case ES:
				if(esFactory == null){
					esFactory = new InsertFactory(StoreType.ES);
					esFactory.setup(storeType);
				}
				factory = esFactory;
				break;
				
				case HDFS:
					if(hdfsFactory == null){
						hdfsFactory = new InsertFactory(StoreType.HDFS);
						hdfsFactory.setup(storeType);
					}
					factory = hdfsFactory;
					break;
		}
		return factory;
	}
	
	private void setup(StoreType storeType){
		switch (storeType) {
			case MONGODB:
				for(int i = 0;i<ConfigReader.MONGO_INSERT_THREAD;i++){
					InsertProcessor processor = new MongoInsertProcessor(i);
					processors.add(processor);
				}
				break;
				
				case ES:
					for (int i = 0; i < ConfigReader.ES_INSERT_THREAD; i++) {
						InsertProcessor processor = new ESInsertProcessor(i);
						processors.add(processor);
					}
					break;
					
					case HDFS:
						for (int i = 0; i < ConfigReader.HDFS_INSERT_THREAD; i++) {
							InsertProcessor processor = new HDFSInsertProcessor(i);
							processors.add(processor);
						}
						break;
				
		}
		
		// Each factory starts its own single-thread scheduler; the first check runs one minute
		// after setup and then every minute.
		Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new CheckConnectTask(), 1, 1, TimeUnit.MINUTES);
		
	}
	
	
	class CheckConnectTask implements Runnable{
		
		@Override
		public void run() {
			for(InsertProcessor processor : processors){
				processor.checkForConnect();
			}
		}
	}

}
