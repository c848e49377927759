/*
 * Draws a ring plus an arc that starts at the top and sweeps mAngle degrees clockwise. It uses two
 * alpha levels of one paint or, when both colors are set, the background and progress colors.
 * onMeasure fixes a square size from the first size offered, and onDraw builds the ring bounds
 * once from it. setAngle only stores the angle, so the caller must trigger a redraw.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 *  A simple subclass of View that draws a progress circle, using either alpha shades
 *  or specific colors.
 *
 */
public class LoginProgressCircle extends View {
	private float mAngle;
	private final Paint mPaint;
	private RectF mRect;

	/**
	 * -1 means not yet seen; the first values recorded are kept for every later measure.
	 */
	int mFirstWidthSeen = -1;
	int mFirstHeightSeen = -1;

	private int mBackgroundColor = 0;
	private int mProgressColor = 0;

	public LoginProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(50);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.WHITE);
		mAngle = 0;
	}

	public void drawUsingAlpha(Canvas canvas) {
		// draw the border:
		mPaint.setAlpha(128);
		// The full ring at half alpha forms the track under the progress arc.
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setAlpha(255);
		// now draw the progress angle:
		canvas.drawArc(mRect, 270, mAngle, false, mPaint);
	}

	public void drawUsingColors(Canvas canvas) {
		mPaint.setAlpha(255);
		// draw the border:
		mPaint.setColor(mBackgroundColor);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		// now draw the progress angle:
		mPaint.setColor(mProgressColor);
		canvas.drawArc(mRect, 270, mAngle, false, mPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mRect == null) {
			// The side is two thirds of the smaller measured dimension, centered: a 700 by 700
			// view gives side 466, margins of 117 and bounds from 117 to 583.
			int rectDimension = getMeasuredWidth() < getMeasuredHeight() ? getMeasuredWidth() : getMeasuredHeight();
			rectDimension = rectDimension * 2 / 3;

			int marginWidth = (getMeasuredWidth() - rectDimension) / 2;
			int widthDivergence = getMeasuredWidth() - marginWidth;
			int marginHeight = (getMeasuredHeight() - rectDimension) / 2;
			int heightDivergence = getMeasuredHeight() - marginHeight;

			mRect = new RectF(marginWidth, marginHeight, widthDivergence, heightDivergence);
		}

		// Both colors default to zero, so color mode needs both set to non-zero values; otherwise
		// the alpha shades of the current paint color are used.
		if ((mBackgroundColor != 0) && (mProgressColor != 0))
			drawUsingColors(canvas);
		else
			drawUsingAlpha(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (mFirstWidthSeen == -1) mFirstWidthSeen = widthSize;
		if (mFirstHeightSeen == -1) mFirstHeightSeen = heightSize;

		// The result is a square of 70% of the larger first-seen size, so a first offer of 1000 by
		// 600 gives 700 by 700, whatever later specs say.
		int measureSize = (int)((mFirstHeightSeen > mFirstWidthSeen ? mFirstHeightSeen : mFirstWidthSeen) * .7);
		setMeasuredDimension(measureSize, measureSize);
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float angle) {
		this.mAngle = angle;
	}

	public void setProgressBackgroundColor(int c) {
		mBackgroundColor = c;
	}

	public void setProgressColor(int c) {
		mProgressColor = c;
	}
}
