package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.activity.RecommendListBaseActivity;
import com.zennotia.mobile.data.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.browser.ViewUtils;

/**
 * List of recommended listing cards. Each card shows the cover, name, size and layout, address
 * and price, plus an action button (reserve or call) that the host styles.
 * <p>
 * Two hosts use it:
 * <ul>
 * <li>the recommendation screens, with an {@link ItemActionListener}: a vertical list with a header
 * (setHeader) and, while more pages may come, a "more" button at the end;</li>
 * <li>the item detail page, with a {@link Callback}: a horizontal strip of cards filled by load().</li>
 * </ul>
 * The cards always show the host's current data() list.
 */
public class ItemCardListView extends FrameLayout {

    public static final Logger LOG = LoggerFactory.getLogger(ItemCardListView.class);

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CARD = 1;
    public static final int TYPE_FOOTER = 2;

    /**
     * Actions of the recommendation screens. The button action and the button binding each have
     * two names (a host overrides one of them); the list calls onReserve and updateReserveButton.
     */
    public interface ItemActionListener {

        /**
         * A card was tapped, before onCardItemClick.
         */
        void onCardClick(Item item);

        /**
         * A card was tapped; index is its position in data().
         */
        void onCardItemClick(Item item, int index);

        /**
         * The items to show.
         */
        List<Item> data();

        /**
         * The "more" button at the end of the list was tapped.
         */
        void onRefreshClick(View v);

        /**
         * The card's action button was tapped.
         */
        default void onReserve(Item item, View v, int index) {
            onItemClick(item, v, index);
        }

        default void onItemClick(Item item, View v, int position) {
        }

        /**
         * Styles the card's action button each time the card is bound.
         */
        default void updateReserveButton(Item item, Button btn, View v) {
            bindButton(item, btn, v);
        }

        default void bindButton(Item item, Button btn, View v) {
        }
    }

    /**
     * Actions of the item detail page strips.
     */
    public interface Callback {

        /**
         * Styles the card's action button each time the card is bound.
         */
        void onFavoriteClick(Item item, Button button, View view);

        /**
         * A card was tapped, before onItemClick.
         */
        void onCardClick(Item item);

        List<Item> data();

        /**
         * A card was tapped.
         */
        void onItemClick(Item item, View view, int position);

        /**
         * The card's action button was tapped.
         */
        void onItemAction(Item item, int position);

        /**
         * The strip's trailing view (the space after the last card) was created; the host may fill
         * or style it.
         */
        void onExtraView(View view);
    }

    public ItemActionListener actionListener;
    public Callback callback;
    public final RecommendListBaseActivity.RecomType recomType;
    /**
     * Detail strips only: true when no other strip follows, so the strip keeps a bottom margin.
     */
    public boolean lastList;
    /**
     * Detail strips only: true for the "other listings" strip, whose cards have no action button.
     */
    public boolean otherList;

    public RecyclerView recyclerView;
    public CardAdapter adapter;
    public List<Item> items = new ArrayList<>();
    /**
     * Hids filtered out by applyFilter; their cards are no longer shown.
     */
    public final Set<String> filteredHids = new HashSet<>();
    public boolean loadMoreEnabled = true;

    public String mainTitle;
    public String recomTitle;
    public String recomText;
    public String typecode;
    public int itemCount;

    public ItemCardListView(Context context, ItemActionListener listener, RecommendListBaseActivity.RecomType recomType) {
        super(context);
        this.actionListener = listener;
        this.recomType = recomType;
        initViews(RecyclerView.VERTICAL);
    }

    public ItemCardListView(Context context, Callback callback, RecommendListBaseActivity.RecomType recomType,
                            boolean lastList, boolean otherList) {
        super(context);
        this.callback = callback;
        this.recomType = recomType;
        this.lastList = lastList;
        this.otherList = otherList;
        this.loadMoreEnabled = false;
        initViews(RecyclerView.HORIZONTAL);
        if (lastList) {
            setPadding(0, 0, 0, dpToPx(16));
        }
    }

    public int dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    public final void initViews(int orientation) {
        Context context = getContext();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                orientation == RecyclerView.VERTICAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setNestedScrollingEnabled(orientation == RecyclerView.VERTICAL);
        adapter = new CardAdapter();
        list.setAdapter(adapter);
        recyclerView = list;
        addView(list);
    }

    public final boolean isHorizontal() {
        return callback != null;
    }

    public final List<Item> readData() {
        List<Item> data = callback != null ? callback.data() : actionListener.data();
        List<Item> shown = new ArrayList<>();
        if (data != null) {
            for (Item item : data) {
                if (item != null && !filteredHids.contains(String.valueOf(item.getHid()))) {
                    shown.add(item);
                }
            }
        }
        return shown;
    }

    /**
     * Header texts of the recommendation screens; empty ones are left out. count is the number
     * of items in the page just loaded; typecode is kept as the listing type of the page.
     */
    public void setHeader(String mainTitle, String recomTitle, String recomText, String typecode, int count) {
        this.mainTitle = mainTitle;
        this.recomTitle = recomTitle;
        this.recomText = recomText;
        this.typecode = typecode;
        this.itemCount = count;
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the host's current data() and scrolls back to the top.
     */
    public void refresh() {
        items = readData();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Fills a detail strip from its host's data().
     */
    public void load() {
        items = readData();
        adapter.notifyDataSetChanged();
        setVisibility(items.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Removes the "more" button; no further pages are offered.
     */
    public void disableLoadMore() {
        loadMoreEnabled = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds the card of the given hid, so its button shows the new state (the host keeps that
     * state and applies it in its button binding).
     */
    public void updateItem(String hid) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item != null && hid != null && hid.equals(String.valueOf(item.getHid()))) {
                adapter.notifyItemChanged(adapter.positionOf(i));
            }
        }
    }

    /**
     * Removes the card of the given hid (for example a listing just booked) from the list; it
     * stays out on later refreshes. The strip hides itself when no card is left.
     */
    public void applyFilter(String hid) {
        if (hid == null) {
            return;
        }
        filteredHids.add(hid);
        items = readData();
        adapter.notifyDataSetChanged();
        if (isHorizontal()) {
            setVisibility(items.isEmpty() ? GONE : VISIBLE);
        }
    }

    /**
     * The listing with this hid was reserved: its card is rebound with the reserved button.
     */
    public void setReserved(String hid) {
        updateItem(hid);
    }

    public final boolean hasHeader() {
        return !isHorizontal() && (!TextUtils.isEmpty(mainTitle) || !TextUtils.isEmpty(recomTitle)
                || !TextUtils.isEmpty(recomText));
    }

    public final boolean hasFooter() {
        return isHorizontal() ? !items.isEmpty() : loadMoreEnabled && !items.isEmpty();
    }

    public final void onCardTapped(Item item, View view, int index) {
        if (callback != null) {
            callback.onCardClick(item);
            callback.onItemClick(item, view, index);
        } else {
            actionListener.onCardClick(item);
            actionListener.onCardItemClick(item, index);
        }
    }

    public final void onActionTapped(Item item, View view, int index) {
        if (callback != null) {
            callback.onItemAction(item, index);
        } else {
            actionListener.onReserve(item, view, index);
        }
    }

    public final void bindActionButton(Item item, Button button, View card) {
        if (callback != null) {
            callback.onFavoriteClick(item, button, card);
        } else {
            actionListener.updateReserveButton(item, button, card);
        }
    }

    public final String defaultButtonText() {
        return recomType == RecommendListBaseActivity.RecomType.phoneCall ? "撥打電話" : "立即預約";
    }

    public final TextView createText(Context context, float size, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    public static class SimpleHolder extends RecyclerView.ViewHolder {
        public SimpleHolder(View view) {
            super(view);
        }
    }

    public class CardHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView info;
        public TextView address;
        public TextView price;
        public Button button;

        public CardHolder(View view) {
            super(view);
        }
    }

    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int positionOf(int itemIndex) {
            return itemIndex + (hasHeader() ? 1 : 0);
        }

        @Override
        public int getItemCount() {
            return items.size() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader() && position == 0) {
                return TYPE_HEADER;
            }
            if (hasFooter() && position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return TYPE_CARD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            if (viewType == TYPE_HEADER) {
                LinearLayout header = new LinearLayout(context);
                header.setOrientation(LinearLayout.VERTICAL);
                int pad = dpToPx(16);
                header.setPadding(pad, pad, pad, dpToPx(8));
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new SimpleHolder(header);
            }
            if (viewType == TYPE_FOOTER && isHorizontal()) {
                View space = new View(context);
                space.setLayoutParams(new RecyclerView.LayoutParams(dpToPx(8), dpToPx(8)));
                callback.onExtraView(space);
                return new SimpleHolder(space);
            }
            if (viewType == TYPE_FOOTER) {
                Button more = new Button(context);
                more.setText("查看更多推薦");
                more.setTextColor(Color.parseColor("#FF8A00"));
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(48));
                params.setMargins(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16));
                more.setLayoutParams(params);
                more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onRefreshClick(v);
                        }
                    }
                });
                return new SimpleHolder(more);
            }
            return createCard(context);
        }

        public final CardHolder createCard(Context context) {
            boolean horizontal = isHorizontal();
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    horizontal ? dpToPx(220) : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpToPx(horizontal ? 8 : 16), dpToPx(8), dpToPx(horizontal ? 0 : 16), dpToPx(8));
            card.setLayoutParams(params);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setStroke(dpToPx(1), Color.parseColor("#E0E0E0"));
            bg.setCornerRadius(dpToPx(6));
            ViewUtils.setBackgroundDrawable(card, bg);

            CardHolder holder = new CardHolder(card);

            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(Color.parseColor("#EEEEEE"));
            cover.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(horizontal ? 130 : 180)));
            card.addView(cover);
            holder.cover = cover;

            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            int pad = dpToPx(10);
            body.setPadding(pad, pad, pad, pad);
            card.addView(body);

            holder.title = createText(context, 16F, Color.parseColor("#333333"), true);
            body.addView(holder.title);
            holder.info = createText(context, 13F, Color.parseColor("#666666"), false);
            body.addView(holder.info);
            holder.address = createText(context, 13F, Color.parseColor("#666666"), false);
            body.addView(holder.address);
            holder.price = createText(context, 17F, Color.parseColor("#E4393C"), true);
            body.addView(holder.price);

            Button button = new Button(context);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(40));
            buttonParams.topMargin = dpToPx(8);
            button.setLayoutParams(buttonParams);
            button.setVisibility(otherList ? GONE : VISIBLE);
            body.addView(button);
            holder.button = button;
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) {
                bindHeader((LinearLayout) holder.itemView);
                return;
            }
            if (type == TYPE_FOOTER) {
                return;
            }
            final int index = position - (hasHeader() ? 1 : 0);
            final Item item = items.get(index);
            final CardHolder card = (CardHolder) holder;

            card.title.setText(!TextUtils.isEmpty(item.getHname()) ? item.getHname() : item.getCommunity());
            StringBuilder info = new StringBuilder();
            if (!TextUtils.isEmpty(item.getTotalSize())) {
                info.append(item.getTotalSize());
            }
            if (!TextUtils.isEmpty(item.getLayout())) {
                if (info.length() > 0) {
                    info.append(" | ");
                }
                info.append(item.getLayout());
            }
            card.info.setText(info);
            card.info.setVisibility(info.length() == 0 ? GONE : VISIBLE);
            card.address.setText(item.getAddress());
            card.price.setText(item.getPrice());
            card.cover.setImageDrawable(null);
            if (!TextUtils.isEmpty(item.getCover())) {
                ImageLoader.getInstance().displayImage(item.getCover(), card.cover);
            }

            card.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCardTapped(item, v, index);
                }
            });

            if (!otherList) {
                card.button.setText(defaultButtonText());
                card.button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionTapped(item, v, index);
                    }
                });
                try {
                    bindActionButton(item, card.button, card.itemView);
                } catch (Exception e) {
                    LOG.warn(e.getMessage());
                }
            }
        }

        public final void bindHeader(LinearLayout header) {
            header.removeAllViews();
            Context context = header.getContext();
            addHeaderLine(header, createText(context, 18F, Color.parseColor("#333333"), true), mainTitle);
            TextView sub = createText(context, 15F, Color.parseColor("#FF8A00"), true);
            addHeaderLine(header, sub, recomTitle);
            TextView desc = createText(context, 13F, Color.parseColor("#666666"), false);
            desc.setSingleLine(false);
            addHeaderLine(header, desc, recomText);
            TextView count = createText(context, 12F, Color.parseColor("#999999"), false);
            count.setGravity(Gravity.RIGHT);
            addHeaderLine(header, count, itemCount > 0 ? String.format("共 %d 筆推薦", itemCount) : null);
        }

        public final void addHeaderLine(LinearLayout header, TextView view, String text) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            view.setText(text);
            header.addView(view);
        }
    }
}
