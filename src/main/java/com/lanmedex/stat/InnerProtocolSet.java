/*
 * Builds the per-protocol entry used in pa lists; key must hold an integer such as "7", or
 * Integer.valueOf throws NumberFormatException. Flag is not written.
 */
package com.lanmedex.stat;

import org.bson.Document;

public class InnerProtocolSet extends Stat {

	@Override
	public Document getUpdateDocument() {
		Document document = new Document();
		document.put("pn", Integer.valueOf(key));
		document.put("pul", upload);
		document.put("pdl", download);
		document.put("pcn", connectNumber);
		document.put("ac", appClass);
		document.put("pti", time);
		return document;
	}
	
}
