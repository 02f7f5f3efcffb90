/*
 * Converts between bytes and hex text, two uppercase digits per byte, so packed BCD reads back as
 * its decimal digits.
 */
package com.landicorp.device.util;

/**
 * 字节与十六进制（BCD）字符串的互换
 */
public class HexUtil {

	/**
	 * 前 length 个字节的十六进制大写字符串
	 */
	public static String toHexString(byte[] data, int length) {
		StringBuilder text = new StringBuilder();
		// length must not exceed data.length, or the loop throws ArrayIndexOutOfBoundsException; a
		// length of zero gives an empty string.
		for (int i = 0; i < length; i++) {
			text.append(String.format("%02X", data[i]));
		}
		return text.toString();
	}

	/**
	 * 压缩 BCD 的数字串，如 {0x01, 0x20} 为 "0120"
	 */
	public static String bcdToString(byte[] bcd) {
		return toHexString(bcd, bcd.length);
	}

	/**
	 * 十六进制字符串的字节
	 */
	public static byte[] toBytes(String hex) {
		// An odd last digit is dropped, so "ABC" gives the single byte 0xAB; a pair that is not
		// hex throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
