/*
 * Connects Post2Activity3S2Video to its layout. The constructor finds the two link editors, their
 * error labels, the next button, the video block and the title container by id, and assigns them
 * to the activity's fields. unbind clears the same seven fields and may run once only, because it
 * throws when the binding was already cleared.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennotia.mobile.R;

import butterknife.internal.Utils;

public class Post2Activity3S2Video_ViewBinding implements Unbinder {
  private Post2Activity3S2Video target;

  public Post2Activity3S2Video_ViewBinding(Post2Activity3S2Video target, View source) {
    this.target = target;

    // Each lookup fails at once if the layout lacks the id or the view has another class, so a
    // layout missing any of these views cannot be bound.
    target.mTxtErrMessageVideo = Utils.findRequiredViewAsType(source, R.id.txt_err_message_video, "field 'mTxtErrMessageVideo'", TextView.class);
    target.mTxtErrMessageYoutube = Utils.findRequiredViewAsType(source, R.id.txt_err_message_youtube, "field 'mTxtErrMessageYoutube'", TextView.class);
    target.mEditTxtYoutube = Utils.findRequiredViewAsType(source, R.id.edit_text_youtube, "field 'mEditTxtYoutube'", EditText.class);
    target.mEditTxtVideo = Utils.findRequiredViewAsType(source, R.id.edit_text_video, "field 'mEditTxtVideo'", EditText.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNext'", TextView.class);
    // The video block is taken as a plain View without a type check, because the activity only
    // toggles its visibility.
    target.mVideoBlock = Utils.findRequiredView(source, R.id.video_block, "field 'mVideoBlock'");
    target.mTitleBlock = Utils.findRequiredViewAsType(source, R.id.title_block, "field 'mTitleBlock'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    Post2Activity3S2Video target = this.target;
    // target is cleared before the fields, so a repeated unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Mirrors the constructor's assignments; any binding added there needs a matching null here,
    // or that view stays referenced after unbind.
    target.mTxtErrMessageVideo = null;
    target.mTxtErrMessageYoutube = null;
    target.mEditTxtYoutube = null;
    target.mEditTxtVideo = null;
    target.mBtnNext = null;
    target.mVideoBlock = null;
    target.mTitleBlock = null;
  }
}
