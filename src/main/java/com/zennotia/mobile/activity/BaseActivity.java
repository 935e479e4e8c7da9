/*
 * Base activity that reads its start parameters from the launching intent and binds views each
 * time a layout is set. onCreate copies a serialized 'dat' map into params and takes objind and
 * hid from it. When that map is absent or empty, it reads them from plain extras instead. isSell
 * and hasHid then test those two values. A successful result for request code 4 is handed back to
 * this activity's caller, and the activity closes.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseActivity extends AppBaseActivity {
    public Context context;
    public String objind;
    public String hid;
    public TreeMap<String, Object> params;

    public boolean isSell() {
        return "S".equals(this.objind);
    }

    public boolean hasHid() {
        return !StringUtils.isEmpty(this.hid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        boolean isSuccess = resultCode == RESULT_OK ? true : false;
        if (isSuccess) {
            switch (requestCode) {
                case 4:
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // params is a TreeMap, so its keys are kept sorted. It is rebuilt on every onCreate.
        params = new TreeMap<>();
        Serializable dat = getIntent().getSerializableExtra("dat");
        if (dat != null) {
            Object datObj;
            if (dat instanceof HashMap) {
                datObj = (HashMap) dat;
            } else {
                // Any Serializable that is not a HashMap is cast to TreeMap; any other type throws
                // ClassCastException here.
                datObj = (TreeMap) dat;
            }
            params.putAll((Map) datObj);
        }
        this.context = getContext();
        // An empty 'dat' map counts as no map, so objind and hid come from the plain extras.
        if (0 < this.params.size()) {
            this.objind = (String) this.params.get("objind");
            this.hid = (String) this.params.get("hid");
        } else {
            this.objind = this.getIntent().getStringExtra("objind");
            this.hid = this.getIntent().getStringExtra("hid");
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding after super.setContentView lets ButterKnife find the views of the layout just
        // set.
        ButterKnife.bind(this);
    }
}
