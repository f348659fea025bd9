/*
 * Writes a per-port document: the key parsed as an Integer for pt, the inherited totals and
 * protocol list, and a ttl date of now. Flag and active time are not written.
 */
package com.lanmedex.stat;

import java.util.Date;
import java.util.List;

import org.bson.Document;

public class PortStat extends TopUserStat {

	@Override
	public Document getUpdateDocument(){
		List<Document> protocolList = getProtocolList();

		Document document = new Document();
		document.put("ts",lastUpdateTime);
		document.put("pt",Integer.valueOf(key));
		document.put("ul", upload);
		document.put("dl", download);
		document.put("cn", connectNumber);
		document.put("pa", protocolList);
		document.put("ttl", new Date());
		return document;
	}
	
}
