/*
 * Fixed-size circular queue that rejects and counts items when it is full instead of growing.
 * front and rear chase each other round the array. When they are equal the queue is either empty
 * or full, and the code tells these apart by whether the slot at front is null, so null elements
 * must never be added. add and remove are synchronized; size, isEmpty, getElement, clear and
 * toString are not.
 */
package com.lanmedex.queue;

import java.util.Arrays;

/**
 * 循环、超限丢弃队列
 * 
 * @param <T>
 */
public class LoopQueue<T> {

	private int DEFAULT_SIZE = 100000;

	private Object[] elementData;
	private int front;
	private int rear;
	private int capacity;
	private long lost;

	public LoopQueue() {
		this.capacity = DEFAULT_SIZE;
		this.elementData = new Object[capacity];
	}

	public LoopQueue(int initSize) {
		this.capacity = initSize;
		this.elementData = new Object[capacity];
	}

	public LoopQueue(T element) {
		this();
		elementData[0] = element;
		rear++;
	}

	public LoopQueue(int initSize, T element) {
		this(initSize);
		elementData[0] = element;
		rear++;
	}

	public int size() {
		if (isEmpty())
			return 0;
		// Example: with capacity 10, front 7 and rear 2, the result is 10 - 5 = 5 (slots 7, 8, 9,
		// 0, 1). When the queue is full, front equals rear, so the result is capacity.
		return rear > front ? rear - front : capacity - (front - rear);
	}

	/**
	 * 入队
	 */
	public synchronized boolean add(T element) {
		// 队列满
		if (rear == front && elementData[front] != null) {
			// lost counts every rejected add.
			lost++;
			return false;
		}
		elementData[rear++] = element;
		// Wraps rear back to slot 0 after the last slot.
		rear = rear == capacity ? 0 : rear;
		return true;
	}

	/**
	 * 出队
	 */
	public synchronized T remove() {
		// An empty queue is detected by a null slot at front.
		T oldValue = (T) elementData[front];
		// 队列空
		if (oldValue == null)
			return null;
		elementData[front++] = null;
		front = front == capacity ? 0 : front;
		return oldValue;
	}

	/**
	 * Unlike remove, this does not check for empty and leaves the slot filled.
	 */
	public T getElement() {
		T oldValue = (T) elementData[front];
		front++;
		front = front == capacity ? 0 : front;
		return oldValue;
	}

	public boolean isEmpty() {
		// Equal indices with a null slot mean empty; equal indices with a filled slot mean full.
		if (rear == front && elementData[rear] == null)
			return true;
		return false;
	}

	public void clear() {
		Arrays.fill(elementData, null);
		this.rear = 0;
		this.front = 0;
	}

	public long getLost() {
		return lost;
	}

	@Override
	public String toString() {
		if (isEmpty())
			return "[]";
		if (front < rear) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = front; i < rear; i++) {
				sb.append(elementData[i].toString() + ", ");
			}
			int len = sb.length();
			return sb.delete(len - 2, len).append("]").toString();
		}

		StringBuilder sb = new StringBuilder("[");
		for (int i = front; i < capacity; i++) {
			sb.append(elementData[i].toString() + ", ");
		}
		for (int i = 0; i < rear; i++) {
			sb.append(elementData[i].toString() + ", ");
		}
		int len = sb.length();
		return sb.delete(len - 2, len).append("]").toString();
	}
}
