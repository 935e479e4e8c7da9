/*
 * Lets the user revise an existing search condition and then runs the search. The condition is
 * JSON text mapping each option key to a set of values. onCreate reads the condition, object
 * indicator and sort from the intent, then builds a toolbar, an option list and a bottom confirm
 * bar. Tapping an option opens either the landmark screen (for the keyword) or
 * SearchOptChildAlterActivity for a group of keys; results return through onActivityResult. A
 * child result is merged into condition and the list is reloaded, while a landmark result finishes
 * this screen straight away with a rebuilt form. The confirm button saves history, calls the
 * search API and, on success, finishes with a result intent.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.OptionListView;
import com.zennotia.mobile.ui.SrchView;
import com.zennotia.mobile.ui.ToolbarController;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.ViewUtils;

import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class SearchOptAlterActivity extends AppBaseActivity {

    public static final Logger LOG8 = LoggerFactory.getLogger(SearchOptAlterActivity.class);

    /**
     * Holds the current selections; it is read from the "cond" extra, rewritten only by
     * applyChildResult, and parsed again by onLandmarkResult and submitSearch.
     */
    public String condition; // 查詢條件
    public String objInd; // 物件類別
    /**
     * Filled only when the option list calls getOptions; applyChildResult, onLandmarkResult and
     * submitSearch all pass it to SrchView, so they rely on the list having loaded first.
     */
    public List<ItemSearchOption2> options; // 物件選項
    /**
     * Both sort fields stay null when the "sort" extra is empty, and submitSearch then sends no
     * sort parameter.
     */
    public String sortKey; // 排序欄位
    public String sortOrder; // 排序方法
    public Landmark landmark; // 地標
    public OptionListView optionList; // 選項清單
    public ToolbarController toolbar; // 工具列
    /**
     * The two request codes tell onActivityResult which child screen is answering.
     */
    public final int requestCodeChild = 1; // 選項設定頁 request code
    public final int requestCodeLandmark = 2; // 地標設定 request code
    /**
     * These keys are compared in onOptionSelected and getSearchKeys to pick the screen and key
     * group, and usecodeKey is used to drop an empty use entry in submitSearch.
     */
    public String cityKey = "city";
    public String zipcodeKey = "zipcode";
    public String usecodeKey = "usecode";
    public String typecodeKey = "typecode";
    public String keywordKey = "keyword";
    public String landmarkKey = "landmark";
    public String areaUrbanKey = "areaUrban";
    public String areaNonUrbanKey = "areaNonUrban";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before the option list is built, because its callback reads objInd
        // and condition.
        readIntentExtras();
        ConstraintLayout layout = new ConstraintLayout(this);
        layout.setId(newViewId());
        layout.setLayoutParams(new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // ===============
        // Children
        // ===============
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
        // ===============
        // TOOLBAR
        // ===============
        setupToolbar(view);
        // ===============
        // BODY
        // ===============
        ConstraintLayout content = new ConstraintLayout(this);
        content.setId(newViewId());
        content.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(content);
        // The confirm bar is added after the list, so it draws on top of it inside content.
        setupOptionList(content);
        setupConfirmButton(content);
        setContentView(layout);
    }

    /**
     * Sort arrives as "key_order". For example, "price_desc" gives sortKey "price" and sortOrder
     * "desc"; only the first two parts are used.
     */
    public void readIntentExtras() {
        Intent intent = this.getIntent();
        condition = intent.getStringExtra("cond");
        objInd = intent.getStringExtra("objind");
        String sort = intent.getStringExtra("sort");
        if (!StringUtils.isEmpty(sort)) {
            String[] split = sort.split("_");
            sortKey = split[0];
            sortOrder = split[1];
        }
        LOG8.debug(">> cond: " + condition);
        LOG8.debug(">> objind: " + objInd);
    }

    public void setupToolbar(ViewGroup panel) {
        // Inflates the toolbar layout resource into the panel, and ToolbarController then wraps
        // that panel.
        this.getLayoutInflater().inflate(2131558429, panel);
        toolbar = new ToolbarController(panel).setTitle("買屋搜尋修改").setBarVisibility(View.GONE);
    }

    public void setupOptionList(ViewGroup panel) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 56dp bottom margin matches the confirm bar's minimum height, so the last options are
        // not covered by the bar.
        layoutParams.bottomMargin = dpToPx(56);
        optionList = new OptionListView(this, new OptionListView.Callback() {
            @Override
            public List<ItemSearchOption2> getOptions() {
                // Storing the loaded options in the field means the later merge and search steps
                // use the same list the UI shows.
                return options = loadOptions(objInd);
            }

            @Override
            public void onOptionSelected(String k, Set<String> v) {
                SearchOptAlterActivity.this.onOptionSelected(k, v);
            }

            @Override
            public String data() {
                return condition;
            }
        });
        optionList.setId(newViewId());
        optionList.setLayoutParams(layoutParams);
        panel.addView(optionList);
    }

    /**
     * Draws a vertical gradient from transparent to faint grey, or the reverse when reverse is
     * true. It is used as a shadow strip above the confirm bar.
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
     * Builds a white bar with a 1dp grey border holding one full-width gradient button that calls
     * submitSearch. The bar is pinned to the bottom of the panel with a 4dp shadow strip above it.
     * The panel must be a ConstraintLayout with an id.
     */
    public void setupConfirmButton(ViewGroup panel) {
        int vpad = dpToPx(8), hpad = dpToPx(16);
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
        // The negative left, right and bottom insets push those stroke edges outside the bounds,
        // so only the top border line shows.
        InsetDrawable dr = new InsetDrawable(d2,
            -borderWidth, 0, -borderWidth, -borderWidth);
        LayerDrawable d = new LayerDrawable(new Drawable[] {d1, dr});
        TableLayout table = new TableLayout(this);
        table.setId(newViewId());
        // Stretching all columns makes the single button span the whole row.
        table.setStretchAllColumns(true);
        table.setLayoutParams(layoutParams);
        table.setMinimumHeight(dpToPx(56));
        table.setBackgroundColor(Color.WHITE);
        ViewUtils.setBackgroundDrawable(table, d);
        table.setPadding(hpad, vpad, hpad, vpad);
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
                submitSearch();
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
        // The cast requires panel to be a ConstraintLayout; constraints refer to the ids set by
        // newViewId.
        ConstraintLayout layout = (ConstraintLayout) panel;
        set.clone(layout);
        set.connect(table.getId(), ConstraintSet.BOTTOM, panel.getId(), ConstraintSet.BOTTOM, 0);
        set.connect(divider.getId(), ConstraintSet.BOTTOM, table.getId(), ConstraintSet.TOP);
        set.applyTo(layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen leaves condition unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == requestCodeChild)
            onChildResult(data);
        if (requestCode == requestCodeLandmark)
            onLandmarkResult(data);
    }

    /**
     * Any exception while reading extras or merging is logged and swallowed. Because condition is
     * reassigned only at the end of applyChildResult, a failure leaves it as it was.
     */
    public void onChildResult(Intent data) {
        LOG8.debug("onBackFromChild callback ... ");
        try {
            String[] keys = data.getStringArrayExtra("key"); // 作為標示用的參數
            String formJson = data.getStringExtra("data"); // 子表單回傳值
            LOG8.debug("return data: " + formJson);
            applyChildResult(keys, formJson);
        } catch (Exception e) {
            LOG8.error(e.getMessage());
        }
    }

    /**
     * Merges a child form into condition. For example, with keys [city, zipcode] and child
     * {city:[B]}: keys related to city are first removed from the parent; then the city and
     * zipcode sets, and the sets related to them, are emptied; finally city becomes [B]. Emptied
     * keys that were not removed stay present as empty sets.
     */
    public void applyChildResult(String[] keys, String formJson) {
        Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
        Gson gson = new Gson();
        Map<String, Set<String>> childForm = gson.fromJson(formJson, type);
        // parentForm is a fresh parse of condition, so nothing changes until it is serialized back
        // below.
        Map<String, Set<String>> parentForm = gson.fromJson(condition, type);
        /***************************************************************
         * 前置作業 : 清除所有相關聯的選項, 再以子表單回傳值更新
         **************************************************************/
        for (String refOptionKey : childForm.keySet()) {
            Map<String, String> relatedOptions = SrchView.getRelatedOptions(this, options, refOptionKey);
            // 不具有關聯選項則略過
            if (relatedOptions == null)
                continue;
            // Excluding the option itself means only its related keys are deleted from the parent;
            // the option's own value is overwritten by putAll later.
            relatedOptions.remove(refOptionKey);
            // 真正的清除作業
            parentForm.keySet().removeAll(relatedOptions.keySet());
        }
        // 重置選項本身以及相關聯的選項
        for (String refOptionKey : keys) {
            // 清除選項本身
            Set<String> tmp = parentForm.get(refOptionKey);
            if (tmp != null)
                tmp.clear();
            // 清除相關聯的選項
            Map<String, String> relatedOptions = SrchView.getRelatedOptions(this, options, refOptionKey);
            if (relatedOptions == null)
                continue;
            for (String k : relatedOptions.keySet()) {
                tmp = parentForm.get(k);
                if (tmp != null)
                    tmp.clear();
            }
        }
        // Child values replace whatever is left for the same keys.
        parentForm.putAll(childForm);
        condition = gson.toJson(parentForm);
        LOG8.debug(String.format("current cond: %s", condition));
        // Reloading lets the list read the updated condition again through data().
        optionList.reload();
    }

    /**
     * Does not update condition. It builds a form from condition plus the chosen landmark, returns
     * it as JSON under "data" with "back2form" set to true, and finishes without running
     * submitSearch.
     */
    public void onLandmarkResult(Intent data) {
        LOG8.debug("onBackFromLdmk callback ...");
        landmark = data.getParcelableExtra("ldmk");
        LOG8.debug(">>> mCond: " + condition);
        LOG8.debug(">>> mLdmk: " + landmark);
        Map<String, Set<String>> formData = SrchView.buildFormDataWithLandmark(this, options, condition, landmark);
        LOG8.debug("formData: " + formData);
        data = new Intent();
        Gson gson = new Gson();
        String json = gson.toJson(formData);
        data.putExtra("data", json);
        data.putExtra("back2form", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public List<ItemSearchOption2> loadOptions(String objInd) {
        SrchMgr mgr = new SrchMgr(this);
        return mgr.loadOptions(objInd);
    }

    public void onOptionSelected(String k, Set<String> v) {
        // While isRepeatTap() is true, taps are ignored.
        if (isRepeatTap())
            return;
        LOG8.debug("onItem - k:" + k);
        LOG8.debug(String.format("==>k: %s, v: %s", k, v));
        //=========================================
        // 關鍵字
        //=========================================
        if (k.equals(keywordKey)) {
            LOG8.debug("hit keyword");
            // Only the first value of v is used as the query text, so the keyword set is expected
            // to hold at least one entry.
            String query = v.iterator().next();
            // The city id and zipcodes taken from the current condition are passed with the query;
            // the answer arrives under requestCodeLandmark.
            startActivityForResult(LdmkHistActivity.createIntent(this, objInd, query,
                SellSearchActivity3.extractCityId(condition),
                SellSearchActivity3.extractZipcodes(condition)), requestCodeLandmark);
            return;
        }
        //=========================================
        // 其他
        //=========================================
        Intent intent = new Intent(this, SearchOptChildAlterActivity.class);
        // The child edits the whole key group and returns the same keys, which applyChildResult
        // then resets.
        List<String> keys = getSearchKeys(k);
        intent.putExtra("key", keys.toArray(new String[0])); // 作為標示用的參數
        intent.putExtra("cond", condition);
        intent.putExtra("objind", objInd);
        startActivityForResult(intent, requestCodeChild);
    }

    /**
     * city expands to [city, zipcode], and usecode to [usecode, typecode, areaUrban,
     * areaNonUrban]. Any other key stands alone.
     */
    public List<String> getSearchKeys(String key) {
        if (key.equals(cityKey))
            return Arrays.asList(cityKey, zipcodeKey);
        if (key.equals(usecodeKey))
            return Arrays.asList(usecodeKey, typecodeKey, areaUrbanKey, areaNonUrbanKey);
        return Collections.singletonList(key);
    }

    /**
     * Derives three forms of the condition. cond, with an empty usecode removed, is returned to
     * the caller through stateData. The buildFormData result is saved as history. The search
     * parameters, with paging and sort added, become the ItemSearchCondition sent to the API.
     */
    public void submitSearch() {
        showProgress();
        Gson gson = new Gson();
        Type mapSetType = new TypeToken<Map<String, Set<String>>>() {}.getType();
        Map<String, Set<String>> formData = gson.fromJson(condition, mapSetType);
        // 移除空的用途欄位
        if (formData.containsKey(usecodeKey) && formData.get(usecodeKey).isEmpty())
            formData.remove(usecodeKey);
        String cond = gson.toJson(formData);
        //----------------
        formData = SrchView.buildFormData(this, options, condition);
        LOG8.debug(">>>> formData: " + formData);
        saveCondition(new Gson().toJson(formData));
        //----------------
        formData = SrchView.toSearchParams(formData);
        // Always requests the first page, with 8 as the offset value.
        formData.put("page", new HashSet<>(Collections.singletonList("1")));
        formData.put("offset", new HashSet<>(Collections.singletonList("8")));
        if (!StringUtils.isEmpty(sortKey)) {
            // A LinkedHashSet keeps sortKey before sortOrder; a plain HashSet could reorder the
            // two.
            LinkedHashSet<String> set = new LinkedHashSet<>();
            set.add(sortKey);
            set.add(sortOrder);
            formData.put("sort", set);
        }
        final ItemSearchCondition itemSearchCondition = buildCondition(formData);
        // stateData travels with the request and comes back through resp.getStateData(), so
        // onSearchSuccess can recover both values.
        Map<String, Object> stateData = new TreeMap<>();
        stateData.put("itemSearchCondition", itemSearchCondition);
        stateData.put("cond", cond);
        showProgress();
        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse resp) {
                SearchOptAlterActivity.this.onSearchSuccess(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp) {
                SearchOptAlterActivity.this.handleError(resp);
            }
        };
        // objInd "S" selects the sellItem endpoint; any other value selects the rentItem one.
        String api = objInd.equals("S") ? "sellItem.search.recom" : "rentItem.search.new";
        ApiRequest req = new ApiRequest(callback, api, itemSearchCondition, stateData);
        req.execute();
    }

    /**
     * An empty response goes to handleError. Otherwise the result is parsed, its unique id is
     * recorded, and the screen finishes with RESULT_OK and a result intent.
     */
    public void onSearchSuccess(ApiResponse resp) {
        try {
            String json = resp.getJsonData();
            if (resp.empty()) {
                LOG8.debug(String.format("incorrect data: %s", json));
                handleError(resp);
                return;
            }
            ItemSearchResult result = new Gson().fromJson(json, ItemSearchResult.class);
            // These casts depend on the keys that submitSearch put into stateData.
            ItemSearchCondition cond = (ItemSearchCondition) ((Map) resp.getStateData()).get("itemSearchCondition");
            String oriCond = (String) ((Map) resp.getStateData()).get("cond");
            // Stores the search's unique id as the config for this objInd.
            recordUniqueId(cond.getUniqueId());
            Intent intent = SellItemListActivity3.createResultIntent(objInd, result, cond, oriCond, false, true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } finally {
            // dismissProgress() runs on every path, including a parse or cast exception above.
            dismissProgress();
        }
    }

    public ItemSearchCondition buildCondition(Map<String, Set<String>> condition) {
        SrchMgr mgr = new SrchMgr(this);
        return mgr.createCondition(objInd, condition);
    }

    public void recordUniqueId(String uniqueId) {
        SrchMgr mgr = new SrchMgr(this);
        mgr.saveConfig(objInd, uniqueId);
    }

    public void saveCondition(String json) {
        // Saves the built form JSON as search history for this objInd.
        new SrchMgr(this).saveHistory(objInd, json);
    }

    /**
     * Ends in dismissProgress() even if logging or the string lookup throws.
     */
    public void handleError(ApiResponse resp) {
        try {
            LOG8.error(String.format("err: %s", resp.getMessage()));
            showToast(getResources().getString(2131952194));
        } finally {
            dismissProgress();
        }
    }
}
