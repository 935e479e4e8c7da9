package com.zennotia.mobile.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.StyledText;
import app.browser.ViewUtils;
import kit.Logger;
import textutil.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemDetailView extends LinearLayout {

    /**
     * 回呼介面，處理點擊事件
     */
    public interface ItemDetailCallback {
        void onClose();

        void onFavoriteClick(Item item, Button boton, View view);

        void onReport(String mbrid, String tableName, String orderXno);

        void onReportClick(View view);

        void onContactClick(View view);

        void onContactClick2(View view);

        void onContactClick3(View view);

        void onCallClick(View view);

        void onCallClick2(View view);

        void onMapClick(View view);

        void onTagClick(View view, String keyword);

        void onRefresh();

        void onCollapse();

        Map<String, Object> getTrackingParams();

        void hideLoading();

        int getCount();

        void dismissDialog();

        boolean isLoggedIn();

        Member getMember();

        int getContentWidth();

        void onItemAction(Item item, int type, String url);

        void onItemAction(View view, Item item, int type, String url);

        void onKeywordSearch(String keyword);

        void onFilterApplied(View view, Map<String, String> filterTag);

        void applyFilters(HashMap<String, Set<String>> filters);

        void logEvent(String category, String action, String label);

        void setViewSelected(View view, boolean b);

        void onLinkClicked(String url);

        void clearFilter();

        void applyFilters(Map<String, Object> filters);
    }

    // ==================== 成員變數 ====================
    public final Logger formatter;
    public final int textColor;
    public final int gap;
    public final int dividerColor;
    public Item item;
    public ItemContact contact;
    public ItemDetailListener itemListener;
    public Bundle savedState;
    public TextView titleView;
    public ImageView detailImage;
    public TextView addressView;
    public LinearLayout basicInfoLayout;
    public LinearLayout bodyLayout;
    public EnvironmentInfo environmentInfo;
    public LinearLayout bottomLayout;
    public LinearLayout footerLayout;
    public ItemCommunityInfo communityInfo;
    public List<Item> otherItems;
    public List<Item> nearbyItems;
    public ItemDetailCallback listener;
    public PopupWindow popup;
    public int currentTab;
    public boolean expanded2;
    public View.OnScrollChangeListener scrollListener;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public final void addSummarySection(LinearLayout container, int topMargin) {
        if (this.environmentInfo == null) return;

        // This single LayoutParams instance is shared by the road text, every summary row and the
        // button, so they all get the same topMargin. Changing it for one view changes it for all
        // of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = topMargin;
        String road = this.environmentInfo.getItemRoad();
        if (!StringUtils.isEmpty(road)) {

            TextView textView1 = new TextView(this.getContext());
            textView1.setTextColor(Color.parseColor("#333333"));
            //設定路名的 icon
            Drawable bulletinIcon = ContextCompat.getDrawable(this.getContext(), R.drawable.icon_road);
            Drawable bulletinDrawable;
            if (bulletinIcon != null) {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // users of icon_road.
                bulletinDrawable = bulletinIcon.mutate();
                DrawableCompat.setTint(bulletinDrawable, Color.parseColor("#868686"));
                bulletinDrawable = ViewUtils.resizeDrawable(
                        this.getContext(), bulletinDrawable, 14
                );
            } else {
                bulletinDrawable = null;
            }
            // setCompoundDrawables draws with the drawable's existing bounds, not its intrinsic
            // size, so those bounds decide how large the icon appears.
            textView1.setCompoundDrawables(bulletinDrawable, null, null, null);
            textView1.setCompoundDrawablePadding(this.dpToPx(4.0F));

            String str = this.getContext().getString(R.string.route_guide);
            StyledText styledText = (new StyledText(this.environmentInfo.getItemRoad() + " ", 14))
                    .sizeInDp(true)
                    .append((new StyledText(str, 12))
                            .sizeInDp(true).underline());
            textView1.setText(styledText.build());
            textView1.setLayoutParams(layoutParams);
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getContext() instanceof AppBaseActivity) {
                        // "R" is used as the category when the item or its objind is null.
                        String category = "R";
                        if (item != null && item.getObjind() != null) {
                            category = item.getObjind();
                        }
                        ((AppBaseActivity) getContext()).trackItemMapOpen("導航", category);
                    }
                    Item itemForLat = ItemDetailView.this.item;
                    Double lat = itemForLat != null ? itemForLat.getLat() : null;
                    Item itemForLng = ItemDetailView.this.item;
                    Double lng = itemForLng != null ? itemForLng.getLng() : null;
                    Item itemForName = ItemDetailView.this.item;
                    String name = itemForName != null ? itemForName.getName() : null;

                    ViewUtils.openMap(getContext(), lat, lng, name);
                }
            });
            //路名（點擊導航）
            container.addView(textView1);
        }
        // 如果 environmentInfo 的 simpleSummary 存在，則產生環境概要的段落
        List<EnvironmentInfo.SimpleSummaryItem> summaryItems = this.environmentInfo.getSimpleSummary();
        // No rows are added when the summary list is null or environmentInfo reports empty. A
        // single row is skipped when it lacks either title or content.
        if (summaryItems != null && !this.environmentInfo.isEmpty()) {
            for (EnvironmentInfo.SimpleSummaryItem itemSummary : summaryItems) {
                String title = itemSummary.getTitle();
                String content = itemSummary.getContent();
                if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(content)) {
                    LinearLayout rowLayout = new LinearLayout(this.getContext());
                    // 1 is LinearLayout.VERTICAL.
                    rowLayout.setOrientation(1);
                    rowLayout.setLayoutParams(layoutParams);

                    TextView titleView = new TextView(this.getContext());
                    titleView.setTextSize(14.0F);
                    titleView.setTextColor(Color.parseColor("#333333"));
                    titleView.setText((new StyledText("｜ "))
                            .color("#D3D3D3")
                            .bold()
                            .append((new StyledText(title)).bold())
                            .build());
                    rowLayout.addView(titleView);

                    TextView contentView = new TextView(this.getContext());
                    contentView.setTextSize(13.0F);
                    contentView.setTextColor(Color.parseColor("#666666"));
                    // The leading spaces indent the content under the title, past the "｜ " marker.
                    contentView.setText((new StyledText("     "))
                            .bold()
                            .append(new StyledText(content))
                            .build());
                    contentView.setEllipsize(TextUtils.TruncateAt.END);
                    contentView.setMaxLines(1);
                    rowLayout.addView(contentView);
                    container.addView(rowLayout);
                }
            }
        }
        Map<String, String> nearbyMap = this.buildNearbyInfo();
        if (!nearbyMap.isEmpty()) {
            Button button = new Button(this.getContext());
            button.setText(this.getContext().getString(R.string.nearby_facilities));
            button.setTextColor(Color.parseColor("#FF7D0A"));
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
            button.setTextSize(2, 14.0F);
            button.setBackgroundResource(android.R.color.transparent);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // -1 is opaque white (0xFFFFFFFF).
            gradientDrawable.setColor(-1);
            gradientDrawable.setStroke(this.dpToPx(1.0F), Color.parseColor("#FF7D0A"));
            gradientDrawable.setCornerRadius(this.dpToPx(4.0F));
            button.setBackground(gradientDrawable);
            layoutParams.topMargin = topMargin;
            button.setLayoutParams(layoutParams);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ItemDetailView.this.listener != null) {
                        ItemDetailView.this.listener.onContactClick3(v);
                    }
                }
            });
            container.addView(button);
        }
    }

    /**
     * 新增標題，並依圖示寬度縮排首行、讓圖示與首行垂直置中對齊
     */
    public final void addTitle(LinearLayout.LayoutParams params, LinearLayout parent, View icon, int iconWidth, FrameLayout frame) {
        // 1) 建立 TextView
        TextView title = new TextView(getContext());
        title.setLayoutParams(params);
        title.setTextSize(19);
        title.setTextColor(Color.parseColor("#333333"));
        // item must be non-null here.
        title.setText(item.getHname());
        title.setGravity(Gravity.LEFT);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(Integer.MAX_VALUE);
        title.setEllipsize(null);
        parent.addView(title);
        titleView = title;

        // 2) 不需要縮排就結束
        if (icon == null || iconWidth <= 0) return;
        // This runs only after the icon has a width. The indent is the icon's pixel width plus
        // iconWidth converted from dp.
        Runnable preLayout = new Runnable() {
            @Override
            public void run() {
                int indent = icon.getWidth() + dpToPx(iconWidth);
                if (indent <= 0 || titleView == null) return;
                CharSequence cs = titleView.getText();
                if (cs == null) return;
                // 3) 縮排：僅首行縮排，讓出圖示的位置
                SpannableStringBuilder sp = (cs instanceof SpannableStringBuilder) ? (SpannableStringBuilder) cs
                        : new SpannableStringBuilder(cs);
                // LeadingMarginSpan.Standard(indent, 0) indents the first line only, so wrapped
                // lines use the full width below the icon.
                sp.setSpan(new LeadingMarginSpan.Standard(indent, 0), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(sp);

                // 4) 對齊（等 titleView 完成 layout 後才能量）
                if (frame != null && icon != null) {
                    titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 只跑一次
                            titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Layout 有可能還沒好
                            if (titleView.getLayout() == null) return;

                            // 取第一行的置中 Y
                            Layout l = titleView.getLayout();
                            int firstLine = 0;
                            // Both centers are taken in window coordinates, so their difference
                            // can go straight into translationY. Example: a title at y 100 whose
                            // first line spans 0–40 has its middle at 120. An icon at y 105 with
                            // height 20 has its middle at 115, so the icon moves down 5px.
                            float midFI = (l.getLineTop(firstLine) + l.getLineBottom(firstLine)) * 0.5f;

                            // 轉到同一座標系，再求差值
                            int[] tl = new int[2];
                            titleView.getLocationInWindow(tl);
                            float midVertical = tl[1] + midFI;

                            int[] iv = new int[2];
                            icon.getLocationInWindow(iv);
                            float midInto = iv[1] + icon.getHeight() * 0.5f;

                            float delta = midVertical - midInto;
                            icon.setTranslationY(delta);
                        }
                    });
                }
            }
        };
        // Posting defers the width check until after the current layout pass. If the icon still
        // has no width, it waits for one more global layout, once.
        icon.post(new Runnable() {
            @Override
            public void run() {
                if (icon.getWidth() > 0) preLayout.run();
                else icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        preLayout.run();
                    }
                });
            }
        });
    }

    /**
     * 新增特色標籤
     *
     * @param container 容器
     * @param isShow    為 true 時不顯示提示文字，點擊標籤也不觸發回呼
     */
    public void addKeywordTags(ViewGroup container, boolean isShow) {
        List<Map<String, String>> tagList = this.item.getKeywordTagList();
        if (tagList == null || tagList.isEmpty()) {
            return;
        }
        int padding8 = this.dpToPx(8.0F);
        // 容器外層 LinearLayout，垂直排列
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout tagWrapLayout = new LinearLayout(this.getContext());
        tagWrapLayout.setLayoutParams(wrapLp);
        tagWrapLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(tagWrapLayout);
        // 區塊標題
        LinearLayout highlightHeader = this.createSectionHeader("特色標籤", " ");
        tagWrapLayout.addView(highlightHeader);
        if (!isShow) {
            LinearLayout.LayoutParams highlightHintLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            highlightHintLp.topMargin = padding8;
            highlightHintLp.bottomMargin = padding8;

            TextView highlightHint = new TextView(this.getContext());
            highlightHint.setLayoutParams(highlightHintLp);
            highlightHint.setTextSize(14.0F);
            highlightHint.setTextColor(Color.parseColor("#B97A33"));
            // 3 is Gravity.LEFT.
            highlightHint.setGravity(3);
            highlightHint.setText("點選下列標籤，輕鬆得到符合特色的好物件！");
            tagWrapLayout.addView(highlightHint);
        }
        // 每行為一個水平 LinearLayout（放不下則換行）
        LinearLayout row = null;
        LinearLayout.LayoutParams rowLp = null;
        // 計算整個容器的實測寬
        measure(0, 0);
        int maxWidth = getMeasuredWidth();
        int rowWidth = 0;
        // TextView 的水平間距(左邊)
        int tagSpace8 = dpToPx(6.0F);
        // Tags are placed greedily, and k only advances once a tag stays in a row. A tag that
        // overflows is removed, and the same index is retried on a fresh row. Example: with
        // maxWidth 300 and tag widths 120, 120 and 100, the first two fill 240. The third brings
        // the total to 340, so it is removed and starts row two alone. Left margins are not
        // counted in rowWidth.
        for (int k = 0; k < tagList.size(); ) {
            Map<String, String> tag = tagList.get(k);
            LinearLayout.LayoutParams tagTvLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // 第一個特色項目，或目前這行已放不下，則建構新行
            if (k == 0 || rowWidth > maxWidth) {
                if (row != null) {
                    rowLp.bottomMargin = dpToPx(6.0F);
                    row.setLayoutParams(rowLp);
                }
                rowWidth = 0;
                rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                rowLp.topMargin = dpToPx(6.0F);
                rowLp.bottomMargin = padding8;
                row = new LinearLayout(this.getContext());
                row.setLayoutParams(rowLp);
                row.setClipChildren(true);
                container.addView(row);
            } else {
                // 同一行的後續標籤設定左邊的間距
                tagTvLp.leftMargin = tagSpace8;
            }

            TextView tagTv = this.createKeywordView(tag.get("keyword"), Color.parseColor("#673B16"));
            tagTv.setEllipsize(TextUtils.TruncateAt.END);
            tagTv.setSingleLine(true);
            tagTv.setLayoutParams(tagTvLp);
            tagTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With isShow true the tags do nothing when clicked. Otherwise the tag's own
                    // map is handed to onFilterApplied.
                    if (ItemDetailView.this.listener != null && !isShow) {
                        ItemDetailView.this.listener.onFilterApplied(view, tag);
                    }
                }
            });
            row.addView(tagTv);
            tagTv.measure(0, 0);
            int itemW = tagTv.getMeasuredWidth();
            // A tag wider than an empty row is kept anyway, because the loop would otherwise retry
            // it forever. rowWidth then exceeds maxWidth, so the next tag opens a new row.
            if (rowWidth == 0 && itemW > maxWidth) {
                // 單一標籤比整行還寬時仍放入，下一個標籤換行
                rowWidth += itemW;
                ++k;
            } else {
                rowWidth += itemW;
                if (rowWidth > maxWidth) {
                    // 放不下：移除後於新的一行重新加入
                    row.removeView(tagTv);
                } else {
                    ++k;
                }
            }
        }
    }

    /**
     * 註冊滾動監聽器，滾動時隱藏popup
     */
    public void registerScrollListener() {
        // This walks up to the nearest ScrollView ancestor. If there is none, no listener is set
        // and scrolling does not dismiss the popup.
        ViewParent scrollParent = getParent();
        ScrollView scrollView = null;
        while (scrollParent != null) {
            if (scrollParent instanceof ScrollView) {
                scrollView = (ScrollView) scrollParent;
                break;
            }
            scrollParent = scrollParent.getParent();
        }
        if (scrollView == null) return;

        // On API 23+ setOnScrollChangeListener replaces the view's single listener. Tree-observer
        // listeners stack instead, so the old one has to be removed first.
        detachScrollListener(); // 先卸掉舊的，避免重複註冊

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollListener = new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                    dismissPopup();
                }
            };
            scrollView.setOnScrollChangeListener(scrollListener);
        } else {
            scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    dismissPopup();
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }
    }

    /**
     * 顯示明細彈窗
     */
    public void showDetailDialog(Map<String, String> detailMap) {
        int p8 = dpToPx(8.0f);           // 統一用 8dp 內距
        int margin = dpToPx(20.0f);      // 左右各 20dp

        // === FrameLayout 根容器，左右各 20dp ===
        FrameLayout root = new FrameLayout(getContext());
        // 左右各保留 20dp，上下不留
        root.setPadding(margin, 0, margin, 0);

        // === ScrollView（白底、寬=match_parent）===
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        root.addView(scrollView);

        // === 內容容器（垂直）===
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        contentLayout.setPadding(p8, p8, p8, p8);
        scrollView.addView(contentLayout);

        // === 標題列（標題置中 + 右上角 X）===
        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, 0, 0, p8);

        TextView titleText = new TextView(getContext());
        titleText.setText(getContext().getString(R.string.detailed_information));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        titleText.setGravity(Gravity.CENTER);
        titleRow.addView(titleText);

        ImageView closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.icon_cross);
        closeButton.setPadding(dpToPx(4.0f), dpToPx(4.0f), dpToPx(4.0f), dpToPx(4.0f));
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        titleRow.addView(closeButton);

        contentLayout.addView(titleRow);

        if (this.hasHighlights()) {
            // 特色項目
            LinearLayout savedFooter = this.footerLayout;
            this.addHighlightRow(contentLayout, true);
            this.footerLayout = savedFooter;
        }
        addDetailRows(contentLayout, detailMap);

        // === 備註文字 ===
        TextView disclaimerText = new TextView(getContext());
        disclaimerText.setText(getContext().getString(R.string.disclaimer_ror));
        disclaimerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        disclaimerText.setTextColor(Color.parseColor("#999999"));
        disclaimerText.setPadding(0, p8, 0, 0);
        disclaimerText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        contentLayout.addView(disclaimerText);

        // === 對話框 ===
        Dialog detailDialog = new Dialog(getContext());
        // The close listener is set only after the dialog exists, because it dismisses that
        // dialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
            }
        });
        detailDialog.setContentView(root);

        // getWindow() may return null. In that case the window keeps its default size and
        // background.
        if (detailDialog.getWindow() != null) {
            // 對話框寬度 = 螢幕寬 - 左右各 20dp
            int width = getContext().getResources().getDisplayMetrics().widthPixels - margin * 2;
            detailDialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dpToPx(12.0f));
            detailDialog.getWindow().setBackgroundDrawable(bg);
        }
        detailDialog.setCanceledOnTouchOutside(true);
        detailDialog.show();
    }

    /**
     * Returns null rather than an empty list when there is no environment info, no transport block
     * or no points. Groups with a null list are skipped.
     */
    public final List<MapModel.MapPoint> getTransportPois() {
        if (environmentInfo == null) {
            return null;
        }
        EnvironmentInfo.PoiCategoryBlock transport = environmentInfo.getTransport();
        if (transport == null || transport.getPoiList() == null) {
            return null;
        }

        List<MapModel.MapPoint> points = new ArrayList<>();

        for (EnvironmentInfo.PoiCategoryGroup group : transport.getPoiList()) {
            if (group.getList() == null) continue;

            for (EnvironmentInfo.PoiItem poi : group.getList()) {
                points.add(new MapModel.MapPoint(
                        poi.getLat(),
                        poi.getLng(),
                        poi.getNumber()
                ));
            }
        }

        return points.isEmpty() ? null : points;
    }

    /**
     * Badge order is fixed: new, price drop, hot. item must be non-null.
     */
    public List<String> getBadges() {
        List<String> badgeList = new ArrayList<>();
        if (item.isNew()) {
            badgeList.add("新上架");
        }
        if (item.isLowerPrice()) {
            badgeList.add("降價");
        }
        if (item.isHotSell()) {
            badgeList.add("熱銷");
        }
        return badgeList;
    }

    public void removeExtraViews() {
        // 清除舊的 bodyLayout
        if (bodyLayout != null) {
            // bodyLayout and bottomLayout must still be attached, since a detached view has a null
            // parent. Both fields are cleared, so a second call does nothing.
            ViewGroup parent = (ViewGroup) bodyLayout.getParent();
            parent.removeView(bodyLayout);
            bodyLayout = null;
        }
        // 清除舊的 bottomLayout
        if (bottomLayout != null) {
            ViewGroup parent = (ViewGroup) bottomLayout.getParent();
            parent.removeView(bottomLayout);
            bottomLayout = null;
        }
    }

    public Map<String, String> getSizeDetails() {
        // LinkedHashMap keeps insertion order, so callers iterate the entries in the order they
        // are put here.
        Map<String, String> sizeMap = new LinkedHashMap<String, String>();
        if (item instanceof SellItem) {
            // Land items leave out the building registration size.
            if (!item.isLand() && !StringUtils.isEmpty(item.getTotalSize()))
                sizeMap.put("建物登記", item.getTotalSize());
            if (!StringUtils.isEmpty(item.getMainSize()))
                sizeMap.put("主建物", item.getMainSize());
            if (!StringUtils.isEmpty(item.getSubSize()))
                sizeMap.put("附屬建物", item.getSubSize());
            if (!StringUtils.isEmpty(item.getShareSize()))
                sizeMap.put("公用設施", item.getShareSize());
            if (!StringUtils.isEmpty(item.getBaseSize()))
                sizeMap.put("土地登記", item.getBaseSize());
        }
        // Rent items add deposit, rent-included and size entries. The garage entry applies to sale
        // and rent items alike.
        if (item instanceof RentItem) {
            if (!StringUtils.isEmpty(((RentItem) item).getDeposit()))
                sizeMap.put("押金", ((RentItem) item).getDeposit());
            if (!StringUtils.isEmpty(((RentItem) item).getRentIncluded()))
                sizeMap.put("押金內含", ((RentItem) item).getRentIncluded());
            if (!StringUtils.isEmpty(item.getMainSize()))
                sizeMap.put("坪數", item.getMainSize());
        }
        if (!StringUtils.isEmpty(item.getGarage()))
            sizeMap.put("車位描述", item.getGarage());
        return sizeMap;
    }

    public void removeInfoView() {
        if (basicInfoLayout == null) {
            return;
        }
        // Call this only while basicInfoLayout is attached. The field keeps its reference after
        // the view is removed.
        ViewGroup parent = (ViewGroup) basicInfoLayout.getParent();
        parent.removeView(basicInfoLayout);
    }

    public Map<String, String> getEquipmentDetails() {
        Map<String, String> equipMap = new LinkedHashMap<String, String>();
        if (item instanceof RentItem) {
            RentItem rentItem = (RentItem) item;
            if (!StringUtils.isEmpty(rentItem.getEquipment()))
                equipMap.put("設 備", rentItem.getEquipment());
            if (!StringUtils.isEmpty(rentItem.getFurniture()))
                equipMap.put("傢 俱", rentItem.getFurniture());
        }
        return equipMap;
    }

    /**
     * 共用的新增文字 TextView 快捷方法
     */
    public final TextView addTextRow(String text, LinearLayout parent, boolean isHighlight) {
        // Highlight rows use 19sp and others 17sp. Every row is single-line, ends with an ellipsis
        // and keeps gap below it.
        int fontSize = isHighlight ? 19 : 17;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = gap;
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(lp);
        tv.setTextSize(fontSize);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.LEFT);
        tv.setText(text);
        parent.addView(tv);
        return tv;
    }

}
