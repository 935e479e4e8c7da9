package com.zennotia.mobile.ui;

import adapter.BasePagerAdapter;
import adapter.ViewHolder;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.util.HtmlTextBuilder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import utils.StringUtils;

/**
 * 物件详情页视图，展示房源详细信息
 */
public class ItemDetailView extends LinearLayout {

    public LinearLayout headerLayout;
    public LinearLayout bodyLayout;
    public LinearLayout contactLayout;
    public PhotoPagerAdapter primaryPanel;
    public PhotoPagerAdapter buyerPanel;
    public TextView titleView;
    public ImageView detailImage;
    public RelativeLayout headerContainer;
    public LinearLayout bottomLayout;
    public LinearLayout footerLayout;
    public TextView detailTitle;
    public TextView introducerName;
    public TextView introducerId;
    public TextView itemMiscInfo;
    public View communityInfoBlock;
    public View environmentInfoBlock;
    public int lastScrollY;
    public ItemContact contact;
    public Item item;
    public boolean expanded;
    public boolean expanded2;
    public boolean isEnvironmentShown;
    public int currentTab;
    public ItemDetailListener itemListener;
    public TextView headerText;
    public ItemDetailCallback listener;
    public PopupWindow popup;
    public View.OnScrollChangeListener scrollListener;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> nearbyItems;
    public List<Item> otherItems;
    public NearList nearList;
    public ItemCommunityInfo communityInfo;
    public EnvironmentInfo environmentInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;
    public final String emptyText;
    public final kit.Logger formatter;
    public final int textColor;
    public final int dividerColor;
    public int scrollOffset;
    public final int gap;
    public Bundle savedState;

    public enum QuestionType {
        question,
        imageAsk,
        landAsk;

        /**
         * Returns a new array on each call, in declaration order, so callers may change it freely.
         */
        public static QuestionType[] allQuestionTypes() {
            return new QuestionType[] { question, imageAsk, landAsk };
        }
    }

    /**
     * 點擊文字時以其內容開啟提問對話框
     */
    public final TextView setupQuestionTextView(int viewId, View view) {
        // viewId must name a TextView inside view, or the cast fails.
        TextView textView = (TextView) view.findViewById(viewId);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The text is read at click time, so later changes to the view's text are used. An
                // empty text opens nothing.
                String text = textView.getText().toString();
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                // The dialog is an inner class of this view, so it is created through
                // ItemDetailView.this.
                ItemDetailView.this.new QuestionDialog(getContext(), text).show();
            }
        });
        return textView;
    }

    /**
     * 物件詳情領域的回呼介面
     */
    public interface ItemDetailCallback {
        void onItemAction(Item item, int position, String action);
        boolean isLoggedIn();
        void onTagClick(View view, String action);
        void applyFilters(Map<String, Object> filterData);
        Map<String, Object> getTrackingParams();
        void onContactClick(View view);
        void logEvent(String action, String category, String item);
        void onFavoriteClick(Item item, Button btn, View view);
        void onCallClick(View view);
        void setViewSelected(View view, boolean selected);
        /**
         * The two applyFilters overloads differ by map type. A HashMap<String, Set<String>>
         * argument selects this one, and a Map<String, Object> selects the first.
         */
        void applyFilters(HashMap<String, Set<String>> filterMap);
        void onKeywordSearch(String keyword);
        void onCallClick2(View view);
        void dismissDialog();
        void onClose();
        void onReport(String reason, String itemId, String comment);
        void onItemAction(View view, Item item, int position, String action);
        void onRefresh();
        void clearFilter();
        void onReportClick(View view);
        void onLinkClicked(String url);
        void hideLoading();
        void onContactClick2(View view);
        void onCollapse();
        Member getMember();
        int getContentWidth();
        int getCount();
        void onContactClick3(View view);
        void onFilterApplied(View view, Map<String, String> filterData);
        void onMapClick(View view);
    }

    public interface ItemDetailListener {
        boolean isQuestionEnabled();
        String getQuestionHint(QuestionType type);
        String getQuestionTitle(QuestionType type);
    }

    public class CommunityBannerAdapter extends BasePagerAdapter<CommunityBanner> {
        @Override
        public int getItemLayoutId(int viewType) {
            // Every banner uses the same layout, whatever the viewType.
            return R.layout.sell_leasedetail_shufflecommunity;
        }

        @Override
        public void onBindItem(ViewHolder holder, CommunityBanner item, int parentPosition, int position) {
            Type type = item.type;
            // Rank banners take their icon from rankInfo, while browse and priceDown use the
            // drawable on their Type. A rank banner must come from the rankInfo constructor, since
            // the other constructor leaves rankInfo null.
            int imgResId = type == Type.rank ? item.rankInfo.getIconRes() : type.imgResId;

            holder.setImageRes(R.id.sell_rankicon, imgResId);
            Spanned text = Html.fromHtml("-");

            switch (item.type) {
                case rank:
                    text = item.rankInfo.getSellItemdetailCommunityBannerTxt(item.count);
                    break;
                case browse:
                    // A count of 120 renders a bold "120" at size 15 followed by "人已瀏覽" at size
                    // 13.
                    text = newBoldTextBuilder(ItemDetailView.this, String.valueOf(item.count), 15)
                            .append(newTextBuilder(ItemDetailView.this, "人已瀏覽", 13)).toSpanned();
                    break;
                // This branch covers priceDown. A count of 3 renders "降價", a bold "3" and "萬".
                default:
                    text = newTextBuilder(ItemDetailView.this, "降價", 13)
                            .append(newBoldTextBuilder(ItemDetailView.this, String.valueOf(item.count), 15))
                            .append(newTextBuilder(ItemDetailView.this, "萬", 13)).toSpanned();
                    break;
            }
            holder.setText(R.id.sell_leasedetail_shufflecommunity, text);
        }
    }

    public class CommunityBanner {
        public int count;
        public Type type;
        public CommunityRankType rankInfo;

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
        browse(R.drawable.ic_detail_browsers),
        rank(R.drawable.ic_rank),
        priceDown(R.drawable.ic_detail_pricedrop);

        int imgResId;

        Type(int imgResId) {
            this.imgResId = imgResId;
        }

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Type[] allTypes() {
            return new Type[] { browse, rank, priceDown };
        }
    }

    public class InfoSectionBuilder {
        public final String landInfoTitle;
        public final String currentStateTitle;
        public final String tradeTitle;
        public final LinearLayout container;
        public final boolean compact;
        public final boolean isRent;
        public final boolean isLand;
        public final Item.LandQuestion landQuestion;

        public InfoSectionBuilder(LinearLayout container, boolean compact) {
            landInfoTitle = "地政資料";
            currentStateTitle = "現況資料";
            tradeTitle = "交易資料";
            this.container = container;
            this.compact = compact;
            // isRent, isLand and landQuestion are read from the outer item once, when the builder
            // is created. item must be non-null by then, and later changes to item are not seen by
            // this builder.
            isRent = item instanceof RentItem;
            // A parking-space usecode counts as land here, so addLayout and addHouseAge skip their
            // rows for it as well.
            isLand = item.isLand() || "車位".equals(item.getUsecodeName());
            landQuestion = item.getLandQuestion();
        }

        public final InfoSectionBuilder addLandRegistrySection() {
            createValueView(ItemDetailView.this, "地政資料", container);
            return this;
        }

        public final InfoSectionBuilder addCurrentStatusSection() {
            createValueView(ItemDetailView.this, "現況資料", container);
            return this;
        }

        public final InfoSectionBuilder addTransactionSection() {
            createValueView(ItemDetailView.this, "交易資料", container);
            return this;
        }

        public final InfoSectionBuilder addLandUseType() {
            String landUseType = item.getLandUseType();
            if (StringUtils.isEmpty(landUseType)) return this;
            return addRow("使用地類別", landUseType);
        }

        public final InfoSectionBuilder addLayout() {
            if (isLand || StringUtils.isEmpty(item.getLayout())) return this;
            return addRow("格 局", item.getLayout());
        }

        public final InfoSectionBuilder addLayoutAddition() {
            if (!StringUtils.isEmpty(item.getLayoutAdditionDesc())) {
                return addRow("加蓋格局", item.getLayoutAdditionDesc());
            }
            return this;
        }

        public final InfoSectionBuilder addElevator() {
            if (!StringUtils.isEmpty(item.getLift())) {
                return addRow("電 梯", item.getLift());
            }
            return this;
        }

        public final InfoSectionBuilder addMainSize() {
            if (!StringUtils.isEmpty(item.getMainSize())) {
                // Rentals label this row as the size, sales as the main building.
                String label = isRent ? "坪數" : "主 建 物";
                return addRow(label, item.getMainSize());
            }
            return this;
        }

        public final InfoSectionBuilder addItemDetailSection() {
            ItemDetailView view = ItemDetailView.this;
            // Stored in the outer detailTitle field so the view keeps a handle on the title.
            view.detailTitle = createLabelView(view, "物件詳情", container);
            // 8 and 0 are View.GONE and View.VISIBLE. The compact layout hides the section title
            // but still creates it and keeps it in detailTitle.
            int visibility = compact ? 8 : 0;
            ItemDetailView.this.detailTitle.setVisibility(visibility);
            return this;
        }

        public final InfoSectionBuilder addManagementDesc() {
            if (!StringUtils.isEmpty(item.getManageDesc())) {
                return addRow("描述", item.getManageDesc());
            }
            return this;
        }

        public final InfoSectionBuilder addManagement() {
            if (!StringUtils.isEmpty(item.getManagement())) {
                return addRow("管理方式", item.getManagement());
            }
            return this;
        }

        public final InfoSectionBuilder addOtherSize() {
            if (!StringUtils.isEmpty(item.getOtherSize())) {
                return addRow("其他坪數", item.getOtherSize());
            }
            return this;
        }

        public final InfoSectionBuilder addParking() {
            if (!StringUtils.isEmpty(item.getParking())) {
                return addRow("車 位", item.getParking());
            }
            return this;
        }

        public final InfoSectionBuilder addParkingType() {
            if (!StringUtils.isEmpty(item.getParkingsKind())) {
                return addRow("車位類型", item.getParkingsKind());
            }
            return this;
        }

        public final InfoSectionBuilder addParkingPrice() {
            if (!StringUtils.isEmpty(item.getParkingsPrice())) {
                return addRow("車位價格", item.getParkingsPrice());
            }
            return this;
        }

        public final InfoSectionBuilder addParkingRental() {
            if (!StringUtils.isEmpty(item.getParkingsRental())) {
                return addRow("車位租金", item.getParkingsRental());
            }
            return this;
        }

        public final InfoSectionBuilder addPartition() {
            if (isRent) {
                RentItem rentItem = (RentItem) item;
                String partition = rentItem.getPartition();
                if (!StringUtils.isEmpty(partition)) {
                    String display = partition;
                    // "其他" is replaced by the partition description when one is given; without a
                    // description "其他" itself is shown.
                    if (partition.equals("其他")) {
                        String desc = rentItem.getPartitionDesc();
                        if (!StringUtils.isEmpty(desc)) {
                            display = desc;
                        }
                    }
                    return addRow("隔間材質", display);
                }
            }
            return this;
        }

        public final InfoSectionBuilder addPropertyRight() {
            if (!StringUtils.isEmpty(item.getPropertyRight())) {
                return addRow("產權登記", item.getPropertyRight());
            }
            return this;
        }

        public final InfoSectionBuilder addPropertyUsecode(String questionLabel) {
            if (!StringUtils.isEmpty(item.getPropertyUsecode())) {
                addRow("法定用途", item.getPropertyUsecode());
            }
            // The question link does not depend on whether the usecode row was added; it only
            // needs a non-empty question value. landQuestion must be non-null here, and buildAll
            // calls this in both modes.
            return addEditableRow(landQuestion.getPropertyUsecode(), questionLabel, "法定用途");
        }

        public final InfoSectionBuilder addRegGarageSize() {
            if (!StringUtils.isEmpty(item.getRegGarageSize())) {
                return addRow("車位坪數", item.getRegGarageSize());
            }
            return this;
        }

        public final InfoSectionBuilder addSecurityFee() {
            if (!StringUtils.isEmpty(item.getSecurityFee())) {
                return addRow("管理費", item.getSecurityFee());
            }
            return this;
        }

        public final InfoSectionBuilder addShareSize() {
            if (!StringUtils.isEmpty(item.getShareSize())) {
                return addRow("公用設施", item.getShareSize());
            }
            return this;
        }

        public final InfoSectionBuilder addSubSize() {
            if (!StringUtils.isEmpty(item.getSubSize())) {
                return addRow("附屬建物", item.getSubSize());
            }
            return this;
        }

        public final InfoSectionBuilder addTotalSize() {
            // && binds tighter than ||, so the row is skipped for a rented land item or when the
            // total size is empty. A land item for sale still shows it.
            if (isRent && item.isLand() || StringUtils.isEmpty(item.getTotalSize())) {
                return this;
            }
            return addRow(compact ? "土地面積" : "建物登記", item.getTotalSize());
        }

        public final InfoSectionBuilder addItemType() {
            // itemUseType wins when present. Otherwise usecode "A" with typecode "B" shows "A - B"
            // in compact mode and "A/B" in the full layout. An equal or empty typecode shows the
            // usecode alone.
            String itemUseType = item.getItemUseType();
            if (!StringUtils.isEmpty(itemUseType)) {
                return addRow("類 型", itemUseType);
            }
            String usecode = item.getUsecodeName();
            if (!StringUtils.isEmpty(usecode)) {
                String firstSep = compact ? " - " : "/";
                String typecodeName = item.getTypecodeName();
                String display = usecode;
                if (!StringUtils.isEmpty(typecodeName) && !usecode.equals(typecodeName)) {
                    String ratioDesc = "";
                    if (!StringUtils.isEmpty("")) {
                        ratioDesc = "、" + "";
                    }
                    display = String.format("%s%s%s%s", usecode, firstSep, typecodeName, ratioDesc);
                }
                return addRow("類 型", display);
            }
            return this;
        }

        /**
         * 加入一條虛線分隔線
         */
        public final InfoSectionBuilder addDivider() {
            Context context = getContext();
            View divider = new View(context);
            // A 1dp-high, full-width strip (-1 is MATCH_PARENT) with 8dp above and below, drawn as
            // a dashed outline with 4dp dashes and 4dp gaps.
            int height = dpToPx(1.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
            params.topMargin = dpToPx(8.0F);
            params.bottomMargin = dpToPx(8.0F);
            divider.setLayoutParams(params);
            RectShape rectShape = new RectShape();
            ShapeDrawable drawable = new ShapeDrawable(rectShape);
            Paint paint = drawable.getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(-2236963);
            paint.setStrokeWidth(dpToPx(1.0F));
            float[] intervals = { dpToPx(4.0F), dpToPx(4.0F) };
            paint.setPathEffect(new DashPathEffect(intervals, 0.0F));
            divider.setBackground(drawable);
            return addView(divider);
        }

        public final InfoSectionBuilder addView(View view) {
            container.addView(view);
            return this;
        }

        public final InfoSectionBuilder addRow(String label, String value) {
            // There is no empty check here. Callers that should hide empty values test before
            // calling, while addSeparable, addLandStatus, addOwnership, addReadjusted, addAddress
            // and addAddressNumber always add their row.
            return addRowWithAction(label, value, null, null);
        }

        public final InfoSectionBuilder addRowWithAction(String label, String value, Integer imageResId, View.OnClickListener listener) {
            return addView(ItemDetailView.this.createClickableRow(label, value, imageResId, listener));
        }

        public final InfoSectionBuilder addEditableRow(String value, String section, String label) {
            // The value also serves as the question text, unlike addAddressNumber, which supplies
            // a fixed question.
            return addConditionalEditableRow(value, value, section, label);
        }

        public final InfoSectionBuilder addConditionalEditableRow(String value, String question, String section, String label) {
            // itemListener must be set before any row with a question link is built. The link is
            // left out when questions are disabled or the value is empty.
            if (itemListener.isQuestionEnabled() && !StringUtils.isEmpty(value)) {
                return addView(ItemDetailView.this.createQuestionLink(value, question, section, label));
            }
            return this;
        }

        public final InfoSectionBuilder addAgeType() {
            String agetypeName = item.getAgetypeName();
            // For rentals an empty class is skipped; for sale items the row is always added, even
            // when empty.
            if (isRent && StringUtils.isEmpty(agetypeName)) return this;
            return addRow("分 類", agetypeName);
        }

        public final InfoSectionBuilder addLandRegistry() {
            if (!StringUtils.isEmpty(item.getBaseSize())) {
                return addRow("土地登記", item.getBaseSize());
            }
            return this;
        }

        public final InfoSectionBuilder addCommunity() {
            String community = item.getCommunity();
            // Same rule as addAgeType: only rentals drop an empty community row.
            if (isRent && StringUtils.isEmpty(community)) return this;
            return addRow("社 區", item.getCommunity());
        }

        public final InfoSectionBuilder addDirection() {
            if (!StringUtils.isEmpty(item.getDirection())) {
                return addRow("朝 向", item.getDirection());
            }
            return this;
        }

        public final InfoSectionBuilder addEnvironment() {
            if (isRent) {
                String env = ((RentItem) item).getEnvironment();
                if (!StringUtils.isEmpty(env)) {
                    return addRow("物件環境", env);
                }
            }
            return this;
        }

        public final InfoSectionBuilder addFloor() {
            if (!StringUtils.isEmpty(item.getFloor())) {
                return addRow("樓層/樓高", item.getFloor());
            }
            return this;
        }

        public final InfoSectionBuilder addGarage() {
            if (!StringUtils.isEmpty(item.getGarage())) {
                return addRow("車位描述", item.getGarage());
            }
            return this;
        }

        /**
         * Rows appear in call order, since each one appends to container. Compact mode builds the
         * land layout with section headers, dividers and question links, then returns. The other
         * path builds the building layout with rental- or sale-specific size rows.
         */
        public void buildAll() {
            if (compact) {
                // In compact mode each question link is labelled with the title of the section it
                // sits under.
                addItemDetailSection().addLandRegistrySection().addAddress().addAddressNumber("地政資料").addPropertyUsecode("地政資料").addItemType()
                        .addZoneCategory("地政資料").addLandUseType().addTotalSize().addCoverageRatio("地政資料").addOwnership().addReadjusted().addDivider().addCurrentStatusSection()
                        .addRoadWidth("現況資料").addLandFrontage("現況資料").addLandStatus().addInfrastructure("現況資料")
                        .addDivider().addTransactionSection().addSeparable();
                return;
            }

            InfoSectionBuilder builder = addItemDetailSection().addAgeType().addCommunity();
            builder = builder.addItemType();
            builder = builder.addLayout();
            builder = builder.addLayoutAddition();
            builder = builder.addHouseAge();
            builder = builder.addFloor();
            // The full layout passes no section label to the usecode question link.
            builder = builder.addPropertyUsecode("");
            builder = builder.addDirection();
            builder = builder.addElevator();

            if (isRent) {
                builder = builder.addMainSize().addPartition().addPropertyRight().addEnvironment();
            } else {
                builder = builder.addTotalSize().addMainSize().addSubSize().addShareSize().addLandRegistry().addOtherSize();
            }

            builder.addParking().addParkingPrice().addParkingType().addRegGarageSize().addParkingRental().addGarage().addManagement().addSecurityFee().addManagementDesc();
        }

        public final InfoSectionBuilder addHouseAge() {
            if (isLand || StringUtils.isEmpty(item.getHouseAge())) return this;
            return addRow("屋 齡", item.getHouseAge());
        }

        public final InfoSectionBuilder addSeparable() {
            return addRow("可分割出售", item.getIsLandSeparable());
        }

        public final InfoSectionBuilder addAddressNumber(String questionLabel) {
            addRow("地號", item.getAddressNumber());
            // This link always uses a fixed question text. The land-question value only decides
            // whether the link appears.
            return addConditionalEditableRow(landQuestion.getAddressNumber(), "請問方便提供完整地號嗎?", questionLabel, "地號");
        }

        public final InfoSectionBuilder addZoneCategory(String questionLabel) {
            String landArea = item.getLandArea();
            String zoneDesc = landArea;
            // An area of "見使用執照" is shown alone. Any other area is followed by its data, e.g. "A"
            // and "B" give "A - B".
            if (!"見使用執照".equals(landArea)) {
                zoneDesc = String.format("%s - %s", landArea, item.getLandAreaData());
            }
            addRow("使用分區", zoneDesc);
            return addEditableRow(landQuestion.getZoneCategory(), questionLabel, "使用分區");
        }

        public final InfoSectionBuilder addCoverageRatio(String questionLabel) {
            String buildingCoverage = item.getCoverageRatio();
            // Missing ratios show as "--", so "60" and "" give "60％/--％".
            if (StringUtils.isEmpty(buildingCoverage)) {
                buildingCoverage = "--";
            }
            String floorArea = item.getAreaRatio();
            if (StringUtils.isEmpty(floorArea)) {
                floorArea = "--";
            }
            String coverageDesc = String.format("%s％/%s％", buildingCoverage, floorArea);
            addRow("建蔽/容積", coverageDesc);
            return addEditableRow(landQuestion.getCoverageRatio(), questionLabel, "建蔽/容積");
        }

        public final InfoSectionBuilder addLandStatus() {
            return addRow("土地現況", item.getLandCurrentStatus());
        }

        public final InfoSectionBuilder addLandFrontage(String questionLabel) {
            String frontage = item.getLandFrontage();
            // Missing parts show as "--", so "10" and "" give "10米/--米".
            String frontageDisplay = StringUtils.isEmpty(frontage) ? "--" : frontage;
            String depth = item.getLandDepth();
            String depthDisplay = StringUtils.isEmpty(depth) ? "--" : depth;
            String desc = String.format("%s米/%s米", frontageDisplay, depthDisplay);
            addRow("面寬/縱深", desc);
            return addEditableRow(landQuestion.getLandFrontageAndDepth(), questionLabel, "面寬/縱深");
        }

        public final InfoSectionBuilder addInfrastructure(String questionLabel) {
            addRow("基礎設施", item.getLandInfrastructure());
            return addEditableRow(landQuestion.getLandInfrastructure(), questionLabel, "基礎設施");
        }

        public final InfoSectionBuilder addOwnership() {
            return addRow("所有權", item.getOwnership());
        }

        public final InfoSectionBuilder addReadjusted() {
            return addRow("重劃", item.getReadjusted());
        }

        public final InfoSectionBuilder addRoadWidth(String questionLabel) {
            String roadWidth = item.getLandRoadWidth();
            // The parse is only a check and its result is unused. "6" becomes "6米", "6.5" becomes
            // "6.5米", and an empty value becomes "--米".
            try {
                if (StringUtils.isEmpty(roadWidth)) {
                    roadWidth = String.format("%s米", "--");
                } else {
                    // Only non-numeric widths are shown without the unit
                    Float.parseFloat(roadWidth);
                    roadWidth = String.format("%s米", roadWidth);
                }
            } catch (Exception e) {
            }
            addRow("臨路路寬", roadWidth);
            return addEditableRow(landQuestion.getLandRoadWidth(), questionLabel, "臨路路寬");
        }

        public final InfoSectionBuilder addAddress() {
            return addRowWithAction("地段", item.getAddress(), null, null);
        }
    }
}
