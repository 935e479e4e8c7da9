/*
 * Base for managers that hold a Context and reach the database through DatabaseHelper.getInstance
 * on each call; it also acts as an ApiRequest callback whose success and failure handlers do
 * nothing unless a subclass overrides them.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import app.database.DatabaseHelper;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;

public class DbManagerBase implements ApiRequest.ApiRequestCallback {
    public Context context;
    
    public static DatabaseHelper getDbHelper(Context context) {
        return DatabaseHelper.getInstance(context);
    }

    public DbManagerBase(Context context) {
        this.context = context;
    }

    public DatabaseHelper getDbHelper() {
        return getDbHelper(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        
    }
}
