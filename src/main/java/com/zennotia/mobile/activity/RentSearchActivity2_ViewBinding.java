/*
 * Binds the view with id gridView1 into RentSearchActivity2's grid field at construction time, and
 * findRequiredViewAsType fails if that view is missing or has the wrong type. unbind clears both
 * the field and the stored target, so calling it a second time throws IllegalStateException.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import butterknife.Unbinder;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ExpandableHeightGridView;

import butterknife.internal.Utils;

public class RentSearchActivity2_ViewBinding implements Unbinder {
  public RentSearchActivity2 target;

  public RentSearchActivity2_ViewBinding(RentSearchActivity2 target, View source) {
    this.target = target;

    target.mExpandableHeightGridView = Utils.findRequiredViewAsType(source, R.id.gridView1, "field 'mExpandableHeightGridView'", ExpandableHeightGridView.class);
  }

  @Override
  public void unbind() {
    RentSearchActivity2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mExpandableHeightGridView = null;
  }
}
