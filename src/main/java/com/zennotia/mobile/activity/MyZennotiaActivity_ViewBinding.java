/*
 * Attaches MyZennotiaActivity's layout views to its fields and connects the avatar and submit taps
 * to setAvator and submit. Each lookup goes through ButterKnife's findRequired helpers, which
 * throw when an id is missing or the view has the wrong type, so the layout must contain every id
 * listed. Clicks go through DebouncingOnClickListener, which drops a click that arrives right
 * after another. The constructor must run before the activity reads its bound fields. unbind may
 * run only once, because it nulls target and a second call throws.
 */
package com.zennotia.mobile.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;
import com.zennotia.mobile.R;

/**
 * Binds MyZennotiaActivity's fields and its two click handlers to views found in source. unbind
 * reverses every assignment.
 */
public class MyZennotiaActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind; that null is how unbind detects a repeat call.
     */
    public MyZennotiaActivity target;

    /**
     * The raw avatar and button views are kept only so that unbind can clear their listeners after
     * the fields are nulled.
     */
    public View viewAvatar;

    public View viewBtn;

    public MyZennotiaActivity_ViewBinding(final MyZennotiaActivity target, View source) {
        this.target = target;

        View view;
        // The quoted description appears in the exception message if the view is missing or of
        // another type.
        target.ident = Utils.findRequiredViewAsType(source, R.id.ident, "field 'ident'", TextView.class);
        target.btnIdentChange = Utils.findRequiredViewAsType(source, R.id.btn_ident_change, "field 'btnIdentChange'", TextView.class);
        target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
        target.userPoint = Utils.findRequiredViewAsType(source, R.id.user_point, "field 'userPoint'", TextView.class);
        // avatar and btn use findRequiredView plus castView because the same view also gets a click
        // listener. The raw view is kept so unbind can detach that listener.
        view = Utils.findRequiredView(source, R.id.avatar, "field 'avatar' and method 'setAvator'");
        target.avatar = Utils.castView(view, R.id.avatar, "field 'avatar'", ImageView.class);
        viewAvatar = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // A tap runs setAvator, the same method onShowChanged calls once the media
                // permissions are granted.
                target.setAvator();
            }
        });
        target.intro = Utils.findRequiredViewAsType(source, R.id.intro, "field 'intro'", EditText.class);
        target.containerProds = Utils.findRequiredViewAsType(source, R.id.container_prods, "field 'containerProds'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn, "field 'btn' and method 'submit'");
        target.btn = Utils.castView(view, R.id.btn, "field 'btn'", Button.class);
        viewBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.submit();
            }
        });
        target.avatarEditView = Utils.findRequiredViewAsType(source, R.id.avatar_edit_view, "field 'avatarEditView'", TextView.class);
        // The block containers are plain Views, so they need a lookup but no cast.
        target.licenseBlock = Utils.findRequiredView(source, R.id.licenseBlock, "field 'licenseBlock'");
        target.saleLicenseBlock = Utils.findRequiredView(source, R.id.saleLicenseBlock, "field 'saleLicenseBlock'");
        target.saleLicenseText = Utils.findRequiredViewAsType(source, R.id.saleLicenseText, "field 'saleLicenseText'", TextView.class);
        target.agentLicenseBlock = Utils.findRequiredView(source, R.id.agentLicenseBlock, "field 'agentLicenseBlock'");
        target.agentLicenseText = Utils.findRequiredViewAsType(source, R.id.agentLicenseText, "field 'agentLicenseText'", TextView.class);
        target.licenseSummaryText = Utils.findRequiredViewAsType(source, R.id.licenseSummaryText, "field 'licenseSummaryText'", TextView.class);
        target.licenseRenewBtn = Utils.findRequiredViewAsType(source, R.id.licenseRenewBtn, "field 'licenseRenewBtn'", TextView.class);
    }

    @Override
    public void unbind() {
        MyZennotiaActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that any later unbind call fails fast.
        this.target = null;

        target.ident = null;
        target.btnIdentChange = null;
        target.email = null;
        target.userPoint = null;
        target.avatar = null;
        target.intro = null;
        target.containerProds = null;
        target.btn = null;
        target.avatarEditView = null;
        target.licenseBlock = null;
        target.saleLicenseBlock = null;
        target.saleLicenseText = null;
        target.agentLicenseBlock = null;
        target.agentLicenseText = null;
        target.licenseSummaryText = null;
        target.licenseRenewBtn = null;

        // The anonymous listeners hold target, so removing them lets the views drop their link to
        // the activity.
        viewAvatar.setOnClickListener(null);
        viewAvatar = null;
        viewBtn.setOnClickListener(null);
        viewBtn = null;
    }
}
