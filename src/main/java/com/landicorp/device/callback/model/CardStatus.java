/*
 * Holds three independent flags set through setters; nothing here keeps them mutually exclusive.
 */
package com.landicorp.device.callback.model;

/**
 * 卡片状态：正常、第一种、第二种
 */
public class CardStatus {
	private boolean normal, first, second;

	public void setNormal(boolean normal) {
		this.normal = normal;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public void setSecond(boolean second) {
		this.second = second;
	}
}
