package com.zennotia.mobile.ui;

import com.zennotia.mobile.data.QuickLoginResponseData;

import tc.a_2;

/**
 * Subclass whose getType() gives QuickLoginResponseData as the mapping target in
 * LoginRequestCallback.
 */
class LoginResponseType extends a_2<QuickLoginResponseData> {
    public final LoginRequestCallback callback;

    public LoginResponseType(LoginRequestCallback callback) {
        this.callback = callback;
    }
}
