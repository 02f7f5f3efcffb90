/*
 * Reader models with numeric codes.
 */
package com.jalsafen.zyt.data.model;

/**
 * 刷卡器型号。code 存入配置 "cdt"。
 */
public enum DeviceType {
	NULL(0), ME11(1), M35(2), C821(3), ME30(4), M1210(5), M188(6);

	private final int code;

	DeviceType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Searches values() in order; an unmatched code such as 9 gives NULL instead of throwing,
	 * while 5 gives M1210.
	 */
	public static DeviceType fromCode(int code) {
		for (DeviceType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return NULL;
	}
}
