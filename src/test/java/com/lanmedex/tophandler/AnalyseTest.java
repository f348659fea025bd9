/*
 * Sends the five StatisticsFixture records once for the class and checks the documents each
 * statistics collection gets. Each check waits until the ul values of a filtered set add up to an
 * expected total, then checks the other sums and the lists of hosts, areas, operators and
 * protocols. In most collections flag 0 marks a record's source side and flag 1 its destination
 * side; dns_traffic flags the side on port 53 instead. An await with no assertion after it checks
 * only that ul total.
 */
package com.lanmedex.tophandler;

import static com.lanmedex.tophandler.StatisticsFixture.BLANK;
import static com.lanmedex.tophandler.StatisticsFixture.D1;
import static com.lanmedex.tophandler.StatisticsFixture.D2;
import static com.lanmedex.tophandler.StatisticsFixture.H1;
import static com.lanmedex.tophandler.StatisticsFixture.H2;
import static com.lanmedex.tophandler.StatisticsFixture.H3;
import static com.lanmedex.tophandler.StatisticsFixture.sum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.telnet.RunTimeStatus;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/** J7-J14: the statistics of one send of StatisticsFixture.RECORDS, as the server writes them. */
public class AnalyseTest {

	private static StatisticsFixture server;

	@BeforeClass
	public static void send() throws Exception {
		server = new StatisticsFixture();
		server.send();
	}

	/** The "key:flag" of each entry of one array field over all docs. */
	private static Set<String> entries(List<Document> docs, String array, String key) {
		// A TreeSet of strings sorts the entries by text, so "53" comes before "7".
		Set<String> entries = new TreeSet<>();
		for (Document doc : docs) {
			for (Document entry : doc.getList(array, Document.class)) {
				entries.add(entry.get(key) + (entry.containsKey("flag") ? ":" + entry.get("flag") : ""));
			}
		}
		return entries;
	}

	@Test
	public void dnsTrafficTakesDnsRecordsAndFlagsThePort53Side() throws Exception {
		// H3 is on both dbasic records, so its ul is 60 + 70 = 130 and its cn is 2. D1 receives
		// the first record on port 53 (ul 60), and D2 sends the second from port 53 (ul 70). The
		// basic records never reach dns_traffic, so H1 has none.
		List<Document> client = server.await("dns_traffic", new Document("host", H3), "ul", 130);
		assertEquals(2, sum(client, "cn"));
		for (Document doc : client) {
			assertEquals(0, doc.get("flag"));
			assertEquals("Beijing", doc.get("an"));
			assertEquals("Telecom", doc.get("spn"));
		}
		List<Document> server1 = server.await("dns_traffic", new Document("host", D1), "ul", 60);
		assertEquals(1, server1.get(0).get("flag"));
		assertEquals("Unicom", server1.get(0).get("spn"));
		assertEquals(1, server.await("dns_traffic", new Document("host", D2), "ul", 70).get(0).get("flag"));
		assertEquals(0, server.collection("dns_traffic").countDocuments(new Document("host", H1)));
	}

	@Test
	public void topProtocolNamesHostsAreasAndOperators() throws Exception {
		// Protocol 7 covers the records H1 to D1 and H2 to D1: ul 100 + 300 = 400, dl 1000 + 3000
		// = 4000, ti 5 + 5 = 10. The entry lists hold both sides, with D1, Shanghai and Unicom
		// flagged 1.
		List<Document> docs = server.await("top_protocol", new Document("pn", 7L), "ul", 400);
		assertEquals(4000, sum(docs, "dl"));
		assertEquals(10, sum(docs, "ti"));
		assertEquals(2, sum(docs, "cn"));
		assertEquals(1, docs.get(0).get("ac"));
		assertEquals("[" + D1 + ":1, " + H1 + ":0, " + H2 + ":0]", entries(docs, "da", "dip").toString());
		assertEquals("[Beijing:0, Guangzhou:0, Shanghai:1]", entries(docs, "aa", "an").toString());
		assertEquals("[Mobile:0, Telecom:0, Unicom:1]", entries(docs, "spa", "spn").toString());
	}

	@Test
	public void topUserSumsEachHostPerSide() throws Exception {
		// As a source, H1 sends 100 + 200 = 300 over protocols 7 and 8. As a destination, D1
		// receives 100 + 300 + 60 = 460 over three records.
		List<Document> h1 = server.await("top_user", new Document("sip", Long.valueOf(H1)).append("flag", 0), "ul", 300);
		assertEquals(3000, sum(h1, "dl"));
		assertEquals(2, sum(h1, "cn"));
		assertEquals("[7, 8]", entries(h1, "pa", "pn").toString());
		List<Document> d1 = server.await("top_user", new Document("sip", Long.valueOf(D1)).append("flag", 1), "ul", 460);
		assertEquals(3, sum(d1, "cn"));
	}

	@Test
	public void trafficDestinationCarriesTheOtherSidesOperatorAndArea() throws Exception {
		// Each side's document carries the operator and area of the other side.
		List<Document> h1 = server.await("traffic_destination", new Document("dip", Long.valueOf(H1)).append("flag", 0), "ul", 300);
		assertTrue(h1.stream().anyMatch(doc -> "Unicom".equals(doc.get("spn")) && "Shanghai".equals(doc.get("an"))));
		List<Document> d1 = server.await("traffic_destination", new Document("dip", Long.valueOf(D1)).append("flag", 1), "ul", 460);
		assertTrue(d1.stream().anyMatch(doc -> "Telecom".equals(doc.get("spn")) && "Beijing".equals(doc.get("an"))));
	}

	@Test
	public void portTrafficCountsSourcePorts() throws Exception {
		// The ul of all five records is 100 + 200 + 300 + 60 + 70 = 730, and only source ports
		// appear. Port 40001 is H1's, with ul 100 + 200 = 300.
		List<Document> all = server.await("port_traffic", new Document(), "ul", 730);
		Set<Object> ports = new TreeSet<>();
		all.forEach(doc -> ports.add(doc.get("pt")));
		assertEquals("[53, 5353, 40001, 40002]", ports.toString());
		List<Document> p40001 = server.await("port_traffic", new Document("pt", 40001), "ul", 300);
		assertEquals(2, sum(p40001, "cn"));
		assertEquals("[7, 8]", entries(p40001, "pa", "pn").toString());
	}

	@Test
	public void areaTrafficGroupsBlankAreasUnderOneKey() throws Exception {
		// Beijing as a source has ul 100 + 200 + 60 = 360 over protocols 7, 8 and 53. The blank
		// destination area of the H1 to D2 record gives ul 200 under BLANK, and Shanghai as a
		// destination gives 100 + 300 + 60 = 460.
		List<Document> beijing = server.await("area_traffic", new Document("ar", "Beijing").append("flag", 0), "ul", 360);
		assertEquals(3, sum(beijing, "cn"));
		assertEquals("[53, 7, 8]", entries(beijing, "pa", "pn").toString());
		server.await("area_traffic", new Document("ar", BLANK).append("flag", 1), "ul", 200);
		server.await("area_traffic", new Document("ar", "Shanghai").append("flag", 1), "ul", 460);
	}

	@Test
	public void spnTrafficSumsOperators() throws Exception {
		// Telecom is the source operator of three records, 100 + 200 + 60 = 360; the blank and
		// Unicom destination sums follow as in the area test.
		assertEquals(3, sum(server.await("spn_traffic", new Document("spn", "Telecom").append("flag", 0), "ul", 360), "cn"));
		server.await("spn_traffic", new Document("spn", BLANK).append("flag", 1), "ul", 200);
		server.await("spn_traffic", new Document("spn", "Unicom").append("flag", 1), "ul", 460);
	}

	@Test
	public void countryTrafficSumsCountries() throws Exception {
		// CN is the source country of four records, 100 + 200 + 300 + 60 = 660.
		assertEquals(4, sum(server.await("country_traffic", new Document("country", "CN").append("flag", 0), "ul", 660), "cn"));
		server.await("country_traffic", new Document("country", BLANK).append("flag", 1), "ul", 200);
		server.await("country_traffic", new Document("country", "US").append("flag", 1), "ul", 460);
	}

	@Test
	public void showAnalyseListsWhatEachCollectionGot() throws Exception {
		String[] names = {"traffic_stat", "dns_traffic", "top_protocol", "top_user", "traffic_destination", "port_traffic",
				"area_traffic", "spn_traffic", "country_traffic"};
		// traffic_stat is counted after its write is queued, so the count can come after the documents
		for (String name : names) {
			// A collection passes once it has documents and the analyse status has a line with its
			// name and a count of at least 1.
			TestEnv.waitFor(() -> server.collection(name).countDocuments() > 0
					&& RunTimeStatus.getAnalyseStatus().matches("(?s).*\r\n" + name + " +[1-9][0-9]*\r\n.*"), 90000);
		}
	}
}
