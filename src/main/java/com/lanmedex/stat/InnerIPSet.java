/*
 * Turns one destination IP's totals into a sub-document; key must be a decimal number string,
 * since it is parsed to a Long for dip.
 */
package com.lanmedex.stat;

import org.bson.Document;

public class InnerIPSet extends Stat {
	
	@Override
	public Document getUpdateDocument() {
		Document document = new Document();
		document.put("dip", Long.valueOf(key));
		document.put("flag", flag);
		document.put("dul", upload);
		document.put("ddl", download);
		document.put("dcn", connectNumber);
		document.put("dti", time);
		return document;
	}

}
