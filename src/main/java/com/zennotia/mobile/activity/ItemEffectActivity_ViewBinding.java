package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.zennotia.acmn.widget.TabLayoutFixed;
import com.zennotia.mobile.R;

import bindutil.ButterKnifeUtils;

/**
 * 成效分析
 */
public class ItemEffectActivity_ViewBinding implements Unbinder {
  public ItemEffectActivity target;

  /**
   * Fills the activity's fields from views found under source; the quoted string passed with each
   * lookup names the field it fills.
   */
  public ItemEffectActivity_ViewBinding(ItemEffectActivity target, View source) {
    this.target = target;

    // Lookups given a class return that view type; the plain findView calls below leave the field
    // typed as View.
    target.mSellViewPagerContent = ButterKnifeUtils.findViewAsType(source, R.id.sellViewPagerContent, "field 'mSellViewPagerContent'", ViewPager.class);
    target.mStartDate = ButterKnifeUtils.findViewAsType(source, R.id.startDate, "field 'mStartDate'", TextView.class);
    target.mEndDate = ButterKnifeUtils.findViewAsType(source, R.id.endDate, "field 'mEndDate'", TextView.class);
    target.btnQueryDateRangeSubmit = ButterKnifeUtils.findView(source, R.id.btnQueryDateRangeSubmit,
      "field 'btnQueryDateRangeSubmit'");
    target.mTabs = ButterKnifeUtils.findViewAsType(source, R.id.tabs, "field 'mTabs'", TabLayoutFixed.class);
    target.sellTypeSellBlock = ButterKnifeUtils.findView(source, R.id.sell_type_sell_block,
      "field 'sellTypeSellBlock'");
    target.sellTypeRentBlock = ButterKnifeUtils.findView(source, R.id.sell_type_rent_block,
        "field 'sellTypeRentBlock'");
    target.sellDateRange = ButterKnifeUtils.findView(source, R.id.sellDateRange, "field 'sellDateRange'");

    target.btnGotoMktAnalysis = ButterKnifeUtils.findViewAsType(source, R.id.btnGotoMktAnalysis, "field 'btnGotoMktAnalysis'", ImageView.class);
    target.rentTimeRange = ButterKnifeUtils.findViewAsType(source, R.id.rent_time_range, "field 'rentTimeRange'", TextView.class);
    target.rentItemBrowse = ButterKnifeUtils.findViewAsType(source, R.id.rent_item_browse, "field 'rentItemBrowse'", TextView.class);
    target.rentItemAdvance = ButterKnifeUtils.findViewAsType(source, R.id.rent_item_advance, "field 'rentItemAdvance'", TextView.class);
    target.rentItemPhoneCallBack = ButterKnifeUtils.findViewAsType(source, R.id.rent_item_phonecall_back, "field 'rentItemPhoneCallBack'", TextView.class);
    target.rentItemAdvancePhonecall = ButterKnifeUtils.findViewAsType(source, R.id.rent_item_advance_phonecall, "field 'rentItemAdvancePhonecall'", TextView.class);
  }
}
