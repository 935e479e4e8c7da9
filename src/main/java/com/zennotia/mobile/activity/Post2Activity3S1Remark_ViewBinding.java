/*
 * Connects the fields of Post2Activity3S1Remark to views in a given root view. The constructor
 * looks up each required view by id and stores it on the activity. This covers the remark editors,
 * the tag summary and tag layout, the action buttons, the scroll and title containers, and the
 * land-use block. unbind clears the same fields in the same set and marks the binding used, so any
 * later view access through the activity sees null.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.TagLayout;

import butterknife.internal.Utils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class Post2Activity3S1Remark_ViewBinding implements Unbinder {
  private Post2Activity3S1Remark target;

  public Post2Activity3S1Remark_ViewBinding(Post2Activity3S1Remark target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at once if the id is missing from the layout or the view is not
    // of the stated class; the quoted field name appears in that error message.
    target.mEditTextRemark = Utils.findRequiredViewAsType(source, R.id.edit_text_remark, "field 'mEditTextRemark'", EditText.class);
    target.mEditTextRemarkWithHtml = Utils.findRequiredViewAsType(source, R.id.edit_text_remark_with_html, "field 'mEditTextRemarkWithHtml'", HtmlTextView.class);
    // findRequiredView returns a plain View with no type check, so these fields get no cast.
    target.mTagSummaryBlock = Utils.findRequiredView(source, R.id.tag_summary_block, "field 'mTagSummaryBlock'");
    target.mTagSummaryInfo = Utils.findRequiredViewAsType(source, R.id.tag_summary_info, "field 'mTagSummaryInfo'", TextView.class);
    target.mTagTitle = Utils.findRequiredViewAsType(source, R.id.tag_title, "field 'mTagTitle'", TextView.class);
    target.mBtnTagAction = Utils.findRequiredViewAsType(source, R.id.btn_tag_action, "field 'mBtnTagAction'", Button.class);
    target.mBtnRemarkEditAction = Utils.findRequiredView(source, R.id.btn_remark_edit_action, "field 'mBtnRemarkEditAction'");
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", TextView.class);
    target.tagLayout = Utils.findRequiredViewAsType(source, R.id.tag_layout, "field 'tagLayout'", TagLayout.class);
    target.mOuterRootBlock = Utils.findRequiredView(source, R.id.outer_root_block, "field 'mOuterRootBlock'");
    target.mScrollView = Utils.findRequiredView(source, R.id.scrollView, "field 'mScrollView'");
    target.titleBlock = Utils.findRequiredViewAsType(source, R.id.title_block, "field 'titleBlock'", LinearLayout.class);

    // The land-use block, its list and its free-text "other" field are required too, so the layout
    // must contain all three ids or binding fails.
    target.mLandSutableUsesTagBlock = Utils.findRequiredViewAsType(source, R.id.land_sutable_uses_tag_block, "field 'mLandSutableUsesTagBlock'", LinearLayout.class);
    target.mLandSutableUsesRecycleview = Utils.findRequiredViewAsType(source, R.id.land_sutable_uses_recycleview, "field 'mLandSutableUsesRecycleview'", RecyclerView.class);
    target.mLandSutableUsesOther = Utils.findRequiredViewAsType(source, R.id.land_sutable_uses_other, "field 'mLandSutableUsesOther'", FormEditText.class);


  }

  @Override
  public void unbind() {
    Post2Activity3S1Remark target = this.target;
    // target is set to null before the fields are cleared, so a second call throws instead of
    // clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears exactly the fields assigned in the constructor; a field added there must also be
    // cleared here.
    target.mEditTextRemark = null;
    target.mEditTextRemarkWithHtml = null;
    target.mTagSummaryBlock = null;
    target.mTagSummaryInfo = null;
    target.mTagTitle = null;
    target.mBtnTagAction = null;
    target.mBtnRemarkEditAction = null;
    target.mBtnNext = null;
    target.tagLayout = null;
    target.mOuterRootBlock = null;
    target.mScrollView = null;
    target.titleBlock = null;

    target.mLandSutableUsesTagBlock = null;
    target.mLandSutableUsesRecycleview = null;
    target.mLandSutableUsesOther = null;

  }
}
