/*
 * Drives a toolbar and an expandable panel that already exist in a layout, finding each view by
 * resource id through either an Activity or a root View. Each constructor records one of the two
 * sources and caches the panel view. It installs a default back-button handler only when the
 * button has no listener yet. Most setters try the Activity first and then the root view, and they
 * return this so that calls can be chained. Panel visibility, arrow rotation, right-button styling
 * and content alpha are changed directly on the views found; the arrow's current rotation is kept
 * in its tag.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotia.mobile.R;

import app.browser.ViewUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolbarController {

    /**
     * Each constructor sets exactly one of rootView and activity. The lookup methods use whichever
     * one is non-null.
     */
    public View rootView = null;
    public Activity activity = null;
    /**
     * The include_expandable_panel view, cached at construction. toggleContent, dismissMenu,
     * setPanelIcon and setPanelText work on it.
     */
    public View panel = null;

    public final Logger logger = LoggerFactory.getLogger(ToolbarController.class);

    /**
     * Used for a view hosted inside a screen. The default back handler finishes the screen only
     * when the button's context is an Activity, and the panel is not opened here.
     */
    public ToolbarController(View rootView) {
        this.rootView = rootView;
        this.panel = rootView.findViewById(R.id.include_expandable_panel);
        if (!rootView.findViewById(R.id.back_btn).hasOnClickListeners()) {
            rootView.findViewById(R.id.back_btn)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Context context = v.getContext();
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
        }
    }

    /**
     * Used for a full Activity. The default back handler finishes it and applies the closing
     * transition, and expandPanel runs last so the panel starts sized and visible.
     */
    public ToolbarController(Activity act) {
        this.activity = act;
        this.panel = act.findViewById(R.id.include_expandable_panel);
        if (!activity.findViewById(R.id.back_btn).hasOnClickListeners()) {
            activity.findViewById(R.id.back_btn)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.finish();
                        finishTransition();
                    }
                });
        }

        this.expandPanel(); // ensure panel always opened
    }

    /**
     * 關閉頁面時的轉場動畫
     */
    public void finishTransition() {
        Activity activity = this.activity;
        // Called right after finish, so that these open-in and close-out animations replace the
        // default exit animation.
        activity.overridePendingTransition(
                R.anim.translate_hor_open_in
                , R.anim.translate_hor_close_out);
    }

    /**
     * Tries the Activity first, then the root view, and returns null once release has cleared
     * both.
     */
    public View findView(int id) {
        if (activity != null) {
            return activity.findViewById(id);
        } else if (rootView != null) {
            return rootView.findViewById(id);
        } else {
            return null;
        }
    }

    public ToolbarController setNextListener(View.OnClickListener listener) {
        if (activity != null) {
            activity.findViewById(R.id.relative_layout_next_btn).setOnClickListener(listener);
        } else if (rootView != null) {
            rootView.findViewById(R.id.relative_layout_next_btn).setOnClickListener(listener);
        }
        return this;
    }

    public ToolbarController setMenuListener(View.OnClickListener listener) {
        if (activity != null) {
            activity.findViewById(R.id.menu_btn).setOnClickListener(listener);
        } else if (rootView != null) {
            rootView.findViewById(R.id.menu_btn).setOnClickListener(listener);
        }
        return this;
    }

    /**
     * This replaces the constructor's default finish handler, so a custom listener must close the
     * screen itself if that is wanted.
     */
    public ToolbarController setBackListener(View.OnClickListener listener) {
        if (activity != null) {
            activity.findViewById(R.id.back_btn).setOnClickListener(listener);
        } else if (rootView != null) {
            rootView.findViewById(R.id.back_btn).setOnClickListener(listener);
        }
        return this;
    }

    public ToolbarController setButtonListener(View.OnClickListener listener) {
        findView(R.id.right_btn).setOnClickListener(listener);
        return this;
    }

    /**
     * 切換內容的顯示/隱藏
     */
    public ToolbarController toggleContent() {
        // Only GONE counts as hidden, so a panel that is INVISIBLE is switched to GONE rather than
        // shown.
        if (panel.getVisibility() == View.GONE) {
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Looks up relative_layout_expandable_panel, which is a different id from the cached panel,
     * trying rootView first. It sets that view's height to the status bar or cutout height and
     * makes it visible.
     */
    public void expandPanel() {
        View panel = (this.rootView != null) ? this.rootView.findViewById(R.id.relative_layout_expandable_panel) : activity.findViewById(R.id.relative_layout_expandable_panel);
        if (panel == null) return;

        panel.getLayoutParams().height = ViewUtils.getStatusBarOrCutoutHeight(panel);
        panel.setVisibility(View.VISIBLE);
    }

    public void rotateImage(ImageView arrowView, boolean rotateBack) {
        // Measuring with unspecified specs gives the arrow a size even before layout. The image is
        // then rotated through its matrix about its centre: 180 degrees, or 0 when rotateBack is
        // true. For example, a measured 48 by 24 arrow turns about the point (24, 12). The tag
        // records rotateBack as the current pose.
        Matrix matrix = new Matrix();
        arrowView.measure(0, 0);
        matrix.postRotate(rotateBack ? 0 : 180, arrowView.getMeasuredWidth() >> 1, arrowView.getMeasuredHeight() >> 1);
        arrowView.setScaleType(ImageView.ScaleType.MATRIX);
        arrowView.setImageMatrix(matrix);
        arrowView.setTag(rotateBack);
    }

    public ToolbarController rotateArrow(boolean rotateBack) {
        ImageView arrowView = (rootView != null) ? rootView.findViewById(R.id.arrow_image) : activity.findViewById(R.id.arrow_image);
        rotateImage(arrowView, rotateBack);
        return this;
    }

    /**
     * 將箭頭旋轉180度
     * @param rotateClockwise 順時針 true
     */
    public ToolbarController animateArrow(boolean rotateClockwise) {
        ImageView arrowView = (rootView != null) ? rootView.findViewById(R.id.arrow_image) : activity.findViewById(R.id.arrow_image);
        // Spins half a turn starting from 360 degrees: up to 540 when clockwise, down to 180
        // otherwise.
        int deg2 = rotateClockwise ? 540 : 180;
        Animation animation = new RotateAnimation(360f, deg2
            , Animation.RELATIVE_TO_SELF, 0.5f
            , Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(333);

        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                arrowView.clearAnimation();
                rotateImage(arrowView, rotateClockwise);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });

        // The matrix is first set to the pose before the spin; when the spin ends, the animation
        // is cleared and the matrix is set to the final pose. For example, with rotateClockwise
        // true the image starts at the 180-degree matrix and ends at the 0-degree matrix, so the
        // resting image does not depend on the fill-after transform.
        rotateImage(arrowView, !rotateClockwise);
        arrowView.startAnimation(animation);
        return this;
    }

    /**
     * 圖片被包裹在一個RelativeLayout裡，設定該RelativeLayout的右邊距
     */
    public ToolbarController setRightMargin(int rightMargin) {
        // The arrow's parent is cast to RelativeLayout and its params to
        // LinearLayout.LayoutParams. The margin is applied in pixels, exactly as passed.
        ImageView arrowView = (activity != null)
            ? (ImageView) activity.findViewById(R.id.arrow_image)
            : (rootView != null) ? (ImageView) rootView.findViewById(R.id.arrow_image) : null;
        if (arrowView == null) return this;

        RelativeLayout relativeLayout = (RelativeLayout) arrowView.getParent();
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        int oldRightMargin = layoutParams2.rightMargin;
        layoutParams2.rightMargin = rightMargin;
        relativeLayout.setLayoutParams(layoutParams2);
        return this;
    }

    public ToolbarController resetRightMargin() {
        ImageView arrowView = (activity != null)
            ? (ImageView) activity.findViewById(R.id.arrow_image)
            : (rootView != null) ? (ImageView) rootView.findViewById(R.id.arrow_image) : null;
        if (arrowView == null) return this;

        // Follows the same path as setRightMargin but puts the margin back to 0.
        RelativeLayout relativeLayout = (RelativeLayout) arrowView.getParent();
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams2.rightMargin = 0;
        relativeLayout.setLayoutParams(layoutParams2);
        return this;
    }

    public void resetPanel() {
        // With an Activity, the starting view is relative_layout_activity itself, and findViewById
        // on a view matches its own id, so the next lookup returns that same view. With a root
        // view, the lookup searches under it.
        View rootView = (this.rootView != null) ? this.rootView : activity.findViewById(R.id.relative_layout_activity);
        if (rootView == null) return;

        View visibleView = rootView.findViewById(R.id.relative_layout_activity);
        if (visibleView == null) return;
        visibleView.setVisibility(View.VISIBLE);

        // The list holds only the back button. Each id in it is shown with a transparent
        // background, made unclickable, and has its parent collapsed to zero height.
        int[] panels = {R.id.back_btn};
        for (int id : panels) {
            View view = visibleView.findViewById(id);
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setVisibility(View.VISIBLE);
                View parent = (View) view.getParent();
                if (parent != null) {
                    parent.getLayoutParams().height = 0;
                }
                view.setClickable(false);
            }
        }

        // The activity layout and the expandable panel both get the status bar or cutout height.
        View panel = visibleView.findViewById(R.id.relative_layout_expandable_panel);
        if (panel != null) {
            int height = ViewUtils.getStatusBarOrCutoutHeight(visibleView);
            ViewGroup.LayoutParams layoutParams = panel.getLayoutParams();
            ViewGroup.LayoutParams layoutParams2 = visibleView.getLayoutParams();
            layoutParams2.height = height;
            layoutParams.height = height;
        }
    }

    public ImageView getIconView() {
        // next_btn is cast to ImageView. It is the icon that setIconWithPressed and setIconPressed
        // change.
        View relativeLayout = rootView != null ? rootView.findViewById(R.id.next_btn) : activity.findViewById(R.id.next_btn);
        return (ImageView) relativeLayout;
    }

    /**
     * Drops both lookup sources; the cached panel is kept.
     */
    public void release() {
        activity = null;
        rootView = null;
    }

    public ToolbarController showButton(String text) {
        return showButtonWithColor(text, null);
    }

    /**
     * A null textColor keeps the button's current text color. Layout transitions are turned on for
     * the button's parent after the button is made visible.
     */
    public ToolbarController showButtonWithColor(String text, Integer textColor) {
        Button button = (Button) findView(R.id.right_btn);
        button.setText(text);
        if (textColor != null) {
            button.setTextColor(textColor);
        }
        button.setVisibility(View.VISIBLE);
        ViewUtils.enableLayoutTransitions((ViewGroup) button.getParent());
        return this;
    }

    public ToolbarController setTitle(String title) {
        if (activity != null) {
            ((TextView) activity.findViewById(R.id.page_title)).setText(title);
        } else if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.page_title)).setText(title);
        }
        return this;
    }

    public ToolbarController setPanelIcon(int resId) {
        ((ImageView) panel.findViewById(R.id.panel_image)).setImageResource(resId);
        return this;
    }

    public ToolbarController setPanelText(String text) {
        ((TextView) panel.findViewById(R.id.panel_text)).setText(text);
        return this;
    }

    public ToolbarController setToolbarImage(int resId) {
        if (activity != null) {
            ((ImageView) activity.findViewById(2131362477)).setImageResource(resId);
        } else if (rootView != null) {
            ((ImageView) rootView.findViewById(2131362477)).setImageResource(resId);
        }
        return this;
    }

    public ToolbarController setArrowImage(int resId) {
        if (activity != null) {
            ((ImageView) activity.findViewById(R.id.arrow_image)).setImageResource(resId);
        } else if (rootView != null) {
            ((ImageView) rootView.findViewById(R.id.arrow_image)).setImageResource(resId);
        }
        return this;
    }

    /**
     * Sets the icon and shows relative_layout_next_btn. The pressed state is applied only when
     * isPressed is non-null, so passing null leaves it unchanged.
     */
    public ToolbarController setIconWithPressed(int resId, Boolean isPressed) {
        ImageView icon = getIconView();
        icon.setImageResource(resId);
        View relativeLayout = (rootView != null) ? rootView.findViewById(R.id.relative_layout_next_btn) : activity.findViewById(R.id.relative_layout_next_btn);
        relativeLayout.setVisibility(View.VISIBLE);
        if (isPressed != null) {
            icon.setPressed(isPressed);
        }
        return this;
    }

    public ToolbarController setIconPressed(Boolean isPressed) {
        ImageView icon = getIconView();
        if (isPressed != null) {
            icon.setPressed(isPressed);
        }
        return this;
    }

    /**
     * Changes relative_layout_activity, the view that resetPanel shows, not the expandable panel.
     */
    public void setPanelVisibility(int visibility) {
        View panelView = (this.rootView != null) ? this.rootView.findViewById(R.id.relative_layout_activity) : this.activity.findViewById(R.id.relative_layout_activity);
        if (panelView == null) return;
        panelView.setVisibility(visibility);
    }

    /**
     * 設定透明度 (0 或 100)
     * @see #makeTransparent()
     * @see #makeOpaque()
     */
    public void setContentAlpha(int alpha) {
        // Works only when built from an Activity. It sets the same alpha on three views in turn
        // and stops at the first one it cannot find, so the views after that keep their old alpha.
        // The int is passed to setAlpha as a float, unchanged.
        if (activity == null) return;

        View containerView = activity.findViewById(2131361867);
        if (containerView == null) return;

        containerView.setAlpha((float) alpha);
        View visibleView = activity.findViewById(R.id.relative_layout_expandable_panel);
        if (visibleView == null) return;
        visibleView.setAlpha((float) alpha);

        View titleView = activity.findViewById(R.id.page_title);
        if (titleView == null) return;
        titleView.setAlpha((float) alpha);
    }

    public void makeTransparent() {
        setContentAlpha(0);
    }

    public void makeOpaque() {
        setContentAlpha(100);
    }

    public void applyDefaultStyle() {
        // Uses the Activity as the context for the dp conversion in the background.
        styleButton(activity);
    }

    public void styleButton(Context context) {
        Button button = (Button) findView(R.id.right_btn);
        // The first entry matches the disabled state and the empty entry matches every other
        // state. ColorStateList uses the first entry that matches, so the disabled entry has to
        // come first.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{},
        };
        int[] colors = new int[]{
                Color.parseColor("#999999"),
                Color.parseColor("#FF772d")
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        button.setTextColor(colorStateList);
        ViewUtils.setBackgroundDrawable(button, createButtonBackground(context));
    }

    /**
     * Does nothing when both sources are null, as after release.
     */
    public ToolbarController setBarVisibility(int visibility) {
        if (activity != null) {
            activity.findViewById(2131361869).setVisibility(visibility);
        } else if (rootView != null) {
            rootView.findViewById(2131361869).setVisibility(visibility);
        }
        return this;
    }

    public ToolbarController setBackVisibility(int visibility) {
        if (activity != null) {
            activity.findViewById(R.id.back_btn).setVisibility(visibility);
        } else if (rootView != null) {
            rootView.findViewById(R.id.back_btn).setVisibility(visibility);
        }
        return this;
    }

    /**
     * The right-hand icon container (the one setIconWithPressed shows); INVISIBLE keeps its space so
     * the title stays centred.
     */
    public ToolbarController setRightVisibility(int visibility) {
        if (activity != null) {
            activity.findViewById(R.id.relative_layout_next_btn).setVisibility(visibility);
        } else if (rootView != null) {
            rootView.findViewById(R.id.relative_layout_next_btn).setVisibility(visibility);
        }
        return this;
    }

    /**
     * Closes the expandable panel if it is open (the hiding half of toggleContent).
     */
    public void dismissMenu() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public ToolbarController setButtonEnabled(boolean enabled) {
        View button = findView(R.id.right_btn);
        // Also forces the button visible, so a disabled button stays on screen in its disabled
        // text color instead of being hidden.
        button.setEnabled(enabled);
        button.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * 建立button background
     */
    public StateListDrawable createButtonBackground(Context context) {
        // Builds one rounded rectangle with a 16 dp corner radius and registers it for both the
        // pressed and the default state, so pressing does not change how the button looks.
        // StateListDrawable picks the first state that matches, which is why the pressed entry is
        // added first.
        GradientDrawable shape = new GradientDrawable();
        int backgroundColor = Color.parseColor("#FFE7CA");
        shape.setColor(backgroundColor);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(ViewUtils.dpToPx(context, 16));
        GradientDrawable overlayColor = shape;

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, overlayColor);
        stateListDrawable.addState(new int[]{}, overlayColor);
        return stateListDrawable;
    }

}
