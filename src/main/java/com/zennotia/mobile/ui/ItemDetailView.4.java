package com.zennotia.mobile.ui;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.w0_2;

import bubble.PopupFactory;
import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.HtmlTextBuilder;
import com.zhpan.bannerview.BannerViewPager;
import content.ResourceUtils;
import graphics.DrawableTint;
import textutil.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The setup methods append views to the container passed in and read item, communityInfo and
 * listener, so these must be set before they run.
 */
public class ItemDetailView extends LinearLayout {
    public LinearLayout basicInfoLayout;
    public LinearLayout bodyLayout;
    public LinearLayout bottomLayout;
    public PhotoPagerAdapter buyerPanel;
    public TextView favoriteText;
    public ImageView detailImage;
    public TextView headerText;
    public View communityInfoBlock;
    public View dividerBottom;
    public ItemContact contact;
    public Item item;
    public boolean expanded;
    public ItemDetailListener itemListener;
    public ItemDetailCallback listener;
    public PopupWindow popup;
    public View.OnScrollChangeListener scrollListener;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> nearbyItems;
    public List<Item> otherItems;
    public NearList nearList;
    public ItemCommunityInfo communityInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public final String tag;
    public final kit.Logger formatter;
    public final int textColor;
    public final int dividerColor;
    public int lastScrollY;
    public final int gap;


    public class CommunityBanner {
        public int count;
        public Type type;
        public CommunityRankType rankInfo;
        /**
         * A rank banner always has type rank and carries the rank type. The other constructor
         * leaves rankInfo null.
         */
        public CommunityBanner(int count, CommunityRankType rankInfo) {
            this.count = count;
            this.type = Type.rank;
            this.rankInfo = rankInfo;
        }
        public CommunityBanner(int count, Type type) {
            this.count = count;
            this.type = type;
        }
    }
    public enum Type {
        browse(2131231188),
        rank(2131231181),
        priceDown(2131231123),
        ;
        int imgResId;
        Type(int imgResId) {
            this.imgResId = imgResId;
        }
        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Type[] allTypes() {
            return new Type[] {
                    browse,
                    rank,
                    priceDown
            };
        }
    }

    public Map<String, String> getRentDetails() {
        // LinkedHashMap keeps insertion order, so entries come out in the order they are put here.
        // Empty values are skipped, and a non-rent item yields an empty map.
        Map<String, String> details = new LinkedHashMap<>();
        if (item instanceof RentItem) {
            RentItem rentItem = (RentItem) item;
            if (!StringUtils.isEmpty(rentItem.getRentIncluded())) {
                details.put("租金內含", rentItem.getRentIncluded());
            }
            if (!StringUtils.isEmpty(rentItem.getDeposit())) {
                details.put("押 金", rentItem.getDeposit());
            }
            if (!StringUtils.isEmpty(rentItem.getAllowShortRent())) {
                details.put("短期租賃", rentItem.getAllowShortRent());
            }
            if (!StringUtils.isEmpty(rentItem.getImmigrateDate())) {
                details.put("可遷入日", rentItem.getImmigrateDate());
            }
            if (!StringUtils.isEmpty(rentItem.getAllowCook())) {
                details.put("開 伙", rentItem.getAllowCook());
            }
            if (!StringUtils.isEmpty(rentItem.getAllowPet())) {
                details.put("飼養寵物 ", rentItem.getAllowPet());
            }
            if (!StringUtils.isEmpty(rentItem.getSex())) {
                details.put("性別要求 ", rentItem.getSex());
            }
            if (!StringUtils.isEmpty(rentItem.getIdentity())) {
                details.put("身份要求 ", rentItem.getIdentity());
            }
            if (!StringUtils.isEmpty(rentItem.getLandlord())) {
                details.put("房東同住 ", rentItem.getLandlord());
            }
        }

        return details;
    }

    /**
     * getCount() and getContentWidth() supply the window height and content width used to place
     * the bubble and size the room cards. onReport receives the community detail URL as its first
     * argument.
     */
    public interface ItemDetailCallback {
        void onCollapse();
        void onClose();
        void onContactClick(View sender);
        void onFavoriteClick(Item item, Button favoriteBtn, View sender);
        void setViewSelected(View sender, boolean isSelected);
        void onItemClick(Item item, int position, String action);
        void onLinkClicked(String url);
        void onReportClick(View sender);
        Map<String, Object> getTrackingParams();
        int getCount();
        void logEvent(String category, String action, String label);
        void onContactAction(View sender);
        Member getMember();
        void applySearchParams(Map<String, Object> params);
        void onItemAction(View sender, Item item, int position, String action);
        void onCallClick(View sender);
        void onTagClick(View sender, String tag);
        void dismissDialog();
        void onFilterApplied(View sender, Map<String, String> tags);
        void hideLoading();
        void onRefresh();
        boolean isLoggedIn();
        void onMapClick(View sender);
        int getContentWidth();
        void onKeywordSearch(String keyword);
        void onMessageClick(View sender);
        void applyFilters(HashMap<String, Set<String>> tags);
        void onShareClick(View sender);
        void onReport(String shareText, String zipcode, String heatText);
        void clearFilter();
    }

    public void detachScrollListener() {
        // find the enclosing ScrollView
        ViewParent parent = getParent();
        ScrollView main = null;
        // Walks up from the direct parent and stops at the nearest ScrollView, so a ScrollView
        // further out is never touched.
        while(parent != null) {
            if (parent instanceof ScrollView) {
                main = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }
        if (main != null) {
            // On API 23 and up the ScrollView's own scroll listener is cleared. The view-tree
            // listener is the fallback, and it is also removed on newer APIs when only it was set.
            // Each field is nulled once detached, so a second call changes nothing. If no
            // ScrollView encloses this view, both fields keep their values.
            if (Build.VERSION.SDK_INT >= 23 && scrollListener != null) {
                main.setOnScrollChangeListener(null);
                scrollListener = null;
            } else if (scrollChangedListener != null) {
                main.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                scrollChangedListener = null;
            }
        }
    }

    public void applyFavoriteTint() {
        if (favoriteText != null && detailImage != null) {
            // ColorStateList picks the first row whose states all match, so the empty default row
            // has to stay last. Pressed and selected share the pink colour.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed}, // pressed
                    new int[]{android.R.attr.state_selected},
                    new int[]{} // default
            };
            int[] colors = new int[]{
                    Color.parseColor("#FF82AB"),
                    Color.parseColor("#FF82AB"),
                    Color.parseColor("#007ACF")
            };
            ColorStateList csl = new ColorStateList(states, colors);

            favoriteText.setTextColor(csl);

            detailImage.setPressed(false);
        }
    }

    public void dismissPopup() {
        // Only a showing popup is dismissed. A popup that exists but is hidden stays set, and the
        // scroll listeners stay attached.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            // Clearing the field makes a repeated call do nothing.
            popup = null;

            detachScrollListener();
        }
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 2.625 is 7.875 + 0.5 = 8.375, which becomes 8, where plain truncation
        // would give 7.
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setHandle(ItemDetailCallback listener) {
        this.listener = listener;
    }

    public void setupColumns(ViewGroup container) {
        // This is twice the 8 dp step: at density 2, 16 px becomes 32 px. It is used for the top
        // margin and the vertical padding.
        int pad = dpToPx(8f) << 1;
        LinearLayout.LayoutParams wrapParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapParams.topMargin = pad;
        LinearLayout fragment = new LinearLayout(getContext());
        fragment.setLayoutParams(wrapParams);
        fragment.setOrientation(LinearLayout.VERTICAL);
        container.addView(fragment);

        View line = createDivider();
        fragment.addView(line);

        LinearLayout ln = new LinearLayout(getContext());
        ln.setOrientation(LinearLayout.HORIZONTAL);
        ln.setPadding(0, pad, 0, pad);

        // A width of 0 lets the weights split the row: 0.34 + 0.33 + 0.33 = 1.0 across the layout,
        // size and third columns.
        LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.34f);
        LinearLayout l = new LinearLayout(getContext());
        l.setLayoutParams(p);
        l.setOrientation(LinearLayout.VERTICAL);
        String layout = item.getShortLayout();
        layout = StringUtils.isEmpty(layout) ? "-" : layout;


        String title = "格局";
        String note = null;
        RelativeLayout c = createInfoRow(title, layout, note, false);
        l.addView(c);
        ln.addView(l);

        title = "坪數";
        boolean isRent = item instanceof RentItem;

        String balconyOrUsecode = item.getTotalSize();
        // With a size that includes parking, the title gets the "(含車位)" suffix and that value
        // replaces the plain total. An empty result shows "-".
        if (!StringUtils.isEmpty(item.getTotalSizeAndParking())) {
            title = String.format("%s(含車位)", title);
            balconyOrUsecode = item.getTotalSizeAndParking();
        }
        balconyOrUsecode = StringUtils.isEmpty(balconyOrUsecode) ? "-" : balconyOrUsecode;
        float size = 0.33f;
        note = null;
        if (item instanceof SellItem) {
            note = ((SellItem)item).getItemSizeIncludeParkings();
        }

        p = new LayoutParams(0, LayoutParams.MATCH_PARENT, size);
        l = new LinearLayout(getContext());
        l.setLayoutParams(p);
        l.setOrientation(LinearLayout.VERTICAL);
        c = createInfoRow(title, balconyOrUsecode, note, true);
        l.addView(c);
        ln.addView(l);

        // Rent items show the usage type in the third column; all other items show the house age.
        if (isRent) {
            balconyOrUsecode = item.getUsecodeName();
            title = "型式";
        } else {
            balconyOrUsecode = item.getHouseAge();
            title = "屋齡";
        }
        balconyOrUsecode =  StringUtils.isEmpty(balconyOrUsecode) ? "-" : balconyOrUsecode;

        p = new LayoutParams(0, LayoutParams.MATCH_PARENT, size);
        l = new LinearLayout(getContext());
        l.setLayoutParams(p);
        l.setOrientation(LinearLayout.VERTICAL);
        c = createInfoRow(title, balconyOrUsecode, null, true);
        l.addView(c);
        ln.addView(l);

        fragment.addView(ln);

        line = createDivider();
        fragment.addView(line);
    }

    public void setupCommunityRent(ViewGroup root) {
        int gap = dpToPx(4f);
        // Half of the 4 dp gap, e.g. 12 px becomes 6 px at density 3.
        int gap2 = gap >> 1;

        LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.45f);
        p.leftMargin = gap;

        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setLayoutParams(p);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        root.addView(wrapper);

        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.topMargin = gap2;

        TextView label = new TextView(getContext());
        label.setPadding(gap, gap2, gap, gap2);
        label.setLayoutParams(tp);
        label.setText(item.getUnitPrice());
        label.setTextColor(textColor);
        wrapper.addView(label);
        // 價格
        if (StringUtils.isEmpty(item.getUnitPrice())) {
            // When the unit price is empty the label is still added to the wrapper, only hidden.
            label.setVisibility(View.GONE);
        }

    }
    public void setupCommunityinfo(ViewGroup bodyLayout) {
        // Nothing is added unless the community exists and has a non-empty title.
        if (communityInfo == null || communityInfo.getCommunity() == null || StringUtils.isEmpty(communityInfo.getCommunity().getTitle())) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View townView = LayoutInflater.from(getContext()).inflate(2131558610, null);
        // -1 and -2 are the match-parent width and wrap-content height.
        ViewGroup.MarginLayoutParams p = new androidx.appcompat.widget.b_2.a_2(-1, -2);
        p.setMargins(0, dpToPx(16f), 0, 0);
        townView.setLayoutParams(p);
        bodyLayout.addView(townView);

        communityInfoBlock = townView;
        TextView text1 = townView.findViewById(2131362155);
        View text2 = townView.findViewById(2131362827); // 鄰近社區問號圖示
        TextView text3 = townView.findViewById(2131362154); // 社區名稱
        View bg = townView.findViewById(2131362170); // 社區圖片背景按鈕
        TextView address = townView.findViewById(2131362153); // 社區地址
        ImageView picCommunity = townView.findViewById(2131362151); // 社區封面
        ImageView ic_location = townView.findViewById(2131362137); // 地址icon
        TextView noPhotoText = townView.findViewById(2131362152);
        TextView textYears = townView.findViewById(2131362138);
        TextView textHouseholds = townView.findViewById(2131362148);
        TextView textShare = townView.findViewById(2131362165);
        TextView textPrice = townView.findViewById(2131362158);
        View blockYears = townView.findViewById(2131362139);
        View blockHouseholds = townView.findViewById(2131362149);
        View blockShare = townView.findViewById(2131362166);
        View blockPrice = townView.findViewById(2131362159);
        View badgeRight = townView.findViewById(2131362146);
        View badgePlan = townView.findViewById(2131362164); // 格局規劃圖
        final TextView textNearPoi = townView.findViewById(2131362162); // 附近設施描述
        final TextView textNearPoi2 = townView.findViewById(2131362163); // 附近設施描述(相同意思的文字面但會准備另一份)

        ItemCommunityInfo.Community community = communityInfo.getCommunity();
        String title = community.getTitle();
        text1.setText(title);
        boolean showBadgeQuestion = "鄰近社區".equals(title);
        text2.setVisibility(showBadgeQuestion ? View.VISIBLE : View.GONE);
        // The question mark and its bubble exist only when the title equals "鄰近社區". The bubble's
        // popup is created once and reused by every tap.
        if (showBadgeQuestion) {
            BubbleLayout bubble = (BubbleLayout) inflater.inflate(2131558656, null);
            TextView bubbleText = (TextView) bubble.findViewById(R.id.txt_prompt);
            bubbleText.setText(Html.fromHtml("顯示之鄰近社區名稱，為程式比<br>對推估的社區資訊(名稱)，可能<br>會與實際上物件所屬社區資訊<br>(名稱)不一致，請斟酌參考及自<br>行確認。"));

            PopupWindow popupWindow = PopupFactory.create(getContext(), bubble);
            text2.setOnClickListener(v -> {
                // The callback's count is used as the available window height the bubble has to
                // fit in.
                int available = listener.getCount();
                int[] location = new int[2];
                // 获取自身显示坐标
                v.getLocationInWindow(location);
                int xPos = location[0];
                int yPos = location[1];

                int popHeight = bubble.getMeasuredHeight();
                // show above the anchor when there is no room below it
                boolean isTop = popHeight + yPos > available;
                bubble.setArrowDirection(isTop ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                // Example: an anchor at y 1500, a 300 px bubble and 1700 available give 1800 >
                // 1700, so the bubble is placed at y 1200 with its arrow pointing down. Otherwise
                // it starts at the anchor's bottom edge.
                int popY = isTop ? yPos - popHeight : v.getHeight() + yPos;

                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, xPos, popY);
            });
        }
        text3.setText(community.getName());

        View.OnClickListener cb = new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                String url = community.getCommunityDetailUrl();
                listener.onReport(url, item.getZipcode(), community.getName());
            }
        };
        bg.setOnClickListener(cb);
        picCommunity.setOnClickListener(cb);
        address.setText(community.getAddress());
        Drawable locationImg = ResourceUtils.getDrawable(getContext(), 2131231235);
        if (locationImg != null) {
            // mutate() gives this drawable its own state, so the grey tint does not spread to
            // other users of the same resource.
            locationImg = locationImg.mutate();
            DrawableTint.setTint(locationImg, Color.parseColor("#868686"));
            ic_location.setImageDrawable(locationImg);
        }
        String pic = community.getImage();
        // noPhotoText is hidden first, so only the fallback branch below shows it.
        noPhotoText.setVisibility(View.GONE);
        // Both the placeholder path and an empty image get the local image, with the community
        // name shown on top.
        if ("/static/img/bg_community.webp".equals(pic) || StringUtils.isEmpty(pic)) {
            picCommunity.setImageResource(2131231494);

            TextView txt = noPhotoText;
            txt.setText(community.getName());
            txt.setVisibility(View.VISIBLE);

        } else {
            ImageLoader.getInstance()
                    .displayImage(community.getImage(), picCommunity);
        }

        float f = community.getAge();
        int share = community.getShareRatio();
        final String households = community.getHouseholds(); // 戶數
        final String totalPrice = community.getTotalPriceMin();
        // whole years are shown without a decimal part
        boolean hasFraction = (int) (f * 10) % 10 > 0;
        // Example: 12.5 gives 125 % 10 = 5 and shows "12.5". 12.0 shows "12". 12.04 gives 120 % 10
        // = 0, so it goes through the "#" format and shows "12".
        String s = String.valueOf(hasFraction ? f : new DecimalFormat("#").format(f));
        textYears.setText(buildPlainSpanned(s, "年"));

        textHouseholds.setText(buildPlainSpanned(String.valueOf(households), "戶"));
        textShare.setText(buildPlainSpanned(String.valueOf(share), "％"));
        textPrice.setText(buildSpanned(totalPrice, "萬起", true));
        // Each block is hidden when its value is zero, negative or empty, even though its text was
        // set above.
        blockYears.setVisibility(f > 0 ? View.VISIBLE : View.GONE);
        blockHouseholds.setVisibility(StringUtils.isNotEmpty(households) ? View.VISIBLE : View.GONE);
        blockShare.setVisibility(share > 0 ? View.VISIBLE : View.GONE);
        blockPrice.setVisibility(StringUtils.isNotEmpty(totalPrice) ? View.VISIBLE : View.GONE);

        int m = community.isExpert() ? View.VISIBLE : View.GONE;
        badgeRight.setVisibility(m);
        // 平面
        m = community.isPlanImage() ? View.VISIBLE : View.GONE;
        badgePlan.setVisibility(m);

        String alikeDesc = community.getNearPoiName();
        int alikeDistance = community.getNearPoiDistance();
        // hide close,nearby string.
        textNearPoi.setVisibility(View.GONE);
        textNearPoi2.setVisibility(View.GONE);
        if (StringUtils.isNotEmpty(alikeDesc)) {
            HtmlTextBuilder b = newTextStyle("近", 13);

            // the distance is shown only for places that are neither planned nor under construction
            boolean showDistance = alikeDistance > 0 &&
                    alikeDesc.indexOf("規劃中") == -1 &&
                    alikeDesc.indexOf("施工中") == -1;
            if (showDistance) {
                // The place name is bold only when a distance follows it; otherwise it is plain
                // text.
                b.append(newBoldTextStyle(alikeDesc, 13));
            } else {
                b.append(newTextStyle(alikeDesc, 13));
            }

            if (showDistance) {
                b.append(newBoldTextStyle(String.valueOf(alikeDistance), 15))
                        .append(newTextStyle("公尺", 13));
            }
            Spanned text = b.build();
            // Both views get the same text, but only textNearPoi2 is made visible here.
            textNearPoi.setText(text);
            textNearPoi2.setText(text);
            textNearPoi2.setVisibility(View.VISIBLE);
        }

        m = community.isExpert() ? View.VISIBLE : View.GONE;
        badgeRight.setVisibility(m);

        // 平面
        m = community.isPlanImage() ? View.VISIBLE : View.GONE;
        badgePlan.setVisibility(m);

        final ItemCommunityInfo.SellInfo samples = communityInfo.getSamples();
        townView.findViewById(R.id.layTown);
        LinearLayout roomLayout = townView.findViewById(R.id.layTown2);

        // 市況
        int sampleCount = samples.getTotal();
        // Only a positive total counts as having sample data.
        boolean hasSampleData = sampleCount > 0;
        TextView textSold = (TextView) townView.findViewById(R.id.textSold); // 「共n筆>」
        RelativeLayout boxMarket = (RelativeLayout)townView.findViewById(R.id.relativeLayout6); // 市況資訊

        townView.findViewById(R.id.lin_Town_Item_Bg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                listener.applyFilters(samples.getTotalCondition());
            }
        });

        HtmlTextBuilder sampleText = null;
        // With no samples, the link shows a nearby-community recommendation instead of a count.
        if (hasSampleData) {
            sampleText = new HtmlTextBuilder("共");
            sampleText.append(new HtmlTextBuilder(String.valueOf(sampleCount)));
            sampleText.append(new HtmlTextBuilder("筆 >"));

        } else {
            sampleText = new HtmlTextBuilder("鄰近社區推薦 >");
        }
        textSold.setText(sampleText.build());

        {
            ItemCommunityInfo.SellInfo.Market market = samples.getMarket();
            int priceDown = market.getPriceDown();
            int browse = market.getBrowse();
            int rank = market.getRank();
            String rankString = market.getRankType();
            CommunityRankType rankType = CommunityRankType.getByName(rankString);
            boxMarket.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so this reads browse > 0 || (rank > 0 && rankType != null)
            // || priceDown > 0. A rank whose type name is unknown never makes the box visible on
            // its own.
            boolean available = browse > 0 || rank > 0 && rankType != null || priceDown > 0;
            boxMarket.setVisibility(available ? View.VISIBLE : View.GONE);
            if (available) {
                BannerViewPager banner = townView.findViewById(R.id.banner);

                banner.F(1);
                banner.z(w0_2.a(this).c());
                banner.C(new CommunityBannerAdapter());
                banner.E(8);

                List<CommunityBanner> bannerData = new ArrayList<>();
                // Pages are added in the order rank, browse, price drop, each only when its count
                // is positive, so the list holds one to three entries whenever available is true.
                if (rank > 0 && rankType != null) {
                    CommunityBanner communityBanner = new CommunityBanner(rank, rankType);
                    bannerData.add(communityBanner);
                }
                if (browse > 0) {
                    CommunityBanner communityBanner = new CommunityBanner(browse, Type.browse);
                    bannerData.add(communityBanner);
                }
                if (priceDown > 0) {
                    CommunityBanner communityBanner = new CommunityBanner(priceDown, Type.priceDown);
                    bannerData.add(communityBanner);
                }
                banner.g(bannerData);
            }
        }

        // 區域搜尋該社區
        final List<ItemCommunityInfo.SellInfo.RoomInfo> roomInfos = samples.getRoomList();

        // Room cards appear only for a non-null, non-empty list; otherwise the row is hidden.
        boolean available = roomInfos != null && !roomInfos.isEmpty();
        roomLayout.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) {
            int minWidth = dpToPx(106);
            // 設定項目寬度
            int width = listener.getContentWidth();
            int padding = dpToPx(20);
            int itemMargin = dpToPx(10);

            // Example: a content width of 1080 px at density 3 gives padding 60 and itemMargin 30,
            // so 1080 - 60 - 60 = 960, then 960 * 10 / 25 = 384 px, about 40% of the rest. The
            // division is integer, so any fraction is dropped before Math.round sees it.
            width = width - padding - (itemMargin << 1);
            width = Math.round(width * 10 / 25);
            // items narrower than the minimum fill the parent instead
            int itemWidth = width > minWidth ? width : -1;

            for (int i = 0; i < roomInfos.size(); i++) {
                final ItemCommunityInfo.SellInfo.RoomInfo room = roomInfos.get(i);
                View roomItem = inflater.inflate(2131558660, null);
                roomItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        listener.applyFilters(room.getCondition());
                    }
                });

                p = new androidx.appcompat.widget.b_2.a_2(itemWidth, -1);
                // Items get 5 dp on both sides. The first has no left margin and the last has 20
                // dp on the right; a single item gets both changes.
                p.leftMargin = p.rightMargin = dpToPx(5f);

                if (i == 0) {
                    p.leftMargin = 0;
                }
                if (i == roomInfos.size() - 1) {
                    p.rightMargin = dpToPx(20);
                }
                roomItem.setLayoutParams(p);
                roomLayout.addView(roomItem);

                TextView roomCount = (TextView) roomItem.findViewById(R.id.textRoom);
                TextView itemCount = (TextView) roomItem.findViewById(R.id.textSpace);
                TextView measurement = (TextView) roomItem.findViewById(R.id.textSize);
                TextView priceRange = (TextView) roomItem.findViewById(R.id.textSpace2);
                // textRoom
                int value = room.getRoom();
                // A room count of 0 is shown as "其他" instead of "0房".
                HtmlTextBuilder context = value == 0 ? newBoldTextStyle("其他", 15) : newBoldTextStyle(String.valueOf(value), 15).append(newBoldTextStyle("房", 15));
                roomCount.setText(context.build()); // TextView room

                // "x筆>", itemCount
                itemCount.setText(newBoldTextStyle(String.valueOf(room.getCount()), 13).append(newTextStyle("筆 >", 11)).build());

                // 坪數區間
                String msg = String.format("%s～%s", room.getMinSize(), room.getMaxSize());
                measurement.setText(newBoldTextStyle(msg, 13).append(newTextStyle("坪", 13)).build());

                // 價格區間
                msg = String.format("%s～%s", room.getMinPrice(), room.getMaxPrice());
                priceRange.setText(newBoldTextStyle(msg, 15).withColor("#DE2635").append(newTextStyle("萬", 13)).build());
            }
        }

        bindRealPriceSection(townView.findViewById(2131363049), communityInfo.getRealprice(), true);

    }

    public void setupCompareStyleResv(ViewGroup parent) {
        setupRecomList(parent, nearbyItems);
    }

}
