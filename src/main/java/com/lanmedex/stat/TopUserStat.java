/*
 * Counts traffic per source IP with a breakdown by protocol: updateProtocolArray adds each record
 * into an InnerProtocolSet kept per protocol name, and getUpdateDocument writes the totals, with
 * the key parsed as a Long for sip, plus one pa entry per protocol. The area, country, port and
 * service stats extend it to reuse the protocol list under their own keys.
 */
package com.lanmedex.stat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class TopUserStat extends Stat {

	/**
	 * One entry per protocol name, created on first sight; the name also becomes the entry's key.
	 */
	private Map<String,InnerProtocolSet> protocolMap = new HashMap<String,InnerProtocolSet>();
	
	@Override
	public Document getUpdateDocument(){
		List<Document> protocolList = getProtocolList();
		Document document = new Document();
		document.put("ts",lastUpdateTime);
		document.put("sip", Long.valueOf(key));
		document.put("flag", flag);
		document.put("ul", upload);
		document.put("dl", download);
		document.put("ti", time);
		document.append("cn", connectNumber);
		document.append("pa", protocolList);
		document.append("ttl", new Date());
		return document;
	}

	/**
	 * Counters add up across calls, while appClass is overwritten by the latest call.
	 */
	public void updateProtocolArray(String protocolName,long upload,long download,int connectNumber,long time,int appClass){
		InnerProtocolSet ips = protocolMap.get(protocolName);
		if(ips == null){
			ips = new InnerProtocolSet();
			protocolMap.put(protocolName, ips);
		}
		ips.setKey(protocolName);
		ips.setAppClass(appClass);
		ips.updateUpload(upload);
		ips.updateDownload(download);
		ips.updateConnectNumber(connectNumber);
		ips.updateTime(time);
	}

	public int getConnectNum(){
		return connectNumber;
	}

	/**
	 * Package-visible so the subclasses reuse it; entries follow HashMap iteration order, not
	 * traffic size.
	 */
	List<Document> getProtocolList(){
		List<Document> protocolList = new ArrayList<Document>();
		Iterator<Map.Entry<String, InnerProtocolSet>> it = protocolMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, InnerProtocolSet> entry = it.next();
			protocolList.add(entry.getValue().getUpdateDocument());
		}
		return protocolList;
	}

}
