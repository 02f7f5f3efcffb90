package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 8583 报文打包：消息类型码（2 字节 BCD）、64 位位图（8 字节）、各域。有 MacCallback 时带 64 域 MAC，
 * 由刷卡器对从消息类型码到 63 域的全部字节计算（见 macBlock）。
 */
public class Iso8583Packer {
	/**
	 * 各域格式：n 定长数字（BCD，右对齐左补 0），a 定长文本（右补空格），b 定长二进制（字节数）；
	 * N、A、B 为对应的变长域，其后为长度前缀的位数（BCD，2 位占 1 字节，3 位占 2 字节），
	 * 变长数字域左对齐右补 0，前缀为数字个数，其余为字节数。
	 */
	static final String[] FORMAT = new String[65];

	static {
		for (String d : ("2N2 3n6 4n12 11n6 14n4 22n3 23n3 25n2 26n2 35A2 37a12 39a2 41a8 42a15 48A3 49a3 52b8 53n16 54A3"
				+ " 55B3 60N3 61N3 62B3 63A3 64b8").split(" ")) {
			String[] p = d.split("(?<=\\d)(?=\\D)");
			FORMAT[Integer.parseInt(p[0])] = p[1];
		}
	}

	public static byte[] pack(Iso8583Request request, MacCallback macCallback) throws MacException {
		UnionPayBean bean = request.bean;
		bean.f[0] = request.transType.mti;
		bean.f[60] = join(bean.msgTypeCode, bean.batchNo, bean.netMngInfoCode, bean.terminalAbility,
				bean.cardConditionCode);
		bean.f[61] = join(bean.sourceBatchNo, bean.sourcePosRequestId);
		bean.f[64] = macCallback == null ? null : "0000000000000000";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bitmap = new byte[8];
		for (int i = 2; i <= 64; i++) {
			if (bean.f[i] != null) {
				bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
			}
		}
		out.write(HexUtil.hexToBytes(bean.f[0]), 0, 2);
		out.write(bitmap, 0, 8);
		for (int i = 2; i <= 64; i++) {
			if (bean.f[i] != null) {
				byte[] b = encode(FORMAT[i], bean.f[i]);
				out.write(b, 0, b.length);
			}
		}
		byte[] msg = out.toByteArray();
		if (macCallback != null) {
			System.arraycopy(HexUtil.hexToBytes(mac(macCallback, msg)), 0, msg, msg.length - 8, 8);
		}
		return msg;
	}

	private static String join(String... parts) {
		if (parts[0] == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append(p == null ? "" : p);
		}
		return sb.toString();
	}

	private static byte[] encode(String format, String v) {
		char t = format.charAt(0);
		int n = Integer.parseInt(format.substring(1));
		byte[] data;
		int len;
		if (t == 'n' || t == 'N') {
			len = v.length();
			data = HexUtil.hexToBytes(t == 'n' ? HexUtil.padLeft(v, n + n % 2) : HexUtil.padRight(v, len + len % 2));
		} else {
			data = t == 'b' || t == 'B' ? HexUtil.hexToBytes(v)
					: (t == 'a' ? String.format("%-" + n + "s", v) : v).getBytes(StandardCharsets.ISO_8859_1);
			len = data.length;
		}
		if (Character.isLowerCase(t)) {
			return data;
		}
		byte[] prefix = HexUtil.hexToBytes(HexUtil.padLeft(String.valueOf(len), n + n % 2));
		byte[] b = Arrays.copyOf(prefix, prefix.length + data.length);
		System.arraycopy(data, 0, b, prefix.length, data.length);
		return b;
	}

	/**
	 * 读出 pos 处的第 i 域存入 bean，返回下一域的位置。
	 */
	static int decode(byte[] msg, int pos, int i, UnionPayBean bean) {
		char t = FORMAT[i].charAt(0);
		int n = Integer.parseInt(FORMAT[i].substring(1));
		int len = n;
		if (Character.isUpperCase(t)) {
			len = Integer.parseInt(HexUtil.bytesToHex(Arrays.copyOfRange(msg, pos, pos + (n + 1) / 2)));
			pos += (n + 1) / 2;
		}
		boolean digits = t == 'n' || t == 'N';
		byte[] d = Arrays.copyOfRange(msg, pos, pos + (digits ? (len + 1) / 2 : len));
		String v = digits || t == 'b' || t == 'B' ? HexUtil.bytesToHex(d) : new String(d, StandardCharsets.ISO_8859_1);
		bean.f[i] = t == 'n' ? v.substring(v.length() - len) : t == 'N' ? v.substring(0, len) : v;
		return pos + d.length;
	}

	/**
	 * MAC 块：报文去掉末尾 8 字节 MAC 后按 8 字节分组（末组补 0）逐组异或，得 8 字节，以十六进制交刷卡器计算。
	 * 刷卡器返回 MAC 的十六进制串，取其前 16 位（8 字节）。
	 */
	static String mac(MacCallback macCallback, byte[] msg) throws MacException {
		byte[] block = new byte[8];
		for (int i = 0; i < msg.length - 8; i++) {
			block[i % 8] ^= msg[i];
		}
		String mac = macCallback.getMac(HexUtil.bytesToHex(block));
		if (mac == null || mac.length() < 16) {
			throw new MacException(1);
		}
		return mac.substring(0, 16);
	}
}
