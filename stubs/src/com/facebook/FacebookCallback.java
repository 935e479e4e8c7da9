// Stand-in for com.facebook.FacebookCallback of the Facebook SDK (host SDK): the outcome of a Facebook login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
