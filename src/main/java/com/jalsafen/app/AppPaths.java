/*
 * Defines fixed storage paths under one folder on external storage, together with shared time
 * spans and a few settings that can change at run time. All directory constants are built from
 * rootDir when the class first loads.
 */
package com.jalsafen.app;

import android.os.Environment;

public class AppPaths {

	public final static String rootDir = Environment
			.getExternalStorageDirectory() + "/klb";

	/*
	 * 存放提额图片的路径
	 */
	public final static String raiseLimitPicDir = rootDir + "/raiseLimitPic/";

	/*
	 * 存放注册图片的路径
	 */
	public final static String registPicDir = rootDir + "/registPic/";

	/**
	 * 潜在客户 缓存照片目录
	 */
	public final static String ccpbCacheDir = rootDir + "/ccpbCache/";
	/*
	 * 缓存文件夹的绝对路径
	 */
	public final static String cacheDir = rootDir + "/cache/";

	/**
	 * 应用更新目录
	 */
	public final static String appUpdateDir = rootDir + "/appUpdate/";
	public final static String apkFilePath = appUpdateDir + "client.apk";
	public static final String tpsDir = rootDir + "/tps/";
	
	public final static short[] statusFlags = { 1 };
	
	/**
	 * 6 × 60 × 60 × 1000 gives 21,600,000 milliseconds. The final long factor makes the last
	 * multiplication long.
	 */
	public final static Long sixHoursMillis = 6 * 60 * 60 * 1000L;

	public final static Long twelveHoursMillis = 12 * 60 * 60 * 1000L;
	
	public static String servicePhone = "400-555-0100";
	public static String merchantId = "MERCHANT_ID_PLACEHOLDER";
	/**
	 * Starts at six hours but is not final, so callers can change it at run time.
	 */
	public static long cacheDurationMillis = AppPaths.sixHoursMillis;
}
