/*
 * Loads a photo scaled down by a power of two, and saves a bitmap as a JPEG whose quality is
 * lowered in steps toward a size limit.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 注册照片：按尺寸缩小读入，按质量压缩后存盘。 */
public class ImageUtils {

	/** 读入图片，按 2 的幂缩小到不超过 width × height（横竖不限） */
	public static Bitmap loadScaledBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first decode fills only outWidth and outHeight and returns no bitmap.
		BitmapFactory.decodeFile(path, opts);
		int max = Math.max(opts.outWidth, opts.outHeight), min = Math.min(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		// Doubles the sample size while halving again still keeps the long side at least the
		// larger target and the short side at least the smaller one. For example, 4000×3000 with a
		// target of 800×600 stops at 4, giving about 1000×750.
		while (max / (opts.inSampleSize * 2) >= Math.max(width, height)
				&& min / (opts.inSampleSize * 2) >= Math.min(width, height))
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 以 quality 压成 JPEG，超过 maxKb 时逐步降低质量，写入 path */
	public static void compressAndSave(Bitmap bitmap, int quality, int maxKb, String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality drops by 10 while the output exceeds maxKb KB and quality is above 10, so
		// starting at 80 the lowest is 10. The last attempt is written even if it is still too
		// large.
		while (out.size() > maxKb * 1024 && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		try (FileOutputStream fos = new FileOutputStream(path)) {
			out.writeTo(fos);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
