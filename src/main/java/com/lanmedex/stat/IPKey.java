package com.lanmedex.stat;

import java.util.Objects;

/**
 * Key of a statistic: an address, area, operator, country or protocol id, with a flag that tells
 * its side (0 source, 1 destination) or its role. Two keys are equal when both fields are.
 */
public class IPKey {

	private String ip;

	private int flag;

	public IPKey(String ip, int flag) {
		this.ip = ip;
		this.flag = flag;
	}

	public String getIP() {
		return ip;
	}

	public int getFlag() {
		return flag;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IPKey)) {
			return false;
		}
		IPKey other = (IPKey) obj;
		return flag == other.flag && Objects.equals(ip, other.ip);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ip, flag);
	}
}
