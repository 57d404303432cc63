package com.solrivia.ui.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.solrivia.app.AppUtils;

/**
 * Moves the image once around an 80dp circle every 3 s, repeating forever, rotating and shrinking
 * it as it goes.
 */
public final class CircularSpinnerAnimation extends Animation {
	private float deltaX     = 0f;
	private float deltaY     = 0f;
	private float angle      = 0f;
	private float radius     = 0f;
	private float centerX    = 0f;
	private float previousX  = 0f;
	private float centerY    = 0f;
	private float previousY  = 0f;

	private ImageView imageView;

	public CircularSpinnerAnimation(ImageView imageView) {
		this.imageView = imageView;
		radius = AppUtils.dpToPx(80);

		setDuration(3000);
		setRepeatMode(Animation.RESTART);
		setRepeatCount(Animation.INFINITE);
	} // Constructor

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		int w2   = width / 2;
		int h2   = height / 2;
		// Center in parent coordinates. previous starts here, so the first frame's delta spans
		// from center to the circle's edge.
		centerX  = w2 + imageView.getLeft();
		centerY  = h2 + imageView.getTop();
		previousX = centerX;
		previousY = centerY;
	} // initialize


	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		// At time 0 the last angle and deltas are reused instead of recomputed.
		if (interpolatedTime == 0f) {
			// Reset the original values
			imageView.setRotation(angle - 100f);
			imageView.invalidate();
			t.getMatrix().setTranslate(deltaX, deltaY);

		} else {
			// Calculate the angle
			angle = ((interpolatedTime * 360 + 90) % 360);

			// Calculate the radians
			float radians = (float) Math.toRadians(angle);
			double sin = Math.sin(radians);
			double cos = Math.cos(radians);

			// Calculate new x/y points
			float x = (float) (centerX + radius * cos);
			float y = (float) (centerY + radius * sin);

			// Get deltas
			deltaX = previousX - x;
			deltaY = previousY - y;

			// Set new xy points
			previousX = x;
			previousY = y;

			// Rotate the image
			imageView.setRotation(angle - 100f);

			// Shrink the image
			imageView.setScaleX(1f - ((float) Math.abs(cos) / 2));
			imageView.setScaleY(1f - ((float) Math.abs(cos) / 2));

			// Force the view to invalidate itself
			imageView.invalidate();

			// Since width and height don't change just move the image
			t.getMatrix().setTranslate(deltaX, deltaY);
		}
	} // applyTransformation

} // class CircularSpinnerAnimation
