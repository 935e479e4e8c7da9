/*
 * Builds one tappable side-menu row: a white text label with an invisible 22dp leading spacer,
 * plus a red count badge that starts hidden and is pinned to the right edge of the label row.
 * Tapping shows a darker pressed background and forwards the click to the ClickCallback. setBadnum
 * drives the badge: a non-zero count shows it and starts a chain of small rocking rotations of the
 * whole row. A zero count hides the badge and calls reset. The stopped and animating fields
 * coordinate that chain, which reschedules itself from each animation's end until stopped is set
 * or the row is detached or hidden.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;

public class MenuItemView extends ConstraintLayout {
    public static final Logger LOG = LoggerFactory.getLogger(SideMenu.class);
    /**
     * Set to true by reset and to false by setBadnum when the badge becomes visible; swingView
     * checks it before each swing, so the swing already running still finishes.
     */
    public boolean stopped;
    /**
     * True while a swing chain is scheduled, so repeated non-zero counts in setBadnum only update
     * the number instead of starting a second chain.
     */
    public boolean animating;
    public TextView label;
    public View badgeView;
    public Context context;
    public ClickCallback clickCallback;

    public MenuItemView(Context context, ClickCallback clickCallback) {
        super(context);
        this.context = context;
        this.clickCallback = clickCallback;
        buildLayout();
    }

    public int dp(int dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    /**
     * The pressed state is added before the empty state set because StateListDrawable uses the
     * first entry that matches, and the empty set matches every state; in the opposite order the
     * pressed colour would never appear.
     */
    public Drawable createBackground() {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(Color.parseColor("#00000000"));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setColor(Color.parseColor("#424749"));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);

        return states;
    }

    public void buildLayout(){
        int padding = dp(10);
        setBackground(createBackground());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickCallback == null) {
                    return;
                }

                clickCallback.onClick(view);
            }
        });


        android.widget.LinearLayout mainLayout = new android.widget.LinearLayout(context);
        mainLayout.setId(ViewUtils.newViewId());
        mainLayout.setPadding(padding, 0, padding, 0);

        // The spacer reserves 22dp before the text, so labels line up with the icon rows that
        // SideMenu.addIconRow builds with the same 8dp drawable padding.
        int iconWidth = dp(22);
        ShapeDrawable spacer = new ShapeDrawable();
        int splitIdx = 0;
        // setCompoundDrawables uses the drawable's bounds as they stand, so they must be set here;
        // alpha 0 keeps the reserved space empty.
        spacer.setBounds(splitIdx, splitIdx, iconWidth, iconWidth);
        spacer.setAlpha(0);


        // These wrap-content params are shared by the label and the badge.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        int drawablePadding = dp(8);
        TextView textView = new TextView(context);

        textView.setId(ViewUtils.newViewId());

        textView.setLayoutParams(params);
        textView.setTextSize(22);

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(drawablePadding);
        textView.setCompoundDrawables(spacer, null, null, null);

        int paddingDiv2 = dp(4);
        // Left padding is 0 because mainLayout already adds 10dp on each side.
        textView.setPadding(splitIdx, paddingDiv2,
                paddingDiv2, paddingDiv2);
        textView.setTextColor(Color.WHITE);

        this.label = textView;

        mainLayout.addView(textView);


        addView(mainLayout);


        // The badge starts GONE with text "1"; only setBadnum makes it visible and sets the real
        // count.
        MaterialBadgeTextView mbadgeView = new MaterialBadgeTextView(getContext());
        mbadgeView.setId(ViewUtils.newViewId());
        mbadgeView.setLayoutParams(params);
        mbadgeView.setGravity(Gravity.CENTER_VERTICAL);
        mbadgeView.setTextColor(Color.WHITE);
        mbadgeView.setBackgroundColor(Color.parseColor("#F42833"));
        mbadgeView.setText("1");
        mbadgeView.setVisibility(GONE);
        badgeView = mbadgeView;
        addView(mbadgeView);

        // 將徽章放在文字列右側
        ConstraintSet constraintSet = new ConstraintSet();

        // Cloning must come after both addView calls so the set holds constraints for both
        // children; applyTo then writes the right-to-right link back onto this layout.
        constraintSet.clone(this);

        constraintSet.connect(mbadgeView.getId(), ConstraintSet.RIGHT, mainLayout.getId(), ConstraintSet.RIGHT);

        constraintSet.applyTo(this);
    }

    /**
     * Ends the swing chain lazily: the next swingView call sees stopped, clears the animation and
     * returns.
     */
    public void reset() {
        stopped = true;
        animating = false;
    }

    /* animation */
    public void swingView(final View view, boolean clockwise, final Integer degrees) {
        // Any of these conditions ends the chain, including the row being removed from its parent
        // or hidden while a swing runs.
        if (view == null || view.getParent() == null || view.getVisibility() != VISIBLE || stopped) {
            animating = false;
            view.clearAnimation();
            return;
        }

        // Alternate the swing direction with each call
        float target1 = -degrees;
        float target2 = degrees;

        float from, to;

        // With degrees = 1, counter-clockwise swings from 1 to -1 and clockwise swings from -1 to
        // 1; the from value here evaluates to degrees.
        if (!clockwise) {
            from = target2 + target1 - target1;
            to = target1;
        } else {
            from = target1;
            to = target2;
        }
        clockwise = !clockwise;

        // Animate from one value to one another
        RotateAnimation rotation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Keeping the final angle means the next swing starts where this one stopped, so the row
        // rocks without jumping back to 0.
        rotation.setFillAfter(true);
        rotation.setDuration(233);

        // Prepare the next animation to be executed
        final boolean finalClockwise = clockwise;
        // Each end of a swing starts the opposite swing through this listener, so the chain runs
        // on animation callbacks rather than as a loop.
        rotation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation a) {
                swingView(view, finalClockwise, degrees);
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationStart(Animation a) {
            }
        });

        animating = true;

        // Start the animation
        view.startAnimation(rotation);
    }

    /**
     * A count of 0 hides the badge and stops the rocking; any other value, negative included,
     * shows it. For example, setBadnum(3) while idle starts a ±1 degree rocking in a random first
     * direction, a later setBadnum(5) only changes the number, and setBadnum(0) lets the current
     * swing finish and then stops.
     */
    public void setBadnum(int num) {
        int vis = 0 == num ? View.GONE : View.VISIBLE;
        badgeView.setVisibility(vis);
        // This cast relies on buildLayout having stored a MaterialBadgeTextView in badgeView.
        MaterialBadgeTextView badge = (MaterialBadgeTextView) badgeView;
        badge.setBadgeCount(num);

        if (vis == View.VISIBLE) {
            stopped = false;
            if (!animating) {
                swingView(MenuItemView.this, new Random().nextBoolean(), 1);
            }
        } else {
            reset();
        }
    }

    public void setText(String s) {
        label.setText(s);
    }

    /**
     * Spanned overload for labels built with Html.fromHtml, such as rows carrying the red NEW tag.
     */
    public void setText(Spanned s) {
        label.setText(s);
    }

    public static interface ClickCallback {
        void onClick(View view);
    }
}
