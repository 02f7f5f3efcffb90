package com.jalsafen.utils.iso8583.util;

public class HexUtil {

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** 压缩 BCD 转数字串；trimLeadingZero 时去掉补位的首个 0。 */
	public static String bcdToString(byte[] bcd, boolean trimLeadingZero) {
		String s = bytesToHex(bcd);
		return trimLeadingZero && s.startsWith("0") ? s.substring(1) : s;
	}
}
