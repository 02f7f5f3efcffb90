/*
 * Renders the first length bytes of a field as uppercase hex by passing the call to HexUtil.
 */
package com.landicorp.device.util;

/**
 * 二进制（BCD）域的字符串
 */
public class ByteUtil {

	public static String bytesToString(byte[] data, int length) {
		return HexUtil.toHexString(data, length);
	}
}
