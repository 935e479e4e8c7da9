/*
 * Binds every shared row field of a PubItemAdapter.ViewHolder to the matching child view in a row
 * layout, and nulls those fields again in unbind so the holder drops its view references. The
 * constructor fills the fields, and unbind may run only once per binding. The
 * PopularAnalysisViewHolder binding extends this one: it calls this constructor first and this
 * unbind last.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennotia.mobile.R;

public class PubItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  public PubItemAdapter.ViewHolder holder;

  public PubItemAdapter$ViewHolder_ViewBinding(PubItemAdapter.ViewHolder target, View source) {
    // unbind reads this field to reach the holder, and a null value means the bindings were
    // already cleared.
    holder = target;

    // Every lookup is required. If source has no view with the id, or the view is not of the
    // requested class, the lookup throws with the quoted field name in its message.
    target.txtItemPrice = Utils.findRequiredViewAsType(source, R.id.txtItemPrice, "field 'txtItemPrice'", TextView.class);
    target.txtItemBedroom = Utils.findRequiredViewAsType(source, R.id.txtItemBedroom, "field 'txtItemBedroom'", TextView.class);
    target.txtItemHname = Utils.findRequiredViewAsType(source, R.id.txtItemHname, "field 'txtItemHname'", TextView.class);
    target.txtItemAddress = Utils.findRequiredViewAsType(source, R.id.txtItemAddress, "field 'txtItemAddress'", TextView.class);
    target.txtItemUsecode = Utils.findRequiredViewAsType(source, R.id.txtItemUsecode, "field 'txtItemUsecode'", TextView.class);
    target.txtItemTotalsize = Utils.findRequiredViewAsType(source, R.id.txtItemTotalsize, "field 'txtItemTotalsize'", TextView.class);
    target.txtUpdateDate = Utils.findRequiredViewAsType(source, R.id.txtUpdateDate, "field 'txtUpdateDate'", TextView.class);
    target.txtUpdateTimes = Utils.findRequiredViewAsType(source, R.id.txtUpdateTimes, "field 'txtUpdateTimes'", TextView.class);
    target.imgItemPhoto = Utils.findRequiredViewAsType(source, R.id.imgItemPhoto, "field 'imgItemPhoto'", ImageView.class);
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'checkBox'", CheckBox.class);
    // btnDetail is looked up as a plain View, so a view of any class with this id is accepted.
    target.btnDetail = Utils.findRequiredView(source, R.id.btnDetail, "field 'btnDetail'");
    target.btnExtend = Utils.findRequiredViewAsType(source, R.id.btnExtend, "field 'btnExtend'", Button.class);
    target.payAdIcon = Utils.findRequiredViewAsType(source, R.id.payAdIcon, "field 'payAdIcon'", TextView.class);
    target.popularIcon = Utils.findRequiredViewAsType(source, R.id.popularIcon, "field 'popularIcon'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    final PubItemAdapter.ViewHolder target = holder;
    // A second unbind finds holder null and throws, so each binding must be unbound at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    holder = null;

    target.txtItemPrice = null;
    target.txtItemBedroom = null;
    target.txtItemHname = null;
    target.txtItemAddress = null;
    target.txtItemUsecode = null;
    target.txtItemTotalsize = null;
    target.txtUpdateDate = null;
    target.txtUpdateTimes = null;
    target.imgItemPhoto = null;
    target.checkBox = null;
    target.btnDetail = null;
    target.btnExtend = null;
    target.payAdIcon = null;
    target.popularIcon = null;
  }
}
