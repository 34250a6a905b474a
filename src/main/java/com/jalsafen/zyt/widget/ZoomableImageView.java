/*
 * Shows a bitmap fitted to the view and, while enabled, lets the user pinch to zoom around the
 * fingers and drag with one finger. Both gestures edit one persistent matrix, which onTouchEvent
 * applies after switching to matrix scaling, so zoom and pan build up across gestures.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 显示图片（签购单），可双指缩放、单指拖动；setEnabled(false) 时不响应手势。
 */
public class ZoomableImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
		setScaleType(ScaleType.FIT_CENTER);
		// Posted so it runs after layout has given the view a size; it presets the matrix to the
		// fitted picture. If the view still has no width, the matrix keeps its old value.
		post(new Runnable() {
			@Override
			public void run() {
				// start zooming from the fitted picture
				if (getDrawable() != null && getWidth() > 0) {
					matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable()
							.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
				}
			}
		});
	}

	public void showImage(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getDrawable() == null) {
			return false;
		}
		// Until the first touch FIT_CENTER draws the image; once the posted fit has run, the
		// matrix equals it, so this switch causes no jump.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// When the finger at index 0 lifts, the other finger's position is recorded, so the next
		// drag doesn't jump by the distance between the fingers.
		int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		lastX = event.getX(index);
		lastY = event.getY(index);
		return true;
	}
}
