package com.calvifen.tools;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made animations for the panes: slides by one width (or height) of the view itself, a fade
 * to nearly transparent and the width/height resize of {@link ResizeAnimation}.
 */
public class AnimationCreator {

	private static final long DURATION = 300;

	private static Animation slide(float fromX, float toX, float fromY, float toY) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f, 0.0f, 0.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f, 0.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f, 0.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f, 0.0f, 0.0f);
	}

	public static Animation inFromBottomAnimation() {
		return slide(0.0f, 0.0f, 1.0f, 0.0f);
	}

	public static Animation outToBottomAnimation() {
		return slide(0.0f, 0.0f, 0.0f, 1.0f);
	}

	/** Fades a view down to a faint 20 % opacity (callers keep it there with setFillAfter). */
	public static Animation fadeAlmostOutAnimation() {
		Animation animation = new AlphaAnimation(1.0f, 0.2f);
		animation.setDuration(1000);
		return animation;
	}

	/** The view's layout params must be LinearLayout.LayoutParams (see ResizeAnimation). */
	public static Animation resizeAnimation(View view, int targetWidth, int targetHeight) {
		Animation animation = new ResizeAnimation(view, targetWidth, targetHeight);
		animation.setDuration(DURATION);
		return animation;
	}
}
