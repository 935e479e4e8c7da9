package com.zennotia.mobile.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.StyledText;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kit.Logger;
import popups.PopupFactory;
import resources.ResourceUtils;
import textutil.TextChecks;
import app.browser.ViewUtils;
import widgets.CollapsibleLayout;

/**
 * Builds the detail page sections by appending views to a given parent. The setup methods read
 * item, contact, listener and the expanded flags, so these must be set before they run.
 */
public class ItemDetailView extends LinearLayout {
    public LinearLayout bottomLayout;
    public TextView favoriteText;
    public ImageView detailImage;
    public RelativeLayout headerLayout;
    public TextView addressView;
    public TextView nearbyTitleView;
    public int currentTab;
    public ItemContact contact;
    public Item item;
    public boolean expanded;
    public boolean isEnvironmentShown;
    public boolean expanded2;
    public TextView anchorView;
    public ItemDetailCallback listener;
    public PopupWindow popup;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> relatedItems;
    public List<Item> similarItems;
    public NearList nearList;
    public EnvironmentInfo environmentInfo;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;
    public final String logTag;
    public final Logger formatter;
    public final int dividerColor;
    public final int spacing;
    public final int gap;
    public Bundle extras;

    // 詳情頁與宿主之間的回呼
    public interface ItemDetailCallback {
        void onExpand();

        void onCollapse();

        void onCallClick(View view);

        void onItemButtonClick(Item item, Button button, View view);

        void setViewSelected(View view, boolean selected);

        void onItemAction(Item item, int position, String action);

        void onKeywordClick(String keyword);

        void onContactClick(View view);

        Map<String, Object> getExtraParams();

        int getCount();

        void onEvent(String type, String key, String value);

        void onMapClick(View view);

        Member getMember();

        void setExtraParams(Map<String, Object> params);

        void onItemClick(View view, Item item, int position, String source);

        void onContactClick2(View view);

        void onCallClick2(View view, String url);

        void onRefresh();

        void onDetailClick(View view, Map<String, String> details);

        void onRetry();

        void onReload();

        boolean isLoggedIn();

        void onNearbyClick(View view);

        int getContentWidth();

        void openUrl(String url);

        void onReportClick(View view);

        void onFilterChanged(HashMap<String, Set<String>> filters);

        void onAgentClick(View view);

        void onAction(String type, String key, String value);

        void onLoginRequired();
    }

    /** * 特色描述 */
    public void setupDesc(ViewGroup parent) {
        final int g = dpToPx(8);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = g;
        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setLayoutParams(params1);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        parent.addView(wrapper);

        //特色描述標題
        View caption = createSectionHeader("特色描述", " ");
        wrapper.addView(caption);
        //標題文字
        addressView = ViewUtils.findFirstChildOfType(caption,TextView.class);
        //如果特色描述和其他描述沒有值
        boolean isRemarkEmptyObj = TextChecks.isBlank(item.getRemark());
        boolean isOtherRemarkEmptyObj = TextChecks.isBlank(item.getOtherRemark());
        // The section title hides only when both remarks are blank. If only one is present, the
        // title stays.
        if (isRemarkEmptyObj && isOtherRemarkEmptyObj) {
            caption.setVisibility(View.GONE);
        }

        //特色的內容
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = g;
        params2.bottomMargin = g*2;
        // The remark block is always created and added, even when the remark is blank, and then
        // hidden. This keeps the wrapper's child order stable.
        RelativeLayout specialContent = createCollapsibleHtml(item.getRemark());
        specialContent.setLayoutParams(params2);
        wrapper.addView(specialContent);
        if (isRemarkEmptyObj) {
            specialContent.setVisibility(View.GONE);
        }

        //分隔線
        if (!isOtherRemarkEmptyObj) {
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,dpToPx(1)
            );
            params5.bottomMargin = g*2;
            View divider = new View(getContext());
            divider.setLayoutParams(params5);
            divider.setBackgroundColor(Color.parseColor("#999999"));
            wrapper.addView(divider);
        }

        //其他描述的內容
        if (!isOtherRemarkEmptyObj) {
            LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params6.bottomMargin = g*2;
            RelativeLayout otherContent = createCollapsibleHtml(item.getOtherRemark());
            otherContent.setLayoutParams(params6);
            wrapper.addView(otherContent);
        }

        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params8.topMargin =g;
        params8.bottomMargin =g*2;
        TextView infoTextView = new TextView(getContext());
        infoTextView.setTextColor(Color.parseColor("#929292"));
        infoTextView.setTextSize(11.0f);
        infoTextView.setText("物件資訊內容以登記簿謄本或預售屋買賣契約為準，若有疑問請洽承辦人員。");
        wrapper.addView(infoTextView);

    }

    /** * 購屋熱門指數 */
    public void setupFavIdx(ViewGroup parent) {
        // The whole popularity section is skipped when there is no exponent map.
        if(item.getFavorExponent() == null) {return;}

        final int g = dpToPx(8);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = g;
        //圖解熱門指數
        FavorPersonalizeView favorPersonalizeView = new FavorPersonalizeView(getContext(), new FavorPersonalizeView.Callbacks() {
            @Override
            public List getPersonalize() {
                return item.getFavorPersonalize();
            }

            @Override
            public void onSelectionChanged(View view, boolean b) {
                // The listener is copied to a local and null-checked, so a missing listener turns
                // the selection into a no-op.
                ItemDetailCallback l = listener;
                if (null == l) {
                    return;
                }
                l.setViewSelected(view, b);
            }

            @Override
            public Map getExponent() {
                return item.getFavorExponent();
            }
        });
        favorPersonalizeView.setLayoutParams(params1);
        parent.addView(favorPersonalizeView);
    }

    /** * 互動訊息 * 預約帶看 * 與 追蹤/分享/檢舉列 */
    public void setupFunc(ViewGroup parent) {
        final int g = dpToPx(8);
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout funcMasterView = new LinearLayout(getContext());
        funcMasterView.setTag("func");
        funcMasterView.setLayoutParams(params0);
        funcMasterView.setOrientation(LinearLayout.VERTICAL);
        parent.addView(funcMasterView);

        // params0 is the same instance already given to funcMasterView, so these margins apply to
        // it as well as to imWrapper.
        params0.leftMargin = params0.rightMargin = dpToPx(8);
        params0.bottomMargin = g;
        //互動訊息與預約帶看
        LinearLayout imWrapper = new LinearLayout(getContext());
        imWrapper.setTag("im");
        imWrapper.setLayoutParams(params0);
        imWrapper.setOrientation(LinearLayout.HORIZONTAL);
        funcMasterView.addView(imWrapper);
        //是否顯示互動訊息
        boolean isInteractiveBizBroker = !this.isEnvironmentShown && (contact.getIsInteractiveChat() == 1);
        //是否顯示預約帶看
        boolean isLoggedIn = listener.isLoggedIn();
        //互動訊息 按鈕
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.weight = 1;
        // The 7dp right margin exists only when the book button will show. With both buttons
        // visible the gap is 7 + 7 = 14dp. With one button there is no margin, so it spans the
        // full row.
        params1.setMargins(0, 0, isLoggedIn ? dpToPx(7) : 0, 0);
        Button chatBtn = new Button(getContext());
        chatBtn.setText("互動訊息");
        chatBtn.setMinHeight(dpToPx(40));
        chatBtn.setTextSize(15.0f);
        ViewUtils.setBackgroundDrawable(chatBtn,createPressedBackground());
        chatBtn.setTextColor(Color.parseColor("#FF772D"));
        chatBtn.setLayoutParams(params1);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onContactClick2(view);
            }
        });
        chatBtn.setVisibility(isInteractiveBizBroker ? VISIBLE : GONE);
        imWrapper.addView(chatBtn);

        //預約帶看按鈕
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the XML root's layout params. params2 supplies the
        // width weight and margins instead.
        View btnBook = inflater.inflate(R.layout.component_zennotia_book_btn, null);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                0,ViewGroup.LayoutParams.MATCH_PARENT);
        params2.weight = 1.0f;
        // This mirrors the chat button's margin: a left margin only when the chat button is
        // visible.
        params2.setMargins((isInteractiveBizBroker ? dpToPx(7) : 0), 0, 0, 0);
        btnBook.setLayoutParams(params2);
        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              listener.onRefresh();
            }
        });
        btnBook.setVisibility(isLoggedIn ? VISIBLE : GONE);
        btnBook.setMinimumHeight(dpToPx(40));
        imWrapper.addView(btnBook);

        //追蹤、分享、檢舉列
        LinearLayout analTracerWrapper = new LinearLayout(getContext());
        analTracerWrapper.setOrientation(LinearLayout.HORIZONTAL);
        analTracerWrapper.setPadding(0, 0, 0, g);
        //追蹤
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.MATCH_PARENT,0.34f);
        LinearLayout trackBtnVer = new LinearLayout(getContext());
        trackBtnVer.setLayoutParams(params3);
        trackBtnVer.setOrientation(LinearLayout.VERTICAL);
        headerLayout = createActionRow(R.drawable.ic_card_remove,"#FF82AB","追蹤",false,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                formatter.info("trace callback");
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onCallClick(null);
            }
        });
        trackBtnVer.addView(headerLayout);
        analTracerWrapper.addView(trackBtnVer);

        // 取出追蹤按鈕內的圖示與文字
        for (int i = 0; i < ((ViewGroup)((ViewGroup)headerLayout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
            View v = ((ViewGroup)((ViewGroup)headerLayout.getChildAt(0)).getChildAt(0)).getChildAt(i);
            if(v instanceof ImageView) {
                detailImage = (ImageView) v;
            } else if(v instanceof TextView) {
                favoriteText = (TextView) v;
            }
        }
        if(item.isFavorite()){
            highlightFirst();
        }
        //分享
        LinearLayout.LayoutParams params38 = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.MATCH_PARENT,0.33f);
        LinearLayout shareBtnVer = new LinearLayout(getContext());
        shareBtnVer.setLayoutParams(params38);
        shareBtnVer.setOrientation(LinearLayout.VERTICAL);
        shareBtnVer.addView(createActionRow(
                R.drawable.ic_card_share,"#5DBBFC","分享",true,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                formatter.info("share callback");
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onReportClick(null);
            }
        }));
        analTracerWrapper.addView(shareBtnVer);
        //檢舉
        LinearLayout.LayoutParams params39 = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.MATCH_PARENT,0.33f);
        LinearLayout complainBtnVer = new LinearLayout(getContext());
        complainBtnVer.setLayoutParams(params39);
        complainBtnVer.setOrientation(LinearLayout.VERTICAL);
        complainBtnVer.addView(createActionRow(R.drawable.baseline_report_problem_24,"#5DBBFC","檢舉",true,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            formatter.info("inform callback");
                ItemDetailCallback l = listener;
                if (null == l) {
                    return;
                }
                l.onContactClick(null);
            }
        }));
        analTracerWrapper.addView(complainBtnVer);
        funcMasterView.addView(analTracerWrapper);
        // The whole block, including chat, booking and the action row, is hidden while expanded is
        // true.
        funcMasterView.setVisibility(this.expanded ? GONE : VISIBLE);
    }

    /** * 房貸試算 */
    public void setupLinksRow(ViewGroup parent) {
        final int g = dpToPx(4);
        final boolean isRealPriceNearby = realPrice != null && realPrice.getShowRealpriceNearby() != null &&
                realPrice.getShowRealpriceNearby().booleanValue();
        // Nothing is added while expanded. The row also needs a SellItem with a non-blank loan
        // calculator URL.
        if (this.expanded) {
            return;
        }
        if (!(item instanceof SellItem) || TextChecks.isBlank(item.getLoanCalcUrl())) {
            return;
        }
        //房貸試算按鈕區
        LinearLayout linkLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setLayoutParams(params0);
        linkLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Here g is 4dp in px. At density 3 that is g = 12, so the horizontal padding is 24 px and
        // the vertical padding is 6 px, with integer division for g/2.
        linkLayout.setPadding(g*2,g/2,g*2,g/2);
        //AI 房貸圖示
        if (item.isAILoan()) {
            ImageView aiIcon = new ImageView(getContext());
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            aiIcon.setLayoutParams(params3);
            aiIcon.setImageResource(R.drawable.icon_ai_supercs_space);
            aiIcon.setPadding(0, 0, g/2, 0);
            linkLayout.addView(aiIcon);
        }
        //房貸試算文字
        TextView loanCalcBtn = new TextView(getContext());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        loanCalcBtn.setLayoutParams(params1);
        loanCalcBtn.setTextColor(Color.parseColor("#333333"));
        StyledText loanCalcText = new StyledText("房貸試算")
                .setColor("#D25218")
                .bold();
        // 有月付金額時才顯示月付
        final String loanPrice = item.getLoanPrice();
        // The monthly amount and its surrounding spaces are appended only when the loan price is
        // non-blank. Otherwise only the bold label is shown.
        if (!TextChecks.isBlank(loanPrice)) {
            loanCalcText.append(new StyledText("\u0020"))// space
                    .append(new StyledText(String.format("月付 %s元", loanPrice)).setColor("#D25218").setBold()
                    .append(new StyledText("\u0020"))); // space
        }
        loanCalcBtn.setText(loanCalcText.toSpanned());
        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onCallClick2(v, item.getLoanCalcUrl());
            }
        });

        ViewUtils.setBackgroundDrawable(linkLayout,createGradientBackground());
        linkLayout.addView(loanCalcBtn);

        //「房貸試算」右上的「i」圖示
        ImageView infoIcon = new ImageView(getContext());
        // The info icon is a square as tall as the text's pixel size, so it lines up with the
        // label whatever the font size.
        int infoIconSize = (int) loanCalcBtn.getTextSize();
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(infoIconSize, infoIconSize);
        infoIcon.setLayoutParams(params2);
        infoIcon.setImageResource(R.drawable.shops_note);
        infoIcon.setPadding(g/2, 0, 0, 0);
        infoIcon.setClickable(true);
        infoIcon.setFocusable(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        BubbleLayout bubble = (BubbleLayout) inflater.inflate(R.layout.bubble_view, null);
        ((TextView)bubble.findViewById(R.id.textBubble)).setText("顯示金額為30年貸款年限且\n無寬限期月付參考");
        PopupWindow infoBubble = PopupFactory.createPopup(getContext(),bubble);
        // Each dismissal resets popup to null and removes the scroll listener, whether the user or
        // the code closes the bubble.
        infoBubble.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                detachScrollListener();
            }
        });
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Window coordinates match what showAtLocation with NO_GRAVITY expects for x and
                // y.
                int[] loc = new int[2];
                v.getLocationInWindow(loc);
                // The bubble is not attached yet, so an UNSPECIFIED measure is the only way to
                // learn its natural size before it is placed.
                bubble.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                View rootView = v.getRootView();
                ItemDetailCallback l = listener;
                // When a listener is set, its getCount() stands in for the height and
                // getContentWidth() for the width. Without a listener the root view's own size is
                // used.
                int rootViewHeight = null != l ? l.getCount() : rootView.getHeight();
                // 下方放不下時改往上顯示
                boolean showUp = rootViewHeight < loc[1] + bubble.getMeasuredHeight();
                bubble.setArrowDirection(showUp ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                int bubbleWidth = bubble.getMeasuredWidth();
                int arrowTipX = loc[0] + v.getWidth() / 2;
                int rootViewWidth = null != l ? l.getContentWidth() : rootView.getWidth();
                // Clamp the bubble's left edge into [0, rootViewWidth - bubbleWidth] so it is
                // never cut off at either side. With width 1080, bubble 400 and arrow tip at 1000:
                // min(680, 800) = 680, and max(0, 680) = 680. The bubble starts at 680 and the tip
                // lies 320 px into it.
                int bubbleLeftX = Math.max(0, Math.min(rootViewWidth - bubbleWidth, arrowTipX - bubbleWidth / 2));
                bubble.f(arrowTipX - bubbleLeftX - bubble.getArrowWidth() / 2f);
                // Measured again after the arrow direction and offset change, so the y offset
                // below uses the current measured height.
                bubble.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                infoBubble.showAtLocation(v, Gravity.NO_GRAVITY, bubbleLeftX, showUp ?
                        loc[1] - bubble.getMeasuredHeight() : loc[1] + v.getHeight());
                // Kept in popup until the dismiss listener clears it. The scroll listener
                // registered here is detached in that same dismiss callback, so the two stay
                // paired.
                ItemDetailView.this.popup = infoBubble;
                registerScrollListener();
            }
        });
        linkLayout.addView(infoIcon);
        parent.addView(linkLayout);
    }

    /** * 地圖區 */
    public void setupMap(ViewGroup container) {
        addHighlightRow(container, false);
    }

    public void setupMiddlePanel(ViewGroup container) {
        final int g = this.gap;
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params0.topMargin = g;
        LinearLayout basicLayout = new LinearLayout(getContext());
        basicLayout.setLayoutParams(params0);
        basicLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(basicLayout);
        // The info sections use expanded2, not expanded, to decide their initial state.
        new InfoSectionBuilder(basicLayout, this.expanded2).buildAll();
    }

    /** * 鄰近生活機能 */
    public void setupMisc(ViewGroup parent) {
        final int g = dpToPx(8);
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params0.topMargin = g;
        LinearLayout miscLayout = new LinearLayout(getContext());
        miscLayout.setLayoutParams(params0);
        miscLayout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(miscLayout);

        Map<String, String> myEnvironment = buildNearbyInfo();
        // Nearby info counts as present if environmentInfo exists, the built map has entries, or
        // custom info has any non-empty value.
        boolean hasCustomEnvironment = customEnvironmentInfo != null && customEnvironmentInfo.hasAnyNonEmpty();
        boolean hasNearbyInfo = environmentInfo != null || !myEnvironment.isEmpty() || hasCustomEnvironment;

        if (hasNearbyInfo) {
            Map<String, String> displayData = myEnvironment;
            // Whenever customEnvironmentInfo is non-null, its display map replaces
            // buildNearbyInfo's result for the details button, even when hasAnyNonEmpty is false.
            if (customEnvironmentInfo != null) {
                displayData = customEnvironmentInfo.toDisplayMap();
            }
            //標題列
            LinearLayout headerRow = new LinearLayout(getContext());
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            headerRow.setGravity(Gravity.CENTER_VERTICAL);
            //標題文字
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            params1.bottomMargin = g;
            TextView nearbyDetailsTextView = new TextView(getContext());
            nearbyTitleView = nearbyDetailsTextView;
            nearbyDetailsTextView.setLayoutParams(params1);
            nearbyDetailsTextView.setTextSize(19.0f);
            nearbyDetailsTextView.setTextColor(Color.parseColor("#333333"));
            nearbyDetailsTextView.setText(item.getHname());
            nearbyDetailsTextView.setEllipsize(TextUtils.TruncateAt.END);
            nearbyDetailsTextView.setSingleLine(true);
            nearbyDetailsTextView.setGravity(Gravity.LEFT);
            nearbyDetailsTextView.setText("鄰近生活機能");
            headerRow.addView(nearbyDetailsTextView);
            //詳情按鈕
            if(!displayData.isEmpty()) {
                TextView detailsButton = new TextView(getContext());
                detailsButton.setText(getContext().getString(R.string.btn_detail));
                detailsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                detailsButton.setTextColor(Color.parseColor("#FF7D0A"));

                Drawable arrowDrawable = ViewUtils.scaleDrawable(getContext(),ResourceUtils.getDrawable(getContext(), R.drawable.ic_arrowoutward), 12);
                detailsButton.setCompoundDrawables(arrowDrawable, null, null, null);
                detailsButton.setCompoundDrawablePadding(dpToPx(4));

                detailsButton.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
                detailsButton.setGravity(Gravity.CENTER_VERTICAL);
                //背景圓角
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor("#FFF5EC"));
                background.setCornerRadius(dpToPx(4));
                detailsButton.setBackground(background);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.bottomMargin = g;
                detailsButton.setLayoutParams(params2);

                // displayData is reassigned above, so it is not effectively final. This final copy
                // is what the anonymous listener can capture.
                final Map<String, String> clickMap = displayData;
                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetailDialog(clickMap);
                    }
                });
                headerRow.addView(detailsButton);
            }
            //添加
            miscLayout.addView(headerRow);
            //加入環境內容
            if(environmentInfo == null) {
                addMapRows(miscLayout, myEnvironment);
            }
        }
    }

    /** * 更多詳細資訊 */
    public void setupMoreInfo(ViewGroup parent) {
        Map<String, String> details = getSizeDetails();
        // Nothing is added, neither button nor container, when there are no size details.
        if (details.isEmpty()) {
            return;
        }
        final int g = dpToPx(8);
        //更多詳細資訊按鈕
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,dpToPx(36));

        params1.topMargin = g;
        params1.bottomMargin = g;
        Button newBtn = new Button(getContext());
        // With g = 8dp, g>>1 is 4dp and g>>2 is 2dp. At density 3 that is 12 px and 6 px.
        newBtn.setPadding(g>>1, g>>2,g>>1,g>>2);
        newBtn.setLayoutParams(params1);
        newBtn.setText("更多詳細資訊");
        newBtn.setTextColor(Color.parseColor("#FE9100"));
        ViewUtils.setBackgroundDrawable(newBtn,createGreyPill());
        parent.addView(newBtn);
        //詳細資訊的內容
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        final CollapsibleLayout collapsibleLayout = new CollapsibleLayout(getContext());
        collapsibleLayout.setLayoutParams(params2);
        collapsibleLayout.setOrientation(CollapsibleLayout.VERTICAL);
        parent.addView(collapsibleLayout);
        //按下更多資訊按鈕
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button me = (Button) v;
                // The label is chosen from the state before toggle(), so it names the state the
                // content is about to enter.
                me.setText(collapsibleLayout.isExpanded() ? "更多詳細資訊" : "隱藏詳細資訊");
                collapsibleLayout.toggle();
            }
        });
        //内容新增行
        addPairRows(collapsibleLayout, details);
    }
}
