/*
 * Shows a list of official notices fetched from the "official.notice.list" API task, with a
 * placeholder view when none exist. onCreate builds a vertical root (hidden toolbar, then a
 * content area holding the placeholder and the list), hides both content views and asks the list
 * to start loading. The list's load-more callback sends the request, and onRequestSuccess hands
 * the reply to parseNotices, which turns the JSON array into items and decides which content view
 * to show. The field page counts successful pages and caps further loading, and it is reset
 * whenever a new intent arrives.
 */
package com.zennotia.mobile.activity;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.NewsListView;
import com.zennotia.mobile.ui.ToolbarController;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends AppBaseActivity {
	public static final Logger log = LoggerFactory.getLogger(NewsActivity.class);
	public ToolbarController toolbar;
	public NewsListView noticeList;
	/**
	 * Number of non-empty pages received so far; onLoadMore compares page * pageSize against 20
	 * before requesting more.
	 */
	public long page = 0;
	public long pageSize = 20;
	/**
	 * Source of view ids for dynamically created views; each use post-increments it.
	 */
	public int nextViewId = 1;
	public RelativeLayout emptyView;

	@Override
	public void onIntentReceived(Intent intent) {
		// Same reset path as onNewIntent.
		resetAndReload();
	}

	/**
	 * Hands the parsed items to the list's callback and returns how many were added, for logging.
	 */
	public int appendAndCount(NewsListView.LoadCallback loadCallback, List<NewsListView.NewsItem> dat) {
		loadCallback.addItems(dat);
		return dat.size();
	}

	public void finishOnDismiss() {
		log.debug("dis callback");
		finish();
	}

	/**
	 * Shows exactly one of the placeholder and the list. It returns early if initEmptyView has not
	 * yet run.
	 */
	public void showEmptyState(boolean show) {
		if (emptyView == null) return;
		if (show) {
			emptyView.setVisibility(View.VISIBLE);
			noticeList.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			noticeList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used in onCreate to hide both views until the first reply arrives and showEmptyState picks
	 * one.
	 */
	public void setContentHidden(boolean hidden) {
		int visibility = hidden ? View.GONE : View.VISIBLE;
		emptyView.setVisibility(visibility);
		noticeList.setVisibility(visibility);
	}

	/**
	 * The request carries no parameters. The load callback travels in the state data under the key
	 * "nwada", so parseNotices can read it back from the response. Results arrive through this
	 * activity's onRequestSuccess or onRequestFailed.
	 */
	public void requestNotices(final NewsListView.LoadCallback loadCallback) {
		showProgress();
		Map<String, Object> params = new HashMap<>();

		Map<String, Object> stateData = new HashMap<>();
		stateData.put("nwada", loadCallback);
		ApiRequest request = new ApiRequest(this, "official.notice.list", params, stateData);
		request.execute();
	}

	public void parseNotices(ApiResponse response) {
		Map<String,Object>       stateMap = (Map<String,Object>)response.getStateData();
		NewsListView.LoadCallback loadCallback = (NewsListView.LoadCallback)stateMap.get("nwada");

		try {
			DateFormat fmt  = new SimpleDateFormat("yyyy/MM/dd");
			List<NewsListView.NewsItem> newnews = new ArrayList<>();
			JSONArray       arr  = new JSONArray(response.getJsonData());
			JSONObject      obj;
			NewsListView.NewsItem item;
			for (int i=0, n=arr.length(); i<n; i++) {
				obj  = arr.getJSONObject(i);
				item = new NewsListView.NewsItem();
				item.setMessage(obj.getString("msg"));
				// "ts" is in seconds and Date takes milliseconds, so ts 1 becomes 1000 ms, then
				// formatted as yyyy/MM/dd.
				item.setDate(fmt.format(new Date(obj.getLong("ts") * 1000)));
				item.setHref(obj.getString("href"));
				newnews.add(item);
			}

			log.debug(">>>>>>>>>>> dat.size: " + newnews.size());

			// The placeholder appears only when this reply is empty and the list already holds
			// nothing. An empty reply after earlier pages leaves the list as it is.
			if (newnews.isEmpty() && loadCallback.getCount() == 0) {
				showEmptyState(true);
			}

			if (!newnews.isEmpty()) {
				showEmptyState(false);
				// page rises only for a non-empty reply. With pageSize 20, after the first page 1
				// * 20 >= 20, so onLoadMore stops requesting.
				page++;
				int addNum = appendAndCount(loadCallback, newnews);
				log.debug("addnum: " + addNum);
			}
		} catch (Exception e) {
			log.error("", e);
			if (loadCallback.getCount() == 0) {
				showEmptyState(true);
			}
		}
	}

	public void resetAndReload() {
		// page is reset before the null check, so it is cleared even when the list has not been
		// built yet.
		page = 0;
		if (noticeList == null) return;
		noticeList.reload(true);
	}

	public void enableLayoutTransition(ViewGroup target) {
		// Animates the visibility swaps between placeholder and list inside the target.
		LayoutTransition transition = new LayoutTransition();
		target.setLayoutTransition(transition);
	}

	public void initToolbar(ViewGroup target) {
		// The toolbar layout is inflated into the shared root, and the controller wraps that root.
		// The bar is then set to GONE, so its back handler only matters if something makes the bar
		// visible again.
		getLayoutInflater().inflate(R.layout.view_newbar, target);

		toolbar = new ToolbarController(target)
			.setTitle(getString(R.string.news))
			.setBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishOnDismiss();
				}
			});
		toolbar.setBarVisibility(View.GONE);
	}

	public void initEmptyView(ViewGroup target) {
		RelativeLayout emptyView = new RelativeLayout(this);

		RelativeLayout.LayoutParams emptyViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {
			{
				setMargins(24,  0, 24, 0);
			}
		};
		emptyView.setLayoutParams(emptyViewParams);
		this.emptyView = emptyView;
		target.addView(emptyView);

		int     titleColor = Color.parseColor("#666666");
		TextView titleView = new TextView(this);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleParams.setMargins(0,  24, 0, 24);
		titleView.setId(nextViewId++);
		titleView.setLayoutParams(titleParams);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Fixed placeholder text, centred both ways in the placeholder.
		titleView.setText("目前尚無官方快訊");
		titleView.setTextSize(24);
		titleView.setTextColor(titleColor);
		emptyView.addView(titleView);
	}

	public void initNoticeList(ViewGroup target) {
		NewsListView      newsListView = new NewsListView(this);
		newsListView.setBackgroundColor(Color.WHITE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		newsListView.setLayoutParams(params);
		newsListView.setHan(new NewsListView.Listener() {
				@Override
				public String[] getTags() {
					return null;
				}

				@Override
				public void onLoadMore(NewsListView.LoadCallback loadCallback) {
					log.debug("onLoa callback");
					// With page 0 this is 0 >= 20, false, so the first load goes through. After
					// one successful page it is 20 >= 20, true, so loading stops.
					if (page * pageSize >= 20) {
						log.debug("out of limit");
						return;
					}
					requestNotices(loadCallback);
				}

				@Override
				public void onItemClick(NewsListView.NewsItem newsItem) {
					// The item's link is logged and passed to openWebPage.
					String anchor = newsItem.link;
					log.debug(anchor);
					openWebPage(anchor);
				}
			}
		);

		target.addView(newsListView);
		noticeList = newsListView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root;
		root = new LinearLayout(this);
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.setOrientation(LinearLayout.VERTICAL);
		initToolbar(root);

		RelativeLayout content = new RelativeLayout(this);
		content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		enableLayoutTransition(content);
		root.addView(content);
		initEmptyView(content);
		initNoticeList(content);
		// Both content views stay hidden until parseNotices calls showEmptyState.
		setContentHidden(true);

		setContentView(root);
		// Starts the first load, which reaches onLoadMore and then requestNotices.
		noticeList.startLoading();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent before the list is reloaded.
		setIntent(intent);

		resetAndReload();
	}

	@Override
	public void onRequestFailed(ApiResponse response) {
		log.debug(response.getMessage());

		// The toast and progress dismissal are the only reactions here; the content views keep
		// their current visibility.
		Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
		dismissProgress();
	}

	@Override
	public void onRequestSuccess(ApiResponse response) {
		try {
			// Only the notice list task is parsed here. dismissProgress runs for every success response,
			// even when parsing throws.
			if (response.getTask().equals("official.notice.list")) {
				parseNotices(response);
			}
		} finally {
			dismissProgress();
		}
	}
}
