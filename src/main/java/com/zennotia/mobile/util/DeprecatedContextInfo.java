/*
 * Delegates to ContextInfoHelper and returns the same install id.
 */
package com.zennotia.mobile.util;

import android.content.Context;

@Deprecated
public class DeprecatedContextInfo {
    public static String getContextInfo(Context context){
        return ContextInfoHelper.getContextInfo(context);
    }
}
