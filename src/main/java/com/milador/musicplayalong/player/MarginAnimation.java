/*
 * Animates a view's four margins from their values when the animation is constructed to the four
 * target values passed in, interpolating with an accelerate-decelerate curve and writing new
 * layout params on each frame.
 */
package com.milador.musicplayalong.player;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// A simple animation that changes a view's margins.
public class MarginAnimation extends Animation {
	private View mView;
	private int mStartLeftMargin;
	private int mStartTopMargin;
	private int mStartRightMargin;
	private int mStartBottomMargin;
	private int mTargetLeftMargin;
	private int mTargetTopMargin;
	private int mTargetRightMargin;
	private int mTargetBottomMargin;

	public MarginAnimation(View view, int l, int t, int r, int b) {
		mView = view;
		mTargetLeftMargin = l;
		mTargetTopMargin = t;
		mTargetRightMargin = r;
		mTargetBottomMargin = b;
		// Start margins are captured here, not when the animation starts, so margin changes made
		// in between are overwritten; the view's layout params must be MarginLayoutParams or the
		// cast fails.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView
				.getLayoutParams();
		mStartLeftMargin = params.leftMargin;
		mStartTopMargin = params.topMargin;
		mStartRightMargin = params.rightMargin;
		mStartBottomMargin = params.bottomMargin;
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView
				.getLayoutParams();
		// Each margin is start + (target - start) * t, truncated toward zero; e.g. left 0 to 100
		// at t 0.5 gives 50, and 0 to 3 at t 0.5 gives 1.
		params.leftMargin = (int) (mStartLeftMargin + (mTargetLeftMargin - mStartLeftMargin)
				* interpolatedTime);
		params.topMargin = (int) (mStartTopMargin + (mTargetTopMargin - mStartTopMargin)
				* interpolatedTime);
		params.rightMargin = (int) (mStartRightMargin + (mTargetRightMargin - mStartRightMargin)
				* interpolatedTime);
		params.bottomMargin = (int) (mStartBottomMargin + (mTargetBottomMargin - mStartBottomMargin)
				* interpolatedTime);
		// Setting the params again triggers a relayout so the new margins take effect.
		mView.setLayoutParams(params);
	}

	@Override
	public boolean willChangeBounds() {
		// Reports to the animation framework that the view's bounds change during the animation.
		return true;
	}
}
