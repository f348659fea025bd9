package com.lanmedex.config;

/**
 * One MongoDB server address, "host:port" in traffic-config.xml.
 */
public class MongoAddr {

	private String host;

	private int port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
