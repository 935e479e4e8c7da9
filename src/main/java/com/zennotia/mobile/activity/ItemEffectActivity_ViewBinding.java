/*
 * Binds the views of an ItemEffectActivity layout to that activity's fields, and clears them
 * again. The constructor looks up each view by resource id under the given source view and stores
 * it in the matching field on the target. ButterKnife's findRequiredView calls throw when the id
 * is absent, and the quoted field name is used in that error. unbind drops every reference and may
 * run only once per binding.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.zennotia.acmn.widget.TabLayoutFixed;
import com.zennotia.mobile.R;

import butterknife.internal.Utils;

/**
 * 成效分析
 */
public class ItemEffectActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value is how unbind detects that the
   * bindings were already cleared.
   */
  public ItemEffectActivity target;

  /**
   * source must be the root that contains every id below; a single missing view aborts the whole
   * binding with an exception. A new field therefore needs both a view in the layout and a lookup
   * here.
   */
  public ItemEffectActivity_ViewBinding(ItemEffectActivity target, View source) {
    this.target = target;

    // Lookups given a class return that view type; the plain findRequiredView calls below leave the field
    // typed as View.
    target.mSellViewPagerContent = Utils.findRequiredViewAsType(source, R.id.sellViewPagerContent, "field 'mSellViewPagerContent'", ViewPager.class);
    target.mStartDate = Utils.findRequiredViewAsType(source, R.id.startDate, "field 'mStartDate'", TextView.class);
    target.mEndDate = Utils.findRequiredViewAsType(source, R.id.endDate, "field 'mEndDate'", TextView.class);
    target.btnQueryDateRangeSubmit = Utils.findRequiredView(source, R.id.btnQueryDateRangeSubmit,
      "field 'btnQueryDateRangeSubmit'");
    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayoutFixed.class);
    target.sellTypeSellBlock = Utils.findRequiredView(source, R.id.sell_type_sell_block,
      "field 'sellTypeSellBlock'");
    target.sellTypeRentBlock = Utils.findRequiredView(source, R.id.sell_type_rent_block,
        "field 'sellTypeRentBlock'");
    target.sellDateRange = Utils.findRequiredView(source, R.id.sellDateRange, "field 'sellDateRange'");

    target.btnGotoMktAnalysis = Utils.findRequiredViewAsType(source, R.id.btnGotoMktAnalysis, "field 'btnGotoMktAnalysis'", ImageView.class);
    target.rentTimeRange = Utils.findRequiredViewAsType(source, R.id.rent_time_range, "field 'rentTimeRange'", TextView.class);
    target.rentItemBrowse = Utils.findRequiredViewAsType(source, R.id.rent_item_browse, "field 'rentItemBrowse'", TextView.class);
    target.rentItemAdvance = Utils.findRequiredViewAsType(source, R.id.rent_item_advance, "field 'rentItemAdvance'", TextView.class);
    target.rentItemPhoneCallBack = Utils.findRequiredViewAsType(source, R.id.rent_item_phonecall_back, "field 'rentItemPhoneCallBack'", TextView.class);
    target.rentItemAdvancePhonecall = Utils.findRequiredViewAsType(source, R.id.rent_item_advance_phonecall, "field 'rentItemAdvancePhonecall'", TextView.class);
  }

  @Override
  public void unbind() {
    ItemEffectActivity target = this.target;
    // A second unbind call fails loudly here instead of silently nulling fields on an activity
    // that may no longer own them.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding releases its own reference first, so the check above catches any later call even
    // if the clearing below throws.
    this.target = null;

    // Each field set in the constructor has a matching line here, so a newly bound field must be
    // cleared here too or the activity keeps a view reference after unbind.
    target.mSellViewPagerContent = null;
    target.mStartDate = null;
    target.mEndDate = null;
    target.btnQueryDateRangeSubmit = null;
    target.mTabs = null;
    target.sellTypeSellBlock = null;
    target.sellTypeRentBlock = null;
    target.sellDateRange = null;
    target.btnGotoMktAnalysis = null;
    target.rentTimeRange = null;
    target.rentItemBrowse = null;
    target.rentItemAdvance = null;
    target.rentItemPhoneCallBack = null;
    target.rentItemAdvancePhonecall = null;
  }
}
