package com.zennotia.mobile.data;

/**
 * A call from a web page into the app (CallAppNative.run(json)): the task to run and its
 * parameters.
 */
public class WebCallAppNativeJsData {

    private String task;
    private WebCallAppNativeJsParams params;

    public String getTask() {
        return task;
    }

    public WebCallAppNativeJsParams getParams() {
        return params;
    }

    public void setParams(WebCallAppNativeJsParams params) {
        this.params = params;
    }
}
