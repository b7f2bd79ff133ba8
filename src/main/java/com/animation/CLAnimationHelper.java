package com.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Fades and slides for views. Each call starts its animation at once on the given view.
 */
public class CLAnimationHelper {
	private static final int DEFAULT_DURATION = 300;

	public static interface CLAnimationDoneBlock {
		public void animDone();
	}

	public void fadeIn(View view) {
		fadeIn(view, DEFAULT_DURATION, 0.0f, 1.0f);
	}

	/**
	 * Makes the view VISIBLE and fades its alpha from "from" to "to".
	 */
	public void fadeIn(View view, int duration, float from, float to) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	/**
	 * Runs the given fade (300 ms when it has no duration) and leaves the view GONE at its end.
	 */
	public void fadeOut(final View view, AlphaAnimation animation) {
		if (animation.getDuration() == 0) {
			animation.setDuration(DEFAULT_DURATION);
		}
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Fades the view's alpha from "from" to "to" and keeps the end state; the listener is told
	 * when it ends.
	 */
	public void fadeOut(View view, int duration, float from, float to, Animation.AnimationListener listener) {
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillAfter(true);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/**
	 * Slides the view up from below its own bottom edge into place.
	 */
	public void popFromBottom(View view, CLAnimationDoneBlock block) {
		view.setVisibility(View.VISIBLE);
		slide(view, 1.0f, 0.0f, false, block);
	}

	/**
	 * Slides the view down by its own height, out of sight, and leaves it GONE.
	 */
	public void popAwayToBottom(View view, CLAnimationDoneBlock block) {
		slide(view, 0.0f, 1.0f, true, block);
	}

	private void slide(final View view, float fromY, float toY, final boolean hideAtEnd, final CLAnimationDoneBlock block) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DEFAULT_DURATION);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (hideAtEnd) {
					view.setVisibility(View.GONE);
				}
				if (block != null) {
					block.animDone();
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}
}
