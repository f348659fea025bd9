/*
 * Base for handlers that aggregate traffic statistics in a TopCollection and write the results to
 * one Mongo collection. Callers feed rows through putAndAnalyse. A background QueueFlush thread
 * calls the subclass's flushQueue every flushPeriod seconds. The TopCollection receives the
 * handler as its ResultProcess, whose dealMapResult converts entries to documents with getDocument
 * and submits a batch insert to the thread pool. Subclasses set threadPool and topCollection in
 * their constructors, since both are used here.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.queue.top.newtop.ResultProcess;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.stat.IPKey;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DBUtil;
import com.lanmedex.util.LogUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public abstract class AbstructHandler implements ResultProcess {
	protected MongoClient mongoClient;
	protected MongoDatabase mongoDatabase;
	protected MongoCollection<Document> mongoCollection;
	protected String collectionName;

	protected ThreadPoolExecutor threadPool;
	protected TopCollection topCollection;
	protected int flushPeriod;

	public AbstructHandler(String collectionName, int flushPeriod) {
		this.collectionName = collectionName;
		// connect Mongo
		try {
			// A failed connection is only logged. mongoCollection then stays unset until a later
			// insert failure calls connectDB again.
			connectDB();
		} catch (Exception e) {
			LogUtil.error(collectionName + " connect to db failed",e);
		}
		this.flushPeriod = flushPeriod;
		// flush queue thread
		new QueueFlush().start();		
	}

	public void putAndAnalyse(final IPKey key, final long[] addAttr, final String[] fixedAttr) {
		// Errors from doStatistics are printed and the row is dropped, so they never reach the
		// caller as exceptions.
		try {
			this.topCollection.doStatistics( key, addAttr, fixedAttr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putAndAnalyse(IPKey key, long[] addAttr, String[] fixedAttr,Object[] innerKeys) {
		try {
			this.topCollection.doStatistics( key, addAttr, fixedAttr,innerKeys);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public abstract void flushQueue();

	class QueueFlush extends Thread {
		@Override
		public void run() {
			// Runs for the life of the process; after an interrupt or a failed flush it goes on to
			// flush and keep looping.
			while (true) {
				try {
					// flushPeriod is in seconds: a period of 60 sleeps 60000 ms.
					Thread.sleep(1000 * flushPeriod);
				} catch (InterruptedException e) {
					LogUtil.error("InterruptedException");
				}
				try {
					flushQueue();
				} catch (Exception e) {
					LogUtil.error("flush failed, tablename-->" + collectionName, e);
				}
			}
		}
	}

	public void executeSimpleInsert(final List<Document> docs) {
		if(docs.size()>0){
			try {
				// execute the insert
				threadPool.execute(() -> {
					try {
						mongoCollection.insertMany(docs);
					} catch (Exception e) {
						LogUtil.error("insert database failed, tablename-->"+ collectionName,e);
						// reconnect to the database
						try {
							// Reconnects after any insert failure. The failed batch is not
							// retried, and a reconnect failure is ignored until the next insert
							// failure.
							connectDB();
						} catch (Exception e1) {
						}
					} finally {
						// release memory
						docs.clear();
					}
				});
			} catch (Exception e) {
				LogUtil.error("thread pool is full now, please make thread size bigger",e);
			}
		}
	}

	protected abstract Document getDocument(IPKey key, AnalyseResult analyseResult);
	
	/**
	 * Keys must be IPKey and values AnalyseResult, or the casts throw. An empty map gives an empty
	 * list, which executeSimpleInsert skips.
	 */
	public List<Document> getDocs(HashMap<Object, Object> attrsSum){
		List<Document> docs = new ArrayList<Document>();
		Iterator<Map.Entry<Object, Object>> it = attrsSum.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			IPKey key = (IPKey) entry.getKey();
			AnalyseResult analyseResult = (AnalyseResult) entry.getValue();
			docs.add(getDocument(key, analyseResult));
		}
		return docs;
	}
	
	@Override
	public void dealMapResult(Map<Object, Object> result) {
		List<Document> docs = getDocs((HashMap<Object, Object>)result);
		RunTimeStatus.updateTableCount(collectionName, docs.size());
		this.executeSimpleInsert(docs);
	}

	// mongodb connect
	public void connectDB() throws Exception {
		mongoClient = DBUtil.getMongoClient();
		mongoDatabase = mongoClient.getDatabase(ConfigReader.MONGO_DB_NAME);
		mongoCollection = mongoDatabase.getCollection(collectionName);
	}

}
