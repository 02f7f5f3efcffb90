/*
 * Reuses the C821 initialization screen for a key check only: work makes one controller call with
 * a fixed input, and done shows the outcome.
 */
package com.jalsafen.zyt.centerm;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;

/**
 * 升腾蓝牙刷卡器 C821 的密钥测试：用刷卡器里的 MAC 密钥算一个 MAC
 */
public class KeyTestCenterm extends InitializationCenterm {

	@Override
	protected void work() {
		AppContext.centermController.d(0, com.centerm.mpos.b.d.a("0000000000000000"), new com.centerm.c.b_2() {
			@Override
			public void a(byte[] mac) {
				// Any value passed to a(byte[]) counts as success.
				onDone(null);
			}

			@Override
			public void a(int code, String msg) {
				onDone(readerError(code));
			}
		});
	}

	@Override
	protected void done(String error) {
		showResult(error == null ? getString(R.string.key_test_success) : error);
	}
}
