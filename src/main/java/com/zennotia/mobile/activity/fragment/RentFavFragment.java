/*
 * Shows the user's favorite rental listings as a list of cards. createAdapter gives
 * FavSheetFragment a RentFavDelegate, which builds a RentFavHolder for each row and fills it from
 * a FavItemBase in bindExtras. When self.isDownItem marks an entry and it has a recommended item,
 * the row also shows a recommendation panel. Tapping that panel opens the recommended listing.
 * While the panel is visible, onItemClick ignores taps on the row itself; otherwise those taps
 * open the favorite's own detail screen.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemDetailActivity;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.data.FavRentItem;
import com.zennotia.mobile.data.FavSellItem;
import com.zennotia.mobile.data.Item;

import org.apache.commons.lang3.StringUtils;

public class RentFavFragment extends FavSheetFragment {

    /**
     * Looks up every view of one row once, so each bind only sets values; the second group of
     * fields belongs to the recommendation panel.
     */
    public class RentFavHolder extends FavViewHolderBase {
        public TextView titleView;
        public View cardView;
        public View divider;
        public TextView priceView;
        public TextView totalSizeView;
        public TextView addressView;
        public TextView usecodeView;
        public TextView layoutView;
        public TextView houseAgeView;
        public ImageView coverImage;
        public View advanceBadge;
        public View favoriteIcon;

        public View recommendContainer;
        public TextView recommendPriceView;
        public TextView recommendTotalSizeView;
        public TextView recommendAddressView;
        public TextView recommendUsecodeView;
        public TextView recommendLayoutView;
        public TextView recommendHouseAgeView;
        public ImageView recommendCoverImage;

        public RentFavHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
            cardView = itemView.findViewById(R.id.card_view);
            divider = itemView.findViewById(R.id.divider);
            priceView = itemView.findViewById(R.id.price_view);
            totalSizeView = itemView.findViewById(R.id.totalsize_view);
            addressView = itemView.findViewById(R.id.address_view);
            usecodeView = itemView.findViewById(R.id.usecode_view);
            layoutView = itemView.findViewById(R.id.layout_view);
            houseAgeView = itemView.findViewById(R.id.houseage_view);
            coverImage = itemView.findViewById(R.id.cover_image);
            advanceBadge = itemView.findViewById(R.id.advance_badge);
            favoriteIcon = itemView.findViewById(R.id.favorite_icon);

            recommendContainer = itemView.findViewById(R.id.recommend_container);
            recommendPriceView = itemView.findViewById(R.id.recommend_price_view);
            recommendTotalSizeView = itemView.findViewById(R.id.recommend_totalsize_view);
            recommendAddressView = itemView.findViewById(R.id.recommend_address_view);
            recommendUsecodeView = itemView.findViewById(R.id.recommend_usecode_view);
            recommendLayoutView = itemView.findViewById(R.id.recommend_layout_view);
            recommendHouseAgeView = itemView.findViewById(R.id.recommend_houseage_view);
            recommendCoverImage = itemView.findViewById(R.id.recommend_cover_image);
        }
    }

    public class RentFavDelegate extends FavItemAdapter<RentFavHolder> {
        public RentFavDelegate() {
            super();
        }

        /**
         * Opens ItemDetailActivity with the type code "R", the listing's itemId and its source
         * type and id, and starts it through the fragment held in self.
         */
        public final void launchDetail(FavRentItem rent) {
            String officialId = rent.itemId();
            Intent intent = ItemDetailActivity.createLaunchBuilder(getContext(), "R")
                                              .itemId(officialId)
                                              .from(rent.getFromType(), rent.getFromId())
                                              .build();
            self.startActivity(intent);
        }

        @Override
        public RentFavHolder createViewHolder(View view) {
            return new RentFavHolder(view);
        }

        @Override
        public void onItemClick(FavItemBase base, RentFavHolder holder) {
            // The panel's visibility, set by the last bindExtras call for this holder, acts as the
            // row's mode flag, so a row showing a recommendation never opens its own listing.
            if (holder.recommendContainer.getVisibility() == View.VISIBLE) {
                // currently in recommend mode
                // prevent click item action
                return;
            }
            launchDetail((FavRentItem) base.getItem());
        }

        @Override
        public void bindExtras(RentFavHolder holder, FavItemBase base, View.OnClickListener listener) {
            // The title is a fixed prefix ending in "-" followed by the id, so an id of "A1" shows
            // the prefix then "A1".
            holder.titleView.setText("\u79df-" + base.itemId());
            holder.titleView.setOnClickListener(listener);

            // getItem is cast to FavRentItem, so a row bound with any other item type throws
            // ClassCastException here.
            Item rent = (FavRentItem) base.getItem();
            holder.cardView.setOnClickListener(listener);
            holder.titleText.setText(rent.getHname());
            holder.priceView.setText(rent.getPrice());
            holder.totalSizeView.setText(rent.getTotalSize());
            holder.addressView.setText(rent.getAddress());
            // replaceAll treats " " as a regex for one space, so "x y" shows as "x/y" and two
            // spaces give two slashes.
            holder.usecodeView.setText(rent.getUsecodeName().replaceAll(" ", "/"));
            holder.layoutView.setText(rent.getLayout());
            holder.houseAgeView.setText(rent.getHouseAge());
            // Both branches set the image, so a recycled row never keeps the previous row's cover.
            // When StringUtils.isEmpty accepts the URL, the bundled error cover is used.
            String coverURL = rent.getCover();
            if (StringUtils.isEmpty(coverURL)) {
                holder.coverImage.setImageResource(R.drawable.default_error_cover);
            } else {
                self.imageLoader.displayImage(coverURL, holder.coverImage);
            }

            // getAdvance is a Boolean that may be null, and null counts as false; INVISIBLE rather
            // than GONE keeps the badge's space so the row layout does not shift.
            holder.advanceBadge.setVisibility(base.getAdvance() != null && base.getAdvance() ?
                View.VISIBLE :
                View.INVISIBLE);

            boolean isDownItem = self.isDownItem(base.itemId());
            holder.favoriteIcon.setVisibility(isDownItem ? View.VISIBLE : View.GONE);
            // The panel needs both a down item and a recommended item; a down item without one
            // shows only the favorite icon.
            boolean recommendVisible = isDownItem && base.getRecommendItem() != null;
            holder.recommendContainer.setVisibility(recommendVisible ? View.VISIBLE : View.GONE);
            if (recommendVisible) {
                // The variable is final so the anonymous listener below can capture this row's
                // recommended item.
                final FavRentItem recommend = (FavRentItem) base.getRecommendItem();
                holder.recommendAddressView.setText(recommend.getAddress());
                holder.recommendUsecodeView.setText(recommend.getUsecodeName().replaceAll(" ", "/"));
                holder.recommendTotalSizeView.setText(recommend.getTotalSize());
                holder.recommendLayoutView.setText(recommend.getLayout());
                holder.recommendPriceView.setText(recommend.getPrice());
                holder.recommendHouseAgeView.setText(recommend.getHouseAge());
                String recommendCoverURL = recommend.getCover();
                if (StringUtils.isEmpty(recommendCoverURL)) {
                    holder.recommendCoverImage.setImageResource(R.drawable.default_error_cover);
                } else {
                    self.imageLoader.displayImage(recommendCoverURL, holder.recommendCoverImage);
                }

                // A new listener is set on every visible bind, so a recycled row never opens the
                // previous row's recommendation; hidden panels keep an old listener but are GONE
                // and cannot be tapped.
                holder.recommendContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchDetail(recommend);
                    }
                });
            }
        }
    }

    /**
     * Each call returns a new adapter instance with no shared row state.
     */
    @Override
    public FavItemAdapter<RentFavHolder> createAdapter() {
        return new RentFavDelegate();
    }

    @Override
    public void onListUpdated() {

    }
}
