/*
 * Runs a screen where the user picks keyword tags grouped by category, then returns the edited
 * selection to the caller. The TagData read from the launching intent drives everything.
 * CategoryAdapter shows one row per category, and each row fills a TagGridView through its own
 * TagAdapter. Tapping a tag cell adds the tag to, or removes it from, tagData's keyword list in
 * place, under a static lock and a maximum-count check. The finish button sends the same tagData
 * back as the activity result, so every adapter reads and writes one shared selection list.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.TagData;
import com.zennotia.mobile.data.TagInfos;
import com.zennotia.mobile.ui.TagGridView;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.List;

public class Post2Activity3S1RemarkTag extends BaseActivity {
    @BindView(R.id.cv_container)
    RecyclerView parentRecyclerView;  // 定義 RecyclerView
    private RecyclerView.Adapter adapter;  // 定義 Adapter
    private RecyclerView.LayoutManager layoutManager;  // 定義 LayoutManager
    /**
     * Holds one entry per element of tagData.getAvailableTags(), in the same order;
     * CategoryAdapter depends on that order because it looks up a row's tags by position.
     */
    private ArrayList<CategoryItem> categories = new ArrayList<>();  // 儲存所有 CategoryItem

    /**
     * Read in onCreate before any view work; tag clicks change its keyword list directly, and it
     * is returned as the result on finish.
     */
    private TagData tagData;

    @BindView(R.id.btn_action)
    TextView btnFinish;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupViews, which reads tagData at once; if the "tagData" extra is
        // absent, tagData stays null and the getAvailableTags() call there fails.
        readIntentData();
        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.activity_post2_step3_s1_remark_tag);
        ButterKnife.bind(this);

        ToolbarController tc = new ToolbarController(this);
        tc.setTitle(getString(R.string.select_tag));
        // Copies only the category names; the tags of each category are fetched again by index
        // when a row is bound.
        for(TagInfos t : tagData.getAvailableTags()){
            categories.add(new CategoryItem(t.getCategory()));
        }

        // 初始化 LayoutManager
        layoutManager = new LinearLayoutManager(this);

        // 初始化 Adapter
        adapter = new CategoryAdapter(categories, this);
        // 設定 RecyclerView 的 Adapter 和 LayoutManager
        parentRecyclerView.setLayoutManager(layoutManager);
        parentRecyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Puts the edited tagData back on the intent that started this screen and returns it with
        // RESULT_OK, so the caller reads the selection under the same "tagData" key it supplied.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = getIntent();
                i.putExtra("tagData", tagData);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }


    class CategoryItem {
        final private String  category;

        CategoryItem(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }
    }

    /**
     * The selected flag is filled from keyword membership at bind time, but TagAdapter.getView
     * decides cell state from the live keyword list instead.
     */
    class TagItem {

        private final String text;
        private final boolean selected;

        TagItem(String text, boolean selected) {
            this.text = text;
            this.selected = selected;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Every bind builds a new TagAdapter from the current keyword list, so a recycled row shows
     * selections made in other rows since it was last bound.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        private ArrayList<CategoryItem> categories;
        private Context context;

        public CategoryAdapter(ArrayList<CategoryItem> categories, Context context) {
            this.categories = categories;
            this.context = context;
        }

        // 建立 ViewHolder
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TagGridView tagGrid;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.text_title);
                tagGrid = itemView.findViewById(R.id.grid_tag);
            }
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            CategoryItem item = categories.get(position);
            holder.titleText.setText(item.getCategory());
            List<TagItem> items = new ArrayList<>();
            // The position indexes both categories and getAvailableTags(); this lines up only
            // because setupViews built categories from that same list in the same order.
            for(String s : tagData.getAvailableTags().get(position).getTags()){
                items.add(new TagItem(s, tagData.getKeywordTags().contains(s)));
            }

            TagAdapter tagAdapter = new TagAdapter(context, items);
            holder.tagGrid.setAdapter(tagAdapter);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_post2_step3_s1_remark_tag_category, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    /**
     * In setTagStatus, none gives a gray cell whose tap adds the tag, custom gives an orange solid
     * cell whose tap removes it, and system only sets a background without touching the listener.
     */
    public enum TagSelectedStatus {
        none,
        system,
        custom;
    }

    public class TagAdapter extends BaseAdapter {
        Context context;
        List<TagItem> items;
        public TagAdapter(Context context, List<TagItem> items){
            this.context = context;
            this.items = items;
        }
        @Override
        public int getCount() {return items.size();}
        @Override
        public Object getItem(int i) {return items.get(i);}
        @Override
        public long getItemId(int i) {return i;}
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TagItem item = (TagItem) getItem(i);
            // A new cell is inflated on every call without reusing the passed view, so each cell
            // gets a fresh listener from setTagStatus.
            View rowView = getLayoutInflater().inflate(R.layout.cell_post2_step3_s1_remark_tag_normal, null);
            TextView textResId = rowView.findViewById(R.id.btn_attr);
            textResId.setTextColor(Color.parseColor("#333333"));
            String text = item.getText();
            textResId.setText(text);
            // Only none or custom is chosen here, and the choice reads tagData's keyword list at
            // draw time rather than TagItem's flag.
            TagSelectedStatus status = TagSelectedStatus.none;
            if(tagData.getKeywordTags().contains(text))
                status = TagSelectedStatus.custom;
            setTagStatus(textResId, status);
            return rowView;
        }

        /**
         * Each tap changes the keyword list and then calls this method again with the opposite
         * status, which replaces the click listener, so one cell can toggle any number of times.
         */
        private void setTagStatus(final TextView textView, TagSelectedStatus status){
            if(status == TagSelectedStatus.system){
                ViewUtils.setBackgroundDrawable(textView, getDrawable(R.drawable.bg_tag_r8)
                );
            }
            else if(status == TagSelectedStatus.custom){
                ViewUtils.setBackgroundDrawable(textView, getDrawable(R.drawable.bg_tag_solid_r8));
                textView.setTextColor(Color.parseColor("#FF8A00"));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        synchronized (lock){
                            // A delta of -1 never passes the positive-delta test in checkTagLimit,
                            // so removal always proceeds.
                            if(checkTagLimit(-1))
                                return;
                            tagData.getKeywordTags().remove(textView.getText().toString());
                            setTagStatus(textView, TagSelectedStatus.none);
                        }
                    }
                });
            }
            else{
                ViewUtils.setBackgroundDrawable(textView, getDrawable(R.drawable.bg_tag_gray_r8));
                textView.setTextColor(Color.parseColor("#333333"));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        synchronized (lock){
                            // Example: with a maximum of 3 and 3 tags already selected, 3 + 1 > 3
                            // shows the dialog and the tag stays unselected; with 2 selected, 2 +
                            // 1 = 3 is allowed.
                            if(checkTagLimit(1))
                                return;
                            tagData.getKeywordTags().add(textView.getText().toString());
                            setTagStatus(textView, TagSelectedStatus.custom);
                        }
                    }
                });
            }
        }

        // Shows a dialog and returns true when adding delta tags would exceed the maximum
        private boolean checkTagLimit(int delta){
            int tagsMaxCount = tagData.getTagsMaxCount();
            int nowTagsCount = tagData.getKeywordTags().size();

            // Only additions are limited; the dialog is cancelable and its button has no listener,
            // so dismissing it just leaves the selection unchanged.
            if(delta > 0 && (tagData.getKeywordTags().size() + delta) > tagsMaxCount){
                new AlertDialog.Builder(getContext())
                        .setTitle("超過數量")
                        .setMessage("標籤選擇到達上限").setCancelable(true)
                        .setPositiveButton("確認", null)
                        .create().show();
                return true;
            }
            return false;
        }
    }

    /**
     * Static, so every instance of this screen shares it; the click handlers hold it across the
     * limit check and the list change together.
     */
    private static final Object lock = new Object();

    private void readIntentData(){
        Intent i = getIntent();
        tagData = (TagData) i.getSerializableExtra("tagData");
    }
}
