/*
 * Shows the actions available for one Item as a grid of cells, each with an icon and a label.
 * buildMenu clears and refills the items list from the item's state flags and the isOwner
 * argument, then sets a new MenuAdapter on the grid. Each cell's tap handler calls the matching
 * ItemMenuListener method. Handlers read the listener set with setHandle at tap time, so it may be
 * set before or after buildMenu, and a tap with no listener does nothing. Cells are built in code
 * rather than inflated, and they reuse a holder kept in the view tag.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublFuncView extends GridView
{
    public final Logger LOG = LoggerFactory.getLogger( PublFuncView.class );

    /**
     * Replaced with a new adapter on every buildMenu call.
     */
    public MenuAdapter adapter;
    public ItemMenuListener actionListener;
    /**
     * Passed to the adapter as its backing list, so hasNoItems reflects the last buildMenu.
     */
    public List<MenuItem> items = new ArrayList<>();

    public PublFuncView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Converts density-independent pixels to pixels for the cell padding.
     */
    public int dpToPx(float dpVal) { return ViewUtils.dpToPx( getContext(), dpVal); }

    /**
     * True before the first buildMenu call, and whenever the item allows none of the actions.
     */
    public boolean hasNoItems() { return items.isEmpty(); }

    public static class MenuItemHolder {
        public TextView textView;
    }

    /**
     * As an inner class, it can call the enclosing view's dpToPx.
     */
    public class MenuAdapter extends ArrayAdapter<MenuItem> {

        public MenuAdapter(@NonNull Context context, @NonNull List<MenuItem> objects) {
            // Resource 0 is passed because getView builds every cell itself and never inflates
            // one.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = getContext();
            View recycledView = convertView;
            MenuItem item = getItem( position );
            MenuItemHolder holder;

            // A new cell is a centred vertical LinearLayout holding one TextView with 10dp of top
            // and bottom padding. Its holder is stored in the tag so a reused cell can skip this
            // step.
            if (convertView == null) {
                holder = new MenuItemHolder();
                LinearLayout layout = new LinearLayout(context);
                recycledView = layout;
                layout.setGravity(Gravity.CENTER);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                final int padVer = dpToPx(10);

                TextView textView = new TextView(context);
                textView.setLayoutParams(lp);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(0, padVer, 0, padVer);
                holder.textView = textView;

                layout.addView(textView);
                recycledView.setTag(holder);

            } else {
                holder = (MenuItemHolder) recycledView.getTag();
            }

            // Text, icon and tap handler are set on every bind, so a reused cell shows only its
            // current item. The icon is drawn above the label.
            final TextView tv = holder.textView;
            tv.setText(item.label);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
            // The tap is handled on the TextView itself, not through the grid's item click.
            tv.setOnClickListener( item.clickListener );

            return recycledView;
        }
    }

    /**
     * The order of the checks sets the order of the cells. Manual update, auto update and boost
     * need both isForSale and isOwner. The sold report also needs objind "R", isReturnable and
     * isOwner, and delete needs isDeletable and isOwner. Close, open, share, edit and
     * convert-to-stock depend only on the item's flags.
     */
    public void buildMenu(final Item item, boolean isOwner) {
        // Clearing first makes a repeated call replace the cells rather than add to them.
        items.clear();

        // add 手動更新
        if(item.isForSale() && isOwner)
            items.add( new MenuItem( "手動更新", R.drawable.ic_update_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the cell is tapped, so a null listener turns the
                    // tap into a no-op.
                    if (actionListener == null) return;
                    actionListener.onManualUpdate();
                }
            }) );

        // add 自動更新
        if(item.isForSale() && isOwner)
            items.add( new MenuItem( "自動更新", R.drawable.ic_auto_update, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onAutoUpdate();
                }
            } ) );

        // add 加強曝光
        if(item.isForSale() && isOwner)
            items.add( new MenuItem( "加強曝光", R.drawable.ic_boost_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onBoost();
                }
            }) );

        // add 關閉物件
        if(item.isDownable())
            items.add( new MenuItem( "關閉物件", R.drawable.ic_close_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onClose();
                }
            }) );

        // add 開啟物件
        if(item.isOpenable())
            items.add( new MenuItem( "開啟物件", R.drawable.article_unhide, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onOpen();
                }
            }) );

        // add 成交回報
        if("R".equals(item.getObjind()) && item.isReturnable() && isOwner)
            items.add( new MenuItem( "成交回報", R.drawable.ic_call_block_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onSoldReport();
                }
            }) );

        // add share
        if(item.isShareable())
            items.add( new MenuItem( "分享物件", R.drawable.ic_share_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onShare();
                }
            }) );

        // add 刪除物件
        if(item.isDeletable() && isOwner)
            items.add( new MenuItem( "刪除物件", R.drawable.ic_delete_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onDelete();
                }
            }) );

        // add 修改物件
        if(item.isEdiable())
            items.add( new MenuItem( "修改物件", R.drawable.ic_edit_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onEdit();
                }
            }) );

        // add 轉為庫存
        if(item.isOnSale())
            items.add( new MenuItem( "轉為庫存", R.drawable.ic_cancel_schedule_send_black_24dp, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener == null) return;
                    actionListener.onConvertToStock();
                }
            }) );

        // Each call makes a fresh adapter around the same items list.
        adapter = new MenuAdapter( getContext(), items );
        setAdapter( adapter );
    }

    public void setHandle(final ItemMenuListener listener) {
        actionListener = listener;
    }

    /**
     * One callback per menu action. Each is called only from its own cell, and only if buildMenu
     * added that cell.
     */
    public interface ItemMenuListener {
        void onDelete();
        void onEdit();
        void onClose();
        void onOpen();
        void onShare();
        void onAutoUpdate();
        void onManualUpdate();
        void onBoost();
        void onSoldReport();
        void onConvertToStock();
    }

    /**
     * Holds one cell's label text, the drawable resource id shown above it, and its tap handler.
     */
    public static class MenuItem {
        public String label;
        public int iconResId;
        public OnClickListener clickListener;

        public MenuItem(final String label, final int resId, final OnClickListener listener) {
            this.label = label;
            this.iconResId = resId;
            this.clickListener = listener;
        }
    }
}
