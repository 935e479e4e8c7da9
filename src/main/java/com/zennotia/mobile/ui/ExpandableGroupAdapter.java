/*
 * Turns a list of groups into the rows of an expandable list: each group becomes a header row of
 * icon, title and arrow built in code, and each of its children becomes a table of buttons, three
 * per row, one per item map. Built views are kept in viewCache by position, and setGroups empties
 * that cache when new data arrives. setSelected names one group and one item index; the header
 * lights up when that group's first child holds a single item, and the matching buttons get the
 * selected styles. The arrow's expanded state lives in its tag, so getGroupView can tell a toggle,
 * animated by animateArrow, from a plain rebind, redrawn by rotateArrow. Button taps go to the
 * ChildClickListener with the group key and the item's "id" value.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 展開多階層表格
 */
public class ExpandableGroupAdapter extends expandable.ExpandableListBase.GroupAdapter {
    public static final Logger LOG = LoggerFactory.getLogger(ExpandableGroupAdapter.class);

    /**
     * Callback for button taps in child tables; buttonKey is the "id" value of the tapped item's
     * map and groupKey is the owning group's key.
     */
    public interface ChildClickListener {
        void onChildClick(View view, String groupKey, String buttonKey);
    }

    /**
     * One header row: key is handed to click callbacks, title is shown as text, and iconName is
     * turned into a drawable resource name when the header view is first built.
     */
    public class GroupItem {
        public String key;
        public String title;
        public String iconName;

        /**
         * Each entry is drawn as its own table of buttons under this group.
         */
        public List<ChildItem> children = new ArrayList<>();

        public void addChild(ChildItem child) {
            children.add(child);
        }

        public List<ChildItem> getChildren() {
            return children;
        }

        public String getKey() {
            return key;
        }

        public void setIconName(String iconName) {
            this.iconName = iconName;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Items for one button table; createChildView reads each map's String "id" for click callbacks
     * and its String "tit" as the button label.
     */
    public class ChildItem {

        public List<Map<String, Object>> items = new ArrayList<>();

        public void addItem(Map<String, Object> row) {
            items.add(row);
        }

        public List<Map<String, Object>> getItems() {
            return items;
        }
    }

    /**
     * Kept in the header view's tag; iconResId is resolved once at build time, so a cached header
     * keeps that icon until setGroups clears the cache.
     */
    public class GroupViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public int iconResId;
        public ImageView arrowView;
    }

    public class ChildViewHolder {
        /**
         * Buttons in item order, so index i matches items.get(i) when labels are set.
         */
        public List<Button> buttons = new ArrayList<>();
    }

    public Context context;
    public List<GroupItem> groups;
    public ChildClickListener listener;

    /**
     * Headers are keyed by group position ("3") and tables by "group/child" ("3/0"), so the two
     * kinds never share a key; positions, not data, identify entries.
     */
    public Map<String, View> viewCache = new ConcurrentHashMap<>();

    /**
     * Both stay null until setSelected, and while null nothing is drawn as selected. selectedChild
     * is an item index inside a child table, not a child position.
     */
    public Integer selectedGroup;
    public Integer selectedChild;

    public ExpandableGroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * Cached headers are matched only by position, so without clearing they would keep icons
     * resolved for the old data.
     */
    public void setGroups(List<GroupItem> groups) {
        this.groups = groups;
        viewCache.clear();
    }

    /**
     * The listener is read at click time, so it may be set after the views exist.
     */
    public void setOnChildClickListener(ChildClickListener listener) {
        this.listener = listener;
    }

    public void setSelected(int groupIndex, int childIndex) {
        this.selectedGroup = groupIndex;
        this.selectedChild = childIndex;
    }

    // 返回子項目的ID（這裡返回子項目在其組別中的位置）
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // --- 子節點方法 ---
    /**
     * 指向群組中下屬子項目的數量。
     */
    @Override
    public int getChildItemCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    /**
     * 指向群組中，指定索引位置的子項目。
     */
    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    // --- 群組方法 ---
    /**
     * 群組數量。
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * 指向指定索引位置的群組。
     */
    @Override
    public GroupItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    // 返回群組的ID（這裡返回群組在列表中的位置）
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // 返回指定群組位置的視圖
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;

        GroupItem group = getGroup(groupPosition);

        // Headers are cached per position, so a position always gets the same view instance
        // whatever convertView holds.
        String cacheKey = String.format("%s", groupPosition);
        View view = viewCache.get(cacheKey);

        // The first request for a position builds the whole row and stores it; later requests only
        // rebind title, icon, arrow and colors.
        if (view == null) {
            // 創建一個 LinearLayout 用於承載圖標、文本和箭頭
            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(64F)
            );
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setPadding(dpToPx(16F), 0, dpToPx(16F), 0);
            view = linearLayout;

            // 圖標（左側）
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,  // 圖標寬度
                    LinearLayout.LayoutParams.WRAP_CONTENT   // 圖標高度
            );
            iconParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            ImageView icon = new ImageView(context);
            icon.setLayoutParams(iconParams);
            linearLayout.addView(icon);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0,  // 使用 0 作為寬度，讓 weight 決定實際寬度
                    LinearLayout.LayoutParams.WRAP_CONTENT  // 文字高度
            );
            titleParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            titleParams.weight = 1;

            // 文字
            TextView titleText = new TextView(context);
            titleText.setLayoutParams(titleParams);
            titleText.setTextSize(16);
            titleText.setTextColor(Color.parseColor("#333333"));
            titleText.setPadding(dpToPx(16F), 0, 0, 0);
            titleText.setGravity(android.view.Gravity.CENTER_VERTICAL);
            titleText.setSingleLine(true);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            linearLayout.addView(titleText);

            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,  // 箭頭寬度
                    LinearLayout.LayoutParams.WRAP_CONTENT   // 箭頭高度
            );
            arrowParams.gravity = android.view.Gravity.CENTER_VERTICAL;
            ImageView arrow = new ImageView(context);
            arrow.setLayoutParams(arrowParams);
            arrow.setImageResource(2131231411);
            linearLayout.addView(arrow);

            viewHolder = new GroupViewHolder();
            viewHolder.titleView = titleText;
            viewHolder.iconView = icon;
            // Looks up a drawable named after group.iconName; getIdentifier returns 0 when no such
            // resource exists.
            viewHolder.iconResId =  context.getResources().getIdentifier(
                    String.format("drawable/%s", group.iconName), null,
                            context.getPackageName()
            );
            viewHolder.arrowView = arrow;

            // Sets the arrow's tag to the current state, which the Boolean cast further down
            // depends on.
            rotateArrow(arrow, isExpanded);

            view.setTag(viewHolder);
            viewCache.put(cacheKey, view);
        } else {
            viewHolder = (GroupViewHolder) view.getTag();
        }

        viewHolder.titleView.setText(group.title);
        viewHolder.iconView.setImageResource(viewHolder.iconResId);

        // A tag equal to isExpanded means what is drawn already matches the list, so the arrow is
        // just redrawn; a different tag means the group was toggled since the last bind, so the
        // turn is animated.
        if ((Boolean) viewHolder.arrowView.getTag() == isExpanded) {
            // 狀態未改變，直接更新圖示
            rotateArrow(viewHolder.arrowView, isExpanded);
        } else {
            // 狀態已改變，使用動畫
            animateArrow(
                    viewHolder.arrowView, isExpanded, groupPosition, (ExpandableListView) parent);
        }

        // The header is highlighted only when its group is selected and that group's first child
        // holds exactly one item; the early return keeps those colors.
        if (selectedGroup != null && groupPosition == selectedGroup) {
            ChildItem child = getChild(groupPosition, 0);
            boolean isSingleItem = child.items.size() == 1;
            if (isSingleItem) {
                view.setBackgroundColor(Color.parseColor("#fff6e2"));
                viewHolder.titleView.setTextColor(Color.parseColor("#ff8a00"));
                return view;
            }
        }

        // Reset on every other bind because the same cached view may have been highlighted before.
        view.setBackgroundColor(Color.WHITE);
        viewHolder.titleView.setTextColor(Color.parseColor("#333333"));

        return view;
    }

    // 表示每個項目有唯一的ID
    @Override
    public boolean hasStableIds() {
        return true;
    }

    // 返回子項目的視圖
    @Override
    public View createChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Unlike headers, the table is rebuilt on every call and then replaces the cached entry,
        // so selection changes always show.
        String cacheKey = String.format("%s/%s", groupPosition, childPosition);
        ChildItem childList = getChild(groupPosition, childPosition);
        View view = viewCache.get(cacheKey);

        ChildViewHolder viewHolder = new ChildViewHolder();

        TableLayout tableLayout = new TableLayout(context);
        AbsListView.LayoutParams tableLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT
        );
        tableLayout.setLayoutParams(tableLayoutParams);
        tableLayout.setPadding(dpToPx(16F), dpToPx(4F), dpToPx(16F), dpToPx(4F));
        tableLayout.setStretchAllColumns(true);
        ViewFactory.setBackgroundByIndex(tableLayout, 0);
        view = tableLayout;

        int margin = dpToPx(8F);
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );

        TableRow.LayoutParams tableCellParams = new TableRow.LayoutParams(
                0,  // 使用 0 作為寬度，讓 weight 決定實際寬度
                TableRow.LayoutParams.WRAP_CONTENT      // 按鈕高度
        );
        tableCellParams.weight = 1;
        tableCellParams.setMargins(0, margin, 0, margin);

        LinearLayout.LayoutParams linearLayoutParams = ViewFactory.createLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        GroupItem group = getGroup(groupPosition);
        String groupKey = group.key;

        TableRow tableRow = null;
        // Item index decides both the row (index / 3) and the column (index % 3); for 7 items,
        // rows hold indexes 0–2, 3–5 and 6.
        for (int index = 0; index < childList.items.size(); index++) {
            Map<String, Object> map = childList.items.get(index);
            String id = (String) map.get("id");

            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams m = childLayoutParams(index, 3, childList.items.size());
            linearLayout.setLayoutParams(m);
            linearLayout.setGravity(android.view.Gravity.CENTER);

            ViewFactory.setBackgroundByIndex(linearLayout, 4);

            Button button = new Button(context);
            button.setLayoutParams(linearLayoutParams);

            // Matching uses the item index plus the group position, so with selectedChild 1 the
            // second button of every child in the selected group is styled as selected.
            if (selectedChild != null && selectedChild == index && groupPosition == selectedGroup) {
                ViewFactory.applyBackground(button, selectedButtonBackground());
                button.setTextColor(selectedTextColors());
            } else {
                ViewFactory.applyBackground(button, normalButtonBackground());
                button.setTextColor(normalTextColors());
            }

            button.setTextSize(14);
            button.setMinHeight(dpToPx(44f));
            button.setPadding(0, 0, 0, 0);

            ViewFactory.setBackgroundByIndex(button, 3);

            // 每 3 個按鈕開一列
            if (index % 3 == 0) {
                tableRow = new TableRow(context);
                tableRow.setLayoutParams(tableRowParams);
                tableRow.setWeightSum(3);
                tableRow.setPadding(margin, 0, margin, 0);
                tableLayout.addView(tableRow);

                // Rows starting at index 0, 6, 12 get background 1 and rows starting at 3, 9, 15
                // get 2, so rows alternate.
                ViewFactory.setBackgroundByIndex(
                        tableRow,
                        index % (3 * 2) == 0 ? 1 : 2
                );
            }

            linearLayout.addView(button);
            tableRow.addView(linearLayout);
            viewHolder.buttons.add(button);

            // Each button reports its own item's "id" together with the group key captured for
            // this table.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null)
                        return;

                    listener.onChildClick(v, groupKey, id);
                }
            });
        }

        view.setTag(viewHolder);
        viewCache.remove(cacheKey);
        viewCache.put(cacheKey, view);

        int buttonCount = viewHolder.buttons.size();

        // Labels come from each item's "tit" value; the loop stops at the shorter of the two
        // lists, which are equal here because one button is made per item.
        for (int i = 0; i < buttonCount; i++) {
            if (i >= childList.items.size())
                break;

            viewHolder.buttons.get(i).setText((String) childList.items.get(i).get("tit"));
        }

        return view;
    }

    // 是否可選擇
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Outline style for unselected buttons: transparent fill, 3px grey border and 15px corners,
     * switching to the light fill while pressed.
     */
    public StateListDrawable normalButtonBackground() {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(3, Color.parseColor("#C8C8C8"));
        int radius = 15;
        normal.setCornerRadius(radius);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setColor(Color.parseColor("#fff6e2"));
        pressed.setStroke(3, Color.parseColor("#fff6e2"));
        pressed.setCornerRadius(radius);

        StateListDrawable ret = new StateListDrawable();
        // StateListDrawable takes the first matching state set, so the pressed entry must come
        // before the empty set, which matches every state.
        ret.addState(new int[] {android.R.attr.state_pressed}, pressed);
        ret.addState(new int[] {}, normal);

        return ret;
    }

    /**
     * The inverse of normalButtonBackground: light fill by default and the grey outline while
     * pressed, so a pressed selected button looks like an unselected one.
     */
    public StateListDrawable selectedButtonBackground() {
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(3, Color.parseColor("#C8C8C8"));
        int radius = 15;
        normal.setCornerRadius(radius);

        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setColor(Color.parseColor("#fff6e2"));
        pressed.setStroke(3, Color.parseColor("#fff6e2"));
        pressed.setCornerRadius(radius);

        StateListDrawable ret = new StateListDrawable();
        ret.addState(new int[] {android.R.attr.state_pressed}, normal);
        ret.addState(new int[] {}, pressed);

        return ret;
    }

    /**
     * Grey text that turns orange when pressed or focused; as with the drawables, ColorStateList
     * takes the first match, so the empty state stays last.
     */
    public ColorStateList normalTextColors() {
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_pressed}, // 按下狀態
                new int[]{android.R.attr.state_focused}, // 聚焦狀態
                new int[]{},                             // 正常狀態
        };

        int[] colors = new int[]{
                Color.parseColor("#ff8a00"), // 按下時的顏色
                Color.parseColor("#ff8a00"), // 聚焦時的顏色
                Color.parseColor("#666666")  // 正常時的顏色
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Orange text for the selected button, grey only while pressed, matching
     * selectedButtonBackground.
     */
    public ColorStateList selectedTextColors() {
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_pressed}, // 按下狀態
                new int[]{android.R.attr.state_focused}, // 聚焦狀態
                new int[]{},                             // 正常狀態
        };

        int[] colors = new int[]{
                Color.parseColor("#666666"), // 按下時的顏色
                Color.parseColor("#ff8a00"), // 聚焦時的顏色
                Color.parseColor("#ff8a00")  // 正常時的顏色
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Scales by display density and rounds half up: 4dp at density 2.625 gives 10.5 + 0.5 = 11.0,
     * so 11 px.
     */
    public int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Plays a 333 ms turn from the arrow's previous orientation to the new one unless an earlier
     * turn is still running; the end listener then sets the static matrix to the list's real
     * state.
     */
    public void animateArrow(ImageView arrowView, boolean isExpanded, int groupPosition, ExpandableListView listView) {
        // The view rotation runs on top of the old-state matrix set below: expanding goes from
        // 180+360 to 180+180, ending upright at 0°, and collapsing goes from 0+360 to 0+540,
        // ending at 180°.
        int to = !isExpanded ? 540 : 180;
        Animation animation = new RotateAnimation(360, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(333);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reading isGroupExpanded only at the end lets the final arrow match the list even
                // if the group was toggled again during the turn.
                arrowView.clearAnimation();
                listView.isGroupExpanded(groupPosition);
                rotateArrow(arrowView, listView.isGroupExpanded(groupPosition));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // An unfinished turn is left running and this call returns without touching the matrix or
        // tag; that turn's end listener still settles the final orientation.
        if (arrowView.getAnimation() != null) {
            if (!arrowView.getAnimation().hasEnded()) {
                LOG.debug("animation is running, drop");
                return;
            }
        }

        // Puts the matrix and tag back to the old state so the animation starts from what was
        // drawn.
        rotateArrow(arrowView, !isExpanded);

        arrowView.startAnimation(animation);
    }

    /**
     * Cells get 4dp margins all round, with none on the outer side of the first and last columns,
     * so the grid lines up with the row padding.
     */
    public android.widget.TableRow.LayoutParams childLayoutParams(int index, int columns, int length) {
        android.widget.TableRow.LayoutParams layoutParams = new android.widget.TableRow.LayoutParams(
                0,
                android.widget.TableRow.LayoutParams.WRAP_CONTENT
        );

        layoutParams.weight = 1;
        layoutParams.leftMargin = layoutParams.rightMargin = dpToPx(4F);
        layoutParams.topMargin = layoutParams.bottomMargin = dpToPx(4F);

        if (index % columns == 0) {
            layoutParams.leftMargin = 0;
        } else if (index % columns == columns - 1) {
            layoutParams.rightMargin = 0;
        }

        // 最後一列未填滿時，加大右邊界
        if (index == length - 1) {
            int remainder = (index + 1) % columns;
            if (remainder == 1) {
                layoutParams.rightMargin = dpToPx(4F) << 2;
            } else if (remainder != 0) {
                layoutParams.rightMargin = dpToPx(4F) << 1;
            }
        }

        return layoutParams;
    }

    /**
     * Draws the arrow upright when expanded and turned 180° when collapsed, rotating around the
     * center of its measured size, and records the state in the tag for getGroupView.
     */
    public void rotateArrow(ImageView arrowView, boolean isExpanded) {
        Matrix matrix = new Matrix();

        // Measuring first gives a size even before layout, so the pivot is correct on a freshly
        // built arrow.
        arrowView.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
        matrix.postRotate(isExpanded ? 0F : 180F, arrowView.getMeasuredWidth() >> 1, arrowView.getMeasuredHeight() >> 1);
        // The image matrix only takes effect with the MATRIX scale type.
        arrowView.setScaleType(ImageView.ScaleType.MATRIX);
        arrowView.setImageMatrix(matrix);

        arrowView.setTag(isExpanded);
    }
}
