/*
 * Renders property items as list rows, each with a community and expert section, recommendation
 * headers, and an optional subscription-guide row placed between the items. getView builds each
 * row's view tree once from the add helpers and keeps the references in a ViewHolder. It then runs
 * the bind methods on every bind, starting with bindCommunity, because at position 0 that call
 * sets selectedCommunity, selectedExpert and expertVisible, which the later binders read.
 * getCount, getItem and getItemViewType shift positions around the guide row while guideEnabled is
 * on, and updateGuideState, markGuideReady and clear change that state and refresh the list.
 * Layout results known only after measuring are cached per position in nearPoiStates and
 * tagLimits, so a rebound row reuses them.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunity;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.NullItem;
import com.zennotia.mobile.data.RkyTag;
import com.zennotia.mobile.util.HtmlTextBuilder;
import com.zennotia.mobile.util.PendingCounter;
import com.zennotia.mobile.util.StyledText;
import com.zennotia.mobile.util.ViewMeasureObserver;

import de.hdodenhof.circleimageview.CircleImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.daasuu.bl.BubblePopupHelper;

import org.apache.commons.lang3.StringUtils;

import app.browser.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ItemListAdapter extends ArrayAdapter<Item> {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * View types returned by getItemViewType; getViewTypeCount reports 2, so the list recycles
     * guide rows and item rows separately.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_GUIDE = 1;

    public Context context;

    /**
     * Callbacks through which rows report taps and query login, favorite and expert state. getView
     * and addExpertPrompt call it without a null check, so it must be set before any row is bound.
     */
    public interface ItemActionListener {

        /**
         * Called after the item's favorite button has already flipped its selected state.
         */
        public void onFavoriteToggled(View view, Item item);

        /**
         * Called from the community header's follow button, which is wired only for the community
         * chosen at position 0.
         */
        public void onCommunityFavorite(View view, ItemSearchResult.Community community);

        /**
         * 排名
         */
        public void onRankClick(CommunityRankType communityRankType, Map<String, String> paramMap);

        /**
         * 查看明細
         */
        public void onDetailClick(String detailUrl, String zipcode, String title);

        /**
         * 登入狀態
         */
        public boolean isLoggedIn();

        /**
         * 打電話
         */
        public void onPhoneClick(String phone, int community, int expertId);

        /**
         * 社區專家功能
         */
        public boolean isExpertEnabled();

        /**
         * 我的最愛功能
         */
        public boolean isFavorite(Item item);

        /**
         * Receives the real-price URL of the community found for the tapped row; it is not called
         * when that URL is empty.
         */
        public void onRealPriceClick(String realpriceUrl);

        /**
         * Called from the first row's bottom bar with the selected community.
         */
        public void onCommunityDetailClick(View view, ItemSearchResult.Community community);

        /**
         * Called with the guide row's button view.
         */
        public void onGuideClick(View v);
    }

    public ItemActionListener actionListener;

    public ImageLoader imageLoader;

    public String recomTitle;

    public String recomDesc;

    /**
     * Copy of the list passed to the constructor, so later adds to the adapter do not change it.
     */
    public List<String> snapshot;

    /**
     * Communities used by the headers. setCommunities replaces the list and addCommunities grows
     * it in place, so the list passed in must accept add.
     */
    public List<ItemSearchResult.Community> communities;

    /**
     * Experts of the first community only, refreshed by setCommunities.
     */
    public List<ItemSearchResult.CommunityExpert> experts;
    /**
     * Chosen while binding position 0 and read by later rows until position 0 is bound again.
     */
    public ItemSearchResult.Community selectedCommunity;
    public ItemSearchResult.CommunityExpert selectedExpert;
    /**
     * True when position 0 had experts to show; bindExpert and the expert prompt in
     * bindRecomDivider do nothing without it.
     */
    public boolean expertVisible;
    public final boolean pinned = false;
    /**
     * Limits the follow-community tip bubble to one showing for the adapter's lifetime.
     */
    public boolean popupShown = false;

    /**
     * When non-empty, the first row's header shows it highlighted.
     */
    public String searchKeyword;

    /**
     * Row index at which the guide row is inserted; getGuideInsertIndex caps it at the item count.
     */
    public int guideLimit = 5;
    /**
     * Set by markGuideReady. Until then, the reveals in bindRecomDivider wait one second and the
     * end text stays hidden.
     */
    public boolean guideReady;
    /**
     * Last value applied by updateGuideState. clear resets it to null, so the next update always
     * applies.
     */
    public Boolean lastGuideState;
    /**
     * Turns the guide row on; hasGuide reads it.
     */
    public boolean guideEnabled;


    /**
     * Keys from communityKey() for every community in the current list. addCommunities uses them to
     * skip duplicates.
     */
    public final List<String> communityKeys = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Near-point display mode per list position. 0 or absent shows the single title line; 1 shows
     * the split distance and extra views set up by NearPoiUpdater.
     */
    public final ConcurrentMap<Integer, Integer> nearPoiStates = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Index of the first tag to hide, per list position. limitTagViews records it and bindRkyTags
     * reapplies it when the row is bound again.
     */
    public final ConcurrentMap<Integer, Integer> tagLimits = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Passes resource 0 because getView builds every view itself instead of letting ArrayAdapter
     * inflate a layout.
     */
    public ItemListAdapter(Context context, List list) {
        super(context, 0, list);
        this.context = context;
        snapshot = new ArrayList<>(list);

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Replaces the communities and rebuilds communityKeys to match. experts comes from the first
     * community, or stays null for a null or empty list.
     */
    public void setCommunities(List<ItemSearchResult.Community> communities) {
        this.communities = communities;
        communityKeys.clear();
        this.experts = null;
        if (communities != null && !communities.isEmpty()) {
            experts = communities.get(0).getListExpert();
        }
        logger.debug("comms list: " + this.communities);
        if (communities != null) {
            for (final ItemSearchResult.Community item : communities) {
                communityKeys.add(communityKey(item));
            }
        }
    }

    public void setActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setRecomTexts(String recomTitle, String recomDesc) {
        this.recomTitle = recomTitle;
        this.recomDesc = recomDesc;
    }

    /**
     * Clamps values below 1 up to 1 (for example 0 or -3 become 1). With any limit of 1 or more,
     * the guide never takes position 0.
     */
    public void setGuideLimit(final int min) {
        this.guideLimit = (min < 1) ? 1 : min;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * Adds a 1dp grey line inset 20dp on both sides; bindDividerVisibility shows or hides it.
     */
    public void addDivider(ViewGroup parent, ViewHolder holder) {
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1));
        ((LinearLayout.LayoutParams) params).leftMargin = dp(20);
        ((LinearLayout.LayoutParams) params).rightMargin = dp(20);
        View view = new View(context);
        holder.dividerLine = view;
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#CBCBCB"));
        parent.addView(view);
    }

    /**
     * Inflates the community header and stores its views in holder.communityHolder. The follow
     * button is added to the photo's parent, which must be a RelativeLayout for the cast to hold.
     */
    public final void addCommunityHeader(ViewGroup parent, ViewHolder holder) {
        View childView = LayoutInflater.from(context).inflate(R.layout.item_list_community_header, null);
        parent.addView(childView);

        CommunityHolder holder2 = holder.communityHolder;
        holder2.root = childView;

        holder2.sectionLayout = (LinearLayout) childView.findViewById(R.id.sectionLayout);

        holder2.photo = (ImageView) childView.findViewById(R.id.photoImage);

        holder2.favorite = createTopButton((RelativeLayout) holder2.photo.getParent());
        holder2.favorite.setVisibility(View.GONE);

        holder2.titleText = (TextView) childView.findViewById(R.id.titleText);

        ViewUtils.setBackgroundDrawable(childView.findViewById(R.id.photoLayout), new RibbonDrawable(context));

        holder2.subtitleText = (TextView) childView.findViewById(R.id.subtitleText);
        holder2.priceRangeText = (TextView) childView.findViewById(R.id.priceRangeText);
        holder2.areaText = (TextView) childView.findViewById(R.id.areaText);
        holder2.priceRow = childView.findViewById(R.id.priceRow);
        holder2.realPriceText = (TextView) childView.findViewById(R.id.realPriceText);
        holder2.realPriceButton = childView.findViewById(R.id.realPriceButton);

        holder2.expertRow = childView.findViewById(R.id.expertRow);

        holder2.rankLabel = (TextView) childView.findViewById(R.id.rankLabel);
        holder2.detailLink = (TextView) childView.findViewById(R.id.linkText);

        // An empty listener makes the header clickable, so taps on it are consumed instead of
        // reaching the list row.
        holder2.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });


        // Tapping the price row opens a dialog explaining how the average transaction price is
        // calculated.
        holder2.priceRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.createTitledMessageDialog(context, "社區實價登錄", "・實價平均成交單價計算說明：該社區最近成交筆數計算出的平均單價，並已排除1樓、店面、車位，及親友等特殊交易。<br><br>・計算實價交易筆數的週期，採變動週期(半年內/一年內/兩年內)，為了給您最新的實價交易資訊。")
                    .create().show();
            }
        });
    }

    /**
     * Wraps the community header and, inside the header's sectionLayout, the primary expert card.
     * addCommunityHeader must run first because it sets sectionLayout.
     */
    public void addExpertSection(ViewGroup parent, ViewHolder holder) {

        ViewGroup.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout panel = new LinearLayout(context);
        panel.setId(ViewUtils.newViewId());
        panel.setLayoutParams(params1);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout panel2 = new LinearLayout(context);
        panel2.setId(ViewUtils.newViewId());
        panel2.setLayoutParams(params2);
        panel2.setOrientation(LinearLayout.VERTICAL);
        panel2.setGravity(Gravity.CENTER);

        addCommunityHeader(panel2, holder);//header
        addPrimaryExpertCard(holder.communityHolder.sectionLayout, holder);//first expert card

        panel.addView(panel2);

        parent.addView(panel);
    }

    public final void addPrimaryExpertCard(ViewGroup parent, ViewHolder holder) {
        addExpertCard(parent, holder, false);
    }

    /**
     * Inflates one expert card and fills holder.hiddenExpertHolder when hiddenOrNot is true, or
     * holder.expertHolder otherwise.
     */
    public final void addExpertCard(ViewGroup parent, ViewHolder holder, boolean hiddenOrNot) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_experts, null);

        parent.addView(view);

        ExpertHolder holder2 = hiddenOrNot ? holder.hiddenExpertHolder : holder.expertHolder;

        holder2.root = view;

        holder2.photo = (CircleImageView) view.findViewById(R.id.guideImage);
        holder2.nick = (TextView) view.findViewById(R.id.nickText);
        holder2.company = (TextView) view.findViewById(R.id.companyText);
        holder2.phone = view.findViewById(R.id.callButton);

        holder2.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds the summary card and, below it, a hidden prompt containing a second expert card.
     * bindRecomDivider shows or hides both, through holder.shadowView and
     * hiddenExpertHolder.promptLayout.
     */
    public void addExpertPrompt(ViewGroup parent, ViewHolder holder) {

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ConstraintLayout panel = new ConstraintLayout(context);
        panel.setId(ViewUtils.newViewId());
        panel.setLayoutParams(lp1);

        panel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        holder.shadowView = panel;
        parent.addView(panel);

        final View childView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_list_recom_compact, null);

        View card = childView.findViewById(R.id.cardView);

        TextView text1 = childView.findViewById(R.id.summaryText);
        // Login and community state are read once, when the view is built. A recycled view
        // therefore keeps the text colour and card background chosen at creation.
        if (!actionListener.isLoggedIn() || !isCommunitySelected()) {
            text1.setTextColor(Color.parseColor("#666666"));
        }

        text1.setTextSize(14);

        if (actionListener.isLoggedIn()) {
            card.setBackgroundColor(Color.parseColor("#FFF5F8"));
        } else {
            Drawable filledDrawable = context.getResources().getDrawable(R.drawable.community_bac);
            ViewUtils.setBackgroundDrawable(card, filledDrawable);
        }

        holder.summaryText = text1;
        // Starts hidden; getView shows it only on the first row for a logged-in user with experts
        // enabled.
        holder.bottomBar = childView.findViewById(R.id.bottomBar);
        holder.bottomBar.setVisibility(View.GONE);
        holder.cardView = childView;

        panel.addView(childView);


        LinearLayout panel2 = new LinearLayout(context);
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddingsUpDown = dp(4);
        panel2.setId(ViewUtils.newViewId());

        // 放在摘要卡片下方
        if (childView.getId() == View.NO_ID) {
            // topToBottom needs a real id, so one is assigned if the inflated root has none.
            childView.setId(ViewUtils.newViewId());
        }
        lp2.topToBottom = childView.getId();
        lp2.setMargins(0, paddingsUpDown, 0, 0);

        panel2.setLayoutParams(lp2);
        panel2.setOrientation(LinearLayout.VERTICAL);
        panel2.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);                // 創建TextView
        textView.setId(View.generateViewId());
        // About 40dp of top padding and 8dp of bottom padding: ten times and twice the 4dp step.
        textView.setPadding(0, paddingsUpDown * 10, 0, paddingsUpDown * 2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setText(Html.fromHtml("想了解本社區更多待售物件 請聯絡<b>社區專家</b>幫您代尋！"));


        panel2.addView(textView);
        addHiddenExpertCard(panel2, holder);

        // Stays hidden until bindRecomDivider reveals it.
        panel2.setVisibility(View.GONE);
        holder.hiddenExpertHolder.promptLayout = panel2;

        panel.addView(panel2);

    }

    /**
     * Inflates the detail card and keeps its views in the holder. The strike-through flag set on
     * maxPriceText's paint stays in effect for every later bind of this view.
     */
    public void addCardDetails(ViewGroup parent, ViewHolder holder) {//add cardDetails LinearLayout
        final View view = View.inflate(context, R.layout.item_list_details_card, null);
        parent.addView(view);

        holder.infoBox = (LinearLayout) view.findViewById(R.id.infoBox);

        holder.addressLabel = (TextView) view.findViewById(R.id.addressLabel);

        holder.sizeText = (TextView) view.findViewById(R.id.sizeText);
        holder.priceInfoText = (TextView) view.findViewById(R.id.priceInfoText);

        holder.sizeLine = view.findViewById(R.id.sizeLine);
        holder.priceLine = view.findViewById(R.id.priceLine);
        holder.nearPoiTitle = (TextView) view.findViewById(R.id.nearPoiTitle);
        holder.nearPoiDistance = (TextView) view.findViewById(R.id.nearPoiDistance);
        holder.nearPoiExtra = (TextView) view.findViewById(R.id.nearPoiExtra);

        holder.strikeDivider = view.findViewById(R.id.strikeDivider);
        holder.priceText = (TextView) view.findViewById(R.id.priceText);
        holder.maxPriceText = (TextView) view.findViewById(R.id.maxPriceText);


        Paint p = holder.maxPriceText.getPaint();
        p.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        p.setAntiAlias(true);

        holder.tagContainer = (LinearLayout) view.findViewById(R.id.tagContainer);
        holder.rankText = (TextView) view.findViewById(R.id.rankText);
    }

    /**
     * Adds a 30% white overlay across the image plus a label 140dp from the top. Both start
     * hidden, and bindVisitedText sets the label text and shows or hides both together.
     */
    public void addRecentlyViewedBadge(ViewGroup parent, ViewHolder holder) {
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = new View(context);
        view.setLayoutParams(params);

        // 设置背景颜色
        view.setAlpha(0.3F);
        view.setBackgroundColor(Color.WHITE);
        view.setVisibility(View.GONE);
        holder.recentOverlay = view;

        parent.addView(view);
        ViewGroup.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) params2).topMargin = dp(140);

        TextView visitedText = new TextView(context);
        visitedText.setLayoutParams(params2);
        visitedText.setPadding(dp(4), dp(3), dp(4), dp(3));
        visitedText.setText("5分鐘前看過");
        visitedText.setTextColor(Color.WHITE);
        visitedText.setBackgroundColor(Color.BLACK);
        visitedText.setLayoutParams(params2);
        visitedText.setTextSize(12);
        holder.visitedText = visitedText;

        parent.addView(visitedText);
    }

    /**
     * Covers the image with the two-band gradient from createShadowDrawable.
     */
    public void addTopShadow(ViewGroup parent) {
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = new View(context);
        view.setTag("topshadow");
        view.setLayoutParams(params);

        Drawable drawable = createShadowDrawable();
        ViewUtils.setBackgroundDrawable(view, drawable);

        parent.addView(view);
    }

    public final void addHiddenExpertCard(ViewGroup parent, ViewHolder holder) {//add collapsed card
        addExpertCard(parent, holder, true);
    }

    /**
     * Builds the header shown above some rows: a title followed by a 40dp rule, and a one-line
     * ellipsized subtitle. bindTitle restyles it and shows or hides it per row. The empty click
     * listener keeps taps on the header from reaching the row.
     */
    public void addHotItemHeader(ViewGroup parent, ViewHolder holder) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        lp.bottomMargin = dp(8);

        LinearLayout panel = new LinearLayout(context);
        panel.setLayoutParams(lp);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        holder.headerLayout = panel;

        parent.addView(panel);

        ViewUtils.setBackgroundDrawable(panel, context.getResources().getDrawable(R.drawable.ic_hot_selling));

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout panel2 = new LinearLayout(context);
        panel2.setOrientation(LinearLayout.HORIZONTAL);
        panel2.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(panel2);

        TextView text1 = new TextView(context);
        holder.hotTitle = text1;
        text1.setLayoutParams(lp1);
        text1.setTextSize(20);
        text1.setTextColor(Color.parseColor("#333333"));
        text1.setText("搶手物件 立即看");
        panel2.addView(text1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dp(40), dp(1));
        lp2.leftMargin = dp(6);

        View view = new View(context);
        view.setLayoutParams(lp2);
        view.setBackgroundColor(Color.parseColor("#cbcbcb"));
        holder.underline = view;
        panel2.addView(view);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.topMargin = dp(4);

        TextView text2 = new TextView(context);
        holder.hotSubtitle = text2;
        text2.setLayoutParams(lp3);
        text2.setTextSize(14);
        text2.setTextColor(Color.parseColor("#333333"));
        text2.setVisibility(View.GONE); // 先不顯示
        text2.setSingleLine(true);
        text2.setEllipsize(TextUtils.TruncateAt.END);

        panel.addView(text2);
    }

    /**
     * Builds the 200dp image area. Children are added in drawing order, so the shadow, visited
     * overlay, favorite button, and bottom-left tag-and-name row all sit above the cover image.
     */
    public void addImageSection(final ViewGroup parent, final ViewHolder holder) {

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
        RelativeLayout panel = new RelativeLayout(context);
        panel.setLayoutParams(params);
        parent.addView(panel);

        ViewGroup.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView image = new ImageView(context);
        holder.coverImage = image;
        image.setLayoutParams(lp1);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        panel.addView(image);

        addTopShadow(panel);

        addRecentlyViewedBadge(panel, holder);

        // 右上角按鈕
        ImageButton button1 = createBottomButton(panel);
        holder.favoriteButton = button1;

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.leftMargin = dp(10);
        lp2.bottomMargin = dp(10);

        LinearLayout panel2 = new LinearLayout(context);
        panel2.setLayoutParams(lp2);
        panel2.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(panel2);

        // rky tag
        ViewGroup.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) lp3).rightMargin = dp(6);
        // Created once per view; bindNewBadge only shows or hides it.
        TextView tView = RkyTag.newArrival.getRkyTag(context);
        holder.rkyTagView = tView;
        tView.setLayoutParams(lp3);
        tView.setLayoutParams(lp3);
        tView.setVisibility(View.GONE);//default hidden
        panel2.addView(tView);

        // HTitle
        ViewGroup.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView text1 = new TextView(context);
        holder.nameText = text1;
        text1.setLayoutParams(lp4);
        text1.setMinLines(1); // 至少一行
        text1.setSingleLine();
        text1.setTextSize(16);
        text1.setEllipsize(TextUtils.TruncateAt.END);
        text1.setTextColor(Color.WHITE);
        panel2.addView(text1);
    }

    /**
     * Uses super.getCount() because this class's getCount calls hasGuide. The guide also needs at
     * least one real item.
     */
    public final boolean hasGuide() {
        return guideEnabled && (super.getCount() > 0);
    }

    public boolean isGuidePosition(int position) {
        if (!hasGuide()) {
            return false;
        }
        return (position == getGuideInsertIndex());
    }

    /**
     * Identity check against the single marker instance that getItem returns at the guide
     * position.
     */
    public boolean isGuideItem(final Item item) {
        return (item != null) && (item == SubscribeGuideMarker.getInstance());
    }

    /**
     * Marks the data ready and rebinds, so reveals that would otherwise wait one second in
     * bindRecomDivider happen at once.
     */
    public void markGuideReady() {
        this.guideReady = true;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when no guide row is shown.
     */
    public int findGuidePosition() {
        return hasGuide() ? getGuideInsertIndex() : -1;
    }

    public boolean hasSelectedCommunity() {
        return this.selectedCommunity != null;
    }

    public final boolean isCommunitySelected() {
        return this.selectedCommunity != null;
    }

    /**
     * Hides the info box when a community is selected. Otherwise it shows the zipcode in bold, a
     * separator, and the community name, falling back to the road when the name is empty.
     */
    public void bindAddress(TextView addressView, LinearLayout infoBox, Item item) {

        final boolean hasCommunity = isCommunitySelected();

        infoBox.setVisibility(hasCommunity ? View.GONE : View.VISIBLE);
        if (hasCommunity) {
            return;
        }

        String communityName = item.getCommunityRealName();

        String zipCode = item.getZipcode();

        if (StringUtils.isEmpty(communityName)) {
            communityName = item.getRoad();
        }

        HtmlTextBuilder builder1 = new HtmlTextBuilder(zipCode)
                .setColor("#333333").bold()
                .append(new HtmlTextBuilder(" ｜ ").setColor("#333333"))
                .append(new HtmlTextBuilder(communityName))
                .setColor("#666666");

        addressView.setText(builder1.toSpanned());
    }

    /**
     * Shows the divider only under the last priority item of a run: the item is priority, a next
     * row exists, and that row is not priority. The do-while(false) lets each failed check break
     * out to the single visibility update.
     */
    public void bindDividerVisibility(final View view, final Item item, final int position) {
        boolean visible = false;

        do {
            final int nextIndex = position + 1;
            if (!item.isPriorSpec()) {
                break;
            }
            if (nextIndex >= getCount()) {
                break;
            }
            final Item nextItem = getItem(nextIndex);
            if (nextItem.isPriorSpec()) {
                break;
            }
            visible = true;
        } while (false);

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Frames the card with the grey border: 1dp of padding when the item has a favor exponent,
     * none otherwise. The frame shows for logged-out users and for recommended items.
     */
    public void bindFavorBadge(ViewHolder holder, Item item) {
        boolean hasFavorBadge = (item.getFavorExponent() != null);
        Drawable drawable = createBorderDrawable(false);
        ViewUtils.setBackgroundDrawable(holder.favorBox, drawable);

        int pad = dp(hasFavorBadge ? 1 : 0);
        holder.favorBox.setPadding(pad, pad, pad, pad);
        holder.favorBox.setVisibility((!actionListener.isLoggedIn() || item.isRecom()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills two lines. The first joins the usecode name, layout and finish date with two spaces,
     * skipping empty ones, all in bold. The second holds the size with its type label, followed by
     * the bold unit price.
     */
    public void bindSizeInfo(final TextView sizeTextView, final TextView priceTextView, final Item item) {
        String sizeType = item.getSizeType();
        if (sizeType == null) {
            sizeType = "";
        }

        final List<String> textList1 = new ArrayList<String>();
        final List<String> textList2 = new ArrayList<String>();

        List<HtmlTextBuilder> priceBuilderList = new ArrayList<HtmlTextBuilder>();

        String usecodeName = item.getUsecodeName();
        if (!StringUtils.isEmpty(usecodeName)) {
            textList1.add(usecodeName);
        }

        String layout = item.getLayout();
        if (!StringUtils.isEmpty(layout)) {
            textList1.add(layout);
        }

        String findate = item.getFindate();
        if (!StringUtils.isEmpty(findate)) {
            textList1.add(findate);
        }

        // 坪數
        String mainsize;

        // sizeType was turned from null into empty above. Empty or the total-area label selects
        // the total size; any other label selects the main size.
        if (Arrays.asList("", "總建").contains(sizeType))
            mainsize = item.getTotalSize();//總建坪數
        else
            mainsize = item.getMainsize();//主建坪數

        if (!StringUtils.isEmpty(mainsize)) {
            priceBuilderList.add(new HtmlTextBuilder(sizeType)
                    .append(new HtmlTextBuilder(mainsize + "  ").bold()));
        }

        // 單價
        String singleprice = item.getSingleprice();
        if (StringUtils.isNotEmpty(singleprice)) {
            priceBuilderList.add(new HtmlTextBuilder(singleprice).bold());
        }

        String textA = StringUtils.join(textList1, "  ");

        StringUtils.join(textList2, "  ");

        HtmlTextBuilder sizebuilder = new HtmlTextBuilder(textA).bold();

        sizeTextView.setText(sizebuilder.toSpanned());
        priceTextView.setText(HtmlTextBuilder.combineToSpanned(priceBuilderList));
    }

    /**
     * Shows the nearest point of interest as one coloured line of title, name and distance, or
     * hides all three views when the name or title is empty. After measuring, NearPoiUpdater may
     * switch the row to the split distance and extra views; nearPoiStates remembers that choice
     * per position, so a rebind starts in the right mode.
     */
    public void bindNearPoi(final View priceLine, final View sizeLine, final TextView titleText, final TextView distanceText,
                             final TextView extraText, final View strikeDivider,
                             final Item item, final int position) {

        final String name = item.getNearPoiName();
        String distance = item.getNearPoiDistance();

        if (!StringUtils.isEmpty(distance)) {
            distance = distance.trim();
        }
        String title = item.getNearPoiTitle();

        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(title)) {
            TextView textViewArr[] = {titleText, distanceText, extraText};
            for (final TextView item1 : textViewArr) {
                item1.setVisibility(View.GONE);
            }

            return;
        }
        boolean distanceEmpty = StringUtils.isEmpty(distance);
        HtmlTextBuilder builder = new HtmlTextBuilder(title + "  ").setColor("#919191")
                .append(new HtmlTextBuilder(name + "  ").setColor("#333333"));

        titleText.setText(builder.append(new HtmlTextBuilder(" " + (distanceEmpty ? "" : distance)).setColor("#FF5A00").setSize(13)).toSpanned());


        // Absent counts as 0. A 1 stored by an earlier bind shows the split views right away.
        Integer state = nearPoiStates.containsKey(position) ? nearPoiStates.get(position) : 0;

        if (state == 0) {
            titleText.setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.GONE);
            extraText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.GONE);
            distanceText.setVisibility(View.VISIBLE);
            extraText.setVisibility(View.VISIBLE);
        }

        final Runnable updater = new NearPoiUpdater(this, position, titleText, extraText, distance,
                distanceEmpty, distanceText, priceLine, strikeDivider, sizeLine, builder);

        ViewMeasureObserver.observe(titleText, new ViewMeasureObserver.Callback() {

            @Override
            public void onCancelled() {
            }

            @Override
            public void onMeasured(boolean viewMounted) {
                // Resets to 0 before the updater runs; the updater sets 1 again when the view is
                // mounted. Unmounted views stay in single-line mode.
                nearPoiStates.put(position, 0);
                if (!viewMounted) {
                    return;
                }
                updater.run();
            }
        });
    }

    /**
     * Also drops the guide state, so the guide row disappears with the items and the next
     * updateGuideState call is applied.
     */
    @Override
    public void clear() {
        this.lastGuideState = null;
        this.guideEnabled = false;
        super.clear();
    }

    /**
     * Shows the summary card under a non-recommended row that is followed by a recommended row or,
     * with a community selected, under the final row. For logged-out users with an expert shown,
     * the prompt with the second expert card is revealed too. Without guideReady, that reveal
     * waits one second.
     */
    public void bindRecomDivider(ViewHolder holder, Item item, int index) {
        boolean expertMode = selectedExpert != null && expertVisible;

        View shadowLayout = holder.shadowView;

        // Drops reveals still pending from this view's previous bind.
        holder.hiddenExpertHolder.promptLayout.removeCallbacks(holder.pendingPromptReveal);
        shadowLayout.removeCallbacks(holder.pendingShadowReveal);

        // Example with four rows where rows 2 and 3 are recommended: at index 1 the item is not
        // recommended and row 2 is, so show is true; at index 2 it is false. getCount includes any
        // guide row.
        int nextIndex = index + 1;
        boolean show = (
                (!item.isRecom()) &&
                        ((nextIndex < getCount() && getItem(nextIndex).isRecom()) ||
                                (selectedCommunity != null) && (index == getCount() - 1))
        );


        if (show) {
            if (expertMode && !actionListener.isLoggedIn()) {
                bindExpert(holder.hiddenExpertHolder);//第二張
                if (guideReady) {
                    holder.hiddenExpertHolder.promptLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.pendingPromptReveal = new Runnable() {
                        @Override
                        public void run() {
                            holder.hiddenExpertHolder.promptLayout.setVisibility(View.VISIBLE);
                        }
                    };
                    holder.hiddenExpertHolder.promptLayout.postDelayed(holder.pendingPromptReveal, 1000);
                }
            } else {
                holder.hiddenExpertHolder.promptLayout.setVisibility(View.GONE);
            }

            shadowLayout.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the card is hidden, with two exceptions: on the final row when there is
            // exactly one community and lastItem is false, and for logged-in users when there is
            // at most one row. holder.lastItem still holds the value from this view's previous
            // bind, because getView updates it after this call.
            shadowLayout.setVisibility(View.GONE);

            //只有一個社區的時候顯示
            if (index == this.getCount() - 1 && this.communities != null && this.communities.size() == 1 && !holder.lastItem) {
                if (guideReady) {
                    shadowLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.pendingShadowReveal = new Runnable() {
                        @Override
                        public void run() {
                            shadowLayout.setVisibility(View.VISIBLE);
                        }
                    };
                    shadowLayout.postDelayed(holder.pendingShadowReveal, 1000);
                }
            }

            holder.hiddenExpertHolder.promptLayout.setVisibility(View.GONE);

            if (actionListener.isLoggedIn() && getCount() <= 1) {
                shadowLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the initial selected state from the listener. On tap it flips the state at once, then
     * reports the toggle. It does nothing when no listener is set.
     */
    public void bindFavoriteButton(ImageButton button, Item item) {
        final ItemActionListener listener = actionListener;
        if (listener == null) {
            return;
        }

        boolean active = listener.isFavorite(item);
        button.setSelected(active);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (actionListener == null) {
                    return;
                }
                button.setSelected(!button.isSelected());
                actionListener.onFavoriteToggled(view, item);
            }
        });
    }

    /**
     * Fills the community header and primary expert card for the community whose on_hid matches
     * the item. At position 0 it also sets selectedCommunity, falling back to the first community,
     * and selectedExpert, the first expert; the rest of this bind and later rows rely on both.
     * When no community is found, the header and expert card are hidden.
     */
    public void bindCommunity(final ViewHolder holder, final Item item, final int position) {
        ItemSearchResult.Community comm = findCommunity(item);
        final boolean hasCommunities = (communities != null) && (communities.size() > 0);

        // 取得主推社區與專家
        if (position == 0) {
            if (comm == null && hasCommunities) {
                comm = communities.get(0);
            }
            this.selectedCommunity = comm;

            selectedExpert = experts != null && !experts.isEmpty() ? experts.get(0) : null;

        }


        // 無推薦
        if (comm == null) {
            holder.communityHolder.root.setVisibility(View.GONE);
            holder.expertHolder.root.setVisibility(View.GONE);
            return;
        }

        String communityName = comm.getCommunity();

        String imageUrl = comm.getImage();
        String areaZip = comm.getArea_name();

        String road = comm.getRoad();

        String.format("%s  %s", communityName, areaZip);

        comm.getNear_poi();

        comm.getPrice_info();
        comm.getFloor_desc();
        comm.getLocation_desc();

        comm.getOn_hid();

        String ageDesc = comm.getAgeDesc();
        String rooms = comm.getRooms();

        String realPriceTitle = comm.getRealpriceTitle();
        String realPriceUnit = comm.getRealpriceUnit();

        String realpriceUrl = comm.getRealpriceUrl();

        String detailUrl = comm.getDetailUrl();

        String zipcode = comm.getZipcode();

        String rankType = comm.getRankType();

        final Map<String, String> rankParamMap = comm.getRankUrlParams();

        final int rank = comm.getRank();

        comm.getIsNc();

        comm.getImages();

        final TextView titleText = createCommunityTitle();
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setTextSize(18);

        final CommunityHolder holder2 = holder.communityHolder;

        holder2.root.setVisibility(View.VISIBLE);

        // The expert row shows only when the previous row is recommended.
        holder2.expertRow.setVisibility(position != 0 && getItem(position - 1).isRecom() ? View.VISIBLE : View.GONE);

        // Without an image URL, the placeholder and the name text are shown; otherwise the image
        // loads and the name is hidden.
        if (StringUtils.isEmpty(imageUrl)) {
            holder2.photo.setImageResource(R.drawable.ic_placeholder);
            holder2.titleText.setText(communityName);
            holder2.titleText.setVisibility(View.VISIBLE);
        } else {
            holder2.titleText.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(imageUrl, holder2.photo);
        }

        // Compares ids with the community chosen at position 0; only that community gets the
        // follow button.
        boolean sameComm = selectedCommunity.getId() == comm.getId();

        // 關注社區
        holder2.favorite.setVisibility(sameComm ? View.VISIBLE : View.GONE);
        if (sameComm) {
            holder2.favorite.setSelected(comm.isFavorite());
        }
        final ItemSearchResult.Community finalComm = comm;

        // The tap sets the button to the opposite of the community's current favorite flag, then
        // notifies the listener.
        holder2.favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!sameComm) {
                    return;
                }
                v.setSelected(!finalComm.isFavorite());
                actionListener.onCommunityFavorite(v, finalComm);
            }
        });

        // 提示：追蹤社區獲得新上架通知
        if (sameComm && position == 0) {
            // Built for the first row only. After 500ms the bubble is shown under the follow
            // button, provided the button has a nonzero window y and no tip has been shown yet. It
            // is dismissed after 3 seconds.
            final BubbleLayout bubbleLayout = (BubbleLayout) LayoutInflater.from(getContext()).inflate(R.layout.guide_tips_content, null);
            ((TextView) bubbleLayout.findViewById(R.id.content)).setText("追蹤社區獲得新上架通知");

            final PopupWindow popupWindow = BubblePopupHelper.create(getContext(), bubbleLayout);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Pairs with the increment made just before showAtLocation.
                    PendingCounter.decrement();
                }
            });

            final View favoriteView = holder2.favorite;


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    int[] location = new int[2];
                    favoriteView.getLocationInWindow(location); // 取得 button 在視窗上的座標
                    if (location[1] != 0) {
                        if (!popupShown) {
                            popupShown = true;
                            bubbleLayout.setArrowDirection(ArrowDirection.TOP);
                            // Centres the arrow on the button, shifted 4dp to the left.
                            bubbleLayout.setArrowPosition(favoriteView.getWidth() / 2f - dp(4));
                            PendingCounter.increment();
                            popupWindow.showAtLocation(favoriteView, Gravity.NO_GRAVITY,
                                    (location[0]), (favoriteView.getHeight() + location[1] - dp(10)));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    popupWindow.dismiss();
                                }
                            }, 3000); // 自動關閉時間為 3 秒
                        }
                    }
                }
            }, 500);


        }


        holder2.subtitleText.setText(communityName);//社區名字

        final TextView priceRangeText = holder2.priceRangeText;
        final TextView areaText = holder2.areaText;

        // Each piece goes through highlightText, so numeric ranges show in bold grey and the rest
        // plain. The age loses its label word, and rooms are dropped when they are only the
        // room-type label.
        String areaRoadString = StringUtils.isEmpty(areaZip) ? "" : highlightText(areaZip, false);

        String roadString = StringUtils.isEmpty(road) ? "" : highlightText("｜" + road, true);

        String houseAgeString = StringUtils.isEmpty(ageDesc) ? "" : highlightText(ageDesc.replace("屋齡", ""), false);

        String roomsStr = (!StringUtils.isEmpty(rooms) && !"房型".equals(rooms)) ? highlightText("｜" + rooms.replace("房型", ""), true) : "";

        String infoText1 = String.format("%s%s", areaRoadString, roadString);
        String infoText2 = String.format("%s%s", houseAgeString, roomsStr);


        priceRangeText.setText(Html.fromHtml(infoText1));//地址
        areaText.setText(Html.fromHtml(infoText2));//房型屋齡

        boolean noRealPriceTitle = StringUtils.isEmpty(realPriceTitle);

        boolean noRealPriceGoto = StringUtils.isEmpty(realpriceUrl);

        holder2.priceRow.setVisibility(View.VISIBLE);


        // Resolves the community again from the row at tap time and opens its real-price URL when
        // one is present.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Item item = getItem(position);
                ItemSearchResult.Community community = findCommunity(item);
                if (community != null) {
                    final String url = community.getRealpriceUrl();
                    if (!StringUtils.isEmpty(url)) {
                        actionListener.onRealPriceClick(url);
                        return;
                    }
                }
            }
        };
        holder2.realPriceButton.setOnClickListener(onClickListener);

        // Without a title, the price row is hidden. With one, the title and unit are shown, and
        // the link button appears only when a URL exists.
        if (noRealPriceTitle) {
            holder2.priceRow.setVisibility(View.GONE);
        } else {
            holder2.realPriceText.setVisibility(View.VISIBLE);
            holder2.priceRow.setVisibility(View.VISIBLE);
            holder2.realPriceText.setText(Html.fromHtml(highlightText(String.format("%s %s", realPriceTitle, (!StringUtils.isNotEmpty(realPriceUnit) ? "" : realPriceUnit)), true)));
            if (noRealPriceGoto) {
                holder2.realPriceButton.setVisibility(View.GONE);
            } else {
                holder2.realPriceButton.setVisibility(View.VISIBLE);
            }
        }
        // The rank label needs a nonzero rank and a rank type name that CommunityRankType
        // recognises.
        CommunityRankType type = CommunityRankType.getByName(rankType);
        if (rank == 0 || type == null) {
            holder2.rankLabel.setVisibility(View.GONE);
        } else {
            String sellListHeadTxt = type.getSellListHeadTxt(rank);
            holder2.rankLabel.setText(sellListHeadTxt);
            holder2.rankLabel.setCompoundDrawablesWithIntrinsicBounds(type.getIconRes(), 0, 0, 0);

            holder2.rankLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onRankClick(type, rankParamMap);
                }
            });
            holder2.rankLabel.setPaintFlags(holder2.rankLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder2.rankLabel.setVisibility(View.VISIBLE);
        }
        /**
         * 明細
         */
        if (StringUtils.isEmpty(detailUrl)) {
            holder2.detailLink.setVisibility(View.GONE);
        } else {

            holder2.detailLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onDetailClick(detailUrl, zipcode, communityName);
                }
            });
            holder2.detailLink.setVisibility(View.VISIBLE);
        }

        final ExpertHolder holder3 = holder.expertHolder;
        final LinearLayout sectionLayout = holder.communityHolder.sectionLayout;

        // Only position 0 shows the primary expert card and sets expertVisible. With the card
        // shown, the section's bottom padding is 0; otherwise it is 10.3dp.
        if (position == 0) {
            holder3.root.setVisibility(View.VISIBLE);
            if (experts == null || experts.isEmpty()) {
                holder3.root.setVisibility(View.GONE);
                expertVisible = false;
            } else {
                holder3.root.setVisibility(View.VISIBLE);
                bindExpert(holder3);
                expertVisible = true;

                sectionLayout.setPadding(sectionLayout.getPaddingLeft(), sectionLayout.getPaddingTop(),
                        sectionLayout.getPaddingRight(), 0);
            }
        } else {
            holder3.root.setVisibility(View.GONE);
            sectionLayout.setPadding(sectionLayout.getPaddingLeft(), sectionLayout.getPaddingTop(),
                    sectionLayout.getPaddingRight(), dp(10.3F));
        }
    }

    /**
     * Ignores null. ArrayAdapter.addAll notifies observers when notify-on-change is on, which is
     * its default.
     */
    public void appendItems(final List<Item> objects) {
        if (objects == null) {
            return;
        }
        super.addAll(objects);
    }

    /**
     * The context must be an Activity for this cast. No load starts once the Activity is
     * finishing.
     */
    public void loadCover(final ImageView imageView, final String url) {
        Context cx = getContext();
        if (!((Activity) cx).isFinishing()) {
            LoadingSpinnerFactory.createSpinnerRequest(getContext()).load(url).into(imageView);
        }
    }

    /**
     * Adds one row for the guide; for example, 8 items give 9 rows.
     */
    @Override
    public int getCount() {
        return super.getCount() + (hasGuide() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasGuide() && position == getGuideInsertIndex()) {
            return VIEW_TYPE_GUIDE;
        }
        return VIEW_TYPE_NORMAL;
    }

    /**
     * Guide rows get their own view. Other rows reuse or build the item view tree, then bind it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_GUIDE) {
            return createGuideView(convertView, parent);
        }

        Item item = getItem(position);
        String.valueOf(position);

        ViewHolder holder;
        View view;

        // Builds the row tree once per recycled view. Top to bottom, the rows are: hot header;
        // expert section; item card (bordered frame around the image and details, then the end
        // text); divider; summary prompt.
        if (convertView == null) {

            holder = new ViewHolder();

            int pad2 = dp(18);
            // Half of the 18dp padding, used above and below the content.
            int pad = pad2 >> 1;

            // create top level layout(vertical)
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            addHotItemHeader(panel, holder);

            addExpertSection(panel, holder);

            ConstraintLayout cLayout1 = new ConstraintLayout(context);
            cLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            panel.addView(cLayout1);

            RelativeLayout assemble = new RelativeLayout(context);
            assemble.setId(ViewUtils.newViewId());
            assemble.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            cLayout1.addView(assemble);

            addDivider(panel, holder);

            addExpertPrompt(panel, holder);

            // create content layout
            LinearLayout content = new LinearLayout(context);
            content.setPadding(pad2, pad, pad2, pad);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            assemble.addView(content);

            LinearLayout floatLayout = new LinearLayout(context);
            floatLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Drawable borderDrawable = createBorderDrawable(false);

            ViewUtils.setBackgroundDrawable(floatLayout, borderDrawable);

            floatLayout.setPadding(dp(1), dp(1), dp(1), dp(1));

            holder.favorBox = floatLayout;

            content.addView(floatLayout);

            LinearLayout floatLayoutContnet = new LinearLayout(context);
            floatLayoutContnet.setOrientation(LinearLayout.VERTICAL);
            floatLayoutContnet.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            floatLayout.addView(floatLayoutContnet);

            // 圖片外觀與新品標
            addImageSection(floatLayoutContnet, holder);

            //詳細資料卡
            addCardDetails(floatLayoutContnet, holder);

            holder.endText = createEndText();
            content.addView(holder.endText);

            panel.setTag(holder);

            view = panel;
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        //社區基本資料 固定抬頭
        bindCommunity(holder, item, position);

        //標題
        bindTitle(holder, item, position);

        //分隔線
        bindDividerVisibility(holder.dividerLine, item, position);

        // Runs after bindCommunity has set selectedCommunity and expertVisible, which it reads.
        bindRecomDivider(holder, item, position);

        // 外框
        bindFavorBadge(holder, item);

        // 新品標
        bindNewBadge(holder.rkyTagView, item);

        // 標題
        holder.nameText.setText(item.getHname());

        //收藏
        bindFavoriteButton(holder.favoriteButton, item);

        // 格局／權狀／單價
        bindSizeInfo(holder.sizeText, holder.priceInfoText, item);

        //info欄位要不要顯示
        bindAddress(holder.addressLabel, holder.infoBox, item);

        //最高價
        bindMaxPrice(holder.maxPriceText, item);

        // 售價
        holder.priceText.setText(item.getPrice());

        //附近資訊
        bindNearPoi(holder.priceLine, holder.sizeLine, holder.nearPoiTitle, holder.nearPoiDistance, holder.nearPoiExtra,
                holder.strikeDivider, item, position);

        // 底圖
        loadCover(holder.coverImage, item.getCover());

        //標籤
        bindRkyTags(holder.tagContainer, item, position);

        //看過
        bindVisitedText(holder, item, position);

        //排名資訊
        ItemCommunity itemCommunity = item.getItemCommunity();
        // Per-item rank line, shown only when no community is selected and the item's community
        // has a zipcode, a name, a rank other than "0", and a known rank type.
        boolean rankResult = false;
        if (!isCommunitySelected() && itemCommunity != null) {
            String rankComid = itemCommunity.getZipcode();
            String rankName = itemCommunity.getName();
            String rank = itemCommunity.getRank();
            CommunityRankType rankType = CommunityRankType.getByName(itemCommunity.getRankType());
            if (StringUtils.isNotEmpty(rankComid) && StringUtils.isNotEmpty(rankName) && StringUtils.isNotEmpty(rank) && !"0".equals(rank) && rankType != null) {
                holder.rankText.setText(rankType.getSellListItemTxt(rankComid, rank));
                holder.rankText.setCompoundDrawablesWithIntrinsicBounds(rankType.getIconRes(), 0, 0, 0);
                rankResult = true;
            }
        }
        holder.rankText.setVisibility(rankResult ? View.VISIBLE : View.GONE);

        // The end text shows on the final row when a community is selected, guideReady is set and
        // the item is recommended. lastItem keeps this result for bindRecomDivider on this view's
        // next bind.
        boolean endholder = (selectedCommunity != null) && guideReady && item.isRecom() && (position == getCount() - 1);

        holder.endText.setVisibility(endholder ? View.VISIBLE : View.GONE);

        holder.lastItem = endholder;

        boolean isLoggedIn = actionListener.isLoggedIn();
        boolean isZero = (position == 0) && actionListener.isExpertEnabled();
        // True only on position 0 for a logged-in user with experts enabled.
        boolean show = position == 0 && isLoggedIn && isZero;
        holder.bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);

        View finalIB_bottomFavorButton = holder.favoriteButton;
        TextView finalIv_bottomFavorText = holder.summaryText;
        holder.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show) {
                    ItemActionListener listener = actionListener;
                    if (listener != null) {
                        listener.onCommunityDetailClick(finalIB_bottomFavorButton, selectedCommunity);
                        return;
                    }
                }
            }
        });

        //摘要文字
        boolean loginState = isLoggedIn;//true 有登入 false 沒有登入

        // Chooses one of three messages. Logged in on position 0 with experts enabled gives the
        // no-match message with a blue follow-community prompt; logged in otherwise gives the
        // relax-your-search message; logged out gives the all-browsed message.
        finalIv_bottomFavorText.setText(loginState ? (isZero ? new HtmlTextBuilder("很抱歉！目前沒有符合您需求的待售房屋，")
                .append(new HtmlTextBuilder("請重新搜尋或"))
                .append(new HtmlTextBuilder(" 點擊追蹤社區 ").setColor("#0C87DD"))
                .append(new HtmlTextBuilder("新物件上架時通知您。")).toSpanned() : new HtmlTextBuilder("很抱歉！目前沒有符合您需求的房屋，請放寬搜尋條件或重新搜尋。").toSpanned()) : new HtmlTextBuilder("符合條件的房屋已瀏覽完畢！").toSpanned());

        int bottomFavorTextPadding = dp(8);
        int bcity = dp(10);
        int bottomPadding = loginState ? bcity : bottomFavorTextPadding;
        // With the bar shown, horizontal padding is (10dp + 8dp) × 2 = 36dp. Otherwise it equals
        // the vertical padding: 10dp when logged in, 8dp when logged out.
        int finalBottomFavorTextPadding = show ? (bcity + bottomFavorTextPadding) * 2 : bottomPadding;
        holder.summaryText.setPadding(finalBottomFavorTextPadding, bottomPadding, finalBottomFavorTextPadding, bottomPadding);

        // Left-aligned when logged in, centred otherwise.
        int gravity = (loginState) ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        holder.summaryText.setGravity(gravity);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Holds the guide row's button so its click listener can be set again when the view is reused.
     */
    public static final class GuideHolder {
        public LinearLayout guideTag;
    }

    /**
     * Appends only communities whose communityKey is new, so repeats already in the list, or
     * earlier in the same batch, are skipped. With no list yet, it behaves like setCommunities.
     * Unlike setCommunities, it leaves experts unchanged.
     */
    public void addCommunities(final List<ItemSearchResult.Community> items) {
        if (this.communities == null) {
            setCommunities(items);
            return;
        }
        if (items != null) {
            for (final ItemSearchResult.Community comm : items) {
                final String key = communityKey(comm);
                if (communityKeys.contains(key)) {
                    continue;
                }
                this.communities.add(comm);
                this.communityKeys.add(key);
            }
        }
    }

    /**
     * Rebuilds the tag row with one view per RkyTag, 3dp gaps between tags and none at the outer
     * ends. Each special tag takes the next of the item's keyword tags, in order.
     */
    public void bindRkyTags(ViewGroup tagContainer, final Item item, final int position) {

        // removeAllViewsInLayout drops the previous bind's tags without requesting a layout pass.
        tagContainer.removeAllViewsInLayout();

        List<RkyTag> tagList = RkyTag.getRkyTags(item);
        boolean hasTags = (tagList != null) && !tagList.isEmpty();
        tagContainer.setVisibility(hasTags ? View.VISIBLE : View.GONE);
        if (!hasTags) {
            return;
        }

        List<String> specialTags = item.getKeywordTags();
        Iterator<String> specialIt = (specialTags == null) ? null : specialTags.iterator();


        int paddingX = dp(3);
        int count = tagList.size();
        for (int index = 0; index < count; index += 1) {

            final RkyTag tag = tagList.get(index);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = paddingX;
            params.leftMargin = paddingX;

            if (index == 0) {
                params.leftMargin = 0;
            }
            if (index == count - 1) {
                params.rightMargin = 0;
            }

            String addvert = tag == RkyTag.special && specialIt != null ? specialIt.next() : null;
            final TextView tagView = tag.getRkyTag(context, addvert);


            tagView.setLayoutParams(params);
            tagContainer.addView(tagView);

            final int tagIndex = index;
            final TextView finalTagView = tagView;
            final ViewGroup finalTagContainer = tagContainer;
            // When the measure callback passes true, this tag and every later one are hidden, and
            // the index is stored in tagLimits for this position.
            ViewMeasureObserver.observe(tagView, new ViewMeasureObserver.Callback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onMeasured(final boolean shown) {
                    if (shown) {
                        limitTagViews(finalTagContainer, tagIndex, finalTagView, position);
                    }
                }
            });
        }

        // Applies a limit found in an earlier bind right away, before the new measurements arrive.
        if (tagLimits.containsKey(position)) {
            limitTagViews(tagContainer, tagLimits.get(position), null, position);
        }

    }

    /**
     * Decides whether the guide row should show: only for a logged-in user when neither tab flag
     * is true. With login unknown, a true tab flag turns it off and no true flags leave it
     * unchanged. The list refreshes only when the new value differs from the last applied value or
     * from guideEnabled.
     */
    public void updateGuideState(final Boolean logged, final Boolean hasGuideTab, final Boolean hasSubscribeTab) {
        boolean newValue = false;
        if (logged == null) {
            if (Boolean.TRUE.equals(hasGuideTab) || Boolean.TRUE.equals(hasSubscribeTab)) {
                newValue = false;
            } else {
                return;
            }
        } else {
            if (!logged) {
                newValue = false;
            } else if (Boolean.TRUE.equals(hasGuideTab) || Boolean.TRUE.equals(hasSubscribeTab)) {
                newValue = false;
            } else {
                newValue = true;
            }
        }
        if ((lastGuideState != null) && (lastGuideState.booleanValue() == newValue) && (guideEnabled == newValue)) {
            return;
        }
        lastGuideState = newValue;
        guideEnabled = newValue;

        this.notifyDataSetChanged();
    }

    public void bindNewBadge(TextView tView, Item item) {
        tView.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
    }

    /**
     * For example, guideLimit 5 with 8 items puts the guide at 5; with 3 items it goes to 3, after
     * the last item.
     */
    public final int getGuideInsertIndex() {
        return Math.min(guideLimit, super.getCount());
    }

    /**
     * Builds or reuses the guide card: a gradient box with an icon and a title split 58:252 by
     * weight, plus a bordered button. A convertView is reused only when it carries a GuideHolder,
     * and the click listener is set again on every call.
     */
    public final View createGuideView(View convertView, ViewGroup parent) {
        GuideHolder holder = null;
        LinearLayout root = null;

        if ((convertView != null) && (convertView.getTag() instanceof GuideHolder)) {
            root = (LinearLayout) convertView;
            holder = (GuideHolder) root.getTag();
        } else {
            holder = new GuideHolder();

            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int px = dp(18);
            int py = dp(4);
            root.setPadding(px, py, px, py);

            LinearLayout inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.VERTICAL);

            int ip = dp(12);
            inner.setPadding(ip, ip, ip, ip);

            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#FFD8A7"), Color.parseColor("#FFF4E3")});
            gd.setCornerRadius(dp(5));
            ViewUtils.setBackgroundDrawable(inner, gd);
            root.addView(inner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout topLayout = new LinearLayout(context);
            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            topLayout.setGravity(Gravity.CENTER_VERTICAL);

            inner.addView(topLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout iconLayout = new LinearLayout(context);
            iconLayout.setOrientation(LinearLayout.VERTICAL);
            iconLayout.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 58f);
            iconParams.setMarginStart(dp(8));

            ImageView iconImage = new ImageView(context);
            iconImage.setImageResource(R.drawable.ic_guide_subscribe);//icon
            iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            iconLayout.addView(iconImage);
            topLayout.addView(iconLayout, iconParams);

            LinearLayout titleLayout = new LinearLayout(context);
            titleLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 252f);
            titleParams.setMarginStart(dp(16));
            titleParams.setMarginEnd(dp(8));
            topLayout.addView(titleLayout, titleParams);

            TextView titleText = new TextView(context);
            CharSequence text = new StyledText(context.getString(R.string.guide_title_main), 16, "#FE7A29").bold()
                    .add(new StyledText(" " + context.getString(R.string.guide_title_sub), 16, "#8C3C19").bold()).toSpanned();
            titleText.setText(text);
            titleText.setGravity(Gravity.START);
            titleLayout.addView(titleText);

            //button
            holder.guideTag = new LinearLayout(context);
            holder.guideTag.setOrientation(LinearLayout.HORIZONTAL);
            holder.guideTag.setGravity(Gravity.CENTER);

            int guidePY = dp(10);
            int guidePX = dp(12);

            holder.guideTag.setPadding(guidePX, guidePY, guidePX, guidePY);

            LinearLayout.LayoutParams guideBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            guideBtnParams.topMargin = dp(10);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor("#FFF4E3"));
            shape.setStroke(dp(1), Color.parseColor("#FEC17F"));
            shape.setCornerRadius(dp(5));

            ViewUtils.setBackgroundDrawable(holder.guideTag, shape);

            TextView guideText = new TextView(context);
            CharSequence guideTextString = new StyledText(context.getString(R.string.guide_title_import), 14, "#FE7021").bold().toSpanned();
            guideText.setText(guideTextString);
            holder.guideTag.addView(guideText);

            ImageView guideIcon = new ImageView(context);
            guideIcon.setImageResource(R.drawable.ic_vi_arrow);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(dp(20), dp(20));
            params.setMarginStart(dp(6));

            guideIcon.setLayoutParams(params);
            guideIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.guideTag.addView(guideIcon);
            holder.guideTag.setId(R.id.guideTag);
            titleLayout.addView(holder.guideTag, guideBtnParams);
            root.setTag(holder);
        }
        holder.guideTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemActionListener listener = actionListener;
                if (listener != null) {
                    listener.onGuideClick(v);
                }
            }
        });

        return root;
    }

    /**
     * Shows the visited label and the white overlay together only when the item has a visited
     * text; the label displays that text.
     */
    public void bindVisitedText(final ViewHolder holder, Item item, int position) {
        String visitedText = item.getIsVisitedAt();
        boolean hasVisited = (!StringUtils.isEmpty(visitedText));

        holder.visitedText.setText(visitedText);

        int visibility = hasVisited ? View.VISIBLE : View.GONE;

        holder.visitedText.setVisibility(visibility);
        holder.recentOverlay.setVisibility(visibility);
    }

    /**
     * Rounded 2dp frame with a 1dp stroke and transparent fill. When fixed it is orange and
     * opaque; otherwise it is grey at alpha 85 of 255, about one third.
     */
    public Drawable createBorderDrawable(boolean fixed) {
        int strockWidth = dp(1);
        float round = dp(2);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadii(new float[]{round, round, round, round, round, round, round, round});

        int color = Color.parseColor(fixed ? "#d96c00" : "#999999");
        gradientDrawable.setStroke(strockWidth, color);
        gradientDrawable.setColor(0x00000000);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        if (!fixed) {
            gradientDrawable.setAlpha(85);
        }
        Drawable[] layers = new Drawable[]{gradientDrawable};
        LayerDrawable mainDrawable = new LayerDrawable(layers);
        return mainDrawable;
    }

    /**
     * The struck-through maximum price shows only for reduced items.
     */
    public void bindMaxPrice(TextView maxPriceText, Item item) {
        boolean lowerPrice = item.isLowerPrice();
        maxPriceText.setText(item.getMaxprice());
        maxPriceText.setVisibility(lowerPrice ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the children from index position onward and records that index in tagLimits under
     * indexMapper, the list position.
     */
    public final void limitTagViews(ViewGroup parent, int position, TextView tagView, int indexMapper) {

        tagLimits.put(indexMapper, position);

        int count = parent.getChildCount();

        for (int index = 0; index < count; index += 1) {
            if (index >= position) {//只隱藏後面的標籤
                parent.getChildAt(index).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restyles the shared header for either selected-community or normal mode, then shows one of
     * three things. On row 0, when the item is priority or a keyword is set, it shows the hot-item
     * title or the keyword title. On the first recommended row after a non-recommended one, it
     * shows recomTitle and recomDesc. Otherwise it shows nothing.
     */
    public void bindTitle(ViewHolder holder, Item item, int position) {
        View headerLayout = holder.headerLayout;
        View underline = holder.underline;
        TextView hotTitle = holder.hotTitle;
        TextView hotSubtitle = holder.hotSubtitle;

        int prevIndex = position - 1;

        int dp20 = dp(20);

        if (isCommunitySelected()) {
            headerLayout.setPadding(0, dp20, 0, dp20);//標題外包框內縮
            ViewUtils.setBackgroundDrawable(headerLayout, context.getResources().getDrawable(R.drawable.ic_hot_selling));
            hotTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);//社區名字大小
            hotTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            int dp10 = dp(10);
            hotTitle.setPadding(dp10, 0, dp10, 0);
            hotSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);//副標題大小
            hotSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            hotSubtitle.setPadding(0, 0, 0, 0);


        } else {
            headerLayout.setPadding(0, 0, 0, 0);//清空padding
            ViewUtils.setBackgroundDrawable(headerLayout, null);  // 清除背景
            hotTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            hotTitle.setGravity(Gravity.LEFT);
            hotTitle.setPadding(dp20, 0, 0, 0);
            hotSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            hotSubtitle.setGravity(Gravity.LEFT);
            hotSubtitle.setPadding(dp20, 0, 0, 0);


        }

        if (0 == position &&//第一個
                (item.isPriorSpec() || !StringUtils.isEmpty(searchKeyword)//搶手物件 或 關鍵字搜尋
                )) {

            if (item.isPriorSpec()) {
                hotTitle.setText("搶手物件 立即看");
            }
            if (!StringUtils.isEmpty(searchKeyword)) {
                String text = String.format("為你整理出更多 %s 的優質物件%s",
                        searchKeyword,
                        item.isPriorSpec() ? "\n搶手物件 立即看" : "");

                SpannableString spannable = new SpannableString(text);
                // Colours the text before the keyword black and the keyword blue. The rest is
                // black up to the line break added for priority items, so the second line gets no
                // span.
                int startIndex = text.indexOf(searchKeyword);
                int endIndex = startIndex + searchKeyword.length();

                // 關鍵字以不同顏色標示
                int color1 = Color.parseColor("#000000");
                int color2 = Color.parseColor("#2A91E6");

                spannable.setSpan(new ForegroundColorSpan(color1), 0, startIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color2), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color1), endIndex, item.isPriorSpec() ? text.indexOf("\n") : text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hotTitle.setText(spannable);
            }

            hotTitle.setVisibility(View.VISIBLE);
            underline.setVisibility(View.GONE);
            hotSubtitle.setText(null);
            hotSubtitle.setVisibility(View.GONE);

            headerLayout.setVisibility(View.VISIBLE);

            return;
        } else if (!item.isRecom() || prevIndex < 0 || getItem(prevIndex).isRecom()) {

            headerLayout.setVisibility(View.GONE);
            hotTitle.setText(null);
            hotTitle.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
            hotSubtitle.setText(null);
            hotSubtitle.setVisibility(View.GONE);
            return;
        }

        String title = recomTitle;
        String subtitle = recomDesc;


        // With a community selected, the community's name inside the title is wrapped in red and
        // the whole title in bold. The subtitle loses the name and two fixed phrases.
        if (isCommunitySelected()) {
            String communityName = selectedCommunity.getCommunity();
            title.split(Pattern.quote(communityName));
            int sp1 = title.indexOf(communityName);
            if (sp1 != -1) {
                title = String.format("<b>%s<font color='#EB5757'>%s</font>%s</b>", title.substring(0, sp1), communityName, title.substring(sp1 + communityName.length()));
            } else {
                title = String.format("<b>%s</b>", title);
            }
            subtitle = String.format("<b>%s</b>", subtitle.replaceAll("待售社區推薦 ", "").replaceAll(Pattern.quote(communityName), "").replaceAll("附近", ""));
        }

        hotTitle.setText(Html.fromHtml(title));
        hotTitle.setVisibility(View.VISIBLE);
        underline.setVisibility(View.VISIBLE);
        hotSubtitle.setText(Html.fromHtml(subtitle));
        hotSubtitle.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Pressed or selected shows the favorited icon. The empty state set goes last because
     * StateListDrawable uses the first matching entry, and an empty set matches any state.
     */
    public StateListDrawable createFavoriteDrawable() {
        StateListDrawable drawable = new StateListDrawable();

        drawable.setExitFadeDuration(200 + 33);
        drawable.setEnterFadeDuration(200 + 33);
        int[] state1 = new int[]{android.R.attr.state_pressed};
        drawable.addState(state1, context.getResources().getDrawable(R.drawable.ic_community_favorited));

        int[] state2 = new int[]{android.R.attr.state_selected};

        drawable.addState(state2, context.getResources().getDrawable(R.drawable.ic_community_favorited));

        int[] state3 = new int[]{};

        drawable.addState(state3, context.getResources().getDrawable(R.drawable.ic_community_unfavorited));

        return drawable;
    }

    /**
     * Converts density-independent pixels to pixels using the adapter's context.
     */
    public int dp(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    /**
     * 將數字範圍以粗體標示，其餘文字以一般顏色輸出為 HTML
     */
    public final String highlightText(String text, boolean plain) {
        // Example: "Age 10~20 yrs" finds the range "10~20", splits into "Age " and " yrs", and
        // returns plain "Age ", the range in bold grey, then plain " yrs". Each part is processed
        // again, so other ranges inside it are bolded too. Text with no range, or text that is
        // itself the range, becomes a single font tag: plain #333333, or bold #666666 when plain
        // is false.
        String range = findRangeText(text);
        if (!StringUtils.isEmpty(range) && !text.equals(range)) {
            String[] parts = text.split(range, -1);
            String result = "";
            for (int index = 0; index < parts.length; index++) {
                String part = parts[index];
                if (index >= 1) {
                    result = String.format("%s%s%s", result, index == 1 ? highlightText(range, false) : "", highlightText(part, true));
                } else {
                    result = highlightText(part, true);
                }
            }
            return result;
        }
        if (plain) {
            return String.format("<font color='%s'>%s</font>", "#333333", text);
        }
        return String.format("<b><font color='%s'>%s</font></b>", "#666666", text);
    }

    /**
     * Fills an expert card from selectedExpert, and does nothing until position 0 has chosen an
     * expert and set expertVisible. The company shows as company｜branch and is hidden when the
     * company is empty. The call button is hidden without a phone number; its tap reads the
     * current community and expert ids, using 0 when either is null.
     */
    public final void bindExpert(final ExpertHolder holder) {
        if (selectedExpert == null || !expertVisible) {
            return;
        }
        ImageLoader.getInstance().displayImage(selectedExpert.getImage(), holder.photo);
        holder.nick.setText(selectedExpert.getNick());

        String company = selectedExpert.getCompany();
        String branch = selectedExpert.getBranch();

        final boolean noCompany = StringUtils.isEmpty(company);

        holder.company.setVisibility(noCompany ? View.GONE : View.VISIBLE);
        holder.company.setText(noCompany ? "" : String.format("%s｜%s", company, branch));

        final String phone = selectedExpert.getPhone();

        final View phoneButton = holder.phone;
        if (StringUtils.isEmpty(phone)) {
            phoneButton.setVisibility(View.GONE);
        } else {
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int communityId = selectedCommunity == null ? 0 : selectedCommunity.getId();
                    int expertId = selectedExpert == null ? 0 : selectedExpert.getId();
                    actionListener.onPhoneClick(phone, communityId, expertId);
                }
            });
        }
    }

    /**
     * Returns the first number pair in the text, such as "10~20", "10 ～ 20" or "3.5~4", or an
     * empty string if there is none. The separator is optional, so any run of two or more digits
     * also matches; for example, "25" matches as "2" and "5".
     */
    public final String findRangeText(String text) {
        Pattern pattern = Pattern.compile("(\\d+\\.?\\d*)\\s?[~～]?\\s?(\\d+\\.?\\d*)");

        // 在文本中查找匹配的范围
        Matcher matcher = pattern.matcher(text);

        // 如果找到匹配范围，返回匹配的范围文本
        if (matcher.find()) {
            return matcher.group(0);
        }

        // 如果未找到匹配范围，返回空字符串
        return "";
    }

    /**
     * Button variant with 2dp margins, used in the community header.
     */
    public final ImageButton createTopButton(RelativeLayout parent) {
        return createButton(parent, true);
    }

    /**
     * Single-line ellipsized text view; bindCommunity then recolours and resizes it.
     */
    public TextView createCommunityTitle() {

        TextView textView = new TextView(context);

        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        textView.setLayoutParams(lp);

        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine(true);

        textView.setTextColor(Color.parseColor("#494848"));

        textView.setTextSize(14);
        return textView;
    }

    /**
     * Centred grey footer line under the card, hidden until getView shows it.
     */
    public final TextView createEndText() {
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(20), 0, dp(40));

        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setText("—— 此社區的房屋已瀏覽完畢 ——");
        textView.setTextColor(Color.parseColor("#999999"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(View.GONE);
        return textView;
    }

    /**
     * Adds a transparent image button aligned to the parent's right, with 2dp margins when
     * marginTop is true and 5dp otherwise, and uses createFavoriteDrawable for its states. It is
     * kept unfocusable because a focusable child in a list row stops the row from receiving item
     * clicks.
     */
    public final ImageButton createButton(RelativeLayout parent, boolean marginTop) {
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  // 对齐到父控件的右侧
        float span = marginTop ? 2 : 5;
        ((RelativeLayout.LayoutParams) lp).rightMargin = dp(span);
        ((RelativeLayout.LayoutParams) lp).topMargin = dp(span);

        ImageButton button = new ImageButton(context);
        // This padding is in raw pixels, not dp.
        button.setPadding(20, 20, 20, 20);// 设置内边距
        button.setAdjustViewBounds(false);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setLayoutParams(lp);
        button.setImageDrawable(createFavoriteDrawable());
        button.setBackgroundColor(0x00000000);
        parent.addView(button);
        return button;

    }

    /**
     * Variant with 5dp margins, used for the item image's favorite button.
     */
    public final ImageButton createBottomButton(RelativeLayout parent) {
        return createButton(parent, false);
    }

    /**
     * Two gradient layers. The first spans all but the bottom 50dp and fades from dark to clear in
     * its upper half. The second spans all but the top 50dp and fades from clear to dark in its
     * lower half. On the 200dp image area, that darkens roughly 0–75dp and 125–200dp.
     */
    public Drawable createShadowDrawable() {
        int[] colors = new int[]{Color.parseColor("#64000000"), Color.parseColor("#00ACACAC"), Color.parseColor("#00ACACAC")}; // 定義背影顏色數組
        GradientDrawable topDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, // 設置為上下漸層
                colors
        );

        topDrawable.setShape(GradientDrawable.RECTANGLE);
        topDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topDrawable.setDither(true);

        int[] colors2 = new int[]{Color.parseColor("#00ACACAC"), Color.parseColor("#00ACACAC"), Color.parseColor("#64000000")}; // 定義背影顏色數組
        GradientDrawable bottomDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, // 設置為上下漸層
                colors2
        );

        bottomDrawable.setShape(GradientDrawable.RECTANGLE);
        bottomDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomDrawable.setDither(true);

        int height = dp(50);

        Drawable[] layers = new Drawable[]{topDrawable, bottomDrawable};

        LayerDrawable l = new LayerDrawable(layers);

        l.setLayerInset(0, 0, 0, 0, height);//left top right bottom

        l.setLayerInset(1, 0, height, 0, 0);//left top right bottom

        return l;
    }

    /**
     * Identity used for duplicate checks: the area name and community name joined by three
     * semicolons, for example "A;;;B".
     */
    public final String communityKey(final ItemSearchResult.Community comm) {
        return String.format("%s;;;%s", comm.getArea_name(), comm.getCommunity());
    }

    /**
     * Returns the first community whose on_hid, parsed as a long, equals the item's hid, or null.
     * An exception for one community is logged and the search continues.
     */
    public ItemSearchResult.Community findCommunity(Item item) {
        if (this.communities == null) {
            return null;
        }

        for (final ItemSearchResult.Community comm : communities) {
            try {
                if (Long.parseLong(comm.getOn_hid()) == item.getHid().longValue()) {
                    return comm;
                }
            } catch (Exception ex) {
                logger.warn(ex.getMessage());
            }
        }
        return null;
    }

    public List<ItemSearchResult.Community> getCommunities() {
        return communities;
    }

    /**
     * Maps list positions to items around the guide row. For example, with the guide at 5,
     * positions 0 to 4 are items 0 to 4, position 5 is the marker, and position 6 is item 5.
     */
    @Override
    public Item getItem(int position) {
        if (!hasGuide()) {
            return super.getItem(position);
        }
        int insertIndex = getGuideInsertIndex();
        if (position < insertIndex) {
            return super.getItem(position);
        }
        if (position == insertIndex) {
            return SubscribeGuideMarker.getInstance();
        }
        return super.getItem(position - 1);
    }

    /**
     * Single placeholder item that getItem returns at the guide position.
     */
    public static final class SubscribeGuideMarker extends NullItem {

        private static final long serialVersionUID = 1L;
        public static final SubscribeGuideMarker instance = new SubscribeGuideMarker();

        private SubscribeGuideMarker() {
            super();
        }

        public static SubscribeGuideMarker getInstance() {
            return instance;
        }

        @Override
        public Long getHid() {
            return -877877877L;
        }
    }

    /**
     * View references for one row's community header, filled by addCommunityHeader.
     */
    public class CommunityHolder {

        public View root;
        public LinearLayout sectionLayout;
        public ImageView photo;
        public ImageButton favorite;
        public TextView titleText;
        public TextView subtitleText;
        public TextView priceRangeText, areaText;

        public View priceRow;
        public TextView realPriceText;
        public TextView rankLabel, detailLink;
        public View expertRow;
        public View realPriceButton;
    }

    /**
     * View references for one expert card; promptLayout is set only on the hidden card's holder.
     */
    public class ExpertHolder {
        public View root;

        public CircleImageView photo;
        public TextView nick;
        public TextView company;
        public View phone;

        public View promptLayout;
    }

    /**
     * Per-row view references kept as the row's tag, so recycled views skip the build step.
     */
    public class ViewHolder {

        public TextView nameText, sizeText, priceInfoText, addressLabel;

        public TextView nearPoiTitle, nearPoiDistance, nearPoiExtra;
        public TextView priceText, maxPriceText;
        public ImageView coverImage;

        public TextView summaryText;

        public LinearLayout favorBox, infoBox, tagContainer;

        public TextView rkyTagView, rankText;
        public TextView hotTitle, hotSubtitle;

        public ImageButton favoriteButton;

        public View sizeLine, priceLine, strikeDivider, recentOverlay;

        public View cardView, dividerLine, underline;

        public View bottomBar;//社區detail

        public CommunityHolder communityHolder = new CommunityHolder();
        public ExpertHolder expertHolder = new ExpertHolder();
        public ExpertHolder hiddenExpertHolder = new ExpertHolder();
        public LinearLayout headerLayout;
        public TextView endText;

        public View shadowView;
        /**
         * Delayed reveals posted by bindRecomDivider, removed on the next bind of this view.
         */
        public Runnable pendingPromptReveal, pendingShadowReveal;
        /**
         * True when the end text was shown; bindRecomDivider reads it on the next bind of this
         * view.
         */
        public boolean lastItem;

        public TextView visitedText;
    }
}
