/*
 * Runs the server with the Elasticsearch and HDFS stores off and MongoDB on a free port. A probe
 * thread sends a good record, twenty DNS records, a record without tn, a broken record and one
 * with no table, plus an empty line. The test waits for the probe's connection to appear and then
 * to disappear. Only then does it check the stored documents, the RunTimeStatus counts and the
 * logged errors.
 */
package com.lanmedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.telnet.RunTimeStatus;
import com.mongodb.client.MongoDatabase;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.bson.Document;
import org.junit.Test;

import standin.ProbeSender;

/** J2: the receiver takes frames from a probe, counts them and hands each accepted record on. */
public class ReceiveTest {

	@Test
	public void countsRefusesSamplesAndStoresWhatAProbeSends() throws Exception {
		int mongoPort = TestEnv.freePort();
		int serverPort = TestEnv.freePort();
		TestEnv.startMongo(mongoPort);
		// configWith throws for any pair whose first text is not in etc/traffic-config.xml, so
		// these default values must stay there.
		TestEnv.startServer(TestEnv.configWith("<store_es>true", "<store_es>false", "<store_hdfs>true", "<store_hdfs>false"),
				serverPort, TestEnv.freePort(), mongoPort);
		StringWriter errors = new StringWriter();
		// Catches the forE logger's output so the missing-tn message can be asserted at the end.
		Logger.getLogger("forE").addAppender(new WriterAppender(new SimpleLayout(), errors));

		List<String> lines = new ArrayList<>();
		// ReceiveCount expects 24, one fewer than the 25 lines sent. The empty line is the one
		// that falls outside the records listed.
		lines.add("");
		lines.add("{\"tn\":\"basic\",\"sip\":\"3232235777\",\"dip\":\"134744072\",\"sp\":40001,\"dp\":80,\"saddr\":\"Beijing\","
				+ "\"daddr\":\"\",\"sisp\":\"Telecom\",\"disp\":\"\",\"sc\":\"CN\",\"dc\":\"\",\"ubn\":1,\"dbn\":2,\"cont\":3,\"ac\":1,\"aid\":\"7\"}");
		for (int i = 0; i < 20; i++) {
			lines.add("{\"tn\":\"dns\",\"q\":\"host" + i + "\"}");
		}
		// This record has no tn. The assertions below expect it to be stored and counted as
		// 14_1_lua.
		lines.add("{\"CLA\":14,\"SCS\":1,\"host\":\"a.example\"}");
		lines.add("{\"tn\":\"basic\", broken");
		lines.add("{\"q\":\"no table\"}");
		Thread probe = new Thread(() -> {
			try {
				ProbeSender.send("127.0.0.1", serverPort, (byte) 1, (byte) 14, lines, 3000);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		probe.start();
		// This first waits for the connection to show. Otherwise the wait for it to vanish after
		// join could pass before the probe had even connected.
		TestEnv.waitFor(() -> RunTimeStatus.getConnectStatus().contains("127.0.0.1:"), 10000);
		probe.join();
		// the channel is closed after its last record is read: the counts below are complete then
		TestEnv.waitFor(() -> !RunTimeStatus.getConnectStatus().contains("127.0.0.1:"), 10000);

		MongoDatabase db = TestEnv.mongo(mongoPort);
		// Only 10 of the 20 DNS records are expected in MongoDB, because of the sampling checked
		// below.
		TestEnv.waitFor(() -> db.getCollection("dns").countDocuments() == 10, 20000);
		Set<String> passed = new TreeSet<>();
		for (Document doc : db.getCollection("dns").find()) {
			passed.add(doc.getString("q"));
		}
		// protocol_filter dns 5 of base 10: the first five of every ten pass
		assertEquals("[host0, host1, host10, host11, host12, host13, host14, host2, host3, host4]", passed.toString());

		TestEnv.waitFor(() -> db.getCollection("c_t_t").countDocuments() == 1 && db.getCollection("14_1_lua").countDocuments() == 1, 20000);
		Document basic = db.getCollection("c_t_t").find().first();
		// The basic record is stored in c_t_t without its tn field, while other fields such as sip
		// stay as sent.
		assertNull(basic.get("tn"));
		assertEquals("3232235777", basic.getString("sip"));

		String protocols = RunTimeStatus.getProtocolStatus();
		// Each count is followed by a space, so dns=20 cannot match a larger count such as
		// dns=200.
		assertTrue(protocols, protocols.contains("c_t_t=1 ") && protocols.contains("dns=20 ") && protocols.contains("14_1_lua=1 "));
		assertTrue(RunTimeStatus.getReceiveStatus().contains("ReceiveCount:\t  24\t"));
		// The one error is the broken record.
		assertTrue(RunTimeStatus.getReceiveStatus().contains("ErrorCount:  \t   1\t"));
		// the broken record counts as an error of its source's table, shown by its lua-mapping.txt name
		assertTrue(RunTimeStatus.getTotalStatus(), RunTimeStatus.getTotalStatus().matches("(?s).*\r\nhttp +\t +1\t +0\t +1\t +0\t +1\t.*"));
		// a table with no lua-mapping.txt entry keeps its own name
		assertTrue(RunTimeStatus.getTotalStatus(), RunTimeStatus.getTotalStatus().matches("(?s).*\r\ndns +\t +20\t.*"));
		assertTrue(errors.toString().contains("message not contains tn field"));
		// The record with no table must not be counted under a null table name.
		assertFalse(RunTimeStatus.getProtocolStatus().contains("null="));
	}
}
