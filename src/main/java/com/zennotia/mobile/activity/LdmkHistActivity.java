/*
 * Lets the user pick a landmark search, either from saved history or by searching landmark names
 * through the API, and returns the pick to the caller. createIntent packs the object kind,
 * keyword, city and town ids. onCreate builds a title bar, a history list and a search bar in
 * code, then passes the launch intent to onNewIntent, which reads those extras and refreshes the
 * views. Submitting a keyword sends a landmark search request and cancels earlier ones, and the
 * results list the typed keyword first. Choosing a history entry or a result finishes with
 * RESULT_OK and the extras type, title and ldmk. A chosen search result is also saved to that
 * object kind's history.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.LandmarkHistoryView;
import com.zennotia.mobile.ui.LandmarkSearchBar;
import com.zennotia.mobile.ui.ToolbarController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringUtils;
import com.google.gson.reflect.TypeToken;
import app.browser.ViewUtils;

/**
 * 地標歷史記錄
 */
public class LdmkHistActivity extends AppBaseActivity {
  public static final Logger logger = LoggerFactory.getLogger(LdmkHistActivity.class);
  public final int initialIndex = 1;
  public ToolbarController titleBar;
  public LandmarkSearchBar searchBar;
  public LandmarkHistoryView historyView;
  /**
   * Served to the history view through its listener's data() and compared against fresh loads in
   * isSameHistory.
   */
  public List<ItemSearchHist> histories = new ArrayList<>();
  /**
   * Served to the search bar through its listener's data().
   */
  public List<Landmark> landmarks = new ArrayList<>();
  /**
   * The keyword entry. It is created from the intent keyword or from the first search, then
   * renamed on later searches, so the same object always heads the result list.
   */
  public Landmark landmark;

  public String city;                    // 所在縣市
  public Set<String> zipcodes;           // 選中的鄉鎮
  public String objectKind;
  public List<ApiRequest> pendingRequests = new ArrayList<>();   // 查詢地標的請求

  /**
   * The keyword extra is added only when non-empty, and city is always added even when null. Town
   * ids go into a HashSet, a Serializable Set that onNewIntent reads back with
   * getSerializableExtra.
   */
  public static Intent createIntent(
    Context context, String objectKind, String keyword, String cityId,
    Set<String> townIds) {
    Intent intent = new Intent(context, LdmkHistActivity.class);
    intent.putExtra("objind", objectKind);
    if (!StringUtils.isEmpty(keyword)) {
      intent.putExtra("keyword", keyword);
    }
    if (townIds != null) {
      HashSet<String> zipcodes = new HashSet<>();
      zipcodes.addAll(townIds);
      intent.putExtra("zipcode", zipcodes);
    }
    intent.putExtra("city", cityId);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Shows the keyboard on entry and pans the window instead of resizing it when the keyboard
    // opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams
      .SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams
      .SOFT_INPUT_STATE_VISIBLE);
    // Views are built in code, each given an id from newViewId.
    LinearLayout layout = new LinearLayout(this);
    layout.setId(newViewId());
    layout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
      .MATCH_PARENT);
    layout.setLayoutParams(layoutParams);
    addTitleBar(layout);

    ConstraintLayout constraintLayout = new ConstraintLayout(this);
    constraintLayout.setId(newViewId());
    constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout
      .LayoutParams.MATCH_PARENT));
    layout.addView(constraintLayout);
    // The history view is added before the search bar, so the search bar is drawn above it in the
    // ConstraintLayout.
    addHistoryView(constraintLayout);
    addSearchBar(constraintLayout);

    setContentView(layout);
    ViewUtils.enableRootLayoutTransitions(this);
    // The launch intent takes the same path as later intents. This must follow the view setup
    // because onNewIntent uses searchBar and historyView.
    onNewIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent returning the latest intent.
    setIntent(intent);
    objectKind = intent.getStringExtra("objind");
    String keyword = intent.getStringExtra("keyword");
    // An empty keyword leaves any earlier landmark in place.
    if (!StringUtils.isEmpty(keyword)) {
      landmark = new Landmark(keyword);
    }
    if (intent.hasExtra("city")) {
      String cityId = intent.getStringExtra("city");
      // The city is copied onto a landmark only if one exists, while the city field takes the
      // extra even when it is null.
      if (landmark != null) {
        landmark.setCityId(cityId);
      }
      city = cityId;
    }
    // Without this extra, zipcodes from an earlier intent stay in use.
    if (intent.hasExtra("zipcode")) {
      zipcodes = (Set<String>) intent.getSerializableExtra("zipcode");
    }
    searchBar.setSearchBarText(keyword);
    searchBar.refreshSearchBar();
    refreshHistoryView();
  }

  public void addTitleBar(ViewGroup parent) {
    String title = getTitleText();
    LayoutInflater inflater = getLayoutInflater();
    inflater.inflate(R.layout.toolbar_container, parent);
    titleBar = new ToolbarController(parent)
      .setTitle(title)
      .setBarVisibility(View.GONE);
  }

  public void addHistoryView(ViewGroup parent) {
    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout
      .LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.MATCH_PARENT);
    // Reserves 56dp below the history list.
    layoutParams.bottomMargin = dpToPx(56.0F);
    LandmarkHistoryView view = new LandmarkHistoryView(this, new LandmarkHistoryView.Listener() {
      public void onHist(ItemSearchHist history) {
        onHistorySelected(history);
      }

      public void onClear() {
        onClearHistory();
      }

      public List<ItemSearchHist> data() {
        return histories;
      }
    });
    view.setId(newViewId());
    view.setLayoutParams(layoutParams);
    // Touching the list hides the soft keyboard.
    view.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
    parent.addView(view);
    historyView = view;
  }

  public void addSearchBar(ViewGroup parent) {
    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout
      .LayoutParams.WRAP_CONTENT);
    LandmarkSearchBar searchBar = new LandmarkSearchBar(this, new LandmarkSearchBar.Listener() {
      public void onSelect(Landmark landmark, int index) {
        onLandmarkSelected(landmark, index);
      }

      public void onSubmit(FormEditText keyword) {
        searchLandmark(keyword.getText().toString());
      }

      public List<Landmark> data() {
        return landmarks;
      }
    });
    searchBar.setId(newViewId());
    searchBar.setLayoutParams(layoutParams);
    searchBar.setFocusableInTouchMode(true);
    searchBar.setFocusable(true);
    searchBar.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(
      this));
    parent.addView(searchBar);
    this.searchBar = searchBar;
  }

  /**
   * A blank keyword shows the history and clears the results. Any other keyword hides the history
   * and starts a search. For example, "  park  " is trimmed to "park".
   */
  public void searchLandmark(String value) {
    String keyword = normalizeKeyword(value);
    boolean isEmpty = StringUtils.isBlank(keyword);
    setLoadingState(isEmpty);
    if (isEmpty) return;
    Map fields = new TreeMap<>();
    fields.put("landmark", keyword);
    try {
      // A numeric city such as "5" is sent as Integer 5. A non-numeric or null city makes valueOf
      // throw, so the raw value is sent instead.
      fields.put("city", Integer.valueOf(city));
    } catch (Exception e) {
      fields.put("city", city);
    }
    if (zipcodes != null) {
      fields.put("zipcode", zipcodes);
    }

    // Unfinished requests are cancelled and dropped, so only the newest search stays tracked.
    if (!pendingRequests.isEmpty()) {
      for (ApiRequest r : pendingRequests) {
        r.cancel(true);
      }
      pendingRequests.clear();
    }
    ApiRequest request = new ApiRequest(
      new ApiRequest.ApiCallback(this) {
        @Override
        public void onRequestFailed(ApiResponse response) {
          LdmkHistActivity.this.onRequestError(response);
        }

        @Override
        public void onRequestSuccess(ApiResponse response) {
          // Passes the trimmed keyword that was actually searched.
          LdmkHistActivity.this.onSearchSuccess(keyword, response);
        }
      }, "sellItem.search.landmark", fields);
    pendingRequests.add(request);
    request.send();
  }

  /**
   * dismissProgress in the finally block runs on every path, including the early returns.
   */
  public void onSearchSuccess(String text, ApiResponse response) {
    try {
      searchBar.clearResults();
      // If the text was cleared before the response arrived, the history is shown again and the
      // response is ignored.
      boolean isEmpty = searchBar.isSearchTextEmpty();
      if (isEmpty) {
        setLoadingState(isEmpty);
        return;
      }

      String json = response.getJsonData();
      // An empty response is handled like a failed request, which logs a warning and shows a
      // toast.
      if (response.empty()) {
        logger.info(String.format("incorrect data: %s", json));
        onRequestError(response);
        return;
      }

      JsonObject data = (new JsonParser()).parse(json).getAsJsonObject();
      List<Landmark> landmarks = new ArrayList<>();
      // For example, a first search for "park" creates Landmark("park"), and a later search for
      // "museum" renames that same object.
      if (landmark == null) {
        landmark = new Landmark(text);
      } else if (!landmark.getName().equals(text)) {
        landmark.setName(text);
      }
      landmarks.add(landmark);
      // A found count above 0 appends the returned landmarks after the keyword entry. Index 0
      // therefore stays the keyword, which onLandmarkSelected maps to type "kw".
      boolean found = data.get("found").getAsInt() > 0;
      if (found) {
        String list = data.getAsJsonArray("landmarks").toString();
        Gson gson = new Gson();
        Type type = new TypeToken<List<Landmark>>() {
        }.getType();
        landmarks.addAll((List<Landmark>) gson.fromJson(list, type));
      }

      for (Landmark l : landmarks) {
        logger.info("ldmk: " + l);
      }
      searchBar.addResults(landmarks);
      searchBar.notifyResultsChanged();
    } finally {
      dismissProgress();
    }
  }

  /**
   * Null, empty or whitespace-only input is returned unchanged; anything else is trimmed.
   */
  public final String normalizeKeyword(String keyword) {
    if (StringUtils.isBlank(keyword)) return keyword;
    return keyword.trim();
  }

  /**
   * true means there is no keyword: results are cleared and history is shown. false hides the
   * history under the results.
   */
  public void setLoadingState(boolean loading) {
    if (loading) {
      searchBar.clearResults();
      searchBar.notifyResultsChanged();
    }
    historyView.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  /**
   * type is "kw" when the stored landmark has no search value, otherwise "ldmk". If building the
   * extras throws, for example on a null landmark, the error is logged and RESULT_OK is still
   * returned with whatever extras were set.
   */
  public void onHistorySelected(ItemSearchHist history) {
    logger.info("onHist callback");
    logger.info(String.format("hist: %s", history));
    Landmark l = history.getLdmk();
    Intent intent = new Intent();
    try {
      intent.putExtra("type", l.getSearchValue() == null ? "kw" : "ldmk");
      intent.putExtra("title", l.getName());
      intent.putExtra("ldmk", (android.os.Parcelable) l);
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * The fresh list is always bound. The clear, add and notify steps are skipped when every entry's
   * data matches this.histories in order.
   */
  public void refreshHistoryView() {
    List<ItemSearchHist> histories = loadHistories();
    historyView.bindHistories(histories);
    if (isSameHistory(histories)) return;
    historyView.clearHistories();
    historyView.addHistories(histories);
    historyView.notifyHistoriesChanged();
  }

  /**
   * The finally block dismisses the progress indicator even if reading the message or showing the
   * toast throws.
   */
  public void onRequestError(ApiResponse response) {
    try {
      String message = response.getMessage();
      logger.warn(String.format("err: %s", message));
      showToast(getResources().getString(R.string.home_page_title));
    } finally {
      dismissProgress();
    }
  }

  /**
   * The copy drops area name, city name and item count before it is saved and returned. Index 0 is
   * the keyword entry that onSearchSuccess places first.
   */
  public void onLandmarkSelected(Landmark src, int index) {
    setSearchKey(AnalyticsEvents.sellSearchKeywordsSelect);
    logger.info("onHist callback");
    logger.info(String.format("hist: %s, idx: %d", src, Integer.valueOf(index)));
    Landmark copy = copyLandmark(src);
    // Used only in the log line below.
    String output = (index == 0) ? "kw" : "ldmk";
    logger.info("type: " + output + ", title: " + copy.getName());
    saveLandmark(copy);
    Intent intent = new Intent();
    intent.putExtra("type", index == 0 ? "kw" : "ldmk");
    intent.putExtra("title", copy.getName());
    intent.putExtra("ldmk", (android.os.Parcelable) copy);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Returns false on a size mismatch and otherwise compares each pair of data strings by position.
   */
  public boolean isSameHistory(List<ItemSearchHist> histories) {
    if (this.histories.size() != histories.size()) return false;
    for (int i = 0; i < this.histories.size(); i++) {
      String s1 = this.histories.get(i).getData();
      String s2 = histories.get(i).getData();
      if (!s1.equals(s2)) return false;
    }
    return true;
  }

  /**
   * Each entry's JSON data is parsed into a Landmark and attached with setLdmk, which
   * onHistorySelected reads.
   */
  public List<ItemSearchHist> loadHistories() {
    Gson gson = new Gson();
    List<ItemSearchHist> histories = new SrchMgr(this)
      .trimLandmarkHistory(objectKind);
    for (ItemSearchHist h : histories) {
      h.setLdmk(gson.fromJson(h.getData(), Landmark.class));
    }
    return histories;
  }

  protected int getTitleResource() {
    // An empty kind or "S" selects the sell title; any other kind selects the rent title.
    if (StringUtils.isEmpty(objectKind) || objectKind.equals("S")) {
      return R.string.sell_item_filter_category_history_title;
    }
    return R.string.rent_item_filter_category_history_title;
  }

  public String getTitleText() {
    int strId = getTitleResource();
    return getString(strId);
  }

  public void onClearHistory() {
    logger.info("onClear callback ...");
    clearHistory();
    // Reloads after deleting so the list reflects what is now stored.
    refreshHistoryView();
  }

  public void saveLandmark(Landmark lm) {
    // Stored as JSON under objectKind, the same form loadHistories parses back.
    new SrchMgr(this).saveLandmarkHistory(objectKind, new Gson().toJson(lm));
  }

  public void clearHistory() {
    new SrchMgr(this).deleteLandmarkHistory(objectKind);
  }

  public Landmark copyLandmark(Landmark src) {
    try {
      Landmark copy = (Landmark) src.clone();
      copy.setAreaName(null);
      copy.setCityName(null);
      copy.setItemsCount(null);
      return copy;
    } catch (CloneNotSupportedException e) {
      // On CloneNotSupportedException the error is logged and null is returned.
      logger.error(e.getMessage());
    }
    return null;
  }
}
