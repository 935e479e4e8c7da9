/*
 * Declares getContext2 for supplying a Context, plus a nested listener whose onApplyInsets
 * receives WindowInsets.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.view.WindowInsets;

/**
 * Context提供者
 */
public interface ContextProvider {

    /**
     * 取得Context的實例。
     *
     * @return Context
     */
    Context getContext2();

    /**
     * WindowInsets變動監聽器
     */
    interface InsetsListener {

        void onApplyInsets(final WindowInsets insets);
    }
}
