/*
 * The three setters each store one field and call invalidate, so the next onDraw recomputes the
 * arc and text from mValue and mMaxValue. The paints are configured once in the constructor and
 * reused on every draw.
 */
package com.lorvilor.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a rim, an arc for value/max over it and, in the middle, the value or its percentage.
 */
public class CircleProgressView extends View {
	/**
	 * Defaults to 100, so until setMaxValue is called the value reads directly as a percentage.
	 */
	private float mMaxValue = 100;
	private float mValue;
	private boolean mShowPercentAsAutoValue = true;
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(20);
		mRimPaint.setColor(Color.LTGRAY);
		// Copies the rim paint's stroke style and 20px width so the bar lies exactly over the rim;
		// only the color is changed afterwards.
		mBarPaint.set(mRimPaint);
		mBarPaint.setColor(Color.RED);
		mTextPaint.setTextSize(64);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setMaxValue(float maxValue) {
		mMaxValue = maxValue;
		invalidate();
	}

	public void setValue(float value) {
		mValue = value;
		invalidate();
	}

	public void setShowPercentAsAutoValue(boolean showPercent) {
		mShowPercentAsAutoValue = showPercent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insets 20 on each side so the 20px stroke, which is centered on the oval's edge, stays
		// inside the view.
		RectF bounds = new RectF(20, 20, getWidth() - 20, getHeight() - 20);
		canvas.drawArc(bounds, 0, 360, false, mRimPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise by the fraction of a full turn;
		// value 25 of max 100 sweeps 90 degrees.
		canvas.drawArc(bounds, -90, 360 * mValue / mMaxValue, false, mBarPaint);
		// Percent mode shows, for value 37.4 of max 100, "37%"; the other mode shows the value
		// itself rounded, "37".
		String text = mShowPercentAsAutoValue ? Math.round(100 * mValue / mMaxValue) + "%"
				: String.valueOf(Math.round(mValue));
		// The ascent is negative, so subtracting ascent plus descent and halving places the
		// baseline so the glyphs sit centered vertically.
		canvas.drawText(text, getWidth() / 2f,
				(getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
	}
}
