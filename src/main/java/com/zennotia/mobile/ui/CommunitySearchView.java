package com.zennotia.mobile.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Community search for the posting form's community dialog: a search box with a confirm button,
 * and under it the communities (the names given to setDat, i.e. the location.community answer
 * for the form's district and road) whose name contains the typed text.
 * A tapped row is reported through onClick. Confirming the box reports onSelected when the text
 * is one of the communities, otherwise onPick with the text as typed.
 */
public class CommunitySearchView extends LinearLayout {

    public static final Logger LOG = LoggerFactory.getLogger(CommunitySearchView.class);

    public interface SearchListener {
        /**
         * The confirmed text names one of the communities.
         */
        void onSelected(String name);

        /**
         * A result row was tapped.
         */
        void onClick(String name);

        /**
         * The typed text was confirmed and names none of the communities.
         */
        void onPick(String name);
    }

    public final List<String> communityNames = new ArrayList<>();
    public final List<String> results = new ArrayList<>();
    public final ArrayAdapter<String> adapter;
    public final EditText searchEdit;
    public final ListView listView;
    public final TextView emptyText;
    public SearchListener handler;

    public CommunitySearchView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(HORIZONTAL);
        searchRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        searchEdit = new EditText(context);
        searchEdit.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        searchEdit.setSingleLine(true);
        searchEdit.setHint("輸入社區名稱");
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    confirm();
                    return true;
                }
                return false;
            }
        });
        searchRow.addView(searchEdit);

        Button confirmButton = new Button(context);
        confirmButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
        confirmButton.setText(R.string.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        searchRow.addView(confirmButton);
        addView(searchRow);

        emptyText = new TextView(context);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
        emptyText.setPadding(pad, pad, pad, pad);
        emptyText.setText(R.string.no_search_result);
        emptyText.setVisibility(View.GONE);
        addView(emptyText);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, results);
        listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                1f
        ));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = results.get(position);
                if (handler != null) {
                    handler.onClick(name);
                }
            }
        });
        addView(listView);
    }

    public void setHan(SearchListener handler) {
        this.handler = handler;
    }

    /**
     * The communities to search; a null list means none.
     */
    public void setDat(List<String> names) {
        communityNames.clear();
        if (names != null) {
            for (String name : names) {
                if (name != null) {
                    communityNames.add(name);
                }
            }
        }
        search();
    }

    /**
     * Puts keyword in the search box (the results follow it), with the cursor at its end.
     */
    public void setText(String keyword) {
        searchEdit.setText(keyword == null ? "" : keyword);
        searchEdit.setSelection(searchEdit.getText().length());
    }

    /**
     * The search box's text, without surrounding blanks.
     */
    public String getKeyword() {
        return searchEdit.getText().toString().trim();
    }

    /**
     * Shows the communities whose name contains the keyword (ignoring case), in the given order;
     * an empty keyword shows them all.
     */
    public void search() {
        String keyword = getKeyword().toLowerCase(Locale.ROOT);
        results.clear();
        for (String name : communityNames) {
            if (keyword.isEmpty() || name.toLowerCase(Locale.ROOT).contains(keyword)) {
                results.add(name);
            }
        }
        LOG.debug("search community: " + keyword + ", found " + results.size());
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void confirm() {
        if (handler == null) {
            return;
        }
        String keyword = getKeyword();
        for (String name : communityNames) {
            if (name.equalsIgnoreCase(keyword)) {
                handler.onSelected(name);
                return;
            }
        }
        handler.onPick(keyword);
    }
}
