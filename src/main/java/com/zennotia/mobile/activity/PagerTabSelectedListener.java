package com.zennotia.mobile.activity;

import tabs.TabStrip;

/**
 * Forwards only selection to applyTab. Unselect and reselect do nothing, so backgrounds are not
 * reset here.
 */
public class PagerTabSelectedListener implements TabStrip.TabSelectListener
{

	private final PagerTabListener tabListener;
	
	public PagerTabSelectedListener(PagerTabListener tabListener) {
		this.tabListener = tabListener;
	}
	
	@Override
	public void onTabSelected(TabStrip.TabEntry tab) {
		tabListener.applyTab(tab);
	}

	@Override
	public void onTabUnselected(TabStrip.TabEntry tab) {
	}

	@Override
	public void onTabReselected(TabStrip.TabEntry tab) {
	}

}
