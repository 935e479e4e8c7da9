/*
 * Handles a click on an item by fading its view out while sliding it down by its own height. When
 * the animation set ends, AnimationEndListener passes this animator's option to the adapter. The
 * adapter, holder and option are fixed at construction.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import model.OptionNode;

public class CityClickAnimator implements View.OnClickListener {
	public final SrchAdapter adapter;
	public final SrchAdapter.MoreHolder holder;
	public final OptionNode option;

	public CityClickAnimator(SrchAdapter adapter,
							 SrchAdapter.MoreHolder holder,
							 OptionNode option) {
		this.adapter = adapter;
		this.holder = holder;
		this.option = option;
	}

	@Override
	public void onClick(View v) {
		// 透明度動畫
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.0f);
		alphaAnimation.setDuration(133);
		// 平移動畫
		TranslateAnimation translateAnimation = new TranslateAnimation(
			0, 0, 0, holder.itemView.getMeasuredHeight());
		translateAnimation.setDuration(233);
		// 創建 AnimationSet 並設定動畫結束後不恢復
		AnimationSet animationSet = new AnimationSet(false);
		// Keeps the faded, shifted state after the set ends, so the view stays hidden until the
		// end listener runs.
		animationSet.setFillAfter(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);
		// 設定動畫結束時的行為
		animationSet.setAnimationListener(
			new AnimationEndListener(this));
		holder.itemView.startAnimation(animationSet);
	}
}
