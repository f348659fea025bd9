/*
 * Keeps per-service traffic: inherited totals and protocol list plus DNS totals, written with the
 * name given to setSpn under spn and the DNS totals as a nested dns document; key itself is not
 * written.
 */
package com.lanmedex.stat;

import java.util.Date;
import java.util.List;

import org.bson.Document;

public class ServiceTrafficStat extends TopUserStat {

	private String spn;
	
	private long dnsUpload = 0,dnsDownload = 0;
	
	private int dnsConn = 0;
	
	@Override
	public Document getUpdateDocument(){
		List<Document> protocolList = getProtocolList();
		Document document = new Document();
		Document dnsDocument = new Document();
		dnsDocument.append("dul", dnsUpload).append("ddl", dnsDownload).append("dcn", dnsConn);
		document.put("ts",lastUpdateTime);
		document.put("spn",spn);
		document.put("flag", flag);
		document.put("pa", protocolList);
		document.put("dns", dnsDocument);
		document.put("ul", upload);
		document.put("dl", download);
		document.put("cn", connectNumber);
		document.put("ttl", new Date());
		return document;
	}

	public void setSpn(String spn) {
		this.spn = spn;
	}

	/**
	 * Adds to the DNS totals only; ul, dl and cn keep the inherited counters.
	 */
	public void updateDnsTraffic(long dnsUpload, long dnsDownload,int dnsConn) {
		this.dnsUpload += dnsUpload;
		this.dnsDownload += dnsDownload;
		this.dnsConn += dnsConn;
	}

}
