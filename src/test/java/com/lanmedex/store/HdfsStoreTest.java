package com.lanmedex.store;

import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DateUtil;
import com.mongodb.client.MongoCollection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.bson.Document;

import standin.HdfsStandIn;

/** J5: the HDFS store against the HDFS stand-in; HdfsHaStoreTest runs it with ha_mode on. */
public class HdfsStoreTest {

	private static FileSystem hdfs;

	/** Starts the stand-in and the server, whose config gets the stand-in's port and the given pairs. */
	static StoreFixture start(String... config) throws Exception {
		int hdfsPort = TestEnv.freePort();
		MiniDFSCluster cluster = HdfsStandIn.start("127.0.0.1", hdfsPort);
		hdfs = cluster.getFileSystem();
		List<String> pairs = new ArrayList<>(List.of("<store_es>true", "<store_es>false", "<store_mongo>true", "<store_mongo>false",
				"<port>9000</port>", "<port>" + hdfsPort + "</port>", "<addr>127.0.0.1:9000</addr>", "<addr>127.0.0.1:" + hdfsPort + "</addr>"));
		pairs.addAll(List.of(config));
		StoreFixture server = new StoreFixture(pairs.toArray(new String[0]));
		server.send();
		return server;
	}

	/** The lines of the file that processor n of this server writes for a table this hour. */
	static List<String> lines(String table, int n) throws Exception {
		Path file = new Path("/" + DateUtil.datePath() + table + "/" + ConfigReader.UNIQUE_ID + "_"
				+ ConfigReader.SERVER_START_TIME + "_" + table + "_" + n);
		List<String> lines = new ArrayList<>();
		if (hdfs.exists(file)) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(hdfs.open(file), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Waits until the files hold every record, one a line, while the server runs. */
	static void assertStored() throws Exception {
		TestEnv.waitFor(() -> lines("c_t_t", 0).size() + lines("c_t_t", 1).size() == 3
				&& lines("dbasic", 0).size() + lines("dbasic", 1).size() == 2
				&& lines("14_1_lua", 0).size() + lines("14_1_lua", 1).size() == 1, 30000);
		List<String> basic = new ArrayList<>(lines("c_t_t", 0));
		basic.addAll(lines("c_t_t", 1));
		for (String line : basic) {
			assertTrue(line, StoreFixture.RECORDS.contains(line));
		}
		TestEnv.waitFor(() -> StoreFixture.inserted(StoreType.HDFS) == 7
				&& RunTimeStatus.totalMap.get("dbasic").toString().matches("\\S+ *\t +2\t +0\t +0\t +2\t.*\r\n"), 10000);
	}

	@org.junit.Test
	public void writesATableFileAHourAndCountsItInStorestats() throws Exception {
		StoreFixture server = start();
		assertStored();
		// record_period is a minute; a record can come between two batches, so the count is awaited whole
		MongoCollection<Document> stats = TestEnv.mongo(server.mongoPort).getCollection("storestats");
		TestEnv.waitFor(() -> stats.countDocuments(new Document("protocol", "c_t_t").append("store", 3L)) == 1, 150000);
	}
}
