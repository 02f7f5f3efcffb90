/*
 * Splits a BER-TLV byte string into a table keyed by hex tag, copying each value into a TlvItem. A
 * repeated tag keeps only its last value, and a truncated element ends parsing without an error.
 */
package com.landicorp.device.util;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * BER-TLV 解析：标签（首字节低 5 位全为 1 时后续字节直到最高位为 0 的一个）、长度（0x81、0x82 后跟长度字节）、值。
 * 数据不完整时解析到最后一个完整的数据元为止。
 */
public class TlvParser {

	@SuppressWarnings("unchecked")
	public static <T extends TlvData> Hashtable<String, T> parse(byte[] data) {
		Hashtable<String, T> table = new Hashtable<String, T>();
		int i = 0;
		while (i < data.length) {
			int start = i;
			// The tag bytes 9F 02 give tag "9F02": 0x9F has its low five bits set, and 0x02 has
			// its top bit clear, which ends the tag.
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i++] & 0x80) != 0) {
				}
			}
			if (i >= data.length) {
				break;
			}
			String tag = HexUtil.toHexString(Arrays.copyOfRange(data, start, i), i - start);
			int length = data[i++] & 0xFF;
			// 81 05 gives length 5, and 82 01 00 gives 256; the byte 0x80 itself is not extended
			// and stays length 128.
			if (length > 0x80) {
				int n = length & 0x7F;
				length = 0;
				while (n-- > 0 && i < data.length) {
					length = length << 8 | data[i++] & 0xFF;
				}
			}
			// Comparing against the remaining count, rather than adding to i, lets a truncated
			// value end the loop.
			if (length > data.length - i) {
				break;
			}
			// Every element is built as a TlvItem, whatever T the caller names; i += length moves
			// past the value.
			table.put(tag, (T) new TlvItem(tag, Arrays.copyOfRange(data, i, i += length)));
		}
		return table;
	}
}
