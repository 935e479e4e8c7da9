/*
 * Waits for an animation to end, then calls removeItemAndRestoreHidden on the animator's adapter
 * with the animator's option. Start and repeat events are ignored.
 */
package com.zennotia.mobile.ui;

import android.view.animation.Animation;

public class AnimationEndListener implements Animation.AnimationListener {
	public final CityClickAnimator clickAnimator;

	public AnimationEndListener(CityClickAnimator clickAnimator) {
		this.clickAnimator = clickAnimator;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		clickAnimator.adapter.removeItemAndRestoreHidden(clickAnimator.option);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
