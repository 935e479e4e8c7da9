package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.acmn.widget.TabLayoutFixed;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.SubscribeConditionModels;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.ui.ItemListView2;
import com.zennotia.mobile.ui.TabItemView;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.ConditionTracker;
import com.zennotia.mobile.util.DateTimeFormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import app.browser.ViewUtils;
import org.slf4j.LoggerFactory;
import com.google.android.material.tabs.TabLayout;
import org.apache.commons.lang3.StringUtils;
import com.google.gson.reflect.TypeToken;

public class IntelActivity extends AppBaseActivity {
	public static final Logger LOG2 = LoggerFactory.getLogger(IntelActivity.class);

	public static final class IntentInfo implements IIntentInfo {
		private static final long serialVersionUID = 1L;
		private int mainTabIndex;

		public int getMainTabIndex() {
			return mainTabIndex;
		}
	}

	public String priceCutTag = "price_cut";
	public String newItemTag = "new_item";
	public String itemTag = "item";

	public int currentTab = 0;
	
	public String chainEhid;
	public String chainFromType;

	public String hisid;
	public String objind;
	public ToolbarController headerBar;
	public TabLayout tabLayout;
	public LinearLayout recommendTab;
	public LinearLayout personalTab;

	public ImageView recommendIcon;
	public ImageView personalIcon;
	public TextView recommendLabel;
	public TextView personalLabel;
	public View recommendBadge;
	public View personalBadge;

	public FrameLayout contentFrame;
	public LinearLayout recommendPanel;
	public ViewGroup personalPanel;

	public ScrollView scrollView;
	public LinearLayout subscriptionList;
	public View limitBanner;
	public View emptyView;

	public LocalMessageManager loader;

	public final List<SubscribeConditionModels.Subscription> subscriptions = new ArrayList<>();

	public boolean loading;
	public boolean needsRefresh;

	public String lastConditionKey;
	public boolean hasMore;
	public boolean initialLoaded;

	public ItemListView2.ItemListListener itemListener = new ItemListView2.ItemListListener() {
		@Override
		public void onLoadPage(ItemListView2 view, int page) {
			loadRecommendPage(view, page);
		}

		@Override
		public void onSearchClick() {
			startActivityMaybe(new Intent(getSelf(), SellSearchActivity3.class), false);
			finish();
		}

		@Override
		public void onItemClick(int type, Item item) {
			if (isRepeatTap())
				return;

			String key = null;
			if (type == ItemListView2.TYPE_MODE_3) {
				key = AnalyticsEvents.goodhousePriceReduceItemDetail;
			} else if (type == ItemListView2.TYPE_MODE_2) {
				key = AnalyticsEvents.goodhouseNewListingItemDetail;
			} else if (type == ItemListView2.TYPE_MODE_1) {
				key = AnalyticsEvents.goodhouseRecommendItemDetail;
			}

			if (key != null) {
				IntelActivity.this.setSearchKey(key);
			}

			pendingHid = item.getHid();
			pendingTime = new Date().getTime();
			pendingIndex = 0;

			for (int i = 0; i < tabTypes.size(); i++) {
				if (tabTypes.get(i) == type) {
					pendingIndex = i;
					break;
				}
			}

			Intent i = new Intent(IntelActivity.this, SellItemDetailActivity3.class);
			i.putExtra("hid", item.getHid().toString());
			i.putExtra("objind", "S");
			i.putExtra("task", "itemCache.listDetail3");
			i.putExtra("fromId", item.getFromId());
			i.putExtra("fromType", item.getFromType());
			startActivityForResult(i, 1);
		}
	};

	public boolean tabReady;
	public int loadingDepth;
	public Long pendingHid;
	public Long pendingTime;
	public int pendingIndex;

	public List<ItemListView2> pages = new ArrayList<>();

	public final List<Integer> tabTypes = Arrays.asList(
		ItemListView2.TYPE_MODE_3,
		ItemListView2.TYPE_MODE_2,
		ItemListView2.TYPE_MODE_1
	);

	public static final class TabSelection {
		public final int tabIndex;
		public final String tag;

		public TabSelection(int tabIndex, String tag) {
			this.tabIndex = tabIndex;
			this.tag = tag;
		}
	}

	public void clearUnreadForTab(TabLayout.Tab tab) {
		String tag = (String) tab.getTag();
		LOG2.debug("clearUnread tag: " + tag);

		TabItemView iv = findTabView(tab.getCustomView());
		if (iv == null)
			return;
		if (iv.isRead()) {
			LOG2.debug("tag callback: " + tab.getTag());
			return;
		}

		iv.setRead(true);
		if (tag.equals(itemTag)) {
			new InfoManager(this).cancelRecomNotifications();
		} else if (tag.equals(newItemTag)) {
			new InfoManager(this).cancelRecomNewNotifications();
		} else if (tag.equals(priceCutTag)) {
			new InfoManager(this).cancelRecomPriceCutNotifications();
		}
	}

	// Sum of the unread counts of the other recommend tabs
	public final int calcUnreadCount(TabLayout.Tab tab, InfoManager.BadgeCounts unread) {
		if (unread == null)
			return 0;
		String tag = (String) tab.getTag();
		int searchCount = unread.getRecomItem();
		int newItemCount = unread.getRecomNewItem();
		int priceCutCount = unread.getRecomPriceCut();
		if (itemTag.equals(tag)) {
			searchCount = 0;
		} else if (newItemTag.equals(tag)) {
			newItemCount = 0;
		} else if (priceCutTag.equals(tag)) {
			priceCutCount = 0;
		}
		return searchCount + newItemCount + priceCutCount;
	}

	public final String resolveInitialTag(InfoManager.BadgeCounts unread, int searchCount, int newItemCount, int priceCutCount) {
		if (unread == null || unread.getRecomTotal() <= 0)
			return newItemTag;
		Integer notiType = new InfoManager(this).getLatestMessageType();
		if (notiType != null && notiType != 31 && notiType != 32) {
			String tag = tagForNotifType(notiType);
			if (tag != null)
				return tag;
		}
		if (priceCutCount > 0)
			return priceCutTag;
		if (newItemCount > 0)
			return newItemTag;
		if (searchCount > 0)
			return itemTag;
		return newItemTag;
	}

	public final TabSelection resolveTabSelection(InfoManager.BadgeCounts unread, int searchCount, int newItemCount, int priceCutCount) {
		if (unread == null || unread.getRecomFlag() <= 0)
			return new TabSelection(0, newItemTag);
		Integer notiType = new InfoManager(this).getLatestMessageType();
		if (notiType != null && (notiType == 31 || notiType == 32))
			return new TabSelection(1, newItemTag);
		if (notiType != null) {
			String tag = tagForNotifType(notiType);
			if (tag != null)
				return new TabSelection(0, tag);
		}
		if (unread.getSearchSubscribe() > 0 && unread.getRecomTotal() == 0)
			return new TabSelection(1, newItemTag);
		String tag = priceCutCount > 0 ? priceCutTag : newItemCount > 0 ? newItemTag : searchCount > 0 ? itemTag : newItemTag;
		return new TabSelection(0, tag);
	}

	public void updateUnread(boolean selectTab) {
		InfoManager.BadgeCounts unread = getBadgeCounts();
		LOG2.debug(String.format("unread: %s", unread));
		int searchCount = unread.getRecomItem();
		int newItemCount = unread.getRecomNewItem();
		int priceCutCount = unread.getRecomPriceCut();
		setTabUnread(itemTag, searchCount);
		setTabUnread(newItemTag, newItemCount);
		setTabUnread(priceCutTag, priceCutCount);
		TabSelection selection = resolveTabSelection(unread, searchCount, newItemCount, priceCutCount);
		int unreadTotal = unread.getRecomTotal();
		Integer personalTotal = null;
		if (selectTab) {
			boolean hasTabIndex = getIntent() != null && getIntent().hasExtra("intel_main_tab_index");
			String tag = selection.tag;
			if (!hasTabIndex) {
				setCurrentTab(selection.tabIndex);
			} else {
				tag = resolveInitialTag(unread, searchCount, newItemCount, priceCutCount);
			}
			if (currentTab == 0) {
				TabLayout.Tab t = findTab(tag);
				if (t != null) {
					if (t.isSelected()) {
						clearUnreadForTab(t);
					} else {
						++loadingDepth;
						try {
							t.select();
						} finally {
							if (loadingDepth > 0)
								--loadingDepth;
						}
					}
					unreadTotal = calcUnreadCount(t, unread);
				}
			} else {
				unreadTotal = unread.getRecomTotal();
				personalTotal = 0;
			}
		}
		updateBadges(unread, unreadTotal, personalTotal);
	}

	public void setTabUnread(String tag, int count) {
		TabLayout.Tab tab = findTab(tag);
		if (tab == null) {
			LOG2.debug("not found, drop");
			return;
		}

		TabItemView iv = findTabView(tab.getCustomView());
		if (iv != null) {
			iv.setRead(count == 0);
		}
	}

	public TabLayout.Tab findTab(String tag) {
		for (int i = 0, cnt = tabLayout.getTabCount(); i < cnt; ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			//noinspection ConstantConditions
			if (tab.getTag().equals(tag))
				return tab;
		}
		return null;
	}

	public int findTabIndex(String tag) {
		for (int i = 0, cnt = tabLayout.getTabCount(); i < cnt; ++i) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			//noinspection ConstantConditions
			if (tab.getTag().equals(tag))
				return i;
		}
		return -1;
	}

	public String tagForNotifType(int notiType) {
		if (notiType == 17)
			return priceCutTag;
		if (notiType == 16)
			return newItemTag;
		if (notiType == 15)
			return itemTag;
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();

		ViewUtils.makeStatusBarTransparent(this);

    // 检查启动intent是否包含subscribe push extras
    onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		LOG2.debug("onNewIntent callback");
		super.onNewIntent(intent);
		setIntent(intent);
		String ehid = intent != null ? intent.getStringExtra("chain_subscribe_detail_ehid") : null;
		chainEhid = StringUtils.isNotEmpty(ehid) ? ehid : null;
		String fromType = intent != null ? intent.getStringExtra("chain_subscribe_detail_from_type") : null;
		chainFromType = StringUtils.isNotEmpty(fromType) ? fromType : null;

		readIntentExtras();
		applyMainTabIndex(intent);
		if (intent.hasExtra("type")) {

			updateUnread(false);
			int type = getIntent().getIntExtra("type", -1);
			String tag = tagForNotifType(type);
			if (tag == null) {
				LOG2.debug(String.format("tag not found by notiType: %d, drop", type));
				return;
			}
			TabLayout.Tab t = findTab(tag);
			if (t.isSelected()) {
				clearUnreadForTab(t);
			} else {
				++loadingDepth;
				try {
					t.select();
				} finally {
					if (loadingDepth > 0)
						--loadingDepth;
				}
			}
		} else {
			updateUnread(true);
		}
		refreshTabViews();
		if (contentFrame != null) {
			contentFrame.post(new Runnable() {
				@Override
				public void run() {
					refreshHeaderTitle(IntelActivity.this);
				}
			});
		}
	}

	@Override
	public void onIntentReceived(Intent intent) {
		LOG2.debug(">>>> onNotifListUpdate");
		hisid = null;
		int type = intent.getIntExtra("type", -1);
		LOG2.debug(">>> notiType: " + type);
		updateUnread(false);
		if (currentTab == 1 && subscriptionList != null && (type == 31 || type == 32)) {
			reloadSubscriptions();
		}
		String tag = tagForNotifType(type);
		if (tag == null) {
			LOG2.debug(String.format("tag not found by notiType: %d, drop", type));
			return;
		}
		int index = findTabIndex(tag);
		pages.get(index).reload();
		TabLayout.Tab t = findTab(tag);
		if (t.isSelected()) {
			clearUnreadForTab(t);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			flushPendingShare();
			return;
		}
		if (requestCode == 3) {
			updateUnread(false);
			if (subscriptionList != null) {
				reloadSubscriptions();
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null && subscriptionList != null) {
			String conditionKey = data.getStringExtra("subscribe_condition_id");
			if (!StringUtils.isEmpty(conditionKey)) {
				for (SubscribeConditionModels.Subscription Subscription : subscriptions) {
					if (conditionKey.equals(Subscription.getConditionKey())) {
						Subscription.setRead(true);
						break;
					}
				}
				for (int i = 0; i < subscriptionList.getChildCount(); i++) {
					View child = subscriptionList.getChildAt(i);
					if (conditionKey.equals(child.getTag())) {
						View unread = child.findViewById(R.id.item_subscription_unread);
						if (unread != null) {
							unread.setVisibility(View.GONE);
						}
						break;
					}
				}
				SubscribeStaleNotifier.sendStaleBroadcast(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh && subscriptionList != null && !loading) {
			needsRefresh = false;
			reloadSubscriptions();
		}
	}

	@Override
	public void onDestroy() {
		if (loader != null) {
			loader.unregisterReceivers();
			loader = null;
		}
		super.onDestroy();
	}

	public void readIntentExtras() {
		Intent intent = getIntent();
		hisid = intent.getStringExtra("hisid");
		objind = intent.getStringExtra("objind");
	}

	public final void applyMainTabIndex(Intent intent) {
		if (intent == null || !intent.hasExtra("intel_main_tab_index"))
			return;
		int tab = intent.getIntExtra("intel_main_tab_index", 0);
		if (tab == 0 || tab == 1) {
			setCurrentTab(tab);
		}
	}

	public void setCurrentTab(int tab) {
		currentTab = (tab == 0 || tab == 1) ? tab : 0;
		if (recommendTab == null)
			return;
		updateTabState();
	}

	public void initViews() {
		LinearLayout root = new LinearLayout(this);
		root.setBackgroundColor(Color.WHITE);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);

		initHeader(root);
		initContent(root);

		loader = new LocalMessageManager(this)
				.addHandler(new LocalMessageManager.StaleStateHandler() {
					@Override
					public void onStale() {
						needsRefresh = true;
					}
				})
				.registerReceivers();
	}

	public void initHeader(ViewGroup root) {
		getLayoutInflater().inflate(R.layout.intel_header_toolbar, root);
		headerBar = new ToolbarController(root).setTitle(getString(R.string.title_intel_main)).setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerBar.setIconWithPressed(R.drawable.ic_menu_gear, null).setNextListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getSelf(), NtSetActivity.class));
			}
		});
		headerBar.setBarVisibility(View.GONE);
	}

	public void initContent(LinearLayout root) {
		LinearLayout tabBar = new LinearLayout(this);
		tabBar.setOrientation(LinearLayout.HORIZONTAL);
		tabBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(49)));

		recommendTab = createTabButton(0);
		personalTab = createTabButton(1);
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		tabBar.addView(recommendTab, tabParams);
		tabBar.addView(personalTab, tabParams);
		root.addView(tabBar);

		contentFrame = new FrameLayout(this);
		contentFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		recommendPanel = new LinearLayout(this);
		recommendPanel.setOrientation(LinearLayout.VERTICAL);
		recommendPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentFrame.addView(recommendPanel);

		personalPanel = createListContainer();
		contentFrame.addView(personalPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		root.addView(contentFrame);

		initTabs(recommendPanel);
		applyMainTabIndex(getIntent());
		if (getIntent() == null || !getIntent().hasExtra("intel_main_tab_index")) {
			setCurrentTab(0);
		}
		if (contentFrame != null) {
			contentFrame.post(new Runnable() {
				@Override
				public void run() {
					tabReady = true;
				}
			});
		}
	}

	public void initTabs(ViewGroup container) {
		for (int type: tabTypes) {
			ItemListView2 page = new ItemListView2(this, type, itemListener);
			pages.add(page);
		}

		LinearLayout tabBox = new LinearLayout(this);
		tabBox.setOrientation(LinearLayout.VERTICAL);
		tabBox.setBackgroundColor(Color.parseColor("#F1F2F6"));
		tabBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout tabCard = new LinearLayout(this);
		tabCard.setOrientation(LinearLayout.VERTICAL);
		tabCard.setBackgroundResource(R.drawable.intel_card_bg);
		int cardPad = dpToPx(4);
		tabCard.setPadding(cardPad, cardPad, cardPad, cardPad);
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int cardMargin = dpToPx(8);
		cardParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
		tabCard.setLayoutParams(cardParams);

		final TabLayoutFixed tabs = new TabLayoutFixed(this);
		tabs.setHorizontalScrollBarEnabled(true);
		tabs.setBackgroundColor(Color.TRANSPARENT);
		tabs.setSelectedTabIndicatorHeight(0);
		tabs.setSelectedTabIndicatorColor(Color.TRANSPARENT);
		tabs.setPadding(0, 0, 0, 0);
		tabs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tabs.setTabPadding(0, 0, 0, 0);
		tabs.addTab(tabs.newTab().setTag(priceCutTag).setCustomView(wrapTabContent(new TabItemView(this, "降價通知", R.drawable.ic_tab_price))));
		tabs.addTab(tabs.newTab().setTag(newItemTag).setCustomView(wrapTabContent(new TabItemView(this, "新屋快報", R.drawable.ic_tab_new))));
		tabs.addTab(tabs.newTab().setTag(itemTag).setCustomView(wrapTabContent(new TabItemView(this, "推薦好屋", R.drawable.ic_tab_rec))));
		tabs.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < tabs.getTabCount(); i++) {
					TabLayout.Tab tab = tabs.getTabAt(i);
					if (tab == null || tab.getCustomView() == null)
						continue;
					tab.getCustomView().setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				}
				updateTabSelected(tabs);
			}
		});
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(final TabLayout.Tab tab) {
				updateTabSelected(tabs);
				LOG2.debug(">>>>onTabSeleted tag: " + tab.getTag());

				clearUnreadForTab(tab);
				String tag = (String)tab.getTag();

				String key = null;
				if (tag.equals(priceCutTag)) {
					key = AnalyticsEvents.goodhousePriceReduce;
				} else if (tag.equals(newItemTag)) {
					key = AnalyticsEvents.goodhouseNewListing;
				} else if (tag.equals(itemTag)) {
					key = AnalyticsEvents.goodhouseRecommend;
				}

				if (key != null) {
					IntelActivity.this.setSearchKey(key);
					if (tabReady && loadingDepth == 0 && currentTab == 0) {
						shareTab("智能推薦", titleForTab(tag));
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		tabCard.addView(tabs);
		tabBox.addView(tabCard);
		container.addView(tabBox);
		tabLayout = tabs;

		View divider = new View(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));
		divider.setBackgroundColor(Color.parseColor("#dddddd"));
		container.addView(divider);

		LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		final ViewPager pager = new ViewPager(this);
		pager.setLayoutParams(pagerParams);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return object == view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ItemListView2 v = pages.get(position);
				container.addView(v);
				return v;
			}
		});
		container.addView(pager);

		tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
	}

	public final LinearLayout wrapTabContent(TabItemView view) {
		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(view, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));
		return wrapper;
	}

	public final void updateTabSelected(TabLayout tabs) {
		int selected = tabs.getSelectedTabPosition();
		if (selected < 0)
			selected = 0;
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			if (tab == null)
				continue;
			TabItemView iv = findTabView(tab.getCustomView());
			if (iv == null)
				continue;
			iv.setTabSelected(i == selected);
		}
	}

	public static TabItemView findTabView(View root) {
		if (root == null)
			return null;
		if (root instanceof TabItemView) {
			return (TabItemView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TabItemView found = findTabView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	public final void updateTabState() {
		boolean recommendSelected = currentTab == 0;
		boolean personalSelected = currentTab == 1;

		setTabBackground(recommendTab, recommendSelected);
		recommendIcon.setImageResource(recommendSelected ? R.drawable.ic_tab_recommend_red : R.drawable.ic_tab_recommend);
		recommendLabel.setTextColor(Color.parseColor(recommendSelected ? "#FE7021" : "#2D2D2D"));
		recommendLabel.setTypeface(null, recommendSelected ? Typeface.BOLD : Typeface.NORMAL);

		setTabBackground(personalTab, personalSelected);
		personalIcon.setImageResource(personalSelected ? R.drawable.ic_tab_personal_red : R.drawable.ic_tab_personal);
		personalLabel.setTextColor(Color.parseColor(personalSelected ? "#FE7021" : "#2D2D2D"));
		personalLabel.setTypeface(null, personalSelected ? Typeface.BOLD : Typeface.NORMAL);

		recommendPanel.setVisibility(recommendSelected ? View.VISIBLE : View.GONE);
		personalPanel.setVisibility(personalSelected ? View.VISIBLE : View.GONE);

		if (personalSelected) {
			InfoManager.BadgeCounts panel = getBadgeCounts();
			int personalUnread = panel.getSearchSubscribe();
			pauseTracking();
			if (personalUnread > 0) {
				SubscribeStaleNotifier.sendStaleBroadcast(this);
			}
			if (!initialLoaded) {
				reloadSubscriptions();
			}
			// 个人订阅tab激活时，处理push携带的subscribe extras
			if (StringUtils.isNotEmpty(chainEhid)) {
				final String ehid = chainEhid;
				final String fromType = chainFromType;
				chainEhid = null;
				chainFromType = null;
				Intent intent = getIntent();
				final String conditionKey = intent.getStringExtra("push_subscribe_condition_id");
				final String nmsgId = intent.getStringExtra("nmsg_id");
				final int nmsgType = intent.getIntExtra("nmsg_type", 0);
				new Handler().postDelayed(() -> openItemDetail(ehid, conditionKey, nmsgId, nmsgType, fromType), 450);
			} else {
				handlePushExtras();
			}
		}

		updateCountBadge();
	}

	public void reloadSubscriptions() {
		if (subscriptionList == null || loading)
			return;
		initialLoaded = false;
		subscriptions.clear();
		hasMore = false;
		lastConditionKey = null;
		setLimitBannerVisibility(false);
		subscriptionList.removeAllViews();
		loadSubscriptions("");
	}

	public void refreshTabViews() {
		for (ItemListView2 page : pages) {
			page.reload();
		}
	}

	public static void setTabBackground(View view, boolean selected) {
		GradientDrawable bg;
		if (selected) {
			bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#F1F2F6")});
		} else {
			bg = new GradientDrawable();
			bg.setColor(Color.parseColor("#E0E0E0"));
		}
		view.setBackground(bg);
	}

	public final LinearLayout createTabButton(final int index) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		int pad = dpToPx(6);
		layout.setPadding(dpToPx(4), pad, dpToPx(4), pad);

		ImageView icon = new ImageView(this);
		layout.addView(icon, new LinearLayout.LayoutParams(dpToPx(22), dpToPx(22)));

		TextView label = new TextView(this);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParams.leftMargin = dpToPx(4);
		label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
		layout.addView(label, labelParams);

		View badge = new View(this);
		LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(dpToPx(6), dpToPx(6));
		badgeParams.leftMargin = dpToPx(4);
		badge.setBackgroundResource(R.drawable.intel_badge_dot);
		badge.setVisibility(View.GONE);
		layout.addView(badge, badgeParams);

		if (index == 0) {
			recommendIcon = icon;
			recommendLabel = label;
			recommendBadge = badge;
			label.setText(R.string.intel_tab_recommend);
		} else {
			personalIcon = icon;
			personalLabel = label;
			personalBadge = badge;
			label.setText(R.string.intel_tab_personal);
		}

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
				if (index == 1) {
					shareTab("個人訂閱", "個人訂閱");
				} else {
					shareTab("智能推薦", titleForTab(getSelectedTabTag()));
				}
			}
		});

		return layout;
	}

	public final void shareTab(String versionId, String layer) {
		if (StringUtils.isEmpty(versionId) || StringUtils.isEmpty(layer))
			return;
		dispatchTracker(createEventBuilder("zennotia_subscribe_list").toEvent(layer, versionId, getMemberTrackingParams()));
	}

	public final void handlePushExtras() {
		if (getIntent() != null && getIntent().hasExtra("nmsg_type")) {
			int notiType = getIntent().getIntExtra("nmsg_type", 0);
			if (notiType == 31 || notiType == 32) {
				String conditionId = getIntent().getStringExtra("push_subscribe_condition_id");
				if (!StringUtils.isEmpty(conditionId)) {
					ConditionTracker.markConditionRead(this, conditionId);
				}
			}
		}
	}

	public final void openItemDetail(String hid, String conditionId, String nmsgId, int nmsgType, String fromType) {
		if (isFinishing())
			return;
		Intent intent = ItemDetailActivity.createLaunchBuilder(this, "S")
				.setHid(hid)
				.setSource("subscribeConditionNotify")
				.build();
		if (nmsgId != null) {
			intent.putExtra("nmsg_id", nmsgId);
		}
		intent.putExtra("nmsg_type", nmsgType);
		if (conditionId != null) {
			intent.putExtra("push_subscribe_condition_id", conditionId);
		}
		if (StringUtils.isNotEmpty(fromType)) {
			intent.putExtra("fromType", fromType);
		}
		startActivityForResult(intent, 3);
	}

	public void updateBadges(InfoManager.BadgeCounts unread, int unreadTotal, Integer personalTotal) {
		if (recommendBadge != null) {
			recommendBadge.setVisibility(unreadTotal > 0 ? View.VISIBLE : View.GONE);
			if (personalBadge != null) {
				int personal = personalTotal != null ? personalTotal : getBadgeCounts().getSearchSubscribe();
				personalBadge.setVisibility(personal > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	public final void updateCountBadge() {
		if (personalBadge == null)
			return;
		InfoManager.BadgeCounts unread = getBadgeCounts();
		int count = unread.getSearchSubscribe();
		personalBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public final void exitEmptyView() {
		if (emptyView == null || scrollView == null)
			return;
		boolean empty = subscriptions.isEmpty();
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		scrollView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	public final void setLimitBannerVisibility(boolean visible) {
		if (limitBanner != null) {
			limitBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public final View createSubscriptionRow(final SubscribeConditionModels.Subscription Subscription) {
		final View row = getLayoutInflater().inflate(R.layout.item_subscription_condition, subscriptionList, false);
		row.setTag(Subscription.getConditionKey());
		TextView city = row.findViewById(R.id.item_subscription_region_city);
		TextView region = row.findViewById(R.id.item_subscription_region);
		View unread = row.findViewById(R.id.item_subscription_unread);
		TextView condition = row.findViewById(2131363355);
		TextView del = row.findViewById(2131363356);
		TextView count = row.findViewById(2131363359);
		View detail = row.findViewById(2131363357);

		bindLocationText(city, region, Subscription.getCity(), Subscription.getZipcode());
		condition.setText(StringUtils.defaultString(Subscription.getCondition()));
		unread.setVisibility(Boolean.TRUE.equals(Subscription.getRead()) ? View.GONE : View.VISIBLE);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRepeatTap())
					return;
				showCancelConfirm(Subscription, row);
			}
		});

		View.OnClickListener detailClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRepeatTap())
					return;
				startActivityForResult(
					SubscribeConditionItemListActivity.newIntent(
						IntelActivity.this,
						Subscription.getConditionKey(),
						String.format("%s %s %s", Subscription.getCity(), Subscription.getZipcode(), Subscription.getCondition())),
					2);
			}
		};
		count.setOnClickListener(detailClick);
		detail.setOnClickListener(detailClick);
		return row;
	}

	public final void showCancelConfirm(final SubscribeConditionModels.Subscription Subscription, final View row) {
		final int confirmColor = Color.parseColor("#0075F9");
		AlertDialog alert = ViewUtils.createMessageDialog(this, getString(R.string.app_hint_msg_confirm_del_subscription))
				.setNegativeButton(R.string.app_hint_msg_no, null)
				.setPositiveButton(R.string.app_hint_msg_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isFinishing())
							return;
						cancelSubscription(Subscription, row);
					}
				})
				.create();
		ViewUtils.styleDialogButtons(this, alert, confirmColor, null, confirmColor, null, false);
		alert.show();
	}

	public final void cancelSubscription(final SubscribeConditionModels.Subscription Subscription, final View row) {
		if (isRepeatTap())
			return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("conditionKey", Subscription.getConditionKey());
		showProgress();
		new ApiRequest(new ApiRequest.ApiRequestCallback() {
			@Override
			public Context getContext() {
				return IntelActivity.this;
			}

			@Override
			public void onRequestSuccess(ApiResponse result) {
				dismissProgress();
				if (isFinishing())
					return;
				boolean ok = false;
				String error = "";
				try {
					String json = result.getJsonData();
					if (StringUtils.isEmpty(json)) {
						showSimpleMessage(getString(R.string.app_net_server_not_respond));
						return;
					}
					JsonObject obj = new JsonParser().parse(json).getAsJsonObject();
					if (obj.has("result") && !obj.get("result").isJsonNull()) {
						ok = obj.get("result").getAsBoolean();
					}
					if (obj.has("message") && !obj.get("message").isJsonNull()) {
						error = obj.get("message").getAsString();
					}
					if (StringUtils.isEmpty(error)) {
						error = StringUtils.isNotEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.app_net_server_not_respond);
					}

					if (ok) {
						showError(2131231447, error);
					} else {
						showSimpleMessage(error);
					}

					if (ok) {
						callShareSubscribe(IntelActivity.this);
						getSubscriptions(IntelActivity.this).remove(Subscription);
						getSubscriptionContainer(IntelActivity.this).removeView(row);
						setLimitBannerFlag(IntelActivity.this, false);
						updateEmptyState(IntelActivity.this);
						updateBadge(IntelActivity.this);
						SubscribeStaleNotifier.sendStaleBroadcast(IntelActivity.this);
					}
				} catch (Exception e) {
					showSimpleMessage(getString(R.string.app_net_server_not_respond));
				}
			}

			@Override
			public void onRequestFailed(ApiResponse result) {
				dismissProgress();
				if (isFinishing())
					return;
				String error = StringUtils.isNotEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.app_net_server_not_respond);
				showSimpleMessage(error);
			}
		}, "subscribe.condition.cancel", params).execute();
	}

	public final void loadSubscriptions(final String lastConditionKey) {
		boolean fromRefresh = lastConditionKey == null || lastConditionKey.isEmpty();
		if (loading)
			return;
		loading = true;
		if (fromRefresh) {
			showProgress();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("lastConditionKey", lastConditionKey == null ? "" : lastConditionKey);

		new ApiRequest(new ApiRequest.ApiRequestCallback() {
			@Override
			public Context getContext() {
				return IntelActivity.this;
			}

			@Override
			public void onRequestSuccess(ApiResponse result) {
				if (isFinishing())
					return;
				handleSubscribeList(result, lastConditionKey);
			}

			@Override
			public void onRequestFailed(ApiResponse result) {
				if (isFinishing())
					return;
				loading = false;
				if (lastConditionKey == null || lastConditionKey.isEmpty()) {
					dismissProgress();
				}
				String error = StringUtils.isNotEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.app_net_server_not_respond);
				showSimpleMessage(error);
				updateEmptyState(IntelActivity.this);
				updateBadge(IntelActivity.this);
			}
		}, "subscribe.condition.list", params).execute();
	}

	public final void handleSubscribeList(ApiResponse result, String lastConditionKey) {
		if (isFinishing())
			return;
		try {
			String json = result.getJsonData();
			if (StringUtils.isEmpty(json)) {
				showListError(getString(R.string.app_net_server_not_respond));
				return;
			}
			Gson gson = new Gson();
			SubscribeConditionModels.ListResponse response = gson.fromJson(json, SubscribeConditionModels.ListResponse.class);
			if (response == null) {
				showListError(getString(R.string.app_net_server_not_respond));
				return;
			}
			if (!response.isResult()) {
				showListError(StringUtils.isNotEmpty(response.getMessage()) ? response.getMessage() : getString(R.string.app_net_server_not_respond));
				return;
			}
			List<SubscribeConditionModels.Subscription> list = response.getSubscriptionList();
			if (list == null) {
				list = Collections.emptyList();
			}
			boolean isFirstPage = lastConditionKey == null || lastConditionKey.isEmpty();
			if (isFirstPage) {
				handleLimitFlag(response);
			}
			if (lastConditionKey == null || lastConditionKey.isEmpty()) {
				subscriptions.clear();
				subscriptionList.removeAllViews();
			}
			Set<String> existingKeys = new HashSet<>();
			for (SubscribeConditionModels.Subscription Subscription : subscriptions) {
				String key = Subscription.getConditionKey();
				if (StringUtils.isNotEmpty(key)) {
					existingKeys.add(key);
				}
			}
			List<SubscribeConditionModels.Subscription> filteredList = new ArrayList<>();
			for (SubscribeConditionModels.Subscription Subscription : list) {
				String key = Subscription.getConditionKey();
				if (StringUtils.isNotEmpty(key) && existingKeys.contains(key)) {
					continue;
				}
				if (StringUtils.isNotEmpty(key)) {
					existingKeys.add(key);
				}
				filteredList.add(Subscription);
			}
			for (SubscribeConditionModels.Subscription Subscription : filteredList) {
				subscriptions.add(Subscription);
				subscriptionList.addView(createSubscriptionRow(Subscription));
			}
			if (list.isEmpty()) {
				hasMore = false;
				this.lastConditionKey = null;
				loading = false;
				if (isFirstPage) {
					dismissProgress();
					initialLoaded = true;
				}
				exitEmptyView();
				updateCountBadge();
				return;
			}
			if (filteredList.isEmpty()) {
				hasMore = false;
				this.lastConditionKey = null;
				loading = false;
				if (isFirstPage) {
					dismissProgress();
					initialLoaded = true;
				}
				exitEmptyView();
				updateCountBadge();
				return;
			}
			String newLastKey = filteredList.get(filteredList.size() - 1).getConditionKey();
			if (StringUtils.isEmpty(newLastKey) || StringUtils.equals(newLastKey, lastConditionKey)) {
				hasMore = false;
				this.lastConditionKey = null;
			} else {
				hasMore = true;
				this.lastConditionKey = newLastKey;
			}
			loading = false;
			if (isFirstPage) {
				dismissProgress();
				initialLoaded = true;
			}
			exitEmptyView();
			updateCountBadge();
		} catch (Exception e) {
			LOG2.warn(e.getMessage());
			showListError(getString(R.string.app_net_server_not_respond));
		}
	}

	public final void showListError(String message) {
		loading = false;
		dismissProgress();
		showSimpleMessage(message);
		exitEmptyView();
		updateCountBadge();
	}

	public final void loadMoreIfNeeded() {
		if (scrollView == null || subscriptionList == null || loading || !hasMore || StringUtils.isEmpty(lastConditionKey))
			return;
		View child = scrollView.getChildAt(0);
		if (child == null)
			return;
		int scrollY = scrollView.getScrollY();
		int height = scrollView.getHeight();
		int offset = child.getHeight();
		if (offset <= 0 || height <= 0)
			return;
		if (offset <= height + dpToPx(4) && scrollY < dpToPx(1))
			return;
		if (scrollY + height >= offset - dpToPx(120)) {
			loadSubscriptions(lastConditionKey);
		}
	}

	public final void handleLimitFlag(SubscribeConditionModels.ListResponse response) {
		setLimitBannerVisibility(Boolean.TRUE.equals(response.getIsLimit()));
	}

	public final void shareSubscribe() {
		dispatchTracker(createEventBuilder("zennotia_item_subscribe")
			.toEvent("好屋來找你-個人訂閱", "subscribe_cancel", getMemberTrackingParams()));
	}

	/**
	 * A message with its icon (drawable id) and an OK button.
	 */
	public void showError(int iconRes, String message) {
		if (isFinishing()) {
			return;
		}
		AlertDialog dialog = ViewUtils.createMessageDialog(this, message)
				.setIcon(iconRes)
				.setPositiveButton("確定", null)
				.create();
		ViewUtils.showDialog(this, dialog);
		dialog.show();
	}

	public final ViewGroup createListContainer() {
		ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.intel_personal_list, contentFrame, false);
		scrollView = root.findViewById(R.id.scroll_view);
		limitBanner = root.findViewById(R.id.limit_banner);
		subscriptionList = root.findViewById(R.id.subscription_list);
		emptyView = root.findViewById(R.id.empty_view);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				loadMoreIfNeeded();
			}
		});
		return root;
	}

	public final void updateSubscribeHeader() {
		if (recommendTab == null) {
			return;
		}
		if (currentTab == 1) {
			shareTab("個人訂閱", "個人訂閱");
		} else {
			shareTab("智能推薦", titleForTab(getSelectedTabTag()));
		}
	}

	public final String titleForTab(String tag) {
		if (priceCutTag.equals(tag)) {
			return "降價通知";
		}
		if (newItemTag.equals(tag)) {
			return "新屋快報";
		}
		if (itemTag.equals(tag)) {
			return "推薦好屋";
		}
		return "降價通知";
	}

	public final String getSelectedTabTag() {
		if (tabLayout == null)
			return priceCutTag;
		int index = tabLayout.getSelectedTabPosition();
		if (index < 0)
			index = 0;
		TabLayout.Tab tab = tabLayout.getTabAt(index);
		return tab != null ? (String) tab.getTag() : null;
	}

	public void flushPendingShare() {
		if (pendingTime != null && pendingHid != null) {
			String status = DateTimeFormatUtil.formatTimeAgo(pendingTime);
			pages.get(pendingIndex).updateStatus(pendingHid, status);

			pendingHid = null;
			pendingTime = null;
		}
	}

	public void loadRecommendPage(ItemListView2 view, int page) {
		int type = view.getType();

		String task = null;
		if (type == ItemListView2.TYPE_MODE_1) {
			task = "recom.item.list";
		} else if (type == ItemListView2.TYPE_MODE_2) {
			task = "recom.new.item.list";
		} else if (type == ItemListView2.TYPE_MODE_3) {
			task = "recom.item.price.list";
		}

		Map<String, String> nvpair = new LinkedHashMap<String, String>();
		nvpair.put("page", String.valueOf(page));
		if (hisid != null) {
			nvpair.put("hisid", hisid);
		}

		Map<String, Object> stateData = new LinkedHashMap<String, Object>();
		stateData.put("view", view);
		new ApiRequest(new ApiRequest.ApiCallback(IntelActivity.this) {
			@Override
			public void onRequestSuccess(ApiResponse result) {
				onItemLoaded(result);
			}

			@Override
			public void onRequestFailed(ApiResponse result) {
				onItemLoadFailed(result);
			}
		}, task, nvpair, stateData).start();
	}

	public void onItemLoadFailed(ApiResponse result) {
		showToast(getString(R.string.host_down));
		dismissProgress();

		Map<String, Object> stateData = (Map<String, Object>)result.getStateData();
		ItemListView2 view = (ItemListView2)stateData.get("view");
		if (view != null) {
			view.finishRefresh();
		}
	}

	public void onItemLoaded(ApiResponse result) {
		ItemListView2 view = null;
		try {
			if (result.scOk()) {
				Map<String, Object> stateData = (Map<String, Object>)result.getStateData();
				view = (ItemListView2)stateData.get("view");
				String json = result.getJsonData();

				Gson g = new Gson();
				List<ItemSearchResult> data = (List<ItemSearchResult>)g.fromJson(json, new TypeToken<List<ItemSearchResult>>() {}.getType());
				int cnt = view.appendSearchResults(data);
				if (cnt == 0) {
					view.clearRefreshListener();
				} else {
					view.nextPage();
				}
			} else {
				showToast(getString(R.string.host_down));
			}
		} catch (Exception e) {
			LOG2.error("", e);
		} finally {
			dismissProgress();
			if (view != null) {
				view.finishRefresh();
			}
		}
	}

	public static void refreshHeaderTitle(IntelActivity activity) {
		activity.updateSubscribeHeader();
	}

	// 刷新个人订阅未读badge
	public static void updateBadge(IntelActivity activity) {
		activity.updateCountBadge();
	}

	public static boolean setNeedsRefresh(IntelActivity activity, boolean needsRefresh) {
		activity.needsRefresh = needsRefresh;
		return needsRefresh;
	}

	public static void showCancelConfirm(IntelActivity activity, SubscribeConditionModels.Subscription Subscription, View row) {
		activity.showCancelConfirm(Subscription, row);
	}

	public static void cancelSubscription(IntelActivity activity, SubscribeConditionModels.Subscription Subscription, View row) {
		activity.cancelSubscription(Subscription, row);
	}

	public static void callShareSubscribe(IntelActivity activity) {
		activity.shareSubscribe();
	}

	public static void setLimitBannerFlag(IntelActivity activity, boolean limit) {
		activity.setLimitBannerVisibility(limit);
	}

	public static void updateTabSelection(IntelActivity activity, TabLayout tabs) {
		activity.updateTabSelected(tabs);
	}

	public static Long setPendingHid(IntelActivity activity, Long hid) {
		activity.pendingHid = hid;
		return hid;
	}

	public static Long setPendingTime(IntelActivity activity, Long time) {
		activity.pendingTime = time;
		return time;
	}

	public static int setPendingIndex(IntelActivity activity, int index) {
		activity.pendingIndex = index;
		return index;
	}

	public static List<Integer> getTabTypes(IntelActivity activity) {
		return activity.tabTypes;
	}

	public static boolean isTabReady(IntelActivity activity) {
		return activity.tabReady;
	}

	public static boolean setTabReady(IntelActivity activity, boolean ready) {
		activity.tabReady = ready;
		return ready;
	}

	public static int getLoadingDepth(IntelActivity activity) {
		return activity.loadingDepth;
	}

	public static int getCurrentTab(IntelActivity activity) {
		return activity.currentTab;
	}

	public static void shareTab(IntelActivity activity, String versionId, String layer) {
		activity.shareTab(versionId, layer);
	}

	public static String getSelectedTabTag(IntelActivity activity) {
		return activity.getSelectedTabTag();
	}

	public static String getTabTitle(IntelActivity activity, String tag) {
		return activity.titleForTab(tag);
	}

	public static List<SubscribeConditionModels.Subscription> getSubscriptions(IntelActivity activity) {
		return activity.subscriptions;
	}

	public static LinearLayout getSubscriptionContainer(IntelActivity activity) {
		return activity.subscriptionList;
	}

	public static void loadMoreIfNeeded(IntelActivity activity) {
		activity.loadMoreIfNeeded();
	}

	public static void handleSubscribeList(IntelActivity activity, ApiResponse result, String lastKey) {
		activity.handleSubscribeList(result, lastKey);
	}

	public static boolean setLoading(IntelActivity activity, boolean loading) {
		activity.loading = loading;
		return loading;
	}

	public static void updateEmptyState(IntelActivity activity) {
		activity.exitEmptyView();
	}

	public static void bindLocationText(TextView cityView, TextView zipcodeView, String city, String zipcode) {
		if (cityView == null || zipcodeView == null)
			return;
		String cityText = StringUtils.defaultString(city).trim();
		String zipcodeText = StringUtils.defaultString(zipcode).trim();
		cityView.setText(cityText);
		zipcodeView.setText(zipcodeText);
		cityView.setVisibility(StringUtils.isNotEmpty(cityText) ? View.VISIBLE : View.GONE);
		zipcodeView.setVisibility(StringUtils.isNotEmpty(zipcodeText) ? View.VISIBLE : View.GONE);

		ViewGroup.MarginLayoutParams params = null;
		ViewGroup.LayoutParams layoutParams = zipcodeView.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			params = (ViewGroup.MarginLayoutParams) layoutParams;
		}
		if (params == null)
			return;

		// 4dp converted to pixels
		int spacing = (int) (zipcodeView.getResources().getDisplayMetrics().density * 4.0F + 0.5F);
		int targetStartMargin = StringUtils.isNotEmpty(cityText) ? spacing : 0;
		if (params.getMarginStart() != targetStartMargin) {
			params.setMarginStart(targetStartMargin);
			zipcodeView.setLayoutParams(params);
		}
	}
}
