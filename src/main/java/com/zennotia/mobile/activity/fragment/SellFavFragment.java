/*
 * Shows the user's favorite sale listings as a list of cards and follows the same flow as the
 * rental list. createAdapter supplies a SellFavDelegate, which creates SellFavHolder rows and
 * fills them in bindExtras. It also fills an optional recommendation panel for entries that
 * self.isDownItem marks. Sale rows add a fixed suffix to prices, show one word of the use code,
 * and call updateItem with an analytics event before opening a favorite's own detail screen.
 */
package com.zennotia.mobile.activity.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemDetailActivity;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.FavItemBase;
import com.zennotia.mobile.data.FavSellItem;

import org.apache.commons.lang3.StringUtils;

public class SellFavFragment extends FavSheetFragment {

    /**
     * Caches the row's views once per holder; the recommend fields hold the panel shown beside
     * down items.
     */
    public class SellFavHolder extends FavViewHolderBase {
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

        public SellFavHolder(View itemView) {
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

    public class SellFavDelegate extends FavItemAdapter<SellFavHolder> {
        public SellFavDelegate() {
            super();
        }

        /**
         * Builds the detail intent with the type code "S", the listing's itemId and its source
         * type and id, and launches it from the fragment.
         */
        public final void launchDetail(FavSellItem sell) {
            String officialId = sell.itemId();
            Intent intent = ItemDetailActivity.createLaunchBuilder(getContext(), "S")
                                              .itemId(officialId)
                                              .from(sell.getFromType(), sell.getFromId())
                                              .build();
            self.startActivity(intent);
        }

        @Override
        public SellFavHolder createViewHolder(View view) {
            return new SellFavHolder(view);
        }

        @Override
        public void onItemClick(FavItemBase base, SellFavHolder holder) {
            // A visible recommendation panel means the row is in recommend mode, so the tap is
            // dropped and neither updateItem nor launchDetail runs.
            if (holder.recommendContainer.getVisibility() == View.VISIBLE) {
                // currently in recommend mode
                // prevent click item action
                return;
            }
            FavSellItem sellItem = (FavSellItem) base.getItem();

            // updateItem runs before the launch and is tagged with the regular-list event; taps on
            // the recommendation panel go straight to launchDetail without it.
            updateItem(sellItem, AnalyticsEvents.favoriteRegularList);

            launchDetail(sellItem);
        }

        @Override
        public void bindExtras(SellFavHolder holder, FavItemBase base, View.OnClickListener listener) {
            // Title is a fixed prefix ending in "-" plus the item id.
            holder.titleView.setText("\u552e-" + base.itemId());
            holder.titleView.setOnClickListener(listener);

            // The cast assumes every item in this list is a FavSellItem; any other type throws
            // ClassCastException.
            FavSellItem sell = (FavSellItem) base.getItem();
            holder.cardView.setOnClickListener(listener);
            holder.titleText.setText(sell.getHname());
            // A fixed unit character is appended to the raw price text, and the recommended price
            // below gets the same suffix.
            holder.priceView.setText(sell.getPrice() + "\u842c");
            holder.totalSizeView.setText(sell.getTotalSize());
            holder.addressView.setText(sell.getAddress());
            // Splitting on one space turns "a b c" into three words, and the row shows the second
            // word, "b". A single word, or an empty string, which split returns as one empty
            // element, falls back to element 0. The recommendation panel instead shows the whole
            // name with slashes.
            String[] homeTypeNames = sell.getUsecodeName().split(" ");
            int typeCount = homeTypeNames.length;
            holder.usecodeView.setText(typeCount > 1 ? homeTypeNames[1] : homeTypeNames[0]);
            holder.layoutView.setText(sell.getLayout());
            holder.houseAgeView.setText(sell.getFindate());
            String coverURL = sell.getCover();
            // Both branches set the image, so recycled rows lose old covers. The error cover is
            // used when StringUtils.isEmpty accepts the URL.
            if (StringUtils.isEmpty(coverURL)) {
                holder.coverImage.setImageResource(R.drawable.default_error_cover);
            } else {
                self.imageLoader.displayImage(coverURL, holder.coverImage);
            }

            // A null Boolean counts as false; INVISIBLE keeps the badge's layout space.
            holder.advanceBadge.setVisibility(base.getAdvance() != null && base.getAdvance() ?
                View.VISIBLE :
                View.INVISIBLE);

            boolean isDownItem = self.isDownItem(base.itemId());
            holder.favoriteIcon.setVisibility(isDownItem ? View.VISIBLE : View.GONE);
            // The panel appears only when the entry is a down item and has a recommended item.
            boolean recommendVisible = isDownItem && base.getRecommendItem() != null;
            holder.recommendContainer.setVisibility(recommendVisible ? View.VISIBLE : View.GONE);
            if (recommendVisible) {
                // The variable is final so the click listener below can capture this row's
                // recommendation.
                final FavSellItem recommend = (FavSellItem) base.getRecommendItem();
                holder.recommendAddressView.setText(recommend.getAddress());
                holder.recommendUsecodeView.setText(recommend.getUsecodeName().replaceAll(" ", "/"));
                holder.recommendTotalSizeView.setText(recommend.getTotalSize());
                holder.recommendLayoutView.setText(recommend.getLayout());
                holder.recommendPriceView.setText(recommend.getPrice() + "\u842c");
                holder.recommendHouseAgeView.setText(recommend.getHouseAge());
                String recommendCoverURL = recommend.getCover();
                if (StringUtils.isEmpty(recommendCoverURL)) {
                    holder.recommendCoverImage.setImageResource(R.drawable.default_error_cover);
                } else {
                    self.imageLoader.displayImage(recommendCoverURL, holder.recommendCoverImage);
                }

                // The listener is replaced on each visible bind so a reused row opens the right
                // recommendation.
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
     * Each call gives the fragment a fresh SellFavDelegate.
     */
    @Override
    public FavItemAdapter<SellFavHolder> createAdapter() {
        return new SellFavDelegate();
    }

    @Override
    public void onListUpdated() {

    }
}
