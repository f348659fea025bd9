/*
 * Turns one service's totals into a sub-document with sp-prefixed fields, keyed by the name in
 * key.
 */
package com.lanmedex.stat;

import org.bson.Document;

public class InnerSpSet extends Stat {

	@Override
	public Document getUpdateDocument() {
		Document document = new Document();
		document.put("spn", key);
		document.put("flag", flag);
		document.put("spul", upload);
		document.put("spdl", download);
		document.put("spti", time);
		return document;
	}

}
