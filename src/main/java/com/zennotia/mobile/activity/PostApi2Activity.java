/*
 * Loads a stored item from "item.publish.get.apiitem.raw", shows its remark form, and hands the
 * edited data to PostApi2Activity2. onCreate calls initData, which seeds itemData and starts the
 * request, then builds a vertical layout with a toolbar and a RemarkEditView. On success,
 * whole-number Doubles in the reply are narrowed and the item is dropped when st is 0. Otherwise
 * HouseEditModel.buildEditMap rebuilds it into itemData for the form. Saving merges the form's
 * fields into itemData and launches the editor under request code 4; an OK result is passed back
 * to this activity's caller and closes the screen.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.AreaRepository;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.RemarkEditView;
import com.zennotia.mobile.ui.ToolbarController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.reflect.TypeToken;

public class PostApi2Activity extends AppBaseActivity {

    public static final Logger log = LoggerFactory.getLogger(PostApi2Activity.class);

    public String objInd;

    public String userId;

    public String hostId;

    public RemarkEditView formView;

    public Map<String, Object> itemData;

    public ToolbarController toolbar;

    /**
     * Narrows top-level Double values that hold whole numbers, because Gson reads every number
     * into Map<String, Object> as Double. For example, 3.0 becomes Integer 3, 5000000000.0 becomes
     * Long 5000000000, and 2.5 stays Double. Nested maps and lists are not visited.
     */
    public static void normalizeNumbers(Map map) {
        Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();

            if (!(value instanceof Double))
                continue;

            double v = (Double) value;

            // The int test runs first, so whole values that fit in an int become Integer, and only
            // larger ones reach the long test.
            int asInt = (int) v;
            if (v == asInt) {
                entry.setValue(asInt);
                continue;
            }

            long asLong = (long) v;
            if (v == asLong) {
                entry.setValue(asLong);
            }
        }
    }

    public void removeOtherRemark() {
        if (itemData == null)
            return;

        itemData.remove("other_remark");
    }

    public void initData() {
        AreaRepository.initialize(this);

        itemData = new TreeMap<String, Object>();

        final ArrayList<String> imgs = new ArrayList<String>();
        itemData.put("images", imgs);

        objInd = getIntent().getStringExtra("objind");
        userId = getIntent().getStringExtra("uid");
        hostId = getIntent().getStringExtra("hid");

        loadItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initData();

        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setupToolbar(root);

        setContentView(root);

        formView = new RemarkEditView(this);
        root.addView(formView);
        log.debug(itemData.toString());
    }

    public void launchEditor() {
        // Posts to the main looper so the editor always starts on the UI thread, whichever thread
        // calls this.
        Handler main = new Handler(getMainLooper());
        main.post(new Runnable() {

            @Override
            public void run() {
                final Intent editor = new Intent(PostApi2Activity.this, PostApi2Activity2.class);
                editor.putExtra(
                        "dat", (TreeMap<String, Object>) itemData
                );

                log.debug(">>>>>>>>>>>>>BEFORE> " + itemData);

                startActivityForResult(editor, 4);
            }
        });
    }

    public void onLoadFailed(ApiResponse response) {
        log.warn(String.format("request failed: %s", response.getMessage()));
        cancelRequests();
    }

    public void onItemLoaded(ApiResponse response) {
        log.debug("onItemLoaded callback");
        try {
            // An empty reply goes through onLoadFailed, which cancels outstanding requests.
            if (response.empty()) {
                log.warn("empty data");
                onLoadFailed(response);
                return;
            }
            Gson g = new Gson();
            Type mst = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> dat = g.fromJson(response.getJsonData(), mst);
            // onEventHandled receives the raw Gson map before normalizeNumbers runs, so its
            // numbers are still Doubles.
            onEventHandled("onItemLoaded", dat);

            normalizeNumbers(dat);

            log.debug("dat: " + dat.toString());

            // The Integer cast depends on normalizeNumbers above: an st of 0.0 in the reply
            // becomes Integer 0 here and stops loading.
            Integer st = (Integer) (dat.get("st"));
            if (st == 0) {
                log.warn("st is 0, drop");
                cancelRequests();
                return;
            }

            itemData = HouseEditModel.buildEditMap(dat);
            onEventHandled("onItemLoaded---", itemData);

            formView.setDat(itemData);
            // Runs later, on submit. other_remark is removed before the merge, so a value for that
            // key in the submitted map is kept.
            formView.setHan(new RemarkEditView.SaveCallback() {

                @Override
                public void save(View widget, Map<String, Object> dat) {
                    log.debug("onSubmit callback");
                    removeOtherRemark();
                    log.debug(dat.toString());
                    itemData.putAll(dat);
                    log.debug("All: " + itemData.toString());

                    launchEditor();
                }
            });

        } finally {
            // dismissProgress runs on every path, including the empty and zero-status early returns.
            dismissProgress();
        }
    }

    public void loadItem() {
        showProgress();

        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("uid", userId);
        params.put("hid", hostId);
        params.put("objind", objInd);

        // Success goes to onItemLoaded, whose finally block dismisses the progress shown above;
        // failure goes to onLoadFailed.
        new ApiRequest(new ApiRequest.ApiCallback(this) {

            @Override
            public void onRequestFailed(ApiResponse response) {
                onLoadFailed(response);
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                onItemLoaded(response);
            }
        }, "item.publish.get.apiitem.raw", params).execute();
    }

    public void setupToolbar(ViewGroup parent) {
        getLayoutInflater().inflate(R.layout.toolbar, parent);
        toolbar = new ToolbarController(parent).setTitle(this.getString(R.string.title_post2)).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int reqcod, int rescod, Intent dat) {
        final boolean success = rescod == Activity.RESULT_OK;
        // Only an OK result for request code 4 is relayed; any other result leaves this screen
        // open.
        if (success && reqcod == 4) {
            log.debug("onActivityResult callback, reqcod: " + 4);
            setResult(RESULT_OK, dat);
            finish();
        }
    }
}
