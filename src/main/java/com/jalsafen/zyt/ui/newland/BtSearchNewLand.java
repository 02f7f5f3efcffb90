/*
 * Configures the Bluetooth search screen for ME30 with its device type, its bind result value,
 * InitializationNewLand as the next screen and a connect step through
 * AppContext.newLandBtController.
 */
package com.jalsafen.zyt.ui.newland;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.ui.common.BtSearchScreen;
import com.newland.controller.Listener.ConnectDeviceListener;

/**
 * 新大陆蓝牙刷卡器 ME30 的搜索与连接
 */
public class BtSearchNewLand extends BtSearchScreen {

	@Override
	protected DeviceType deviceType() {
		return DeviceType.ME30;
	}

	@Override
	protected int bindResult() {
		return 904831;
	}

	@Override
	protected Class<?> initScreen() {
		return InitializationNewLand.class;
	}

	@Override
	protected void connect(String address) {
		AppContext.newLandBtController.connectDevice(address, new ConnectDeviceListener() {
			@Override
			public void result(String sn, int code) {
				// The failure text is built for every result, code 0 included, from bt_conn_fail
				// followed by the NL error message for code.
				onConnected(sn, getString(R.string.bt_conn_fail) + AppContext.deviceManager.getErrorMessage(code, ErrorKind.NL));
			}
		});
	}
}
