/*
 * Starts a local Elasticsearch node and then a server with the MongoDB and HDFS stores off and its
 * Elasticsearch address moved to that node. StoreFixture's records are sent once for the whole
 * class. The tests check the per-table document counts in the day's index, two field mappings and
 * the store counters. They also check that ESInsertBench writes 10000 documents.
 */
package com.lanmedex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.bench.ESInsertBench;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DateUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EsStandIn;

/** J4: the Elasticsearch store, and ESInsertBench, against the Elasticsearch stand-in. */
public class EsStoreTest {

	private static Client es;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int esPort = TestEnv.freePort();
		Node node = EsStandIn.start("127.0.0.1", esPort);
		es = node.client();
		StoreFixture server = new StoreFixture("<store_mongo>true", "<store_mongo>false", "<store_hdfs>true", "<store_hdfs>false",
				"<addr>127.0.0.1:9300</addr>", "<addr>127.0.0.1:" + esPort + "</addr>");
		server.send();
	}

	private static long count(String index, String type) {
		// The refresh makes newly indexed documents visible to the search. Size 0 returns only the
		// hit total.
		es.admin().indices().prepareRefresh(index).get();
		return es.prepareSearch(index).setTypes(type).setSize(0).get().getHits().getTotalHits();
	}

	@Test
	public void storesEachTableAsATypeOfTheDaysIndexWithItsMapping() throws Exception {
		String index = "nbas_nest_" + DateUtil.currentDay();
		// The counts 3 + 2 + 1 + 1 add up to the 7 inserts awaited for the ES store below.
		TestEnv.waitFor(() -> es.admin().indices().prepareExists(index).get().isExists() && count(index, "c_t_t") == 3
				&& count(index, "dbasic") == 2 && count(index, "14_1_lua") == 1 && count(index, "dns") == 1, 30000);

		Map<String, Object> basic = es.admin().indices().prepareGetMappings(index).get().mappings().get(index).get("c_t_t").sourceAsMap();
		// from etc/mappings.json
		assertEquals("not_analyzed", ((Map<?, ?>) ((Map<?, ?>) basic.get("properties")).get("saddr")).get("index"));
		Map<String, Object> lua = es.admin().indices().prepareGetMappings(index).get().mappings().get(index).get("14_1_lua").sourceAsMap();
		// from etc/xmls/14_1_1.xml
		Map<?, ?> client = (Map<?, ?>) ((Map<?, ?>) lua.get("properties")).get("client");
		assertEquals("long", ((Map<?, ?>) ((Map<?, ?>) client.get("properties")).get("sip")).get("type"));

		// The c_t_t total row must read 3, 3 and 0 in the columns that follow its name.
		TestEnv.waitFor(() -> StoreFixture.inserted(StoreType.ES) == 7
				&& RunTimeStatus.totalMap.get("c_t_t").toString().matches("\\S+ *\t +3\t +3\t +0\t.*\r\n"), 10000);
	}

	@Test
	public void benchPutsTenThousandCopiesOfTheLuaAllRecord() throws Exception {
		// Only the first line of etc/lua_all is used; the count is read from the es_benchmark
		// index under the 14_1_lua type.
		String line = Files.readAllLines(Paths.get("../etc/lua_all")).get(0);
		new ESInsertBench().insertBatch(line, "14_1_lua");
		assertEquals(10000, count("es_benchmark", "14_1_lua"));
	}
}
