package com.zennotia.mobile.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One button per search option of the search being altered, each labelled with the option's
 * current picks (a {@link SrchOptAlterAdapter}). The picks come from the host's condition, a
 * JSON map of option key to value set, read through data(); reload() redraws from it.
 */
public class OptionListView extends RecyclerView {

    public static final Logger LOG = LoggerFactory.getLogger(OptionListView.class);

    public static final String NO_LIMIT = "不限";

    public interface Callback {
        List<ItemSearchOption2> getOptions();

        /**
         * An option button was tapped; v holds the option's current values, or a single empty
         * value when nothing is picked (so the first value is always the current text).
         */
        void onOptionSelected(String k, Set<String> v);

        /**
         * The condition JSON.
         */
        String data();
    }

    public final Callback callback;
    public List<ItemSearchOption2> options;
    public SrchOptAlterAdapter adapter;

    public OptionListView(Context context, Callback callback) {
        super(context);
        this.callback = callback;
        setLayoutManager(new LinearLayoutManager(context));
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        options = callback.getOptions();
        adapter = new SrchOptAlterAdapter(buildItems(), new SrchOptAlterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SrchOptAlterAdapter.Item2 item) {
                Set<String> values = item.selectedValues == null || item.selectedValues.isEmpty()
                        ? new LinkedHashSet<>(Collections.singletonList(""))
                        : new LinkedHashSet<>(item.selectedValues);
                OptionListView.this.callback.onOptionSelected(item.key, values);
            }
        });
        setAdapter(adapter);
    }

    /**
     * Re-reads the condition and relabels the buttons; buttons whose picks differ from the
     * condition the view was opened with are shown selected.
     */
    public void reload() {
        adapter.updateItems(buildItems());
        adapter.notifyDataSetChanged();
    }

    public final Map<String, Set<String>> readCondition() {
        String json = callback.data();
        Map<String, Set<String>> condition = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                condition = new Gson().fromJson(json, new TypeToken<Map<String, Set<String>>>() {
                }.getType());
            } catch (Exception e) {
                LOG.warn(String.format("bad condition: %s", json));
            }
        }
        return condition;
    }

    /**
     * One item per option: the picked values, their names joined by "、" ("不限" when nothing
     * is picked) and the option title as label. Values without a matching option detail (free
     * text such as a keyword) are shown as they are.
     */
    public final List<SrchOptAlterAdapter.Item2> buildItems() {
        Map<String, Set<String>> condition = readCondition();
        List<SrchOptAlterAdapter.Item2> items = new ArrayList<>();
        if (options == null) {
            return items;
        }
        for (ItemSearchOption2 option : options) {
            String key = option.getKeyName();
            Set<String> picked = new LinkedHashSet<>();
            if (condition != null && condition.get(key) != null) {
                picked.addAll(condition.get(key));
            }
            List<String> names = new ArrayList<>();
            for (String value : picked) {
                String name = value;
                if (option.getDetails() != null) {
                    for (ItemSearchOptionDetail2 detail : option.getDetails()) {
                        if (value.equals(detail.getValue())) {
                            name = detail.getName();
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
            String text = names.isEmpty() ? NO_LIMIT : TextUtils.join("、", names);
            items.add(new SrchOptAlterAdapter.Item2(key, picked, text, option.getValue()));
        }
        return items;
    }
}
