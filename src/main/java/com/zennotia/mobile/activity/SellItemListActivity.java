/*
 * Shows a paged, sortable list of sale or rental property items, started either from extras that
 * carry a first batch of results or from a deep-link URI whose query is sent as a base64 "web"
 * condition. Scrolling near the end of the ListView sets loadPending, and the next idle scroll
 * state calls loadNextPageIfNeeded. That writes page and offset into searchCondition and sends an
 * ApiRequest, and onRequestSuccess appends the parsed items, advances pageNumber and removes the
 * loading footer once totalCount is reached. The activity's items list is the same list the
 * ItemAdapter wraps, so adapter adds and clears change both. Sort taps pick a SortType, reuse or
 * clone a per-type condition from conditionCache, reset paging to page 1 and refetch.
 */
package com.zennotia.mobile.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.manager.SearchHistoryStore;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.ToolbarController;
import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class SellItemListActivity extends AppBaseActivity {


	public String className = SellItemListActivity.class.getName();

	/**
	 * "S" selects the sell layout, sort key and detail screen; any other value takes the rent
	 * path, and the deep-link path sets "R".
	 */
	public String objInd = "";


	/**
	 * Handed to ItemAdapter as its backing list, so ArrayAdapter.addAll and clear on the adapter
	 * also change this list, which loadNextPageIfNeeded counts.
	 */
	public List<Item> items = new ArrayList<Item>();

	/**
	 * Starts at 2 because the non-deep-link path begins with items already taken from the extras,
	 * so the first scroll request asks for page 2. The deep-link path and applySort reset it to 1,
	 * and onRequestSuccess increments it after each non-empty page.
	 */
	public Integer pageNumber = 2;
	/**
	 * Sent as the "offset" value of each request and compared with totalCount in onCreate to
	 * decide whether a second page can exist.
	 */
	public Integer pageSize = 8;
	public Long totalCount = Long.valueOf(0);
	public boolean endReached;

	public DisplayImageOptions displayOptions;
	public ItemAdapter adapter;
	public ListView listView;
	public LinearLayout footerView;

	public Toast toast;
	public String sortParamKey;


	public ItemSearchCondition searchCondition;
	/**
	 * One condition per SortType, so switching back to an earlier sort reuses that condition with
	 * its own unique id instead of cloning again.
	 */
	public HashMap<SortType, ItemSearchCondition> conditionCache; // 記錄被其他排序查詢時的條件
	public final SortType defaultSortType = SortType.ScoreDesc;
	public SortType currentSortType  = defaultSortType;

	/**
	 * Set by onScroll near the bottom and consumed on the next idle scroll state, so a page is
	 * requested only once the fling stops.
	 */
	public boolean loadPending = false;


	/**
	 * Set just before a load is triggered and cleared in both request callbacks; while true,
	 * onScroll does not queue another load.
	 */
	public boolean loading = false;

	/* Deep Link  */
	public String queryString;

	public Boolean deepLink;


	public AdapterView.OnItemClickListener itemClickListener =  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A position outside items makes items.get throw, and the catch below turns that into
			// a toast instead of a crash. Tapping the footer row, at position items.size(), is one
			// such case.
			if(isRepeatTap()) {
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			try {

				bundle.putString("hid", items.get(position).getHid().toString());
				bundle.putString("objind", objInd);

				intent.putExtras(bundle);
				// 個別頁面傳值
				if(objInd.equals("S")) {
					startActivity(new Intent(SellItemListActivity.this, SellItemDetailActivity3.class).putExtras(bundle));
				} else {
					startActivity(new Intent(SellItemListActivity.this, RentItemDetailActivity3.class).putExtras(bundle));
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				Toast.makeText(ZennotiaApplication.getInstance(), "物件發生點小問題 無法開啟物件", Toast.LENGTH_SHORT).show();
			}

		}
	};

	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The order matters: loading is raised before the check, and loadPending is cleared
			// afterwards, so onScroll calls made during this pass cannot queue a second load.
			if(scrollState == SCROLL_STATE_IDLE && loadPending) {
				loading = true;
				checkLoadMore(SellItemListActivity.this);
				loadPending = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 接近清單底部時標記待載入，等滑動停止後再載入下一頁
			if (!endReached && (firstVisibleItem + visibleItemCount == totalItemCount || firstVisibleItem + visibleItemCount + 6 >= totalItemCount)) {

				// The first half of the test above is covered by the second, so a load is flagged
				// whenever the last visible row is within 6 of the total. For example, first 10,
				// visible 5 and total 20 gives 10+5+6 = 21 ≥ 20.
				if(totalItemCount > 0 && !loading) {
					loadPending = true;
				}
			}

		}
	};

	public ItemSearchCondition getSortCondition(SortType type)  {
		// On a cache miss the current searchCondition is cloned, given a fresh unique id and
		// stripped of its previous id, so each sort type keeps a separate condition object.
		ItemSearchCondition condition = conditionCache.get(type);
		if(condition == null){
			try {
				condition = (ItemSearchCondition) searchCondition.clone();
				// 給個新的uuid
				condition.setUniqueId(SearchHistoryStore.generateUuid());
				condition.setPrevUniqueId(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 設定排序條件
		List conditionList = new ArrayList();
		conditionList.add(type.apiOrder);
		conditionList.add(type.apiSort);

		// If clone threw above, condition is still null here.
		condition.getCondition().put("sort", conditionList);


		conditionCache.put(type, condition);
		return condition;
	}

	/**
	 * Builds on getSortCondition and adds "page" and "offset" as single string values. For
	 * example, page 1 with pageSize 8 gives page ["1"] and offset ["8"]. The returned object is
	 * the cached one, so these values stay in conditionCache.
	 */
	public ItemSearchCondition getPagedCondition(SortType type, Integer pageNumber)  {
		ItemSearchCondition condition = getSortCondition(type);

		List conditionList = new ArrayList();
		conditionList.add(pageNumber.toString());
		condition.getCondition().put("page", conditionList);

		List list = new ArrayList();
		list.add(pageSize.toString());
		condition.getCondition().put("offset", list);

		return condition;
	}

	/**
	 * Writes into searchCondition in place, which after a sort is the same object held in
	 * conditionCache. The "sort" entry already stored there is therefore kept.
	 */
	public final void requestPage(Integer pageNumber, Integer pageSize) {
		List conditionList = new ArrayList();
		conditionList.add(pageNumber.toString());
		searchCondition.getCondition().put("page", conditionList);

		List list = new ArrayList();
		list.add(pageSize.toString());
		searchCondition.getCondition().put("offset", list);
		// 分頁不需要排序

		fetchItems();
	}

	public void fetchItems() {
		LOG.debug("load callback");

		// A new sort can restart paging after the end was reached, so the loading footer is put
		// back and the flag cleared before the request goes out.
		if(endReached) {
			LOG.debug("load isEnd set false.... callback");
			endReached = false;
			listView.addFooterView(footerView);

		}
		// The activity is passed as the request's owner; the response handling shown here is in
		// onRequestSuccess and onRequestFailed.
		new ApiRequest(getSelf(), sortParamKey, searchCondition).execute();
	}

	/**
	 * Static hop used by the scroll listener to reach the instance method.
	 */
	public static void checkLoadMore(SellItemListActivity activity) {
		activity.loadNextPageIfNeeded();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.conditionCache = new HashMap<SortType, ItemSearchCondition>();
		this.currentSortType  = this.defaultSortType;

		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).build();

		Bundle bundle = getIntent().getExtras();

		LOG.debug(">>>> onCreate callback");

		// Check if launched by Deep Link
		deepLink = isDeepLinkEnabled();
		if(deepLink) {
			LOG.debug("deep link callback");
			Uri uri = getIntent().getData();


			LOG.debug("uri: " + uri.toString());
			// Group 1 picks sell or rent and group 2 is everything after the first "?" that
			// follows "sell_search/" or "rent_search/". For example, ".../sell_search/x?city=1"
			// yields objInd "S" and queryString "city=1".
			Matcher matcher = Pattern.compile("(sell|rent)_search/.+?\\?(.+?)$").matcher(uri.toString());

			// A deep link starts with an empty list, so the first request is page 1, and
			// onRequestSuccess then reads the total from it.
			pageNumber = 1;
			if(!matcher.find()) {
				// With no match the screen shows a toast and finishes after 3000 ms. The early
				// return skips setContentView and all list setup.
				showToast(getString(R.string.userTag_onlyOpenApp));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SellItemListActivity.this.finish();
					}
				}, 3000);
				return;
			} else {
				this.objInd = matcher.group(1).equals("sell") ? "S" : "R";
				this.queryString = matcher.group(2).trim();


				LOG.debug("objind: " + this.objInd + ", queryStr: " + this.queryString);
				// Deep links search through the web-params keys; the sort-key branches below are
				// skipped for deep links, so this value stays.
				this.sortParamKey = this.objInd.equals("S") ? "sellItem.search.web.params" : "rentItem.search.web.params";

				// 組裝 web condition
				searchCondition = new ItemSearchCondition();
				// The raw query string is sent UTF-8 encoded as base64 without line wraps, as the
				// only "web" value.
				searchCondition.getCondition().put("web", Arrays.asList(Base64.encodeToString(this.queryString.trim().getBytes(Charset.forName("utf-8")), Base64.NO_WRAP)));
			}

		} else {

			if (bundle != null) {
				this.objInd = bundle.getString("objind");
				LOG.debug(String.format("objind: %s", this.objInd));

				// The extras must carry "itemSearchCondition", "itemSearchResult" and a numeric
				// string under "total". Long.valueOf throws on a missing or non-numeric total.
				searchCondition = (ItemSearchCondition) bundle.getSerializable("itemSearchCondition");
				ItemSearchResult itemSearchResult = (ItemSearchResult) bundle.getSerializable("itemSearchResult");
				itemSearchResult.getItems();
				this.items = ((ItemSearchResult) bundle.getSerializable("itemSearchResult")).getItems();

				this.totalCount = Long.valueOf(bundle.getString("total"));
			}

		}

		LOG.debug("objind: " + this.objInd);

		// When extras are absent and no deep link matched, objInd is still "", so this selects the
		// rent layout and title.
		boolean isSell =  this.objInd.equals("S");

		setContentView(isSell  ? R.layout.activity_selllist : R.layout.activity_rentlist);

		String title = getString(isSell ? R.string.sell_caption_title : R.string.rent_caption_title);

		// sortKey
		if(this.objInd.equals("S")) {
			if(!deepLink) {
				this.sortParamKey = "sellItem.search.sort";
			}
		} else if(this.objInd.equals("R")) {
			if(!deepLink) {
				this.sortParamKey = "rentItem.search.sort";
			}
		}

		// 初始化
		ToolbarController toolbar = new ToolbarController(this).setBarVisibility(View.GONE).setTitle(title);
		if(! this.deepLink) {
			toolbar.setArrowImage(R.drawable.ic_arrow_back_black_24dp).setMenuListener(mapClickListener);
		}

		// 因為預設 sort 了，所以要 highlight 成已經排序的樣子
		highlightSortView(findViewById(R.id.sortbar).findViewWithTag("textView"), R.drawable.ic_arrow_downward_blue_750_24dp);


		if(!deepLink) {
			sortParamKey = isSell ? "sellItem.search.sort" : "rentItem.search.sort";
		}


		// The adapter wraps the same items list that came from the extras, or the empty list for
		// deep links.
		adapter = new ItemAdapter(getSelf(), R.layout.item_itemlv, items);

		// 初始化 totalCount
		if (totalCount != null) {
			showTotalCount(totalCount);
		}

		listView = (ListView) findViewById(R.id.lv_item);

		// 給 listview 加上 layout: 待載入訊息
		footerView = createFooterView(this, null);
		listView.addFooterView(footerView);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);

		if(!deepLink) {
			// Skipped for deep links, whose totalCount is still 0 until the first response. For
			// example, a total of 5 with pageSize 8 means everything is already shown, so the
			// footer goes and paging stops.
			if (this.pageSize >= totalCount) {
				listView.removeFooterView(footerView);
				endReached = true;
			}
		}

		if(deepLink) {
			fetchItems();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		try {
			// Clearing the shared list also empties the adapter's backing list.
			items.clear();
			items = null;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		footerView = null;
		adapter = null;
		listView = null;
		super.onDestroy();
	}

	public final void loadNextPageIfNeeded() {
		// items grows as the adapter appends pages, so this stops requesting once the shown count
		// reaches the server total.
		if(items.size() < totalCount && !endReached) {
			requestPage(this.pageNumber, this.pageSize);
		}
	}

	public LinearLayout createFooterView(Context context, String txt) {
		// A null or empty text falls back to the refreshing label string.
		if(txt == null || txt.equals("")){
			txt = context.getResources().getString(R.string.pull_to_refresh_refreshing_label);
		}

		// The spinner and label sit side by side in a horizontal row that is wrapped in a
		// centering outer layout, so the footer is centered in the list row.
		LinearLayout.LayoutParams llParamsV = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llParamsH = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar progressBar0 = new ProgressBar(context);
		progressBar0.setPadding(0, 0, 15, 0);
		linearLayout.addView(progressBar0, llParamsV);

		TextView textView = new TextView(context);
		textView.setText(txt);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(textView, llParamsH);
		linearLayout.setGravity(Gravity.CENTER);

		LinearLayout layout = new LinearLayout(context);
		layout.addView(linearLayout, llParamsV);
		layout.setGravity(Gravity.CENTER);

		return layout;
	}


	@Override
	public void onRequestFailed(ApiResponse response) {
		this.loading = false;
	}

	@Override
	public void onRequestSuccess(ApiResponse response) {
		// A response that is not OK cancels outstanding requests and drops the page, leaving
		// pageNumber and the list unchanged.
		if(!response.scOk()) {
			cancelRequests();
			this.loading = false;
			return;

		}
		try {
			String body = response.getJsonData();

			ItemSearchResult itemSearchResult = new com.google.gson.Gson().fromJson(body, ItemSearchResult.class);
			List<Item> data = itemSearchResult.getItems();

			LOG.debug("data: " + data);

			// Page 1 is requested only by a deep link or a new sort, so only then is the server
			// total taken and shown.
			if(this.pageNumber == 1) {
				SellItemListActivity.this.totalCount = itemSearchResult.getTotal();
				showTotalCount(SellItemListActivity.this.totalCount);
			}

			// An empty page leaves pageNumber as it is, so the same page is asked for on the next
			// load.
			if(data.size() > 0) {
				this.pageNumber++;
				adapter.addItems(data);
			}
			// For example, with total 20 and pageSize 8, successive pages bring the count to 8, 16
			// and then 20, and after the third page 20 ≥ 20 ends paging and removes the footer.
			if(adapter.items.size() >= SellItemListActivity.this.totalCount && !endReached) {
				endReached = true;

				listView.removeFooterView(footerView);

			}

		} catch (Exception jse) {
			LOG.error(jse.getMessage());
		} finally {
			// Runs on parse errors too, so a bad body never leaves loading stuck at true.
			this.loading = false;
		}
	}


	// 明確的定義 SortBy => SortType 的實作條件
	// todo: 理論上跟 searchCondition 無關
	public enum SortBy {
		TotalPrice,
		Size,
		Update,
		Score,
		Youtube,
		RentPrice;

		/**
		 * Lists every constant in declaration order.
		 */
		public static SortBy[] getAll() {
			return new SortBy[]{TotalPrice, Size, Update, Score, Youtube, RentPrice};
		}

		public static SortType toAscSortType(SortBy sortBy) {
			switch(sortBy){
				case TotalPrice:
					return SortType.TotalPriceAsc;
				case Size:
					return SortType.SizeAsc;
				case Update:
					return SortType.UpdateAsc;
				case Score:
					return SortType.ScoreAsc;
				case Youtube:
					// Youtube maps to YoutubeDesc in both directions, so repeated taps on that
					// sort never flip its order.
					return SortType.YoutubeDesc;
				case RentPrice:
					return SortType.RentPriceAsc;

				default:
					return null;
			}
		}

		public static SortType toDescSortType(SortBy sortBy) {
			switch(sortBy){
				case TotalPrice:
					return SortType.TotalPriceDesc;
				case Size:
					return SortType.SizeDesc;
				case Update:
					return SortType.UpdateDesc;
				case Score:
					return SortType.ScoreDesc;
				case Youtube:
					return SortType.YoutubeDesc;
				case RentPrice:
					return SortType.RentPriceDesc;
				default:
					return null;
			}
		}
	}

	/**
	 * Each constant carries the toast text shown after a sort tap plus the api field and direction
	 * written into the condition's "sort" entry.
	 */
	public enum SortType {
		TotalPriceAsc("總價由低到高排序", "listprice", "asc"),
		TotalPriceDesc("總價由高到低排序", "listprice", "desc"),
		SizeAsc("坪數由小到大排序", "totalsize", "asc"),
		SizeDesc("坪數由大到小排序", "totalsize", "desc"),
		UpdateAsc("更新時間由舊到新排序","sort_time", "asc"),
		UpdateDesc("更新時間由新到舊排序", "sort_time", "desc"),
		ScoreAsc("分數由小到大排序", "score", "asc"),
		ScoreDesc("分數由大到小排序", "score", "desc"),
		YoutubeDesc("影片賞屋優先排序", "youtube", "desc"),
		RentPriceAsc("租金由低到高排序", "rental", "asc"),
		RentPriceDesc("租金由高到低排序", "rental", "desc");

		// 實際作用在api 的排序
		// listprice, sort_time 等等參考需求
		String apiOrder;
		// asc、desc
		String apiSort;


		// 提示語
		String toastMsg;

		SortType(String toastMsg, String apiOrder, String apiSort) {
			this.toastMsg = toastMsg;
			this.apiOrder = apiOrder;
			this.apiSort = apiSort;
		}

		/**
		 * Returns all eleven constants in declaration order.
		 */
		public static SortType[] getAll() {
			return new SortType[]{TotalPriceAsc, TotalPriceDesc, SizeAsc, SizeDesc, UpdateAsc, UpdateDesc, ScoreAsc, ScoreDesc, YoutubeDesc, RentPriceAsc, RentPriceDesc};
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 1 opens the map once the first requested permission is granted; a
			// denial or any other code does nothing.
			case 1:{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LOG.debug("the gps granted");

					this.openMap();

				}
			}
		}
	}

	public View.OnClickListener mapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMap();
		}
	};

	public void openMap() {
		if(isRepeatTap()) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("objind", objInd);
		// 新增一層 map
		bundle.putSerializable("condition", searchCondition);

		intent.putExtras(bundle);

		// When this instance is a RentItemListActivity, the rental map activity is opened;
		// otherwise the group item map is.
		intent.setClass(this, this instanceof RentItemListActivity ? RentGroupItemMapActivity.class : GroupItemMapActivity.class);
		startActivity(intent);
	}


	/* Sort */
	public void sortByScore(final View view) {
		applySort(SortBy.Score, view);
	}

	public void sortBySize(final View view) {
		applySort(SortBy.Size, view);
	}

	public void sortByUpdate(final View view) {
		applySort(SortBy.Update, view);
	}

	public void sortByTotalPrice(final View view) {
		applySort(SortBy.TotalPrice, view);
	}

	public void applySort(SortBy by, final View view) {
		SortType asc = SortBy.toAscSortType(by);
		SortType desc = SortBy.toDescSortType(by);

		// Every SortBy currently maps to a non-null type; the exception guards enum changes that
		// miss a case.
		if(asc == null || desc == null) {
			throw new RuntimeException("排序功能設定有問題，請修改enum SortBy、SortType");
		}

		// Cancelling the previous toast stops rapid taps from stacking sort messages.
		if (this.toast != null) {
			this.toast.cancel();
		}

		// Paging restarts at 1 so that onRequestSuccess refreshes totalCount for the new order.
		this.pageNumber = 1;

		// First tap on a button goes descending, and a tap while already descending switches to
		// ascending. For example, Score from the default ScoreDesc becomes ScoreAsc.
		if (currentSortType  == desc) {
			currentSortType  = asc;
			highlightSortView(view.findViewWithTag("textView"), R.drawable.ic_arrow_upward_blue_750_24dp);
		} else {
			currentSortType  = desc;
			highlightSortView(view.findViewWithTag("textView"), R.drawable.ic_arrow_downward_blue_750_24dp);
		}


		// currentSortType is set before this and before highlightSortView, which reads it to
		// decide whether to draw an arrow.
		ItemSearchCondition condition = this.getPagedCondition(currentSortType, this.pageNumber);

		toast = Toast.makeText(this.getSelf(), currentSortType.toastMsg, Toast.LENGTH_LONG);

		toast.show();
		// Empties the shared items list, so the fetched page replaces the old results rather than
		// being appended to them.
		adapter.clear();


		listView.setSelectionAfterHeaderView();
		this.searchCondition = condition;
		this.fetchItems();
	}

	public void showTotalCount(Long totalCount) {
		String totalString = String.format(getResources().getString(R.string.item_totals), String.valueOf(totalCount));

		SpannableString colorStr = new SpannableString(totalString);
		// Colors the characters from index 10 for as many characters as the count has digits. For
		// example, 123 colors 10 to 13. This matches the number only if the item_totals format
		// places it at index 10.
		int start = 10;
		int end = start + totalCount.toString().length();
		ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.price_orange));
		colorStr.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView)findViewById(R.id.res_totals)).setText(colorStr);
	}

	/**
	 * Clears every sort label first so only the chosen one stays colored. YoutubeDesc gets the
	 * color but no arrow.
	 */
	public void highlightSortView(View view, Integer arrow) {
		TextView textView = (TextView)view;

		// reset all colors first
		this.resetSortColors();

		// set textView color
		textView.setTextColor(ContextCompat.getColor(this, R.color.item_text_master));

		// set arrow
		if(currentSortType != SortType.YoutubeDesc) {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(arrow), null);
		}

	}

	public void resetSortColors() {
		// Searches the whole content view, so every view tagged "textView" is reset, not only
		// those in the sort bar.
		ArrayList<View> textViews = SellItemListActivity.findViewsByTag((ViewGroup) this.findViewById(android.R.id.content), "textView");
		for(View view: textViews) {
			TextView textView = (TextView) view;
			textView.setTextColor(ContextCompat.getColor(this, R.color.neutral));
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		}

	}

	/* View 相關 の花式 method */
	private static ArrayList<View> findViewsByTag(ViewGroup root, String tag){
		// Depth-first: a child group's matching descendants are added before the group itself.
		// Tags are compared with equals, so only tags equal to the given string match.
		ArrayList<View> mTouchables = new ArrayList<View>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);

			if (child instanceof ViewGroup) {
				mTouchables.addAll(SellItemListActivity.findViewsByTag((ViewGroup) child, tag));
			}

			Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				mTouchables.add(child);
			}
		}

		return mTouchables;
	}

	public class ItemAdapter extends ArrayAdapter {

		public LayoutInflater inflater;
		public int layoutRes;
		public List<Item> items;

		/**
		 * ArrayAdapter keeps the passed list as its backing store, which is why this list and the
		 * activity's items stay in step.
		 */
		public ItemAdapter(Context context, int itemLayoutResourceId, List<Item> items) {
			super(context, itemLayoutResourceId, items);

			this.inflater = LayoutInflater.from(context);
			this.layoutRes = itemLayoutResourceId;
			this.items = items;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void addItems(List<Item> items) {
			// A null page is ignored.
			if(items != null){
				// adapter 新增一頁
				super.addAll(items);
			}
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View rowView;
			ItemViewHolder viewHolder;
			// The holder built here is stored as the row's tag, so recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				rowView = this.inflater.inflate(this.layoutRes, parent, false);

				viewHolder = new ItemViewHolder();
				viewHolder.priceView = (TextView) rowView.findViewById(R.id.totalPrice);
				viewHolder.layoutView = (TextView) rowView.findViewById(R.id.layout);
				viewHolder.hnameView = (TextView) rowView.findViewById(R.id.hname);
				viewHolder.addressView = (TextView) rowView.findViewById(R.id.address);
				viewHolder.usecodeView = (TextView) rowView.findViewById(R.id.usecodeName);
				viewHolder.totalSizeView = (TextView) rowView.findViewById(R.id.totalSize);

				viewHolder.coverView = (ImageView) rowView.findViewById(R.id.item_thumb);
				viewHolder.newBadgeView = (ImageView) rowView.findViewById(R.id.iv_newIcon);
				viewHolder.youtubeView = (ImageView) rowView.findViewById(R.id.iv_youtube);
				rowView.setTag(viewHolder);
			} else {
				rowView = convertView;
				viewHolder = (ItemViewHolder) rowView.getTag();
			}

			Item item = this.items.get(position);

			viewHolder.priceView.setText(item.getPrice());
			viewHolder.layoutView.setText(item.getLayout());
			viewHolder.hnameView.setText(item.getHname());
			viewHolder.addressView.setText(item.getAddress());
			viewHolder.usecodeView.setText(item.getUsecodeName());
			viewHolder.totalSizeView.setText(item.getTotalSize());

			// 是否為新物件
			boolean isNewItem = item.isNewItem;

			/* 包含全新消息 */
			viewHolder.newBadgeView.setVisibility(isNewItem ? View.VISIBLE : View.GONE);

			// 有沒有Youtube連結
			viewHolder.youtubeView.setVisibility(StringUtils.isEmpty(item.getYoutube()) ? View.GONE : View.VISIBLE);
			((RelativeLayout.LayoutParams)viewHolder.youtubeView.getLayoutParams()).leftMargin = SellItemListActivity.this.dpToPx(isNewItem ? 5.0F : 16.0F);

			/* 照片部分 */
			if ((item.getCover() != null && !item.getCover().equals(""))) {
				try {
					// A rejected load task is logged and the row keeps whatever image the recycled
					// view had.
					LoadingSpinnerFactory.createSpinnerRequest(getContext()).load(item.getCover()).into(viewHolder.coverView);
				} catch (RejectedExecutionException ree) {
					ree.printStackTrace();
				}
			} else {
				// Clearing the image stops a recycled row from showing a previous item's cover.
				viewHolder.coverView.setImageDrawable(null);
			}

			return rowView;
		}
	}

	/**
	 * Caches a row's child views so getView can rebind data without looking them up again.
	 */
	public static final class ItemViewHolder {
		public TextView priceView;
		public TextView layoutView;
		public TextView hnameView;
		public TextView addressView;
		public TextView usecodeView;
		public TextView totalSizeView;

		public ImageView coverView;
		public ImageView newBadgeView;
		public ImageView youtubeView;
	}
}
