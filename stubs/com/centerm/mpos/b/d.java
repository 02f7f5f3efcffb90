// Stand-in for the Centerm SDK's byte utility (obfuscated name kept; not served here): hex text to bytes.
package com.centerm.mpos.b;

import com.jalsafen.stub.CardReader;

public class d {
	public static byte[] a(String hex) {
		return CardReader.bytes(hex);
	}
}
