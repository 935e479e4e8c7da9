/*
 * Receives the result of the token refresh that starts after login, and only logs its error text
 * at debug level through the dialog's logger.
 */
package com.zennotia.mobile.ui;

import com.zennotia.mobile.manager.FcmConfigManager;

public class TokenErrorCallback implements FcmConfigManager.TokenCallback {
    public final LoginSuccessCallback successCallback;

    public TokenErrorCallback(LoginSuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    public void onComplete(String token, String error) {
        this.successCallback.callback.dialog.logger.debug(String.format("sendToken err: %s", error));
    }
}
