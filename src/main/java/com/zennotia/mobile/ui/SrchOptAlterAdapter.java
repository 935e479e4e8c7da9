/*
 * Shows search options as a vertical list of full-width buttons, one per Item2, and highlights a
 * button whenever its item differs from a snapshot taken at construction. The constructor
 * deep-copies the incoming list into itemsCopy, then moves child entries (keys that are values of
 * parentToChildKeys) into innerItems and fixed entries (fixedKeys) into fixedItems. Those moves
 * remove entries from the caller's list itself. On bind, buildLabel merges a parent with its child
 * and the visible fixed items into the button text, and isChangedFromPrevious sets the selected
 * state. updateItems merges new selections into items and repeats both extractions.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import app.browser.ViewUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrchOptAlterAdapter extends RecyclerView.Adapter {
    public static final Logger LOG = LoggerFactory.getLogger(SrchOptAlterAdapter.class);
    /**
     * The same list object the caller passed in; the extract methods remove entries from it, so it
     * ends up holding only the rows that get buttons.
     */
    public List<Item2> items; //資料
    /**
     * Deep snapshot made before any extraction, so it still contains child and fixed keys;
     * findItem relies on this to find previous child selections.
     */
    public List<Item2> itemsCopy; //資料複本，用來與 items 比對差異
    public List<Item2> fixedItems; //固定項目，不參與重組，自 items 中抽離
    public OnItemClickListener listener;

    public SrchOptAlterAdapter(List<Item2> orgItems, OnItemClickListener listener) {
        this.items = orgItems;
        LOG.debug("data: " + this.items);
        // Cloning must come first: the two extract calls below remove entries from items in place,
        // and the snapshot must keep them. Field initializers such as parentToChildKeys and
        // fixedKeys have already run before this constructor body, so the extract methods see the
        // full key sets.
        this.itemsCopy = copyItems(this.items);
        this.innerItems = extractInnerItems(this.items);
        LOG.debug("inner items: " + this.innerItems.toString());
        this.fixedItems = extractFixedItems(this.items);
        this.listener = listener;
    }

    /**
     * 主項/次項的鍵對應，次項之 id 會放在 parentToChildKeys 的值中，
     * 在 {@link #extractInnerItems} 中會被抽離至 innerItems，再與主項組合成按鈕的文字顯示。
     */
    public String cityKey = "city";//分區
    public String zipcodeKey = "zipcode";//郵遞區號
    public String usecodeKey = "usecode";//物件類別
    public String typecodeKey = "typecode";//型態
    /**
     * Initializers run in textual order, so the key strings above must stay declared before this
     * map or null would be stored. get() gives a parent's child key, and containsValue() tells
     * whether a key is a child.
     */
    public Map<String, String> parentToChildKeys = new TreeMap<String, String>() {{
        put(cityKey, zipcodeKey);
        put(usecodeKey, typecodeKey);
    }};

    /**
     * 不參與重組的固定項目，會從 items 中抽離至 fixedItems。
     */
    public String landmarkKey = "landmark"; //物件周邊設施
    public String areaUrbanKey = "areaUrban"; //都市地區坪數
    public String areaNonUrbanKey = "areaNonUrban"; //非都市地區坪數
    /**
     * Depends on the three key fields above being initialized first, in the same way as
     * parentToChildKeys.
     */
    public List<String> fixedKeys = new ArrayList<String>() {{
        add(landmarkKey);
        add(areaUrbanKey);
        add(areaNonUrbanKey);
    }};

    /**
     * 存於 parentToChildKeys 中的內項，會被抽離於此暫存
     */
    public List<Item2> innerItems;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        //建立元件、佈局
        View view = new ItemView(context);
        // Each row spans the list width; its height follows the ItemView's 40dp button plus
        // margins.
        RecyclerView.LayoutParams defLp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(defLp);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions index the extracted items list, so parents, ordinary rows and nothing else get
        // buttons.
        Item2 item = items.get(position);
        bindItem(holder, position, item);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the same default type, so all rows share the one ItemView layout.
        return super.getItemViewType(position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
            ItemView iv = (ItemView) itemView;
            // The listener is attached once per holder; the item is looked up at click time from
            // the current adapter position, so a recycled holder reports whatever item it now
            // shows.
            iv.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) return;
                    int position = ItemViewHolder.this.getAdapterPosition();
                    // A holder has no position while it is being removed or while adapter changes
                    // are pending; such clicks are dropped.
                    if (position == RecyclerView.NO_POSITION) return;
                    LOG.debug("onClick callback - position: " + position);
                    listener.onItemClick(view, items.get(position));
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Item2 item);
    }

    /**
     * One option row: key identifies it, value is the displayed text, label is the prefix used
     * when the value is 不限, selectedValues holds the picked values and children holds nested
     * items.
     */
    public static class Item2 implements Cloneable {
        public String key; //鍵名
        public Set<String> selectedValues; //勾選項集
        public String value; //顯示文字
        public String label; //標籤
        public List<Item2> children; //次項

        public Item2(String key, Set<String> selectedValues, String value, String label) {
            this(key, selectedValues, value, label, null);
        }

        public Item2(String key, Set<String> selectedValues, String value, String label, List<Item2> children) {
            this.key = key;
            this.selectedValues = selectedValues;
            this.value = value;
            this.label = label;
            this.children = children;
        }

        @Override
        public Object clone() {
            Item2 item;
            try {
                // Object.clone gives a shallow field copy; the strings can stay shared since they
                // are immutable, but the collections are replaced below so edits to the live item
                // never reach the snapshot.
                item = (Item2)super.clone();
            }
            catch(CloneNotSupportedException e) { //不可能發生的錯誤
                item = new Item2(this.key, this.selectedValues, this.value, this.label);
            }

            //針對 collection 欄位作深層複製
            if (this.selectedValues != null) {
                // LinkedHashSet keeps the original iteration order of the picks.
                item.selectedValues = new LinkedHashSet<>(this.selectedValues);
            }

            if (this.children != null) {
                List<Item2> clonedList = new ArrayList<>();
                for(Item2 subItem : this.children) {
                    // Recursion copies children at every depth.
                    Item2 clonedItem = (Item2)subItem.clone();
                    clonedList.add(clonedItem);
                }

                item.children = clonedList;
            }

            return item;
        }

        @Override
        public String toString() {
            // Reflection-based output, used by the debug logs to print all fields of each item.
            return (new ReflectionToStringBuilder(this)).toString();
        }
    }

    public List<Item2> copyItems(List<Item2> items) {
        // The source list must be non-null; each element is cloned, so the result shares no sets
        // or child lists with it.
        List<Item2> dest = new ArrayList<>();
        for(Item2 item : items) {
            Item2 clonedItem = (Item2)item.clone();
            dest.add(clonedItem);
        }
        return dest;
    }

    //按鈕依狀態切換的底色
    public StateListDrawable createItemBackground() {
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setColor(Color.parseColor("#FFF6EB"));
        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setShape(GradientDrawable.RECTANGLE);
        defaultDrawable.setColor(Color.parseColor("#F5F5F5"));

        //設定點選狀態
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the empty default set must
        // be added last; pressed and selected share the highlight drawable.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        stateDrawable.addState(new int[]{}, defaultDrawable); // default
        return stateDrawable;
    }

    public ColorStateList createTextColors() {
        // 定義狀態
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed },  // 按下狀態
                new int[] { android.R.attr.state_selected }, // 選中狀態
                new int[] { }                                // 默認狀態
        };
        // 為每個狀態定義對應的顏色
        int[] colors = new int[] {
                Color.parseColor("#FF7D0A"),//按下狀態
                Color.parseColor("#FF7D0A"),//選中狀態
                Color.parseColor("#666666")//默認狀態
        };
        // 創建 ColorStateList
        return new ColorStateList(states, colors);
    }

    public int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.0, so 5.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public class ItemView extends LinearLayout {
        public Button button;

        public ItemView(Context context) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);

            //左右邊距 16、上下邊距 8
            int horizontalMargin = dpToPx(context, 16f);
            int verticalMargin = dpToPx(context, 8f);

            // The height is fixed, so the button cannot grow with its text.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    dpToPx(context, 40f)); //高度固定為 40
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin,verticalMargin);
            this.button = new Button(context);
            this.button.setLayoutParams(params);
            button.setTextSize(14f);//文字固定為 14
            button.setTextColor(createTextColors()); //依狀態改變文字顏色(值在函式內寫死)
            // With a single line and an end ellipsis, long merged labels from buildLabel are cut
            // off instead of wrapping inside the fixed height.
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setSingleLine(); //單行顯示
            ViewUtils.setBackgroundDrawable(button, createItemBackground()); //建立狀態底色(顏色寫死於函式中)
            this.addView(button);
        }
    }

    /**
     * 收集勾選項集中的選項
     */
    public void collectSelectedValues(Item2 item, Set<String> selectedValues) {
        // A null item, null set or empty set adds nothing; the target set must be non-null.
        if (item == null || item.selectedValues == null || item.selectedValues.isEmpty()) return;
        selectedValues.addAll(item.selectedValues);
    }

    /**
     * 透過 parentToChildKeys 與 innerItems 找出關聯的內項 item
     */
    public Item2 findInnerMatch(Item2 currItem) {
        // A key that is not a parent gives null here, which equals no inner key, so the method
        // returns null for it; inner items need non-null keys.
        String ik = parentToChildKeys.get(currItem.key);
        for (Item2 innerItem : innerItems) {
            if (!innerItem.key.equals(ik)) continue;
            return innerItem;
        }
        return null;
    }

    /**
     * 與複本比對，判斷項目的顯示文字或勾選項集是否有變更
     */
    public boolean isChangedFromPrevious(Context context, Item2 targetItem) {
        //相同就設為 false(不顯示 selected 狀態) 反之，則設為 true(顯示 selected 狀態)
        //針對此按鈕，主要判斷兩個部分
        //1、提示文字
        //2、勾選項集
        for(Item2 item2 : itemsCopy) {
            // The first snapshot entry that passes this key check decides the result; if none
            // passes, the row is treated as unchanged.
            if (item2.key != targetItem.key) continue;

            //提示文字比對，只要跟舊版的不一樣就判斷要替換顯示為「已選」(selected)
            String oldValue = buildLabel(targetItem);
            String newValue = buildLabel(item2);
            if (!oldValue.equals(newValue)) {
                return true;
            }

            Set<String> previous = new LinkedHashSet<>();
            Set<String> current = new LinkedHashSet<>();
            collectSelectedValues(item2, previous);
            collectSelectedValues(targetItem, current);


            /*--------------開始針對內項差異比較---------------------------*/
            String ik = parentToChildKeys.get(targetItem.key);
            if (ik != null) {
                LOG.debug("contains inner");
                LOG.debug("ink: " + ik);
                Set<String> innerPrevious = new LinkedHashSet<>();
                Set<String> innerCurrent = new LinkedHashSet<>();

                Item2 currItem = findInnerItem(ik);
                Item2 prevItem = findItem(ik);

                collectSelectedValues(prevItem, innerPrevious);
                collectSelectedValues(currItem, innerCurrent);


                // Mutual containsAll is set equality regardless of order: {A,B} against {B,A} is
                // unchanged, while {A} against {A,B} is changed.
                if (!innerPrevious.containsAll(innerCurrent) || !innerCurrent.containsAll(innerPrevious)) {
                    return true;
                }
            }

            // The parent's own picks get the same order-free equality test.
            if (!previous.containsAll(current) || !current.containsAll(previous)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public Item2 findInnerItem(String key) {
        // Linear scan, first match wins, null if the key is absent.
        for (Item2 item : innerItems) {
            if (!item.key.equals(key)) continue;
            return item;
        }
        return null;
    }

    public Item2 findItem(String key) {
        // Searches the snapshot rather than items, so extracted child and fixed keys are still
        // found here.
        for (Item2 item : itemsCopy) {
            if (!item.key.equals(key)) continue;
            return item;
        }
        return null;
    }

    //固定項目中符合 isAreaKey 的項目
    public List<Item2> getVisibleFixedItems() {
        List<Item2> area = new ArrayList<>();
        // Keeps, in fixedItems order, only the fixed items whose key passes SrchAdapter.isAreaKey.
        for(Item2 item : fixedItems) {
            if (!SrchAdapter.isAreaKey(item.key)) continue;
            area.add(item);
        }
        return area;
    }

    public Item2 findByKey(List<Item2> items, String key) {
        // Returns the first item with the key, or null; every listed item needs a non-null key.
        for (Item2 item : items) {
            if (!item.key.equals(key)) continue;
            return item;
        }
        return null;
    }

    public String buildLabel(Item2 targetItem) {
        // Without a child, the text is the value itself, or label：value when the value is 不限; the
        // value must be non-null for equals.
        Item2 inner = findInnerMatch(targetItem);
        if (inner == null) {
            String value = targetItem.value;
            return value.equals("不限") ?
                    String.format("%s：%s", targetItem.label, value) : value;
        }

        // A LinkedHashSet collapses equal parent and child values, so when both are 不限 the join
        // below is exactly 不限 and the label-prefixed form is used.
        Set<String> set = new LinkedHashSet<>();
        set.add(targetItem.value);
        set.add(inner.value);

        Set<String> fixedSet = new LinkedHashSet<>();
        for(Item2 fixedItem : getVisibleFixedItems()) {
            fixedSet.add(fixedItem.value);
        }

        String value = StringUtils.join(set, "/");
        if (value.equals("不限")) {
            return String.format("%s：%s", targetItem.label, value);
        }
        // Otherwise the text is parent/child followed by the visible fixed values. For example, P
        // and C with fixed F1 and F2 give P/C/F1/F2, and with no fixed values it is just P/C with
        // no trailing slash.
        return String.format("%s/%s%s%s",
                targetItem.value,//主項
                inner.value,//內項
                fixedSet.isEmpty() ? "" : "/",
                StringUtils.join(fixedSet, "/")
        );
    }

    public void bindItem(RecyclerView.ViewHolder itemView, int position, Item2 item) {
        ItemView itemElements = ((ItemView) itemView.itemView);
        Button button = itemElements.button;
        String buttonText = buildLabel(item);
        // Text is set on every bind because holders are reused across rows.
        button.setText(buttonText);
        Context context = itemElements.getContext();

        boolean isSelected = isChangedFromPrevious(context, item);
        // The selected state drives both the background and text colour lists that ItemView
        // installed.
        if (button.isSelected() != isSelected) {
            button.setSelected(isSelected);
        }
    }

    public void updateItems(List<Item2> items2) {
        // Rows whose key is missing from items2 are reset to no picks and 不限; the others take
        // items2's value and its very same Set instance.
        for(Item2 e : this.items) {
            Item2 targetItem = findByKey(items2, e.key);
            if (targetItem == null) {
                e.selectedValues.clear();
                e.value = "不限";
            }
            else {
                e.selectedValues = targetItem.selectedValues;
                e.value = targetItem.value;
            }
        }

        // Keys not in items are appended, including child and fixed keys removed by earlier
        // extractions, so the two calls below rebuild innerItems and fixedItems from items2.
        for(Item2 item2: items2) {
            Item2 current = findByKey(this.items, item2.key);
            if (current == null) {
                this.items.add(item2);
                LOG.debug(">>> add xxxxx: " + item2);
            }
        }

        // Keys missing from items2 leave these lists without those entries, because each
        // extraction returns a new list.
        this.innerItems = extractInnerItems(this.items);
        this.fixedItems = extractFixedItems(this.items);
        LOG.debug(">>> setAll after: " + this.items);
    }

    /**
     * 抽離內項於結構之外，用來實現混合選項
     * <code>
     *     ██ 城市、郵遞區域
     *     items<Item2> {
     *         [0] city
     *         [1] zipcode
     *         [2] usecode
     *         [3] typecode
     *         ...
     *     }
     *
     *     parentToChildKeys<Map<String, String>> {
     *         cityKey: zipcodeKey
     *         usecodeKey: typecodeKey
     *         ...
     *     }
     *
     *     ▷ 經由 extractInnerItems 之後...
     *
     *     items<Item2> {
     *         [0] city
     *         [1] usecode
     *         ...
     *     }
     *
     *     innerItems<Item2> <-- 將內項抽離出來後的結果
     *     {
     *         [0] zipcode
     *         [1] typecode
     *     }
     * </code>
     */
    public List<Item2> extractInnerItems(List<Item2> items) {
        // With no parent-child map nothing is removed, and an empty list is returned.
        if (this.parentToChildKeys == null || this.parentToChildKeys.isEmpty()) return new ArrayList<>();
        List<Item2> newItems = new ArrayList<>();
        Iterator<Item2> iterator = items.iterator();

        while (iterator.hasNext()) {
            Item2 item = iterator.next();
            if (!this.parentToChildKeys.containsValue(item.key)) continue;

            //has been extracted
            iterator.remove();
            newItems.add(item);
        }

        return newItems;
    }

    /**
     * 將固定項目原樣抽離出來
     *
     * <code>
     *     ██ 物件周邊設施、都市坪數、非都市坪數
     *     items<Item2> {
     *         [0] city
     *         [1] usecode
     *         [2] landmark 被抽離出來
     *         [3] areaUrban 被抽離出來
     *         [4] areaNonUrban 被抽離出來
     *         [5] typecode
     *         ...
     *     }
     *
     *     items^<Item2>
     *     {
     *         [0] city
     *         [1] usecode
     *         [2] typecode
     *         ...
     *     }
     *
     *     fixedItems<Item2> <-- 抽離出的固定項目
     *     {
     *         [0] landmark
     *         [1] areaUrban
     *         [2] areaNonUrban
     *     }
     * </code>
     */
    public List<Item2> extractFixedItems(List<Item2> items) {
        // With no fixed keys nothing is removed, and an empty list is returned.
        if (this.fixedKeys == null || this.fixedKeys.isEmpty()) return new ArrayList<>();
        List<Item2> newItems = new ArrayList<>();
        Iterator<Item2> iterator = items.iterator();

        while (iterator.hasNext()) {
            Item2 item = iterator.next();
            if (!this.fixedKeys.contains(item.key)) continue;

            //has been extracted
            iterator.remove();
            newItems.add(item);
        }

        return newItems;
    }
}
