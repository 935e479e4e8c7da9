/*
 * Forwards tab selections to PagerTabListener.applyTab without moving the ViewPager; unselect and
 * reselect events are ignored.
 */
package com.zennotia.mobile.activity;

import com.google.android.material.tabs.TabLayout;

public class PagerTabSelectedListener implements TabLayout.OnTabSelectedListener
{

	private final PagerTabListener tabListener;
	
	public PagerTabSelectedListener(PagerTabListener tabListener) {
		this.tabListener = tabListener;
	}
	
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		tabListener.applyTab(tab);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

}
