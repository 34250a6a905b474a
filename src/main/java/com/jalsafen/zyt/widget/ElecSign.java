/*
 * A signature pad. Touch events extend one Path and grow a bounding box and point count, and
 * onDraw paints a white background, the code and the path. The export methods draw the same
 * picture into a fresh bitmap. clear resets the path and count, and isSignatureValid measures the
 * recorded strokes against the view's current size.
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

import java.io.ByteArrayOutputStream;

/**
 * 电子签名板：手指轨迹画在白底上，底部浅色显示交易特征码，签名可导出为位图。
 */
public class ElecSign extends View {

	private final Path path = new Path();
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String code = "";
	private int points;
	/**
	 * Bounding box of the points touched since the last clear; it means something only while
	 * points is above 0.
	 */
	private float minX, minY, maxX, maxY;
	/**
	 * Previous touch point, used as the control point of the next curve segment.
	 */
	private float lastX, lastY;

	public ElecSign(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		codePaint.setColor(Color.LTGRAY);
		codePaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Stroke width and text size follow the view size: a pad 600 pixels wide draws 6-pixel
		// strokes, and the width never falls below 4.
		strokePaint.setStrokeWidth(Math.max(4, w / 100f));
		codePaint.setTextSize(Math.max(12, h / 6f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint(canvas, true);
	}

	private void paint(Canvas canvas, boolean withCode) {
		canvas.drawColor(Color.WHITE);
		if (withCode && code.length() > 0) {
			// The code is drawn first so that strokes cover it, with its baseline at the vertical
			// middle.
			canvas.drawText(code, getWidth() / 2f, getHeight() / 2f, codePaint);
		}
		canvas.drawPath(path, strokePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each DOWN starts a new stroke in the same path, so earlier strokes stay.
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Curves toward the midpoint of the last and current points, with the last point as
			// control, which smooths the line between touch samples.
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		default:
			// Other actions, such as CANCEL, are consumed but record nothing.
			return true;
		}
		// The first point after a clear seeds the box, so old bounds don't carry over.
		if (points == 0) {
			minX = maxX = x;
			minY = maxY = y;
		}
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
		points++;
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	public void clear() {
		path.reset();
		// The bounding box is left as it is; the next point replaces it because points is 0.
		points = 0;
		invalidate();
	}

	public void clearSign() {
		clear();
	}

	public void clearSignature() {
		clear();
	}

	public boolean hasSignature() {
		return points > 0;
	}

	public boolean hasSigned() {
		return hasSignature();
	}

	public boolean isSigned() {
		return hasSignature();
	}

	/** A signature counts when it has some strokes and spans a fifth of the pad either way. */
	public boolean isSignatureValid() {
		// On a 500 by 200 pad, 10 or more points spanning 100 across or 40 down pass; fewer than
		// 10 points always fail.
		return points >= 10 && (maxX - minX >= getWidth() / 5f || maxY - minY >= getHeight() / 5f);
	}

	public boolean isSignValid() {
		return isSignatureValid();
	}

	public boolean isValidSign() {
		return isSignatureValid();
	}

	public boolean isSignComplete() {
		return isSignatureValid();
	}

	/** The transaction's feature code shown under the signature. */
	public void setUniqueCode(String uniqueCode) {
		code = uniqueCode == null ? "" : uniqueCode;
		invalidate();
	}

	public void setSignCode(String signCode) {
		setUniqueCode(signCode);
	}

	public void setSignatureCode(String signatureCode) {
		setUniqueCode(signatureCode);
	}

	public void setSignKey(String signKey) {
		setUniqueCode(signKey);
	}

	public void setWatermark(String watermark) {
		setUniqueCode(watermark);
	}

	/** The pad as drawn, at its own size; withCode includes the feature code. */
	public Bitmap getSignBitmap(boolean withCode) {
		// A view not yet laid out gives a 1 by 1 bitmap, because createBitmap rejects zero sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		paint(new Canvas(bitmap), withCode);
		return bitmap;
	}

	public Bitmap getBitmap(boolean withCode) {
		return getSignBitmap(withCode);
	}

	/** getSignBitmap as PNG bytes. */
	public byte[] getSignBytes(boolean withCode) {
		Bitmap bitmap = getSignBitmap(withCode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The bitmap is recycled after compression, since only the bytes leave this method.
		bitmap.recycle();
		return out.toByteArray();
	}
}
