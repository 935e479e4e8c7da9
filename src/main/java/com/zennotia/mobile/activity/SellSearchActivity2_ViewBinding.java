/*
 * Butter Knife view binding for SellSearchActivity2. The constructor looks up the expandable grid
 * view in source and stores it on the target's field. unbind clears the stored target and that
 * field.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ExpandableHeightGridView;

public class SellSearchActivity2_ViewBinding implements Unbinder {
  public SellSearchActivity2 target;

  /**
   * findRequiredViewAsType fails when the id is missing or the view has another type.
   */
  public SellSearchActivity2_ViewBinding(SellSearchActivity2 target, View source) {
    this.target = target;

    target.mExpandableHeightGridView = Utils.findRequiredViewAsType(source, R.id.sell_search_expanded, "field 'mExpandableHeightGridView'", ExpandableHeightGridView.class);
  }

  @Override
  public void unbind() {
    SellSearchActivity2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second unbind reaches the throw above instead of clearing
    // the field again.
    this.target = null;

    target.mExpandableHeightGridView = null;
  }
}
