/*
 * Checks LoopQueue's bounds. A full queue refuses an add and counts it as lost, and a remove frees
 * one slot in first-in, first-out order. An empty queue returns null from remove, including after
 * many more adds than it has slots.
 */
package com.lanmedex.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LoopQueue, the buffer between the receiver and the analysis and in front of each store. */
public class LoopQueueTest {

	@Test
	public void fullQueueRefusesAndCountsTheLoss() {
		LoopQueue<String> queue = new LoopQueue<>(3);
		assertTrue(queue.add("a") && queue.add("b") && queue.add("c"));
		assertEquals(3, queue.size());
		// Capacity 3 is reached, so this fourth add is refused and getLost goes from 0 to 1.
		assertFalse(queue.add("d"));
		assertEquals(1, queue.getLost());
		assertEquals("a", queue.remove());
		assertTrue(queue.add("d"));
		assertEquals("[b, c, d]", queue.toString());
	}

	@Test
	public void emptyQueueGivesNullAfterWrappingRound() {
		LoopQueue<String> queue = new LoopQueue<>(2);
		assertNull(queue.remove());
		assertTrue(queue.isEmpty());
		// Five rounds on a capacity of 2 make five adds in total while the queue never holds more
		// than one item.
		for (int i = 0; i < 5; i++) {
			queue.add("x" + i);
			assertEquals(1, queue.size());
			assertEquals("x" + i, queue.remove());
			assertTrue(queue.isEmpty());
			assertNull(queue.remove());
		}
		assertEquals(0, queue.getLost());
	}
}
