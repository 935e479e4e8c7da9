/*
 * Feeds a RecyclerView with search history rows from a shared items list, one view per entry. A
 * leading entry whose id is -1 marks a header: hasClearItem detects it, getItemViewType gives
 * position 0 type 2, and onCreateViewHolder then builds a ClearViewHolder with a title and a clear
 * button instead of the icon, title and divider row. Row taps report the tapped entry through
 * SearchHistoryListener.onItemClick, and the clear button reports onClear; both are skipped while
 * no listener is set.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchHist;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ItemViewHolder> {

    //  [1-1] object


    public List<ItemSearchHist> items;

    // the listener
    public SearchHistoryListener listener;



    //-- [1-2] constructor --------------   00/00

    public SearchHistoryAdapter(List<ItemSearchHist> itms, SearchHistoryListener lsn) {
        // Keeps the caller's list itself, so changes made through this adapter and by the caller
        // act on the same list; a null list yields zero rows in getItemCount.
        this.items = itms;
        this.listener = lsn;
    }

    // append-place at tail
    public void appendItems(List<ItemSearchHist> itms) {
        // Adds to the end of the shared list, which must not be null here.
        items.addAll(itms);
    }

    // 插入清除條件
    public void insertClearItem(List<ItemSearchHist> itms) {
        // Changes the list passed in; an empty list gets no header entry.
        if(itms.isEmpty()) {
            // do nothing
        }
        else {
            Long idOrg = itms.get(0).getId();
            // Null is tested first so the unboxing in the second test never sees null. Example:
            // ids [5, 7] become [-1, 5, 7], while [-1, 5] is left as is, so a second call adds no
            // second header.
            if(idOrg == null  ||  idOrg != -1) {
                // insert
                ItemSearchHist itm = new ItemSearchHist((long) -1);
                itms.add(0, itm);
            }
            else {
                // do nothing: 已經存在
            }
        }
    }

    public void clearItems() {
        // Removes every entry including the -1 header, so hasClearItem then returns false.
        items.clear();
    }


    //-- [1-x] listener --------------   00/00


    public interface SearchHistoryListener {
        /**
         * @param view      Item View
         * @param itm       the current click item
         */
        void onItemClick(View view, ItemSearchHist itm);
        void onClear();
    }


    //-- [2-1] viewholder for user cases  --------------   00/00

    // default viewholder with text view
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView  titleView;

        public ItemViewHolder(final View v) {
            super(v);

            // The listener is read at click time, so it may be set or replaced after the holder is
            // built.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View views) {
                    if(listener == null) {
                        return;
                    }

                    // NO_POSITION is returned while the row is removed or its position is not yet
                    // settled; the click is then dropped instead of indexing items with -1.
                    int ps = getAdapterPosition();
                    if(ps == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The header row gets this listener too, since ClearViewHolder runs this
                    // constructor, so tapping it outside the button reports the -1 entry at
                    // position 0.
                    ItemSearchHist itm = items.get(ps);
                    listener.onItemClick(views, itm);
                }
            });
        }
    }

    // 清除條件 與 標題列
    public class ClearViewHolder extends ItemViewHolder {
        public TextView clearButton;

        public ClearViewHolder(final View v) {
            super(v);
        }
    }


    //-- [3-1] viewholder items  --------------   00/00

    // dp to px
    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 1 dp at density 1.5 gives
        // 1.5 + 0.5 = 2.0, stored as 2 instead of truncating to 1.
        return (int) (dp * scale + 0.5f);
    }


    public int generateViewId() {
        return ViewUtils.newViewId();
    }

    public TextView createClearButton(Context context) {
        final int pm = dpToPx(context, 4);

        TextView result = new TextView(context);

        result.setId(generateViewId());
        result.setTextSize(12);

        result.setText("清除條件");
        result.setTextColor(Color.parseColor("#666666"));

        // Puts the clear icon to the right of the text at its own size, with 8 dp between them.
        result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_search_clear, 0);
        result.setCompoundDrawablePadding(dpToPx(context, 8));

        // padding
        result.setPadding(pm, pm, pm, pm);
        result.setBackgroundDrawable(null);
        result.setBackgroundColor(Color.parseColor("#f5f5f5"));

        return result;
    }

    // a divider view with a light gray background
    // [in] @virtual createViewHolder
    public View createDivider(Context context) {
        final int height = dpToPx(context, 1);

        GradientDrawable background = new GradientDrawable();
        // 0 is GradientDrawable.RECTANGLE, so the fill covers the whole view.
        background.setShape(0);
        background.setColor(Color.parseColor("#F2F2F2"));

        // The single layer is wrapped in a LayerDrawable and set as the background; the view gets
        // no size here, so the caller must set layout params.
        LayerDrawable result = new LayerDrawable(new Drawable[]{background});

        View v = new View(context);

        ViewUtils.setBackgroundDrawable(v, result);

        return v;
    }

    public boolean hasClearItem() {
        // An empty list has no header; otherwise only the first entry is checked, with the null
        // test guarding the unboxing compare to -1.
        if(items.isEmpty()) {
            return false;
        }
        else {
            return (items.get(0).getId() != null  &&  items.get(0).getId() == -1);
        }
    }
    /**
     * Left empty, so header rows keep the title and button set up in createHeaderHolder.
     */
    public void bindClearHolder(ItemViewHolder holder, int position) {

    }

    // [in] @Override OnCreateViewHolder()
    public ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // 16 dp side padding keeps title and button off the row's left and right edges.
        final int pm = dpToPx(context, 16);

        // >> container
        ConstraintLayout cardView = new ConstraintLayout(context);
        cardView.setId(generateViewId());
        cardView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 36)
        ));

        cardView.setBackgroundColor(Color.WHITE);
        cardView.setPadding(pm, 0, pm, 0);

        // >> ViewHolder
        ClearViewHolder result = new ClearViewHolder(cardView);

        // >> text title
        {
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );

            // -- temp -- //
            TextView v = new TextView(context);
            v.setId(generateViewId());

            v.setLayoutParams(params);
            v.setTextSize(14);
            v.setTextColor(Color.parseColor("#333333"));
            v.setText("搜尋紀錄");

            v.setSingleLine();
            v.setEllipsize(TextUtils.TruncateAt.END);

            cardView.addView(v);
            result.titleView = v;
        }

        // >> clear button
        {
            // -- params
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
                    );

            // -- temp -- //
            TextView v = createClearButton(context);
            v.setLayoutParams(params);

            // Sends button taps to onClearClicked rather than to the row click set up by
            // ItemViewHolder.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClearClicked();
                }
            });

            cardView.addView(v);
            result.clearButton = v;
        }

        // >> constraint
        ConstraintSet cs = new ConstraintSet();
        // Cloned only after both children are added with ids so the set knows them; the container
        // id set earlier is the target of each connection.
        cs.clone(cardView);
        cs.connect(result.clearButton.getId(), ConstraintSet.BOTTOM, cardView.getId(), ConstraintSet.BOTTOM);
        // The button sits at the bottom right; the title is tied only to the bottom and has no
        // horizontal constraint, so ConstraintLayout places it at the left.
        cs.connect(result.clearButton.getId(), ConstraintSet.RIGHT, cardView.getId(), ConstraintSet.RIGHT);

        cs.connect(result.titleView.getId(), ConstraintSet.BOTTOM, cardView.getId(), ConstraintSet.BOTTOM);

        cs.applyTo(cardView);

        return result;
    }

    public void onClearClicked() {
        if(listener == null) {
            return;
        }

        // follow the parent-interface callback
        this.listener.onClear();
    }


    //-- [4-1] viewholder create & bind  --------------   00/00

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = null;

        // Type 2 comes from getItemViewType for the header at position 0; every other type gets
        // the default row.
        if(viewType == 2) {
            return  createHeaderHolder(parent, viewType);

        }

        // >> default
        Context context = parent.getContext();
        final int pm = dpToPx(context, 16);

        // >> container: LinearLayout
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The root row matches the list's width and wraps its height: the 52 dp content strip plus
        // the 1 dp divider.
        ll.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));

        // >> ViewHolder
        holder = new ItemViewHolder(ll);

        {
            // temp view: 白色底
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 52));

            // White strip 52 dp tall that centers the icon and title vertically, with 16 dp side
            // padding.
            LinearLayout v = new LinearLayout(context);
            v.setOrientation(LinearLayout.HORIZONTAL);
            v.setLayoutParams(lp);
            v.setPadding(pm, 0, pm, 0);
            v.setBackgroundColor(Color.WHITE);
            v.setGravity(Gravity.CENTER_VERTICAL);

            ll.addView(v);

            {
                // > 1. icon
                {
                    LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    ImageView iv = new ImageView(context);
                    holder.iconView = iv;
                    iv.setLayoutParams(lsp);
                    iv.setImageResource(R.drawable.icon_clock_hist);

                    v.addView(iv);

                }

                // > 2. title
                {
                    LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 8 dp gap between the history icon and the title.
                    lsp.leftMargin = dpToPx(context, 8);

                    TextView v_IN = new TextView(context);
                    holder.titleView = v_IN;
                    holder.titleView.setLayoutParams(lsp);
                    holder.titleView.setTextSize(14);
                    holder.titleView.setTextColor(Color.parseColor("#999999"));
                    holder.titleView.setSingleLine();

                    final TextUtils.TruncateAt END = TextUtils.TruncateAt.END;
                    holder.titleView.setEllipsize(END);

                    v.addView(v_IN);
                }
            }
        }

        {
            // divider
            View v = createDivider(context);
            // Height is set here because createDivider returns a view without layout params.
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 1)));

            ll.addView(v);
        }

        return holder;
    }

    // [in] Override onBindViewHolder(view) to use item bind in order
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int pos) {
        // Checked before reading items, because header rows are a ClearViewHolder and need no
        // entry data.
        if(holder instanceof ClearViewHolder) {
            bindClearHolder(holder, pos);
            return;
        }

        ItemSearchHist itm = items.get(pos);

        // Non-header entries must return a landmark from getLdmk, or this line throws.
        holder.titleView.setText(itm.getLdmk().getName());
    }

    @Override
    public int getItemCount() {
        if( items == null ) {
            return 0;
        }
        else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a header, and only while the first entry has id -1, which is the
        // type onCreateViewHolder checks for.
        if(hasClearItem() && position == 0) {
            return 2;
        }

        return super.getItemViewType(position);
    }

}
