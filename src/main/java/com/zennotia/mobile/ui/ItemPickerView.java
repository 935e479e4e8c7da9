package com.zennotia.mobile.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zennotia.mobile.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list for a picker dialog: one row per item given to setDat (the item's
 * toString()), and a cancel button under the list. A tapped row is reported by its text.
 */
public class ItemPickerView extends LinearLayout {

    public static final Logger LOG = LoggerFactory.getLogger(ItemPickerView.class);

    public interface ItemPickerListener {
        /**
         * A row was tapped; name is its text.
         */
        void onItemClick(String name);

        /**
         * The cancel button was tapped.
         */
        void onCancel();
    }

    public final List<String> names = new ArrayList<>();
    public final ArrayAdapter<String> adapter;
    public final ListView listView;
    public ItemPickerListener handler;

    public ItemPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
        listView = new ListView(context);
        // The list takes the height left over by the button, so a long list scrolls and the
        // button stays on screen.
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                1f
        ));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                LOG.debug("picked: " + name);
                if (handler != null) {
                    handler.onItemClick(name);
                }
            }
        });
        addView(listView);

        Button cancelButton = new Button(context);
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onCancel();
                }
            }
        });
        addView(cancelButton);
    }

    public void setHan(ItemPickerListener handler) {
        this.handler = handler;
    }

    /**
     * Replaces the rows with the given items, in their order; a null list shows no rows.
     */
    public void setDat(List<?> items) {
        names.clear();
        if (items != null) {
            for (Object item : items) {
                names.add(String.valueOf(item));
            }
        }
        adapter.notifyDataSetChanged();
    }
}
