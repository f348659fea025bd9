package com.lanmedex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.telnet.RunTimeStatus;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

/** J3: the MongoDB store keeps the tables that mongo_tables names, a collection each, without tn. */
public class MongoStoreTest {

	@Test
	public void storesTheNamedTablesWithoutTn() throws Exception {
		StoreFixture server = new StoreFixture("<store_es>true", "<store_es>false", "<store_hdfs>true", "<store_hdfs>false",
				"<mongo_tables></mongo_tables>", "<mongo_tables>c_t_t,dbasic</mongo_tables>");
		server.send();

		MongoDatabase db = TestEnv.mongo(server.mongoPort);
		// the basic records come first: the store goes on after them
		TestEnv.waitFor(() -> db.getCollection("c_t_t").countDocuments() == 3 && db.getCollection("dbasic").countDocuments() == 2, 30000);
		for (Document doc : db.getCollection("c_t_t").find()) {
			assertNull(doc.get("tn"));
			assertTrue(doc.containsKey("sip"));
		}
		assertEquals(53, db.getCollection("dbasic").find(new Document("sip", "3232235779")).first().get("dp"));
		// the counts are taken apart from the inserts, and dns comes after the stored tables
		TestEnv.waitFor(() -> InsertFactory.getFactory(StoreType.MONGODB).getStatus().contains("post_succ_count : 5\t")
				&& StoreFixture.inserted(StoreType.MONGODB) == 5
				// show total: receive, send-es, send-mongo, send-hdfs, error, lost-es, lost-mongo, lost-hdfs
				&& RunTimeStatus.totalMap.get("c_t_t").toString().matches("\\S+ *\t +3\t +0\t +3\t +0\t +0\t +0\t +0\t +0\r\n")
				&& RunTimeStatus.totalMap.containsKey("dns")
				&& RunTimeStatus.totalMap.get("dns").toString().matches("\\S+ *\t +1\t +0\t +0\t.*\r\n"), 10000);
		List<String> names = db.listCollectionNames().into(new ArrayList<>());
		assertFalse(names.toString(), names.contains("dns") || names.contains("14_1_lua"));
	}
}
