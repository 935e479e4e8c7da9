/*
 * Returns the install id that InstallIdStore keeps for the given context.
 */
package com.zennotia.mobile.util;

import android.content.Context;

import app.browser.InstallIdStore;

@Deprecated
public class ContextInfoHelper {

	public static String getContextInfo(Context context) {
		return InstallIdStore.getInstallId(context);
	}
}
