package com.lanmedex.tophandler;

import static com.lanmedex.tophandler.StatisticsFixture.sum;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.bson.Document;
import org.junit.Test;

/** J6: traffic_stat adds each flush to the hour's counters of each protocol. */
public class TrafficStatTest {

	@Test
	public void hourlyCountersGrowWithEachSend() throws Exception {
		StatisticsFixture server = new StatisticsFixture();
		server.send();
		// ac comes with the second write of each document, so it is part of what is awaited
		List<Document> web = server.await("traffic_stat", new Document("pn", 7L).append("ac", 1), "ul", 400);
		assertEquals(4000, sum(web, "dl"));
		assertEquals(10, sum(web, "ti"));
		assertEquals(2, sum(web, "cn"));
		server.await("traffic_stat", new Document("pn", 53L).append("ac", 4), "ul", 130);

		server.send();
		web = server.await("traffic_stat", new Document("pn", 7L), "ul", 800);
		assertEquals(4, sum(web, "cn"));
		assertEquals(400, sum(server.await("traffic_stat", new Document("pn", 8L), "ul", 400), "ul"));
	}
}
