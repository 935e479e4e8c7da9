/*
 * Builds a scrolling form for editing one remark and hands the result to a SaveCallback. The views
 * are built in setDat, which first creates a HouseEditModel from the given map and then runs
 * setupCon, setupFrm and setupRemark, with setupSav last. If the model already has a cleaned
 * remark, the field starts disabled. An underlined link opens a confirmation dialog, and
 * confirming it enables the field. The save button goes through onSave, which checks the length
 * and sends a fresh map to the callback. setHan and setDat must both run before saving does
 * anything.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.browser.ViewUtils;

import com.andreabaccega.widget.FormEditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class RemarkEditView extends ScrollView {

    public static final Logger log = LoggerFactory.getLogger(RemarkEditView.class);

    /**
     * Receives the save button as the view and the collected values; called only when a callback
     * is set and the length check passes.
     */
    public interface SaveCallback {
        void save(View view, Map<String, Object> m);
    }

    public int dpToPx(float dp) {
        return ViewFactory.dpToPx(context, dp);
    }

    /**
     * Null until setHan; while null, onSave returns without collecting anything.
     */
    public SaveCallback callback;

    /**
     * Assigned in init; the touch listener casts it to Activity, so the view must be built with an
     * Activity context.
     */
    public Context context;

    /**
     * Holds a raw 16, not converted to pixels; setupCon and setupSav use their own local
     * dpToPx(16) instead.
     */
    public int padding;
    /**
     * The same hex values are parsed again inline where the remark field is locked or unlocked, so
     * changing these fields does not affect those places.
     */
    public int textColor;
    public int hintColor;
    public int margin;
    public int minHeight;

    /**
     * Assigned at the end of setupRemark; onSave treats null as nothing to save.
     */
    public FormEditText remarkField;

    /**
     * Created from data in setDat; supplies the existing cleaned remark and the changed check used
     * by onSave.
     */
    public HouseEditModel helper;
    public Map<String, Object> data;

    /**
     * Wraps one styled label in a centred row with zero padding; the right margin spaces it from
     * anything added after it in the same row.
     */
    public LinearLayout createLabelRow(String str) {
        LinearLayout row = createCenteredRow();
        row.setPadding(0, 0, 0, 0);

        ViewGroup.MarginLayoutParams lparams = ViewFactory.wrapParams();
        lparams.setMargins(0, 0, margin, 0);

        TextView label = ViewFactory.createTextView(context);
        label.setLayoutParams(lparams);
        label.setText(str);
        ViewFactory.setBackgroundByIndex(label, 1);
        row.addView(label);

        return row;
    }

    /**
     * Same styling as createCenteredRow but without the vertical centering; used as the outer
     * block for the label and edit link.
     */
    public LinearLayout createColumn() {
        LinearLayout layout = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(layout, 0);
        ViewFactory.enableLayoutTransition(layout);
        return layout;
    }

    /**
     * Create a ViewGroup for a row.
     */
    public LinearLayout createCenteredRow() {
        LinearLayout row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(row, 0);
        ViewFactory.enableLayoutTransition(row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Every builder method reads context and margin, so this runs from the constructor before
     * anything else.
     */
    public void init(Context context) {
        this.context = context;

        padding = 16;
        textColor = Color.parseColor("#333333");
        hintColor = Color.parseColor("#999999");
        // Converted for the current density, e.g. 8dp gives 16px and 48dp gives 96px at density 2.
        margin = dpToPx(8);
        minHeight = dpToPx(48);

        // On a touch down that reaches the scroll view itself, hides the soft keyboard when an
        // EditText has focus; it always returns false so normal scrolling still gets the event.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Activity activity = (Activity) context;
                    View v = activity.getCurrentFocus();
                    if (v == null) {
                        return false;
                    } else if (v instanceof EditText) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
    }

    public RemarkEditView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Collects into a new map rather than the data field; a disabled or missing field sends an
     * empty map, while an over-long remark aborts without calling back.
     */
    public void onSave(View anchor) {
        log.trace("onsav callback");
        if (callback == null)
            return;

        Map<String, Object> data = new TreeMap<String, Object>();

        // A disabled field means the existing remark was never unlocked, so no remark key is
        // added.
        if (remarkField == null || !remarkField.isEnabled()) {
            ;
        } else {
            // Length is measured after trimming; e.g. 1501 characters sets an error with that
            // count, focuses the field and returns before the callback.
            String remark = remarkField.getText().toString().trim();
            if (remarkField.isEnabled() && remark.length() > 1500) {
                remarkField.setError(String.format("當前 %s 個字，太長 (最大值為 1500 字元)", String.valueOf(remark.length())));
                remarkField.requestFocus();
                return;
            }
            // Stored whenever the field is enabled, even as an empty string.
            data.put("remark", remark);

            // flag the remark as changed if it differs from the current one.
            if(helper.isRemarkChanged(remark))
                data.put("remarkDirtied", Boolean.TRUE);
        }

        // The anchor is the save button that was clicked.
        callback.save(anchor, data);
    }

    /**
     * The helper must exist before setupCon because setupRemark reads it; a second call would add
     * another child, which a ScrollView does not accept.
     */
    public void setDat(Map<String, Object> data) {

        this.data = data;
        // init helper
        this.helper = new HouseEditModel(context, this.data);
        setupCon(this);
    }

    public void setHan(SaveCallback callback) {
        this.callback = callback;
    }

    // vertical
    public void setupCon(final ViewGroup layout) {
        // Adds one vertical root holding, top to bottom, an empty padded container, the form
        // column and the save bar.
        log.trace("setup content");

        int padding = dpToPx(16);
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(ViewFactory.matchWrapParams());
        root.setOrientation(LinearLayout.VERTICAL);
        layout.addView(root);

        {
            // Has no children, so it contributes only its 16dp bottom padding as space above the
            // form.
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(ViewFactory.matchWrapParams());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(padding, 0, padding, padding);
            root.addView(container);
        }

        {
            LinearLayout c2 = new LinearLayout(context);
            c2.setLayoutParams(ViewFactory.matchWrapParams());
            c2.setOrientation(LinearLayout.VERTICAL);
            c2.setPadding(padding, 0, padding, 0);
            root.addView(c2);
            setupFrm(c2);
        }

        setupSav(root);
    }

    /**
     * Wraps the remark section in its own vertical container with layout transitions enabled.
     */
    public void setupFrm(final ViewGroup layout) {
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(ViewFactory.matchWrapParams());
        container.setOrientation(LinearLayout.VERTICAL);
        ViewFactory.enableLayoutTransition(container);
        layout.addView(container);

        setupRemark(container);
    }

    /**
     * The first block reads remarkstr from the helper, and the second uses it to decide whether
     * the field starts locked and what text it shows.
     */
    public void setupRemark(ViewGroup container) {
        // Label for remark

        int margin = this.margin;
        String remarkstr;

        {
            ViewGroup column = createColumn();
            container.addView(column);

            LinearLayout.LayoutParams lp = ViewFactory.wrapParams();

            LinearLayout r1 = createLabelRow("特色描述");
            r1.setLayoutParams(lp);
            column.addView(r1);

            LinearLayout row = createCenteredRow();
            row.setLayoutParams(ViewFactory.matchWrapParams());
            column.addView(row);

            ViewGroup.MarginLayoutParams lparams = ViewFactory.wrapParams();
            lparams.setMargins(margin, 0, margin, 0);

            // An underlined text view that acts as a link; tapping it asks for confirmation before
            // unlocking the remark.
            final TextView edit = ViewFactory.createTextView(context);
            edit.setLayoutParams(lparams);
            {
                SpannableString content = new SpannableString("編輯");
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                edit.setText(content);
            }

            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Custom dialog body: a centred title and a centred warning message inside a
                    // margin-padded vertical layout.
                    LinearLayout root = new LinearLayout(context);
                    root.setOrientation(LinearLayout.VERTICAL);
                    int margin = RemarkEditView.this.margin;
                    root.setPadding(margin, margin, margin, margin);

                    ViewGroup.MarginLayoutParams lp = ViewFactory.matchWrapParams();
                    lp.setMargins(0, 0, 0, RemarkEditView.this.margin);

                    TextView title = new TextView(context);
                    title.setLayoutParams(lp);
                    title.setText("提醒");
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setTextSize(18);
                    root.addView(title);

                    TextView message = new TextView(context);
                    message.setText("修改特色描述，字體及版型格式將重置。若\n欲調整文內容建議至電腦版編輯！\n確認繼續編輯>>");
                    message.setGravity(Gravity.CENTER_HORIZONTAL);
                    root.addView(message);

                    // Cancel does nothing, while the positive button enables remarkField, restores
                    // the dark text colour and hides the clicked link so the dialog cannot be
                    // opened again.
                    new AlertDialog.Builder(ViewUtils.getThemedContext(context))
                            .setView(root)
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dd, int which) {
                                    remarkField.setEnabled(true);
                                    remarkField.setTextColor(Color.parseColor("#333333"));
                                    view.setVisibility(View.GONE);
                                }
                            })
                            .show();
                }
            });

            ViewFactory.setBackgroundByIndex(edit, 1);
            row.addView(edit);

            // With no existing remark there is nothing locked, so the link is hidden.
            remarkstr = helper.getOtherRemarkClean();
            if (StringUtils.isEmpty(remarkstr)) {
                edit.setVisibility(View.GONE);
            }
        }

        {
            LinearLayout row = createCenteredRow();
            // Bottom padding of 28dp separates the field from the save bar.
            row.setPadding(0, 0, 0, dpToPx(28));
            container.addView(row);

            // Width matches the parent and height wraps the content, with the top margin spacing
            // the field below the label column.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(-1, -2);
            lparams.setMargins(0, this.margin, 0, 0);
            FormEditText remark = ViewFactory.createEditText(context);
            remark.setLayoutParams(lparams);
            remark.setGravity(Gravity.TOP);
            int dhnt = 3;
            remark.setMinLines(dhnt);
            // Shifting left by 2 multiplies by four, so 44dp, which is 88px at density 2, gives a
            // 352px minimum height.
            int hh = (dpToPx(44) << 2);
            remark.setMinimumHeight(hh);
            remark.setHint("請填寫特色描述，勿填入電話號碼。");
            remark.setHorizontallyScrolling(false);
            // With horizontal scrolling off and no line cap, text wraps and the field grows
            // taller, and the surrounding ScrollView scrolls the page.
            remark.setMaxLines(Integer.MAX_VALUE);
            // Caps input at 1500 characters, the same limit that onSave checks.
            remark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});

            // A non-empty existing remark starts disabled and grey until confirmed through the
            // edit link.
            if (!StringUtils.isEmpty(remarkstr)) {
                remark.setEnabled(false);
                remark.setTextColor(Color.parseColor("#999999"));
            }
            // An empty string is still set as text but leaves the field enabled.
            if (remarkstr != null)
                remark.setText(remarkstr);
            ViewFactory.setBackgroundByIndex(remark, 1);
            row.addView(remark);

            // Kept so that onSave and the dialog's positive button can reach this field.
            remarkField = remark;
        }
    }

    // horizontal
    public void setupSav(final ViewGroup layout) {
        // Adds a padded bar holding one full-width save button that routes to onSave with itself
        // as the anchor.
        int padding = dpToPx(16);

        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setLayoutParams(ViewFactory.matchWrapParams());
        root.setPadding(padding, padding, padding, padding);
        layout.addView(root);

        // Add button
        {
            // Save button
            Button save = ViewFactory.createGreenButton(context);
            save.setLayoutParams(ViewFactory.matchWrapParams());
            save.setText("儲存");
            save.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemarkEditView.log.trace("onClick callback");
                    onSave(view);
                }
            });
            root.addView(save);
        }
    }

}
