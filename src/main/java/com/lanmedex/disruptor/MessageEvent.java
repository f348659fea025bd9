/*
 * Reusable slot carried around the ring: the factory creates these up front, publishers overwrite
 * jsonMsg, tableName and body, and handlers read them. Because slots are reused, a field keeps its
 * old value until it is set again.
 */
package com.lanmedex.disruptor;

public class MessageEvent {

	private String jsonMsg;
	private String tableName;
	// 发送的数据,使用EventHandler的泛型即为此类，设置给它的对应的数据都放在这里面
	private byte[] body;

	public MessageEvent() {
		super();
	}

	public void setJsonMsg(String jsonMsg) {
		this.jsonMsg = jsonMsg;
	}

	public String getJsonMsg() {
		return jsonMsg;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public String toString() {
		// Returns only the JSON message, which is null until it is set.
		return this.jsonMsg;
	}

	/**
	 * @return the body
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}

}
