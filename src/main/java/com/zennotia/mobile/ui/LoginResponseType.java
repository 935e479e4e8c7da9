/*
 * Gson type token that LoginRequestCallback uses to bind the login reply into
 * QuickLoginResponseData.
 */
package com.zennotia.mobile.ui;

import com.zennotia.mobile.data.QuickLoginResponseData;

import com.google.gson.reflect.TypeToken;

class LoginResponseType extends TypeToken<QuickLoginResponseData> {
    public final LoginRequestCallback callback;

    public LoginResponseType(LoginRequestCallback callback) {
        this.callback = callback;
    }
}
