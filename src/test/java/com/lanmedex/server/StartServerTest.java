/*
 * Starts the server on free ports with MongoDB on a free port. It checks that each of nine
 * analysis collections has a ts index and a ttl index that expires after analyse_table_ttl hours.
 * It also checks that the analysis threads and the MongoDB store's threads exist.
 */
package com.lanmedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.mongodb.client.MongoDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.Test;

/** J1: the server starts on the ports and the MongoDB that its four arguments name. */
public class StartServerTest {

	@Test
	public void startsOnItsArgumentsAndIndexesTheNineCollections() throws Exception {
		int mongoPort = TestEnv.freePort();
		TestEnv.startMongo(mongoPort);
		TestEnv.startServer(TestEnv.freePort(), TestEnv.freePort(), mongoPort);

		// analyse_table_ttl is read as hours: for example, 24 gives 86400 seconds.
		long ttl = 3600L * Integer.parseInt(TestEnv.config("mongo", "analyse_table_ttl"));
		MongoDatabase db = TestEnv.mongo(mongoPort);
		for (String name : new String[] {"traffic_stat", "dns_traffic", "top_protocol", "top_user", "traffic_destination",
				"port_traffic", "area_traffic", "spn_traffic", "country_traffic"}) {
			Map<String, Document> indexes = new HashMap<>();
			for (Document index : db.getCollection(name).listIndexes()) {
				// Each index is filed under the first field of its key. A compound index is
				// therefore found only by its first field.
				indexes.put(((Document) index.get("key")).keySet().iterator().next(), index);
			}
			assertTrue(name, indexes.containsKey("ts"));
			assertEquals(name, ttl, ((Number) indexes.get("ttl").get("expireAfterSeconds")).longValue());
		}

		// Thread names are read once, so those threads must already be running when startServer
		// returns, which is once the receiver listens.
		Set<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
		int analysers = Integer.parseInt(TestEnv.config("analyse", "analyseNum"));
		for (int i = 0; i < analysers; i++) {
			assertTrue(threads.contains("analyseInsertThread" + i));
		}
		assertTrue("the MongoDB store's threads", threads.contains("insertThread-0") && threads.contains("fillBatchThread-0"));
	}
}
