/*
 * Tests TopCollection through its public calls. doStatistics counts a key, sums its long
 * attributes and keeps its fixed strings. getResultMap(n) returns the n most frequent keys and
 * then starts over. A collection that reaches its capacity hands its top keys to a ResultProcess.
 * Here the ResultProcess only appends each map it gets to pushed, so a test reads the pushes in
 * order.
 */
package com.lanmedex.queue.top.newtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmedex.stat.IPKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/** TopCollection: counts keys, ranks them by how often they come and hands on the top ones. */
public class TopCollectionTest {

	private final List<Map<Object, Object>> pushed = new ArrayList<>();

	private final ResultProcess process = pushed::add;

	/**
	 * Each character is a key with flag 0, attributes {1, 10} and fixed text naming it. A key seen
	 * 5 times therefore sums to {5, 50}.
	 */
	private static void count(TopCollection top, String sequence) throws Exception {
		for (char c : sequence.toCharArray()) {
			top.doStatistics(new IPKey(String.valueOf(c), 0), new long[] {1, 10}, new String[] {"first " + c});
		}
	}

	/**
	 * The addresses are sorted so the assertion does not depend on HashMap order.
	 */
	private static String keys(Map<?, ?> map) {
		TreeSet<String> keys = new TreeSet<>();
		map.keySet().forEach(key -> keys.add(((IPKey) key).getIP()));
		return keys.toString();
	}

	@Test
	public void topKeysAreTheMostFrequentWhateverTheirOrder() throws Exception {
		TopCollection top = new TopCollection(process, 100);
		// a 5, b 4, c 3, d 2, e 1, in an interleaved order
		count(top, "edcbaabcdabcaba");
		HashMap<?, ?> result = top.getResultMap(3);
		assertEquals("[a, b, c]", keys(result));
		AnalyseResult a = (AnalyseResult) result.get(new IPKey("a", 0));
		assertArrayEquals(new long[] {5, 50}, a.getAddAttrs());
		assertArrayEquals(new String[] {"first a"}, a.getFixed());
		// the statistics start over after each result
		assertNull(top.getResultMap(3));
	}

	@Test
	public void sidesOfOneAddressAreTwoKeys() throws Exception {
		TopCollection top = new TopCollection(process, 100);
		// One address with flags 0 and 1 makes two keys, and the flag 1 key sums 2 + 4 = 6.
		top.doStatistics(new IPKey("10", 0), new long[] {1}, null);
		top.doStatistics(new IPKey("10", 1), new long[] {2}, null);
		top.doStatistics(new IPKey("10", 1), new long[] {4}, null);
		HashMap<?, ?> result = top.getResultMap(5);
		assertEquals(2, result.size());
		assertArrayEquals(new long[] {6}, ((AnalyseResult) result.get(new IPKey("10", 1))).getAddAttrs());
	}

	@Test
	public void fullCollectionPushesItsTopKeysAndStartsOver() throws Exception {
		// With capacity 4 and push size 1, a to d fill the collection without a push. The fifth
		// key, e, causes a push of only the most frequent key, b (3 hits against a's 2), and the
		// counts start over.
		TopCollection top = new TopCollection(process, 4).setOutPushSize(1);
		count(top, "aabbbcd");
		assertEquals(0, pushed.size());
		count(top, "e");
		assertEquals(1, pushed.size());
		assertEquals("[b]", keys(pushed.get(0)));
		// After the push only e is left, so this explicit push holds just e.
		top.pushResultMap();
		assertEquals("[e]", keys(pushed.get(1)));
	}

	@Test
	public void innerKeysAreCountedPerOuterKey() throws Exception {
		TopCollection top = new TopCollection(process, 100);
		IPKey host = new IPKey("h", 0);
		// Inner keys are counted per array position under host. Position 0 sums 7 to 1 + 4 = 5 and
		// 8 to 2, and position 1 collects x and y.
		top.doStatistics(host, new long[] {1}, new String[] {"1"}, new IPKey[] {new IPKey("7", 0), new IPKey("x", 1)});
		top.doStatistics(host, new long[] {2}, new String[] {"1"}, new IPKey[] {new IPKey("8", 0), new IPKey("x", 1)});
		top.doStatistics(host, new long[] {4}, new String[] {"1"}, new IPKey[] {new IPKey("7", 0), new IPKey("y", 1)});
		HashMap[] inner = ((AnalyseResult) top.getResultMap(1).get(host)).getInnerResults();
		assertEquals(2, inner.length);
		assertArrayEquals(new long[] {5}, ((AnalyseResult) inner[0].get(new IPKey("7", 0))).getAddAttrs());
		assertArrayEquals(new long[] {2}, ((AnalyseResult) inner[0].get(new IPKey("8", 0))).getAddAttrs());
		assertEquals("[x, y]", keys(inner[1]));
	}
}
