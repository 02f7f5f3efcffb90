/*
 * Applies pinch-zoom to an image by scaling its image matrix around the pinch focus point, but
 * only while the view is enabled. Each scale step starts from the current image matrix, so
 * successive factors multiply.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的图片，禁用时不响应手势。
 */
public class ZoomableImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector detector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Copying the current matrix first makes each step build on the previous zoom
				// instead of starting over.
				matrix.set(getImageMatrix());
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				// setImageMatrix only takes effect once the scale type is MATRIX.
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, returns false, so the touch is not consumed and the detector never sees
		// it.
		return isEnabled() && detector.onTouchEvent(event);
	}
}
