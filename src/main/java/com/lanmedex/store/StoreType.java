/*
 * Lists the kinds of storage backend, one constant for each target.
 */
package com.lanmedex.store;

public enum StoreType {
	MYSQL,
	ORACLE,
	MONGODB,
	ES,
	HDFS,
	KAFKA;
}
