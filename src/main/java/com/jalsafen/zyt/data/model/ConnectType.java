/*
 * Model codes run from 0 to 6, so sums fall in 100–106 or 200–206; M188 over Bluetooth gives 106.
 */
package com.jalsafen.zyt.data.model;

/**
 * 刷卡器连接方式。code 与型号的 code 相加后作配置键，故取不相交的值。
 */
public enum ConnectType {
	BLUETOOTH(100), AUDIOJACK(200);

	private final int code;

	ConnectType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
