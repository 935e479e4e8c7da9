// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, not served by any
// registry here): a layout that takes over an Activity's content and slides it aside to show a menu behind it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Slides the content aside and back in one animated step, with a single menu on the LEFT or RIGHT
 * and only the SLIDING_CONTENT style, whereas the SlidingMenu library also has a SLIDING_WINDOW
 * style, a LEFT_RIGHT mode and content that follows the finger while it is dragged.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;

    private static final int TOUCHMODE_MARGIN = 0;
    private static final int TOUCHMODE_NONE = 2;
    private static final long SLIDE_MILLIS = 250L;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout behind;
    private final ContentFrame above;
    private final int touchSlop;
    private View menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindWidth;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private float downX;
    private float downY;
    private boolean swipeCandidate;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        above = new ContentFrame(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves the activity's current content into this layout and puts this layout in its place.
     * Without an action bar overlay the menu keeps clear of the system bars.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // The library also accepts SLIDING_WINDOW here; this stub throws for it.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(child);
        }
        behind.setFitsSystemWindows(!actionbarOverlay);
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        // LEFT_RIGHT, which the library accepts, throws in this stub.
        if (mode != LEFT && mode != RIGHT) {
            throw new IllegalArgumentException("mode must be LEFT or RIGHT");
        }
        this.mode = mode;
        layoutMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setBehindWidth(int width) {
        this.behindWidth = width;
        layoutMenu();
        if (menuShowing) {
            above.setTranslationX(openOffset());
        }
    }

    public void setFadeDegree(float degree) {
        if (degree < 0f || degree > 1f) {
            throw new IllegalArgumentException("The fade degree must be between 0 and 1");
        }
        this.fadeDegree = degree;
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        menu = view;
        behind.addView(view);
        layoutMenu();
    }

    public View getMenu() {
        return menu;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        slide(!menuShowing, true);
    }

    public void showContent(boolean animate) {
        slide(false, animate);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    private int openOffset() {
        return mode == LEFT ? behindWidth : -behindWidth;
    }

    private void layoutMenu() {
        if (menu == null) {
            return;
        }
        LayoutParams lp = new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.gravity = mode == LEFT ? android.view.Gravity.LEFT : android.view.Gravity.RIGHT;
        menu.setLayoutParams(lp);
    }

    private void slide(final boolean open, boolean animate) {
        boolean changed = open != menuShowing;
        menuShowing = open;
        above.animate().cancel();
        if (open) {
            behind.setVisibility(VISIBLE);
        }
        float target = open ? openOffset() : 0f;
        if (animate) {
            above.animate().translationX(target).setDuration(SLIDE_MILLIS)
                    .setUpdateListener(a -> fadeMenu())
                    .withEndAction(() -> {
                        if (!menuShowing) {
                            behind.setVisibility(INVISIBLE);
                        }
                    }).start();
        } else {
            above.setTranslationX(target);
            fadeMenu();
            if (!open) {
                behind.setVisibility(INVISIBLE);
            }
        }
        if (changed) {
            if (open && openListener != null) {
                openListener.onOpen();
            } else if (!open && closeListener != null) {
                closeListener.onClose();
            }
        }
    }

    /** The menu fades in by fadeDegree while the content slides away from it. */
    private void fadeMenu() {
        float shown = behindWidth == 0 ? 1f : Math.min(1f, Math.abs(above.getTranslationX()) / behindWidth);
        behind.setAlpha(1f - fadeDegree * (1f - shown));
    }

    /** Touch mode above: a horizontal swipe towards the menu opens it (from the edge only in margin mode). */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return swipeCandidate || super.onTouchEvent(ev);
    }

    private boolean trackSwipe(MotionEvent ev) {
        // While the menu shows, swipes are ignored here and only a tap on the content closes the
        // menu, unlike the library, where the content can be dragged back.
        if (menuShowing || touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                float edge = 24 * getResources().getDisplayMetrics().density;
                swipeCandidate = touchModeAbove != TOUCHMODE_MARGIN
                        || (mode == LEFT ? downX <= edge : downX >= getWidth() - edge);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                boolean towardsMenu = mode == LEFT ? dx > touchSlop : dx < -touchSlop;
                // Once the swipe passes the touch slop the menu opens in one animated slide,
                // whereas in the library the content tracks the finger.
                if (swipeCandidate && towardsMenu && Math.abs(dx) > Math.abs(dy)) {
                    swipeCandidate = false;
                    slide(true, true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Holds the content; while the menu shows, a tap on the content closes the menu. */
    private class ContentFrame extends FrameLayout {
        ContentFrame(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return menuShowing || super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!menuShowing) {
                return super.onTouchEvent(ev);
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                showContent(true);
            }
            return true;
        }
    }
}
