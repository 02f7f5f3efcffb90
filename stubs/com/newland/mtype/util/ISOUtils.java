// Stand-in for the Newland SDK's ISOUtils (not served here): hex text to bytes.
package com.newland.mtype.util;

import com.jalsafen.stub.CardReader;

public class ISOUtils {
	public static byte[] hex2byte(String hex) {
		return CardReader.bytes(hex);
	}
}
