/*
 * Connects Post2Activity3S1RemarkTag to its layout: the constructor finds the recycler view and
 * the finish button by id and stores them on the activity. unbind clears both fields and may run
 * once only.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.zennotia.mobile.R;

import butterknife.internal.Utils;

public class Post2Activity3S1RemarkTag_ViewBinding implements Unbinder {
  private Post2Activity3S1RemarkTag target;

  public Post2Activity3S1RemarkTag_ViewBinding(Post2Activity3S1RemarkTag target, View source) {
    this.target = target;

    target.parentRecyclerView = Utils.findRequiredViewAsType(source, R.id.cv_container, "field 'parentRecyclerView'", RecyclerView.class);
    target.btnFinish = Utils.findRequiredViewAsType(source, R.id.btn_action, "field 'btnFinish'", TextView.class);
  }

  @Override
  public void unbind() {
    Post2Activity3S1RemarkTag target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.parentRecyclerView = null;
    target.btnFinish = null;
  }
}
