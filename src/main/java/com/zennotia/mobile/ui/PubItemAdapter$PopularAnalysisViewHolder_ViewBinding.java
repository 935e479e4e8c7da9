/*
 * Looks up the five popularity-analysis views in a row view and stores them in a
 * PopularAnalysisViewHolder, after the superclass constructor has bound the shared row fields. On
 * unbind it nulls them again and then hands off to the superclass.
 */
package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.zennotia.mobile.R;

public class PubItemAdapter$PopularAnalysisViewHolder_ViewBinding extends PubItemAdapter$ViewHolder_ViewBinding {
  public PubItemAdapter.PopularAnalysisViewHolder holder2;

  public PubItemAdapter$PopularAnalysisViewHolder_ViewBinding(PubItemAdapter.PopularAnalysisViewHolder target,
      View source) {
    super(target, source);
    // Held apart from the superclass holder field, which the superclass clears in its own unbind.
    holder2 = target;

    target.popular = Utils.findRequiredViewAsType(source, R.id.popular, "field 'popular'", TextView.class);
    target.popularBlock = Utils.findRequiredView(source, R.id.popularBlock, "field 'popularBlock'");
    target.popularPeople = Utils.findRequiredViewAsType(source, R.id.popularPeople, "field 'popularPeople'", TextView.class);
    target.popularDetail = Utils.findRequiredViewAsType(source, R.id.popularDetail, "field 'popularDetail'", ImageView.class);
    target.popularDetailBlock = Utils.findRequiredView(source, R.id.popularDetailBlock, "field 'popularDetailBlock'");
  }

  @Override
  public void unbind() {
    PubItemAdapter.PopularAnalysisViewHolder target = this.holder2;
    // On a repeat call holder2 is already null, so only the superclass step runs, and that throws
    // because its holder is null too.
    if (target != null) {
      this.holder2 = null;
      target.popular = null;
      target.popularBlock = null;
      target.popularPeople = null;
      target.popularDetail = null;
      target.popularDetailBlock = null;
    }
    // Runs after the subclass fields are cleared. The superclass throws IllegalStateException if
    // its holder was already cleared.
    super.unbind();
  }
}
