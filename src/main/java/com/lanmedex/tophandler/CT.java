/*
 * Handles country traffic statistics for the country_traffic collection. Each document stores the
 * key's getIP value under country, plus addAttrs slots 0, 1 and 3 as ul, dl and cn.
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

public class CT extends AbstructHandler {
	public CT(ThreadPoolExecutor threadpool) {
		super("country_traffic", ConfigReader.FLUSH_PERIOD);
		this.threadPool = threadpool;
		this.topCollection = new TopCollection(this, 1000);
	}
	@Override
	public void flushQueue() {
		// Unlike AT, this does not catch exceptions locally; they reach QueueFlush, which logs
		// them with the collection name.
		this.topCollection.pushResultMap(10);
	}
	@Override
	protected Document getDocument(IPKey key, AnalyseResult analyseResult){
		Document doc = new Document();
		doc.put("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
		doc.put("country", key.getIP());
		doc.put("flag", key.getFlag());
		
		long[] attrs = analyseResult.getAddAttrs();
		doc.put("ul", attrs[0]);
		doc.put("dl", attrs[1]);
		doc.put("cn", attrs[3]);
		HashMap[] innerAttr = analyseResult.getInnerResults();
		doc.put("pa", InnerDocumentUtil.getInnerPa(innerAttr[0]));
		doc.put("ttl", new Date());
		return doc;
	}

}
