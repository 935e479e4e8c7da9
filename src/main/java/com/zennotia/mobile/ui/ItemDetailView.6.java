package com.zennotia.mobile.ui;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.StyledText;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the sections of an item detail screen from public fields. Each setup method appends views
 * to the container it is given and expects item to be set first. The recommendation methods also
 * need their item lists.
 */
public class ItemDetailView extends LinearLayout {
    public LinearLayout bodyLayout;
    public LinearLayout bottomLayout;
    public ItemContact itemContact;
    public Item item;
    /**
     * When true, the recommendation sections are built hidden.
     */
    public boolean expanded;
    public boolean loaded;
    public ItemDetailStateListener stateListener;
    public TextView headerTextView;
    public ItemDetailCallback listener;
    /**
     * The info bubble currently showing, or null.
     */
    public PopupWindow popupWindow;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> nearbyItems;
    public List<Item> otherItems;
    public NearList nearList;
    public final String label;
    public final config.ViewConfig config;
    public final int contentPadding;
    public final int contentMargin;
    public Bundle savedState;

    /**
     * Host hooks. Every call made from this view checks listener for null first.
     */
    public interface ItemDetailCallback {
        void dismissDialog();

        void clearFilter();

        void onMapClick(View view);

        void onFavoriteClick(Item item, Button favoriteButton, View contactAreaBottom);

        void setViewSelected(View view, boolean selected);

        void onItemEvent(Item item, int index, String action);

        void onKeywordSearch(String name);

        void onCallClick(View view);

        Map<String, Object> getTrackingParams();

        int getContentHeight();

        void logEvent(String event, String category, String action);

        void onCallClick2(View view);

        Member getMember();

        void applyFilters(Map<String, Object> filters);

        void onItemAction(View view, Item item, int index, String action);

        void onContactClick(View view);

        void onTagClick(View view, String tag);

        void onClose();

        void onFilterApplied(View editSearchLayout, Map<String, String> filters);

        void onRefresh();

        void hideLoading();

        boolean isLoggedIn();

        void onContactClick2(View view);

        int getContentWidth();

        void onLinkClicked(String url);

        void onContactClick3(View view);

        void applyOptionFilters(HashMap<String, Set<String>> map);

        void onReportClick(View view);

        void onReport(String srl, String reason, String content);

        void onClose2();
    }

    /**
     * Appends the second recommendation section as a new bottomLayout under its own title.
     * SellItem hands off to setupRecomList; other items get a horizontally scrolling row of cards.
     */
    public void setupOtherRcmd(ViewGroup container) {
        int nMargin = 8;
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rootParams.topMargin = dpToPx(nMargin);
        // Replaced on every call. Layouts from earlier calls stay in their containers.
        bottomLayout = new LinearLayout(getContext());
        bottomLayout.setLayoutParams(rootParams);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(bottomLayout);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = dpToPx(nMargin);

        TextView titleTextView = new TextView(getContext());
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setTextSize(19);
        titleTextView.setTextColor(Color.parseColor("#333333"));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setSingleLine(true);
        titleTextView.setGravity(Gravity.LEFT);
        // Uses the default title when nearList is null or its other-list title is empty.
        titleTextView.setText((nearList == null || textutil.StringUtils.isEmpty(nearList.getOtherListTitle()) ? "別人也在看" : nearList.getOtherListTitle()) + " ");
        bottomLayout.addView(titleTextView);

        if (item instanceof SellItem) {
            setupRecomList(bottomLayout, otherItems);
        } else {
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );

            HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(200)));
            bottomLayout.addView(scrollView);

            LinearLayout linearLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            linearLayout.setLayoutParams(contentParams);
            scrollView.addView(linearLayout);

            // otherItems must not be null. An empty list leaves an empty 200dp strip under the
            // title.
            for (int i = 0; i < otherItems.size(); i++) {
                // This local shadows the item field. The click listener captures the local, so
                // each card reports its own item and position.
                Item item = otherItems.get(i);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                cardParams.rightMargin = dpToPx(nMargin);
                String info = String.format("%s %s", item.getTypecode(), item.getTotalsize());
                ProductCardView cardView = new ProductCardView(getContext());
                cardView.setLayoutParams(cardParams);
                cardView.bind(item.getImage(), info, item.getPrice(), item.getAddress());
                linearLayout.addView(cardView);
                int index = i;
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while no listener is set.
                        if (listener == null) return;
                        listener.onItemAction(view, item, index, null);
                    }
                });
            }
        }
        // The section is built even when expanded, just hidden. expanded is read once here, so
        // later changes to it do not update this visibility by themselves.
        bottomLayout.setVisibility(!expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the price block: the price with a smaller unit, an optional parking note, and for
     * discounted items the original price struck through with an icon.
     */
    public void setupPriceRent(ViewGroup container) {
        int padding = dpToPx(4);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f
        );
        LinearLayout priceContainer = new LinearLayout(getContext());
        priceContainer.setLayoutParams(rootParams);
        priceContainer.setOrientation(LinearLayout.VERTICAL);
        container.addView(priceContainer);

        // shrink the first character of the unit that follows the number
        String priceString = item.getPrice();
        // Captures the trailing run of characters that are neither digits nor commas. Example:
        // "1,200 元/月" gives " 元/月" and index 5, so the 0.6 span covers the space before the unit.
        // indexOf returns the first place that text occurs in the price.
        Matcher matcher = Pattern.compile("([^\\d,]*)$").matcher(item.getPrice());
        int index;
        if (matcher.find()) {
            index = priceString.indexOf(matcher.group());
        } else {
            index = -1;
        }
        Spannable priceSpannable = new SpannableString(priceString);
        if (index > -1) {
            priceSpannable.setSpan(new RelativeSizeSpan(0.6f), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        LinearLayout.LayoutParams priceLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        LinearLayout priceLayout = new LinearLayout(getContext());
        priceLayout.setOrientation(LinearLayout.HORIZONTAL);
        priceLayout.setGravity(Gravity.CENTER);
        priceLayout.setLayoutParams(priceLayoutParams);
        priceLayout.setBackgroundColor(Color.parseColor("#F2F2F2"));
        priceLayout.setPadding(padding, padding, padding, padding);
        priceContainer.addView(priceLayout);

        LinearLayout.LayoutParams priceTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        TextView priceTextView = new TextView(getContext());
        priceTextView.setGravity(Gravity.CENTER);
        priceTextView.setLayoutParams(priceTextParams);
        priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        priceTextView.setTextColor(Color.parseColor("#F63757"));
        priceTextView.setText(priceSpannable);
        priceLayout.addView(priceTextView);

        LinearLayout.LayoutParams parkingLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        LinearLayout parkingLayout = new LinearLayout(getContext());
        parkingLayout.setOrientation(LinearLayout.HORIZONTAL);
        parkingLayout.setLayoutParams(parkingLayoutParams);
        parkingLayout.setPadding(padding, padding, padding, padding);
        parkingLayout.setBackgroundColor(Color.parseColor("#E4E4E4"));
        priceContainer.addView(parkingLayout);

        String parkingsPriceIncluded = item.getParkingsPriceIncluded();
        TextView parkingTextView = new TextView(getContext());
        parkingTextView.setGravity(Gravity.CENTER);
        parkingTextView.setLayoutParams(parkingLayoutParams);
        parkingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        parkingTextView.setTextColor(Color.parseColor("#646464"));
        parkingTextView.setText(parkingsPriceIncluded);
        parkingLayout.addView(parkingTextView);
        // The row is still added but hidden when there is no parking text, so it takes no space.
        if (textutil.StringUtils.isEmpty(parkingsPriceIncluded)) {
            parkingLayout.setVisibility(View.GONE);
        }

        // Only discounted items get the struck-through original-price row. Other items end with
        // the price and parking rows.
        if (!item.isLowerPrice()) {
            return;
        }

        // original price, struck through
        Spannable maxPriceSpannable = new SpannableString("");
        // %1$10s right-aligns the max price in ten columns. Example: "1,500 萬" (7 chars) gets
        // three leading spaces. getMaxPrice() must not be null here, since it is also handed to
        // the matcher.
        String maxPriceText = String.format("原價：  %1$10s", item.getMaxPrice());
        // The pattern needs at least one character, so an empty max price leaves maxPriceSpannable
        // empty and the row shows no text. group() is the whole match, which spans the entire max
        // price. The strike therefore covers just that text inside the label, not the prefix or
        // padding.
        Matcher maxPriceMatcher = Pattern.compile(".+?(\\d*.*)$").matcher(item.getMaxPrice());
        if (maxPriceMatcher.find()) {
            String group = maxPriceMatcher.group();
            int start = maxPriceText.indexOf(group);
            maxPriceSpannable = new SpannableString(maxPriceText);
            maxPriceSpannable.setSpan(new StrikethroughSpan(), start, group.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        LinearLayout.LayoutParams maxPriceLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        LinearLayout maxPriceLayout = new LinearLayout(getContext());
        maxPriceLayout.setOrientation(LinearLayout.HORIZONTAL);
        maxPriceLayout.setLayoutParams(maxPriceLayoutParams);
        maxPriceLayout.setGravity(Gravity.CENTER);
        maxPriceLayout.setBackgroundColor(Color.parseColor("#E4E4E4"));
        maxPriceLayout.setPadding(padding, padding, padding, padding);
        priceContainer.addView(maxPriceLayout);

        LinearLayout.LayoutParams maxPriceTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        TextView maxPriceTextView = new TextView(getContext());
        maxPriceTextView.setLayoutParams(maxPriceTextParams);
        maxPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        maxPriceTextView.setTextColor(Color.parseColor("#646464"));
        maxPriceTextView.setText(maxPriceSpannable);
        maxPriceLayout.addView(maxPriceTextView);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        iconParams.topMargin = padding;
        iconParams.leftMargin = padding * 2;
        View iconView = new View(getContext());
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(2131231651);
        maxPriceLayout.addView(iconView);
    }

    /**
     * Builds three equal columns (total price, unit price, total size). Each has an optional top
     * row and an optional note row, or a spacer in their place.
     */
    public void setupPriceRow(ViewGroup container) {
        int margin = dpToPx(0);
        int grayColor = Color.parseColor("#646464");
        int redColor = Color.parseColor("#F63757");
        String parkingsPriceIncluded = item.getParkingsPriceIncluded();
        String totalSizeAndParking = item.getTotalSizeAndParking();
        String totalSize;
        // Size including parking takes precedence over the plain total size. When it is present,
        // the "含車位" note is also added under the size column. If both are empty, the value shows
        // "-".
        if (textutil.StringUtils.isEmpty(totalSizeAndParking)) {
            totalSize = item.getTotalSize();
        } else {
            totalSize = totalSizeAndParking;
        }
        String sizeText = textutil.StringUtils.isEmpty(totalSize) ? "-" : totalSize;
        StyledText sizeStyledText = new StyledText("總 ").colorHex("#FF333333").size(12).baseline(true, 18).apply();
        // Removes spaces and 坪 so the unit is not doubled when re-appended at a smaller size.
        // Example: "35.2 坪" is shown as "總 35.2 坪".
        String sizeValue = sizeText.replaceAll("[\\s坪]*", "");
        Spanned sizeSpanned = sizeStyledText
                .append(new StyledText(sizeValue).colorHex("#FF333333").size(18).apply())
                .append(new StyledText(" 坪").colorHex("#FF333333").size(12).apply())
                .toSpanned();

        // One LayoutParams instance is shared by all three columns. Width 0 with weight 1 splits
        // the row into equal thirds, and any change to it moves all three columns.
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        columnParams.leftMargin = margin;
        columnParams.rightMargin = margin;
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int lineHeight = dpToPx(20);
        int linePadding = dpToPx(4);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The spacer height equals the minimum height given to note rows (lineHeight). This
        // instance is shared by every spacer below.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);

        // spacer rows keep the three columns aligned
        boolean hasMaxPrice = item.isLowerPrice() && !textutil.StringUtils.isEmpty(item.getMaxPrice());
        // True when any column has a note row: parking price text, the exclude-garage flag, or
        // size including parking. It is the negation of "all three absent". Each column then adds
        // either its own note or a spacer, so the bottom rows of the three columns start at the
        // same height.
        boolean hasNoteRow = !(textutil.StringUtils.isEmpty(parkingsPriceIncluded)
                && (!item.isUnitPriceExcludeGarage() && textutil.StringUtils.isEmpty(totalSizeAndParking)));

        // total price column
        LinearLayout priceColumn = new LinearLayout(getContext());
        priceColumn.setLayoutParams(columnParams);
        priceColumn.setOrientation(LinearLayout.VERTICAL);
        priceColumn.setGravity(Gravity.START);
        if (item.isLowerPrice() && !textutil.StringUtils.isEmpty(item.getMaxPrice())) {
            TextView maxPriceTextView = new TextView(getContext());
            maxPriceTextView.setLayoutParams(noteParams);
            maxPriceTextView.setMinHeight(lineHeight);
            maxPriceTextView.setPadding(0, linePadding, 0, linePadding);
            maxPriceTextView.setGravity(Gravity.START);
            maxPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            maxPriceTextView.setTextColor(grayColor);
            String maxPrice = item.getMaxPrice();
            SpannableString maxPriceSpannable = new SpannableString(maxPrice);
            maxPriceSpannable.setSpan(new StrikethroughSpan(), 0, maxPriceSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            maxPriceTextView.setText(maxPriceSpannable);
            priceColumn.addView(maxPriceTextView);
        } else if (hasMaxPrice) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            priceColumn.addView(spacer);
        }
        TextView priceTextView = new TextView(getContext());
        priceTextView.setLayoutParams(valueParams);
        priceTextView.setGravity(Gravity.START);
        float valueTextSize = 18;
        priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
        priceTextView.setTextColor(redColor);
        // Removes whitespace and every 萬, then appends exactly one. Example: "1280萬" becomes "1280
        // 萬". getPrice() must not be null.
        String priceFormatted = String.format("%s %s", item.getPrice().replaceAll("[\\s萬]*", ""), "萬");
        String priceText = new SpannableString(priceFormatted).toString();
        priceTextView.setText(new StyledText(priceText).apply().toSpanned());
        priceColumn.addView(priceTextView);
        if (!textutil.StringUtils.isEmpty(parkingsPriceIncluded)) {
            TextView parkingTextView = new TextView(getContext());
            parkingTextView.setLayoutParams(noteParams);
            parkingTextView.setMinHeight(lineHeight);
            parkingTextView.setPadding(0, linePadding, 0, linePadding);
            parkingTextView.setGravity(Gravity.START);
            parkingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            parkingTextView.setTextColor(grayColor);
            parkingTextView.setText(parkingsPriceIncluded);
            priceColumn.addView(parkingTextView);
        } else if (hasNoteRow) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            priceColumn.addView(spacer);
        }
        container.addView(priceColumn);

        // unit price column
        LinearLayout unitPriceColumn = new LinearLayout(getContext());
        unitPriceColumn.setLayoutParams(columnParams);
        unitPriceColumn.setOrientation(LinearLayout.VERTICAL);
        unitPriceColumn.setGravity(Gravity.START);
        if (hasMaxPrice) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            unitPriceColumn.addView(spacer);
        }
        LinearLayout unitPriceLayout = new LinearLayout(getContext());
        unitPriceLayout.setOrientation(LinearLayout.HORIZONTAL);
        unitPriceLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        unitPriceLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView unitPriceTextView = new TextView(getContext());
        unitPriceTextView.setLayoutParams(valueParams);
        unitPriceTextView.setGravity(Gravity.START);
        unitPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
        unitPriceTextView.setTextColor(redColor);
        boolean systemSinglePrice = item.isSystemSinglePrice();
        String unitPrice;
        if (textutil.StringUtils.isEmpty(item.getUnitPrice())) {
            // An empty unit price shows "--", with the unit still appended.
            unitPrice = "--";
        } else {
            // Removes whitespace, 萬, / and 坪 wherever they occur; the unit is re-added at 12sp.
            // Example: "45.6 萬/坪" becomes "45.6".
            unitPrice = item.getUnitPrice().replaceAll("[\\s萬/坪]*", "");
        }
        StyledText unitPriceStyledText = new StyledText(unitPrice).color(redColor).size(18).baseline(true, 18).apply();
        // The trailing space is added only when the info icon follows the text.
        String unitSuffix = new StringBuilder().append(" 萬/坪").append(systemSinglePrice ? " " : "").toString();
        unitPriceTextView.setText(unitPriceStyledText.append(new StyledText(unitSuffix).color(redColor).size(12).apply()).toSpanned());
        unitPriceLayout.addView(unitPriceTextView);
        // Only prices flagged as system-calculated get the tappable info icon and its bubble.
        if (systemSinglePrice) {
            // info icon that explains the system-calculated unit price in a bubble
            ImageView infoImageView = new ImageView(getContext());
            infoImageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            infoImageView.setImageResource(2131231145);
            infoImageView.setPadding(margin >> 1, 0, 0, 0);
            infoImageView.setClickable(true);
            infoImageView.setFocusable(true);
            BubbleLayout bubbleLayout = (BubbleLayout) LayoutInflater.from(getContext()).inflate(2131558661, null);
            ((TextView) bubbleLayout.findViewById(2131362022))
                    .setText("此單價由系統自動計算進行顯示，\n公式=總價/建物登記坪數");
            // One popup is built per call and reused on every tap of the icon.
            PopupWindow bubblePopup = popup.BubblePopupFactory.create(getContext(), bubbleLayout);
            bubblePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Cleared on dismiss, so popupWindow holds a bubble only while it is showing.
                    ItemDetailView.this.popupWindow = null;
                    onPopupDismissed();
                }
            });
            infoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    // UNSPECIFIED specs give the bubble's natural size. This is needed because it
                    // has not been laid out before it is first shown.
                    bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Falls back to the root view's size when there is no listener to supply
                    // content dimensions. The width below does the same.
                    int windowHeight = listener != null ? listener.getContentHeight() : view.getRootView().getHeight();
                    // show above the icon when the bubble would run past the bottom
                    boolean showAbove = bubbleLayout.getMeasuredHeight() + location[1] > windowHeight;
                    bubbleLayout.setArrowDirection(showAbove ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                    int bubbleWidth = bubbleLayout.getMeasuredWidth();
                    int anchorCenterX = location[0] + view.getWidth() / 2;
                    int windowWidth = listener != null ? listener.getContentWidth() : view.getRootView().getWidth();
                    // Clamps the bubble inside [0, windowWidth]. Example: window 1080, bubble 600,
                    // icon center 1000 gives a centered x of 700, capped to 480. If the bubble is
                    // wider than the window, min goes negative and max pins it to 0.
                    int showX = Math.max(0, Math.min(windowWidth - bubbleWidth, anchorCenterX - bubbleWidth / 2));
                    // The arrow offset is measured from the bubble's left edge, so after the shift
                    // it still points at the icon center. With the numbers above the offset is
                    // 1000 - 480 = 520, less half the arrow width.
                    bubbleLayout.setArrowPosition(anchorCenterX - showX - bubbleLayout.getArrowWidth() / 2.0f);
                    // Measured again after the arrow is set, so showY uses the final height when
                    // placing the bubble above the icon.
                    bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int showY;
                    if (showAbove) {
                        showY = location[1] - bubbleLayout.getMeasuredHeight();
                    } else {
                        showY = location[1] + view.getHeight();
                    }
                    bubblePopup.showAtLocation(view, Gravity.NO_GRAVITY, showX, showY);
                    // Set only after showAtLocation, pairing with the reset in the dismiss
                    // listener.
                    ItemDetailView.this.popupWindow = bubblePopup;
                    onPopupShown();
                }
            });
            unitPriceLayout.addView(infoImageView);
        }
        unitPriceColumn.addView(unitPriceLayout);
        if (item.isUnitPriceExcludeGarage()) {
            TextView excludeGarageTextView = new TextView(getContext());
            excludeGarageTextView.setLayoutParams(noteParams);
            excludeGarageTextView.setMinHeight(lineHeight);
            excludeGarageTextView.setPadding(0, linePadding, 0, linePadding);
            excludeGarageTextView.setGravity(Gravity.START);
            excludeGarageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            excludeGarageTextView.setTextColor(grayColor);
            excludeGarageTextView.setText("扣除車位");
            unitPriceColumn.addView(excludeGarageTextView);
        } else if (hasNoteRow) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            unitPriceColumn.addView(spacer);
        }
        container.addView(unitPriceColumn);

        // total size column
        LinearLayout sizeColumn = new LinearLayout(getContext());
        sizeColumn.setLayoutParams(columnParams);
        sizeColumn.setOrientation(LinearLayout.VERTICAL);
        sizeColumn.setGravity(Gravity.START);
        if (hasMaxPrice) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            sizeColumn.addView(spacer);
        }
        TextView sizeTextView = new TextView(getContext());
        sizeTextView.setLayoutParams(valueParams);
        sizeTextView.setGravity(Gravity.START);
        sizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
        sizeTextView.setText(sizeSpanned);
        sizeColumn.addView(sizeTextView);
        if (!textutil.StringUtils.isEmpty(totalSizeAndParking)) {
            TextView includeParkingTextView = new TextView(getContext());
            includeParkingTextView.setLayoutParams(noteParams);
            includeParkingTextView.setMinHeight(lineHeight);
            includeParkingTextView.setPadding(0, linePadding, 0, linePadding);
            includeParkingTextView.setGravity(Gravity.START);
            includeParkingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            includeParkingTextView.setTextColor(grayColor);
            includeParkingTextView.setText("含車位");
            sizeColumn.addView(includeParkingTextView);
        } else if (hasNoteRow) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(spacerParams);
            sizeColumn.addView(spacer);
        }
        container.addView(sizeColumn);
    }

    /**
     * Appends the nearby section as a new bodyLayout titled from nearList. SellItem hands off to
     * setupCompareStyleResv; other items get a horizontally scrolling row of cards.
     */
    public void setupRcmd(ViewGroup container) {
        int nMargin = 8;
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearLayoutParams.topMargin = dpToPx(nMargin);
        // Replaced on every call, like bottomLayout.
        bodyLayout = new LinearLayout(getContext());
        bodyLayout.setLayoutParams(linearLayoutParams);
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(bodyLayout);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLayoutParams.bottomMargin = dpToPx(nMargin);
        TextView nearbyHouseTextView = new TextView(getContext());
        nearbyHouseTextView.setLayoutParams(titleLayoutParams);
        nearbyHouseTextView.setTextSize(19);
        nearbyHouseTextView.setTextColor(Color.parseColor("#333333"));
        nearbyHouseTextView.setText(item.getHname());
        nearbyHouseTextView.setEllipsize(TextUtils.TruncateAt.END);
        nearbyHouseTextView.setSingleLine(true);
        nearbyHouseTextView.setGravity(Gravity.LEFT);
        // nearList must not be null here. setupOtherRcmd checks it, but this line does not.
        nearbyHouseTextView.setText(nearList.getTitle() + " ");
        bodyLayout.addView(nearbyHouseTextView);

        if(item instanceof SellItem) {
            setupCompareStyleResv(bodyLayout);
            bodyLayout.setVisibility(!expanded ? View.VISIBLE : View.GONE);
        } else {
            LinearLayout.LayoutParams horizontalScrollViewLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getContext());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(200)
            );
            horizontalScrollView.setLayoutParams(params2);
            bodyLayout.addView(horizontalScrollView);

            LinearLayout otherRecommandSellItemLinearLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            otherRecommandSellItemLinearLayout.setLayoutParams(linearLayoutParams3);
            horizontalScrollView.addView(otherRecommandSellItemLinearLayout);


            // nearbyItems must not be null. Card layout and click handling match setupOtherRcmd,
            // and each card reports its own item and position.
            for (int i = 0; i < nearbyItems.size(); i++) {
                Item item = nearbyItems.get(i);
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                childParams.rightMargin = dpToPx(nMargin);
                String info = String.format("%s %s", item.getTypecode(), item.getTotalsize());
                ProductCardView itemView = new ProductCardView(getContext());
                itemView.setLayoutParams(childParams);
                itemView.bind(item.getImage(), info, item.getPrice(), item.getAddress());
                otherRecommandSellItemLinearLayout.addView(itemView);
                int finalI = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null) return;
                        listener.onItemAction(view, item, finalI, null);
                    }
                });
            }

            bodyLayout.setVisibility(!expanded ? View.VISIBLE : View.GONE);
        }
    }
}
