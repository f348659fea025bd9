package com.lanmedex.store;

import com.lanmedex.TestEnv;
import com.lanmedex.tophandler.StatisticsFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ProbeSender;

/** Starts the MongoDB stand-in and the server with a config of the store tests, and sends to it. */
public class StoreFixture {

	/** Three basic and two dbasic records, then a dns and a 14_1_lua one. */
	public static final List<String> RECORDS = new ArrayList<>(StatisticsFixture.RECORDS);

	static {
		RECORDS.add("{\"tn\":\"dns\",\"q\":\"a.example\"}");
		RECORDS.add("{\"CLA\":14,\"SCS\":1,\"host\":\"a.example\",\"url\":\"/\",\"status\":200,\"client\":{\"sip\":1,\"sp\":2}}");
	}

	public final int mongoPort;
	private final int serverPort;

	/** config: pairs of texts replaced in etc/traffic-config.xml. */
	public StoreFixture(String... config) throws Exception {
		mongoPort = TestEnv.freePort();
		serverPort = TestEnv.freePort();
		TestEnv.startMongo(mongoPort);
		TestEnv.startServer(TestEnv.configWith(config), serverPort, TestEnv.freePort(), mongoPort);
	}

	/** The sum of the insert_succ_count lines of a store's status, as show mongo, es and hdfs print it. */
	public static long inserted(StoreType store) {
		Matcher matcher = Pattern.compile("insert_succ_count : (\\d+)").matcher(InsertFactory.getFactory(store).getStatus());
		long inserted = 0;
		while (matcher.find()) {
			inserted += Long.parseLong(matcher.group(1));
		}
		return inserted;
	}

	public void send() throws Exception {
		send(RECORDS);
	}

	public void send(List<String> records) throws Exception {
		ProbeSender.send("127.0.0.1", serverPort, (byte) 1, (byte) 14, records, 0);
	}
}
