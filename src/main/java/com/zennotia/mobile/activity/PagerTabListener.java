/*
 * Handles tab changes on the effect screen: applyTab stores the tab's tag as the activity's
 * sellMode, restyles the tab, logs real mode changes and starts a report load when the new mode
 * has nothing loaded.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;

import com.google.android.material.tabs.TabLayout;

public class PagerTabListener extends TabLayout.ViewPagerOnTabSelectedListener
{

	private final ItemEffectActivity activity;
	
	public PagerTabListener(ItemEffectActivity activity, ViewPager viewPager) {
		super(viewPager);
		this.activity = activity;
	}

	/**
	 * Item mode loads once until sellLoaded is reset; account mode loads whenever sellReport is
	 * null.
	 */
	public final void applyTab(final TabLayout.Tab tab) {
		// Keeps the previous mode, with null read as empty, so only a real change is logged.
		final String lastSellMode = new String(this.activity.sellMode==null?"":this.activity.sellMode);
		this.activity.sellMode = (String)tab.getTag();
		boolean isItemMode =  this.activity.isItemModeSelected();
		tab.view.setBackground(this.activity.getResources()
		.getDrawable(isItemMode ?R.drawable.right_tab_kuang:R.drawable.left_tab_kuang));
		activity.findViewById(2131363014).setVisibility(isItemMode ? View.GONE : View.VISIBLE);
		if(!this.activity.sellMode.equals(lastSellMode.toString())) 
		{			
			this.activity.setSearchKey(isItemMode ? AnalyticsEvents.btnSellItemItemEffect : AnalyticsEvents.btnSellItemEffect );
		}
		
		if(isItemMode) {
			synchronized(ItemEffectActivity.syncLock) {
				if (!activity.sellLoaded) {
					synchronized(ItemEffectActivity.syncLock)
					{
					activity.sellLoaded = true;
					activity.callLoadReport();
					}
				}
			}
		} else if(activity.sellReport == null) {
			activity.callLoadReport();
		}
	}
	/**
	 * Reselecting tab 0 applies it, then registers PagerTabSelectedListener to call applyTab on
	 * later selections.
	 */
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		if (tab.getPosition() == 0) {
			this.applyTab(tab);
			activity.mTabs.setOnTabSelectedListener(new PagerTabSelectedListener(this));
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		super.onTabSelected(tab);
		applyTab(tab);
	}

	/**
	 * TabLayout reports the unselect before the new select, so sellMode still holds this tab's own
	 * mode while its background is chosen.
	 */
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		super.onTabUnselected(tab);
		tab.view.setBackground(this.activity.getResources()
		.getDrawable(this.activity.isItemModeSelected()  ?R.drawable.right_tab_bg: R.drawable.left_tab_bg));
	}
}
