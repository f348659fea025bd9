/*
 * Runs small main methods in this JVM, or one in a child process, and checks what they print or
 * write. output() swaps System.out for a UTF-8 buffer around one call and restores it in finally,
 * so a main that throws still gives the console back. Mains that read files get them prepared
 * first: a config pointing at a started MongoDB, a data file at a fixed path, or a temporary
 * working directory with its own etc folder.
 */
package com.lanmedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmedex.TestEnv;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.LinkList;
import com.lanmedex.store.HDFSBatchHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

import shell.MyShell;

/** J18: the small mains, each run as a user runs it. */
public class SmallMainsTest {

	/**
	 * Like Runnable, but allowed to throw checked exceptions, so a main can be passed as a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	private static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void mongoTestInsertsIntoTheConfiguredDatabase() throws Exception {
		int port = TestEnv.freePort();
		TestEnv.startMongo(port);
		// The config copy has the started MongoDB's port in place of the default address, and
		// setConfigFilePath makes MongoTest read that copy.
		File config = TestEnv.configWith("<addr>127.0.0.1:27017</addr>", "<addr>127.0.0.1:" + port + "</addr>");
		ConfigReader.setConfigFilePath(config.getPath());

		MongoTest.main(new String[0]);

		Document doc = TestEnv.mongo(port).getCollection("updatetest").find().first();
		assertEquals("gx", doc.getString("name"));
		assertEquals(1, doc.getInteger("count").intValue());
	}

	@Test
	public void topCollectionTestPrintsTheTopKeysOfItsFile() throws Exception {
		// The path is fixed, so the test writes the file itself and deletes it in finally.
		File data = new File("D:\\basicdata.txt");
		List<String> lines = new ArrayList<>();
		// The five lines for sip 1 carry a $_$_ prefix before the JSON. The expected attrs [50,
		// 100, 5, 5] are five times ubn 10, dbn 20 and cont 1, followed by a fourth value of 5 for
		// the five lines.
		for (int i = 0; i < 5; i++) {
			lines.add("$_$_{\"tn\":\"basic\",\"sip\":\"1\",\"disp\":\"ispA\",\"ubn\":10,\"dbn\":20,\"cont\":1}");
		}
		// An http record among the basic ones, which the expected line does not include.
		lines.add("{\"tn\":\"http\",\"sip\":\"2\"}");
		// 100 more keys fill the collection, and it hands on its most frequent ones
		for (int i = 0; i < 100; i++) {
			lines.add("{\"tn\":\"basic\",\"sip\":\"" + (1000 + i) + "\",\"disp\":\"ispB\",\"ubn\":1,\"dbn\":1,\"cont\":1}");
		}
		Files.write(data.toPath(), lines);
		try {
			String out = output(() -> com.lanmedex.queue.top.newtop.Test.main(new String[0]));
			assertTrue(out, out.contains("\tkey:\t1\tattrs:\t[50, 100, 5, 5]\tfixString\t[shit]<--|-->ispA[50, 100, 5, 5][shit]\n"));
		} finally {
			data.delete();
		}
	}

	@Test
	public void configReaderSkipsTheBlankLinesOfItsMappingFiles() throws Exception {
		// a working directory of its own, whose etc/ files end with a blank line
		File dir = Files.createTempDirectory("server").toFile();
		File etc = new File(dir, "etc");
		etc.mkdir();
		Files.copy(TestEnv.CONFIG.toPath(), new File(etc, "traffic-config.xml").toPath());
		for (String name : new String[] {"mappings.json", "lua-mapping.txt"}) {
			Files.write(new File(etc, name).toPath(), (new String(Files.readAllBytes(new File("../etc", name).toPath())) + "\n").getBytes());
		}
		// A child JVM with the same classpath runs ConfigReader with the temporary directory as
		// its working directory, so it reads the etc files that end in a blank line. Exit status 0
		// and the read-in message show that those files were read through.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ConfigReader.class.getName()).directory(dir).redirectErrorStream(true).start();
		String out = new String(main.getInputStream().readAllBytes());
		assertEquals(out, 0, main.waitFor());
		assertTrue(out, out.contains("congig read in:"));
	}

	@Test
	public void printingMains() throws Exception {
		assertTrue(output(() -> ConfigReader.main(new String[0])).startsWith("congig read in:"));
		// Each expected text is exact, line breaks included, so any change to what these mains
		// print makes the test fail.
		assertEquals("12\n11\n0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n", output(() -> LinkList.main(new String[0])));
		assertEquals("2\n", output(() -> HDFSBatchHolder.main(new String[0])));
		assertEquals("1301\n", output(() -> MyShell.main(new String[0])));
		assertEquals("dGVzdGJhc2U=\n", output(() -> TYPE.main(new String[0])));
	}
}
