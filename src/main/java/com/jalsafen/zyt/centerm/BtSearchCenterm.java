/*
 * Adapts the shared Bluetooth search screen to the C821: it names the model, the bind result value
 * and the next screen, and connects by address.
 */
package com.jalsafen.zyt.centerm;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.BtSearchScreen;

/**
 * 升腾蓝牙刷卡器 C821 的搜索与连接
 */
public class BtSearchCenterm extends BtSearchScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.C821;
	}

	@Override
	protected int bindResult() {
		return 904363;
	}

	@Override
	protected Class<?> initScreen() {
		return InitializationCenterm.class;
	}

	@Override
	protected void connect(String address) {
		AppContext.centermController.connect(address, new com.centerm.c.b_2() {
			@Override
			public void b(String sn) {
				onConnected(sn, null);
			}

			@Override
			public void a(int code, String msg) {
				// A failure shows bt_conn_fail plus the code, so code 5 gives that text followed
				// by ":5"; msg is dropped.
				onConnected(null, getString(R.string.bt_conn_fail) + ":" + code);
			}
		});
	}
}
