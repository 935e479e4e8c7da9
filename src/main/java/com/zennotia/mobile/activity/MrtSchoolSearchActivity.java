/*
 * Each search sends the typed name to the server, keeps only the landmarks of this screen's type
 * that have a parseable id, and shows them as a multiple-choice list. Ticking and unticking rows
 * edits the picked map, and every change ends in showPicked, which rewrites the summary line. The
 * list listener, the search answer and confirm all share results, picked and previousIds, and row
 * positions in the list must match the order of results. On confirm, the picks are turned into the
 * result intent in ticking order, and each pick's district centre is looked up in the local
 * ZipcodeCenter table.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Landmark;
import com.zennotia.mobile.data.ZipcodeCenter;
import com.zennotia.mobile.manager.DbManagerBase;
import com.zennotia.mobile.ui.OptsDat;
import com.zennotia.mobile.ui.ToolbarController;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Picks MRT stations or schools for the MRT / school searches (TYPE_EXTRA_KEY: MRT_TYPE_VALUE or
 * SCHOOL_TYPE_VALUE). A typed name is looked up among the landmarks (sellItem.search.landmark) and
 * the stations or schools found are ticked. The result carries "title" (the picked names), "geos"
 * (one "lat,lng,metres" range per pick, the centre of its district) and "jsondat" (OptsDat with
 * the picked ids, their title and text). "jsondat" in the intent is the previous pick; confirming
 * without a new pick keeps it.
 */
public class MrtSchoolSearchActivity extends AppBaseActivity {

    public static final String TYPE_EXTRA_KEY = ItemSearchActivity.KEY_TYPE;
    public static final String MRT_TYPE_VALUE = ItemSearchActivity.TYPE_MRT;
    public static final String SCHOOL_TYPE_VALUE = ItemSearchActivity.TYPE_SCHOOL;

    /**
     * Radius in metres of each picked place's geo range.
     */
    public static final int GEO_RANGE_METRES = 1000;

    public ToolbarController toolbar;
    public EditText keywordInput;
    public ListView resultList;
    public TextView pickedText;
    public ArrayAdapter<String> resultAdapter;

    /**
     * After onCreate this holds only the MRT or the school value; filtering, hints and messages
     * all branch on it through isMrt.
     */
    public String type;
    /**
     * Row i of resultAdapter shows results.get(i), and the click listener relies on this, so the
     * two are always refilled together in showResults.
     */
    public final List<Landmark> results = new ArrayList<Landmark>();
    /**
     * The picks of this visit, by id, in the order they were ticked.
     */
    public final Map<Long, Landmark> picked = new LinkedHashMap<Long, Landmark>();
    /**
     * The ids of the previous pick (from "jsondat"), ticked again when a search shows them.
     */
    public final Set<Long> previousIds = new LinkedHashSet<Long>();
    /**
     * Subject of the previous pick, shown in the summary only while nothing is picked in this
     * visit.
     */
    public String previousText;

    public boolean isMrt() {
        return MRT_TYPE_VALUE.equals(type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrt_school_search);

        type = getIntent().getStringExtra(TYPE_EXTRA_KEY);
        // Any other value, including a missing extra, falls back to MRT.
        if (!SCHOOL_TYPE_VALUE.equals(type)) {
            type = MRT_TYPE_VALUE;
        }
        // Runs before the first showPicked below, so the summary can already show the previous
        // subject.
        readPreviousPick(getIntent().getStringExtra(ItemSearchActivity.TYPE_JSON_DATA));

        toolbar = new ToolbarController(this).setTitle(isMrt() ? "選擇捷運站" : "選擇學校");
        keywordInput = (EditText) findViewById(R.id.mrt_school_keyword);
        keywordInput.setHint(isMrt() ? "輸入捷運站名" : "輸入學校名稱");
        resultList = (ListView) findViewById(R.id.mrt_school_results);
        pickedText = (TextView) findViewById(R.id.mrt_school_picked);

        resultAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        resultList.setAdapter(resultAdapter);
        resultList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In CHOICE_MODE_MULTIPLE the list has already toggled the row's check state
                // before this listener runs, so isItemChecked gives the new state.
                Landmark landmark = results.get(position);
                // Not null, because search only keeps landmarks whose id parses.
                Long landmarkId = parseId(landmark);
                if (resultList.isItemChecked(position)) {
                    picked.put(landmarkId, landmark);
                } else {
                    picked.remove(landmarkId);
                    // Unticking also forgets a previous-pick id, so a later search that shows it
                    // again leaves it unticked.
                    previousIds.remove(landmarkId);
                }
                showPicked();
            }
        });

        findViewById(R.id.mrt_school_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(keywordInput.getText().toString().trim());
            }
        });
        findViewById(R.id.mrt_school_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        showPicked();
    }

    public void readPreviousPick(String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            // Malformed JSON throws and is only logged, leaving no previous pick.
            OptsDat previous = new Gson().fromJson(json, OptsDat.class);
            if (previous != null && previous.getId() != null) {
                previousIds.addAll(previous.getId());
                previousText = previous.getSubject();
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage());
        }
    }

    public void search(String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            showToast(isMrt() ? "請輸入捷運站名" : "請輸入學校名稱");
            return;
        }
        showProgress("搜尋中");
        Map<String, Object> fields = new TreeMap<String, Object>();
        fields.put("landmark", keyword);
        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                dismissProgress();
                showToast(getString(R.string.msg_network_error));
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    // The finally block still dismisses the progress on this early return.
                    if (response.empty()) {
                        showErrorToast();
                        return;
                    }
                    JsonObject data = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
                    List<Landmark> found = new ArrayList<Landmark>();
                    // A count of zero skips parsing, and showResults gets an empty list, which
                    // clears the rows and shows the no-result message.
                    if (data.get("found").getAsInt() > 0) {
                        List<Landmark> all = new Gson().fromJson(data.getAsJsonArray("landmarks"),
                                new TypeToken<List<Landmark>>() {
                                }.getType());
                        for (Landmark l : all) {
                            // Only the kind this search is for, with an id to send.
                            if (type.equals(l.getType()) && parseId(l) != null) {
                                found.add(l);
                            }
                        }
                    }
                    showResults(found);
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                    showErrorToast();
                } finally {
                    dismissProgress();
                }
            }
        }, "sellItem.search.landmark", fields).execute();
    }

    public void showResults(List<Landmark> found) {
        results.clear();
        results.addAll(found);
        resultAdapter.clear();
        for (Landmark l : found) {
            // Example: name "A", city "B", area "C" gives "A (BC)"; an empty area gives just "A",
            // and a null city becomes "".
            resultAdapter.add(StringUtils.isEmpty(l.getAreaName())
                    ? l.getName() : String.format("%s (%s%s)", l.getName(), StringUtils.defaultString(l.getCityName()), l.getAreaName()));
        }
        resultAdapter.notifyDataSetChanged();
        // Every shown row's check state is set explicitly, because the list keeps check states by
        // position and would otherwise carry ticks over from an earlier search's rows.
        for (int i = 0; i < found.size(); i++) {
            Long id = parseId(found.get(i));
            // A previous-pick id that a search shows becomes a real pick, so it is sent again on
            // confirm alongside new ticks; containsKey keeps an existing entry.
            if (previousIds.contains(id) && !picked.containsKey(id)) {
                picked.put(id, found.get(i));
            }
            resultList.setItemChecked(i, picked.containsKey(id));
        }
        if (found.isEmpty()) {
            showToast(getString(R.string.no_search_result));
        }
        showPicked();
    }

    public void showPicked() {
        // Priority order: this visit's picks, then the previous subject, then the not-yet-picked
        // text.
        if (!picked.isEmpty()) {
            pickedText.setText(String.format("已選擇：%s", buildTitle()));
        } else if (StringUtils.isNotEmpty(previousText)) {
            pickedText.setText(String.format("已選擇：%s", previousText));
        } else {
            pickedText.setText(isMrt() ? "尚未選擇捷運站" : "尚未選擇學校");
        }
    }

    /**
     * The landmark's id is the number after the type in its search value ("mrt:5001").
     */
    public static Long parseId(Landmark landmark) {
        String value = landmark.getSearchValue();
        // Only lowercase letters, a colon and digits pass; for example, "mrt:5001" gives 5001,
        // while "MRT:5001", "mrt:" or a null value give null.
        if (value == null || !value.matches("^[a-z]+:\\d+$")) {
            return null;
        }
        return Long.valueOf(value.substring(value.indexOf(':') + 1));
    }

    public String buildTitle() {
        // Names come out in ticking order joined by commas, for example "A,B".
        List<String> names = new ArrayList<String>();
        for (Landmark l : picked.values()) {
            names.add(l.getName());
        }
        return StringUtils.join(names, ",");
    }

    /**
     * "lat,lng,metres" around the centre of the landmark's district, or null when that district
     * has no centre.
     */
    public String buildGeoRange(Landmark landmark) {
        try {
            // Reads the local table by the landmark's zipcode, and only the first matching row is
            // used.
            Dao<ZipcodeCenter, ?> dao = DbManagerBase.getDbHelper(this).getDao(ZipcodeCenter.class);
            List<ZipcodeCenter> centers = dao.queryForEq("zipcode", landmark.getZipcode());
            if (centers.isEmpty() || centers.get(0).getLat() == null || centers.get(0).getLng() == null) {
                return null;
            }
            // Example: lat 25.04 and lng 121.51 give "25.04,121.51,1000".
            return String.format("%s,%s,%d", centers.get(0).getLat(), centers.get(0).getLng(), GEO_RANGE_METRES);
        } catch (Exception e) {
            // Any database failure yields null, so that pick is confirmed without a range.
            LOG.warn(e.getMessage());
            return null;
        }
    }

    public void confirm() {
        if (picked.isEmpty()) {
            // With no setResult call, the caller gets the activity's default cancelled result.
            if (!previousIds.isEmpty()) {
                // Nothing new was ticked: the caller keeps its previous pick.
                finish();
                return;
            }
            showToast(isMrt() ? "請至少選擇一個捷運站" : "您尚未選擇學校，請先選擇學校所在位置");
            return;
        }
        // Only picked is sent, so previous ids that no search showed again are dropped from the
        // new result.
        ArrayList<String> geos = new ArrayList<String>();
        List<Long> ids = new ArrayList<Long>();
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<Long, Landmark> e : picked.entrySet()) {
            String geo = buildGeoRange(e.getValue());
            // A pick without a centre adds no range, so geos can be shorter than ids.
            if (geo != null) {
                geos.add(geo);
            }
            ids.add(e.getKey());
            lines.add(String.format("%s / %s", e.getValue().getTypeName(), e.getValue().getName()));
        }
        String title = buildTitle();
        OptsDat dat = new OptsDat();
        dat.setId(ids);
        dat.setSubject(title);
        // The content is the title line followed by one "typeName / name" line per pick.
        dat.setContent(String.format("%s\n%s", title, StringUtils.join(lines, "\n")));

        Intent result = new Intent();
        result.putExtra("title", title);
        result.putStringArrayListExtra("geos", geos);
        // This uses the same key that onCreate reads, so passing this value back in restores the
        // pick.
        result.putExtra(ItemSearchActivity.TYPE_JSON_DATA, new Gson().toJson(dat));
        setResult(RESULT_OK, result);
        finish();
    }
}
