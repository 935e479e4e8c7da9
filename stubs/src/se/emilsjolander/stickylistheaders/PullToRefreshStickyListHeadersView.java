// Stand-in for se.emilsjolander.stickylistheaders.PullToRefreshStickyListHeadersView (in no published
// release): the pull-to-refresh library's PullToRefreshBase around a StickyListHeadersListView. Pulling
// down at the top of the list calls the OnRefreshListener; without a listener pulling is off.
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshStickyListHeadersView extends PullToRefreshBase<StickyListHeadersListView> {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshStickyListHeadersView refreshView);
    }

    private OnRefreshListener onRefreshListener;
    private boolean headersSticky = true;
    private boolean hideHeadersStickyIfIdle;
    private boolean scrolling;

    public PullToRefreshStickyListHeadersView(Context context) {
        super(context);
    }

    public PullToRefreshStickyListHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        // attrs stay with this view, so the inner list does not take over its id
        StickyListHeadersListView list = new StickyListHeadersListView(context);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = scrollState != SCROLL_STATE_IDLE;
                applySticky();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return list;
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

    public void setOnRefreshListener(final OnRefreshListener listener) {
        onRefreshListener = listener;
        if (listener == null) {
            if (isRefreshing()) {
                onRefreshComplete();
            }
            setOnRefreshListener((PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>) null);
            setMode(Mode.DISABLED);
            return;
        }
        setMode(Mode.PULL_FROM_START);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                listener.onRefresh(PullToRefreshStickyListHeadersView.this);
            }
        });
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setDivider(Drawable divider) {
        getRefreshableView().setDivider(divider);
    }

    public void setSelector(Drawable selector) {
        getRefreshableView().setSelector(selector);
    }

    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }

    public void smoothScrollToPosition(int position) {
        getRefreshableView().smoothScrollToPosition(position);
    }

    public void setAreHeadersSticky(boolean sticky) {
        headersSticky = sticky;
        applySticky();
    }

    /** With true, headers stick only while the list scrolls. */
    public void setHideHeadersStickyIfIdle(boolean hide) {
        hideHeadersStickyIfIdle = hide;
        applySticky();
    }

    private void applySticky() {
        getRefreshableView().setAreHeadersSticky(headersSticky && (!hideHeadersStickyIfIdle || scrolling));
    }

    /** Applies to the list, which is what scrolls. */
    @Override
    public void setOverScrollMode(int mode) {
        super.setOverScrollMode(mode);
        if (getRefreshableView() != null) {
            getRefreshableView().setOverScrollMode(mode);
        }
    }

    /** Touches land on the list, so the listener is set there. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        if (getRefreshableView() != null) {
            getRefreshableView().setOnTouchListener(listener);
        } else {
            super.setOnTouchListener(listener);
        }
    }
}
