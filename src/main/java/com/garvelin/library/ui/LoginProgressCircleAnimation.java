package com.garvelin.library.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 *  Just a simple animation to transition a login progress circle from one
 *  angle to another.
 *
 */
public class LoginProgressCircleAnimation extends Animation {
	private LoginProgressCircle circle;

	private float oldAngle;
	private float newAngle;

	public LoginProgressCircleAnimation(LoginProgressCircle progressCircle, int newAngle) {
		this.circle = progressCircle;
		// The start angle is captured when this is constructed, not when the animation starts.
		this.oldAngle = progressCircle.getAngle();
		this.newAngle = newAngle;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// Linear interpolation: going from 90 to 180, an interpolatedTime of 0.5 gives 135.
		float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);

		circle.setAngle(angle);
		circle.requestLayout();
	}
}
