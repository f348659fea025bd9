/*
 * Doubly linked list of LinkNode objects that callers create and pass in; the methods rewire the
 * nodes' prev and next fields and keep size in step. removeLower drops nodes from the head, so
 * callers must keep the lowest entries at the first end. containsNode walks the list from first,
 * so every method that checks membership (isFirst, isLast, both insertNode methods, deleteNode)
 * costs time linear in the list length. Nothing here is synchronized.
 */
package com.lanmedex.queue.top.newtop;

import java.util.ArrayList;
import java.util.List;

public class LinkList<T> {

	private int size;
	private LinkNode<T> first;
	private LinkNode<T> last;

	/**
	 * 
	 * @param first
	 */
	protected void setFirst(LinkNode<T> first) {
		// On an empty list the node becomes both ends, and its own prev and next fields are left
		// as they are, so pass a detached node.
		if (this.first == null) {
			this.first = first;
			this.last = first;
		} else {
			first.next = this.first;
			this.first.prev = first;
			this.first = first;
		}
		size++;
	}

	/**
	 * 
	 * @return
	 */
	protected LinkNode<T> getFirst() {
		return first;
	}

	/**
	 * 
	 * @param last
	 */
	protected void setLast(LinkNode<T> last) {
		// Mirrors setFirst at the tail end.
		if (this.last == null) {
			this.last = last;
			this.first = last;
		} else {
			last.prev = this.last;
			this.last.next = last;
			this.last = last;
		}
		size++;
	}

	/**
	 * 
	 * @return
	 */
	protected LinkNode<T> getLast() {
		return last;
	}

	protected int getSize() {
		return size;
	}

	/**
	 * Decides from the size counter alone, not from the first pointer.
	 */
	protected boolean isEmpty() {
		if (size <= 0)
			return true;
		return false;
	}

	/**
	 * 头部插入
	 * 
	 * @param element
	 */
	private void linkFirst(T element) {
		// The private link helpers wrap a bare element in a new node, whereas the protected and
		// public methods take ready-made nodes.
		LinkNode<T> f = first;
		LinkNode<T> newNode = new LinkNode<T>(null, element, f);
		first = newNode;
		if (f == null)
			last = newNode;
		else
			f.prev = newNode;
		size++;
	}

	/**
	 * 尾部插入
	 */
	private void linkLast(T element) {
		LinkNode<T> l = last;
		LinkNode<T> newNode = new LinkNode<T>(l, element, null);
		last = newNode;
		if (l == null)
			first = newNode;
		else
			l.next = newNode;
		size++;
	}

	/**
	 * 指定节点前插入节点
	 * 
	 * @param element
	 * @param node
	 */
	private void linkBefore(T element, LinkNode<T> node) {
		// A null node, or the head node, falls back to inserting at the head.
		if (node == null || node.prev == null) {
			linkFirst(element);
			return;
		}
		LinkNode<T> prevNode = node.prev;
		LinkNode<T> insertNode = new LinkNode<T>(prevNode, element, node);
		prevNode.next = insertNode;
		node.prev = insertNode;
		size++;
	}

	/**
	 * 指定节点后面插入节点
	 * 
	 * @param element
	 * @param node
	 */
	private void linkAfter(T element, LinkNode<T> node) {
		// A null node, or the tail node, falls back to appending at the tail.
		if (node == null || node.next == null) {
			linkLast(element);
			return;
		}
		LinkNode<T> nextNode = node.next;
		LinkNode<T> insertNode = new LinkNode<T>(node, element, nextNode);
		nextNode.prev = insertNode;
		node.next = insertNode;
		size++;
	}

	/**
	 * 
	 * @param insertNode
	 * @param node
	 */
	protected void insertNodeBefore(LinkNode<T> insertNode, LinkNode<T> node) {
		if (insertNode == null)
			throw new NullPointerException("insertNode is null");
		// containsNode also returns false for a null node, so a null target throws here.
		if (!containsNode(node))
			throw new IllegalArgumentException("node not in the linklist");
		if (isFirst(node)) {
			// setFirst already increments size
			setFirst(insertNode);
		} else {
			// All four links must be set, because prevNode, node and insertNode each point at the
			// others.
			LinkNode<T> prevNode = node.prev;
			prevNode.next = insertNode;
			node.prev = insertNode;
			insertNode.prev = prevNode;
			insertNode.next = node;
			size++;
		}
	}

	/**
	 * 
	 * @param insertNode
	 * @param node
	 */
	protected void insertNodeAfter(LinkNode<T> insertNode, LinkNode<T> node) {
		if (insertNode == null)
			throw new NullPointerException("insertNode is null");
		if (!containsNode(node))
			throw new IllegalArgumentException("node not in the linklist");
		if (isLast(node)) {
			// setLast already increments size
			setLast(insertNode);
		} else {
			LinkNode<T> nextNode = node.next;
			node.next = insertNode;
			nextNode.prev = insertNode;
			insertNode.prev = node;
			insertNode.next = nextNode;
			size++;
		}
	}

	/**
	 * 
	 * @param node
	 */
	public void deleteNode(LinkNode<T> node) {
		// Nodes not in this list are ignored, and a removed node keeps its own prev and next
		// fields.
		if (!containsNode(node))
			return;

		LinkNode<T> prevNode = node.prev;
		LinkNode<T> nextNode = node.next;
		// Removing the only node resets both ends and the size.
		if (prevNode == null && nextNode == null) {
			this.first = null;
			this.last = null;
			System.out.println("the list is empty now");
			this.size = 0;
			return;
		}
		if (prevNode == null) {
			nextNode.prev = null;
			this.first = nextNode;
			this.size--;
			return;
		}
		if (nextNode == null) {
			prevNode.next = null;
			this.last = prevNode;
			this.size--;
			return;
		}
		prevNode.next = nextNode;
		nextNode.prev = prevNode;
		this.size--;
	}

	/**
	 * 尾部添加节点
	 * 
	 * @param node
	 */
	public void addLast(LinkNode<T> node) {
		// On an empty list the node becomes both ends.
		if (this.last == null) {
			this.last = node;
			this.first = node;
			this.size++;
			return;
		}
		this.last.next = node;
		node.prev = this.last;
		this.last = node;
		this.size++;
	}

	/**
	 * 清空list
	 */
	protected void clear() {
		// Only the ends are dropped; the nodes keep their links to each other.
		this.last = null;
		this.first = null;
		this.size = 0;
	}

	/**
	 * 删除最小的指定个数的链表节点
	 * 
	 * @param number
	 * @return
	 */
	public List<LinkNode<T>> removeLower(int number) {
		// Example: with size 10 and number 3, the first three nodes are unlinked from the head,
		// the new head's prev is cleared and size becomes 7. If number exceeds size, half the list
		// is removed instead, so size 5 with number 8 removes 2. If number equals size, every node
		// is returned and the list is cleared.
		List<LinkNode<T>> nodeList = new ArrayList<LinkNode<T>>();
		if (number > this.size)
			return removeLower();
		if (number == this.size) {
			nodeList = toList();
			clear();
			return nodeList;
		}
		for (int i = 0; i < number; i++) {
			LinkNode<T> oldFirst = first;
			this.first = this.first.next;
			nodeList.add(oldFirst);
		}
		// Removed nodes keep their next links, but the new head no longer points back at them.
		this.first.prev = null;
		this.size -= number;
		return nodeList;
	}

	/**
	 * 删除较小的一半节点
	 * 
	 * @return
	 */
	public List<LinkNode<T>> removeLower() {
		// Integer halving: size 5 removes 2 and size 1 removes nothing.
		int number = this.size / 2;
		return removeLower(number);
	}

	protected boolean containsNode(LinkNode<T> node) {
		LinkNode<T> iteratorNode = this.first;
		while (iteratorNode != null) {
			// Compares by identity, not with equals.
			if (node == iteratorNode)
				return true;
			iteratorNode = iteratorNode.next;
		}
		return false;
	}

	protected boolean isFirst(LinkNode<T> node) {
		if (!containsNode(node))
			return false;
		if (node.prev == null)
			return true;
		return false;
	}

	protected boolean isLast(LinkNode<T> node) {
		if (!containsNode(node))
			return false;
		if (node.next == null)
			return true;
		return false;
	}

	/**
	 * 将链表转换为List
	 * 
	 * @return
	 */
	protected List<LinkNode<T>> toList() {
		List<LinkNode<T>> nodeList = new ArrayList<LinkNode<T>>();
		if (isEmpty())
			return nodeList;
		LinkNode<T> node = this.first;
		// The head is added first, and the loop then adds each following node.
		nodeList.add(this.first);
		while (node != null) {
			LinkNode<T> addNode = node.next;
			if (addNode != null)
				nodeList.add(addNode);
			node = node.next;
		}
		return nodeList;
	}

	/**
	 * Demo: appends 12 nodes, prints 12, deletes the head, prints 11 and then the elements 0 to
	 * 10.
	 */
	public static void main(String[] args) {
		LinkList<String> linkList = new LinkList<String>();
		LinkNode<String> shitnode = new LinkNode<String>("shit");
		linkList.addLast(shitnode);
		for (int i = 0; i < 11; i++) {
			LinkNode<String> newNode = new LinkNode<String>(i + "");
			linkList.addLast(newNode);
		}
		System.out.println(linkList.getSize());
		linkList.deleteNode(shitnode);
		System.out.println(linkList.getSize());
		for (LinkNode<String> node : linkList.toList()) {
			System.out.println(node.element);
		}
	}
}
