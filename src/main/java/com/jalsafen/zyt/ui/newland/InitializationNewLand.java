/*
 * Sets up the ME30 reader through AppContext.newLandBtController in two steps: disperseWKey with
 * both keys as bytes, then saveUserData with userData, but only after code 0. A nonzero code at
 * either step ends with onDone(readerError(code)), and a successful save ends with onDone(null).
 * InitializationME11 follows the same order on the audio controller.
 */
package com.jalsafen.zyt.ui.newland;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.InitializationScreen;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;

/**
 * 新大陆蓝牙刷卡器 ME30 的初始化
 */
public class InitializationNewLand extends InitializationScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.ME30;
	}

	@Override
	protected int face() {
		return R.drawable.me30_face;
	}

	@Override
	protected Class<?> searchScreen() {
		return BtSearchNewLand.class;
	}

	@Override
	protected void writeReader(String pinKey, String macKey, final String userData) {
		AppContext.newLandBtController.disperseWKey(ISOUtils.hex2byte(pinKey), ISOUtils.hex2byte(macKey), 1, 3, 2,
				new DisperseWKeyListener() {
					@Override
					public void result(int code) {
						if (code != 0) {
							onDone(readerError(code));
							// Stops before saving user data when the keys failed.
							return;
						}
						AppContext.newLandBtController.saveUserData(1, userData, new SaveUserDataListener() {
							@Override
							public void result(int code) {
								onDone(code == 0 ? null : readerError(code));
							}
						});
					}
				});
	}
}
