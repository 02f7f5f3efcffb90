/*
 * Returns ANDROID_ID. When that is null or empty, it returns a new random UUID without dashes (32
 * hex characters), which differs on each call.
 */
package com.jalsafen.zyt.util;

import android.app.Activity;
import android.provider.Settings;

import java.util.UUID;

/**
 * 生成终端识别码：取系统 ANDROID_ID，取不到时用随机 UUID。
 */
public class DeviceUidGenerator {

	public String generate(Activity activity) {
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null || id.length() == 0 ? UUID.randomUUID().toString().replace("-", "") : id;
	}
}
