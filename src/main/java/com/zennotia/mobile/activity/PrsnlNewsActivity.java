/*
 * Shows a paged list of personal messages, with an empty-state panel, and fetches each page from
 * the "active.msg.list" API. onCreate builds the header, the empty view and the NewsListView,
 * hides both body views and starts the list loading. The list's onLoadMore listener calls
 * loadMessages, which parses the JSON array into NewsItems, advances page and appends them, or
 * turns off load-more once a page comes back empty. The page counter is shared state: refresh()
 * sets it back to 0 and resets the list on every new intent and every intent callback.
 */
package com.zennotia.mobile.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.NewsListView;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrsnlNewsActivity extends AppBaseActivity {

  public static final Logger LOG7 = LoggerFactory.getLogger(PrsnlNewsActivity.class);
  public ToolbarController header;
  public NewsListView newsList;
  public RelativeLayout emptyView;

  /**
   * Index of the next page to request; it starts at 0, moves forward only after a non-empty page,
   * and refresh() sets it back to 0.
   */
  public int page = 0;
  /**
   * Counter for view ids assigned in code; addEmptyView takes 1 and leaves the counter at 2.
   */
  public int nextViewId = 1;
  public int pageSize = 20;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout content = new LinearLayout(this);
    content.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    content.setOrientation(LinearLayout.VERTICAL);
    ViewFactory.enableLayoutTransition(content);
    setContentView(content);
    addHeader(content);

    RelativeLayout body = new RelativeLayout(this);
    body.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    ViewFactory.enableLayoutTransition(body);
    content.addView(body);
    addEmptyView(body);
    addNewsList(body);
    // Both views stay hidden until a successful response picks one of them through
    // setEmptyVisible.
    setViewsHidden(true);

    // The onLoadMore listener set in addNewsList is what calls loadMessages.
    newsList.startLoading();
  }

  @Override
  public void onIntentReceived(Intent intent) {
    LOG7.debug("onNotifViewStateUpdate callback");
    refresh();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent() calls return this intent before the list is reset.
    setIntent(intent);
    refresh();
  }

  /**
   * Hands the parsed page to the list's callback and returns how many items were passed, which is
   * used only for logging.
   */
  public int appendItems(NewsListView.LoadCallback callback, List<NewsListView.NewsItem> list) {
    callback.addItems(list);
    return list.size();
  }

  /**
   * true shows the empty panel and hides the list, false does the reverse; nothing happens before
   * addEmptyView has set emptyView.
   */
  public void setEmptyVisible(boolean b) {
    if (emptyView == null) return;
    if (b) {
      emptyView.setVisibility(View.VISIBLE);
      newsList.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      newsList.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hides (true) or shows (false) both body views together, whereas setEmptyVisible shows exactly
   * one of them.
   */
  public void setViewsHidden(boolean b) {
    int v = b ? View.GONE : View.VISIBLE;
    emptyView.setVisibility(v);
    newsList.setVisibility(v);
  }

  public void loadMessages(NewsListView.LoadCallback callback) {
    // Only the first page triggers showProgress(), so later pages keep the earlier state.
    if (page == 0) {
      showProgress();
    }
    // The only request parameter is the current page index.
    String url = "active.msg.list";
    Map<String, Object> params = new TreeMap<>();
    params.put("page", page);
    new ApiRequest(new ApiRequest.ApiCallback(this) {
      @Override
      public void onRequestSuccess(final ApiResponse r) {
        final List<NewsListView.NewsItem> dataList = new ArrayList<>();
        String responseJson = r.getJsonData();
        JsonParser parser = new JsonParser();
        try {
          // intern() returns the canonical instance, so comparing by reference with the literal
          // matches exactly the text "[]" and skips parsing; for example "[]" leaves dataList
          // empty.
          if (responseJson.intern() != "[]") {
            // Each element needs message, createTime, link, type and native keys; if one is
            // missing, the exception is caught and logged below and the whole page is dropped.
            JsonArray data = parser.parse(responseJson).getAsJsonArray();
            for (int i = 0; i < data.size(); i++) {
              JsonObject itemData = data.get(i).getAsJsonObject();
              NewsListView.NewsItem item = new NewsListView.NewsItem();
              item.setMessage(itemData.get("message").getAsString());
              item.setCreateTime(itemData.get("createTime").getAsString());
              item.setLink(itemData.get("link").getAsString());
              item.setType(itemData.get("type").getAsString());
              item.setNative(itemData.get("native").getAsString());
              dataList.add(item);
            }
          }
          // An empty page while the list holds nothing means there are no messages, so the empty
          // panel is shown; the else branch below then also turns off load-more.
          if (dataList.isEmpty() && callback.getCount() == 0) {
            setEmptyVisible(true);
          }
          if (!dataList.isEmpty()) {
            setEmptyVisible(false);
            // page advances only after data arrives, so a failed or empty request retries the same
            // page; for example, page 0 returning 20 items sets page to 1.
            page += 1;
            int addnum = appendItems(callback, dataList);
            LOG7.debug("addnum: " + String.valueOf(addnum));
          } else {
            if (callback.getCount() > 0) {
              // The toast appears only when items already exist, meaning a later page came back
              // empty and the end of the list has been reached.
              Toast.makeText(PrsnlNewsActivity.this, "您所有的個人訊息均已載入完畢", Toast.LENGTH_SHORT).show();
            }
            newsList.setLoadMoreEnabled(false);
          }
        } catch (Exception e) {
          LOG7.error("", e);
        } finally {
          // This runs for every response, including later pages for which showProgress was not
          // called.
          dismissProgress();
        }
      }

      @Override
      public void onRequestFailed(final ApiResponse r) {
        LOG7.warn(String.format("statusCode: %s", r.getStatusCode()));
        try {
          // A failure leaves page and the list unchanged, so the next load-more asks for the same
          // page again.
          showToast(getString(2131952194));
        } finally {
          dismissProgress();
        }
      }
    }, url, params).execute();
  }

  /**
   * cid is null when extractCid finds no match; toId is the current member's id, or 0 when there
   * is no member.
   */
  public void openChat(String cid) {
    Member m = getCurrentMember();
    Long toId = m == null ? 0L : m.getId();
    Intent chat = new Intent(this, ChatActivity2.class);
    chat.putExtra("chatroomId", cid);
    chat.putExtra("toId", toId);
    startActivity(chat);
  }

  public void openUpdateItemList(String objind) {
    Intent sellList = new Intent(this, UpdateItemListActivity.class);
    sellList.putExtra("objind", objind);
    sellList.putExtra("fin", true);
    startActivity(sellList);
  }

  /**
   * page is reset before the null check, so it is cleared even before the list exists; reset(true)
   * and re-enabling load-more let the list fetch from page 0 again.
   */
  public void refresh() {
    page = 0;
    if (newsList == null) return;
    newsList.reset(true);
    newsList.setLoadMoreEnabled(true);
  }

  /**
   * The toolbar layout is inflated into parent and wrapped in a controller whose back button
   * finishes the activity; the bar starts hidden.
   */
  public void addHeader(ViewGroup parent) {
    getLayoutInflater().inflate(2131558428, parent);
    header = new ToolbarController(parent)
        .setTitle(getString(2131952445))
        .setBackListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        })
        .setBarVisibility(View.GONE);
  }

  public void addEmptyView(ViewGroup parent) {
    RelativeLayout v = new RelativeLayout(this);
    v.setLayoutParams(
        new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) {
          {
            // An instance initializer in an anonymous subclass sets 24-pixel side margins when the
            // params are built.
            setMargins(24, 0, 24, 0);
          }
        }
    );
    emptyView = v;
    parent.addView(v);
    int TXT_COLOR = Color.parseColor("#666666");

    int txtViewId = nextViewId++;
    RelativeLayout.LayoutParams txtViewParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    txtViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
    txtViewParams.setMargins(0, 24, 0, 24);
    TextView emptyTxt = new TextView(this);
    emptyTxt.setId(txtViewId);
    emptyTxt.setLayoutParams(txtViewParams);
    emptyTxt.setGravity(Gravity.CENTER);
    emptyTxt.setText("目前尚無個人訊息");
    emptyTxt.setTextSize(24);
    emptyTxt.setTextColor(TXT_COLOR);
    v.addView(emptyTxt);
  }

  public void addNewsList(ViewGroup parent) {
    NewsListView v = new NewsListView(this);
    v.setLoadMoreEnabled(true);
    v.setBackgroundColor(Color.WHITE);
    v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    v.setHan(new NewsListView.Listener() {

      @Override
      public String[] getCategories() {
        // These are the same five types that onItemClick handles.
        return new String[] {
            "interactive_message","item_maintain","advance","advance_call","item_overdue_remind"
        };
      }

      @Override
      public void onItemClick(final NewsListView.NewsItem item) {
        String nativeScript = item.nativeValue;
        String type = item.type;
        // Any type not listed here falls through and does nothing.
        switch(type.intern()) {
          case "interactive_message": {
            String cid = extractCid(nativeScript);
            openChat(cid);
            break;
          }

          case "item_maintain": {
            openUpdateItemList("S");
            break;
          }

          case "advance": {
            clearPending();
            break;
          }

          case "advance_call": {
            clearResult();
            break;
          }

          case "item_overdue_remind": {
            openPubItemList(item.target, true);
            break;
          }
        }
      }

      @Override
      public void onLoadMore(NewsListView.LoadCallback callback) {
        LOG7.debug("onLoa callback");
        loadMessages(callback);
      }

      // Returns the text after the first "cid=" up to the next '&' or the end, or null if there is
      // none; for example "open?cid=42&x=1" gives "42".
      public String extractCid(String url) {
        Pattern pattern = Pattern.compile("cid=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        String cid = null;
        if (matcher.find()) {
          cid = matcher.group(1);
        }
        else {
          LOG7.debug("not found cid");
        }
        return cid;
      }
    });
    parent.addView(v);
    // setViewsHidden, called right after this in onCreate, needs both newsList and emptyView to be
    // set.
    newsList = v;
  }

}
