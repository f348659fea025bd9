package com.lanmedex.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/** The counts behind show receive (J15) and the storestats task of the HDFS store (J5). */
public class RunTimeStatusTest {

	private static int mongoPort;
	private static String password;

	/** The MongoDB stand-in refuses the sign-in, as a database that cannot be reached, until a test gives the password. */
	@BeforeClass
	public static void config() throws Exception {
		mongoPort = TestEnv.configWithMongo();
		password = ConfigReader.MONGO_PASS;
		ConfigReader.MONGO_PASS = "wrong";
	}

	@Test
	public void receiveSizeKeepsEveryByteOfConcurrentReceivers() throws Exception {
		List<Thread> receivers = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			receivers.add(new Thread(() -> {
				for (int n = 0; n < 262144; n++) {
					RunTimeStatus.updateReceive(new byte[1]);
				}
			}));
		}
		receivers.forEach(Thread::start);
		for (Thread receiver : receivers) {
			receiver.join();
		}
		// 4 * 262144 bytes are exactly 1M
		String status = RunTimeStatus.getReceiveStatus();
		assertTrue(status, status.matches("(?s).*ReceiveCount:\t1048576\t\\|ReceiveSize: \t  1M\r\n.*"));
	}

	@Test
	public void storeCountsWaitForADatabaseThatFailedAndAreWrittenOnceItAnswers() throws Exception {
		RunTimeStatus.RecordHdfsInsert record = new RunTimeStatus.RecordHdfsInsert();
		RunTimeStatus.updateHdfsCount("c_t_t", 3);
		record.run();

		ConfigReader.MONGO_PASS = password;
		record.run();
		MongoCollection<Document> stats = TestEnv.mongo(mongoPort).getCollection("storestats");
		assertEquals(3L, stats.find(new Document("protocol", "c_t_t")).first().get("store"));
		record.run();
		assertEquals(3L, stats.find(new Document("protocol", "c_t_t")).first().get("store"));
	}
}
