/*
 * Stands in for the refresh header view of the nested-refresh library (com.zaldaro.nestrefresh),
 * which no registry serves.
 */
package com.zaldaro.nestrefresh;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import refresh.RefreshListener;

/**
 * Pull-down refresh around one scrolling child (a list): pulling the list down at its top shows
 * the refresh spinner and, on release past the threshold, calls the RefreshListener. The spinner
 * stays until stopRefresh().
 */
public class RefreshHeaderView extends SwipeRefreshLayout {

    public RefreshHeaderView(Context context) {
        super(context);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final RefreshListener listener) {
        if (listener == null) {
            setOnRefreshListener((OnRefreshListener) null);
            return;
        }
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    /**
     * Ends the refresh: the spinner goes away and the next pull refreshes again.
     */
    public void stopRefresh() {
        setRefreshing(false);
    }
}
