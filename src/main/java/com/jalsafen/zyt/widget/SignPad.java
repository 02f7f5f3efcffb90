/*
 * Collects finger strokes into a single Path drawn on a white view and renders it into a
 * fixed-size bitmap for export. onTouchEvent extends the path and marks the pad as signed, clear
 * resets both, and getBitmap scales the path from the view's size down to 320×160.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：白底黑色笔迹。
 */
public class SignPad extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean signed;

	public SignPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(event.getX(), event.getY());
		} else {
			// Every non-down event, including the final up, adds a segment and sets signed, so
			// even a single tap counts as signed.
			path.lineTo(event.getX(), event.getY());
			signed = true;
		}
		invalidate();
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}

	public boolean isSigned() {
		return signed;
	}

	public void clear() {
		path.reset();
		signed = false;
		invalidate();
	}

	/** 签名缩成 320×160 的图片，使上传的图片不大。 */
	public Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// Each axis is scaled separately, so a 640×480 view gives factors 0.5 and about 0.33;
		// Math.max avoids dividing by zero before layout.
		canvas.scale(320f / Math.max(getWidth(), 1), 160f / Math.max(getHeight(), 1));
		canvas.drawPath(path, paint);
		return bitmap;
	}
}
