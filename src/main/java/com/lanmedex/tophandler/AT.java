/*
 * Handles area traffic statistics: it feeds its TopCollection through the base class and turns
 * each flushed entry into a Mongo document for the area_traffic collection.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.stat.IPKey;
import com.lanmedex.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public class AT extends AbstructHandler{

	
	public AT(ThreadPoolExecutor threadpool) {
		// The base constructor has already started the flush thread. That thread sleeps a full
		// flush period before its first flushQueue call, which reads the topCollection set below.
		super("area_traffic", ConfigReader.FLUSH_PERIOD);
		this.threadPool = threadpool;
		this.topCollection = new TopCollection(this, 1000);
	}
	@Override
	public void flushQueue() {
		try {
			this.topCollection.pushResultMap(10);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	@Override
	protected Document getDocument(IPKey key, AnalyseResult analyseResult){
		Document doc = new Document();
		doc.put("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
		doc.put("ar", key.getIP());
		doc.put("flag", key.getFlag());
		
		// Uses addAttrs slots 0, 1 and 3; slot 2 is not stored.
		doc.put("ul", analyseResult.getAddAttrs()[0]);
		doc.put("dl", analyseResult.getAddAttrs()[1]);
		doc.put("cn", analyseResult.getAddAttrs()[3]);
		
		HashMap[] innerAttr = analyseResult.getInnerResults();
		
		doc.put("pa", InnerDocumentUtil.getInnerPa(innerAttr[0]));
		
		doc.put("ttl", new Date());
		return doc;
	}
	
}
