/*
 * Turns one area's totals into a sub-document whose fields carry an a prefix: name, flag, upload,
 * download and active time.
 */
package com.lanmedex.stat;

import org.bson.Document;

public class InnerAreaSet extends Stat {

	@Override
	public Document getUpdateDocument() {
		Document document = new Document();
		document.put("an", key);
		document.put("flag", flag);
		document.put("aul", upload);
		document.put("adl", download);
		document.put("ati", time);
		return document;
	}

}
