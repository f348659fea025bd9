/*
 * Aggregate kept for one key: summed long counters, the first fixed-string array seen, and
 * optionally one TopCollection for each inner key dimension. accumulate adds counters element by
 * element. accumulateInners creates the inner collections on its first call, sized by that call's
 * keys array, and then feeds keys[i] into collection i. getInnerResults needs at least one
 * accumulateInners call first, because innerTops is null until then.
 */
package com.lanmedex.queue.top.newtop;

import java.util.HashMap;

public class AnalyseResult {
	// 累加属性结果
	private long[] addAttrs;
	// 固定属性结果
	private String[] fixedAttrs;
	// 内部Top集合
	private TopCollection[] innerTops;

	// 内部最大保存数量
	private int innerMaxMapSize;

	// 内部队列输出条件：队列大小
	private int innerPushSize;

	public AnalyseResult() {

	}

	public AnalyseResult(int maxMapSize, int innerPushSize) {
		innerMaxMapSize = maxMapSize;
		this.innerPushSize = innerPushSize;
	}

	public long[] getAddAttrs() {
		return addAttrs;
	}

	public String[] getFixed() {
		return fixedAttrs;
	}

	public AnalyseResult accumulate(long[] attrs) {
		if (addAttrs == null) {
			// The first call fixes the array length; for example, a first call with 4 counters
			// followed by a call with 3 adds only the first 3 and prints a trace.
			addAttrs = new long[attrs.length];
		}

		// A length mismatch is only printed; the loop adds the counters that both arrays have.
		if (addAttrs.length != attrs.length) {
			try {
				throw new Exception("not matched");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < Math.min(addAttrs.length, attrs.length); i++) {
			addAttrs[i] += attrs[i];
		}
		return this;
	}

	public AnalyseResult setFixedAttrs(String[] attrs) {
		if (fixedAttrs == null) {
			// Only the first array is kept; later arrays are ignored.
			fixedAttrs = attrs;
		}
		return this;
	}

	public AnalyseResult accumulateInners(Object[] keys, long[] addAttrs, String[] fixAttrs) {
		if (innerTops == null) {
			innerTops = new TopCollection[keys.length];
			for (int i = 0; i < keys.length; i++) {
				// Inner collections are built with no ResultProcess and with the size limits given
				// to the constructor.
				innerTops[i] = new TopCollection(null, innerMaxMapSize).setFullPush(false).setInnerPushSize(
						innerPushSize);
			}
		}
		for (int i = 0; i < innerTops.length; i++) {
			try {
				// An exception from one inner collection is printed, and the remaining collections
				// are still updated.
				innerTops[i].doStatistics(keys[i], addAttrs, fixAttrs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Returns one map per inner collection, in the same order as the keys array.
	 */
	public HashMap[] getInnerResults() {
		HashMap[] innerMaps = new HashMap[innerTops.length];
		for (int i = 0; i < innerMaps.length; i++) {
			innerMaps[i] = innerTops[i].getResultMap();
		}
		return innerMaps;
	}

}
