package com.lanmedex.tophandler;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.Test;

/** J14 and the other statistics: a flush that fails does not end the flushes after it. */
public class FailedFlushTest {

	@Test
	public void theFlushesAfterAFailedOneAreWritten() throws Exception {
		StatisticsFixture server = new StatisticsFixture();
		// country_traffic's flush fails on an aid that is no number
		server.send(List.of(StatisticsFixture.record("basic", "1", "2", 40005, 80, "Beijing", "Shanghai", "Telecom", "Unicom",
				"XA", "XB", 1, 1, 1, 1, "web")));
		Document later = new Document("country", "XC");
		boolean written = false;
		// each send lands in a flush of its own or one already under way: one of them comes after the failed flush
		for (int i = 0; i < 20 && !written; i++) {
			server.send(List.of(StatisticsFixture.record("basic", "3", "4", 40006, 80, "Wuhan", "Xian", "Mobile", "Mobile",
					"XC", "XD", 9, 9, 1, 2, "9")));
			for (int poll = 0; poll < 15 && !written; poll++) {
				Thread.sleep(200);
				written = server.collection("country_traffic").countDocuments(later) > 0;
			}
		}
		assertTrue(written);
	}
}
