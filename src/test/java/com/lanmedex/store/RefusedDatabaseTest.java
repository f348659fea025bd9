/*
 * Checks what happens when MongoDB refuses the sign-in or no Elasticsearch node answers, by
 * setting a wrong ConfigReader.MONGO_PASS and counting live threads by name prefix. The class
 * setup keeps the configured password, and the after-hook puts it back, so a test that ends with
 * the wrong password set does not affect the next one. A thread count taken before a failure must
 * return to that level, which shows that a refused connect leaves no client running.
 */
package com.lanmedex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.tophandler.Port;
import com.lanmedex.util.DBUtil;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** J3, J4 and J11 when the database refuses the sign-in or no node answers. */
public class RefusedDatabaseTest {

	private static int mongoPort;
	private static String password;

	@BeforeClass
	public static void config() throws Exception {
		mongoPort = TestEnv.configWithMongo();
		password = ConfigReader.MONGO_PASS;
	}

	@After
	public void rightPassword() {
		ConfigReader.MONGO_PASS = password;
	}

	/**
	 * Counts live threads whose names start with prefix; the tests use this as the number of open
	 * clients of each driver.
	 */
	private static long threads(String prefix) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith(prefix)).count();
	}

	@Test
	public void failedConnectsCloseTheirClients() throws Exception {
		long clients = threads("cluster-");
		ConfigReader.MONGO_PASS = "wrong";
		for (int i = 0; i < 3; i++) {
			try {
				DBUtil.getMongoClient();
				fail();
			} catch (Exception refused) {
			}
		}
		// Three refused connects must leave the cluster- count where it started, because each
		// failed client has to be closed along with its threads.
		TestEnv.waitFor(() -> threads("cluster-") == clients, 10000);

		ConfigReader.ES_ADDRS.clear();
		// The only address is a free port that nothing listens on, so creating the index must
		// throw and the client's elasticsearch[ threads must all end.
		ConfigReader.ES_ADDRS.add("127.0.0.1:" + TestEnv.freePort());
		try {
			DBUtil.createIndexForES("nbas_nest_2000-01-01");
			fail();
		} catch (RuntimeException noNode) {
		}
		TestEnv.waitFor(() -> threads("elasticsearch[") == 0, 10000);
	}

	@Test
	public void mongoStoreIsNotConnectedWhereTheDatabaseRefuses() throws Exception {
		MongoInsertProcessor processor = new MongoInsertProcessor(9);
		long clients = threads("cluster-");
		// as the fill thread reconnects: the old client goes, then a new one is tried
		processor.disconect();
		ConfigReader.MONGO_PASS = "wrong";
		assertFalse(processor.connect());
		// The count must fall by exactly one: the client dropped by disconect is gone, and the
		// refused connect leaves nothing behind.
		TestEnv.waitFor(() -> threads("cluster-") == clients - 1, 10000);
	}

	@Test
	public void portTrafficConnectsAgainAfterAFailedStart() throws Exception {
		ConfigReader.FLUSH_PERIOD = 1;
		ConfigReader.MONGO_PASS = "wrong";
		// The Port is built while the password is wrong, so its start fails, and the right
		// password is back before any traffic is put in; a flush period of 1 makes flushes follow
		// each other quickly.
		Port port = new Port(new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>()));
		ConfigReader.MONGO_PASS = password;
		long[] attrs = {1, 2, 3, 1};
		port.putAndAnalyse(1, attrs, new String[] {"7"}, new Object[] {"7"});
		// the first flush finds no collection and connects; the next one, sixty times later, is written
		TestEnv.waitFor(() -> RunTimeStatus.getAnalyseStatus().contains("port_traffic"), 10000);
		port.putAndAnalyse(2, attrs, new String[] {"7"}, new Object[] {"7"});
		MongoCollection<Document> traffic = TestEnv.mongo(mongoPort).getCollection("port_traffic");
		TestEnv.waitFor(() -> traffic.countDocuments(new Document("pt", 2)) == 1, 90000);
		List<Document> docs = traffic.find().into(new ArrayList<>());
		// Only the pt 2 document may be in the collection.
		assertEquals(docs.toString(), 1, docs.size());
	}
}
