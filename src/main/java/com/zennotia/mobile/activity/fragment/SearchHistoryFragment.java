/*
 * Shows the saved search history for one object kind and reruns or edits a chosen search. History
 * pages come from the "item.search.his.new" API. handleHistoryLoaded parses each reply on a worker
 * thread and hands the items to handler, which prepends them on a head refresh or appends them and
 * advances pageIndex on a next-page load. Load paths end in finishLoading, which stops the list
 * and refresh spinners on the UI thread. Running an entry saves it, queries the sell or rent
 * search API chosen by objind and opens the result list with request code 2; on return, the form
 * is reopened or the head page reloads.
 */
package com.zennotia.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.RentItemListActivity;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.HistoryListView;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.ViewUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;

public class SearchHistoryFragment extends BaseFragment {
	public static final Logger LOG = LoggerFactory.getLogger(SearchHistoryFragment.class);

	/**
	 * "S" selects the sell search endpoint, result list and demand button; any other value uses
	 * the rent endpoint and list. The same value keys history, options and config in SrchMgr.
	 */
	public String objind = "S";
	public View rootView;
	public HistoryListView historyList;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Next page to request when appending; it starts at 1 and moves on only after a non-head page
	 * returns at least one item.
	 */
	public AtomicInteger pageIndex = new AtomicInteger(1);
	/**
	 * Replaced by calcPageSize in onCreateView, which never returns less than 20.
	 */
	public int pageSize = 20;
	/**
	 * Set after the first empty append, so the end-of-list message shows once, while showNoMore
	 * still runs on every empty append.
	 */
	public boolean noMoreData;
	public List<ItemSearchOption2> searchOptions;
	/**
	 * pageReady turns true only after the first load posted from onCreateView has run;
	 * hasPreloaded makes onVisibilityChanged schedule onFirstShown once.
	 */
	public boolean pageReady,hasPreloaded;
	/**
	 * Midnight of the day seen at the last isDayChanged call, in milliseconds; 0 means it has not
	 * been checked yet.
	 */
	public long lastLoadDate; 
	public ToolbarController searchToolbar;
	/**
	 * Counts first-page fetches so that repeated head refreshes are dropped; reloadHistory and
	 * refreshData reset it.
	 */
	public int loadCount;

	/**
	 * Receives parsed history from the worker thread in handleHistoryLoaded and applies it to
	 * historyList on this handler's looper. The items arrive as a JSON string under "hists" and
	 * the direction as "head".
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LOG.debug("handleMessage callback");
			super.handleMessage(msg);
			try {
				if (getActivity() == null || getActivity().isFinishing())
					return;
				Bundle bundle = msg.getData();
				String jsonArray = bundle.getString("hists");
				boolean head = bundle.getBoolean("head", false);
				final List<HistoryListView.HistoryItem> hists = new Gson().fromJson(jsonArray,
						new TypeToken<ArrayList<HistoryListView.HistoryItem>>() { }.getType());
				// prependItems and appendItems return how many items were added; a head refresh
				// never touches pageIndex or the no-more state.
				int itemCount = head ? historyList.prependItems(hists) : historyList.appendItems(hists);
				if (!head) {
					if (itemCount > 0)
						pageIndex.incrementAndGet();
					else {
						if (!noMoreData) {
							runIfVisible("已載入完畢！");
							noMoreData = true;
						}
						historyList.showNoMore();
					}
				}
			} finally {
				// Runs even if parsing throws, so the spinners are always turned off.
				finishLoading();
			}
		}
	};

	@Override
	public void onFirstShown() {
	}

	/**
	 * Stores the normalised condition JSON as a history entry for objind.
	 */
	public void saveCondition(String json) {
		Context context = getContext();
		new SrchMgr(context).saveHistory(objind, json);
	}

	/**
	 * Aims for two rows of 60dp cells across the screen, with a floor of 20. Example: 1080px wide
	 * at density 3 gives 180px cells, ceil(6)=6, doubled 12, so 20 is returned; 1440px at density
	 * 2 gives 12 cells, so 24.
	 */
	public int calcPageSize() {
		int screenWidth = ViewUtils.getScreenWidth(getActivity());
		float cellWidth = dpToPx(60f);
		int assumeCount = (int)Math.ceil(screenWidth / cellWidth);
		int count = assumeCount << 1;
		return count < 20 ? 20 : count;
	}

	public ItemSearchCondition buildCondition(Map<String, Set<String>> mapData) {
		return new SrchMgr(getActivity()).createCondition(objind, mapData);
	}

	@Override
	public void stopLoading() {
		if (isAdded())
			super.stopLoading();
	}

	/**
	 * Compares today's midnight with the one stored at the last call and stores the new one. The
	 * first call only records it and returns false; a later call returns true once the date has
	 * moved on.
	 */
	public boolean isDayChanged() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long today = cal.getTimeInMillis();
		if (lastLoadDate == 0) {
			lastLoadDate = today;
			return false;
		}
		boolean crossDay = today == lastLoadDate;
		lastLoadDate = today;
		return !crossDay;
	}

	@Override
	public int dpToPx(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}

	public void loadNextPage() {
		requestPage(false);
	}

	public void fetchHistory(int page, Boolean head) {
		// loadCount is incremented only for page 1 because of short-circuiting. The first page-1
		// fetch passes with loadCount 0, while any later page-1 head fetch is dropped until
		// loadCount is reset. A non-head page-1 fetch also counts, so it blocks a following head
		// fetch as well.
		if (page == 1 && loadCount++ > 0 && head) {
			LOG.debug("duplicate load, drop");
			historyList.stopLoading();
			return;
		}
		// Only a non-head first-page load turns on the swipe spinner.
		if (page == 1 && head == false)
			showRefreshing(true);
		final Map<String, String> params = new LinkedHashMap<>();
		params.put("objind", objind);
		params.put("page", String.valueOf(page));
		params.put("limit", String.valueOf(pageSize));
		// Carried through ApiRequest so handleHistoryLoaded knows whether to prepend or append.
		final Map<String, Object> stateData = new LinkedHashMap<>();
		stateData.put("head", head);
		new ApiRequest(new ApiRequest.ApiCallback(getActivity()) {
			@Override
			public void onRequestFailed(ApiResponse response) {
				SearchHistoryFragment.this.handleFailure(response);
			}

			@Override
			public void onRequestSuccess(ApiResponse response) {
				SearchHistoryFragment.this.handleHistoryLoaded(response);
			}
		}, "item.search.his.new", params, stateData).execute();
	}

	/**
	 * A head request always asks for page 1; an append asks for the current pageIndex.
	 */
	public void requestPage(boolean head) {
		if (head)
			fetchHistory(1, true);
		else
			fetchHistory(pageIndex.get(), false);
	}

	/**
	 * Resets the duplicate counter first, so this head fetch is never dropped.
	 */
	public void reloadHistory() {
		loadCount = 0;
		fetchHistory(1, true);
	}

	public List<ItemSearchOption2> loadSearchOptions(String objind) {
		Context context = getActivity();
		return new SrchMgr(context).loadOptions(objind);
	}

	/**
	 * UI work must run on the main thread. With no activity it posts to a new Handler on the
	 * current thread, and if that thread has no looper the exception is only logged.
	 */
	public void finishLoading() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				historyList.stopLoading();
				showRefreshing(false);
				stopLoading();
			}
		};
		final Activity activity = getActivity();
		if (activity == null) {
			try {
				final Handler handler = new Handler();
				handler.post(runnable);
			} catch (Exception ex) {
				LOG.warn(ex.getMessage());
			}
			return;
		}
		activity.runOnUiThread(runnable);
	}

	public void alterSearch(String json) {
		LOG.debug("onAlter callback");
		LOG.debug("data: " + json);

		// Normalises the entry's conditions against searchOptions before handing them to the
		// search form as "data".
		Map<String, Set<String>> mapData = SrchView.parseConditions(getActivity(), searchOptions, json);
		String newJson = new Gson().toJson(mapData);

		Intent intent = new Intent(getActivity(), SellSearchActivity3.class);
		intent.putExtra("data", newJson);
		startActivityForResult(intent, 2);
	}

	public void reopenSearchForm(Intent data) {
		String json = data.getStringExtra("data");
		Map<String, Set<String>> mapData = SrchView.parseConditions(getActivity(), searchOptions, json);
		String newJson = new Gson().toJson(mapData);

		Intent intent = new Intent(getActivity(), SellSearchActivity3.class);
		intent.putExtra("data", newJson);
		startActivityForResult(intent, 2);
	}

	/**
	 * Reports the API error message and stops the spinner on the UI thread, falling back to a new
	 * Handler when detached. It also runs for empty replies from handleHistoryLoaded and
	 * handleSearchResult.
	 */
	public void handleFailure(final ApiResponse response) {
		LOG.debug("onFailed callback");
		try {
			LOG.warn(String.format("err: %s", response.getMessage()));
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						runIfVisible(getResources().getString(R.string.api_exception));
						showRefreshing(false);
					} catch (Exception ex) {
						LOG.warn(ex.getMessage());
					}
				}
			};
			final Activity activity = getActivity();
			if (activity == null) {
				final Handler handler = new Handler();
				handler.post(runnable);
			} else
				activity.runOnUiThread(runnable);
		} catch (Exception ex) {
			LOG.warn(ex.getMessage());
		} finally {
			// Always runs, so the list loading state is cleared even when the message could not be
			// shown.
			finishLoading();
		}
	}

	public void handleHistoryLoaded(final ApiResponse response) {
		LOG.debug("onLoaded callback");
		// Parsing and applyOptions run off the UI thread; only the handler message touches
		// historyList.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || getActivity().isFinishing())
					return;
				try {
					final String json = response.getJsonData();
					if (response.empty()) {
						LOG.debug(String.format("incorrect data: %s", json));
						handleFailure(response);
						return;
					}
					// The Boolean stored by fetchHistory under "head".
					Boolean head = (Boolean)((Map)response.getStateData()).get("head");
					JsonObject item = new JsonParser().parse(json).getAsJsonObject();
					// A reply without "his" just ends loading and adds nothing, so pageIndex stays
					// where it was.
					if (!item.has("his")) {
						LOG.debug("no his data");
						finishLoading();
						return;
					}
					final List<HistoryListView.HistoryItem> hists = new Gson().fromJson(item.get("his"),
							new TypeToken<List<HistoryListView.HistoryItem>>() { }.getType());
					HistoryListView.applyOptions(getActivity(), searchOptions, hists);
					Bundle bundle = new Bundle();
					// The list is re-serialised because the Bundle carries it as a string;
					// handleMessage parses it back.
					bundle.putString("hists", new Gson().toJson(hists));
					bundle.putBoolean("head", head);
					final Message message = handler.obtainMessage();
					message.setData(bundle);
					handler.sendMessage(message);
				} catch (Exception ex) {
					LOG.warn(ex.getMessage());
					finishLoading();
				}
			}
		}).start();
	}

	/**
	 * Drops the search when detached. Otherwise the normalised conditions are saved to history and
	 * converted to a request map before the search API is called.
	 */
	public void doSearch(String json) {
		LOG.debug("onSearch callback");
		LOG.debug("data: " + json);

		final Activity activity = getActivity();
		if (activity == null) {
			LOG.warn("activity emtpy, drop");
			return;
		}

		final Map<String, Set<String>> mapData = SrchView.parseConditions(activity, searchOptions, json);
		final String newJson = new Gson().toJson(mapData);
		saveCondition(newJson);

		Map<String, Set<String>> mapNew = SrchView.toRequestMap(mapData);
		// Every rerun starts at page 1, with offset forced to 8.
		mapNew.put("page", new HashSet<>(Arrays.asList("1")));
		mapNew.put("offset", new HashSet<>(Arrays.asList("8")));

		ItemSearchCondition itemSearchCondition = buildCondition(mapNew);
		Map<String, Object> stateData = new TreeMap<>();
		stateData.put("itemSearchCondition", itemSearchCondition);
		stateData.put("cond", newJson);
		hideKeyboard();

		// "S" calls the sell recommendation search; anything else calls the rent search.
		new ApiRequest(new ApiRequest.ApiCallback(activity) {
			@Override
			public void onRequestFailed(ApiResponse response) {
				SearchHistoryFragment.this.handleFailure(response);
			}

			@Override
			public void onRequestSuccess(ApiResponse response) {
				SearchHistoryFragment.this.handleSearchResult(response);
			}
		}, objind.equals("S") ? "sellItem.search.recom" : "rentItem.search.new", itemSearchCondition, stateData).execute();
	}

	public void handleSearchResult(ApiResponse response) {
		try {
			final String json = response.getJsonData();
			if (response.empty()) {
				LOG.debug(String.format("incorrect data: %s", json));
				handleFailure(response);
				return;
			}
			final ItemSearchResult searchResult = new Gson().fromJson(json, ItemSearchResult.class);
			final Map<String, Object> stateData = (Map)response.getStateData();
			final ItemSearchCondition itemSearchCondition = (ItemSearchCondition)stateData.get("itemSearchCondition");
			final String cond = (String)stateData.get("cond");
			// Records the condition's unique id in the SrchMgr config for objind before the result
			// list opens.
			final String key = itemSearchCondition.getUniqueId();
			updateConditionHistory(key);

			final Intent intent;
			if (objind.equals("S"))
				intent = SellItemListActivity3.createLaunchIntent(getActivity(), objind, searchResult, itemSearchCondition, cond, false);
			else {
				// The rent branch substitutes an empty result for null so getNumFound can be read;
				// the sell branch passes the result as it came.
				final ItemSearchResult tmpSearchResult = searchResult != null ? searchResult : new ItemSearchResult();
				intent = new Intent();
				intent.putExtra("objind", objind);
				intent.putExtra("total", String.valueOf(tmpSearchResult.getNumFound()));
				intent.putExtra("itemSearchResult", tmpSearchResult);
				intent.putExtra("itemSearchCondition", itemSearchCondition);
				intent.putExtra("cond", cond);
				// In this branch objind is never "S", so the target is always the rent result list.
				intent.setClass(getActivity(), objind.equals("S") ? SellItemListActivity3.class : RentItemListActivity.class);
			}
			// Request code 2 routes the return to onActivityResult.
			startActivityForResult(intent, 2);
		} finally {
			stopLoading();
		}
	}

	/**
	 * Runs from onCreate, when historyList may still be null; in that case only the options are
	 * loaded. Once the list exists, a day change clears it and reloads from page 1, otherwise it
	 * reloads only if the list is empty.
	 */
	public void refreshData() {
		loadCount = 0;
		searchOptions = loadSearchOptions(objind);
		if (historyList != null) {
			historyList.resetState();
			if (isDayChanged()) {
				LOG.debug("cross data, reload");
				pageIndex.set(1);
				historyList.clear();
				loadNextPage();
			} else {
				if (historyList.isEmpty()) {
					pageIndex.set(1);
					loadNextPage();
				}
			}
		}
	}

	public void updateConditionHistory(String key) {
		Context context = getActivity();
		new SrchMgr(context).saveConfig(objind, key);
	}

	/**
	 * 8 and 4 are View.GONE and View.INVISIBLE, so the back and right-hand controls are hidden.
	 */
	public void setupToolbar(ViewGroup parent) {
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.add_title_layout, parent);
		searchToolbar = new ToolbarController(parent).setTitle("搜尋歷史紀錄").setBackVisibility(8);
		searchToolbar.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		searchToolbar.setRightVisibility(4);

		// Only the sell kind gets the demand button, which opens IntelActivity with this objind
		// and type 15.
		if (objind.equals("S")) {
			searchToolbar.setIconWithPressed(R.drawable.demand, null).setNextListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("onClick callback");
					Intent intent = new Intent(getActivity(), IntelActivity.class);
					intent.putExtra("objind", String.valueOf(objind));
					intent.putExtra("type", 15);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * The list listener routes detail, search, edit and load requests back into this fragment.
	 */
	public void setupHistoryList(ViewGroup parent) {
		ViewGroup.LayoutParams lpMm = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		historyList = new HistoryListView(getActivity(), new HistoryListView.HistoryListListener() {
			@Override
			public void onItemDetail(String address) {
				showAlert(AnalyticsEvents.sellSearchHistoryDetail);
			}

			@Override
			public void onItemSearch(String json) {
				doSearch(json);
			}

			@Override
			public void onItemAlter(String json) {
				alterSearch(json);
			}

			@Override
			public List<ItemSearchOption2> getSearchOptions() {
				return searchOptions;
			}

			@Override
			public void onLoadRequest(boolean head) {
				requestPage(head);
			}
		});
		historyList.setLayoutParams(lpMm);
		historyList.setPullToUpRefreshEnable(true);

		refreshLayout = new SwipeRefreshLayout(getContext());
		// Disabled so its own pull gesture never fires; it serves only as the spinner driven by
		// showRefreshing, while the list handles pull to load.
		refreshLayout.setEnabled(false);
		refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		parent.addView(refreshLayout);
		refreshLayout.addView(historyList);
	}

	/**
	 * Posts to the layout's queue; before setupHistoryList runs, refreshLayout is null, and the
	 * exception is logged and ignored.
	 */
	public void showRefreshing(final boolean refreshing) {
		try {
			refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(refreshing);
				}
			});
		} catch (Exception ex) {
			LOG.warn(ex.getMessage());
		}
	}

	@Override
	public void onPageSelected(int position) {
		LOG.debug(String.format("onPageSelected callback: %d", position));
		// Until the first load posted from onCreateView has run, page selection does nothing,
		// avoiding a second page-1 fetch.
		if (!pageReady) {
			LOG.debug("yield to onCreateView load, drop");
			return;
		}
		historyList.resetState();
		reloadHistory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 is used by the search form and by both result lists. A "back2form" reply reopens
		// the form with the returned conditions; anything else, including a null intent, reloads
		// the head page.
		if (requestCode == 2) {
			if (data != null && data.getBooleanExtra("back2form", false))
				reopenSearchForm(data);
			else
				reloadHistory();
		}
	}

	@Override
	public void hideKeyboard() {
		if (isAdded())
			super.hideKeyboard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate callback");
		super.onCreate(savedInstanceState);
		refreshData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("onCreateView callback");
		// The built view is kept and returned again, so the list and its loaded pages survive view
		// recreation.
		if (rootView != null)
			return rootView;
		pageSize = calcPageSize();
		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);

		setupToolbar(layout);
		adjustLayout(layout);

		ViewGroup.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final LinearLayout behind = new LinearLayout(getActivity());
		behind.setLayoutParams(lp2);
		behind.setBackgroundColor(Color.parseColor("#F2F2F2"));
		layout.addView(behind);
		setupHistoryList(behind);

		rootView = layout;
		// Posted so the first load runs after the view is attached, and pageReady is only set
		// after it is issued.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				loadNextPage();
				pageReady = true;
			}
		});
		return rootView;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// Only the first time the fragment becomes visible, the base onFirstShown runs 100ms
		// later, bypassing this class's empty override.
		if (visible && !hasPreloaded) {
			hasPreloaded = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SearchHistoryFragment.super.onFirstShown();
				}
			}, 100L);
		}
	}
}
