/*
 * Copies a List<Byte> into a byte array in the same order; a null element throws
 * NullPointerException when it is unboxed.
 */
package com.landicorp.robert.comm.convert;

import java.util.List;

public class ByteConverter {
	public static byte[] toByteArray(List<Byte> list) {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}
}
