package com.lanmedex.store;

import org.junit.Test;

/** J5 with ha_mode on: the client finds the name node through the nameservice. */
public class HdfsHaStoreTest {

	@Test
	public void writesThroughTheNameservice() throws Exception {
		HdfsStoreTest.start("<ha_mode>false", "<ha_mode>true", "<host>127.0.0.1</host>", "<host>unused.invalid</host>");
		HdfsStoreTest.assertStored();
	}
}
