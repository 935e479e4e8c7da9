/*
 * Lists in-stock items on top of the inherited item list, with titles, sort buttons and an info
 * banner set up in onCreate; titles and sort are applied again on each new intent. Sort buttons
 * for modification time and price are always added, plus a prospective-buyer sort for sell lists.
 * Each sort click updates the shared sortOrder array and calls onSortChanged. After a sell list
 * loads, onListLoaded sets hasBuyerFavor from the first row of a time-descending list, and
 * onBackPressed reads that flag to show a stay-or-leave dialog before exiting.
 */
package com.zennotia.mobile.activity;

import android.app.Dialog;
import com.zennotia.mobile.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;

import androidx.appcompat.app.AlertDialog;

import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.PubItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PubInStockItemListActivity extends PubItemListActivity
{
  /**
   * Info banner bound by PubInStockItemListActivity_ViewBinding; setupAdBlock hides it when its
   * close button is tapped.
   */
  @BindView(2131362540) protected View mInStockAdBlockView;

  /**
   * Set in onListLoaded and read in onBackPressed; when true, back shows a dialog instead of
   * leaving.
   */
  public boolean hasBuyerFavor = false;

  /**
   * Sell lists use a fixed title, and other lists put lastScreenName in front.
   */
  private String getInStockTitle()
  {
    if (isSellObjind()) {
      return "可售庫存";
    }
    else {
      return lastScreenName + "庫存中物件";
    }
  }

  private String getInStockBarTitle()
  {
    if (isSellObjind()) {
      return "可售庫存";
    }
    else {
      return lastScreenName + "庫存中";
    }
  }

  /**
   * Order matters here: modtime is added first, and addSortItem makes it the default descending
   * sort.
   */
  private void addSortButtons() {
    boolean isSell = isSellObjind();
    List<SortItem> sortList = new ArrayList<>();
    sortList.add(SortItem.modtime);
    sortList.add(SortItem.price);
    if (isSell) {
      sortList.add(SortItem.buyer);
    }
    for (SortItem b: sortList) {
      addSortItem(b);
    }
  }

  /**
   * The row layout depends on whether listType is "S"; selection is turned off, and the detail
   * action opens the popularity analysis for the item's hid.
   */
  @Override public ArrayAdapter<SimpleItem> createAdapter() {
    PubItemAdapter a = new PubItemAdapter(getSelf(),
        "S".equals(listType) ? 2131558526 : 2131558525) {
      @Override public Integer getDisplayMode() {
        return PubInStockItemListActivity.this.getTitleResId();
      }

      @Override public boolean isSelectionEnabled() { return false; }
    };
    a.setItemListener(new PubItemAdapter.ItemActionListener() {
      @Override
      public void onExtendClick(View view, SimpleItem data) {}

      @Override
      public void onDetailClick(View view, SimpleItem target) {
        logger.debug("==>han callback");
        logger.debug("===> han callback: " +  target.geteHid() + " > " + target.getObjind());
        openPopularAnalysis(target.getHid());
      }
    });
    return a;
  }

  public final void addSortItem(final SortItem sortItem)
  {
    // Only the modtime button starts with an icon, and it sets the initial sortOrder to modtime
    // descending.
    boolean hasIcon = sortItem == SortItem.modtime;
    final String label;
    if (sortItem == SortItem.price) {
      // For "S" lists the price label reads as sale price, and for other lists as rent.
      label = "S".equals(listType) ? "售價" : "租金";
    }
    else {
      label = sortItem.label;
    }
    View.OnClickListener onBtnClick = new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (sortItem == SortItem.price) {
          // Price sorting goes through sortByListprice instead of the toggle in onSortClick.
          sortByListprice(v);
        }
        else {
          onSortClick(v, sortItem);
        }
      }
    };
    View sortItemView = getLayoutInflater().inflate(2131558536, sortBar, false);
    ((TextView)sortItemView.findViewById(2131362009)).setText(label);
    sortItemView.setOnClickListener(onBtnClick);
    sortBar.addView(sortItemView);
    if (hasIcon) {
      setSortIcon(sortItemView.findViewById(2131362009), 2131231437);
      sortOrder = sortItem.sortDESC;
    }
  }

  /**
   * Each constant holds ready-made sort pairs {field, "asc"} and {field, "desc"}, and sortOrder is
   * compared with them using Arrays.equals.
   */
  public enum SortItem
  {
    modtime("庫存時間", "modtime"),
    price("售價or租金", "price"),
    buyer("潛在買家", "buyer");
    protected String label;
    protected String[] sortASC;
    protected String[] sortDESC;
    SortItem(String label, String fieldName) {
      this.label = label;
      this.sortASC = new String[]{fieldName, "asc"};
      this.sortDESC = new String[]{fieldName, "desc"};
    }
  }

  /**
   * When a "from" extra is present it alone decides: "notice" sets the message search key, any
   * other value sets nothing, and gaCode is then ignored.
   */
  public final void handleSourceIntent(Intent intent) {
    if (intent.hasExtra("from")) {
      if ("notice".equals(intent.getStringExtra("from"))) {
        setSearchKey(AnalyticsEvents.messageSellItemOnsale);
      }
    }
    else if (intent.hasExtra("gaCode")) {
      setSearchKey(intent.getStringExtra("gaCode"));
    }
  }

  /**
   * Calls the base back handling directly, so the dialog in this class's onBackPressed is skipped.
   */
  public void exitPage() {
    super.onBackPressed();
  }

  @Override public String getCountLabel() {
    return screenName;
  }

  @Override public Integer getTitleResId() {
    // The same value is also returned as the adapter's display mode.
    return 1;
  }

  public void openPopularAnalysis(long hid)
  {
    Intent rpa =  new Intent(this, PopularAnalysisActivity.class);
    rpa.putExtra("hid", hid);
    startActivity(rpa);
  }

  @Override
  public String getObjInd() {
    return listType;
  }

  public final void setupAdBlock() {
    final View adBlock = mInStockAdBlockView;
    View closeBtn = findViewById(2131362541);
    TextView closeTitleTv = findViewById(2131362543);
    TextView closeMsgTv = findViewById(R.id.instock_ad_content);
    closeTitleTv.setText(Html.fromHtml(
        "<b>庫存是什麼?</b>"));
    closeMsgTv.setText(Html.fromHtml(
        "建議你將手上<b>『可銷售』物件放進庫存中</b>，" +
        "進行\"潛在買家\"優勢分析！"+
        "若非『可銷售』物件，請移至關閉中。"));
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setSearchKey(AnalyticsEvents.btnSellItemOnsaleInfo);
        adBlock.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Buyer sort is always ascending and clears the other icons, while other items toggle: {field,
   * "desc"} becomes asc and anything else becomes desc. For example, with {"modtime","desc"} a
   * modtime tap gives asc and a second tap gives desc.
   */
  public void onSortClick(View sortItemView, SortItem sortItem) {
    if (sortItem == SortItem.buyer) {
      setSearchKey(AnalyticsEvents.btnSellItemOnsaleProspectiveBuyerListSort);
      sortOrder = sortItem.sortASC;
      clearSortIcons();
      setSortIcon(sortItemView.findViewWithTag("sortButton"), 2131231438);
      showProgress(String.format("%s排序", sortItem.label));
    }
    else if (Arrays.equals(sortOrder, sortItem.sortDESC)) {
      sortOrder = sortItem.sortASC;
      setSortIcon(sortItemView.findViewWithTag("sortButton"), 2131231438);
      showProgress(String.format("%s由舊到新排序", sortItem.label));
    }
    else {
      sortOrder = sortItem.sortDESC;
      setSortIcon(sortItemView.findViewWithTag("sortButton"), 2131231437);
      showProgress(String.format("%s由新到舊排序", sortItem.label));
    }
    onSortChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    topBar.setTitle(getInStockBarTitle());
    // A screenName set from menu data is kept here and in onNewIntent().
    screenName = hasRightMenuData ? screenName : getInStockTitle();
    addSortButtons();
    setupAdBlock();
    topBar.setArrowImage(2131231345);
    topBar.setMenuListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            slidingMenu2.toggle();
          }
        }
    );
    topBar.setBackListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    handleSourceIntent(getIntent());
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    initFromIntent();
    topBar.setTitle(getInStockBarTitle());
    screenName = hasRightMenuData ? screenName : getInStockTitle();
    // Calls onSortChanged with the sortOrder that was in effect before the new intent.
    onSortChanged();
    handleSourceIntent(intent);
  }

  @Override
  public void onListLoaded()
  {
    super.onListLoaded();
    if (isSellObjind()) {
      updateInstockAd();
      boolean isEmpty = adapter.isEmpty();
      // The first row decides hasBuyerFavor only when pageNum is 2, the order is modtime
      // descending and rows exist; in other non-empty cases the earlier value stays.
      if ((this.pageNum -1) == 1 &&
          Arrays.equals(sortOrder, SortItem.modtime.sortDESC) &&
          !isEmpty) {
        SimpleItem one = adapter.getItem(0);
        hasBuyerFavor = one.getIsBuyerFavorUp() == 1;
      }
      if (isEmpty) {
        hasBuyerFavor = false;
      }
    }
    else {
      hasBuyerFavor = false;
    }
  }

  @Override
  public void onBackPressed()
  {
    if (!hasBuyerFavor) {
      exitPage();
      return;
    }

    // The dialog cannot be cancelled: the positive button only dismisses it and keeps the list
    // open, and the neutral button exits.
    final Dialog dialog = new AlertDialog.Builder(this)
          .setMessage(Html.fromHtml(
              "<b>目前您<font color='#E37C21'>庫存擁有優勢物件</font>！</b><br>" +
              "符合晴光買家偏好，建議『<font color='#477CD9'>開啟物件</font>』功能上架物件，有機會獲得較好瀏覽唷！"))
          .setCancelable(false)
          .setPositiveButton("返回管理", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
            }
          })
          .setNeutralButton("離開", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              exitPage();
            }
          })
          .create()
          ;
    // AlertDialog buttons are only available once the dialog is shown, so they are styled in
    // onShow.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        ((AlertDialog)(dialog)).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#477CD9"));
        ((AlertDialog)(dialog)).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.parseColor("#477CD9"));
        ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      }
    });
    dialog.show();
  }
}
