/*
 * Builds a report form entirely in code inside a scrolling view. From top to bottom it shows a
 * title, one radio button per reason from the listener, a required free-text reason box, name and
 * phone rows prefilled from the listener, a numbered list of tips with clickable links, and cancel
 * and submit buttons. The constructor stores the listener before building the layout, so the
 * listener must already answer getReasons, isMemberLoggedIn, getName and getPhone during
 * construction. Submit checks the reason choice, reason text, name and phone in that order and
 * stops at the first failure. Only when all pass does it map the checked radio button back to its
 * reason key and hand the trimmed values to onSubmit.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;

import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.AndValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

import java.util.Map;

/**
 * 檢舉表單畫面，以程式碼建立各欄位與按鈕。
 */
public class ReportFormView extends ScrollView {

    public static final Logger log = LoggerFactory.getLogger(ReportFormView.class);

    /**
     * Supplies the form's initial data at build time and receives link, submit and cancel events
     * afterwards.
     */
    public ReportFormListener listener;
    public LinearLayout contentLayout;

    /**
     * Maps a reason key to its display text. Its iteration order gives radio buttons ids 0, 1, 2
     * and so on, and the same order is walked again on submit to turn an id back into a key, so
     * the map must not change or reorder between the two.
     */
    public Map<String, String> reasons;
    public RadioGroup reasonGroup;
    /**
     * Kept as fields so the submit handler can validate and read these inputs after the layout has
     * been built.
     */
    public FormEditText reasonText;
    public FormEditText nameField;
    public FormEditText phoneField;

    /**
     * The listener is assigned before buildLayout because building calls it for reasons, login
     * state, name and phone.
     */
    public ReportFormView(Context context, ReportFormListener listener) {
        super(context);

        this.listener = listener;
        this.buildLayout();
    }

    /**
     * Delegates to ViewUtils with this view's context. Every margin, padding and size in this
     * class goes through it.
     */
    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    /**
     * Each call returns a new drawable, so each input field gets its own background instance.
     */
    public Drawable createBorderDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#f3f3f3"));
        drawable.setStroke(dpToPx(1), Color.parseColor("#d8d8d8"));
        drawable.setCornerRadius(dpToPx(3));
        return drawable;
    }

    public void buildLayout() {
        // Touching the scroll area hides the soft keyboard. The cast requires the view's context
        // to be an Activity, otherwise a ClassCastException is thrown here.
        this.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener((Activity)getContext()));

        final int paddingSmall = dpToPx(12);

        LinearLayout contentLayout = new LinearLayout(this.getContext());
        this.contentLayout = contentLayout;
        contentLayout.setBackgroundColor(this.getResources().getColor(android.R.color.white));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // 12dp on the left, right and bottom with no top padding. The title supplies its own top
        // padding.
        contentLayout.setPadding(paddingSmall, 0, paddingSmall, paddingSmall);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Form fields are added before the buttons, and a single vertical layout is added once
        // because a ScrollView takes only one direct child.
        this.setupInformForm(contentLayout);
        this.setupInformFunc(contentLayout);
        this.addView(contentLayout);
    }

    /**
     * Callbacks through which the host both supplies the form's data and learns the outcome.
     */
    public interface ReportFormListener {
        Map<String, String> getReasons();
        boolean isMemberLoggedIn(); //是否已登入
        String getName(); // 帶出姓名
        String getPhone(); // 帶出手機
        void onLinkClick(String url); //連結點選後
        void onSubmit(String reasonId, String content, String name, String phone); //檢舉送出後
        void onCancel(); //檢舉取消後
    }

    /** 檢舉表單 */
    public void setupInformForm(ViewGroup contentLayout) {
        // Adds children in a fixed order: title, reason radios, reason text, name row, phone row,
        // then tips. It also fills the reasons, reasonGroup, reasonText, nameField and phoneField
        // fields that the submit handler depends on.
        final Context context = this.getContext();
        // 8dp here, unlike the 12dp used in buildLayout. It is halved in pixels (>> 1) for the top
        // padding of each tip line.
        final int paddingSmall = dpToPx(8);

        TextView informTextView = new TextView(context);
        informTextView.setText("\u6aa2 \u8209");
        informTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        informTextView.setTextSize(20);
        informTextView.setTextColor(context.getResources().getColor(2131099722));
        informTextView.setPadding(0, paddingSmall, 0, 0);

        RadioGroup reasonGroup = new RadioGroup(context);

        {
            // Ids are assigned 0, 1, 2 and so on in values() order. For example, three reasons
            // give ids 0, 1 and 2, and findReasonKey later counts entrySet() the same way, so id 1
            // maps back to the second key.
            int rbIndex = 0;
            // The listener and the map it returns must both be non-null here, because values() is
            // called on the result directly.
            reasons = listener.getReasons();
            for (String value : reasons.values()) {
                RadioButton rb = new RadioButton(context);
                rb.setId(rbIndex++);
                rb.setText(value);
                reasonGroup.addView(rb);
            }
        }

        this.reasonGroup = reasonGroup;

        final int paddingXNormal = dpToPx(10);
        FormEditText reasonText = new FormEditText(context);
        reasonText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reasonText.setGravity(Gravity.TOP);
        reasonText.setTextSize(15);
        // Input passes through the ViewUtils emoji filter, a 127-character LengthFilter and the
        // ViewUtils punctuation filter, applied in that order.
        reasonText.setFilters(new InputFilter[]{new ViewUtils.EmojiInputFilter(), new InputFilter.LengthFilter(127), new ViewUtils.PunctuationInputFilter()});
        reasonText.setLines(3);
        reasonText.setHint("\u8acb\u8f38\u5165\u6aa2\u8209\u7406\u7531");
        reasonText.setHintTextColor(Color.parseColor("#afafaf"));
        reasonText.setTextColor(Color.parseColor("#666666"));
        // An empty box fails testValidity on submit, and the given message becomes its error text.
        reasonText.addValidator(new EmptyValidator("\u8acb\u8f38\u5165\u6aa2\u8209\u7406\u7531"));
        // Vertical padding is half the horizontal padding. For example, 20px sides give 10px top
        // and bottom.
        reasonText.setPadding(paddingXNormal, paddingXNormal >> 1, paddingXNormal, paddingXNormal >> 1);
        ViewUtils.setBackgroundDrawable(reasonText, createBorderDrawable());
        this.reasonText = reasonText;

        contentLayout.addView(informTextView);
        contentLayout.addView(reasonGroup);
        contentLayout.addView(reasonText);

        // Login state is read once, at build time. It decides below whether a prefilled name or
        // phone gets locked.
        boolean loggedIn = listener.isMemberLoggedIn();
        // If getName returns null, setText(null) leaves the name field empty.
        String nameFromUser = listener == null ? null : listener.getName();

        //姓名
        {
            final int color_name = Color.parseColor("#333333");
            final int height = dpToPx(32);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(10);

            LinearLayout llName = new LinearLayout(context);
            llName.setLayoutParams(params);

            TextView infoName = new TextView(context);
            infoName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            infoName.setText("\u59d3\u540d");
            infoName.setTextColor(color_name);
            llName.addView(infoName);

            LinearLayout.LayoutParams paramsNameEdit = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            paramsNameEdit.leftMargin = dpToPx(10);

            FormEditText nameText = new FormEditText(context);
            nameText.setLayoutParams(paramsNameEdit);
            nameText.setTextSize(15);
            // The name is capped at 10 characters after the emoji filter has run.
            nameText.setFilters(new InputFilter[]{new ViewUtils.EmojiInputFilter(), new InputFilter.LengthFilter(10), new ViewUtils.PunctuationInputFilter()});
            nameText.setSingleLine();
            // The only rule is non-empty. EmptyValidator(null) is given no custom message here.
            nameText.addValidator(new AndValidator(
                    new Validator[]{
                            new EmptyValidator(null)
                    }));
            nameText.setText(nameFromUser);
            nameText.setHintTextColor(Color.parseColor("#afafaf"));
            nameText.setTextColor(Color.parseColor("#666666"));
            nameText.setPadding(paddingXNormal, 0, paddingXNormal, 0);
            ViewUtils.setBackgroundDrawable(nameText, createBorderDrawable());
            // A logged-in member with a non-empty stored name cannot edit it. The disabled field
            // is still validated and submitted.
            if (loggedIn && !StringUtils.isEmpty(nameFromUser)) {
                nameText.setEnabled(false);
            }
            this.nameField = nameText;

            llName.addView(nameText);

            contentLayout.addView(llName);
        }

        //手機
        {
            // Phone prefill follows the same pattern as the name: null from the listener leaves
            // the field empty.
            String phoneFromUser = listener == null ? null : listener.getPhone();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(10);

            LinearLayout llName = new LinearLayout(context);
            llName.setLayoutParams(params);

            TextView infoName = new TextView(context);
            infoName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            infoName.setText("\u624b\u6a5f");
            infoName.setTextColor(0xff333333);
            llName.addView(infoName);

            LinearLayout.LayoutParams paramsPhoneEdit = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(32));
            paramsPhoneEdit.leftMargin = dpToPx(10);

            FormEditText phoneText = new FormEditText(context);
            phoneText.setLayoutParams(paramsPhoneEdit);
            phoneText.setTextSize(15);
            // Input goes through the ViewUtils decimal filter with argument 0 and a 10-character
            // cap. The cap matches the ten digits the pattern below requires.
            phoneText.setFilters(new InputFilter[]{new ViewUtils.DecimalInputFilter(0), new InputFilter.LengthFilter(10)});
            // Both rules must pass: the field is non-empty and is exactly 09 followed by eight
            // digits. For example, 0912345678 passes, while 912345678 and 09123456789 fail.
            phoneText.addValidator(new AndValidator(
                    new Validator[]{
                            new EmptyValidator(null),
                            new RegexpValidator("\u8acb\u8f38\u5165\u6b63\u78ba\u7684\u624b\u6a5f\u865f\u78bc", "^09\\d{8}$")
                    }));
            phoneText.setInputType(InputType.TYPE_CLASS_NUMBER); //確保輸入法以數字為主
            phoneText.setSingleLine();
            phoneText.setText(phoneFromUser);
            phoneText.setHintTextColor(Color.parseColor("#afafaf"));
            phoneText.setTextColor(Color.parseColor("#666666"));
            phoneText.setPadding(paddingXNormal, 0, paddingXNormal, 0);
            ViewUtils.setBackgroundDrawable(phoneText, createBorderDrawable());
            // The stored phone is locked only when the member is logged in and the number already
            // matches the validator's pattern. A malformed stored number stays editable and must
            // be corrected before submit passes.
            if (loggedIn && !StringUtils.isEmpty(phoneFromUser)
                    && phoneFromUser.matches("^09\\d{8}$")) { //檢查手機號碼格式
                phoneText.setEnabled(false);
            }
            this.phoneField = phoneText;

            llName.addView(phoneText);

            contentLayout.addView(llName);
        }

        //警語
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(10);

            LinearLayout tipsLayout = new LinearLayout(context);
            tipsLayout.setLayoutParams(params);
            tipsLayout.setOrientation(LinearLayout.VERTICAL);

            // Adds one row per string in the array, prefixed "1. ", "2. " and so on, counting from
            // 1.
            String[] strs = getResources().getStringArray(R.array.inform_tips_items);
            for (int i = 0; i < strs.length; i++) {
                LinearLayout itemLayout = new LinearLayout(context);
                tipsLayout.addView(itemLayout);

                TextView startText = new TextView(context);
                startText.setText(String.format("%d. ", i + 1));
                startText.setTextColor(Color.parseColor("#999999"));
                itemLayout.addView(startText);

                TextView infoTextView = new TextView(context);
                infoTextView.setText(strs[i]);
                infoTextView.setTextColor(Color.parseColor("#999999"));
                infoTextView.setPadding(0, paddingSmall >> 1, 0, 0);
                infoTextView.setTextSize(13);
                // Clicked URLs in a tip are forwarded to the listener's onLinkClick, and nothing
                // happens when the listener is null.
                ViewUtils.linkifyUrls(infoTextView, new ViewUtils.UrlClickListener() {
                    @Override
                    public void onUrlClick(View widget, URLSpan url) {
                        if (listener != null) {
                            listener.onLinkClick(url.getURL());
                        }
                    }
                });
                // Tip text also hides the keyboard when touched, like the scroll area itself.
                infoTextView.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener((Activity)getContext()));
                itemLayout.addView(infoTextView);
            }

            contentLayout.addView(tipsLayout);
        }

    }

    /** 功能按鈕 */
    public void setupInformFunc(ViewGroup contentLayout) {

        // Builds one row holding cancel then submit, each weighted 0.5. The 16dp gap between them
        // is split into a right margin on cancel and a left margin on submit.
        final Context context = this.getContext();
        final int paddingNormal = dpToPx(16);
        final float buttonSpace = dpToPx(16);
        final int buttonHeight = dpToPx(40);
        final float buttonWidth = dpToPx(130);

        //取消
        Button cancelButton = new Button(context);
        cancelButton.setText("\u53d6 \u6d88");
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT) {{
            weight = 0.5f;
            // The cast binds before the shift, so the pixel value of 16dp is halved. For example,
            // 32px gives 16px on this side of the gap.
            setMargins(0, dpToPx(8), (int)buttonSpace >> 1, 0);
        }});
        cancelButton.setMinHeight(buttonHeight);
        cancelButton.setWidth((int)buttonWidth);
        cancelButton.setTextSize(15);
        cancelButton.setTextColor(context.getResources().getColor(2131099726));
        // A StateListDrawable uses the first state that matches, and the empty state set matches
        // everything, so it has to be added last. Both states use the same color, so a press shows
        // no change.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#999999")));
        drawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#999999")));
        cancelButton.setBackgroundDrawable(drawable);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        //送出
        Button submitButton = new Button(context);
        submitButton.setText("\u9001 \u51fa");
        GradientDrawable submiteDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#FF6100"), Color.parseColor("#FF9F00")});
        ViewUtils.setBackgroundDrawable(submitButton, submiteDrawable);
        submitButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT) {{
            weight = 0.5f;
            setMargins((int)buttonSpace >> 1, dpToPx(8), 0, 0);
        }});
        submitButton.setMinHeight(buttonHeight);
        submitButton.setWidth((int)buttonWidth);
        submitButton.setTextSize(15);
        submitButton.setTextColor(context.getResources().getColor(2131099726));
        submitButton.setOnClickListener(new OnClickListener() {

            /** 根據選中的 RadioButton ID 找出對應的 key */
            public String findReasonKey(int rbId) {
                // Walks entrySet in order, counting from 0, until the count equals the radio id,
                // mirroring how the ids were assigned from values(). An id past the end of the map
                // throws a RuntimeException, which escapes the click handler.
                int index = 0;
                for (Map.Entry<String, String> entry : reasons.entrySet()) {
                    if (index++ == rbId) {
                        log.debug("find value: {} by key: {}", entry.getValue(), entry.getKey());
                        return entry.getKey();
                    }
                }
                throw new RuntimeException("Not found reason id!");
            }

            @Override
            public void onClick(View v) {
                int checkedId = ReportFormView.this.reasonGroup.getCheckedRadioButtonId();
                // -1 is RadioGroup's value for nothing checked. Ids start at 0, so a real choice
                // never equals it.
                if (checkedId == -1) {
                    Toast.makeText(ReportFormView.this.getContext(), "\u8acb\u9078\u64c7\u9069\u7576\u7684\u6aa2\u8209\u9805\u76ee\uff01", Toast.LENGTH_SHORT).show();
                    ReportFormView.this.reasonGroup.requestFocus();
                } else {
                    // Fields are tested one at a time in on-screen order. Only the first invalid
                    // one is focused, later fields are not tested, and the delayed setError(null)
                    // clears its error 2300 ms later.
                    if (!ReportFormView.this.reasonText.testValidity()) {
                        ReportFormView.this.reasonText.requestFocus();
                        ReportFormView.this.reasonText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ReportFormView.this.reasonText.setError(null);
                            }
                        }, 2300L);
                    } else if (!ReportFormView.this.nameField.testValidity()) {
                        ReportFormView.this.nameField.requestFocus();
                        ReportFormView.this.nameField.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ReportFormView.this.nameField.setError(null);
                            }
                        }, 2300L);
                    } else if (!ReportFormView.this.phoneField.testValidity()) {
                        ReportFormView.this.phoneField.requestFocus();
                        ReportFormView.this.phoneField.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ReportFormView.this.phoneField.setError(null);
                            }
                        }, 2300L);
                    } else {
                        // Reached only when every check has passed. The text values are trimmed
                        // before being handed to onSubmit.
                        String reasonId = findReasonKey(checkedId);
                        String reason = ReportFormView.this.reasonText.getText().toString().trim();
                        String name = ReportFormView.this.nameField.getText().toString().trim();
                        String phone = ReportFormView.this.phoneField.getText().toString().trim();
                        if (listener != null) {
                            listener.onSubmit(reasonId, reason, name, phone);
                        }
                    }
                }

            }
        });

        LinearLayout informFuncLayout = new LinearLayout(context);
        // The top padding is half of 16dp in pixels.
        informFuncLayout.setPadding(0, paddingNormal >> 1, 0, 0);
        // A weightSum of 1 with two 0.5 weights splits the row's width evenly between cancel and
        // submit.
        informFuncLayout.setWeightSum(1);
        informFuncLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        informFuncLayout.addView(cancelButton);
        informFuncLayout.addView(submitButton);

        contentLayout.addView(informFuncLayout);
    }

}
