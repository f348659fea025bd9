/*
 * Reads a UTF-8 file of JSON lines, keeps records whose tn is basic, and feeds each one into a
 * TopCollection keyed by the sip field, with a single inner key built from disp. Each record
 * contributes four counters (ubn, dbn, cont and a count of 1) and one fixed string. dealMapResult
 * is the callback for that collection: for each entry it prints the key, the summed counters, the
 * fixed strings and the first inner result map. main runs the whole pass on one file path.
 */
package com.lanmedex.queue.top.newtop;

import com.alibaba.fastjson.JSONObject;
import com.lanmedex.stat.IPKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Test implements ResultProcess {

	private TopCollection tc = new TopCollection(this, 100);

	public void doTest(String fileName) throws Exception {
		File f = new File(fileName);

		InputStreamReader in = new InputStreamReader(new FileInputStream(f), "utf8");
		// The reader is closed however the reading ends.
		try (BufferedReader br = new BufferedReader(in)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				// The $_$_ markers are stripped before each line is parsed as JSON.
				line = line.replace("$_$_", "");
				JSONObject jo = JSONObject.parseObject(line);
				// Only records whose tn is basic are counted; a blank line parses to no record.
				if (jo != null && "basic".equals(jo.getString("tn"))) {
					// The trailing 1 makes the fourth summed counter a record count; a missing
					// numeric field reads as 0.
					long[] attrs = { jo.getLongValue("ubn"), jo.getLongValue("dbn"), jo.getLongValue("cont"), 1 };
					String[] fix = { "shit" };
					// An exception while building the keys or counting is printed, and only that
					// record is skipped.
					try {
						IPKey key = new IPKey(jo.getString("sip"), 0);
						IPKey innerKey = new IPKey(jo.getString("disp"), 0);
						tc.doStatistics(key, attrs, fix, new IPKey[] { innerKey });
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void dealMapResult(Map<Object, Object> result) {
		for (Map.Entry<Object, Object> entry : result.entrySet()) {
			// The casts assume the collection was fed IPKey keys and holds AnalyseResult values,
			// as doTest does.
			IPKey key = (IPKey) entry.getKey();
			AnalyseResult ar = (AnalyseResult) entry.getValue();
			StringBuilder sb = new StringBuilder();
			sb.append("\tkey:\t" + key.getIP());
			sb.append("\tattrs:\t" + Arrays.toString(ar.getAddAttrs()));
			sb.append("\tfixString\t" + Arrays.toString(ar.getFixed()) + "<--|-->");
			HashMap[] inners = ar.getInnerResults();
			// Only the first inner dimension is printed, matching the single inner key that doTest
			// passes.
			Iterator it = inners[0].entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<IPKey, AnalyseResult> innerEntry = (Map.Entry<IPKey, AnalyseResult>) it.next();
				IPKey innerKey = innerEntry.getKey();
				AnalyseResult innerRes = innerEntry.getValue();
				sb.append(innerKey.getIP() + Arrays.toString(innerRes.getAddAttrs()) + Arrays.toString(innerRes.getFixed()));
			}
			System.out.println(sb.toString());
		}
	}

	public static void main(String[] args) {
		// The input path is fixed here; main prints any failure instead of rethrowing it.
		String fileName = "D:\\basicdata.txt";
		Test test = new Test();
		try {
			test.doTest(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
