package com.zennotia.mobile.ui;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.HtmlTextBuilder;
import com.zennotia.mobile.util.StyledText;
import app.browser.ViewUtils;
import kit.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import resources.ResourceUtils;
import textutil.StringUtils;

public class ItemDetailView extends LinearLayout {
    public LinearLayout basicInfoLayout;
    public ItemCardListView recommendItems;
    public ItemCardListView othersPanel;
    public TextView favoriteText;
    public ImageView detailImage;
    public LinearLayout contactLayout;
    public int currentTab;
    public ItemContact contact;
    public Item item;
    public boolean expanded;
    public boolean isEnvironmentShown;
    public boolean descriptionExpanded;
    public int scrollOffset;
    public ItemDetailListener itemListener;
    public TextView titleView;
    public ItemDetailCallback listener;
    public List<Item> otherItems;
    public NearList nearList;
    public ItemCommunityInfo communityInfo;
    public EnvironmentInfo environmentInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;
    public final String emptyText;
    public final Logger formatter;
    public final int textColor;
    public final int dividerColor;
    public int lastScrollY;

    public void setupRentNote(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams bannerParams = new LayoutParams(-1, -2);
        // 4 × 8 dp = 32 dp above the banner.
        bannerParams.topMargin = spacing << 2;

        LinearLayout banner = new LinearLayout(getContext());
        banner.setTag("note");
        banner.setLayoutParams(bannerParams);
        banner.setOrientation(1);
        // basicInfoLayout is reassigned here to point at this banner.
        basicInfoLayout = banner;
        parent.addView(banner);

        LayoutParams titleParams = new LayoutParams(-2, -2);
        titleParams.gravity = 1;

        TextView titleText = new TextView(getContext());
        titleText.setLayoutParams(titleParams);
        titleText.setTextSize(14.0f);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setGravity(17);
        titleText.setText("出租人及承租人請注意 ");
        titleText.setTextColor(Color.parseColor("#FF75B8"));
        // 8 dp / 4 = 2 dp vertical padding inside the pink outline.
        int smallPadding = spacing >> 2;
        titleText.setPadding(spacing, smallPadding, spacing, smallPadding);
        ViewUtils.setBackgroundDrawable(titleText, createPinkOutline());
        banner.addView(titleText);

        LayoutParams noteParams = new LayoutParams(-1, -2);
        noteParams.topMargin = spacing;
        noteParams.bottomMargin = spacing * 2;

        TextView noteText = new TextView(getContext());
        // 32 dp left and right, 16 dp top and bottom.
        int horizontalPadding = spacing << 2;
        int verticalPadding = spacing << 1;
        noteText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        noteText.setTextColor(Color.parseColor("#FF75B8"));
        noteText.setTextSize(11.0f);
        noteText.setLayoutParams(noteParams);
        noteText.setText("內政部公告之「房屋租賃定型化契約應記載及不得記載事項」於106年1月1日生效，倘租賃房屋作住宅使用，請出、承租雙方使用符合「房屋租賃定型化契約應記載及不得記載事項」之房屋租賃契約，以保障雙方權益。");
        banner.addView(noteText);
    }

    public void setupRentOffer(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams containerParams = new LayoutParams(-1, -2);
        containerParams.topMargin = spacing;

        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(containerParams);
        container.setOrientation(1);
        parent.addView(container);

        LayoutParams titleParams = new LayoutParams(-1, -2);
        titleParams.bottomMargin = spacing;

        TextView panelTitle = new TextView(getContext());
        panelTitle.setLayoutParams(titleParams);
        panelTitle.setTextSize(19.0f);
        panelTitle.setTextColor(Color.parseColor("#333333"));
        panelTitle.setText(item.getHname());
        panelTitle.setEllipsize(TextUtils.TruncateAt.END);
        panelTitle.setSingleLine(true);
        panelTitle.setGravity(3);
        panelTitle.setText("房東提供");
        container.addView(panelTitle);

        Map<String, String> data = getEquipmentDetails();
        // With no equipment data, the whole panel including its title is hidden.
        if (!data.isEmpty()) {
            addMapRows(container, data);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    public void setupRentRule(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams containerParams = new LayoutParams(-1, -2);
        containerParams.topMargin = spacing;

        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(containerParams);
        container.setOrientation(1);
        parent.addView(container);

        LayoutParams titleParams = new LayoutParams(-1, -2);
        titleParams.bottomMargin = spacing;

        TextView panelTitle = new TextView(getContext());
        panelTitle.setLayoutParams(titleParams);
        panelTitle.setTextSize(19.0f);
        panelTitle.setTextColor(Color.parseColor("#333333"));
        panelTitle.setText(item.getHname());
        panelTitle.setEllipsize(TextUtils.TruncateAt.END);
        panelTitle.setSingleLine(true);
        panelTitle.setGravity(3);
        panelTitle.setText("租屋守則");
        container.addView(panelTitle);

        Map<String, String> data = getRentDetails();
        // With no rent data only the title is shown; the container stays visible.
        if (!data.isEmpty()) {
            addMapRows(container, data);
        }
    }

    public void setupSep(ViewGroup parent) {
        // An 8 dp band with 8 dp margins above and below, so each separator takes 24 dp of height.
        int height = dpToPx(8);

        LayoutParams divParams = new LayoutParams(-1, height);
        divParams.topMargin = height;
        divParams.bottomMargin = height;

        View divider = new View(getContext());
        divider.setLayoutParams(divParams);
        divider.setBackgroundColor(Color.parseColor("#F5F5F5"));
        parent.addView(divider);
    }

    public void setupTopPanel(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams rowParams = new LayoutParams(-1, -2);
        rowParams.bottomMargin = spacing;

        List<String> badges = getBadges();

        if (item instanceof RentItem) {
            // Rent items always get the plain title row. Their badges are placed below the address
            // instead of next to the title.
            LinearLayout row = new LinearLayout(getContext());
            row.setLayoutParams(rowParams);
            row.setOrientation(0);
            row.setGravity(16);
            parent.addView(row);

            // Width 1 with weight 1 lets the section take the remaining row width.
            LayoutParams secondParams = new LayoutParams(1, -2);
            secondParams.weight = 1;
            addSpacedSection(secondParams, row);

        } else if (!badges.isEmpty()) {
            FrameLayout frame = new FrameLayout(getContext());
            frame.setLayoutParams(rowParams);
            frame.setPadding(0, 0, 0, spacing);
            parent.addView(frame);

            LayoutParams firstParams = new LayoutParams(-1, -2);

            LinearLayout wrapper = new LinearLayout(getContext());
            wrapper.setOrientation(0);
            wrapper.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            frame.addView(wrapper);

            LinearLayout badgeList = new LinearLayout(getContext());
            badgeList.setOrientation(0);
            FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(-2, -2);
            // START | BOTTOM, so the badges sit at the bottom-left of the frame under the title
            // wrapper.
            listParams.gravity = 8388691;
            badgeList.setLayoutParams(listParams);

            for (int index = 0; index < badges.size(); ++index) {
                LayoutParams badgeParams = new LayoutParams(-2, -2);
                // The first badge has no left margin; each later one is 6 dp from the previous
                // badge.
                if (index != 0) {
                    badgeParams.leftMargin = dpToPx(6);
                }
                View badge = createBadge(badges.get(index));
                badge.setLayoutParams(badgeParams);
                badgeList.addView(badge);
            }
            frame.addView(badgeList);

            addTitle(firstParams, wrapper, badgeList, 6, frame);
        } else {
            LinearLayout row = new LinearLayout(getContext());
            row.setLayoutParams(rowParams);
            row.setOrientation(0);
            row.setGravity(16);
            parent.addView(row);

            LayoutParams secondParams = new LayoutParams(1, -2);
            secondParams.weight = 1;
            addSpacedSection(secondParams, row);
        }

        // Address row
        parent.addView(createDetailRow("", item.getAddress(), 2131231235,
                Color.parseColor("#868686"), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Map clicks are dropped while no callback is attached.
                        if (listener == null) return;
                        listener.onMapClick(v);
                    }
                }));

        // Badge row below the address for rent items
        if (item instanceof RentItem && !badges.isEmpty()) {
            LayoutParams infoParams = new LayoutParams(-1, -2);
            infoParams.bottomMargin = spacing;
            infoParams.topMargin = 0;

            LinearLayout infoRow = new LinearLayout(getContext());
            infoRow.setLayoutParams(infoParams);
            infoRow.setOrientation(0);
            infoRow.setPadding(0, spacing, 0, spacing);
            parent.addView(infoRow);

            for (int index = 0; index < badges.size(); ++index) {
                LayoutParams itemParams = new LayoutParams(-2, -2);
                if (index != 0) {
                    itemParams.leftMargin = dpToPx(6);
                }
                View item2 = createBadge(badges.get(index));
                item2.setLayoutParams(itemParams);
                infoRow.addView(item2);
            }
        }

        // Price row
        LayoutParams priceParams = new LayoutParams(-1, -2);
        priceParams.topMargin = spacing;

        LinearLayout priceLayout = new LinearLayout(getContext());
        priceLayout.setLayoutParams(priceParams);
        priceLayout.setOrientation(0);
        parent.addView(priceLayout);

        // Sale items get the price row plus a separate links row. Every other item type gets the
        // rent price and community info in the same price row.
        if (item instanceof SellItem) {
            setupPriceRow(priceLayout);
            LayoutParams linksParams = new LayoutParams(-1, -2);
            linksParams.topMargin = spacing;

            LinearLayout linksLayout = new LinearLayout(getContext());
            linksLayout.setLayoutParams(linksParams);
            linksLayout.setOrientation(0);
            linksLayout.setGravity(16);
            parent.addView(linksLayout);

            setupLinksRow(linksLayout);
        } else {
            setupPriceRent(priceLayout);
            setupCommunityRent(priceLayout);
        }
    }

    public void addMapRows(LinearLayout container, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().intern();
            Integer iconRes = getCategoryIconRes(key);
            container.addView(createIconRow(key, entry.getValue(), iconRes, null, null, null));
        }
    }

    public void addDetailRows(LinearLayout container, Map<String, String> map) {
        int spacing = dpToPx(4);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Integer iconRes = getCategoryIconRes(key);

            LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setOrientation(1);
            itemLayout.setLayoutParams(new LayoutParams(-1, -2));
            itemLayout.setPadding(0, spacing, 0, spacing);

            LinearLayout headerLayout = new LinearLayout(getContext());
            headerLayout.setOrientation(0);
            headerLayout.setGravity(16);
            headerLayout.setLayoutParams(new LayoutParams(-1, -2));

            TextView keyView = new TextView(getContext());
            keyView.setTextColor(Color.parseColor("#2D2D2D"));
            keyView.setTextSize(14.0f);
            // Style 1 is bold.
            keyView.setTypeface(null, 1);
            keyView.setLayoutParams(new LayoutParams(-2, -2));
            keyView.setText(key);
            keyView.setSingleLine(true);

            // The icon is added only when a resource id exists and the scaled drawable is
            // non-null. Otherwise the key is shown as text alone.
            if (iconRes != null) {
                Drawable icon = ViewUtils.scaleDrawable(getContext(), ResourceUtils.getDrawable(getContext(), iconRes), 30);
                if (icon != null) {
                    keyView.setGravity(16);
                    keyView.setCompoundDrawablePadding(dpToPx(4));
                    keyView.setCompoundDrawables(icon, null, null, null);
                }
            }

            headerLayout.addView(keyView);
            itemLayout.addView(headerLayout);

            LayoutParams valueParams = new LayoutParams(-1, -2);
            valueParams.leftMargin = dpToPx(4);

            TextView valueView = new TextView(getContext());
            valueView.setTextColor(Color.parseColor("#595959"));
            valueView.setTextSize(12.0f);
            valueView.setLayoutParams(valueParams);
            // Empty values are shown as "--" so that the row keeps its height.
            if (StringUtils.isEmpty(value)) {
                value = "--";
            }
            valueView.setText(value);

            itemLayout.addView(valueView);
            container.addView(itemLayout);
        }
    }

    /**
     * Lays entries out two per row, in map iteration order. An odd entry left at the end is paired
     * with empty strings so the row stays two columns wide.
     */
    public void addPairRows(LinearLayout container, Map<String, String> map) {
        List<String> pair = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().intern();
            pair.add(key);
            pair.add(entry.getValue());

            // Keys are interned, so this identity check matches the literal. "可遷入日" always gets a
            // full-width row of its own. If an earlier entry is still waiting for a partner (size
            // 4 counts it plus this key), that entry is flushed first as a single row, so the
            // order is kept.
            if (key.intern() == "可遷入日") {
                if (pair.size() == 4) {
                    container.addView(createRow(pair.get(0), pair.get(1), null, null));
                }
                container.addView(createRow(key, entry.getValue(), null, null));
                pair.clear();
            } else if (pair.size() == 4) {
                container.addView(createDualRow(pair.get(0), pair.get(1), pair.get(2), pair.get(3)));
                pair.clear();
            } else if (index == map.size() - 1) {
                container.addView(createDualRow(pair.get(0), pair.get(1), "", ""));
                pair.clear();
            }
            ++index;
        }
    }

    public void highlightFirst() {
        TextView tv = this.favoriteText;
        // Runs only when both the favorite text and the image exist. Otherwise nothing changes.
        if (tv != null && this.detailImage != null) {
            tv.setTextColor(Color.parseColor("#FF82AB"));
            this.detailImage.setPressed(true);
        }
    }

    /**
     * Hides the nearby link when there are no samples, whatever the server flag says. The text and
     * click handler are set only when the flag turned it visible.
     */
    public final void bindRealPriceNearby(ItemDetailRealPrice price, View view) {
        TextView nearbyText = (TextView) view.findViewById(2131363057);
        Boolean showRealpriceNearby = price.getShowRealpriceNearby();
        nearbyText.setVisibility(showRealpriceNearby != null && showRealpriceNearby.booleanValue() ? View.VISIBLE : View.GONE);
        List<ItemDetailRealPrice.Sample> samples = price.getSamples();
        if (samples != null && !samples.isEmpty()) {
            if (nearbyText.getVisibility() == View.VISIBLE) {
                nearbyText.setText(new HtmlTextBuilder("找屋管家").color("#FF7D0A").bold()
                        .append(new HtmlTextBuilder("為您分析此物件鄰近實價交易，立即索取 >")
                                .bold()).build());
                nearbyText.setOnClickListener(v -> listener.onRealPriceNearbyClick());
            }
            return;
        }
        nearbyText.setVisibility(View.GONE);
    }

    // Fills the real price panel: header, "more" link and one block of table rows per sample.
    public final void bindRealPrice(View view, ItemDetailRealPrice data, boolean isRent) {
        Integer total = data.getTotal();
        boolean visible;
        if (isRent && (total == null || total.intValue() <= 0)) {
            visible = false;
        } else {
            visible = true;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        String url = data.getUrl();
        if (!visible) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        view.findViewById(2131363062).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(url)) {
                    listener.onLinkClicked(url);
                }
            }
        });

        TextView moreText = (TextView) view.findViewById(2131363050);
        TableLayout table = (TableLayout) view.findViewById(2131363052);
        // The count label is set only when both url and total exist; otherwise the layout's own
        // text stays.
        if (StringUtils.isNotEmpty(url) && total != null) {
            int count = total;
            if (!isRent && count <= 0) {
                moreText.setText("看更多 >");
            } else {
                moreText.setText(new StyledText("共")
                        .append(new StyledText(String.valueOf(total.intValue())))
                        .append(new StyledText("筆 >")).build());
            }
        }

        if (!isRent) {
            TextView titleText = (TextView) view.findViewById(2131363061);
            // Posted so that moreText has been measured. Before layout getMeasuredWidth() is 0.
            // Example: content width 1080, paddings 32 + 32 and moreText 200 give the title 1080 -
            // 64 - 200 = 816 px.
            moreText.post(new Runnable() {
                @Override
                public void run() {
                    int width = listener.getContentWidth() - view.getPaddingLeft() - view.getPaddingRight();
                    titleText.getLayoutParams().width = width - moreText.getMeasuredWidth();
                    moreText.setGravity(5);
                    // Unit 2 is scaled pixels (sp).
                    titleText.setTextSize(2, 16.0f);
                    titleText.setTypeface(null, 0);
                    String location = data.getRoad() + " " + data.getTypecode();
                    titleText.setText(new StyledText("鄰近")
                            .append(new StyledText(location).bold())
                            .append(new StyledText("實價登錄")).build());
                }
            });
        }

        // Only sale panels read the parking flag. When it is set, the unit price is drawn plain
        // and without the "萬/坪" suffix.
        boolean showParking = !isRent && data.getParkingType() != null && data.getParkingType().booleanValue();
        bindRealPriceNearby(data, view);

        List<ItemDetailRealPrice.Sample> samples = data.getSamples();
        if (samples == null || samples.isEmpty()) {
            return;
        }
        // Each sample adds three rows to the table: a header with date and address, a data row,
        // and a third inflated row.
        for (ItemDetailRealPrice.Sample sample : samples) {
            TableRow headerRow = (TableRow) inflater.inflate(2131558659, null);
            TableRow dataRow = (TableRow) inflater.inflate(2131558658, null);
            for (TableRow row : Arrays.asList(headerRow, dataRow, (TableRow) inflater.inflate(2131558657, null))) {
                table.addView(row);
            }

            TextView dateText = (TextView) headerRow.findViewById(2131363515);
            TextView addressText = (TextView) headerRow.findViewById(2131363509);
            TextView firstColumn = (TextView) dataRow.findViewById(2131363510);
            TextView secondColumn = (TextView) dataRow.findViewById(2131363511);
            TextView areaText = (TextView) dataRow.findViewById(2131363512);
            TextView unitPriceText = (TextView) dataRow.findViewById(2131363513);
            TextView totalPriceText = (TextView) dataRow.findViewById(2131363514);

            dateText.setText(sample.getCloseDate());
            if (!isRent) {
                String addr = sample.getAddr();
                // Rent samples never show an address. For sale samples the address view becomes
                // visible only when the address is non-empty.
                if (StringUtils.isNotEmpty(addr)) {
                    addressText.setText(addr);
                    addressText.setVisibility(View.VISIBLE);
                    headerRow.requestLayout();
                }
            }

            List<ItemDetailRealPrice.Sample.Data> datas = sample.getDatas();
            // Columns are matched by position: 0 and 1 are plain text, 2 is area, 3 is unit price,
            // 4 is total price. Any entries past index 4 are ignored.
            for (int index = 0; index < datas.size(); index++) {
                ItemDetailRealPrice.Sample.Data column = datas.get(index);
                String value = column.getData();
                Boolean includeGarage = column.getIncludeGarage();
                if (!isRent) {
                    for (TextView centered : Arrays.asList(secondColumn, areaText, unitPriceText)) {
                        centered.setGravity(17);
                    }
                }

                if (index == 0) {
                    firstColumn.setText(value);
                } else if (index == 1) {
                    secondColumn.setText(value);
                    if (!isRent) {
                        secondColumn.setGravity(17);
                    }
                } else if (index == 2) {
                    // The "含車位" note appears only when includeGarage is true. Null adds no note.
                    areaText.setText(sizedText(value, 13).append(sizedText("坪", 13))
                            .append(includeGarage != null && includeGarage.booleanValue()
                                    ? sizedText("<br>含車位", 13).color("#828282") : null).build());
                } else {
                    String suffix = "";
                    if (index == 3) {
                        StyledText text = showParking ? sizedText(value, 13) : boldSizedText(value, 13);
                        if (!showParking) {
                            suffix = "萬/坪";
                        }
                        // This note appears only when includeGarage is false, not when it is null.
                        // It is the opposite case from the area and total columns.
                        unitPriceText.setText(text.append(sizedText(suffix, 13))
                                .append(includeGarage != null && !includeGarage.booleanValue()
                                        ? sizedText("<br>扣除車位", 13).color("#828282") : null).build());
                    } else if (index == 4) {
                        // The garage price is appended to the total's "含車位" note only for sale
                        // samples. It shows only when the note itself is shown.
                        if (!isRent && StringUtils.isNotEmpty(sample.getGaragePrice())) {
                            suffix = sample.getGaragePrice() + "萬";
                        }
                        totalPriceText.setText(new StyledText(value).bold()
                                .append(new StyledText("萬"))
                                .append(includeGarage != null && includeGarage.booleanValue()
                                        ? sizedText("<br>含車位" + suffix, 13).color("#828282") : null).build());
                    }
                }
            }
        }
    }

    /**
     * Host-side hooks for clicks, tracking and layout data. Several of the handlers above call it
     * without a null check, so it must be set before those views are bound.
     */
    public interface ItemDetailCallback {
        void onRealPriceNearbyClick();

        void dismissDialog();

        void onCallClick(View view);

        void onFavoriteClick(Item item, Button button, View view);

        void setViewSelected(View view, boolean selected);

        void onItemAction(Item item, int position, String action);

        void onKeywordSearch(String keyword);

        void onContactClick(View view);

        Map<String, Object> getTrackingParams();

        int getCount();

        void logEvent(String category, String action, String label);

        void onMapClick(View view);

        Member getMember();

        void setTrackingParams(Map<String, Object> params);

        void onItemViewAction(View view, Item item, int position, String action);

        void onReportClick(View view);

        void onTagClick(View view, String tag);

        void clearFilter();

        void onFilterApplied(View view, Map<String, String> filters);

        void hideLoading();

        void onRefresh();

        boolean isLoggedIn();

        void onShareClick(View view);

        int getContentWidth();

        void onLinkClicked(String url);

        void onMessageClick(View view);

        void applyFilters(HashMap<String, Set<String>> filters);

        void onEmailClick(View view);

        void onReport(String category, String action, String label);

        void onClose();
    }
}
