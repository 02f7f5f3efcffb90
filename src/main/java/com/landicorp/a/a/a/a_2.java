package com.landicorp.a.a.a;

import android.content.Context;

/**
 * M35 刷卡器控制器（SDK 的混淆名）。
 */
public class a_2 {
	private static a_2 instance;

	public static a_2 a(Context context) {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}
}
