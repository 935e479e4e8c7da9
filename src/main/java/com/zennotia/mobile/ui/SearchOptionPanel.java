/*
 * A vertical panel that shows search options in a RecyclerView. The constructor's order matters:
 * host is stored first, loadOptions turns host.getOptions() into OptionNode items, setupList hands
 * those nodes and host.data() to a SrchOptChildAlterAdapter, and refresh runs only once that
 * adapter exists. submitSelection takes the adapter's trimmed picked values and reports them to
 * the host.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.mobile.data.ItemSearchOption2;

import model.OptionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import androidx.recyclerview.widget.SimpleItemAnimator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchOptionPanel extends LinearLayout {
    public static final Logger LOG = LoggerFactory.getLogger(SearchOptionPanel.class);

    /**
     * Supplies the raw options and a data string to the panel and receives the selection map
     * produced by the adapter.
     */
    public interface SearchOptionHost {
        void onSelectionChanged(Map<String, Set<String>> values);

        String data();

        List<ItemSearchOption2> getOptions();
    }

    public List<OptionNode> options;
    public RecyclerView recyclerView;
    public SrchOptChildAlterAdapter adapter;
    public SearchOptionHost host;

    /**
     * Needs setupList to have run, because adapter is null before that.
     */
    public void refresh() {
        adapter.refreshVisibleItems();
    }

    public static List<OptionNode> toOptions(List<ItemSearchOption2> options) {
        return SrchAdapter.buildOptionItemsWithFooter(options, false);
    }

    public SearchOptionPanel(Context context, SearchOptionHost host) {
        super(context);

        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.parseColor("#F2F2F2"));

        this.host = host;
        loadOptions();
        setupList(this);

        refresh();
    }

    /**
     * Turning off change animations stops rebound items from cross-fading; the instanceof check
     * covers an animator that is null or of another type.
     */
    public RecyclerView createRecyclerView(Context context) {
        RecyclerView recyclerView = new RecyclerView(context);

        // 關閉項目變更動畫
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        return recyclerView;
    }

    public void loadOptions() {
        options = toOptions(host.getOptions());
    }

    public void submitSelection() {
        // The adapter is asked for the trimmed values before the host check, so the trimming
        // happens even when nobody is listening.
        Map<String, Set<String>> selected = adapter.trimPickedValues();
        if (host == null)
            return;

        host.onSelectionChanged(selected);
    }

    public void setupList(ViewGroup parent) {
        // Falls back to an empty option list when there is no host.
        List<OptionNode> options = host == null ? new ArrayList<OptionNode>() : this.options;

        LinearLayout.LayoutParams adapterLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        SrchOptChildAlterAdapter.Handle optionHandle = new SrchOptChildAlterAdapter.Handle();

        adapter = new SrchOptChildAlterAdapter(options, optionHandle, host.data());

        recyclerView = createRecyclerView(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutParams(adapterLayoutParams);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        // With wrap-content height and nested scrolling off, the list takes the height of its
        // items and does not take part in nested scrolling with its parents.
        recyclerView.setNestedScrollingEnabled(false);
        parent.addView(recyclerView);
    }

}
