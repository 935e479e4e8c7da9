/*
 * ButterKnife binding for the listing screen. The constructor looks up each required view under
 * source by id and assigns it to the matching PubItemListActivity field, and unbind sets those
 * same fields back to null. Construct it once the layout is in place, and call unbind at most
 * once.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.PullToRefreshNestedScrollView;
import com.zennotia.mobile.ui.SrchBar;

import butterknife.internal.Utils;

public class PubItemListActivity_ViewBinding implements Unbinder {
  public PubItemListActivity target;

  /**
   * Each findRequiredViewAsType call throws if its id is absent under source or if the view is of
   * another type, so the layout must define every id listed here. The quoted field text is only
   * used in that error message.
   */
  public PubItemListActivity_ViewBinding(PubItemListActivity target, View source) {
    this.target = target;

    // Lookups run in this order, so when ids are missing, the first missing one is the one
    // reported.
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
    target.sortBar = Utils.findRequiredViewAsType(source, R.id.sort_bar, "field 'sortBar'", LinearLayout.class);
    target.mSrchBar = Utils.findRequiredViewAsType(source, R.id.srch_bar, "field 'mSrchBar'", SrchBar.class);
    target.textNotFound = Utils.findRequiredViewAsType(source, R.id.pid_not_found, "field 'textNotFound'", TextView.class);
    target.mScrView = Utils.findRequiredViewAsType(source, R.id.scrService, "field 'mScrView'", PullToRefreshNestedScrollView.class);
    // findRequiredView does no type check and assigns the untyped View.
    target.mNotFoundSecondSellPostView = Utils.findRequiredView(source, R.id.not_found_second_sell_post, "field 'mNotFoundSecondSellPostView'");
    target.notFoundBlockOverdue = Utils.findRequiredView(source, R.id.not_found_block_overdue, "field 'notFoundBlockOverdue'");
    target.tabToggleGroup = Utils.findRequiredViewAsType(source, R.id.tabToggleGroup, "field 'tabToggleGroup'", LinearLayout.class);
    target.tabAll = Utils.findRequiredViewAsType(source, R.id.tabAll, "field 'tabAll'", Button.class);
    target.tabPossiblySold = Utils.findRequiredViewAsType(source, R.id.tabPossiblySold, "field 'tabPossiblySold'", Button.class);
    // tabContainer is bound to the bottomMultiSelectBar id, not to an id matching its own name.
    target.tabContainer = Utils.findRequiredView(source, R.id.bottomMultiSelectBar, "field 'tabContainer'");
    target.btnManage = Utils.findRequiredViewAsType(source, R.id.btn_manage, "field 'btnManage'", TextView.class);
    target.selectionFooter = Utils.findRequiredView(source, R.id.selection_footer, "field 'selectionFooter'");
    target.txtSelectedCount = Utils.findRequiredViewAsType(source, R.id.txt_selected_count, "field 'txtSelectedCount'", TextView.class);
    target.btnOnsaleItems = Utils.findRequiredViewAsType(source, R.id.button_onsale_items, "field 'btnOnsaleItems'", Button.class);
    target.btnUpItems = Utils.findRequiredViewAsType(source, R.id.button_up_items, "field 'btnUpItems'", Button.class);
    target.btnDeleteItems = Utils.findRequiredViewAsType(source, R.id.button_delete_items, "field 'btnDeleteItems'", Button.class);
    target.btnCloseItems = Utils.findRequiredViewAsType(source, R.id.button_close_items, "field 'btnCloseItems'", Button.class);
    target.possiblySoldInfoBanner = Utils.findRequiredViewAsType(source, R.id.possiblySoldInfoBanner, "field 'possiblySoldInfoBanner'", LinearLayout.class);
    target.infoCloseButton = Utils.findRequiredViewAsType(source, R.id.infoCloseButton, "field 'infoCloseButton'", ImageView.class);
    target.instockAd = Utils.findRequiredView(source, R.id.instock_ad_block, "field 'instockAd'");
    target.instockAdClose = Utils.findRequiredViewAsType(source, R.id.instock_ad_close, "field 'instockAdClose'", ImageView.class);
    target.instockAdTitle = Utils.findRequiredViewAsType(source, R.id.instock_ad_title, "field 'instockAdTitle'", TextView.class);
    target.instockAdContent = Utils.findRequiredViewAsType(source, R.id.instock_ad_content, "field 'instockAdContent'", TextView.class);
  }

  @Override
  public void unbind() {
    // Clearing this.target first makes a repeated call throw instead of nulling the fields a
    // second time.
    PubItemListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor assigned, so the activity no longer holds the views. Any
    // field added to the constructor needs a matching line here.
    target.message = null;
    target.listView = null;
    target.sortBar = null;
    target.mSrchBar = null;
    target.textNotFound = null;
    target.mScrView = null;
    target.mNotFoundSecondSellPostView = null;
    target.notFoundBlockOverdue = null;
    target.tabToggleGroup = null;
    target.tabAll = null;
    target.tabPossiblySold = null;
    target.tabContainer = null;
    target.btnManage = null;
    target.selectionFooter = null;
    target.txtSelectedCount = null;
    target.btnOnsaleItems = null;
    target.btnUpItems = null;
    target.btnDeleteItems = null;
    target.btnCloseItems = null;
    target.possiblySoldInfoBanner = null;
    target.infoCloseButton = null;
    target.instockAd = null;
    target.instockAdClose = null;
    target.instockAdTitle = null;
    target.instockAdContent = null;
  }
}
