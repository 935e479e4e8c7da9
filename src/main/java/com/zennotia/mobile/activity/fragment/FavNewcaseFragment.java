/*
 * Lists favourited new-case (FavNcItem) entries in a favourites sheet. NewcaseAdapter binds each
 * item's fields into a NewcaseViewHolder and shows a downloaded badge. When the item is downloaded
 * and carries a recommended item, the adapter also fills a comparison panel with that item's
 * figures. Taps on a row or on the comparison panel end in openItemDetail, which opens the
 * new-case web page for an id in WvActivity.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.data.FavItemCompareBase;
import com.zennotia.mobile.data.FavNcItem;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FavNewcaseFragment extends FavSheetFragment {
    @Override
    public FavItemAdapter createAdapter() {
        return new NewcaseAdapter();
    }

    /**
     * Nothing needs recomputing after the list changes for this sheet type.
     */
    @Override
    public void onListUpdated() { }

    /**
     * Supplies NewcaseViewHolder rows and fills the new-case specific views; the shared row views
     * are set up by FavViewHolderBase.
     */
    public class NewcaseAdapter extends FavItemAdapter<NewcaseViewHolder> {
        @Override
        public NewcaseViewHolder createViewHolder(View view) {
            return new NewcaseViewHolder(view);
        }

        @Override
        public void bindExtras(final NewcaseViewHolder holder, final FavItemBase item, View.OnClickListener onClickListener) {
            // The header line shows a fixed prefix plus the item id; it and the detail button
            // share the click listener passed in by the caller.
            holder.titleText3.setText("新建案-"+item.itemId());
            holder.titleText3.setOnClickListener(onClickListener);
            // The cast assumes every item in this sheet wraps a FavNcItem; any other payload
            // throws ClassCastException.
            final FavNcItem ncItem = (FavNcItem)item.getItem();
            holder.detailButton.setOnClickListener(onClickListener);
            holder.titleText.setText(ncItem.getHname());
            holder.priceText.setText(ncItem.getUnitPrice());
            holder.roomsText.setText(ncItem.getRooms());
            holder.areaText.setText(ncItem.getCityArea());
            holder.unitsText.setText(ncItem.getTotalUnits());
            holder.sizeText.setText(ncItem.getTotalSize());

            final String imgSrc = ncItem.getImage();
            // An empty or null URL shows the bundled nnn drawable instead of asking imageLoader to
            // load it; both branches set an image, so a recycled holder never keeps the previous
            // row's picture.
            if (StringUtils.isEmpty(imgSrc))
                holder.imageView.setImageResource(R.drawable.nnn);
            else
                imageLoader.displayImage(imgSrc, holder.imageView);

            // Visibility is set in both directions on every bind because holders are reused across
            // rows.
            boolean isDownloaded = self.isDownItem(item.itemId());
            holder.badgeView.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

            FavItemCompareBase recommendItemBase = item.getRecommendItem();
            // The panel needs both a downloaded item and a recommended item; for example, a
            // downloaded item with no recommendation hides it.
            boolean supportCompare = isDownloaded && recommendItemBase != null;
            holder.recommendPanel.setVisibility(!supportCompare ? View.GONE : View.VISIBLE);

            if (supportCompare) {
                // Cast to FavNcItem as for the main item, so the recommended item must also be a
                // new case.
                final FavNcItem recommendItem = (FavNcItem)item.getRecommendItem();
                holder.recommendPriceText.setText(recommendItem.getUnitPrice());
                holder.recommendRoomsText.setText(recommendItem.getRooms());
                holder.recommendAreaText.setText(recommendItem.getCityArea());
                holder.recommendUnitsText.setText(recommendItem.getTotalUnits());
                holder.recommendSizeText.setText(recommendItem.getTotalSize());

                final String recommendImgSrc = recommendItem.getImage();
                if (StringUtils.isEmpty(recommendImgSrc))
                    holder.recommendImageView.setImageResource(R.drawable.nnn);
                else
                    imageLoader.displayImage(recommendImgSrc, holder.recommendImageView);

                // Tapping the panel opens the recommended item's page, not the row's own item.
                holder.recommendPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDetail(recommendItem.itemId());
                    }
                });
            }
        }

        @Override
        public void onItemClick(FavItemBase item, NewcaseViewHolder holder) {
            // While the comparison panel is visible a row tap does nothing, so only the panel's
            // own listener opens a page.
            if (holder.recommendPanel.getVisibility() == View.VISIBLE)
                return;
            openDetail(item.itemId());
        }

        /**
         * Routes to the enclosing fragment, so the adapter needs no host activity reference of its
         * own.
         */
        public final void openDetail(String itemId) {
            FavNewcaseFragment.this.openItemDetail(itemId);
        }
    }

    /**
     * Adds the new-case views to the shared row views; the recommend fields belong to the
     * comparison panel.
     */
    public class NewcaseViewHolder extends FavViewHolderBase {
        public TextView priceText,roomsText,areaText,unitsText,sizeText,titleText3;
        public View detailView,badgeView,recommendPanel,detailButton;
        public ImageView imageView,recommendImageView;
        public TextView recommendPriceText,recommendRoomsText,recommendAreaText,
                recommendUnitsText,recommendSizeText;

        public NewcaseViewHolder(View view) {
            super(view);
            // A field stays null if the row layout lacks its id; most of these are used
            // unconditionally in bindExtras, so a missing id fails there.
            titleText3 = (TextView)view.findViewById(R.id.content_Head_ex);
            detailButton = view.findViewById(R.id.fav_detail_Btn);

            detailView = view.findViewById(R.id.new_case_detail);
            priceText = (TextView)view.findViewById(R.id.tv_price);
            roomsText = (TextView)view.findViewById(R.id.tv_rooms);
            areaText = (TextView)view.findViewById(R.id.content_area_simple);
            unitsText = (TextView)view.findViewById(R.id.txt_units);
            sizeText = (TextView)view.findViewById(R.id.tv_size);
            imageView = (ImageView)view.findViewById(R.id.home_img_view);
            badgeView = view.findViewById(R.id.compare_status);

            recommendPanel = view.findViewById(R.id.compare_recommend_layout);
            recommendPriceText = (TextView)view.findViewById(R.id.price_txt2);
            recommendRoomsText = (TextView)view.findViewById(R.id.price_txt_5);
            recommendAreaText = (TextView)view.findViewById(R.id.price_txt_3);
            recommendUnitsText = (TextView)view.findViewById(R.id.price_txt_4);
            recommendSizeText = (TextView)view.findViewById(R.id.price_txt_6);
            recommendImageView = (ImageView)view.findViewById(R.id.case_imgView);
        }
    }

    /**
     * A new-case item's page (the nc_item web page).
     */
    public void openItemDetail(String itemId) {
        // Without a host activity nothing opens. The page URL comes from the host's getUrl with
        // key "nc_item" and an id query, and it is passed to WvActivity as the "loc" extra.
        TypedActivity host = getHostActivity();
        if (host == null) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        query.put("id", itemId);
        startActivity(new Intent(getActivity(), WvActivity.class).putExtra("loc", host.getUrl("nc_item", query)));
    }
}
