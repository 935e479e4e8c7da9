package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennotia.mobile.data.FavItemBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.browser.ViewUtils;

/**
 * Content of the favourite's tag sheet: one check box per tag of the user's favourites (checked
 * when the favourite carries it), a box to add a new tag and a done button. Checking and
 * unchecking edit the favourite's own tag list, which the host saves when the sheet closes
 * (isTagsModified).
 */
public class FavSheetItemTagsEditBottomSheetDialogView extends LinearLayout {

    public interface TagsEditListener {
        /**
         * The favourite no longer carries the tag its list is filtered by.
         */
        void onItemUpdated(FavItemBase item);

        /**
         * The sheet's done control was tapped: the host saves the tags and closes the sheet.
         */
        void dismissTagSheet();
    }

    public FavItemBase item;
    public TagsEditListener listener;
    public final List<String> allTags = new ArrayList<>();
    public List<String> initialTags = new ArrayList<>();

    public TextView titleView;
    public LinearLayout tagsLayout;
    public EditText newTagInput;

    public FavSheetItemTagsEditBottomSheetDialogView(Context context) {
        super(context);
        initViews();
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews() {
        Context context = getContext();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dpToPx(16);
        setPadding(pad, pad, pad, pad);

        titleView = new TextView(context);
        titleView.setText("編輯標籤");
        titleView.setTextSize(17F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout addRow = new LinearLayout(context);
        addRow.setOrientation(HORIZONTAL);
        addRow.setGravity(Gravity.CENTER_VERTICAL);
        addRow.setPadding(0, dpToPx(12), 0, dpToPx(4));
        addView(addRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newTagInput = new EditText(context);
        newTagInput.setHint("新增標籤");
        newTagInput.setSingleLine(true);
        newTagInput.setTextSize(15F);
        addRow.addView(newTagInput, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        Button add = new Button(context);
        add.setText("新增");
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTag(newTagInput.getText().toString().trim());
            }
        });
        addRow.addView(add);

        ScrollView scroll = new ScrollView(context);
        tagsLayout = new LinearLayout(context);
        tagsLayout.setOrientation(VERTICAL);
        scroll.addView(tagsLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button done = new Button(context);
        done.setText("完成");
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dismissTagSheet();
                }
            }
        });
        addView(done, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the sheet for a favourite. tags are all tag names of the user's favourites; the
     * favourite's current tags are remembered for isTagsModified.
     */
    public void bindItem(List<String> tags, FavItemBase item, TagsEditListener listener) {
        this.item = item;
        this.listener = listener;
        allTags.clear();
        if (tags != null) {
            allTags.addAll(tags);
        }
        List<String> current = itemTags();
        initialTags = new ArrayList<>(current);
        for (String tag : current) {
            if (!allTags.contains(tag)) {
                allTags.add(tag);
            }
        }
        newTagInput.setText("");
        bindTags();
    }

    /**
     * The favourite's own tag list, edited in place.
     */
    public final List<String> itemTags() {
        if (item == null || item.getTags() == null) {
            return new ArrayList<>();
        }
        return item.getTags();
    }

    public final void bindTags() {
        tagsLayout.removeAllViews();
        final List<String> current = itemTags();
        boolean editable = item != null && item.getTags() != null;
        for (final String tag : allTags) {
            CheckBox box = new CheckBox(getContext());
            box.setText(tag);
            box.setTextSize(15F);
            box.setChecked(current.contains(tag));
            box.setEnabled(editable);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!current.contains(tag)) {
                            current.add(tag);
                        }
                    } else {
                        current.remove(tag);
                    }
                }
            });
            tagsLayout.addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44)));
        }
    }

    /**
     * Adds a tag to the list and puts it on the favourite.
     */
    public final void addNewTag(String tag) {
        if (TextUtils.isEmpty(tag) || item == null || item.getTags() == null) {
            return;
        }
        if (!allTags.contains(tag)) {
            allTags.add(tag);
        }
        if (!item.getTags().contains(tag)) {
            item.getTags().add(tag);
        }
        newTagInput.setText("");
        bindTags();
    }

    /**
     * True when the favourite's tags differ from those it had when the sheet opened, or when they
     * were last reported changed: the host saves on true, so the reported tags become the new
     * baseline and a second check (the sheet's dismiss after a done tap) does not save again. When
     * the favourite lost activeTag (the tag its list is filtered by), the host is told through
     * onItemUpdated so it can drop the row.
     */
    public boolean isTagsModified(String activeTag) {
        if (item == null) {
            return false;
        }
        List<String> current = itemTags();
        boolean modified = !new HashSet<>(initialTags).equals(new HashSet<>(current));
        if (modified && activeTag != null && initialTags.contains(activeTag) && !current.contains(activeTag)
                && listener != null) {
            listener.onItemUpdated(item);
        }
        if (modified) {
            initialTags = new ArrayList<>(current);
        }
        return modified;
    }
}
