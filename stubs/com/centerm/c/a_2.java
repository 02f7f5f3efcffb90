// Stand-in for the Centerm C821 reader SDK's controller (obfuscated name kept; not served here).
package com.centerm.c;

import android.content.Context;

public class a_2 {
	private static a_2 instance;

	public static a_2 a(Context context) {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}
}
