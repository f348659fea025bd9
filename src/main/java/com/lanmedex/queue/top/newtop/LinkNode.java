/*
 * Node holding one element plus the prev and next links, which LinkList sets directly through
 * package access.
 */
package com.lanmedex.queue.top.newtop;

public class LinkNode<T> {

	protected T element;
	// 指向链表中的下一个和上一个节点
	protected LinkNode<T> prev;
	protected LinkNode<T> next;

	public LinkNode(T element) {
		this.element = element;
	}

	public LinkNode(LinkNode<T> prev, T element, LinkNode<T> next) {
		this.prev = prev;
		this.element = element;
		this.next = next;
	}
}
