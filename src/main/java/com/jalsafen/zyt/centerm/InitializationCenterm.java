/*
 * Adapts the shared initialization screen to the C821 and writes the keys and user data to the
 * reader through the Centerm controller.
 */
package com.jalsafen.zyt.centerm;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.InitializationScreen;

/**
 * 升腾蓝牙刷卡器 C821 的初始化
 */
public class InitializationCenterm extends InitializationScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.C821;
	}

	@Override
	protected int face() {
		return R.drawable.c821_face;
	}

	@Override
	protected Class<?> searchScreen() {
		return BtSearchCenterm.class;
	}

	@Override
	protected void writeReader(String pinKey, String macKey, final String userData) {
		// The two controller calls run in sequence: userData is written only after the first
		// callback's b() fires. Each path ends in one onDone, with null from h() or
		// readerError(code) from either a(int, String).
		AppContext.centermController.a(0, null, com.centerm.mpos.b.d.a(pinKey), com.centerm.mpos.b.d.a(macKey),
				new com.centerm.c.b_2() {
					@Override
					public void b() {
						AppContext.centermController.a(userData, new com.centerm.c.b_2() {
							@Override
							public void h() {
								onDone(null);
							}

							@Override
							public void a(int code, String msg) {
								onDone(readerError(code));
							}
						});
					}

					@Override
					public void a(int code, String msg) {
						onDone(readerError(code));
					}
				});
	}
}
