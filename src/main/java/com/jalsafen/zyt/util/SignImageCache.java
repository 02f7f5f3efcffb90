/*
 * Keeps signature bitmaps in one static map shared by every instance. With diskCache it also
 * writes each bitmap as a PNG to AppPaths.cacheDir + key, and reads from there when the map has no
 * entry.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalsafen.app.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 签名图片缓存，以订单号等为键。图片保存在内存中，diskCache 时另存到 SD 卡缓存目录。
 */
public class SignImageCache {
	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	private final boolean diskCache;

	public SignImageCache(boolean diskCache) {
		this.diskCache = diskCache;
	}

	public Bitmap loadBitmap(String key) {
		Bitmap bitmap = images.get(key);
		if (bitmap == null && diskCache) {
			// A bitmap read from disk is not put into the map, so each later miss reads the file
			// again.
			bitmap = BitmapFactory.decodeFile(AppPaths.cacheDir + key);
		}
		return bitmap;
	}

	public void saveBitmap(Bitmap bitmap, String key) {
		if (bitmap == null) {
			return;
		}
		images.put(key, bitmap);
		if (diskCache) {
			try {
				new File(AppPaths.cacheDir).mkdirs();
				FileOutputStream out = new FileOutputStream(AppPaths.cacheDir + key);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				// 只留内存中的一份
			}
		}
	}
}
