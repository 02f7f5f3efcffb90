package com.jalsafen.zyt.widget;

import android.app.Activity;
import android.content.Context;

/**
 * 音频刷卡器 ME11 的检测提示，对应 M1210 的 CheckDeviceHelper。
 */
public class LoadingWidget {

	public LoadingWidget(Context context) {
	}

	public void show(Activity activity) {
	}

	public void hide() {
	}
}
