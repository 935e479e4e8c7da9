/*
 * Binds DeleteAccountActivity's three view fields from the source view for ButterKnife, throwing
 * if a required id is absent. unbind() clears the fields and the target, so a second unbind()
 * throws IllegalStateException.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.zennotia.mobile.R;

public class DeleteAccountActivity_ViewBinding implements Unbinder {
  public DeleteAccountActivity target;

  public DeleteAccountActivity_ViewBinding(DeleteAccountActivity target, View source) {
    this.target = target;

    target.deleteAccountBtn = Utils.findRequiredView(source, R.id.delete_account_btn, "field 'deleteAccountBtn'");
    target.infoBlock = Utils.findRequiredView(source, R.id.delete_account_info_block, "field 'infoBlock'");
    // Besides finding the view, this lookup returns it typed as a CheckBox.
    target.checkboxBtn = Utils.findRequiredViewAsType(source, R.id.delete_account_checkbox_btn, "field 'checkboxBtn'", CheckBox.class);
  }

  @Override
  public void unbind() {
    DeleteAccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deleteAccountBtn = null;
    target.infoBlock = null;
    target.checkboxBtn = null;
  }
}
