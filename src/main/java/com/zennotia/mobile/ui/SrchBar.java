/*
 * A search bar built entirely in code: a ConstraintLayout holding a single-line FormEditText, a
 * right-aligned 清除 [X] clear control, and an optional coloured tag laid over the left of the
 * input. The constructors assign an id and then call setupViews, which builds the background, then
 * the input, then the clear control; the id must exist first because every ConstraintSet
 * constrains children to getId(). Text edits, tag changes and setText all lead to
 * updateClearButton, which compares isIdle() with the clear control's visibility and fades the
 * control in or out while swapping the hint. The keyboard send action, and optionally every edit,
 * reach SearchListener.onSearch, while taps on the tag or the clear control reach onClearTapped.
 * The tag field and the flags animating, removing, editable and notifyTextChange carry state
 * between these paths.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

import app.browser.ViewUtils;

/**
 * 搜尋/選單搜尋/台北 或 台北101
 */
public class SrchBar extends ConstraintLayout {
    /**
     * Host callbacks: onSearch receives the input view itself, so the host reads the text from it;
     * onClearTapped fires from both the clear control and the tag, and the bar clears nothing on
     * its own in response, since clearing goes through resetSearch or clearInput.
     */
    public interface SearchListener {
        void onSearch(FormEditText kw);
        void onClearTapped();
    }

    /**
     * 台北  xxxx 或 台北101 xxxx
     */
    public class SelectedTag extends LinearLayout {
        public TextView label;
        /**
         * The 10dp value goes on the left and right and the 4dp value on the top and bottom,
         * around one white 12sp label; showTag sets the background colour later.
         */
        public SelectedTag(Context context) {
            super(context);
            int hPadding = dpToPx(4f);
            int vPadding = dpToPx(10f);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(vPadding, hPadding, vPadding, hPadding);

            // -2 is WRAP_CONTENT for both dimensions, so the tag sizes to its text.
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(-2, -2);
            label = new TextView(getContext());
            label.setId(newViewId());
            label.setLayoutParams(lparam);
            label.setFocusable(false);
            label.setTextSize(12f);
            label.setTextColor(Color.WHITE);
            label.setBackgroundDrawable(null);
            addView(label);
        }
    }

    /**
     * Named after the runtime class; it writes only trace messages, when a clear-control fade is
     * dropped or moving the cursor fails.
     */
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Created in setupSrchBar; most methods dereference it, so they work only after setupViews has
     * run.
     */
    public FormEditText editText;
    /**
     * The 清除 [X] container from setupClr; updateClearButton reads its visibility as the current
     * shown or hidden state.
     */
    public ViewGroup clearLayout;

    /** 是否顯示清除按鈕，切換中就不用再送動畫 */
    public boolean animating;
    /** 目前是否在移除小Tag的過程中 */
    public boolean removing;

    /**
     * Null until it is set by the programmatic constructor or setHandle; the tap handlers and the
     * send handler check it for null.
     */
    public SearchListener listener;
    /**
     * The XML constructor replaces this with an android:hint value when one is present, and
     * updateClearButton restores it whenever the bar becomes idle.
     */
    public String hint = "請輸入社區、捷運、路街..地標或採光佳..關鍵字";
    /**
     * Gates the clear-control refresh in setText and in the text watcher, and the per-edit
     * onSearch call.
     */
    public boolean editable = true;
    /**
     * The tag the bar currently owns, or null; removeTag nulls it before a fade-out finishes, so
     * isIdle already treats the bar as tagless during the animation.
     */
    public SelectedTag tag;
    /**
     * When true, every text change, including those from setText and clearInput, is sent to
     * onSearch as well as the keyboard send action; the XML constructors leave it false.
     */
    public boolean notifyTextChange;

    /**
     * The id is assigned before setupViews because the ConstraintSet calls there connect children
     * to getId().
     */
    public SrchBar(Context context, SearchListener handle, boolean notifyTextChange) {
        super(context);
        this.listener = handle;
        setId(newViewId());
        this.notifyTextChange = notifyTextChange;
        setupViews();
    }

    public SrchBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SrchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keeps an id given in XML and generates one only when none was set.
        if (getId() == View.NO_ID) {
            setId(newViewId());
        }
        String hint = ViewUtils.getAndroidAttributeString(context, attrs, "hint");
        if (hint != null) {
            this.hint = hint;
        }
        setupViews();
    }

    /**
     * 顯示小Tag
     * @param label 小Tag文字
     * @param source 2 時使用橘色背景，其他為綠色
     */
    public void showTag(String label, int source) {
        // Hides the placeholder at once so it does not show under the tag.
        editText.setHint(null);
        final OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onClearTapped();
            }
        };
        // Resets the flag that removeTag sets.
        removing = false;
        boolean requireNew = (tag == null);
        // An existing tag only gets new text and colour, with no animation and no clear-control
        // refresh; a tag still fading out is never reused because tag is already null by then.
        if (requireNew == false) {
            tag.label.setText(label);
            tag.setBackgroundColor(source == 2 ? Color.parseColor("#FF5A00"): Color.parseColor("#589F00"));
            return;
        }
        tag = createTag(label);
        final SelectedTag created = tag;
        created.setId(newViewId());
        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(-2, -2);
        created.setLayoutParams(constraintLayoutParams);
        created.setBackgroundColor(source == 2 ? Color.parseColor("#FF5A00") : Color.parseColor("#589F00"));
        created.setOnClickListener(click);
        // Fades in from alpha 0 and scale 0.1; the clear control is refreshed only when this ends,
        // so it follows the tag.
        AnimationSet resize = createFadeAnimation(true);
        resize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Drops the finished animation so its fill-after frame no longer applies to the
                // tag.
                created.clearAnimation();
                refreshClear();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation is only attached here and runs once the tag is drawn after addView.
        created.setAnimation(resize);
        addView(created);

        // Cloning first keeps the input and clear-control constraints; the tag is centred
        // vertically and placed 36dp from the bar's left edge, over the input.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.centerVertically(created.getId(), getId());
        set.connect(created.getId(), ConstraintSet.LEFT, getId(), ConstraintSet.LEFT, dpToPx(36f));
        set.applyTo(this);
    }

    /**
     * @return 搜尋欄的背景
     */
    public Drawable createBackground() {
        // Two layers: a solid #FFF6EB fill under a #D8D8D8 rectangle outline one stroke wide.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.parseColor("#FFF6EB"));

        int strokeWidth = dpToPx(1f);

        ShapeDrawable dr = new ShapeDrawable(new RectShape());
        Paint paintBorder = dr.getPaint();
        paintBorder.setColor(Color.parseColor("#D8D8D8"));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(strokeWidth);

        // Negative insets push the outline's left, top and right edges one stroke width past the
        // bounds, while the bottom edge stays in place inside the view.
        InsetDrawable dr2 = new InsetDrawable(dr, -strokeWidth, -strokeWidth, -strokeWidth, 0);

        return new LayerDrawable(new Drawable[]{background, dr2});
    }

    /**
     * 重置搜尋輸入，並以動畫移除小Tag
     */
    public void resetSearch() {
        clearInput(true);
    }

    /**
     * 清除小Tag與輸入文字
     * @param hasListener 是否以動畫移除小Tag
     */
    public void clearInput(boolean hasListener) {
        // Tag first, then text; each path refreshes the clear control itself, removeTag directly
        // or when its fade ends, and the text watcher when the field is emptied and editable.
        boolean needRemove = (tag != null);
        if (needRemove) {
            removeTag(hasListener);
        }
        // Skips setText when the field is already empty, so no extra text-change callback fires
        // and, under notifyTextChange, no onSearch either.
        if (editText.getEditableText().length() > 0) {
            editText.setText(null);
        }
    }

    /**
     * @param dp dp value
     * @return px value
     */
    public int dpToPx(float dp) {
        // Adds 0.5 before truncating: at density 1.5, 1dp is 1.5 + 0.5 = 2.0, cast to 2; at
        // density 2.75, 8dp is 22 + 0.5, cast to 22.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * @param isShow true 顯示 0->1 ,false移除 1->0
     * @return x軸/y軸同時動畫
     */
    public AnimationSet createFadeAnimation(boolean isShow) {
        float alpha1 = 0f;
        float alpha2 = 1f;
        float sx1 = 0.1f;
        float sx2 = 1f;
        // Hiding swaps both ranges: alpha 1 to 0 and scale 1 to 0.1.
        if (isShow == false) {
            alpha1 = 1f;
            alpha2 = 0f;
            sx1 = 1f;
            sx2 = 0.1f;
        }

        AlphaAnimation alpha = new AlphaAnimation(alpha1, alpha2);
        // The same factor on x and y, pivoting on the view's centre (0.5 of its own width and
        // height).
        ScaleAnimation anim = new ScaleAnimation(sx1, sx2, sx1, sx2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // true makes both children share the accelerate interpolator; fill-after holds the last
        // frame, so callers clear the animation or remove the view when it ends; 233 ms total.
        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(true);
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(233);

        set.addAnimation(alpha);
        set.addAnimation(anim);

        return set;
    }

    /**
     * @param tr 小tag文字
     * @return 小tag的view
     */
    public SelectedTag createTag(String tr) {
        // Builds the view only; showTag then applies the id, colour, layout and click handling.
        SelectedTag tag = new SelectedTag(getContext());
        tag.label.setText(tr);
        return tag;
    }

    /**
     * @return 新的 view id
     */
    public int newViewId() {
        // The bar and each child take ids from here so that ConstraintSet can address them.
        return ViewUtils.newViewId();
    }

    /**
     * 建立
     * - 本區域背景色、區域搜尋條件背景色、關閉[X]紐
     */
    public void setupViews() {
        int padding = dpToPx(8f);

        ViewUtils.setBackgroundDrawable(this, createBackground());
        setPadding(padding, padding, padding, padding);

        // The clear control is added after the full-width input, so it draws above it.
        setupSrchBar(this);
        setupClr(this);
    }

    /**
     * 是否為初始狀態
     */
    public boolean isIdle() {
        // Idle means no tag and no text; a tag over an empty field is not idle.
        return !((tag != null) || (editText.getEditableText().length() > 0));
    }

    /**
     * 是否輸入空白
     */
    public boolean isBlank() {
        // Both "" and "  " count as blank, while " a " does not.
        String query = editText.getText().toString();
        if (StringUtils.isEmpty(query) == true) {
            return true;
        }
        return StringUtils.isEmpty(query.trim());
    }

    /**
     * @param doSearch 是否使用動畫移除
     */
    public void removeTag(final boolean doSearch) {
        // Captured locally because tag is nulled before the fade-out ends and the listener still
        // needs this view.
        final SelectedTag selected = tag;
        if (selected == null) {
            return;
        }
        // Only showTag resets this flag.
        removing = true;
        // Without animation the tag goes at once and the clear control switches without fading.
        if (doSearch == false) {
            removeView(selected);
            tag = null;
            updateClearButton(false);
        }
        else {
            // Nulled before the animation so isIdle and any later showTag treat the tag as gone.
            tag = null;
            Animation fadeOff = createFadeAnimation(false);
            fadeOff.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs before the parent check, so the clear control is refreshed even when
                    // the tag was already detached.
                    updateClearButton(true);
                    if (selected.getParent() == null) {
                        // 可能被其他動作干擾移除了
                        return;
                    }
                    removeView(selected);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // With fill-after the tag stays at alpha 0 until removeView.
            selected.startAnimation(fadeOff);
        }
    }

    /**
     * 讓文字輸入取得焦點
     */
    public boolean requestEditFocus() {
        // Null before setupViews; otherwise returns whether the input took focus.
        if (editText == null) {
            return false;
        }
        return editText.requestFocus();
    }

    /**
     * 文字輸入的背景
     */
    public Drawable createEditBackground() {
        // A white rounded field with a 1dp #D8D8D8 border; the 5f corner radius is in pixels, not
        // dp.
        int strokeWidth = dpToPx(1f);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.WHITE);
        background.setStroke(strokeWidth, Color.parseColor("#D8D8D8"));
        background.setCornerRadius(5f);
        return background;
    }

    /**
     * 以動畫更新清除鈕
     */
    public void refreshClear() {
        // Used by the text watcher, setText and the end of the tag fade-in.
        updateClearButton(true);
    }

    /**
     * 依照目前狀態顯示或隱藏清除鈕
     * @param needAnimation 需要動畫
     */
    public void updateClearButton(final boolean needAnimation) {
        final boolean isShow = isIdle() == false;
        final boolean isHide = isIdle();
        // Together these let the method go on only when the visibility disagrees with the target:
        // idle with the control VISIBLE or INVISIBLE, or not idle with it GONE or INVISIBLE; since
        // setupClr starts it INVISIBLE, the first call acts in either direction.
        boolean ignoreHide = ((isHide == true) || (clearLayout.getVisibility() != View.VISIBLE));
        boolean ignoreShow = ((isHide == false) || (clearLayout.getVisibility() != View.GONE));
        if (ignoreHide == false || ignoreShow == false) {
            return;
        }

        // The instant path, used by removeTag without animation: visibility and hint change
        // together.
        if (needAnimation == false) {
            clearLayout.setVisibility(isIdle() == false ? View.VISIBLE : View.GONE);
            editText.setHint(isHide ? hint : null);
            return;
        }
        // Only one fade runs at a time and a request made meanwhile is dropped; the end handler
        // re-reads isIdle, so a state change during the fade still sets the final visibility.
        if (animating == true) {
            logger.trace("is showing, drop");
            return;
        }
        animating = true;
        AnimationSet fade = createFadeAnimation(isShow);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility follows the state at the end of the fade, while the hint uses isShow
                // from the start; clearing the animation drops the fill-after frame so the new
                // visibility shows.
                clearLayout.setVisibility(isIdle() ? View.GONE : View.VISIBLE);
                clearLayout.clearAnimation();
                editText.setHint(isShow ? null : hint);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        clearLayout.startAnimation(fade);
    }

    /**
     * 目前輸入的文字內容
     * @return 同步資料
     */
    public Editable getEditableText() {
        // The input's own Editable is returned, so edits made through it fire the text watcher.
        return editText.getEditableText();
    }

    /**
     * 是否允許編輯輸入?
     * @param enable 是否可編輯
     */
    public void setEditable(boolean enable) {
        // The flag also decides whether text changes refresh the clear control or reach onSearch.
        editable = enable;
        if (enable) {
            editText.setFocusableInTouchMode(enable);
        }
        else {
            editText.setFocusable(enable);
        }
    }

    /**
     * 由外部傳入的行為
     * @param handle Callback
     */
    public void setHandle(SearchListener handle) {
        this.listener = handle;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The same listener goes to the input, so taps landing on the text field also reach it.
        editText.setOnClickListener(l);
    }

    /**
     * 外部可直接指定文字
     * @param keyword 關鍵字
     */
    public void setText(String keyword) {
        // Fires the text watcher as typing does, so under notifyTextChange onSearch is called too.
        editText.setText(keyword);
        // Null empties the field, leaving no text to put the cursor after.
        if (keyword == null) {
            if (editable) {
                refreshClear();
            }
            return;
        }
        try {
            // Moves the cursor to the end of the new text; failures are only logged at trace
            // level.
            editText.setSelection(editText.getText().length());
        }
        catch (Exception e) {
            logger.trace(e.getMessage());
        }
        if (editable) {
            refreshClear();
        }
    }

    /**
     * 建立清除鈕
     * @param targetView 目標參考
     */
    public void setupClr(final ViewGroup targetView) {
        LinearLayout clear = new LinearLayout(getContext());
        clear.setId(newViewId());
        clear.setOrientation(LinearLayout.HORIZONTAL);
        clear.setLayoutParams(new ConstraintLayout.LayoutParams(-2, -2));
        clear.setGravity(Gravity.CENTER_VERTICAL);
        // Starts INVISIBLE; updateClearButton later switches it between VISIBLE and GONE.
        clear.setVisibility(View.INVISIBLE);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Only notifies the listener; nothing is cleared here.
                listener.onClearTapped();
            }
        });
        // 清除
        {
            LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(-2, -2);
            TextView title = new TextView(getContext());
            title.setId(newViewId());
            title.setLayoutParams(lay);

            title.setText("清除");
            title.setTextColor(Color.parseColor("#A6A6A6"));
            title.setTextSize(13f);
            clear.addView(title);
        }
        // [X]
        {
            LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(-2, -2);
            lay.leftMargin = dpToPx(4);
            ImageView close = new ImageView(getContext());
            close.setId(newViewId());
            close.setLayoutParams(lay);
            close.setImageResource(R.drawable.ui_ctr_btn_graycr);
            clear.addView(close);
        }

        targetView.addView(clear);
        // Kept for updateClearButton, which toggles and animates this container.
        clearLayout = clear;

        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.centerVertically(clear.getId(), targetView.getId());
        // 10dp from the bar's right edge, over the right end of the full-width input.
        set.connect(clear.getId(), ConstraintSet.RIGHT, targetView.getId(), ConstraintSet.RIGHT, dpToPx(10));
        set.applyTo(this);
    }

    /**
     * 文字輸入的view
     * @param targetView 目標參考
     */
    public void setupSrchBar(final ViewGroup targetView) {
        final int padding = dpToPx(8f);
        // 文字輸入
        {
            final FormEditText search = new FormEditText(getContext());
            // Assigned before the listeners are attached, since the watcher's refreshClear path
            // uses editText.
            editText = search;
            search.setId(newViewId());
            // -1 is MATCH_PARENT width and -2 WRAP_CONTENT height.
            LayoutParams pr = new LayoutParams(-1, -2);
            search.setLayoutParams(pr);
            search.setBackgroundColor(Color.WHITE);
            search.setTextColor(Color.parseColor("#666666"));
            search.setHint(hint);
            search.setHintTextColor(Color.parseColor("#AFAFAF"));
            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_area_56, 0,0,0);
            search.setPadding(padding, padding, padding, padding);
            search.setCompoundDrawablePadding(padding);
            search.setTextSize(13f);
            search.setSingleLine(true);
            // 綁定鍵盤的送出動作
            search.setImeOptions(EditorInfo.IME_ACTION_SEND);
            // Filters run in array order; the LengthFilter caps the text at 40 characters.
            search.setFilters(new InputFilter[] {
                    new ViewUtils.EmojiInputFilter(),
                    new InputFilter.LengthFilter(40),
                    new ViewUtils.PunctuationInputFilter(false),
            });
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (editable) {
                        refreshClear();
                        if (notifyTextChange) {
                            listener.onSearch(search);
                        }
                    }
                }
            });
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Other actions return false so the framework handles them; send is consumed
                    // even without a listener.
                    if (actionId != EditorInfo.IME_ACTION_SEND) {
                        return false;
                    }

                    if (listener == null) {
                        return true;
                    }
                    listener.onSearch((FormEditText) v);
                    return true;
                }
            });
            // Replaces the plain white colour set above with the rounded, bordered field drawable.
            ViewUtils.setBackgroundDrawable(search, createEditBackground());
            targetView.addView(search);
        }

        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.centerVertically(editText.getId(), targetView.getId());
        // Pinning top and bottom to the bar makes the input fill its height inside the 8dp
        // padding.
        set.connect(editText.getId(), ConstraintSet.TOP, targetView.getId(), ConstraintSet.TOP);
        set.connect(editText.getId(), ConstraintSet.BOTTOM, targetView.getId(), ConstraintSet.BOTTOM);
        set.applyTo(this);
    }
}
