package com.zennotia.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A sticky-header list with the pull-to-refresh frame around it (layout id
 * search_history_lsitview). Pulling is possible at the list's top (pull from start) or bottom
 * (pull from end) once the list cannot scroll further that way, or always when it is empty.
 */
public class PullToRefreshStickyListView extends PullToRefreshBase<StickyListHeadersListView> {

    public PullToRefreshStickyListView(Context context) {
        super(context);
    }

    public PullToRefreshStickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        // attrs stay with this frame, so the inner list does not take over its id.
        return new StickyListHeadersListView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        StickyListHeadersListView list = getRefreshableView();
        return list.getCount() == 0 || !list.canScrollVertically(-1);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        StickyListHeadersListView list = getRefreshableView();
        return list.getCount() == 0 || !list.canScrollVertically(1);
    }
}
