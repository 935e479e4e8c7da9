/*
 * Shows a member's published property items as a paged, searchable list, fetched 20 rows at a time
 * from the item-list endpoint; only rows whose hid is not already shown are appended.
 * requestItemList builds each query from the page, sort, keyword and tab state, and
 * requestCallback appends the page, advances pageNum, updates the count and empty views, then
 * calls onListLoaded. On personal seller lists, a two-tab bar and a manage mode let the user tick
 * up to 20 rows, held in the selectedPositions set that the adapter shares. Batch actions flow
 * through showConfirmDialog, doBatchAction or closeSelectedItems, and postRequestWithCallback.
 * onCreate must bind views with ButterKnife before initListAndSearch creates the adapter, because
 * later methods cast and use it.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.EditItem;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.PubItemAdapter;
import com.zennotia.mobile.ui.PullToRefreshNestedScrollView;
import com.zennotia.mobile.ui.SrchBar;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.StyledText;

import com.zennotia.acmn.net.ApiEndpoints;
import app.browser.ViewUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 刊登物件列表
 * <p>
 * 顯示刊登物件列表
 *
 */
public abstract class PubItemListActivity extends PubItemActivity {
	/**
	 * Static so the nested PublListType lookups can log too, since they have no activity instance.
	 */
	public static final Logger logger = LoggerFactory.getLogger(PubItemListActivity.class);
	
	/**
	 * Matched by exact class name through getClass().getName(), so a subclass of either screen is
	 * not treated as a seller list by isSellerListEligible, onListLoaded or setupNotFoundView.
	 */
	public static final String[] sellerListClassNames = new String[]{
			PubInStockItemListActivity.class.getName(),
			ActiveItemListActivity.class.getName()
	};

	@BindView(R.id.listView) protected ListView listView;
	@BindView(R.id.tab_container) protected View tabContainer;
	@BindView(R.id.tab_toggle_group) protected LinearLayout tabToggleGroup;
	@BindView(R.id.tab_all) protected Button tabAll;
	@BindView(R.id.tab_possibly_sold) protected Button tabPossiblySold;
	@BindView(R.id.btn_manage) protected TextView btnManage;
	@BindView(R.id.sort_bar) protected LinearLayout sortBar;
	
	
	@BindView(R.id.txt_not_found_shop_new) TextView textNotFound; // 無資料時的文字敘述
	@BindView(R.id.m_notFound_second_sellPost) protected View mNotFoundSecondSellPostView;
	
	
	@BindView(R.id.message) TextView message;

	
	public ToolbarController topBar; // 上方工具列
	
	
	/**
	 * 1-based number of the next page to request. It grows only when a response adds at least one
	 * new row, and onSortChanged, search and the onResume reload reset it to 1. reloadCurrentPage
	 * therefore treats pageNum - 1 as the last page actually loaded.
	 */
	public int pageNum = 1; // 訪問頁數
	/**
	 * Taken from the server's "total" field. setTotalCount treats 0 as an empty list, and
	 * sendSellerFilterRiskItemEvent reports this value as the object quantity.
	 */
	public long totalCount = 0L; // 總筆數
	/**
	 * Built by createAdapter and cast to PubItemAdapter by manage mode and initListAndSearch, so
	 * every subclass must return that type.
	 */
	public ArrayAdapter<SimpleItem> adapter;

	@BindView(R.id.selection_footer) protected View selectionFooter;
	@BindView(R.id.txt_selected_count) protected TextView txtSelectedCount;
	@BindView(R.id.btn_onsale_items) protected Button btnOnsaleItems;
	@BindView(R.id.btn_up_items) protected Button btnUpItems;
	@BindView(R.id.btn_delete_items) protected Button btnDeleteItems;
	@BindView(R.id.btn_close_items) protected Button btnCloseItems;
	
	
	public boolean reachedEnd = false; // 利用參數判斷是否滾滑到頁尾
	public boolean firstPageLoading = false; // 是否進入列表頁的第一次讀取方式
	public boolean forceReload = false; // 強制重新載入列表
	
	/**
	 * Set to 1 in onCreate when the intent carries isOpenOverDue. Value 1 adds isOverdue=1 to list
	 * requests, but only when isSellerListEligible holds.
	 */
	public int tabIndex = 0; // 0: 全部物件, 1: 可能已售
	public boolean manageMode = false; // 是否為管理模式
	/**
	 * Raised by toggleTab when the tab changes while managing, so the new tab can re-enter manage
	 * mode with an empty selection. exitManageMode clears it.
	 */
	public boolean manageModePending = false; // 切換 Tab 時暫存管理模式狀態
	/**
	 * The same set instance returned by the adapter's getCheckedPositions, so any add, remove or
	 * clear here shows in the rows after notifyDataSetChanged. The entries are adapter indexes, so
	 * removeHiddenItems empties the set after deleting rows.
	 */
	public HashSet<Integer> selectedPositions; // 已選取的 item positions（為 adapter 物件共享）
	
	/**
	 * Once true, updatePossiblySoldBanner keeps the banner hidden for the rest of this activity's
	 * life.
	 */
	public boolean infoBannerDismissed = false; // 資訊橫幅是否已被關閉
	/**
	 * Raised by toggleTab when tab 1 starts loading and cleared by requestCallback after the
	 * filter event is sent, so that event carries the total of the filtered list.
	 */
	public boolean overdueLoadPending = false; // 點「可能已售」後，等重新載入完成再發事件
	
	@BindView(R.id.possibly_sold_info_banner) protected LinearLayout possiblySoldInfoBanner;
	@BindView(R.id.info_close_button) protected ImageView infoCloseButton;
	
	@BindView(R.id.instock_ad) protected View instockAd;
	@BindView(R.id.instock_ad_title) protected TextView instockAdTitle;
	@BindView(R.id.instock_ad_content) protected TextView instockAdContent;
	@BindView(R.id.instock_ad_close) protected ImageView instockAdClose;
	@BindView(R.id.not_found_block_overdue) protected View notFoundBlockOverdue;
	
	@BindView(R.id.ptrView) PullToRefreshNestedScrollView mScrView;
	
	/**
	 * 物件搜尋表單
	 */
	@BindView(R.id.srchBar) SrchBar mSrchBar;

	/**
	 * 搜尋關鍵字
	 */
	public String keyword;
	
	// 是否在第一次進入頁面時進行呼叫 API 查詢
	public boolean autoLoad = true;
	
	/**
	 * Resolved in onCreate from the screen class and objind; it is null when no enum constant
	 * matches. onActivityResult compares it with the type returned by the detail page to decide
	 * whether to switch screens.
	 */
	public PublListType listType2; // 目前頁面對應的列表類型
	
	/**
	 * Kept so the close icon in the custom title can dismiss the dialog. Each showConfirmDialog
	 * call replaces it.
	 */
	public AlertDialog confirmDialog; // 批次操作確認視窗
	
	/**
	 * Wraps an overdue type string passed through intents. Only the two values listed in
	 * isOverdueType count as overdue.
	 */
	public static class IntentInfo implements IIntentInfo {
		private final String overDueType;

		public IntentInfo(String overDueType) {
			this.overDueType = overDueType;
		}
		/**
		 * List.contains compares with equals, so a null or any other string yields false.
		 */
		public static boolean isOverdueType(String overDueType) {
			return Arrays.asList(new String[]{"overdue_up", "overdue_onsale"}).contains(overDueType);
		}

		public String getOverDueType() {
			return this.overDueType;
		}
	}

	/**
	 * Read once by initListAndSearch for the sliding menu background, so it must be set before
	 * onCreate reaches that call.
	 */
	public int backgroundResId;
	/**
	 * True when onCreate finds a right-menu entry for the resolved src and accType; onCreate then
	 * calls switchMenu instead of requesting the list directly.
	 */
	public boolean hasRightMenuData;

	/**
	 * Each list screen appears twice, once per objind ("S" or "R"). The "R" constants reuse the
	 * act and screen class of their "S" twins and leave itemOnsale empty. act is the action name
	 * used for lookup, and itemStatus with itemOnsale describe the item state that
	 * fromStatusAndOnsale matches.
	 */
	public enum PublListType {
		itemForSaleS("itemForSale", "S", ActiveItemListActivity.class, "L", "Y"),
		itemForSaleR(itemForSaleS.act, "R", itemForSaleS.activityClass,"L", ""),
		itemOffS("itemOff", "S", EndItemListActivity.class, "N", "N"),
		itemOffR(itemOffS.act, "R", itemOffS.activityClass,"N", ""),
		itemInStockS("itemInStock", "S", PubInStockItemListActivity.class, "N", "Y"),
		itemInStockR(itemInStockS.act, "R", itemInStockS.activityClass,"N", ""),
		itemReturnS("itemReturn", "S", ClosedItemListActivity.class,"N", "N"),
		itemReturnR(itemReturnS.act, "R", itemReturnS.activityClass, "N", "");


		private final String act;
		private final String objind;
		// 對應的列表頁面
		private final Class activityClass;
		private final String itemStatus;
		private final String itemOnsale;

		PublListType(String act, String objind, Class activityClass, String itemStatus, String itemOnsale) {
			this.act = act;
			this.objind = objind;
			this.activityClass = activityClass;
			this.itemStatus = itemStatus;
			this.itemOnsale = itemOnsale;
		}
		/**
		 * Returns a new array in declaration order, so callers may modify it without touching the
		 * enum.
		 */
		public static PublListType[] allTypes() {
			return new PublListType[] {
					itemForSaleS, itemForSaleR,
					itemOffS, itemOffR,
					itemInStockS, itemInStockR,
					itemReturnS, itemReturnR,
			};
		}

		/**
		 * Linear scan that compares the Class by identity, so a subclass of a list activity
		 * matches nothing. A null objind also matches nothing, because equals(null) is false; both
		 * cases log a warning and return null.
		 */
		public static PublListType fromClassAndObjind (Class targetClass, String objind) {
	        for (PublListType type: PublListType.values()) {
	            if (type.objind.equals(objind) && type.activityClass == targetClass) {
	                return type;
	            }
	        }
	        logger.warn("參數錯誤，請確認（targetClass：{}），或增加 PublListType", targetClass);
	        return null;
	    }
		
		/**
		 * Same scan keyed on act and objind; a null argument matches nothing and the method
		 * returns null after an info log.
		 */
		public static PublListType fromActAndObjind (String act, String objind) {
	        for (PublListType type: PublListType.values()) {
	            if (type.act.equals(act) && type.objind.equals(objind)) {
	                return type;
	            }
	        }
	        logger.info("參數錯誤，請確認（act: {}, objind: {}）", act, objind);
	        return null;
	    }
		
		// 依物件狀態與上架狀態找出對應的列表類型
		public static PublListType fromStatusAndOnsale(String itemStatus, String itemOnsale, String objind) {
			// A status of "L" needs only the status and objind to match and ignores itemOnsale;
			// any other status must match itemOnsale too. Declaration order breaks ties. For
			// example, ("L", "N", "S") gives itemForSaleS, ("N", "Y", "S") gives itemInStockS, and
			// ("N", "N", "S") gives itemOffS because it is declared before itemReturnS.
			for (PublListType type: PublListType.values()) {
				if (type.objind.equals(objind) && (itemStatus.equals("L") && type.itemStatus.equals(itemStatus)
						|| type.itemStatus.equals(itemStatus) && type.itemOnsale.equals(itemOnsale))) {
					return type;
				}
			}
			logger.warn("參數錯誤，請確認（itemStatus：{}, itemOnsale：{}, objind：{}）", itemStatus, itemOnsale, objind);
			return null;
		}
		
		public Class getActivityClass() {
			return this.activityClass;
		}
		public String getObjind() { return this.objind; }
		public String getAct() { return this.act; }
	}
	

	
	/**
	 * The returned adapter is cast to PubItemAdapter to reach selection mode and the shared
	 * checked-positions set.
	 */
	public abstract ArrayAdapter<SimpleItem> createAdapter();
	
	/**
	 * Fills the %s slot of getCountFormat in setTotalCount.
	 */
	public abstract String getCountLabel();
	
	/**
	 * Takes the label (%s) and totalCount (%d, a long), and the result is rendered by
	 * Html.fromHtml so the font tag colours the number. Label "出售" with 35 items yields the label,
	 * a comma and an orange 35.
	 */
	public String getCountFormat() {
		return "%s, 共有 <font color='#ff8a00'>%d</font> 筆";
	}
	
	/**
	 * Shared by every requestItemList call, so first pages, scroll pages and reloads after sorting
	 * or searching all end here.
	 */
	public ApiRequest.ApiRequestCallback requestCallback = new ApiRequest.ApiCallback(this) {
		
		@Override
		public void onRequestFailed(ApiResponse response) {
			
			// The failure toast appears at once; the delayed dismissal below keeps the progress
			// view up briefly behind it.
			showToast(getString(R.string.alert_query_failed));
			
			// Pull flags are reset at once, but dismissProgress runs on the main looper 500 ms after the
			// error message is shown.
			final Handler handler = new Handler(getMainLooper());
			
			mScrView.resetFlags();
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
				}
			}, 500L);
		}
		
		@Override
		public void onRequestSuccess(ApiResponse response) {
			
			try {
				
				// This early return still runs the finally block, so the progress view and pull
				// flags are reset even for an empty response.
				if(response.empty()) {
					logger.error("empty, drop");
					showToast(getString(R.string.alert_query_failed));
					return;
				}
				
				// A parse or type failure propagates out of the callback, but the finally block
				// still resets the UI first.
				JsonObject result = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
				
				// "total" is optional. When present, it refreshes the count text and empty state
				// before the rows are appended.
				if(result.has("total")) {
					setTotalCount(result.get("total").getAsLong());
				}
				// Gson maps the JSON array to SimpleItem objects through the anonymous TypeToken,
				// which keeps the generic element type.
				List<SimpleItem> items = new Gson().fromJson(result.get("items"),
						new TypeToken<ArrayList<SimpleItem>>(){}.getType());

				// add 至adapter

				int minusSize = appendItems(items);
				// Measured after appending, so the list counts as empty only when no page has
				// produced a row.
				boolean isEmpty = adapter.isEmpty();
				
				// Zero new rows marks the end of the list, whether the page was empty or held only
				// rows already shown. The scroll-bottom listener is detached and pageNum stays
				// put; for example, page 3 returning nothing leaves pageNum at 3 and stops further
				// requests until a reload re-attaches the listener.
				if(minusSize == 0) {
					if(!isEmpty) {
						showToast("已載入完畢！");
					}
					clearRefreshListener();
				} else {
					// Advance only after new rows arrived, so the next scroll asks for the
					// following page.
					pageNum++;
				}
				// Recomputed from the adapter contents, which can differ from the server total set
				// above.
				updateEmptyState(isEmpty);
				// New rows need their checkboxes drawn and the footer count refreshed; if the list
				// is empty, manage mode is left because there is nothing to select.
				if (manageMode && adapter != null) {
					adapter.notifyDataSetChanged();
					updateSelectionFooter();
					// 清單已無物件時離開管理模式
					if (adapter.isEmpty()) {
						exitManageMode();
					}
				}
				updateManageButton();
				// 「可能已售」清單載入完成後才發送篩選事件
				if (overdueLoadPending && tabIndex == 1) {
					sendSellerFilterRiskItemEvent();
					overdueLoadPending = false;
				}
				// Runs last so the seller empty view, the pending detail page and the overdue
				// block all see the final adapter state.
				onListLoaded();
			} finally {
				
				// 項目清單獲取完成
				dismissProgress();
				// Runs on every path, so a later scroll can trigger another load even after an
				// exception.
				mScrView.resetFlags();
				
			}
			
		}
	};
	
	/**
	 * True only for a personal account on one of the two seller list screens showing sell ("S")
	 * items. The tabs, the possibly-sold query and manage mode depend on it.
	 */
	public boolean isSellerListEligible() {
		if (!isPersonalAccount()) {
			return false;
		}
    	String activityClassName = getClass().getName();
    	return ArrayUtils.contains(sellerListClassNames, activityClassName) && isSellObjind();
    }
	
	public final boolean isPersonalAccount() {
		// Personal means accType 1 with src 1 or 2; isCompanyAccount uses accType 2 with the same
		// src values.
		return accType == 1 && (src == 1 || src == 2);
	}
	
	/**
	 * 設定項目清單排序圖示
	 */
	@Override
	public void setSortIcon(View v, Integer drawableId) {
		// Each child of sortBar is cast to ViewGroup, so any other child type would throw. All
		// label texts go back to white before the superclass marks the chosen button.
		for (int i=0; i<sortBar.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) sortBar.getChildAt(i);
			for(int y = 0; y < item.getChildCount(); y++) {
				View view = item.getChildAt(y);
				if (view instanceof TextView) {
					((TextView) view).setTextColor(Color.WHITE);
				}
			}
		}
		super.setSortIcon(v, drawableId);

	}

	// 排序功能
	@Override
	public void onSortChanged() {
		// 確保 Adapter 已初始化
		if (adapter == null) {
			// Sort callbacks can arrive before initListAndSearch has built the adapter.
			return;
		}
		
		// Rows are cleared first and the selection dropped because selected positions point at the
		// old rows. Page state then restarts at 1, and the scroll listener is re-attached in case
		// the last page detached it.
		adapter.clear();
		if (manageMode) {
			clearSelection();
		}
		// 重置分頁狀態
		firstPageLoading = true;
		reachedEnd = false;
		pageNum = 1;
		// 確保捲動監聽器已開啟
		setRefreshListener();
		requestItemList();
	}
	
	public void clearRefreshListener() {
		mScrView.setOnRefreshListener(null);
	}

	
	/**
	 * 查詢物件清單
	 */
	public void requestItemList() {
		// Every request carries the same base fields. pageOffset is the page size (20), and
		// pageNum is the next page to fetch.
		Map<String, Object> data = new HashMap<>();

		// getMemberUid returns 0 when no member is signed in, so the request then sends "0".
		data.put("uid", getMemberUid().toString());
		data.put("listType", getListType());
		data.put("pageNum", getPageNum());
		data.put("pageOffset", getPageSize());
		data.put("src", getSrc());
		data.put("accType", getAccType());
		data.put("objind", getObjInd());

		// 排序清單
		List<String> sortOrderList = getSortOrderList();

		if (sortOrderList != null && !sortOrderList.isEmpty()) {
			data.put("sort", sortOrderList);
		}

		// 搜尋關鍵字
		String keyword = getKeyword();
		// The keyword is trimmed, and a blank one is left out, so a query of spaces behaves like
		// no keyword.
		if (keyword != null) {
			keyword = keyword.trim();
		}
		if (StringUtils.isNotBlank(keyword)) {
			data.put("keyword", keyword.trim());
		}

		// Tab 2「可能已售」載入快到期物件
		boolean isOverdue = isSellerListEligible() && tabIndex == 1;
		// Tab 1 only narrows the query on eligible seller lists; on other lists the flag is never
		// sent.
		if (isOverdue) {
			data.put("isOverdue", "1");
		}

		// Only the first page shows the blocking progress view; later pages load behind the
		// pull-to-refresh view.
		if (pageNum == 1) {
			showProgress("下載物件清單中");
		}

		// The call is asynchronous, and the result reaches requestCallback.
		new ApiRequest(requestCallback, ApiEndpoints.ITEM_LIST, data).execute();
	}
	
	public int getPageSize() {
		return 20;
	}
	
	public int getPageNum() {
		return pageNum;
	}

	/**
	 * onResume treats a uid of 0 as not signed in and skips loading.
	 */
	public Long getMemberUid() {
		Member member = getCurrentMember();
		return member == null ? 0L : member.getId();
	}
	
	/**
	 * Records the server total and derives the empty state from it. For example, total 0 hides the
	 * count message and shows the not-found text, while total 35 shows the formatted count.
	 */
	public final void setTotalCount(long totalCount) {

		this.totalCount = totalCount;

		boolean isEmpty = totalCount == 0;

		updateEmptyState(isEmpty);

		// 更新總筆數
		if (message != null) {

			String format = getCountFormat();

			// With the default format, getCountLabel() fills %s and totalCount fills %d.
			String formatString = String.format(format, getCountLabel(), this.totalCount);

			Spanned sp = Html.fromHtml(formatString);
			message.setText(sp, TextView.BufferType.SPANNABLE);
			
			message.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		}

	}

	/**
	 * Each view is null-checked before use. Visibility is set for the not-found text, sort bar and
	 * count message before the overdue block, which runs last so that it can hide the not-found
	 * text again on tab 1.
	 */
	public final void updateEmptyState(boolean isEmpty) {
		if (textNotFound != null) {
			textNotFound.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		}
		if (sortBar != null) {
			sortBar.setVisibility(isSellerListEligible() ? isEmpty ? View.GONE : View.VISIBLE : isEmpty ? View.GONE : View.VISIBLE);
		}
		if (message != null) {
			message.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		}
		if (mNotFoundSecondSellPostView != null) {
			// Always hidden here; onListLoaded shows it again for empty seller lists once loading
			// ends.
			mNotFoundSecondSellPostView.setVisibility(View.GONE);
		}
		updateOverdueBlock(isEmpty);
	}
	
	public String getKeyword() {
		return this.keyword;
	}
	
	/**
	 * 清單內容讀取完成事件
	 */
	public void onListLoaded() {
		// 賣場列表搜尋不到任何資料時顯示
		if (ArrayUtils.contains(sellerListClassNames, getClass().getName()) && isSellObjind()) {
			// On an empty seller list, the generic not-found text gives way to the seller empty
			// view built by setupNotFoundView, while the count message stays visible.
			if(adapter.isEmpty()) {
				message.setVisibility(View.VISIBLE);
				textNotFound.setVisibility(View.GONE);
				mNotFoundSecondSellPostView.setVisibility(View.VISIBLE);
			}
		}
		// 開啟物件詳細頁
		if(!StringUtils.isBlank(extraTag)) {
			// extraTag is set in onCreate from a list-switch intent, so the item it names opens
			// once, right after the first load.
			openPendingItemDetail();
		}
		updateInstockAd();
		// Runs after the seller empty handling so that, on tab 1, the overdue block replaces the
		// empty views shown above.
		updateOverdueBlock(adapter != null && adapter.isEmpty());
	}
	
	/**
	 * 過濾項目
	 *
	 * @param keyword 關鍵字
	 */
	
	public void search(String keyword) {
		
		// Null and "" both count as empty. Going from empty to empty is ignored to avoid a
		// needless reload, but any other change, including clearing a real keyword, restarts from
		// page 1.
		if((this.keyword == null || this.keyword.length() == 0)
				&& (keyword == null || keyword.length() == 0)) {
			logger.debug("kw keep empty,  drop");
			return;
		}
		
		this.keyword = keyword;
		
		pageNum = 1;
		adapter.clear();
		if (manageMode) {
			clearSelection();
		}
		reachedEnd = false;
		setRefreshListener();
		
		showProgress("下載物件清單中");
		
		requestItemList();
	}
	
	/**
	 * 開啟待開啟的物件明細頁
	 */
	public final void openPendingItemDetail() {
		// The tag is cleared after opening so later page loads, which call onListLoaded again, do
		// not reopen the same item.
		if(StringUtils.isBlank(extraTag)) {
			return;
		}

		openItemDetail(parseItemId(extraTag), true);

		extraTag = null;
	}
	
	public final void openItemDetail(Long itemId, boolean containsCameraPanel) {


		// containsCameraPanel picks the preview UI type. The string listType (the objind) travels
		// to the detail page, and request code 5 routes its result to onActivityResult.
		Intent intent = ItemDetailActivity.createLaunchBuilder(getSelf(), this.listType)
				.setItemId(itemId)
				.setUiType(containsCameraPanel ? ItemDetailActivity.UiType.publPreview : ItemDetailActivity.UiType.publ)
				.build();
		intent.putExtra("isApiType", getSrc()); // 1: 轉拋(介接)物件, edited by PostApi2Activity
		
		startActivityForResult(intent, 5); // 物件明細頁
	}
	
	/**
	 * The action name "庫存" selects the stock wording in showConfirmDialog, and confirming posts
	 * MOVE_TO_STOCK for the selected rows.
	 */
	public final void confirmMoveToStock() {
		if (selectedPositions == null || selectedPositions.isEmpty()) {
			showToast("請選擇要轉為庫存的物件");
			return;
		}
		showConfirmDialog("庫存", "確定關閉", new Runnable() {
			@Override
			public void run() {
				doBatchAction("轉為庫存", ApiEndpoints.MOVE_TO_STOCK, "物件已轉為庫存");
			}
		});
	}
	
	/**
	 * Manage mode can start only when the adapter has at least one row.
	 */
	public final void onManageToggle() {
		if (manageMode) {
			exitManageMode();
		} else {
			// 只要列表中有任一物件就可進入管理模式
			if (adapter != null && !adapter.isEmpty()) {
				enterManageMode();
			} else {
				showToast("目前沒有可管理的物件");
			}
		}
	}
	
	/**
	 * Switches the adapter to checkbox rows and swaps the list click handler to the selection
	 * toggler. The footer is then shown in a posted runnable.
	 */
	public final void enterManageMode() {
		manageMode = true;
		btnManage.setText("取消");
		updateManageIcon(true);
		if (adapter != null) {
			((PubItemAdapter) adapter).setSelectionMode(true);
			adapter.notifyDataSetChanged();
		}
		setItemClickForManage();
		updateSelectionFooter();
		// 延遲 post 確保所有 adapter/layout 更新完成後再顯示 footer
		if (selectionFooter != null) {
			selectionFooter.post(new Runnable() {
				@Override
				public void run() {
					// manageMode is checked again because the user may have left manage mode
					// before this posted runnable runs.
					if (selectionFooter != null && manageMode) {
						selectionFooter.setVisibility(View.VISIBLE);
						selectionFooter.bringToFront();
						selectionFooter.setClickable(true);
						selectionFooter.setFocusable(true);
						// 設置 OnTouchListener 攔截觸摸事件
						selectionFooter.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// 消費所有觸摸事件，防止穿透到列表
								return true;
							}
						});
						// The touch listener consumes touches that reach the footer itself. Its
						// buttons, as child views, still receive their own clicks first.
						logger.debug("enterManageMode: footer visibility set to VISIBLE");
					}
				}
			});
		}
	}
	
	/**
	 * Resets both flags so toggleTab will not re-enter manage mode later.
	 */
	public final void exitManageMode() {
		manageMode = false;
		manageModePending = false;
		btnManage.setText("管理");
		updateManageIcon(false);
		selectionFooter.setVisibility(View.GONE);
		clearSelection();
		if (adapter != null) {
			((PubItemAdapter) adapter).setSelectionMode(false);
			adapter.notifyDataSetChanged();
		}
		// Restores the listener that opens item details, undoing setItemClickForManage.
		listView.setOnItemClickListener(defaultItemClickListener);
	}
	
	/**
	 * Both icons get the same 4 dp padding, so the button text stays in place when the icon
	 * changes.
	 */
	public final void updateManageIcon(boolean isExitIcon) {
		if (btnManage == null) return;
		if (isExitIcon) {
			btnManage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_times_mark_pink, 0, 0, 0);
			btnManage.setCompoundDrawablePadding(ViewUtils.dpToPx(this, 4.0f));
		} else {
			btnManage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_24_down, 0, 0, 0);
			btnManage.setCompoundDrawablePadding(ViewUtils.dpToPx(this, 4.0f));
		}
	}
	
	/**
	 * Writes the "selected N" text and decides which batch buttons appear. For example, 3 selected
	 * shows the limit hint of 20, while 20 selected shows an orange "limit reached" note instead.
	 */
	public final void updateSelectionFooter() {
		if (selectionFooter == null || txtSelectedCount == null) {
			logger.error("updateSelectionFooter: footer components are null");
			return;
		}
		
		// The set can be null after onDestroy, and then it counts as zero.
		int count = selectedPositions != null ? selectedPositions.size() : 0;
		
		StyledText countPrefix = new StyledText(String.format("已選%d筆 ", count));

		StyledText countSuffix;
		if (count < 20) {
			countSuffix = new StyledText(String.format("(單次選擇上限為%d筆)", 20));
		} else {
			countSuffix = new StyledText("(已達單次選取上限)").setTextColor("#FE8D39");
		}
		Spanned spanned = countPrefix.add(countSuffix).toSpanned();
		txtSelectedCount.setText(spanned);

		// 有選取項目時按鈕才啟用
		boolean hasSelection = count > 0;
		// Button matrix: the seller ended list offers put-on-sale, move-to-stock and delete. On
		// tab 0, the active list offers move-to-stock and close, the in-stock list offers
		// put-on-sale and close, and other lists offer close only. Tab 1 offers close only. Every
		// visible button is enabled only when something is selected.
		boolean isActive = isActiveList();
		boolean isInStock = isInStockList();
		boolean isSellerEnd = isSellerEndList();
		boolean isAllTab = tabIndex == 0;

		// 依狀態切換按鈕功能
		if (isSellerEnd) {
			// 出售已結束：上架 + 上架到賣場 + 刪除
			setButtonState(btnUpItems, hasSelection, true);
			setButtonState(btnOnsaleItems, hasSelection, true);
			setButtonState(btnDeleteItems, hasSelection, true);
			setButtonState(btnCloseItems, false, false);
		} else if (isAllTab) {
			if (isActive) {
				// 上架物件：庫存 + 關閉
				setButtonState(btnOnsaleItems, hasSelection, true);
				setButtonState(btnUpItems, false, false);
				setButtonState(btnDeleteItems, false, false);
				setButtonState(btnCloseItems, hasSelection, true);
			} else if (isInStock) {
				// 庫存：上架 + 關閉
				setButtonState(btnUpItems, hasSelection, true);
				setButtonState(btnOnsaleItems, false, false);
				setButtonState(btnDeleteItems, false, false);
				setButtonState(btnCloseItems, hasSelection, true);
			} else {
				setButtonState(btnOnsaleItems, false, false);
				setButtonState(btnUpItems, false, false);
				setButtonState(btnDeleteItems, false, false);
				setButtonState(btnCloseItems, hasSelection, true);
			}
		} else {
			// 其他 Tab：只顯示關閉
			setButtonState(btnOnsaleItems, false, false);
			setButtonState(btnUpItems, false, false);
			setButtonState(btnDeleteItems, false, false);
			setButtonState(btnCloseItems, hasSelection, true);
		}
		
		// 只在管理模式時顯示 footer
		if (manageMode) {
			// 確保 footer 真正變為可見
			if (selectionFooter.getVisibility() != View.VISIBLE) {
				// The footer is forced visible and raised in case a layout pass left it behind the
				// list.
				selectionFooter.setVisibility(View.VISIBLE);
				// 強制 footer 在最上層顯示
				selectionFooter.bringToFront();
				logger.debug("updateSelectionFooter: forcing footer visibility to VISIBLE");
			}
			// Reapplied on every update so the footer keeps swallowing touches while manage mode
			// lasts.
			selectionFooter.setClickable(true);
			selectionFooter.setFocusable(true);
			// 設置 OnTouchListener 攔截所有觸摸事件，防止穿透到列表項目
			selectionFooter.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 消費所有觸摸事件，防止穿透到列表
					return true;
				}
			});
		} else {
			// When manage mode is off, the footer is hidden and its touch interceptor removed, but
			// only if it was not already GONE.
			if (selectionFooter.getVisibility() != View.GONE) {
				selectionFooter.setVisibility(View.GONE);
				selectionFooter.setOnTouchListener(null);
				logger.debug("updateSelectionFooter: hiding footer");
			}
		}
	}
	
	/**
	 * A visible button is enabled only when isSelected is true and is dimmed to half opacity
	 * otherwise; a hidden button keeps its previous enabled state.
	 */
	public final void setButtonState(Button button, boolean isSelected, boolean isVisible) {
		if (button == null) return;
		if (isVisible) {
			button.setVisibility(View.VISIBLE);
			button.setEnabled(isSelected);
			// Dimming is the visible cue that the button is disabled.
			button.setAlpha(isSelected ? 1.0f : 0.5f);
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * These checks compare exact class names, so a subclass of the named activity returns false.
	 */
	public final boolean isActiveList() {
		return getClass().getName().equals(ActiveItemListActivity.class.getName());
	}

	public final boolean isEndList() {
		return getClass().getName().equals(EndItemListActivity.class.getName());
	}

	public final boolean isInStockList() {
		return getClass().getName().equals(PubInStockItemListActivity.class.getName());
	}

	/**
	 * True for a personal account viewing sell items on the ended list. That screen shows the
	 * manage button without the tab toggle.
	 */
	public final boolean isSellerEndList() {
		return isPersonalAccount() && isEndList() && isSellObjind();
	}

	/**
	 * Compares the objind string from the intent with "S"; a null listType gives false.
	 */
	public boolean isSellObjind() {
		return "S".equals(listType);
	}
	
	public final boolean isCompanyAccount() {
		// Company accounts are hidden from the tabs and the manage button in switchMenu.
		return accType == 2 && (src == 1 || src == 2);
	}

	/**
	 * 顯示警告訊息
	 *
	 * @param title     	標題訊息
	 * @param message   	文字說明
	 */
	public void showNotice(String title, String message) {
		
		// Ignores rapid repeated taps before hiding the jumbotron and showing the message.
		if(isRepeatTap()) {
			return;
		}
		
		findViewById(R.id.jumbotron).setVisibility(View.GONE);
		
		showMessage(title, message);
	}

	/**
	 * 切換 Tab
	 */
	public final void toggleTab(int tabIndex, boolean forceYN) {
		// 強制更新
		if (!forceYN && tabIndex == this.tabIndex) {
			// Tapping the current tab does nothing unless forceYN requests a reload of the same
			// tab.
			return;
		}
		// isResort is true only when the tab really changes. It drives both the manage-mode
		// hand-over and the reload below.
		boolean isResort = this.tabIndex != tabIndex;
		// The manage state is remembered before tabIndex changes so the branches below can decide
		// whether to restore it.
		if (isResort && manageMode) {
			// 暫存管理模式狀態
			manageModePending = true;
		}
		this.tabIndex = tabIndex;
		// True when the seller ended list is shown or the new tab is 0 or 1.
		boolean shouldShowManageBtn = isSellerEndList() || this.tabIndex == 1 || this.tabIndex == 0;
		if (isResort) {
			if (!shouldShowManageBtn && manageMode) {
				// 切換 Tab 時退出管理模式
				manageMode = false;
				btnManage.setText("管理");
				updateManageIcon(false);
				selectionFooter.setVisibility(View.GONE);
				clearSelection();
				if (adapter != null) {
					((PubItemAdapter) adapter).setSelectionMode(false);
					adapter.notifyDataSetChanged();
				}
				listView.setOnItemClickListener(defaultItemClickListener);
			} else if (shouldShowManageBtn && manageModePending) {
				// 恢復管理模式並清空選取的項目
				manageMode = true;
				// Manage mode resumes on the new tab, but the old positions referred to the
				// previous tab's rows, so the selection is emptied. For example, with three rows
				// ticked on tab 0, tapping tab 1 restores manage mode with 0 selected.
				manageModePending = false;
				btnManage.setText("取消");
				updateManageIcon(true);
				selectionFooter.setVisibility(View.VISIBLE);
				if (adapter != null) {
					((PubItemAdapter) adapter).setSelectionMode(true);
					adapter.notifyDataSetChanged();
				}
				setItemClickForManage();
				clearSelection();
				updateSelectionFooter();
			} else if (shouldShowManageBtn) {
				// The tab changed while not managing, so any stray manage state is cleared and the
				// pending flag dropped.
				if (manageMode) {
					exitManageMode();
				}
				manageModePending = false;
			}
		}
		// The manage button visibility depends on the new tabIndex and on whether the adapter has
		// rows.
		updateManageButton();
		if (isSellerListEligible() && sortBar != null) {
			sortBar.setVisibility(View.VISIBLE);
		}
		// Tab 顏色更新
		refreshTabButtons();
		// Banner, ad and overdue block are refreshed for the new tab before the reload, using the
		// rows still in the adapter.
		updatePossiblySoldBanner();
		updateInstockAd();
		updateOverdueBlock(adapter != null && adapter.isEmpty());
		// 切換 Tab 後重新載入清單
		if (isResort || forceYN) {
			// The sort bar's highlight is restored from sortOrder, then onSortChanged clears the
			// rows and requests page 1 for the new tab.
			restoreSortButtonState();
			onSortChanged();
		}
		// 點「可能已售」設變數，讓 onRequestSuccess 成功讀取到篩選清單後再發事件
		if ((isResort || forceYN) && this.tabIndex == 1) {
			// Set after the request has been sent. The response arrives asynchronously on the main
			// thread, so requestCallback sees the flag and sends the filter event once the
			// filtered total is known.
			overdueLoadPending = true;
		}
	}

	/**
	 * Shows the tab container for eligible seller lists and the seller ended list. The toggle
	 * group is hidden on the ended list, where only the manage button remains.
	 */
	public final void updateTabContainer() {
		if (tabContainer != null) {
			boolean isSellObjind = isSellerEndList();
			boolean shouldShow = isSellerListEligible() || isSellObjind;
			if (!shouldShow) {
				tabContainer.setVisibility(View.GONE);
			} else {
				tabContainer.setVisibility(View.VISIBLE);
				if (tabToggleGroup != null) {
					// 出售已結束不顯示 Tab 切換，只顯示管理鈕
					tabToggleGroup.setVisibility(isSellObjind ? View.GONE : View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * 更新 Tab 按鈕樣式
	 */
	public final void refreshTabButtons() {
		// Without the toggle group, the tab buttons are not styled at all.
		if (tabToggleGroup == null) return;

		// 更新 tab_all
		styleTabButton(tabAll);
		// 更新 tab_possibly_sold
		styleTabButton(tabPossiblySold);
	}

	public final void styleTabButton(Button tabButton) {
		if (tabButton == null) return;

		// The button is compared by identity: tabAll stands for tab 0, and any other button for
		// tab 1.
		boolean isSelected = tabIndex == (tabButton == tabAll ? 0 : 1);

		if (isSelected) {
			ViewUtils.setBackgroundDrawable(tabButton, getResources().getDrawable(R.drawable.border_orange_50_solid));
			tabButton.setTextColor(Color.parseColor("#FE7021"));
		} else {
			ViewUtils.setBackgroundDrawable(tabButton, getResources().getDrawable(R.drawable.orange3_30));
			tabButton.setTextColor(Color.parseColor("#2D2D2D"));
		}
	}

	/**
	 * Clears the set shared with the adapter, redraws the rows and refreshes the footer count and
	 * buttons.
	 */
	public final void clearSelection() {
		if (selectedPositions != null) {
			selectedPositions.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateSelectionFooter();
	}

	/**
	 * Shown only on the in-stock screen, on tab 0, for eligible seller lists. The close button in
	 * setupInstockAd only hides the view, so a later call here can show it again.
	 */
	public void updateInstockAd() {
		if (instockAd == null) return;
		if (tabIndex == 0 && isSellerListEligible() && this instanceof PubInStockItemListActivity) {
			instockAd.setVisibility(View.VISIBLE);
		} else {
			instockAd.setVisibility(View.GONE);
		}
	}

	/**
	 * 可能已售 Tab 沒有物件時顯示 not_found_block_overdue
	 */
	public final void updateOverdueBlock(boolean isEmpty) {
		// On tab 1 of an eligible list with no rows, this block replaces both not-found views; in
		// every other case it is hidden.
		if (notFoundBlockOverdue == null) return;
		if (tabIndex == 1 && isSellerListEligible() && isEmpty) {
			notFoundBlockOverdue.setVisibility(View.VISIBLE);
			if (textNotFound != null) textNotFound.setVisibility(View.GONE);
			if (mNotFoundSecondSellPostView != null) mNotFoundSecondSellPostView.setVisibility(View.GONE);
		} else {
			notFoundBlockOverdue.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新「可能已售」資訊橫幅顯示狀態
	 */
	public final void updatePossiblySoldBanner() {
		// The banner shows only on tab 1 of an eligible list and stays hidden once the user has
		// dismissed it.
		if (possiblySoldInfoBanner == null) return;
		
		// 只有在「可能已售」Tab 且條件符合時才顯示
		if (tabIndex == 1 && isSellerListEligible() && !infoBannerDismissed) {
			possiblySoldInfoBanner.setVisibility(View.VISIBLE);
		} else {
			possiblySoldInfoBanner.setVisibility(View.GONE);
		}
	}
	
	// 設置列表項目為管理模式的點擊監聽器
	public final void setItemClickForManage() {
		// Tapping a row toggles its position in the shared set. Adding is refused with a toast
		// once 20 are held, while removing is always allowed. A row without a checkBox view is
		// ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (manageMode) {
					// 管理模式：切換選取狀態（上限 20）
					CheckBox checkBox = view.findViewById(R.id.checkBox);
					if (checkBox != null) {
						checkBox.setButtonDrawable(R.drawable.checkbox_selector_pink);
						// HashSet.remove takes an Object, so the boxed position is removed as an
						// element.
						if (selectedPositions.contains(position)) {
							selectedPositions.remove(position);
						} else {
							// The cap of 20 matches the limit shown in updateSelectionFooter; the
							// 21st tap only shows a toast and changes nothing.
							if (selectedPositions.size() >= 20) {
								showToast(String.format("單次選擇上限為%d筆", 20));
								return;
							}
							selectedPositions.add(position);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						updateSelectionFooter();
					}
				}
			}
		});
	}
	
	/**
	 * The normal row handler, used outside manage mode. It opens the detail page without the
	 * camera panel and ignores rapid repeated taps.
	 */
	public final AdapterView.OnItemClickListener defaultItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			logger.debug("onItemClick callback...");
			
			if(isRepeatTap()) {
				return;
			}
			
			// Passes the row's hid as the item id; the position indexes the adapter directly.
			openItemDetail(adapter.getItem(position).getHid(), false);
			
		}
	};

	/**
	 * The manage button is visible on the seller ended list and on eligible seller lists, where
	 * tabIndex is 0 or 1. It is dimmed and disabled while the adapter is null or empty.
	 */
	public final void updateManageButton() {
		boolean isSellerEndList = isSellerEndList();
		// 管理鈕僅在出售已結束或賣場列表的 Tab 顯示
		if (isSellerEndList || (isSellerListEligible() && (tabIndex == 1 || tabIndex == 0))) {
			btnManage.setVisibility(View.VISIBLE);
			updateManageIcon(manageMode);
			// 僅在有物件時啟用管理按鈕
			boolean hasItems = adapter != null && !adapter.isEmpty();
			btnManage.setEnabled(hasItems);
			btnManage.setClickable(hasItems);
			
			// 不改變文字顏色，只降低透明度表示禁用狀態
			if (hasItems) {
				btnManage.setAlpha(1.0f);
			} else {
				btnManage.setAlpha(0.5f);
			}
		}else {
			btnManage.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from initListAndSearch before the adapter exists, so the final updateManageButton
	 * call leaves the button disabled until rows load. On other lists it returns early, and the
	 * tab, manage and batch buttons get no click handlers.
	 */
	public final void setupActionViews() {
		boolean isSellObjind = isSellerEndList();
		if (!isSellerListEligible() && !isSellObjind) {
			tabContainer.setVisibility(View.GONE);
			return;
		}
		tabContainer.setVisibility(View.VISIBLE);
		
		// 設置 Tab 容器的可見性（出售已結束不顯示 Tab 切換）
		tabToggleGroup.setVisibility(isSellObjind ? View.GONE : View.VISIBLE);
		
		// 設置 Tab 1「全部物件」點擊事件
		if (tabAll != null) {
			tabAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTab(0, false);
				}
			});
		}
		
		// 設置 Tab 2「可能已售」點擊事件
		if (tabPossiblySold != null) {
			tabPossiblySold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTab(1, false);
				}
			});
		}
		
		// 重新整理 Tab 按鈕樣式
		refreshTabButtons();

		// 以「可能已售」開啟時，待 UI 渲染後強制切換並載入
		if (getIntent().getBooleanExtra("isOpenOverDue",false) && tabIndex == 1) {
			// tabIndex is already 1 from onCreate, so the forced toggle is needed to run the tab-1
			// reload. Posting delays it until the view hierarchy has been laid out.
			tabToggleGroup.post(new Runnable() {
				@Override
				public void run() {
					toggleTab(1, true);
				}
			});
		}
		
		// 更新資訊橫幅狀態
		updatePossiblySoldBanner();
		updateInstockAd();

		// 設置管理鈕點擊事件
		btnManage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onManageToggle();
			}
		});
		
		// 設置批次操作按鈕事件
		if (btnOnsaleItems != null) {
			btnOnsaleItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmMoveToStock();
				}
			});
		}
		if (btnUpItems != null) {
			btnUpItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmPutOnSale();
				}
			});
		}
		if (btnDeleteItems != null) {
			btnDeleteItems.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete();
				}
			});
		}
		// This listener is set without a null check; the other batch buttons are guarded.
		btnCloseItems.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClose();
			}
		});

		// Runs before the adapter exists, so the manage button starts disabled.
		updateManageButton();
		
		// 設置資訊橫幅關閉按鈕事件
		if (infoCloseButton != null) {
			infoCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					infoBannerDismissed = true;
					if (possiblySoldInfoBanner != null) {
						possiblySoldInfoBanner.setVisibility(View.GONE);
					}
				}
			});
		}
		
		// Sets the ad text and close handler whatever the list type; updateInstockAd decides
		// visibility.
		setupInstockAd();
	}

	/**
	 * Leaves tab 1 before the superclass switches the menu, so a new data source starts on tab 0.
	 * Company accounts then lose the tab bar and the manage button.
	 */
	@Override
	public void switchMenu(int index) {
		// 離開「可能已售」查詢模式
		if (tabIndex == 1) {
			tabIndex = 0;
			refreshTabButtons();
			if (manageMode) exitManageMode();
		}
		super.switchMenu(index);
		// The early return skips the tab container and manage button updates that other accounts
		// receive.
		if (isCompanyAccount()) {
			// 公司帳號：隱藏 tab 與管理鈕
			if (tabContainer != null) tabContainer.setVisibility(View.GONE);
			if (btnManage != null) {
				btnManage.setVisibility(View.GONE);
			}
			tabIndex = 0;
			return;
		}
		updateTabContainer();
		updateManageButton();
	}

	/**
	 * Only the two seller list screens configure the second not-found view; other screens just
	 * keep it hidden. The heading and hint differ between the in-stock screen and the active
	 * screen.
	 */
	public final void setupNotFoundView() {
		String currentActivityClassName = getClass().getName();
		mNotFoundSecondSellPostView.setVisibility(View.GONE);
		if (!ArrayUtils.contains(sellerListClassNames, currentActivityClassName)) return;
		String objName = currentActivityClassName.equals(PubInStockItemListActivity.class.getName()) ? "庫存中" : "曝光上架";
		boolean isSellerStockList = currentActivityClassName.equals(PubInStockItemListActivity.class.getName());

		String htmlString =
				isSellerStockList
				? "建議你將「可銷售」物件放進庫存中，<br>安家網將提供物件優勢分析！幫你掌握買<br>家喜好,洞察市場競爭！"
				: "快去庫存中找找優勢分析的可售庫存！<br>還是手邊還有尚未刊登到安家網的物件？";
		TextView mNotFoundTv = mNotFoundSecondSellPostView.findViewById(R.id.not_found_tv);
		mNotFoundTv.setText(Html.fromHtml(String.format("<b>目前%s沒有物件</b>", objName)));

		mNotFoundTv = mNotFoundSecondSellPostView.findViewById(R.id.not_found_tv_context);
		mNotFoundTv.setText(Html.fromHtml(htmlString));

		// The add button opens the posting screen with the same objind and finishes this list, so
		// coming back creates a fresh list.
		mNotFoundSecondSellPostView.findViewById(R.id.btn_add_not_found).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PubItemListActivity.this, Post2Activity.class);
				intent.putExtra("objind", listType);
				PubItemListActivity.this.startActivity(intent);
				PubItemListActivity.this.finish();
			}
		});
	}

	/**
	 * The text is fixed; the close handler only hides the ad view for now.
	 */
	public final void setupInstockAd() {
		if (instockAdTitle != null) {
			instockAdTitle.setText(Html.fromHtml("<b>庫存是什麼?</b>"));
		}
		if (instockAdContent != null) {
			instockAdContent.setText(Html.fromHtml("建議你將手上<b>『可銷售』物件放進庫存中</b>，進行\"潛在買家\"優勢分析！若非『可銷售』物件，請移至關閉中。"));
		}
		if (instockAdClose != null) {
			instockAdClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (instockAd != null) instockAd.setVisibility(View.GONE);
				}
			});
		}
	}

	public final void initStaticFields() {
		int modeStoreNum = getCurrentMember().getIsMainMember();
		if(1 == modeStoreNum) {
			accType = 1;
		} else {
			accType = 1;
		}
		// src 3 is folded into 2, and any other value is kept; for example, 3 becomes 2 and 1
		// stays 1.
		src = src == 3 ? 2 : src;
	}

	public final void initListAndSearch() {
		// Clearing resets the bar and calls search(null), which reloads only if a keyword was
		// active. Submitting trims the input first.
		mSrchBar.setHandle(new SrchBar.SearchListener() {

			@Override
			public void onClearTapped() {
				mSrchBar.resetSearch();
				search(null);
			}

			@Override
			public void onSearch(FormEditText v) {
				search(v.getEditableText().toString().trim());
			}
		});

		// The menu must exist before its background is set from backgroundResId.
		createMenu();
		slidingMenu2.setBackgroundResource(backgroundResId);

		// Runs before the adapter exists, so manage and tab controls start in their empty-list
		// state.
		setupActionViews();
		// Replaces the view bound from R.id.listView with the one found by R.id.list; every later
		// adapter and listener call uses this reference.
		listView = (ListView) findViewById(R.id.list);
		adapter = createAdapter();
		// Binds selectedPositions to the adapter's own set, so selections and checkbox rendering
		// stay in step.
		selectedPositions = ((PubItemAdapter) adapter).getCheckedPositions();
		listView.setAdapter(adapter);
		// Attaches the scroll-bottom listener that loads the next page.
		setRefreshListener();

		listView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(PubItemListActivity.this));

		// The count message is looked up again after binding, and setTotalCount then writes to
		// this reference.
		message = findViewById(R.id.message);
		setupNotFoundView();
	}

	/**
	 * Each time the pull view reaches the bottom, the next page is requested with the current
	 * pageNum. requestCallback detaches this listener once a page brings no new rows.
	 */
	public void setRefreshListener() {
		mScrView.setOnRefreshListener(new PullToRefreshNestedScrollView.OnRefreshListener() {
			
			@Override
			public void onScrollBottom(PullToRefreshNestedScrollView v) {
				// 開始載入下一頁
				requestItemList();
			}
		});

	}

	@Override
	public void onActivityResult(int reqcod, int retcod, Intent retdoc) {
		
		super.onActivityResult(reqcod, retcod, retdoc);
		
		logger.debug("retcod: " + retcod + ", " + (retcod == RESULT_OK));
		logger.debug("reqcod: " + reqcod + ", " + (reqcod == 5));
		
		// Code 5 is the request code that openItemDetail uses. A returned publListType different
		// from this screen's type opens the matching list and finishes this one.
		if(reqcod == 5) { // 物件明細頁
			
			if(retdoc != null) {
				
				if(retdoc.hasExtra("publListType")) { // 直接跳至對應類型
					// The extra is read back as an enum constant, which is Serializable.
					PublListType listType = (PublListType) retdoc.getExtras().get("publListType");
					// Even after finish, the reload checks below still run on this instance.
					if (listType2 != listType) {
						new ActivityAdapter.ListSwitcher(this, listType).apply();
						finish();
					}
				}

				// "reload" takes precedence over "edited"; both restart from page 1 through
				// onSortChanged.
				if(retdoc.hasExtra("reload")) {
					
					// 重新讀取一次清單
					onSortChanged();
					
				} else if(retdoc.getBooleanExtra("edited", false)) {
					
					showProgress("下載物件清單中");

					onSortChanged();
				}

			}
			
		} else if(reqcod == 6) { // 刊登物件頁
			
			if(retdoc != null) {
				
				// Only a successful post reloads the list; a cancelled or failed post leaves it
				// unchanged.
				if(retdoc.getBooleanExtra("succ", false)) { // 判斷是否成功刊登物件
					
					showProgress("下載物件清單中");

					// 重新讀取一次清單
					onSortChanged();
					
				}
				
			}
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The content view must exist before ButterKnife binds the annotated fields.
		setContentView(R.layout.activity_item_list);
		
		// 確保根視圖可以接收焦點，防止按鈕獲得焦點
		ViewGroup rootView = findViewById(android.R.id.content);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);

		
		// Views are bound here, so every @BindView field stays null before this line.
		ButterKnife.bind(this);

		// "objind" holds "S" or "R". isSellObjind, lastScreenName and the PublListType lookup all
		// read it.
		listType = getIntent().getStringExtra("objind"); // 取得想要顯示的頁面
		
		// -1 means the extra is absent. A value of 0 or more later picks src: 1 stays 1, and any
		// other value maps to 2.
		currentIndex = getIntent().getIntExtra("isApiType", -1);

		// setupActionViews later sees tabIndex 1 and forces a tab-1 load.
		if (getIntent().getBooleanExtra("isOpenOverDue",false)) {
			tabIndex = 1; // 設為可能已售索引
		}

		// A lookup on the exact class, so listType2 is null for screens that no enum constant
		// names.
		listType2 = PublListType.fromClassAndObjind(getClass(), listType);
		boolean isListSwitchIntent = ActivityAdapter.ListSwitcher.isSwitchIntent(getIntent());

		// A switch intent carries the item to open after loading, and it resets the data source to
		// the default right-menu entry.
		if (isListSwitchIntent) {
			extraTag = ActivityAdapter.ListSwitcher.getExtraTag(getIntent());
			currentIndex = -1;
			src = RightMenuFuncData.func0.src;
			accType = RightMenuFuncData.func0.accType;
		}
		
		if("S".equals(listType)) {
			
			lastScreenName = "出售";
			
		} else if("R".equals(listType)) {
			
			lastScreenName = "出租";
			
		}
		
		// src must be normalised before initListAndSearch builds the tab and manage controls,
		// which depend on the account type.
		initStaticFields();

		initListAndSearch();

		// The blocking progress view stays up until requestCallback dismisses it.
		showProgress("下載物件清單中");
		
		// 工具列配置
		topBar = new ToolbarController(this)
				.setTitle(getString(R.string.fun_item_list))
				.setBackListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						logger.debug("onClick callanck>>>>");
						
						if(getIntent().getBooleanExtra("fin", false)) {
							finish();
						} else {
							finishWithResult();
						}
						
					}
				});

		// Marks the next load as the first of this screen.
		firstPageLoading = true; // 開啟第一次請求物件事件
		
		if(autoLoad) { // 是否開始進行 API 查詢

			RightMenuFuncData menuFuncData = null;
			// An explicit isApiType picks src directly. Otherwise the source stored for this
			// screen and objind is used; when nothing is stored, or on a switch intent, the
			// current src and accType are saved instead.
			if (currentIndex >= 0) {
				src = currentIndex == 1 ? 1 : 2;
				accType = 1;
				menuFuncData = RightMenuFuncData.func0.find(src, accType);
			} else {
				MemberManager memberManager = new MemberManager(this);
				Map<String, String> menuFunInfo = isListSwitchIntent ? null : memberManager.getInstockFunc(this.getClass(), listType);
				if (null != menuFunInfo) {
					src = Integer.parseInt(menuFunInfo.get("src"));
					accType = Integer.parseInt(menuFunInfo.get("accType"));
					menuFuncData = RightMenuFuncData.func0.find(src, accType);
				} else {
					memberManager.saveInstockFunc(getClass(), listType, src, accType);
				}
			}
			// Runs again because src may have changed above, and 3 must still fold into 2.
			initStaticFields();
			// Whether an entry was found decides which path performs the first load.
			hasRightMenuData = menuFuncData != null ? true : false;
			if (!hasRightMenuData) {
				requestItemList();
			} else {
				switchMenu(menuFuncData.funcType);
			}
		}

		// The flag is cleared so the onResume that follows creation does not start a second
		// reload.
		EditItem.listUpdate = false;

		// Set last, after initListAndSearch has assigned the final listView reference.
		listView.setOnItemClickListener(defaultItemClickListener);

	}
	
	/**
	 * Clears the shared selection set and drops the references once the superclass has torn down.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		// Clearing also empties the adapter's checked positions, since both hold the same set.
		if(selectedPositions != null) {
			selectedPositions.clear();
		}

		selectedPositions = null;

		topBar = null;
		
	}
	
	
	/**
	 * When EditItem.listUpdate is set (handleActionResponse sets it after a batch action), the
	 * list is rebuilt from page 1; otherwise the rows are only redrawn.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		// 有登入情況下進行頁面初始化
		if(getMemberUid() != 0) {
			
			/*
			 * 為重新查詢列表
			 */
			if(EditItem.listUpdate) {
				
				// The flag is cleared before reloading so one update triggers a single rebuild.
				EditItem.listUpdate = false;

				if(adapter != null) {
					adapter.clear();
				}
				
				pageNum = 1; // 重置頁面數量為第一頁
				
				// 重新設定 listener
				setRefreshListener();
				
				reachedEnd = false; // 重置抵達結尾
				firstPageLoading = true;
				// Marks that the list is being rebuilt because of the update flag rather than
				// normal paging.
				forceReload = true;

				/*
				 * 清單更新即馬上執行
				 */
				requestItemList();

			} else if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
		}
		
	}
	

	
	/**
	 * A linear scan that compares hids with equals, so each appended batch costs the batch size
	 * times the current row count.
	 */
	public boolean containsItem(SimpleItem item) {

		boolean ret = false;
		
		ArrayAdapter<SimpleItem> adapter = this.adapter;
		
		int count = adapter.getCount();
		
		for(int i = 0; i < count; i++) {
			if(item.getHid().equals(adapter.getItem(i).getHid())) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * 將尚未在清單中的物件加入 adapter
	 *
	 * @return 新加入的筆數
	 */
	public int appendItems(List<SimpleItem> items) {
		// Keeps only items whose hid is not already in the adapter and returns how many were
		// added. For example, with rows 1 to 20 shown and a page holding hids 19 to 38, it adds 18
		// and returns 18; a page of only known hids returns 0, which requestCallback reads as the
		// end.
		if (items.isEmpty()) {
			return 0;
		}
		List<SimpleItem> newItems = new ArrayList<>();
		for (SimpleItem item : items) {
			if (containsItem(item)) {
				continue;
			}
			newItems.add(item);
		}
		if (newItems.isEmpty()) {
			return 0;
		}
		logger.debug(">>>> minus size : " + newItems.size());
		// Adding all items at once keeps the adapter change to a single batch.
		adapter.addAll(newItems);
		return newItems.size();
	}
	
	// 以下為管理模式功能區域
	

    /**
     * 顯示確認視窗並執行回調
     * @param positiveActionName 動作名稱（用於顯示標題，例如：「上架」、「關閉」）
     * @param positiveText 正向按鈕標籤（例如：「確定上架」、「確定關閉」）
     * @param onConfirm 確認後的回調
     */
    public final void showConfirmDialog(String positiveActionName, String positiveText, Runnable onConfirm) {
		// Nothing is shown when no row is selected; the confirm* callers show a toast in that
		// case.
		if (selectedPositions == null || selectedPositions.isEmpty()) {
			return;
		}
		
        // The count appears in red in the title. For example, 3 rows with "關閉" read as "you
        // selected 3 items to turn into closed".
        int selectedCount = selectedPositions.size();
        
		// 標題：你選擇了「XX」筆物件進行操作
		StyledText titleText = new StyledText("你選擇了")
				.add(new StyledText(String.valueOf(selectedCount)).setTextColor("#F62E4F"))
				.add(new StyledText(
                "上架".equals(positiveActionName) ? "筆物件進行上架" :
                "刪除".equals(positiveActionName) ? "筆物件進行刪除" :
                "筆物件轉為" + positiveActionName
        ));
		// Action names other than "上架" and "刪除" use the generic "turn into" wording followed by
		// the action name.
		Spanned title = titleText.toSpanned();
		
		// 創建自定義標題視圖（包含關閉按鈕）
		RelativeLayout customTitle = new RelativeLayout(this);
		// The custom title holds the centred text and a top-right close icon; the icon dismisses
		// through confirmDialog.
		customTitle.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		customTitle.setPadding(0, ViewUtils.dpToPx(this, 20.0f), 0, 0);

		// 標題文字
		TextView titleTextView = new TextView(this);
		titleTextView.setText(title);
		titleTextView.setTypeface(null, Typeface.BOLD);
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dim_20sp));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		customTitle.addView(titleTextView, titleParams);

		// 關閉按鈕（右上角 X）
		ImageView closeButton = new ImageView(this);
		closeButton.setImageResource(R.drawable.ic_times_mark_pink);
		closeButton.setPadding(ViewUtils.dpToPx(this, 16.0f), ViewUtils.dpToPx(this, 16.0f), ViewUtils.dpToPx(this, 16.0f), ViewUtils.dpToPx(this, 16.0f));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 點擊 X 直接關閉對話框
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
			}
		});
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		customTitle.addView(closeButton, closeButtonParams);

		// 內容：根據不同操作顯示不同說明
		List<StyledText> parts = new ArrayList<>();
		if ("上架".equals(positiveActionName)) {
			parts.add(new StyledText("確認上架請按\"確定\"，或點選\"取消\"重新選擇。"));
		} else if ("刪除".equals(positiveActionName)) {
			parts.add(new StyledText("按下\"確定\"刪除後，"));
			parts.add(new StyledText("物件刊登廣告額度將無法恢復！").setTextColor("#FE7021"));
		} else if ("庫存".equals(positiveActionName)) {
			if (this instanceof EndItemListActivity) {
				parts.add(new StyledText("轉為【庫存】後，請確認此筆物件為"));
				parts.add(new StyledText("「可銷售」").setTextColor("#FE7021"));
				parts.add(new StyledText("狀態的物件，你可分享給買家瀏覽物件。"));
			} else {
				parts.add(new StyledText("【庫存】為存放"));
				parts.add(new StyledText("仍可銷售物件").setTextColor("#FE7021"));
				parts.add(new StyledText("，若為已賣掉或需要下架的物件請轉關閉物件；轉為【庫存】後，"));
				parts.add(new StyledText("其未使用完的廣告走期不會暫停，物件可以再重新上架").setTextColor("#FE7021"));
				parts.add(new StyledText("；但若廣告走期結束則需重新付費上架。"));
			}
		} else {
			// 關閉
			parts.add(new StyledText("轉為【關閉】後，"));
			parts.add(new StyledText("其未使用完的廣告走期不會暫停，物件可以再重新上架").setTextColor("#FE7021"));
			parts.add(new StyledText("；但若廣告走期結束則需重新付費上架。"));
		}
		Spanned content = StyledText.joinAll(parts);
		
		// The builder comes from a titled-message helper, but setCustomTitle and setView below
		// replace both the title and the message area.
		AlertDialog.Builder builder = ViewUtils.createTitledMessageDialog(this, null, "<br>");
		builder.setCustomTitle(customTitle);
		
		// 創建自定義內容視圖
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(ViewUtils.dpToPx(this, 24.0f), 0, ViewUtils.dpToPx(this, 24.0f), ViewUtils.dpToPx(this, 16.0f));
		
		// 內容文字
		TextView contentTextView = new TextView(this);
		contentTextView.setText(content);
		contentTextView.setLineSpacing(ViewUtils.dpToPx(this, 4.0f), 1.0f);
		contentLayout.addView(contentTextView);
		
		builder.setView(contentLayout);
		
		// onConfirm runs only from the positive button; the close icon, the negative button and
		// back-press all just dismiss.
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onConfirm != null) {
					onConfirm.run();
				}
			}
		});
		builder.setNegativeButton("取消", null);
		// Stored before showing so the close icon's listener can reach it.
		confirmDialog = builder.create();
     	confirmDialog.setCancelable(true);
		
		// 設置按鈕文字顏色
		int positiveTextColor = Color.parseColor("#FF7D0A");
		int negativeTextColor = getColor(R.color.gray4);
		// Button colours are applied to the created dialog before show.
		ViewUtils.styleDialogButtons(this, confirmDialog, positiveTextColor, null, negativeTextColor, null, false);
		confirmDialog.show();
     }
    
    /**
     * Confirming posts PUT_ON_SALE for the selected rows through doBatchAction.
     */
    public final void confirmPutOnSale() {
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            showToast("請選擇要上架的物件");
			return;
        }
        showConfirmDialog("上架", "確定上架", new Runnable() {
            @Override
            public void run() {
                doBatchAction("上架", ApiEndpoints.PUT_ON_SALE, "物件已上架");
            }
        });
    }
    
    /**
     * Confirming posts DELETE_ITEMS. The dialog warns that listing credit is not restored.
     */
    public final void confirmDelete() {
    	if (selectedPositions == null || selectedPositions.isEmpty()) {
    		showToast("請選擇要刪除的物件");
			return;
    	}
        showConfirmDialog("刪除", "確定", new Runnable() {
            @Override
            public void run() {
                doBatchAction("刪除", ApiEndpoints.DELETE_ITEMS, "物件已刪除");
            }
        });
    }
    
    /**
     * Close goes through closeSelectedItems rather than doBatchAction, so closing from tab 1 can
     * send the tracking event.
     */
    public final void confirmClose() {
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            showToast("請選擇要關閉的物件");
			return;
        }
        showConfirmDialog("關閉", "確定關閉", new Runnable() {
            @Override
            public void run() {
            	closeSelectedItems();
            }
        });
    }

    /**
     * Builds the hid list from the selected positions, skipping rows with no item or hid; if none
     * remain, it stops the progress view and shows a toast.
     */
    public final void closeSelectedItems() {
    	if (selectedPositions == null || selectedPositions.isEmpty()) return;
    	showProgress("關閉物件中...");
    	List<Long> hids = new ArrayList<Long>();
    	for (int position : selectedPositions) {
    		SimpleItem item = adapter.getItem(position);
    		if (item == null || item.getHid() == null) continue;
    		hids.add(item.getHid());
    	}
    	if (hids.isEmpty()) {
    		dismissProgress();
    		showToast("沒有可關閉的物件");
    		return;
    	}

    	Map<String, Object> data = buildBatchParams(hids);
    	// The close endpoint receives an empty reason with every request.
    	data.put("reason", "");

    	// The tab-1 event runs only after a successful response, before the success toast and the
    	// list refresh.
    	postRequestWithCallback(ApiEndpoints.CLOSE_ITEMS, data, "物件已關閉", tabIndex == 1 ? new Runnable() {
            @Override
            public void run() {
				sendSellerCloseRiskItemEvent();
			}
        } : null);
    }
    
    /**
     * 執行批次操作
     * @param action 動作名稱（用於顯示）
     * @param endpoint API endpoint
     * @param successMessage 成功訊息
     */
	public final void doBatchAction(String action, String endpoint, String successMessage) {
		// Gathers the hids of the selected rows, posts them to endpoint and shows successMessage
		// on success. The progress label is the action followed by "中...".
		if (selectedPositions == null || selectedPositions.isEmpty()) {
			return;
		}

		showProgress(action + "中...");

		List<Long> hids = new ArrayList<>();
		for (int position : selectedPositions) {
			SimpleItem item = adapter.getItem(position);
			if (item != null && item.getHid() != null) {
				hids.add(item.getHid());
			}
		}

		if (hids.isEmpty()) {
			dismissProgress();
			showToast("沒有可" + action + "的物件");
			return;
		}

		Map<String, Object> data = buildBatchParams(hids);
		// The empty reason is added only for the close endpoint, matching closeSelectedItems.
		if (endpoint.equals(ApiEndpoints.CLOSE_ITEMS)) {
			data.put("reason", "");
		}
		postBatchRequest(endpoint, data, successMessage);
	}
    
    /**
     * 組裝批次操作的 request 參數
     */
    public final Map<String, Object> buildBatchParams(List<Long> hids) {
        // Turns hids into strings and flags the call as a batch. For example, [101, 205] becomes
        // hid ["101", "205"] with batch 1.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("uid", getMemberUid().toString());
        List<String> hidStr = new ArrayList<String>();
        for (Long id : hids) {
            hidStr.add(id.toString());
        }
        data.put("hid", hidStr);
        data.put("batch", 1);
        return data;
    }
    
    /**
     * 執行批次操作的 POST request
     */
    public final void postBatchRequest(String endpoint, Map<String, Object> data, String successMessage) {
        postRequestWithCallback(endpoint, data, successMessage, null);
    }

    /**
     * 通用 POST request：統一處理失敗與解析邏輯，並可在成功時執行回調
     */
    public final void postRequestWithCallback(String endpoint, Map<String, Object> data, String successMessage, Runnable onSuccess) {
        // A transport failure prefers the server's message and falls back to the generic failure
        // string; a received response goes to handleActionResponse.
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                dismissProgress();
                String errorMsg = response.getMessage();
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    showToast(errorMsg);
                } else {
                    showToast(getString(R.string.alert_query_failed));
                }
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleActionResponse(response, successMessage, onSuccess);
            }
        }, endpoint, data).execute();
    }

	/**
	 * Every path calls dismissProgress once: success, server failure and parse exception.
	 */
	public final void handleActionResponse(ApiResponse response, String successMessage, Runnable onSuccess) {
		// Reads st, msg and the optional hidStatus. Only st equal to 1 counts as success.
		try {
			JsonObject result = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
			// A missing or non-primitive st stays 0 and means failure. A string "1" also stays 0,
			// because only numbers and booleans are read.
			int st = 0;
			if (result.has("st")) {
				JsonElement stElement = result.get("st");
				if (stElement.isJsonPrimitive()) {
					JsonPrimitive primitive = stElement.getAsJsonPrimitive();
					if (primitive.isNumber()) {
						st = primitive.getAsInt();
					} else if (primitive.isBoolean()) {
						// A boolean st is mapped to a number, so true succeeds like 1.
						st = primitive.getAsBoolean() ? 1 : 0;
					}
				}
			}
			String msg = "";
			if (result.has("msg") && !result.get("msg").isJsonNull()) {
				msg = result.get("msg").getAsString();
			}
			JsonObject hidStatus = null;
			if (result.has("hidStatus") && !result.get("hidStatus").isJsonNull()) {
				hidStatus = result.get("hidStatus").getAsJsonObject();
			}

			// Success order: the progress view is dismissed, then onSuccess runs, a message is
			// shown (the server's msg takes precedence), hidden rows are removed, the last page is
			// re-fetched and the selection is cleared.
			if (st == 1) {
				dismissProgress();
				if (onSuccess != null) {
					onSuccess.run();
				}
				if (!msg.isEmpty()) {
					showToast(msg);
				} else if (successMessage != null && !successMessage.isEmpty()) {
					showToast(successMessage);
				}
				if (hidStatus != null) {
					removeHiddenItems(hidStatus);
				}
				reloadCurrentPage();
				clearSelection();
				// Makes the next onResume rebuild the list from page 1.
				EditItem.listUpdate = true;

			} else {
				// 失敗
				dismissProgress();
				// A failure with a server message shows a dialog so the text stays readable;
				// without a message, a toast is shown.
				if (!msg.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setMessage(msg)
							.setPositiveButton("確定", null);
					builder.show();
				} else {
					showToast(getString(R.string.alert_query_failed));
				}
			}
		} catch (Exception e) {
			// Covers malformed JSON and unexpected field types, and still dismisses the progress
			// view.
			logger.error(e.getMessage());
			dismissProgress();
			showToast(getString(R.string.alert_query_failed));
		}
	}

	/**
	 * 重新讀取目前已載入的最後一頁，不清空清單
	 */
	public final void reloadCurrentPage() {
		if (adapter == null) {
			return;
		}
		// pageNum is the next page to fetch, so the last loaded page is one less, never below 1.
		// For example, pageNum 4 reloads page 3, and pageNum 1 reloads page 1.
		int reloadPageNum = Math.max(1, pageNum - 1);
		Map<String, Object> data = new HashMap<>();

		data.put("uid", getMemberUid().toString());
		data.put("listType", getListType());
		data.put("pageNum", reloadPageNum);
		data.put("pageOffset", getPageSize());
		data.put("src", getSrc());
		data.put("accType", getAccType());
		data.put("objind", getObjInd());

		// 排序清單
		List<String> sortOrderList = getSortOrderList();

		if (sortOrderList != null && !sortOrderList.isEmpty()) {
			data.put("sort", sortOrderList);
		}

		// 搜尋關鍵字
		String keyword = getKeyword();
		if (keyword != null) {
			keyword = keyword.trim();
		}
		if (StringUtils.isNotBlank(keyword)) {
			data.put("keyword", keyword.trim());
		}

		// Uses the same query fields as requestItemList, including the overdue filter, so the
		// re-fetched page matches what is on screen.
		if (isSellerListEligible() && tabIndex == 1) {
			data.put("isOverdue", "1");
		}

		// 重新讀取後還原目前頁數
		final int savedPageNum = pageNum;
		// This private callback leaves requestCallback out, so paging, the end-of-list check and
		// onListLoaded are not triggered. Returned rows pass through appendItems, which adds only
		// hids not already shown; existing rows are not replaced.
		new ApiRequest(new ApiRequest.ApiCallback(this) {
			@Override
			public void onRequestFailed(ApiResponse response) {
				logger.error("Failed to load page data: " + response.getMessage());
				// pageNum is restored on every outcome so the next scroll still fetches the page
				// it would have fetched.
				pageNum = savedPageNum;
			}

			@Override
			public void onRequestSuccess(ApiResponse response) {
				try {
					if (response.empty()) {
						logger.error("empty, drop");
						return;
					}
					JsonObject result = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
					if (result.has("total")) {
						setTotalCount(result.get("total").getAsLong());
					}
					List<SimpleItem> items = new Gson().fromJson(result.get("items"),
							new TypeToken<ArrayList<SimpleItem>>(){}.getType());
					appendItems(items);
					// No progress view is dismissed here, because handleActionResponse already
					// dismissed it.
					pageNum = savedPageNum;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					pageNum = savedPageNum;
				}
			}
		}, ApiEndpoints.ITEM_LIST, data).execute();
	}

	public final void restoreSortButtonState() {
		// sortOrder holds the field at index 0 and the direction at index 1; shorter arrays are
		// skipped.
		if (sortBar == null || sortOrder == null || sortOrder.length < 2) {
			return;
		}
		try {
			String currentSort = sortOrder[0]; // e.g. "sorttime"
			String currentOrder = sortOrder[1]; // e.g. "desc"
			ViewGroup contentView = findViewById(android.R.id.content);
			for (View view : PubItemActivity.findViewsByTag(contentView, "sortButton")) {
				if (!(view instanceof TextView)) continue;
				TextView textView = (TextView) view;
				View parentLayout = (View) textView.getParent();
				String sortText = textView.getText().toString();

				boolean isSelected;
				// Button labels map to sort fields: the two time labels use modtime, the price and
				// rent labels use listprice, and the update-time label uses sorttime.
				if ("上架時間".equals(sortText) || "修改時間".equals(sortText)) {
					isSelected = "modtime".equals(currentSort);
				} else if ("售價".equals(sortText) || "租金".equals(sortText)) {
					isSelected = "listprice".equals(currentSort);
				} else if ("更新時間".equals(sortText)) {
					isSelected = "sorttime".equals(currentSort);
				} else {
					isSelected = false;
				}

				if (isSelected) {
					// Only the first matching button gets its icon; "desc" shows the up arrow and
					// anything else shows the down arrow.
					setSortIcon(textView, "desc".equals(currentOrder) ? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow);
					break;
				}
			}
		} catch (Exception e) {
			logger.error("restoreSortButtonState error: " + e.getMessage());
		}
	}

	public final void sendSellerCloseRiskItemEvent() {
		// Tracking errors are logged and swallowed so a failed event cannot break the close flow.
		try {
			Map<String, String> params = getMemberTrackingParams();
			dispatchTracker(createEventBuilder("seller_close_riskitem")
					.build("my_zennotia_seller", "關閉可能過期物件", params));
		} catch (Exception e) {
			logger.error("sendSellerCloseRiskItemEvent error: {}", e.getMessage());
		}
	}

	public final void sendSellerFilterRiskItemEvent() {
		try {
			Map<String, String> params = getMemberTrackingParams();
			// Sent only after the tab-1 page has loaded, so totalCount holds the filtered total.
			params.put("object_quantity", String.valueOf(totalCount));
			dispatchTracker(createEventBuilder("seller_filter_riskitem")
					.build("my_zennotia_seller", "篩選可能過期物件", params));
		} catch (Exception e) {
			logger.error("sendSellerFilterRiskItemEvent error: {}", e.getMessage());
		}
	}

	/**
	 * 移除已在後端隱藏的物件
	 *
	 * @param hidStatus 以 hid 為 key 的 JsonObject，值為 true 或 1 的 hid 會被移除
	 */
	public final void removeHiddenItems(JsonObject hidStatus) {
		try {
			// 收集所有需要移除的 hid
			List<Long> hidsToRemove = new ArrayList<>();

			// Each key is a hid string, and it is removed when its value is boolean true or the
			// number 1. For example, {"101": true, "102": 0, "abc": 1} removes 101, keeps 102 and
			// logs "abc" as invalid.
			Iterator<Map.Entry<String, JsonElement>> iterator = hidStatus.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, JsonElement> entry = iterator.next();
				String hidStr = entry.getKey();
				JsonElement statusElement = entry.getValue();

				// 值為 true 或 1 時移除
				boolean shouldRemove = false;
				if (statusElement.isJsonPrimitive()) {
					JsonPrimitive primitive = statusElement.getAsJsonPrimitive();
					if (primitive.isBoolean()) {
						shouldRemove = primitive.getAsBoolean();
					} else if (primitive.isNumber()) {
						shouldRemove = primitive.getAsInt() == 1;
					}
				}

				if (shouldRemove) {
					try {
						hidsToRemove.add(Long.parseLong(hidStr));
					} catch (NumberFormatException e) {
						logger.error("Invalid hid format: " + hidStr);
					}
				}
			}

			if (hidsToRemove.isEmpty() || adapter == null) {
				return;
			}

			// 從 adapter 中移除這些 item
			for (int i = adapter.getCount() - 1; i >= 0; i--) {
				SimpleItem item = adapter.getItem(i);
				if (item != null && item.getHid() != null && hidsToRemove.contains(item.getHid())) {
					adapter.remove(item);
				}
			}

			// 更新 adapter
			adapter.notifyDataSetChanged();

			// 清空選取
			if (selectedPositions != null) {
				// Removing rows shifts adapter indexes, so stored positions would point at the
				// wrong rows and are cleared.
				selectedPositions.clear();
			}
		} catch (Exception e) {
			logger.error("Failed to process hidStatus: " + e.getMessage());
		}
	}

	/**
	 * 從 Intent 重新初始化請求資料
	 */
	public void initFromIntent() {
		// Re-reads the objind and source from the intent, normalises src and empties the keyword
		// and search bar. It does not request the list.
		listType = getIntent().getStringExtra("objind");
		currentIndex = getIntent().getIntExtra("isApiType", -1);
		if (listType != null) {
			lastScreenName = listType.equals("S") ? "出售" : "出租";
		}
		initStaticFields();
		keyword = "";
		mSrchBar.setText("");
	}
}
