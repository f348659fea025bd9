package com.lanmedex.tophandler;

import com.alibaba.fastjson.JSONObject;
import com.lanmedex.TestEnv;
import com.lanmedex.store.StoreFixture;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.bson.Document;

/**
 * A server that writes its statistics every second and no records to the stores, and the flow
 * records that the statistics tests send to it. H1, H2, H3 are hosts, D1, D2 the far ends;
 * d1 and d2 are DNS records, d1 to port 53 of D1 and d2 from port 53 of D2.
 */
public class StatisticsFixture {

	public static final String H1 = "3232235777", H2 = "3232235778", H3 = "3232235779", D1 = "134744072", D2 = "16843009";

	/** What AnalyseProcess puts for a blank area, operator or country. */
	public static final String BLANK = "\ufffd\ufffd\ufffd\ufffd";

	public static final List<String> RECORDS = Arrays.asList(
			record("basic", H1, D1, 40001, 80, "Beijing", "Shanghai", "Telecom", "Unicom", "CN", "US", 100, 1000, 5, 1, "7"),
			record("basic", H1, D2, 40001, 443, "Beijing", "", "Telecom", "", "CN", "", 200, 2000, 5, 2, "8"),
			record("basic", H2, D1, 40002, 80, "Guangzhou", "Shanghai", "Mobile", "Unicom", "CN", "US", 300, 3000, 5, 1, "7"),
			record("dbasic", H3, D1, 5353, 53, "Beijing", "Shanghai", "Telecom", "Unicom", "CN", "US", 60, 120, 1, 4, "53"),
			record("dbasic", D2, H3, 53, 5353, "Shanghai", "Beijing", "Unicom", "Telecom", "US", "CN", 70, 140, 1, 4, "53"));

	private final StoreFixture server;
	private final MongoDatabase db;

	static String record(String tn, String sip, String dip, int sp, int dp, String saddr, String daddr, String sisp,
			String disp, String sc, String dc, long ubn, long dbn, long cont, int ac, String aid) {
		JSONObject record = new JSONObject(new LinkedHashMap<>());
		record.fluentPut("tn", tn).fluentPut("sip", sip).fluentPut("dip", dip).fluentPut("sp", sp).fluentPut("dp", dp)
				.fluentPut("saddr", saddr).fluentPut("daddr", daddr).fluentPut("sisp", sisp).fluentPut("disp", disp)
				.fluentPut("sc", sc).fluentPut("dc", dc).fluentPut("ubn", ubn).fluentPut("dbn", dbn).fluentPut("cont", cont)
				.fluentPut("ac", ac).fluentPut("aid", aid);
		return record.toJSONString();
	}

	public StatisticsFixture() throws Exception {
		server = new StoreFixture("<store_es>true", "<store_es>false", "<store_hdfs>true", "<store_hdfs>false",
				"<store_mongo>true", "<store_mongo>false", "<flush_period>10", "<flush_period>1");
		db = TestEnv.mongo(server.mongoPort);
	}

	public void send() throws Exception {
		send(RECORDS);
	}

	public void send(List<String> records) throws Exception {
		server.send(records);
	}

	public MongoCollection<Document> collection(String name) {
		return db.getCollection(name);
	}

	/** The documents of filter, once the sum of their field reaches total; 90 s at most. */
	public List<Document> await(String name, Document filter, String field, long total) throws Exception {
		List<Document> docs = new ArrayList<>();
		TestEnv.waitFor(() -> {
			docs.clear();
			collection(name).find(filter).into(docs);
			return sum(docs, field) == total;
		}, 90000);
		return docs;
	}

	/** The sum of one numeric field over documents. */
	public static long sum(List<Document> docs, String field) {
		return docs.stream().mapToLong(doc -> ((Number) doc.get(field)).longValue()).sum();
	}
}
