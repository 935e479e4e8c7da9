// Stand-in for com.google.android.gms.common.api.ApiException of Google Play services base (host SDK): the failure
// of a Play services call, with its status code (12501 = the user cancelled a sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
