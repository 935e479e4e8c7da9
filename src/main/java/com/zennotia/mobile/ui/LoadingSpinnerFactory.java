/*
 * Builds a Glide request manager whose default options show a spinning progress circle while an
 * image loads, center-crop the result and show a fixed drawable on error.
 */
package com.zennotia.mobile.ui;

import android.content.Context;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class LoadingSpinnerFactory {

    public static RequestManager createSpinnerRequest(Context context) {
        CircularProgressDrawable drawable
                = new CircularProgressDrawable(context);
        drawable.setStrokeWidth(7F);
        drawable.setCenterRadius(33F);
        // Started here so the placeholder is already animating when Glide shows it.
        drawable.start();

        RequestOptions option = new RequestOptions()
                .placeholder(drawable).centerCrop()
                .error(2131231069);

        RequestManager request = Glide.with(context);
        request.applyDefaultRequestOptions(option);

        return request;
    }
}
