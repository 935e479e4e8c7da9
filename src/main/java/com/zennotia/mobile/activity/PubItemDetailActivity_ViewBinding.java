/*
 * ButterKnife binding that attaches the detail screen's grid view when constructed and detaches it
 * in unbind.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import butterknife.Unbinder;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ExpandableHeightGridView;

import butterknife.internal.Utils;

public class PubItemDetailActivity_ViewBinding implements Unbinder {
  public PubItemDetailActivity target;

  public PubItemDetailActivity_ViewBinding(PubItemDetailActivity target, View source) {
    this.target = target;

    // Throws if the id is missing under source or if the view is not an ExpandableHeightGridView.
    target.expandableHeightGridView = Utils.findRequiredViewAsType(source, R.id.expandableHeightGridView, "field 'expandableHeightGridView'", ExpandableHeightGridView.class);
  }

  @Override
  public void unbind() {
    PubItemDetailActivity target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expandableHeightGridView = null;
  }
}
