/*
 * Pairs a counter with a set of objects; the counter changes only through the set, inc and dec
 * calls and does not follow the set's size.
 */
package com.lanmedex.queue.top.newtop;

import java.util.HashSet;
import java.util.Set;

public class Group {

	private int frequency;
	private Set<Object> set = new HashSet<Object>();

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void incFrequency() {
		this.frequency++;
	}

	public void decFrequency() {
		this.frequency--;
	}

	public int getFrequency() {
		return frequency;
	}

	public Set<Object> getSet() {
		return set;
	}
}
