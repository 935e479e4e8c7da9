/*
 * Binds the two view fields of StockItemListCheckedActivity by looking up required views of the
 * expected types in the source view. unbind nulls them and drops the target, so a second unbind
 * throws IllegalStateException.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.zennotia.mobile.ui.SrchBar;

import butterknife.internal.Utils;

public class StockItemListCheckedActivity_ViewBinding implements Unbinder {
  public StockItemListCheckedActivity target;

  public StockItemListCheckedActivity_ViewBinding(StockItemListCheckedActivity target, View source) {
    this.target = target;

    target.sortBar = Utils.findRequiredViewAsType(source, 2131363310, "field 'sortBar'", LinearLayout.class);
    target.mSrchBar = Utils.findRequiredViewAsType(source, 2131362306, "field 'mSrchBar'", SrchBar.class);
  }

  @Override
  public void unbind() {
    StockItemListCheckedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sortBar = null;
    target.mSrchBar = null;
  }
}
