/*
 * Builds, in code, a centred tile that holds an icon above a caption inside a RelativeLayout, with
 * an optional count badge laid over it. Either constructor runs setup, which creates the
 * container; setupCon then fills it with a vertical column holding the icon and the caption.
 * buildBadge must run after that, because setBadnum returns early while badge is null. Setting a
 * positive count starts animateWobble on the container, which rocks it back and forth and restarts
 * itself at the end of each swing. The animating and badgeHidden flags are shared between these
 * steps and decide when the rocking starts and stops.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;

import app.browser.ViewUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.Random;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadgeLayout extends LinearLayout {
    public Context context;
    public ImageView icon;
    public TextView text;
    public MaterialBadgeTextView badge;
    /**
     * When true, setupCon gives the icon and the caption a fixed width of 80 dp instead of
     * wrapping their content.
     */
    public boolean compact;
    public RelativeLayout container;
    /**
     * Set while a wobble chain is running, so that setBadnum does not start a second chain on top
     * of it.
     */
    public boolean animating;

    /**
     * True while the badge is not visible; animateWobble checks it before each swing to decide
     * whether to stop.
     */
    public boolean badgeHidden;
    public final Logger logger = LoggerFactory.getLogger(getClass());

    public BadgeLayout(Context context, AttributeSet attrs, boolean compact) {
        super(context, attrs);
        setup(context, compact);
    }

    public BadgeLayout(final Context context) {
        super(context);
        init(context);
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public int newViewId() {
        return ViewUtils.newViewId();
    }

    public void init(Context context) {
        setup(context, false);
    }

    /**
     * Stores the context that loadIcon and setupCon use, so it must run before either of them. The
     * wrapping RelativeLayout becomes the container field, which buildBadge and the wobble
     * animation both work on.
     */
    public void setup(Context context, boolean drawCompact) {
        this.context = context;
        compact = drawCompact;

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        this.container = container;
        setGravity(Gravity.CENTER);
        addView(container);

        setupCon(container);
    }

    public void loadIcon(String url, int fallbackResId) {
        // A null or empty url leaves the current image as it is. fallbackResId is applied only if
        // Glide throws while the request is being set up.
        if (icon == null || StringUtils.isEmpty(url)) return;
        try {
            Glide.with(context).load(url).into(icon);
        } catch (Exception e) {
            setIco(fallbackResId);
        }
    }

    /**
     * Lays a full-width ConstraintLayout over the container and places the badge in it, centred
     * horizontally and shifted by a 70 dp left margin. Each call adds another layer and replaces
     * the badge reference.
     */
    public void buildBadge() {
        ConstraintLayout layout = new ConstraintLayout(getContext());
        layout.setId(newViewId());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        container.addView(layout);

        ViewGroup.MarginLayoutParams aParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        aParams.leftMargin = dpToPx(70);

        MaterialBadgeTextView badge = new MaterialBadgeTextView(getContext());
        this.badge = badge;
        badge.setId(newViewId());
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.parseColor("#F42833"));
        badge.setTextSize(16);
        badge.setLayoutParams(aParams);
        layout.addView(badge);

        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the constraints of the children already added, so it must follow addView.
        // applyTo then writes the horizontal centring back onto the badge.
        constraintSet.clone(layout);
        constraintSet.centerHorizontally(badge.getId(), 0);
        constraintSet.applyTo(layout);
    }

    public void setBadnum(int badnum) {
        final MaterialBadgeTextView badge = this.badge;
        if (badge == null) return;

        final int MAX_NUM_OF_BADGE = 999;
        final ViewGroup container = this.container;

        int visibility = View.INVISIBLE;
        // Counts above 999 are capped, so 1500 shows as 999. Zero and negative counts still set
        // the text but make the badge INVISIBLE.
        final int badnumF = (badnum > MAX_NUM_OF_BADGE) ? MAX_NUM_OF_BADGE : badnum;

        if (badnumF > 0) {
            visibility = View.VISIBLE;
        }
        badge.setText(String.valueOf(badnumF));
        badge.setVisibility(visibility);
        badgeHidden = visibility != View.VISIBLE;

        // The animating check stops repeated updates from stacking wobble chains. The direction of
        // the first swing is chosen at random.
        if (visibility == View.VISIBLE && !animating) {
            Random random = new Random();
            animateWobble(container, random.nextBoolean(), 1);
        }
    }

    public void resetFlags() {
        badgeHidden = true;
        animating = false;
    }

    /**
     * 左右來回晃動，直到badge隱藏
     * @param view
     * @param clockwise
     * @param level 晃動的角度
     */
    public void animateWobble(final View view, final boolean clockwise, final Integer level) {
        // Ends the chain when the view is detached, not visible, or the badge is hidden, and
        // clears the rotation that setFillAfter had kept. Apart from resetFlags, this is the only
        // place animating goes back to false.
        if (view == null || view.getParent() == null || view.getVisibility() != View.VISIBLE || badgeHidden) {
            animating = false;
            view.clearAnimation();
            return;
        }

        // With level 1, a clockwise swing turns from -1 to 1 degree about the view's centre, and
        // the reversed swing that follows turns from 1 to -1.
        float fromDegrees = clockwise ? -level : level;
        float toDegrees = clockwise ? level : -level;

        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees
                , Animation.RELATIVE_TO_SELF, 0.5f
                , Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(233);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Each finished swing schedules the opposite one, so the rocking continues in 233
                // ms steps until the guard above stops it.
                animateWobble(view, !clockwise, level);
            }
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
        });
        animating = true;
        view.startAnimation(animation);
    }

    public void setIco(int icon) {
        ImageView iconView = this.icon;
        if (iconView == null) return;
        iconView.setImageResource(icon);
    }

    public void setTex(String text) {
        TextView textView = this.text;
        if (textView == null) return;
        textView.setText(text);
    }

    /**
     * Adds a vertical column centred in the container, with the icon first and the caption below
     * it. Both children share one LinearLayout.LayoutParams, so in compact mode both are 80 dp
     * wide.
     */
    public void setupCon(ViewGroup container) {
        Context context = this.context;

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                compact ? dpToPx(80) : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) {
                {
                    addRule(RelativeLayout.CENTER_IN_PARENT);
                    addRule(RelativeLayout.CENTER_VERTICAL);
                }
            }
        );
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(linearLayout);

        ImageView icon = new ImageView(context);
        // The gravity is set on the shared params before either child uses them, so the icon and
        // the text are both centred in the column.
        lParams.gravity = Gravity.CENTER;
        icon.setBackgroundColor(Color.TRANSPARENT);
        icon.setLayoutParams(lParams);
        linearLayout.addView(icon);

        this.icon = icon;

        TextView text = new TextView(context);
        text.setLayoutParams(lParams);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(14);
        text.setTextColor(Color.parseColor("#333333"));
        linearLayout.addView(text);
        this.text = text;
    }
}
