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

	/** 左补 0 到 len 位。 */
	public static String padLeft(String s, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/** 右补 0 到 len 位。 */
	public static String padRight(String s, int len) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append('0');
		}
		return sb.toString();
	}

	/** 按 b 的长度逐字节异或（a 不够长时只异或到 a 的末尾）。 */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] r = b.clone();
		for (int i = 0; i < r.length && i < a.length; i++) {
			r[i] ^= a[i];
		}
		return r;
	}

	/** 两个十六进制串异或。 */
	public static byte[] xor(String a, String b) {
		return xor(hexToBytes(a), hexToBytes(b));
	}

	/** 用十六进制密钥（8 字节 DES，16 或 24 字节 3DES）ECB 加密十六进制数据。 */
	public static byte[] encrypt(String key, String data) throws java.security.GeneralSecurityException {
		byte[] k = hexToBytes(key);
		if (k.length == 16) {
			k = java.util.Arrays.copyOf(k, 24);
			System.arraycopy(k, 0, k, 16, 8);
		}
		String alg = k.length == 8 ? "DES" : "DESede";
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(alg + "/ECB/NoPadding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, alg));
		return cipher.doFinal(hexToBytes(data));
	}
}
