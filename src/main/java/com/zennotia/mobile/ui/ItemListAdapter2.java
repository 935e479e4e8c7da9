/*
 * Groups housing items into expandable date sections of a FlexibleAdapter list, with each row
 * bound into an ItemCardView. Search results and subscription batches come in through the two add
 * methods, which share the dateGroups map to find or create the header for each date string. A
 * brand-new header is appended at the end together with the sub-items it already holds, while an
 * item for a known header is inserted under it and the header is rebound so its count refreshes.
 * Display flags such as compact mode, max price, recommended wording and visit status are read
 * when headers and rows are created or bound, so set them before data is shown or refresh
 * afterwards.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.SubscribeConditionModels;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import app.browser.ViewUtils;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.ExpandableViewHolder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemListAdapter2 extends FlexibleAdapter {
    
    public static final Logger LOG = LoggerFactory.getLogger(ItemListAdapter2.class);
    /**
     * Shared by every adapter instance; each ItemViewItem draws its itemId from here, so two rows
     * for the same item hid are still distinct, unequal objects to the adapter.
     */
    public static final AtomicInteger idGenerator = new AtomicInteger();
    
    
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    
    /**
     * Date string to header, the lookup used by both add methods; items with the same date string
     * always land under one header, and clear() empties it.
     */
    public Map<String, DateHeaderItem> dateGroups = new ConcurrentHashMap<>();
    
    
    public interface ItemClickListener {
        void onItemClick(Item item);
    }
    
    
    public ItemClickListener itemClickListener;
    
    public boolean showMaxPrice;
    public boolean hasRecommended;
    public boolean isCompact;
    public boolean statusEnabled = true;
    
    
    /**
     * The third argument is FlexibleAdapter's stable-ids flag; the listener may be null, and
     * clicks are then ignored.
     */
    public ItemListAdapter2(List<DateHeaderItem> data, Object adapterSpec, /*nullable*/ItemClickListener listener) {
        super(data, adapterSpec, true);
        
        itemClickListener = listener;
        
        initImageLoader();
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 6dp at density 2.75 gives 16.5
     * + 0.5 = 17.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * Null or empty input gives ""; otherwise each pattern is tried in order and the first lenient
     * parse is reprinted down to minutes. DateFormat.parse ignores trailing text, so an input with
     * milliseconds is already taken by a pattern without them.
     */
    public static String formatDateTime(String input) {
        if (StringUtils.isEmpty(input))
            return "";
        
        input = input.trim();
        
        final String[] INPUT_FORMATS = new String[] {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS"
        };
        
        for (String inputFormat: INPUT_FORMATS) {
            try {
                DateFormat df = new SimpleDateFormat(inputFormat, Locale.TAIWAN);
                df.setLenient(true);
                
                Date userDate = df.parse(input);
                if (userDate != null)
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN).format(userDate);
            }
            catch (ParseException e) {
            }
        }
        
        // unparsable: drop trailing seconds if present
        int idx = input.lastIndexOf(':');
        // Fallback only trims when exactly two characters follow the last colon: "12:30:45" has
        // its last colon at index 5 and length 8, 8 - 5 = 3, so it returns "12:30".
        if (idx > 0 && input.length() - idx == 3)
            return input.substring(0, idx);
        
        return input;
    }
    
    /**
     * Each result's date string is the grouping key, and every item is skipped if its hid is
     * already in the list or under that date's header. The header's condition list comes from
     * whichever result first creates the date group; later results for the same date do not change
     * it. Returns how many rows were added.
     */
    public int addSearchResults(List<ItemSearchResult> results) {
        List<DateHeaderItem> newGroups = new ArrayList<>();
        int added = 0;
        
        for (int i = 0; i < results.size(); i++) {
            ItemSearchResult result = results.get(i);
            List<Item> items = result.getItems();
            
            for (int j = 0; j < items.size(); j++) {
                Item item = items.get(j);
                Long itemHid = item.getHid();

                String itemDate = result.getDate();
                DateHeaderItem headerItem = dateGroups.get(itemDate);
                
                // The header's own sub-items are checked too because children of a collapsed
                // header are not among the adapter's current items.
                if (containsItem(headerItem, itemHid))
                    continue;
                
                ItemViewItem viewItem = new ItemViewItem(itemHid, item, headerItem);
                // A new header is only collected here; its sub-items travel inside it when the
                // whole batch of new headers is inserted after the loop.
                if (headerItem == null) {
                    dateGroups.put(itemDate,
                        headerItem = new DateHeaderItem(itemDate, result.getCondition())
                    );
                    
                    newGroups.add(headerItem);
                    headerItem.addItem(viewItem);
                    getGlobalPositionOf(headerItem);
                }
                else {
                    headerItem.addItem(viewItem);
                    // If the header is not in the adapter, only the model gains the sub-item; when
                    // it is, updateItem rebinds the header so its count label shows the new total.
                    int headerIdx = getGlobalPositionOf(headerItem);
                    
                    if (headerIdx > -1) {
                        addSubItem(headerIdx, headerItem.getSubItemPosition(viewItem), viewItem);
                        updateItem(headerItem);
                    }
                }

                ++added;
            }
        }

        if (added == 0) {
            LOG.debug("there is new item, drop");
        }
        else {
            // New headers go after every existing row in one insertion, ordered by the first
            // appearance of each date in the input.
            if (!newGroups.isEmpty()) {
                addItems(getItemCount(), newGroups);
            }
        }
        
        return added;
    }
    
    /**
     * Same grouping as addSearchResults but keyed by each batch's pushedAt, with null turned into
     * "" so all undated batches share one header. Null batches, entry lists, entries, items and
     * hids are skipped, and the headers get an empty condition list, so their rows show no
     * condition line. Null or empty input returns 0.
     */
    public int addSubscribeBatches(List<SubscribeConditionModels.ItemBatch> batches) {
        if (batches == null || batches.isEmpty()) {
            return 0;
        }

        List<DateHeaderItem> newGroups = new ArrayList<>();
        int added = 0;

        for (int i = 0; i < batches.size(); i++) {
            SubscribeConditionModels.ItemBatch batch = batches.get(i);
            if (batch == null) {
                continue;
            }

            String batchDate = StringUtils.defaultString(batch.getPushedAt());
            List<SubscribeConditionModels.NotifyEntry> entries = batch.getItemList();
            if (entries == null) {
                continue;
            }

            for (int j = 0; j < entries.size(); j++) {
                SubscribeConditionModels.NotifyEntry entry = entries.get(j);
                if (entry == null) {
                    continue;
                }

                Item item = entry.getItem();
                if (item == null || item.getHid() == null) {
                    continue;
                }

                Long itemHid = item.getHid();
                DateHeaderItem headerItem = dateGroups.get(batchDate);

                if (containsItem(headerItem, itemHid)) {
                    continue;
                }

                ItemViewItem viewItem = new ItemViewItem(itemHid, item, headerItem);

                if (headerItem == null) {
                    dateGroups.put(batchDate,
                        headerItem = new DateHeaderItem(batchDate, Collections.emptyList())
                    );

                    newGroups.add(headerItem);
                    headerItem.addItem(viewItem);
                }
                else {
                    headerItem.addItem(viewItem);
                    int headerIdx = getGlobalPositionOf(headerItem);

                    if (headerIdx > -1) {
                        addSubItem(headerIdx, headerItem.getSubItemPosition(viewItem), viewItem);
                        updateItem(headerItem);
                    }
                }

                ++added;
            }
        }

        if (added == 0) {
            LOG.debug("there is new item, drop");
        }
        else {
            if (!newGroups.isEmpty()) {
                addItems(getItemCount(), newGroups);
            }
        }

        return added;
    }

    /**
     * Compares hids with Long.equals, first across the visible current items, then across the
     * given header's sub-items; a null header limits the check to the visible items.
     */
    public boolean containsItem(/*nullable*/DateHeaderItem headerItem, Long itemHid) {
        for (Object item : getCurrentItems()) {
            if (item instanceof ItemViewItem &&
                    ((ItemViewItem)item).item.getHid().equals(itemHid)) {
                return true;
            }
        }
        if (headerItem == null)
            return false;
        
        for (Object item: headerItem.getSubItems()) {
            if (item instanceof ItemViewItem &&
                    ((ItemViewItem)item).item.getHid().equals(itemHid)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Takes the ImageLoader singleton and builds options that cache in memory and on disk and
     * decode at an integer sample size.
     */
    public void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheOnDisk(true)
            .build();
    }
    
    /**
     * Builds a request from LoadingSpinnerFactory for the view's context and loads the URL
     * straight into that image view.
     */
    public void loadCover(String url, ImageView thumbnail) {
        LoadingSpinnerFactory.createSpinnerRequest(thumbnail.getContext())
            .load(url)
            .into(thumbnail);
    }
    
    /**
     * Only the first visible row with a matching hid gets the visit time; children of collapsed
     * headers are not searched. The whole list is refreshed once, and nothing is refreshed when no
     * row matches.
     */
    public void markVisited(long itemHid, String date) {
        boolean notify = false;
        for (Object i: getCurrentItems()) {
            if (!(i instanceof ItemViewItem))
                continue;
            
            Item item = ((ItemViewItem)i).item;
            if (item.getHid().longValue() == itemHid) {
                item.setIsVisitedAt(date);
                notify = true;
                break;
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }
    
    
    /**
     * Read when rows are bound and when tag backgrounds are chosen, so rows already shown change
     * only after they are rebound.
     */
    public void enableMaxPrice() {
        this.showMaxPrice = true;
    }
    
    
    public void enableRecommended() {
        this.hasRecommended = true;
    }
    
    
    /**
     * Header views read this when they are created, to pick the dot, and on every bind; rows read
     * it when choosing the tag background.
     */
    public void setCompact(boolean isCompact) {
        this.isCompact = isCompact;
    }
    
    
    /**
     * Rows show the item's visited-status label (the time it was last opened) unless disabled: the
     * lists that mark an item visited on return from its detail (IntelActivity's and
     * SubscribeConditionItemListActivity's) show it.
     */
    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }
    
    
    /**
     * Dropping the groups as well makes later adds create fresh headers instead of reusing ones
     * that are no longer in the list, whose old sub-items would make containsItem skip items.
     */
    @Override
    public void clear() {
        super.clear();
        
        dateGroups.clear();
    }
    
    
    
    /**
     * A horizontal bar: the label, with a dot drawn at its start, takes the free width, and the
     * arrow icon sits at the right.
     */
    public static class HeaderView extends LinearLayout {
        
        public TextView label;
        public ImageView icon;
        
        /**
         * Both dots are built on first use, sized with that first context's density, and then
         * shared by all header views.
         */
        public static Bitmap orangeDot;
        public static Bitmap grayDot;
        
        public static Bitmap getOrangeDot(Context context) {
            if (orangeDot == null) {
                orangeDot = createDot(context, Color.parseColor("#ffd7a7"));
            }
            return orangeDot;
        }
        
        public static Bitmap getGrayDot(Context context) {
            if (grayDot == null) {
                grayDot = createDot(context, Color.parseColor("#D9D9D9"));
            }
            return grayDot;
        }
        
        public static Bitmap createDot(Context context, int color) {
            // A 6dp square with a circle of half its width: a 17px square gives radius 17 >> 1 =
            // 8, centered at (8, 8).
            int pixels = dpToPx(context, 6);
            Bitmap dot = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(dot);
            
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            
            int radius = pixels >> 1;
            canvas.drawCircle(radius, radius, radius,  paint);
            
            return dot;
        }
        
        public HeaderView(Context context, boolean isCompact) {
            super(context);
            buildLayout(isCompact);
        }
        
        public void buildLayout(boolean isCompact) {
            Context context = getContext();
            
            setOrientation(HORIZONTAL);
            setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
            setBackgroundColor(Color.parseColor("#919191"));
            
            // Zero width with weight 1 makes the label fill whatever width the icon leaves.
            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            lp.gravity = Gravity.CENTER_VERTICAL;
            
            TextView tv = label = new TextView(context);
            
            // Compact lists get the gray dot and all others the orange one, fixed when the view is
            // created.
            Bitmap dot = isCompact
                ? getGrayDot(context)
                : getOrangeDot(context);
            
            tv.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(context.getResources(), dot),
                null, null, null);
            tv.setCompoundDrawablePadding(dpToPx(context, 10));
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(12);
            
            addView(tv);
            
            //icon
            lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            ImageView imageView = icon = new ImageView(context);
            imageView.setLayoutParams(lp);
            imageView.setImageResource(2131231454);
            addView(icon);
        }
    }
    
    public static class HeaderViewHolder extends ExpandableViewHolder {
        
        public HeaderView headerView;
        
        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            // The true argument is FlexibleAdapter's sticky-header flag for this holder.
            super(view, adapter, true);
            headerView = (HeaderView) view;
        }
        
        /**
         * Static accessor that lets the animation listener below reach the protected mAdapter
         * field.
         */
        public static FlexibleAdapter getAdapter(HeaderViewHolder vh) {
            return vh.mAdapter;
        }
        
        @Override
        public void toggleExpansion() {
            // The base call toggles the header first, so isExpanded already reports the new state
            // when the arrow turns.
            super.toggleExpansion();
            
            int pos = getFlexibleAdapterPosition();
            rotateArrow(headerView.icon, mAdapter.isExpanded(pos));
        }
        
        /**
         * The view turns half a circle, from 360 to 180 degrees when expanding and from 360 to 540
         * when collapsing. Before it starts, the image matrix is set to the opposite resting pose,
         * so the view's end angle plus that matrix equals the final pose; when the animation ends,
         * the view rotation is cleared and the matrix is set from the adapter's current state, so
         * nothing visibly jumps.
         */
        public void rotateArrow(final ImageView iv, boolean toRight) {
            final int offset = toRight ? 180 : 540;
            Animation rotate = new RotateAnimation(360, offset,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(333);
            rotate.setFillAfter(true);
            rotate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    iv.clearAnimation();
                    setArrowRotation(iv, getAdapter(HeaderViewHolder.this).isExpanded(getAdapterPosition()));
                }
            });
            setArrowRotation(iv, !toRight);
            
            iv.startAnimation(rotate);
        }
        
        /**
         * measure(0, 0) gets the image's unconstrained size before layout so the pivot is its
         * center; true leaves the image unturned and false turns it 180 degrees. The MATRIX scale
         * type is needed for the matrix to apply.
         */
        public void setArrowRotation(ImageView arrow, boolean onRight) {
            Matrix mat = new Matrix();
            
            arrow.measure(0, 0);
            mat.postRotate(onRight ? 0 : 180,
                arrow.getMeasuredWidth() >> 1,
                arrow.getMeasuredHeight() >> 1
            );

            arrow.setScaleType(ImageView.ScaleType.MATRIX);
            arrow.setImageMatrix(mat);
        }
    }
    
    /**
     * Equality and hash come only from the date string's hash, so two headers built for the same
     * date are equal; every header starts collapsed.
     */
    public class DateHeaderItem extends AbstractExpandableHeaderItem<HeaderViewHolder, ItemViewItem> {

        public Integer dateHash;
        public String date;
        public List<String> conditions;
        
        public DateHeaderItem(String date, List<String> conditions) {
            this.dateHash = new HashCodeBuilder()
                .append(date)
                .toHashCode();
            
            this.date = date;
            this.conditions = conditions;
            this.setExpanded(false);
        }
        
        @Override
        public int getLayoutRes() {
            return 2131558804;
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DateHeaderItem &&
                dateHash.equals(((DateHeaderItem)obj).dateHash);
        }
        
        @Override
        public int hashCode() {
            return dateHash.intValue();
        }
        
        @Override
        public HeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            Context context = view.getContext();
            
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, 
                dpToPx(context, 40)
            );
            
            // The adapter's current isCompact is baked into each header view when it is created.
            HeaderView headerView = new HeaderView(context, isCompact);
            headerView.setLayoutParams(lp);
            return new HeaderViewHolder(headerView, adapter);
        }
        
        /**
         * Conditions are joined with single spaces; the empty list of subscription headers yields
         * "", which suppresses the row condition line.
         */
        public String getConditionText() {
            return StringUtils.join(conditions, " ");
        }
        
        /**
         * Claims the item only if it has no header yet, then appends it to this header's sub-item
         * list.
         */
        public AbstractExpandableItem addItem(ItemViewItem model) {
            if (model.getHeader() == null) {
                model.setHeader(this);
            }
            
            return super.addSubItem(model);
        }
        
        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, HeaderViewHolder holder, int position, List<Object> payloads) {
            // Compact mode shows only the date reformatted by formatDateTime; otherwise the raw
            // date is shown with the sub-item count, worded by hasRecommended. The arrow matrix is
            // set from the expansion state each time because a recycled holder keeps the pose of
            // its last header.
            if (isCompact) {
                holder.headerView.label.setText(formatDateTime(date));
            }
            else {
                String fmt = hasRecommended ? "%s 共有%d筆推薦物件" : "%s 新增%d筆";
                holder.headerView.label.setText(String.format(fmt, date, getSubItemsCount()));
            }
            holder.setArrowRotation(holder.headerView.icon, adapter.isExpanded(position));
        }
        
    }
    
    
    public class ItemViewHolder extends ExpandableViewHolder {
        
        public TextView titleView, thumbnail;
        
        /**
         * Clicks map the holder's current adapter position back to its row; any exception during
         * that lookup or in the listener is logged at warn level and not rethrown.
         */
        public ItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            
            view.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    ItemViewHolder ivh = ItemViewHolder.this;
                    ItemListAdapter2 outerAdapter = ivh.getOuterAdapter();
                    if (outerAdapter.itemClickListener != null) {
                        try {
                            ItemViewItem viewItem = (ItemViewItem)
                                outerAdapter.getItem(ivh.getAdapterPosition());
                            outerAdapter.itemClickListener.onItemClick(viewItem.item);
                        }
                        catch (Exception e) {
                            LOG.warn(e.getMessage());
                        }
                    }
                }
            });
        }
        
        @Override
        public float getActivationElevation() {
            // A row lifts by 4dp while it is activated.
            return ViewUtils.dpToPx(itemView.getContext(), 4);
        }
        
        final ItemListAdapter2 getOuterAdapter() {
            return ItemListAdapter2.this;
        }
    }
    
    
    public class ItemViewItem extends AbstractFlexibleItem<ItemViewHolder>
        implements ISectionable<ItemViewHolder, DateHeaderItem> {

        /**
         * Identity is this per-instance id, not the item hid, so duplicate items are kept out by
         * containsItem rather than by equals.
         */
        public Integer itemId = idGenerator.getAndIncrement();
        public DateHeaderItem header;
        
        public Item item;
        
        public ItemViewItem(Long hid) {}
        
        public ItemViewItem(Long hid, Item item, DateHeaderItem header) {
            this(hid);
            this.item = item;
            this.header = header;
        }
        
        @Override
        public void setHeader(DateHeaderItem header) {
            this.header = header;
        }
        
        @Override
        public DateHeaderItem getHeader() {
            return header;
        }
        
        @Override
        public int getLayoutRes() {
            return 2131558805;
        }
        
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ItemViewItem &&
                this.itemId.equals(((ItemViewItem)obj).itemId);
        }
        
        @Override
        public int hashCode() {
            return this.itemId;
        }
        
        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ItemViewHolder vh, 
            int position, List<Object> payloads) {
            
            // The cast holds because createViewHolder always builds an ItemCardView.
            ItemCardView view = (ItemCardView)vh.itemView;
            
            view.setHanme(item.getHname());
            view.setSquareFeet(item.getTotalSize());
            view.setPattern(item.getLayout());
            view.setPrice(item.getPrice());
            view.setAddr(item.getAddress());
            view.setType(item.getUsecodeName());
            view.setCommunity(item.getCommunityRealName());
            // The visit time is shown only while statusEnabled is set; otherwise null is passed.
            view.setSeen(statusEnabled ? item.getIsVisitedAt() : null);
        
            // The header is never null here, since rows get their header when created or through
            // addItem. The condition line appears only on the first row under a header, and only
            // when the joined text is not empty.
            final String cond = getHeader().getConditionText();
            view.setCond(isFirstInSection(adapter, position) && !StringUtils.isEmpty(cond)
                ? String.format("根據您最近的搜尋條件 %s", cond)
                : null
            );
            
            if (showMaxPrice) {
                String maxPrice = item.getMaxprice();
                view.setMaxPrice(maxPrice);
            }
            
            // An empty cover clears the image so a recycled card does not keep the previous row's
            // picture.
            String cover = item.getCover();
            if (!StringUtils.isEmpty(cover)) {
                loadCover(cover, view.coverImage);
            }
            else {
                view.coverImage.setImageDrawable(null);
            }
            
            view.tagView.setBackgroundResource(
                getBackgroundRes());
        }
        
        /**
         * Checked in priority order: compact mode with a max price, then showMaxPrice with a max
         * price, then a new item, then a new recommendation (null counts as false), else 0 for no
         * background. For example, a non-compact row without showMaxPrice, with a max price and
         * isNewItem true, gets the new-item resource.
         */
        public int getBackgroundRes() {
            boolean noMp = StringUtils.isEmpty(item.getMaxprice());
            boolean newItem = item.isNewItem();
            Boolean newRecom = item.getNewRecom();
            
            if (isCompact && !noMp)
                return 2131231408;
            else if (showMaxPrice && !noMp) { // maxPrice
                return 2131231407;
            }
            else if (newItem) { // newItem
                return 2131231615;
            }
            else if (newRecom != null && newRecom) { // newRecommendation
                return 2131231193;
            }
            else {
                return 0;
            }
        }
        
        
        /**
         * A row counts as first in its section when the adapter position just before it holds a
         * date header.
         */
        public boolean isFirstInSection(FlexibleAdapter<IFlexible> adapter, int pos) {
            return adapter.getItem(pos - 1) instanceof DateHeaderItem;
        }
        
        
        @Override
        public ItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            Context context = view.getContext();
            
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            
            ItemCardView itemView = new ItemCardView(context);
            itemView.setLayoutParams(lp);
            
            ItemViewHolder holder = new ItemViewHolder(itemView, adapter);
            holder.thumbnail = itemView.thumbnail;
            holder.titleView = itemView.titleView;
            
            DrawableUtils.setBackgroundCompat(itemView,
                DrawableUtils.getRippleDrawable(new ColorDrawable(0x00FFFFFF), 
                    DrawableUtils.getColorControlHighlight(context))
            );
            
            return holder;
        }
    }
}
