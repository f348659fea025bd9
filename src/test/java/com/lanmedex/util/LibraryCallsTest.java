package com.lanmedex.util;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

/** J19: the plain library calls that nothing in the server joins. */
public class LibraryCallsTest {

	@Test
	public void tableDescriptionBecomesMappingAndTables() {
		SimpleTable table = new Xml2Table().readConfig("../etc/xmls/14_1_1.xml");
		assertEquals("14_1_lua", table.getTableName());
		assertEquals(JSON.parse("{\"14_1_lua\":{\"properties\":{\"host\":{\"type\":\"string\"},\"url\":{\"type\":\"string\"},"
				+ "\"status\":{\"type\":\"integer\"},\"client\":{\"properties\":{\"sip\":{\"type\":\"long\"},"
				+ "\"sp\":{\"type\":\"integer\"}}}}}}"), JSON.parse(table.createESMapping()));
		assertEquals("create table 14_1_lua(host varchar(128),url varchar(512),status int(4),client )",
				table.createMysqlTable());
		assertEquals("create table 14_1_lua(host VARCHAR2(128),url VARCHAR2(512),status NUMBER(4),client )",
				table.createOracleTable());
	}

	@Test
	public void base64RoundTrip() throws Exception {
		String json = "{\"tn\":\"basic\",\"saddr\":\"\u5317\u4eac\",\"long\":\"" + "x".repeat(100) + "\"}";
		String base64 = TYPE.json2Base(json);
		assertEquals(json, TYPE.base2Json(base64));
		assertEquals("basic", TYPE.getJsonField(TYPE.base2Json(base64)));
		assertEquals("e30=", TYPE.json2Base("{}"));
	}
}
