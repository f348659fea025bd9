/*
 * Maps the integer field type codes to Oracle and MySQL column types and to Elasticsearch mapping
 * types. Code 7 appears only for Elasticsearch, so the SQL generators skip such fields.
 */
package com.lanmedex.util;

import java.util.HashMap;
import java.util.Map;

public class FieldType {
	public static Map<Integer,String> oracleTypes = new HashMap<Integer, String>();
	public static Map<Integer,String> mysqlTypes = new HashMap<Integer, String>();
	public static Map<Integer,String> esTypes = new HashMap<Integer, String>();
	static{
		oracleTypes.put(1, "NUMBER");
		oracleTypes.put(2, "NUMBER");
		oracleTypes.put(3, "VARCHAR2");
		oracleTypes.put(4, "FLOAT");
		
		
		mysqlTypes.put(1, "int");
		mysqlTypes.put(2, "bigint");
		mysqlTypes.put(3, "varchar");
		mysqlTypes.put(4, "double");
		
		esTypes.put(1, "integer");
		esTypes.put(2, "long");
		esTypes.put(3, "string");
		esTypes.put(4, "double");
		esTypes.put(7, "date");
		
	}
}
