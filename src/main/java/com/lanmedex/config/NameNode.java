package com.lanmedex.config;

/**
 * One HDFS name node of the HA nameservice: its name and its RPC address "host:port".
 */
public class NameNode {

	private String nodeName;

	private String nodeAddr;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeAddr() {
		return nodeAddr;
	}

	public void setNodeAddr(String nodeAddr) {
		this.nodeAddr = nodeAddr;
	}
}
