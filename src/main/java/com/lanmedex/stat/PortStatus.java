/*
 * Accumulates traffic for one port: putAndAnalyse adds each record's counters into running totals
 * and hands the record to a TopCollection under innerKeys[0]; getDocument later writes the totals
 * along with the result map from getResultMap(10) as pa. Results are pulled there, so the
 * dealMapResult callback has nothing to do.
 */
package com.lanmedex.stat;

import com.lanmedex.queue.top.newtop.ResultProcess;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.tophandler.InnerDocumentUtil;
import com.lanmedex.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * 按端口进行统计
 */
public class PortStatus implements ResultProcess {
	/**
	 * 累加的值,0为ul,1为dl,3为cn
	 */
	private long addAttr[];
	/**
	 * 参与统计的具体的参数
	 */
	private TopCollection topCollection = new TopCollection(this, 1000);
	
	private int port;
	
	public PortStatus(int port){
		this.port = port;
		addAttr = new long[4];
	}
	
	/**
	 * @param addAttr
	 *            工具会把可以直接相加的都累加
	 * @param fixedAttr
	 *            固定属性,代表了一类分析的key
	 * @param innerKeys
	 *            innerKeys[0]作为统计的key
	 */
	public void putAndAnalyse(long[] addAttr, String[] fixedAttr, Object[] innerKeys) {
		// Adds element by element; a shorter array leaves the remaining totals unchanged, while
		// one longer than 4 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < addAttr.length; i++) {
			this.addAttr[i] += addAttr[i];
		}
		// Statistics errors are printed and ignored, so the totals above still count that record.
		try {
			topCollection.doStatistics(innerKeys[0], addAttr, fixedAttr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Document getDocument() {
		Document doc = new Document();
		// On failure the exception is printed and the partly filled document is returned.
		try {
			doc.put("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
			doc.put("pt", port);
			doc.put("ul", addAttr[0]);
			doc.put("dl", addAttr[1]);
			doc.put("cn", addAttr[3]);
			HashMap<Object, Object> result = topCollection.getResultMap(10);
			doc.put("pa", InnerDocumentUtil.getInnerPa(result));
			doc.put("ttl",new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	@Override
	public void dealMapResult(Map<Object, Object> result) {
		//DO nothing 
	}
	
}
