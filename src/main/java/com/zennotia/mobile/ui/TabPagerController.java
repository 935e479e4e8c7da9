/*
 * Keeps a FragmentTabHost, and optionally a ViewPager, in step with an ordered map of tabs keyed
 * by tag. Each added tab gets its Fragment created at once, and the map's insertion order fixes
 * each tab's index, which is how pager positions, tab host indexes and getFragment line up. With a
 * pager, a tab click moves the pager and a page swipe sets the current tab, and the selected
 * fragment is told if it implements PageSelectionListener. Without one, a tab change replaces the
 * content of containerId with that tab's fragment. In both modes a TabChangeListener returning
 * false vetoes the change and syncSelectedTab reselects currentTabId.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabPagerController {
	public static final Logger LOG = LoggerFactory.getLogger(TabPagerController.class);

	public interface PageSelectionListener {
		/**
		 * 分頁切換事件
		 * @param position 切換後分頁索引
		 */
		void onPageSelected(int position);
	}
	
	/**
	 * Called before any switch happens; a false return makes the controller reselect the tab in
	 * currentTabId.
	 */
	public interface TabChangeListener {
		/** Tab 切換事件
		 * @return true 允許切換，false 不允許
		 */
		boolean onTabChanged(String tabId);
	}
	
	/**
	 * Per-tab record; addTabWithArgs creates the fragment from clazz and bundle, and both the
	 * pager adapter and the transaction path use that same instance.
	 */
	public static final class TabInfo {
		public String tag;
		public Bundle bundle;
		public Class<?> clazz;
		public Fragment fragment;
		
		public TabInfo(String tag, Class<?> clazz, Bundle bundle) {
			this.tag = tag;
			this.clazz = clazz;
			this.bundle = bundle;
		}
		
		public TabInfo(String tag, Class<?> clazz, Bundle bundle, Fragment fragment) {
			this(tag, clazz, bundle);
			this.fragment = fragment;
		}
	}
	
	/**
	 * Supplies each TabSpec's content as an empty View with zero minimum size, since the fragments
	 * are shown by the pager or in containerId rather than inside the tab host.
	 */
	public static class DummyTabContentFactory implements TabHost.TabContentFactory {
		public Context context;
		
		public DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}
	
	public FragmentTabHost tabHost;
	public ViewPager viewPager;
	/**
	 * LinkedHashMap keeps insertion order, which getFragment and findSelectedIndex turn into
	 * positions; adding a tag again replaces its entry but keeps its first position.
	 */
	public Map<String, TabInfo> tabs = new LinkedHashMap<String, TabInfo>();
	/**
	 * Tag of the tab last switched to; null until the first change, and findSelectedIndex then
	 * returns -1.
	 */
	public String currentTabId;
	/**
	 * Holds "notNew" unless the constructor was given a view, which sets it to "isNew".
	 */
	public String tabState = "notNew";
	public Context context;
	public FragmentManager fragmentManager;
	public boolean usesProvidedView;
	/**
	 * Target of the fragment replace when there is no pager; the pager constructors pass 0.
	 */
	public int containerId;
	
	/**
	 * Passes no view, so the tab host is looked up in the Activity's content view; context must
	 * then be an Activity or the cast throws ClassCastException.
	 */
	public TabPagerController(Context context, 
		    FragmentManager fragmentManager, 
		    ViewPager pager) {
		this(context, fragmentManager, pager, null, null);
	}
	
	/**
	 * Constructor without ViewPager
	 */
	public TabPagerController(Context context, 
							  FragmentManager fragmentManager, 
							  int containerId, 
							  View view,
							  TabChangeListener listener) {
		this.context = context;
	    this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		// setup tabHost
		if (view == null) {
			Activity a = (Activity)this.context;
			View root = a.findViewById(android.R.id.content);
			tabHost = setupTabHost(root, listener);	
		} else {
			usesProvidedView = true;
			this.tabState = "isNew";
			tabHost = setupTabHost(view, listener);
		}
	}

    /**
     * Runs the no-pager constructor with containerId 0, then attaches the pager; the tab change
     * listener built there reads viewPager at click time, so it sees the pager set here.
     */
    public TabPagerController(Context context,
            FragmentManager fragmentManager,
            ViewPager pager,
            View view,
            TabChangeListener listener) {
        this(context, fragmentManager, 0, view, listener);
        
        // setup ViewPager
        viewPager = pager;
        viewPager.setOffscreenPageLimit(1);
        // The adapter hands out the fragments already stored in tabs, by position, instead of
        // creating new ones.
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
        	@Override
        	public Fragment getItem(int position) {
        		return getFragment(position);
        	}
	
        	@Override
        	public int getCount() {
        		// The count follows tabs, which is why addTabWithArgs calls notifyDataSetChanged
        		// after changing the map.
        		return tabs.size();
        	}
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
        	public void onPageScrollStateChanged(int state) {
        	}
			
        	@Override
        	public void onPageScrolled(int position, float offset, int offsetPixels) {
        	}
			
        	@Override
        	public void onPageSelected(int position) {
        		Fragment f = getFragment(position);
        		if (f instanceof PageSelectionListener) {
        			((PageSelectionListener) f).onPageSelected(position);
        		}	
        		// TabHost ignores setCurrentTab for the index that is already current, so the tab
        		// to pager to tab round trip stops here.
        		tabHost.setCurrentTab(position);
        	}
        });
    }
	
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz) {
		addTabWithArgs(tabSpec, clazz, null);
	}

	/**
	 * Creates the fragment at once with the bundle as its arguments, so a null bundle leaves it
	 * without arguments, and stores it under the spec's tag before adding the spec to the tab
	 * host.
	 */
	public void addTabWithArgs(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle bundle) {
		tabSpec.setContent(new DummyTabContentFactory(context));
		String tabId = tabSpec.getTag();
		tabs.put(tabId, new TabInfo(tabId, clazz, bundle, Fragment.instantiate(context, clazz.getName(), bundle)));
		if ( (viewPager == null) == false)
		    viewPager.getAdapter().notifyDataSetChanged();
		// The map entry must exist before this call: adding the first tab makes the tab host
		// select it, which fires the change listener that looks the tab up in tabs.
		tabHost.addTab(tabSpec);
		if ( (viewPager == null) == false)
			viewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Builds a spec with a custom indicator view and adds it without arguments.
	 */
	public void addIndicatorTab(String tabId, View view, Class<?> clazz) {
		addTab(tabHost.newTabSpec(tabId).setIndicator(view), clazz);
	}
	
	public int getCurrentTabIndex() {
		return tabHost.getCurrentTab();
	}
	
	/**
	 * Maps a position to a tag by copying the keys in insertion order to an array; an out-of-range
	 * position is caught and logged, and null is returned.
	 */
	public Fragment getFragment(int position) {
		Fragment ret = null;
		try {
			String[] keys = tabs.keySet().toArray(new String[0]);
			TabInfo tabInfo = tabs.get( keys[position] );
			ret = tabInfo.fragment;
		} catch (Exception ex) {
			LOG.warn(ex.getMessage());
		}
		return ret;
	}

	public TabWidget getTabWidget() {
		return tabHost.getTabWidget();
	}
	
	/**
	 * A second call keeps the first listener and ignores its arguments. Otherwise the listener
	 * passed in wins, falling back to the context when it implements TabChangeListener.
	 */
	public FragmentTabHost setupTabHost(View view, final TabChangeListener tabChangeListener) {
		// tabHost 已建立時直接回傳現有的
		if ( (tabHost == null) == false)
			return tabHost;
		TabChangeListener tmpTabChangeListener = tabChangeListener;
		if (tmpTabChangeListener == null && context instanceof TabChangeListener) {
			tmpTabChangeListener = (TabChangeListener) context;
		}
		
		// The view must contain a FragmentTabHost with id android.R.id.tabhost; setup ties it to
		// fragmentManager with android.R.id.tabcontent as its content area.
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		tabHost.setup(view.getContext(), fragmentManager, android.R.id.tabcontent);
		// Copied into a final local so the anonymous listener can capture it.
		final TabChangeListener listener = tmpTabChangeListener;
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if ( (listener == null) == false) {
					if (listener.onTabChanged(tabId) == false) {
						syncSelectedTab();
						return;
					}
				}

				// In pager mode the pager shows the fragment, so only the page position and
				// currentTabId change and no transaction is made.
				if ( (viewPager == null) == false) {
					viewPager.setCurrentItem(tabHost.getCurrentTab());
					currentTabId = tabId;
					return;
				}
				
				// Selecting the tab that is already current is dropped, so its fragment is not
				// replaced with itself.
				if ( (currentTabId == null) == false && currentTabId.intern() == tabId.intern())  {
					LOG.warn("tabId duplicate, drop");
					return;
				}

				TabInfo tabInfo = null;
				Map<String, TabInfo> oldTabs = tabs;
				String previousTabId = currentTabId;
				currentTabId = tabId;
				Map<String, TabInfo> tabs = oldTabs;
				tabInfo = tabs.get(tabId);

				FragmentTransaction ft = fragmentManager.beginTransaction();
				// replace removes the fragments now in containerId and adds this tab's fragment
				// under its tag.
				ft.replace(containerId, tabInfo.fragment, tabInfo.tag);
				// If this throws, currentTabId goes back to the previous tab and the failure is logged.
				try {
					ft.commit();
				} catch (Exception ex) {
					currentTabId = previousTabId;
					LOG.warn(ex.getMessage());
				}
			}
		});
		return tabHost;
	}

	/**
	 * Walks the keys in insertion order; with tabs a, b, c and currentTabId "b" it returns 1, and
	 * it returns -1 when the tag is not in the map.
	 */
	public int findSelectedIndex() {
		if (currentTabId == null)
			return -1; // doesn't exist
		Set<String> c = this.tabs.keySet();
		int pos = 0;
		for (Iterator<String> i = c.iterator(); i.hasNext(); pos++) {
			String tag = i.next();
			if (tag.equals(currentTabId)) {
				return pos;
			}
		}
		return -1; // doesn't exist
		
	}

	/**
	 * Goes through the tab host, so its change listener runs when the index differs from the
	 * current one.
	 */
	public void setCurrentTab(int selectedIndex) {
		this.tabHost.setCurrentTab(selectedIndex);
	}
	
	/**
	 * Moves the tab host back to currentTabId after a veto; it does nothing when no tab has been
	 * recorded yet.
	 */
	public void syncSelectedTab() {
      // Let's keep the tab selection sync.

      int selected = this.findSelectedIndex();
      if (selected == -1) {
        return;
      }

      this.setCurrentTab(selected);
    }
}
