/*
 * Fills Post2QuickActivity's five view fields from a source view by resource id. Every lookup is
 * required, so a missing view fails with the field name in its message. The URL field and the
 * button lookups also check the view's class.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.zennotia.mobile.R;

public class Post2QuickActivity_ViewBinding implements Unbinder {

    public Post2QuickActivity target;

    public Post2QuickActivity_ViewBinding(
            Post2QuickActivity target,
            View source
    ) {
        this.target = target;

        target.mQuickPostUrl = Utils.findRequiredViewAsType(source, R.id.quickPostUrl,
                "field 'mQuickPostUrl'",
                TextInputEditText.class
        );

        target.mQuickPostBtn = Utils.findRequiredViewAsType(source, R.id.quickPostBtn,
                "field 'mQuickPostBtn'",
                Button.class
        );

        target.mPostBySelf = Utils.findRequiredView(source, R.id.postBySelf,
                "field 'mPostBySelf'"
        );

        target.mQuickPostErrMsg = Utils.findRequiredView(source, R.id.quickPostErrMsg,
                "field 'mQuickPostErrMsg'"
        );

        target.mQuickPostBlock = Utils.findRequiredView(
                source, R.id.quickPostBlock,
                "field 'mQuickPostBlock'"
        );
    }

    /**
     * Does nothing, so the target keeps its view references after unbinding.
     */
    @Override
    public void unbind() {
    }

}
