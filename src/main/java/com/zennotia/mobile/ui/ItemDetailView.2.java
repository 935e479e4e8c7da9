package com.zennotia.mobile.ui;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.RecommendListBaseActivity;
import com.zennotia.mobile.application.AnalyticsEvents;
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
import app.browser.ViewUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kit.Logger;
import textutil.StringUtils;

public class ItemDetailView extends LinearLayout {
    public StateListDrawable createPressedBackground() {
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#FFE7CA"));
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadius(ViewUtils.dpToPx(getContext(), 3.0F));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, so it must stay after the pressed entry.
        // StateListDrawable uses the first entry that matches.
        states.addState(new int[]{}, pressed);
        return states;
    }
    public final Logger logger;
    public LinearLayout miscLayout;
    public View mapLayout;
    public View communityInfoBlock, nonCommunityRealpriceBlock;
    public PopupWindow popup;
    public TextView funcNearbyTitle, specialTagTitle, specialDescTitle, detailTitle;
    public ItemCardListView otherPanel, primaryPanel;
    public ImageView detailImage;
    public int sideMargin, currentTab;
    public final String emptyText;
    public final int dividerColor;
    public final int textColor;
    public ItemDetailCallback callback;
    public View.OnScrollChangeListener scrollListener;
    public Item item;
    public ItemContact contact;
    public NearList nearList;
    public List<Item> nearbyItems, otherItems;
    public ItemCommunityInfo communityInfo;
    public EnvironmentInfo environmentInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;
    public boolean useCardLayout, isEnvironmentShown, landSale;
    public ItemDetailListener questionListener;
    public Bundle savedState;
    public interface ItemDetailCallback {
        void onCollapse();
        void onRefresh();
        void onContactClick(View view);
        void onFavoriteClick(Item item, Button heartBtn, View heartAnchor);
        void onExpandToggle(View view, boolean expanded);
        void onRecommendItemClick(Item item, int position, String source);
        void onKeywordSearch(String keyword);
        void onCallClick(View view);
        Map<String, Object> getTrackingParams();
        int getCount();
        void logEvent(String event, String category, String label);
        void onReportClick(View view);
        Member getMember();
        void submitContact(Map<String, Object> params);
        void onRecommendItemAction(View view, Item item, int position, String source);
        void onAgentClick(View view);
        void onTagClick(View view, String tag);
        void dismissDialog();
        void onNearbyInfoClick(View view, Map<String, String> infoMap);
        void hideLoading();
        void onClose();
        boolean isLoggedIn();
        void onMapClick(View view);
        int getContentWidth();
        void onLinkClicked(String url);
        void onShareClick(View view);
        void applyFilters(HashMap<String, Set<String>> filters);
        void onMoreClick(View view);
        void onQuestionSend(String first, String second, String third);
        void clearFilter();
    }


    public interface ItemDetailListener {
        String getQuestionTitle(QuestionType type);
        String getQuestionHint(QuestionType type);
        boolean isQuestionEnabled();
    }

    /**
     * This keeps at most the first two characters of raw. For example, "ABCD" with "tel" gives
     * "ask-AB-tel", and "A" gives "ask-A-tel". raw must not be null.
     */
    public final String buildAskKey(String raw, String type){
        String prefix;
        if (raw.length() > 2) {
            prefix = raw.substring(0, 2);
        } else {
            prefix = raw;
        }

        return String.format("ask-%s-%s", prefix, type);
    }

    public RelativeLayout createInfoRow(
            String key,
            String val1,
            String val2,
            boolean withDivider
    ){
        final int pad = dpToPx(8);
        final int hPad = pad;
        // vPad is half of pad, so the padding is 4dp vertical against 8dp horizontal.
        final int vPad = pad >> 1;

        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(hPad, vPad, 0, vPad);
        root.addView(layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(layoutParams);
        tv.setText(key);
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#999999"));
        layout.addView(tv);
        tv = new TextView(getContext());
        tv.setLayoutParams(layoutParams);
        tv.setTextSize(14);
        tv.setText(val1);
        tv.setTextColor(Color.parseColor("#FE5300"));
        layout.addView(tv);
        // The third line is added only when val2 is non-null and non-empty.
        if (val2 != null && !val2.isEmpty()){
            tv = new TextView(getContext());
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(12);
            tv.setText(String.format("%s", val2));
            tv.setTextColor(Color.parseColor("#999999"));
            layout.addView(tv);
        }
        if (withDivider) {
            // This is a 1dp strip pinned to the left edge and spanning the row height. It is added
            // after the text column, so it draws over it.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv = new TextView(getContext());
            tv.setLayoutParams(p);
            tv.setBackgroundColor(dividerColor);
            root.addView(tv);
        }
        return root;
    }

    public TextView createBadge(String text){
        TextView badge = new TextView(getContext());

        badge.setTextSize(12);
        badge.setText(text);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Rent items get an outlined badge with smaller padding. Other items get filled styles
        // chosen by exact label text, and an unknown label falls back to an orange outline.
        if (item instanceof RentItem) {
            final int pad = dpToPx(2);
            final int hPad = dpToPx(4);
            badge.setPadding(hPad, pad, hPad, pad);
            int textColor;
            if ("新上架".equals(text)) {
                textColor = Color.parseColor("#FF3400");
            }
            else {
                textColor = Color.parseColor("#FF7D0A");
            }
            badge.setTextColor(textColor);
            drawable.setColor(0);
            // Here the fill is transparent and the stroke width is raw pixels, unlike the dp
            // stroke used for other items.
            drawable.setStroke(4, textColor);
        }
        else {
            final int pad = dpToPx(4);
            final int hPad = dpToPx(8);
            badge.setPadding(hPad, pad, hPad, pad);
            if ("新上架".equals(text)) {
                drawable.setColor(Color.parseColor("#FF3400"));
                drawable.setStroke(0, 0);
                badge.setTextColor(Color.WHITE);
            } else if ("熱銷".equals(text)) {
                drawable.setColor(Color.parseColor("#FFE8E4"));
                drawable.setStroke(0, 0);
                badge.setTextColor(Color.parseColor("#C5221F"));
                badge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_badge_hot, 0, 0, 0);
                badge.setCompoundDrawablePadding(dpToPx(4));
            } else if ("降價".equals(text)) {
                drawable.setColor(Color.parseColor("#FFE8E4"));
                drawable.setStroke(0, 0);
                badge.setTextColor(Color.parseColor("#C5221F"));
            } else {
                drawable.setColor(Color.TRANSPARENT);
                drawable.setStroke(dpToPx(2), Color.parseColor("#FF7D0A"));
                badge.setTextColor(Color.parseColor("#FF7D0A"));
            }
        }
        ViewUtils.setBackgroundDrawable(badge, drawable);
        return badge;
    }

    public TextView createTintedLabel(String text, int normalColor) {
        int vPad = dpToPx(4), hPad = vPad << 1;
        Context context = getContext();
        TextView textView = new TextView(context);
        textView.setTextSize(12);
        textView.setText(text);
        textView.setPadding(hPad, vPad, hPad, vPad);
        // The empty state is the fallback and must come last, because ColorStateList takes the
        // first match. hPad is twice vPad, giving 4dp vertical and 8dp horizontal padding.
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}};
        int[] colors = new int[]{Color.parseColor("#FE9100"), normalColor};
        textView.setTextColor(new ColorStateList(states, colors));
        Drawable bg = getResources().getDrawable(R.drawable.textview_border_rect);
        ViewUtils.setBackgroundDrawable(textView, bg);
        return textView;
    }

    /**
     * Titles must match the keys written by buildNearbyInfo exactly. Any other title returns null,
     * so callers must check the result before unboxing it.
     */
    public Integer getCategoryIconRes(String title) {
        String transport = "交通設施", school = "各級學校", market = "市場量販", park = "公園綠地", other = "其他機能";

        if (transport.equals(title)) {
            return R.drawable.mini_icon_v4_env_transportation;
        }
        if (school.equals(title)) {
            return R.drawable.mini_icon_v4_env_school;
        }
        if (market.equals(title)) {
            return R.drawable.mini_icon_v4_env_market;
        }
        if (park.equals(title)) {
            return R.drawable.mini_icon_v4_env_park;
        }
        if (other.equals(title)) {
            return R.drawable.mini_icon_v4_env_other;
        }
        return null; // No icon for this category
    }

    /**
     * A point at exactly 0,0 counts as no location. One nonzero coordinate is enough to count as a
     * location.
     */
    public boolean hasLocation(){
        if (item == null) {
            return false;
        }
        Double lat = item.getLat(), lng = item.getLng();
        return lat != null && lng != null && (lat != 0 || lng != 0);
    }

    /**
     * item must be set before this is called. The match ignores case.
     */
    public final boolean isSale() {
        return "S".equalsIgnoreCase(item.getObjind());
    }

    public final boolean isLandSale() {
        // useCode is null-checked before the comparison unboxes it.
        Integer useCode = item.getUsecode();
        return isSale() && useCode != null && useCode == 5;
    }

    /**
     * LinkedHashMap keeps insertion order, so categories come out as transport, schools, markets,
     * parks, then other. A category with no data is left out, and the map is empty when nothing is
     * set.
     */
    public Map<String, String> buildNearbyInfo(){
        // Around-transport
        Map<String, String> infoMap = new LinkedHashMap<>();
        final List<String> tmp = new ArrayList<>();

        if (!StringUtils.isEmpty(item.getTransport())) {
            tmp.add(item.getTransport());
        }
        if (!StringUtils.isEmpty(item.getNearMrt())) {
            tmp.add(item.getNearMrt());
        }
        if (!tmp.isEmpty()){
            // Entries are joined with "、", so transport "A" and MRT "B" give "A、B".
            infoMap.put("交通設施", StringUtils.join(tmp, "、"));
            // The same list is reused for the 其他機能 group below, so it must be emptied here.
            // Otherwise the transport entries would be joined into that group too.
            tmp.clear();
        }

        // Around-nearschool
        if (!StringUtils.isEmpty(item.getNearSchool())){
            infoMap.put("各級學校", item.getNearSchool());
        }

        // Around-nearmarket
        if (!StringUtils.isEmpty(item.getNearMarket())){
            infoMap.put("市場量販", item.getNearMarket());
        }

        // Around-nearpark
        if (!StringUtils.isEmpty(item.getNearPark())){
            infoMap.put("公園綠地", item.getNearPark());
        }

        // Around-func
        if (!StringUtils.isEmpty(item.getNearOther())) {
            tmp.add(item.getNearOther());
        }
        if (!StringUtils.isEmpty(item.getNearSports())) {
            tmp.add(item.getNearSports());
        }
        if (!StringUtils.isEmpty(item.getNearMotor())) {
            tmp.add(item.getNearMotor());
        }
        if (!tmp.isEmpty()){
            infoMap.put("其他機能", StringUtils.join(tmp, "、"));
            tmp.clear();
        }

        return infoMap;
    }

    public Drawable createGreyPill(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#F2F2F2"));
        drawable.setStroke(6, Color.parseColor("#F2F2F2"));
        // Stroke width and corner radius are raw pixels. The stroke uses the fill color, so no
        // border shows.
        drawable.setCornerRadius(135);
        return drawable;
    }

    public Drawable createOrangePill(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#FFF5EC"));
        drawable.setStroke(6, Color.parseColor("#FFF5EC"));
        drawable.setCornerRadius(135);
        return drawable;
    }

    public Drawable createGradientBackground(){
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFF6E6") }
        );
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(5));
        return drawable;
    }

    public final HtmlTextBuilder newTextStyle(String raw, int size){
        return new HtmlTextBuilder(raw)
                .setColor("#333333")
                .setSize(size)
                .setBold(false);
    }

    public final HtmlTextBuilder newBoldTextStyle(String raw, int size){
        return newTextStyle(raw, size).setBold(true);
    }

    /**
     * This does nothing until the nearby list panel exists. primaryPanel is only set in
     * setupRecommendList when it is given nearbyItems.
     */
    public void updateRecomFilter(String filter) {
        if (primaryPanel == null){
            return;
        }
        primaryPanel.applyFilter(filter);
    }

    public void refreshPanels(){
        removeExtraViews();
        removeInfoView();
    }

    public Drawable createPinkOutline(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(3, Color.parseColor("#FF75B8"));
        drawable.setCornerRadius(135);
        return drawable;
    }

    public void submitContactForm(String name, String gender, String phone){
        // This does nothing when no callback is set.
        if (this.callback == null){
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("sex", gender);
        // email is always sent as an empty string, and gender goes under the key "sex".
        map.put("email", "");
        map.put("tel", phone);
        callback.submitContact(map);
    }

    public void bindDetail(
            Item entity,
            ItemContact contact,
            NearList nearList,
            ItemCommunityInfo communityInfo,
            EnvironmentInfo environmentInfo,
            ItemDetailRealPrice realPrice,
            CustomEnvironmentInfo customEnvironmentInfo,
            boolean useCardLayout,
            boolean isEnvironmentShown,
            ItemDetailListener itemListener
    ) {
        this.item = entity;
        this.contact = contact;
        this.nearList = nearList;
        this.nearbyItems = nearList == null ? null : nearList.getList();
        this.otherItems = nearList == null ? null : nearList.getOtherList();
        this.communityInfo = communityInfo;
        this.environmentInfo = environmentInfo;
        this.customEnvironmentInfo = customEnvironmentInfo;
        this.realPrice = realPrice;
        this.useCardLayout = useCardLayout;
        this.isEnvironmentShown = isEnvironmentShown;
        // isLandSale reads this.item, so this must stay after item is assigned.
        landSale = isLandSale();
        this.questionListener = itemListener;

        int pad = sideMargin = dpToPx(20);
        // One LayoutParams object with 20dp side margins is shared by every section layout built
        // in this method.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        params.rightMargin = pad;
        LinearLayout layout;

        // Header area
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        addView(layout);
        setupTopPanel(layout);
        if (item instanceof RentItem) {
            setupColumns(layout);
        }
        setupFavIdx(layout);

        // Middle area
        setupMiddlePanel(layout);

        // Rent sections are added only when they have content, and each is preceded by a
        // separator.
        if (item instanceof RentItem) {
            if (!getRentDetails().isEmpty()){
                setupSep(this);
                layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(params);
                addView(layout);
                setupRentRule(layout);
            }

            if (!getEquipmentDetails().isEmpty()){
                setupSep(this);
                layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(params);
                addView(layout);
                setupRentOffer(layout);
            }
        }

        // callback and itemListener must both be set before binding, because they are dereferenced
        // here and just below without a null check.
        callback.getMember();
        List<String> questions = entity.getQuestion();

        boolean shouldShowQuestion =
                itemListener.isQuestionEnabled() && questions != null && !questions.isEmpty();
        // The question section appears only when the listener enables questions and the item has
        // at least one question.
        if (shouldShowQuestion){
            setupSep(this);
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            addView(layout);
            setupQuestion(layout);
        }

        // Item-special
        setupSep(this);
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);

        specialTagTitle = addTitle("特色資訊", layout);

        // The suitable-use row appears only for land sales. Its question row also needs questions
        // enabled and non-empty question text.
        if (landSale){
            // Item-special-landfor
            layout.addView(createFieldRow("適合用途", item.getLandSuitableUses()));
            if (questionListener.isQuestionEnabled()){
                Item.LandQuestion question = item.getLandQuestion();
                if (question != null) {
                    String questionText = question.getSuitableUses();
                    if (!StringUtils.isEmpty(questionText)) {
                        layout.addView(createQuestionRow(questionText, questionText, "特色資訊", "適合用途"));
                    }
                }
            }
        }

        // Keyword tags are shown for sale items only. getKeywordTagList must not return null here.
        if (entity instanceof SellItem && !entity.getKeywordTagList().isEmpty()){
            addKeywordTags(layout, useCardLayout);
        }

        // Item-description
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);
        setupDesc(layout);

        setupSep(this);
        layout = new LinearLayout(getContext());
        miscLayout = layout;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);

        if (hasLocation()) {
            // Item-location
            setupMisc(layout);

            // Map
            setupMapView(this, false);
        }
        else{
            // With mapLayout cleared, getmItemMapView returns null for items without a location.
            mapLayout = null;
        }

        // Community-info
        setupCommunityinfo(this);

        // No-community-realprice-info
        setupNonCommunityRealpriceInfo(this);

        // Item-func
        ViewGroup wrapper = (ViewGroup) getParent().getParent();
        // This only works once the view is attached two levels deep under a parent that contains
        // R.id.recomWrap. Otherwise getParent() or findViewById yields null and this throws. The
        // recommendation sections below go into that outer container, not into this view.
        setupFunc((LinearLayout) wrapper.findViewById(R.id.recomWrap).getParent());
        LinearLayout outertable = (LinearLayout) wrapper.findViewById(R.id.recomWrap).getParent();

        // Item-nearitems
        if (nearbyItems != null && nearbyItems.size() > 0){
            setupSep(outertable);
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            outertable.addView(layout);
            setupRcmd(layout);
        }

        if (otherItems != null && otherItems.size() > 0){
            setupSep(outertable);
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            outertable.addView(layout);
            setupOtherRcmd(layout);
        }

        // The rent note spans the full width with no side margins, unlike the sections above.
        if (item instanceof RentItem) {
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            outertable.addView(layout);
            setupRentNote(layout);
        }
    }

    // Getters
    public LinearLayout getMiscLayout(){
        return miscLayout;
    }
    public View getmItemCommunityinfoBlock(){
        return communityInfoBlock;
    }
    public TextView getmItemDetailTitile(){
        return detailTitle;
    }
    public TextView getmItemFuncNearbyTitile(){
        return funcNearbyTitle;
    }
    public View getmItemMapView(){
        return mapLayout;
    }
    public TextView getmItemSpecialDescTitile(){
        return specialDescTitle;
    }
    public TextView getmItemSpecialTagTitile(){
        return specialTagTitle;
    }
    public View getmNonCommunityRealpriceinfoBlock(){
        return nonCommunityRealpriceBlock;
    }

    public final TextView addTitle(String title, LinearLayout layout) {
        return addHeader(title, layout, true);
    }

    /**
     * Lists are told apart by reference, so items must be the very nearbyItems or otherItems
     * object held by this view. Any other list is treated as the other list. Clicks on the nearby
     * list carry a null source.
     */
    public void setupRecommendList(ViewGroup group, List<Item> items) {
        // Clicks on the "other" list are tagged with their own source label
        String source = items == otherItems ? AnalyticsEvents.OTHER_RCMD_LABEL : null;
        ItemCardListView.Callback listCallback = new ItemCardListView.Callback() {
            @Override
            public void onFavoriteClick(Item item, Button button, View view) {
                ItemDetailView.this.callback.onFavoriteClick(item, button, view);
            }

            @Override
            public void onCardClick(Item item) {
                // Card clicks are only logged.
                ItemDetailView.this.logger.debug(String.format("==>onCard: %s", "do nothing"));
            }

            @Override
            public List<Item> data() {
                return items;
            }

            @Override
            public void onItemClick(Item item, View view, int position) {
                ItemDetailView.this.callback.onRecommendItemClick(item, position, source);
            }

            @Override
            public void onItemAction(Item item, int position) {
                // The action callback always receives a null view.
                ItemDetailView.this.callback.onRecommendItemAction(null, item, position, source);
            }

            @Override
            public void onExtraView(View view) {}
        };
        this.logger.debug("setupList callback");
        ItemCardListView panel;
        if (items == nearbyItems) {
            // The fourth argument is true only when there is no other list after this one.
            panel = new ItemCardListView(getContext(), listCallback, RecommendListBaseActivity.RecomType.itemDetailRecom,
                    otherItems == null || otherItems.isEmpty(), false);
            primaryPanel = panel;
        } else {
            panel = new ItemCardListView(getContext(), listCallback, RecommendListBaseActivity.RecomType.itemDetailRecom, true, true);
            otherPanel = panel;
        }
        panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        group.addView(panel);
        panel.load();
    }

    public final TextView addPlainTitle(String title, LinearLayout layout) {
        return addHeader(title, layout, false);
    }

    /**
     * In compact mode the map has no side padding, shows no markers, ignores clicks and skips the
     * environment info.
     */
    public void setupMapView(ViewGroup group, boolean compact) {
        int topMargin = dpToPx(8);
        int hPad;
        if (compact) {
            hPad = 0;
        } else {
            hPad = dpToPx(20);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        LinearLayout layout = new LinearLayout(getContext());
        mapLayout = layout;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(hPad, 0, hPad, 0);
        group.addView(layout);
        // The same 220dp-high params are used for both the row and the map view inside it.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220));
        LinearLayout mapRow = new LinearLayout(getContext());
        mapRow.setOrientation(LinearLayout.HORIZONTAL);
        mapRow.setLayoutParams(mapParams);
        layout.addView(mapRow);
        // The compact map shows no markers
        List<MapPreviewView.Marker> markers = compact ? null : getMapMarkers();
        // Markers are computed once, when the view is built, not each time the map asks for them.
        View mapView = new MapPreviewView(getContext(), new MapPreviewView.Callback() {
            @Override
            public Bundle getSavedState() {
                return ItemDetailView.this.savedState;
            }

            @Override
            public LatLng getPosition() {
                // This unboxes the item's coordinates, so the non-compact map must only be built
                // when hasLocation() is true.
                return new LatLng(ItemDetailView.this.item.getLat(), ItemDetailView.this.item.getLng());
            }

            @Override
            public void onMapClick(View view, double lat, double lng) {
                if (!compact) {
                    ItemDetailCallback detailCallback = ItemDetailView.this.callback;
                    if (detailCallback != null) {
                        detailCallback.onMapClick(view);
                    }
                }
            }

            @Override
            public List<MapPreviewView.Marker> getMarkers() {
                return markers;
            }
        });
        mapView.setLayoutParams(mapParams);
        mapRow.addView(mapView);
        if (!compact && environmentInfo != null) {
            setupEnvironmentInfo(layout, topMargin);
        }
    }

    public final void appendEmptyRow(LinearLayout.LayoutParams params, LinearLayout layout) {
        appendRow(params, layout, null, 0, null);
    }
}
