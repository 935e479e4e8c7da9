package com.zennotia.mobile.ui;

import android.content.Context;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Returns a Glide RequestManager whose default options use a circular progress drawable. The
 * drawable is started here so it spins while shown.
 */
public class LoadingSpinnerFactory {

    public static RequestManager createSpinnerRequest(Context context) {
        CircularProgressDrawable drawable
                = new CircularProgressDrawable(context);
        drawable.l(7F);
        drawable.f(33F);
        drawable.start();

        l5.g_2 option = new l5.g_2()
                .Z(drawable).h()
                .l(2131231069);

        RequestManager request = Glide.u(context);
        request.b(option);

        return request;
    }
}
