/*
 * Edits one group of related search options and hands the selection back to its caller. The caller
 * passes the keys to edit, the current condition JSON and the object indicator. onCreate shows a
 * toolbar, a SearchOptionPanel limited to those keys, and a bottom confirm bar. The confirm button
 * asks the panel to submit, and the panel answers through onSelectionChanged. finishWithResult
 * then returns the selection as JSON under "data", with the received keys under "key", and
 * RESULT_OK.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;

import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.SearchOptionPanel;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.ViewUtils;

public class SearchOptChildAlterActivity extends AppBaseActivity {

    public static final Logger LOG9 = LoggerFactory.getLogger(SearchOptChildAlterActivity.class);

    /**
     * Passed back unchanged so the caller knows which options to reset before merging.
     */
    public String[] keys; // 作為標示用的參數
    public String condition; // 查詢條件
    public String objInd; // 物件類別

    public ToolbarController toolbar; // 工具列
    public SearchOptionPanel optionList; // 選項清單

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With adjust-pan the window is panned when the keyboard opens and the layout is not
        // resized.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A failure reading extras is logged, and the screen is still built with whatever fields
        // were set.
        try {
            readIntentExtras();
        } catch (Exception e) {
            LOG9.debug("message: " + e.getMessage());
        }
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(newViewId());
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        //--------------------
        // Children
        //--------------------
        LinearLayout view = new LinearLayout(this);
        view.setId(newViewId());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.parseColor("#F2F2F2"));
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setOnTouchListener(new ViewUtils.HideKeyboardOnTouchListener(this));
        layout.addView(view);
        //--------------------
        // toolbar
        //--------------------
        setupToolbar(view);
        //--------------------
        // body
        //--------------------
        ConstraintLayout content = new ConstraintLayout(this);
        content.setId(newViewId());
        content.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(content);
        // The confirm bar is added after the panel, so it draws on top of it.
        setupOptionList(content);
        setupConfirmButton(content);
        setContentView(layout);
    }

    public void readIntentExtras() {
        Intent intent = getIntent();
        keys = intent.getStringArrayExtra("key");
        condition = intent.getStringExtra("cond");
        objInd = intent.getStringExtra("objind");
        LOG9.debug(">> key: " + keys);
        LOG9.debug(">> cond: " + condition);
        LOG9.debug(">> objind: " + objInd);
    }

    public void setupToolbar(ViewGroup panel) {
        getLayoutInflater().inflate(2131558429, panel);
        toolbar = new ToolbarController(panel).setTitle("買屋搜尋修改").setBarVisibility(View.GONE);
    }

    public void setupOptionList(ViewGroup panel) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 56dp margin matches the confirm bar's minimum height, so the last options are not
        // hidden under the bar.
        layoutParams.bottomMargin = dpToPx(56);
        optionList = new SearchOptionPanel(this, new SearchOptionPanel.SearchOptionHost() {
            @Override
            public String data() {
                return condition;
            }

            @Override
            public List<ItemSearchOption2> getOptions() {
                // Only the options for the passed keys are loaded, so the panel shows just this
                // group.
                return loadOptions(objInd, keys);
            }

            @Override
            public void onSelectionChanged(Map<String, Set<String>> selection) {
                // Every selection report from the panel finishes this screen at once.
                finishWithResult(selection);
            }
        });
        optionList.setId(newViewId());
        optionList.setLayoutParams(layoutParams);
        optionList.setFocusableInTouchMode(true);
        optionList.setFocusable(true);
        panel.addView(optionList);
    }

    /**
     * The keys are forwarded as varargs to SrchMgr.getOptionsByKeys for this objInd.
     */
    public List<ItemSearchOption2> loadOptions(String objInd, String... keys) {
        SrchMgr mgr = new SrchMgr(this);
        return mgr.getOptionsByKeys(objInd, keys);
    }

    /**
     * Draws a transparent-to-grey vertical gradient, or the reverse when reverse is true. It is
     * used as the shadow above the confirm bar.
     */
    public View createDividerView(boolean reverse) {
        View view = new View(this);
        int[] colors = new int[] {
            Color.parseColor("#00000000"),
            Color.parseColor("#32ACACAC")
        };
        if (reverse) {
            colors = new int[] {
                Color.parseColor("#32ACACAC"),
                Color.parseColor("#00000000")
            };
        }
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        shape.setShape(GradientDrawable.RECTANGLE);
        ViewUtils.setBackgroundDrawable(view, shape);
        return view;
    }

    /**
     * For example, the selection {city:[X]} is sent as data {"city":["X"]}, along with the same
     * keys array.
     */
    public void finishWithResult(Map<String, Set<String>> formData) {
        LOG9.debug("onSend callback...");
        LOG9.debug(">> formData: " + formData);
        Intent intent = new Intent();
        Gson gson = new Gson();
        String formJson = gson.toJson(formData);
        intent.putExtra("data", formJson);
        intent.putExtra("key", keys);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the bottom bar the same way the parent screen does, but its button asks the panel to
     * submit instead of calling the search API.
     */
    public void setupConfirmButton(ViewGroup panel) {
        int vPad = dpToPx(8), hPad = dpToPx(16);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 白底加上框線的列背景
        GradientDrawable d1 = new GradientDrawable();
        d1.setShape(GradientDrawable.RECTANGLE);
        d1.setColor(Color.WHITE);
        int borderWidth = dpToPx(1);
        ShapeDrawable d2 = new ShapeDrawable(new RectShape());
        Paint stroke = d2.getPaint();
        stroke.setColor(Color.parseColor("#D8D8D8"));
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(borderWidth);
        // The negative side and bottom insets hide those stroke edges, so only the top border
        // shows.
        InsetDrawable dr = new InsetDrawable(d2,
            -borderWidth, 0, -borderWidth, -borderWidth);
        LayerDrawable d = new LayerDrawable(new Drawable[] {d1, dr});
        TableLayout table = new TableLayout(this);
        table.setId(newViewId());
        table.setStretchAllColumns(true);
        table.setLayoutParams(layoutParams);
        table.setMinimumHeight(dpToPx(56));
        table.setBackgroundColor(Color.WHITE);
        ViewUtils.setBackgroundDrawable(table, d);
        table.setPadding(hPad, vPad, hPad, vPad);
        panel.addView(table);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TableRow row = new TableRow(this);
        row.setLayoutParams(rowParams);
        table.addView(row);
        TableRow.LayoutParams columnParams = new TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //--------------------
        // 確定按鈕
        Button btn = new Button(this);
        btn.setMinHeight(dpToPx(40));
        btn.setLayoutParams(columnParams);
        btn.setTextColor(Color.WHITE);
        btn.setText("確 定");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This hands control to the panel; in this class a result is only set by
                // finishWithResult, which is called from onSelectionChanged.
                optionList.submitSelection();
            }
        });
        btn.setTextSize(15);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
            Color.parseColor("#FF6100"), Color.parseColor("#FF9F00")
        });
        ViewUtils.setBackgroundDrawable(btn, g);
        row.addView(btn);
        // big 分格線
        View divider = createDividerView(false);
        divider.setId(newViewId());
        divider.setLayoutParams(new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(4)));
        panel.addView(divider);
        // 按鈕列貼齊底部, 分格線位於按鈕列上方
        ConstraintSet set = new ConstraintSet();
        // The cast requires panel to be a ConstraintLayout whose id was set by newViewId.
        ConstraintLayout layout = (ConstraintLayout) panel;
        set.clone(layout);
        // The bar is pinned to the panel's bottom, and the next line places the divider directly
        // above it.
        set.connect(table.getId(), ConstraintSet.BOTTOM, panel.getId(), ConstraintSet.BOTTOM, 0);
        set.connect(divider.getId(), ConstraintSet.BOTTOM, table.getId(), ConstraintSet.TOP);
        set.applyTo(layout);
    }

}
