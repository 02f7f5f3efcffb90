// Stand-in for the Centerm C821 reader SDK's callback (obfuscated name kept; not served here). Every
// method does nothing unless overridden: a(int,String) error; a(byte[]) data (MAC); b() keys loaded;
// b(String) text reply (user data, serial number, encrypted PIN block); g() result shown; h() user data
// saved; a(Hashtable) card read.
package com.centerm.c;

import java.util.Hashtable;

public class b_2 {
	public void a(int code, String msg) {
	}

	public void a(byte[] data) {
	}

	public void b() {
	}

	public void b(String text) {
	}

	public void g() {
	}

	public void h() {
	}

	public void a(Hashtable<String, String> card) {
	}
}
