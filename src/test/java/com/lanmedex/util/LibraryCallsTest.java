/*
 * Calls utility classes directly, without a running server. Xml2Table and SimpleTable turn a table
 * description into an Elasticsearch mapping and MySQL and Oracle statements, and JLogBase writes a
 * dated log file and prints failures of other threads. TYPE converts JSON text to base64 and back.
 */
package com.lanmedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanmedex.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import log.JLogBase;

import org.junit.Test;

/** J19: the plain library calls that nothing in the server joins. */
public class LibraryCallsTest {

	@Test
	public void tableDescriptionBecomesMappingAndTables() {
		// The path is relative to the working directory.
		SimpleTable table = new Xml2Table().readConfig("../etc/xmls/14_1_1.xml");
		assertEquals("14_1_lua", table.getTableName());
		assertEquals(JSON.parse("{\"14_1_lua\":{\"properties\":{\"host\":{\"type\":\"string\"},\"url\":{\"type\":\"string\"},"
				+ "\"status\":{\"type\":\"integer\"},\"client\":{\"properties\":{\"sip\":{\"type\":\"long\"},"
				+ "\"sp\":{\"type\":\"integer\"}}}}}}"), JSON.parse(table.createESMapping()));
		// the nested client is no column
		assertEquals("create table 14_1_lua(host varchar(128),url varchar(512),status int(4))", table.createMysqlTable());
		assertEquals("create table 14_1_lua(host VARCHAR2(128),url VARCHAR2(512),status NUMBER(4))", table.createOracleTable());

		// nor is a date, which only Elasticsearch maps; MySQL takes a double's length only with its decimals
		table = new SimpleTable();
		table.setTableName("t");
		// Each pair is a type code and a length. The expected statements show type 7 left out,
		// type 4 as a MySQL double with no length and an Oracle FLOAT(8), and type 1 as int(4) and
		// NUMBER(4).
		int[][] fields = {{7, 8}, {4, 8}, {1, 4}};
		for (int[] field : fields) {
			FieldNode node = new FieldNode(table.getFieldNode());
			node.setFieldName("f" + field[0]);
			node.setFieldType(field[0]);
			node.setFieldLength(field[1]);
			table.getFieldNode().addChildNode(node);
		}
		assertEquals("create table t(f4 double,f1 int(4))", table.createMysqlTable());
		assertEquals("create table t(f4 FLOAT(8),f1 NUMBER(4))", table.createOracleTable());
	}

	@Test
	public void fileLogNamesTheCallerOfTrace() throws Exception {
		File dir = Files.createTempDirectory("jlog").toFile();
		// The pattern quotes the directory and the fixed text, so only yyyy is a date field, and
		// the one file in the new directory is named after the year.
		JLogBase log = new JLogBase("'" + dir.getPath() + "/test.'yyyy'.log'", new SimpleDateFormat("HH:mm:ss "));
		log.trace("[INFO] ", "hello");
		// The test waits for the file and its text instead of reading it at once after trace
		// returns.
		TestEnv.waitFor(() -> dir.list().length == 1 && text(new File(dir, dir.list()[0])).contains("hello"), 10000);
		String line = text(new File(dir, dir.list()[0]));
		// The line has to name this test class as the caller, followed by its line number.
		assertTrue(line, line.contains(" " + LibraryCallsTest.class.getName() + " (line "));
	}

	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void deathsOfOtherThreadsArePrinted() throws Exception {
		// JLogBase sets the JVM's default handler when it loads
		new JLogBase(new SimpleDateFormat("HH"));
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.err is swapped only around the worker's run and restored in finally. join returns
		// only after the worker has died, which is after its failure has been printed, so the
		// buffer is complete when it is read.
		System.setErr(new PrintStream(buffer, true));
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("worker failed");
			});
			worker.start();
			worker.join();
		} finally {
			System.setErr(err);
		}
		assertTrue(buffer.toString(), buffer.toString().contains("java.lang.IllegalStateException: worker failed"));
	}

	@Test
	public void base64RoundTrip() throws Exception {
		// Non-ASCII text and a 100-character value must both survive the round trip, and
		// getJsonField must pick out the tn value.
		String json = "{\"tn\":\"basic\",\"saddr\":\"\u5317\u4eac\",\"long\":\"" + "x".repeat(100) + "\"}";
		String base64 = TYPE.json2Base(json);
		assertEquals(json, TYPE.base2Json(base64));
		assertEquals("basic", TYPE.getJsonField(TYPE.base2Json(base64)));
		assertEquals("e30=", TYPE.json2Base("{}"));
	}
}
