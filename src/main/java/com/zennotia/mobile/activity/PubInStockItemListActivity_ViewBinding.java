/*
 * Butter Knife binder that runs the parent binding, then finds the ad-block view by id and assigns
 * it to the activity's field.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import butterknife.internal.Utils;

@SuppressWarnings("ALL")
public class PubInStockItemListActivity_ViewBinding extends PubItemListActivity_ViewBinding {
  public PubInStockItemListActivity target;

  public PubInStockItemListActivity_ViewBinding(PubInStockItemListActivity target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredView throws if source lacks this view.
    target.mInStockAdBlockView = Utils.findRequiredView(source, 2131362540, "field 'mInStockAdBlockView'");
  }
}
