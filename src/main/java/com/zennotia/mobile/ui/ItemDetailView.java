package com.zennotia.mobile.ui;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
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
import collapsible.CollapsibleLayout;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.CustomEnvironmentInfo;
import com.zennotia.mobile.data.EnvironmentInfo;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunityInfo;
import com.zennotia.mobile.data.ItemContact;
import com.zennotia.mobile.data.ItemDetailRealPrice;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NearList;
import com.zennotia.mobile.util.HtmlTextBuilder;
import htmlview.OnHtmlLinkClickListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kit.Logger;
import kit.LoggerFactory;
import resources.ResourceUtils;
import tint.DrawableTint;
import textutil.StringUtils;
import app.browser.ViewUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * A vertical LinearLayout whose rows are built in code. The create methods return views for
 * callers to add, while the setup methods add their views to the group they are given.
 */
public class ItemDetailView extends LinearLayout {
    public final String emptyText = "--";
    public final Logger formatter = LoggerFactory.getLogger(ItemDetailView.class);
    public final int textColor = Color.parseColor("#333333");
    public final int dividerColor = Color.parseColor("#a7a7a7");
    public Bundle savedState;
    public boolean expanded;
    public PopupWindow popup;
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public ItemCardListView buyerPanel;
    public View.OnScrollChangeListener scrollListener;
    public boolean detailExpanded;
    public int horizontalPadding;
    public int questionIndex;
    public ItemCardListView primaryPanel;
    public TextView favoriteText;
    public TextView headerText;
    public LinearLayout footerLayout;
    public ItemDetailListener itemListener;
    public LinearLayout basicInfoLayout;
    public TextView statusView;
    public TextView titleView;
    public TextView addressView;

    public LinearLayout bodyLayout;
    public LinearLayout contactLayout;
    public ImageView detailImage;
    public RelativeLayout headerLayout;
    public int nextViewId = 1;
    public LinearLayout bottomLayout;
    public TextView detailTitle;
    public final int gap = dpToPx(8.0F);
    public Item item;
    public ItemDetailCallback listener;
    public ItemCommunityInfo communityInfo;
    public List<Item> otherItems;
    public List<Item> nearbyItems;
    public View realPriceView;
    public NearList nearList;
    public View communityInfoBlock;
    public boolean isEnvironmentShown;
    public EnvironmentInfo environmentInfo;
    public ItemContact contact;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public ItemDetailRealPrice realPrice;

    public ItemDetailView(final Context ctx, final Bundle bundle) {
        super(ctx);
        // 1 is LinearLayout.VERTICAL; the detail sections stack top to bottom.
        this.setOrientation(1);
        this.savedState = bundle;
    }

    public static HtmlTextBuilder buildTextFor(final ItemDetailView view, final String text, final int size) {
        return view.newTextBuilder(text, size);
    }

    public static HtmlTextBuilder buildSecondaryTextFor(final ItemDetailView view, final String text, final int size) {
        return view.newSecondaryTextBuilder(text, size);
    }

    public static TextView findTextViewFor(final ItemDetailView view, final int id, final View rootView) {
        return view.findTextView(id, rootView);
    }

    public static TextView addLabelFor(final ItemDetailView view, final String text, final LinearLayout layout) {
        return view.addLabel(text, layout);
    }

    public static TextView addValueFor(final ItemDetailView view, final String text, final LinearLayout layout) {
        return view.addValue(text, layout);
    }

    /**
     * Adds the real-price block whenever realPrice is set, then hides parts of it; the view stays
     * in priceLayout even when fully hidden.
     */
    private void setupNonCommunityRealpriceInfo(final ViewGroup priceLayout) {
        if (this.realPrice != null) {
            final LayoutInflater inflater = LayoutInflater.from(this.getContext());
            final View findViewById = inflater.inflate(R.layout.layout_item_detail_real_price, null);
            this.realPriceView = findViewById;
            priceLayout.addView(findViewById);
            final View viewById = findViewById.findViewById(R.id.real_price_detail_group);
            final View viewById2 = findViewById.findViewById(R.id.button_nearby);
            final View viewById3 = findViewById.findViewById(R.id.keyword_group);
            final TextView textRoad = (TextView) findViewById.findViewById(R.id.keyword_road);
            final TextView textKeyTotal = (TextView) findViewById.findViewById(R.id.keyword_total);
            final List<ItemDetailRealPrice.Sample> samples = this.realPrice.getSamples();
            // This is bound before the sample check, so the nearby button is wired even on paths
            // that hide the whole block.
            this.bindNearbyButton(realPrice, findViewById);
            // Without samples only the keyword summary can show. It needs both a non-empty url and
            // a total, otherwise the whole block is hidden.
            if (samples == null || samples.isEmpty()) {
                viewById.setVisibility(View.GONE);
                final Integer total = this.realPrice.getTotal();
                final String road = this.realPrice.getRoad();
                final String typecode = this.realPrice.getTypecode();
                String totalString = null;
                if (total != null) {
                    totalString = String.valueOf(total.intValue());
                }
                final String url = this.realPrice.getUrl();
                if (StringUtils.isEmpty(url) || total == null) {
                    this.realPriceView.setVisibility(View.GONE);
                } else {
                    textRoad.setText(String.format("%s  %s", road, typecode));
                    textKeyTotal.setText(totalString);
                    viewById3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            ItemDetailView.this.listener.onKeywordSearch(url);
                        }
                    });
                    viewById3.setVisibility(View.VISIBLE);
                }
            } else {
                // With samples, the nearby button appears only when there are nearby items.
                this.bindRealPriceSection(viewById, this.realPrice, false);
                if (this.nearbyItems != null && !this.nearbyItems.isEmpty()) {
                    viewById2.setVisibility(View.VISIBLE);
                    viewById2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            listener.onNearbyClick(primaryPanel);
                        }
                    });
                }
            }
        }
    }

    // Shows four suggested questions; each tap on the refresh view rotates to the next four.
    private void setupQuestion(final ViewGroup group) {
        final int topMargin = this.dpToPx(8.0f);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = topMargin;
        final LinearLayout questionLayout = new LinearLayout(this.getContext());
        questionLayout.setLayoutParams(params);
        questionLayout.setOrientation(1);
        group.addView(questionLayout);
        final View rootView = LayoutInflater.from(this.getContext()).inflate(2131558619, null);
        final View refreshView = rootView.findViewById(2131363019);
        final List<TextView> questionViews = new ArrayList<>();
        questionViews.add(this.findTextView(2131363015, rootView));
        questionViews.add(this.findTextView(2131363016, rootView));
        questionViews.add(this.findTextView(2131363017, rootView));
        questionViews.add(this.findTextView(2131363018, rootView));
        questionLayout.addView(rootView);
        final List<?> questions = this.item.getQuestion();
        refreshView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // questionIndex is a field, so the rotation position carries over between taps; it
                // starts at 0.
                final int size = questions.size();
                int start = ItemDetailView.this.questionIndex;
                // This resets when the previous tap left the index past the end of the list.
                if (start > size - 1) {
                    start = 0;
                }
                final int end = Math.min(start + 4, size);
                final List<Object> shown = new ArrayList<>();
                shown.addAll(questions.subList(start, end));
                final int shownCount = shown.size();
                // A short page wraps to the front of the list and is filled up to four. With 10
                // questions and questionIndex 8, items 8 and 9 come first, then 0 and 1, and
                // questionIndex becomes 2. With a full page, the next tap starts at end.
                if (shownCount < 4) {
                    ItemDetailView.this.questionIndex = 4 - shownCount;
                    shown.addAll(questions.subList(0, ItemDetailView.this.questionIndex));
                } else {
                    ItemDetailView.this.questionIndex = end;
                }
                final int contentWidth = ItemDetailView.this.listener.getContentWidth();
                // shown always holds four entries here (shownCount plus 4 - shownCount), one for
                // each of the four question views.
                for (int index = 0; index < shown.size(); index++) {
                    final TextView questionView = questionViews.get(index);
                    final ViewGroup.LayoutParams layoutParams = questionView.getLayoutParams();
                    // Each question gets half of the width left after both horizontal paddings and
                    // a 10dp gap. For example, with contentWidth 1080px, horizontalPadding 48px
                    // and 10dp = 30px at density 3, the width is (1080 - 96 - 30) / 2 = 477px.
                    layoutParams.width = (contentWidth - ItemDetailView.this.horizontalPadding * 2 - ItemDetailView.this.dpToPx(10.0f)) / 2;
                    // Each question must be a CharSequence, or this cast throws
                    // ClassCastException.
                    questionView.setText((CharSequence) shown.get(index));
                }
            }
        });
        // Fills the four views right away instead of waiting for the first tap; this also advances
        // questionIndex.
        refreshView.performClick();
    }

    public enum QuestionType {
        question,
        imageAsk,
        landAsk;

        /**
         * Builds a new array on each call, in declaration order, so a caller may change it without
         * affecting others.
         */
        public static QuestionType[] allQuestionTypes() {
            return new QuestionType[]{QuestionType.question,
                    QuestionType.imageAsk, QuestionType.landAsk};
        }
    }

    /**
     * Callbacks from the item detail view to its host.
     */
    public interface ItemDetailCallback {
        void onCollapse();

        void clearFilter();

        void onContactClick(View view);

        void onFavoriteClick(Item item, Button favoriteButton, View view);

        void setViewSelected(View view, boolean isSelected);

        void onItemAction(Item item, int position, String event);

        void onLinkClicked(String url);

        void onActionClick(View view);

        Map<String, Object> getTrackingParams();

        int getCount();

        void logEvent(String category, String action, String label);

        void onSecondaryActionClick(View view);

        Member getMember();

        void applyFilters(Map<String, Object> filters);

        void onOtherItemAction(View view, Item otherItem, int position, String event);

        void onReportClick(View view);

        void onTagClick(View view, String tag);

        void hideLoading();

        void onFilterApplied(View view, Map<String, String> filters);

        void dismissDialog();

        void onClose();

        boolean isLoggedIn();

        void onCallClick(View view);

        int getContentWidth();

        void onKeywordSearch(String keyword);

        void onMapClick(View view);

        void applyFilterSelections(HashMap<String, Set<String>> selections);

        void onNearbyClick(View view);

        void onReport(String reportId, String itemId, String reason);

        void onRefresh();
    }

    /**
     * Supplies the question texts and whether questions are enabled.
     */
    public interface ItemDetailListener {
        String getQuestionHint(QuestionType type);

        String getQuestionTitle(QuestionType type);

        boolean isQuestionEnabled();
    }

    /**
     * The header is at size 16 and bold when space is true. It is followed by the value in #333333
     * at size 15.
     */
    public final Spanned buildSpanned(final String header, final String value, final boolean space) {
        return this.newTextBuilder(header, 16).setBold(space).append(new HtmlTextBuilder(value).setColor("#333333").setSize(15)).toSpanned();
    }

    public final Spanned buildPlainSpanned(final String header, final String value) {
        return buildSpanned(header, value, false);
    }

    // Shows the html cut to four lines; the button swaps in the full, collapsible text.
    public RelativeLayout createCollapsibleHtml(final String html) {
        final RelativeLayout paragrahpContainer = new RelativeLayout(this.getContext());
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(-1, -2);
        final CollapsibleLayout collapsibleLayout = new CollapsibleLayout(this.getContext());
        collapsibleLayout.setLayoutParams(relativeParams);
        collapsibleLayout.setOrientation(1);
        collapsibleLayout.setDuration(533);
        collapsibleLayout.setClosePosition(200);
        paragrahpContainer.addView(collapsibleLayout);
        final OnHtmlLinkClickListener onClickATagListener = new OnHtmlLinkClickListener() {
            public boolean onHtmlLinkClick(final View view, final String s, final String s2) {
                return true;
            }
        };
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        final HtmlTextView htmlTextView = new HtmlTextView(this.getContext());
        htmlTextView.setLayoutParams(linearLayoutParams);
        htmlTextView.setTextSize(14.0f);
        htmlTextView.setHtml(html);
        htmlTextView.setOnClickATagListener(onClickATagListener);
        // INVISIBLE rather than GONE keeps the full text taking part in layout while the preview
        // is shown.
        htmlTextView.setVisibility(View.INVISIBLE);
        collapsibleLayout.addView(htmlTextView);
        final Button btnExpand = new Button(this.getContext());
        final RelativeLayout.LayoutParams relativeParams11 = new RelativeLayout.LayoutParams(-1, -2);
        final HtmlTextView htmlTextView2 = new HtmlTextView(this.getContext());
        // The preview needs an id so the button can be placed below it. nextViewId is advanced so
        // each collapsible block in this view gets a distinct id.
        htmlTextView2.setId(this.nextViewId++);
        htmlTextView2.setLayoutParams(relativeParams11);
        htmlTextView2.setTextSize(14.0f);
        htmlTextView2.setHtml(html);
        htmlTextView2.setEllipsize(TextUtils.TruncateAt.END);
        htmlTextView2.setOnClickATagListener(onClickATagListener);
        paragrahpContainer.addView(htmlTextView2);
        // The text layout exists only after a layout pass, so line counting is posted. If the
        // layout is still null, maxLines is never set and the button stays visible.
        htmlTextView2.post(new Runnable() {
            public void run() {
                final Layout layout = htmlTextView2.getLayout();
                if (layout != null) {
                    final int lines = layout.getLineCount();
                    // Four lines are kept in any case. With fewer than five lines nothing is cut
                    // off, so the button is hidden.
                    htmlTextView2.setMaxLines(4);
                    if (lines < 5) {
                        btnExpand.setVisibility(View.GONE);
                    }
                }
            }
        });
        final int right = this.dpToPx(8.0f);
        final RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(-1, -2);
        // Rule 14 is CENTER_HORIZONTAL and rule 3 is BELOW, so the button is centred under the
        // preview.
        relativeParams2.addRule(14);
        relativeParams2.addRule(3, htmlTextView2.getId());
        relativeParams2.topMargin = this.dpToPx(8.0f);
        relativeParams2.bottomMargin = this.dpToPx(8.0f);
        // With 8dp in right, the padding is 4dp left and right and 2dp top and bottom.
        btnExpand.setPadding(right >> 1, right >> 2, right >> 1, right >> 2);
        btnExpand.setLayoutParams(relativeParams2);
        btnExpand.setText("點擊展開");
        btnExpand.setTextColor(Color.parseColor("#FE9100"));
        ViewUtils.setBackgroundDrawable(btnExpand, this.createOrangePill());
        paragrahpContainer.addView(btnExpand);
        btnExpand.setOnClickListener(new View.OnClickListener() {
            // This is one-way: after expanding, the button and preview are gone and nothing here
            // brings them back.
            public void onClick(final View view) {
                htmlTextView.setVisibility(View.VISIBLE);
                collapsibleLayout.expand();
                view.setVisibility(View.GONE);
                htmlTextView2.setVisibility(View.GONE);
            }
        });
        return paragrahpContainer;
    }

    public LinearLayout createRow(final String title, final String value, final Integer drawableId, final View.OnClickListener listener) {
        return createDetailRow(title, value, null, null, drawableId, listener);
    }

    /**
     * Builds a horizontal "title：value" row. iconId goes left of the value, tinted with colorId
     * when given; drawableId goes right of it.
     */
    public LinearLayout createDetailRow(final String title, final String valueText, final Integer iconId, final Integer colorId, final Integer drawableId, final View.OnClickListener clickListener) {
        final int top = this.dpToPx(4.0f);
        final LinearLayout rowContainer = new LinearLayout(this.getContext());
        rowContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rowContainer.setMinimumHeight(this.dpToPx(24.0f));
        rowContainer.setPadding(0, top, 0, top);
        // 16 is Gravity.CENTER_VERTICAL.
        rowContainer.setGravity(16);
        final LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(-1, -2);
        final LinearLayout titleContainer = new LinearLayout(this.getContext());
        titleContainer.setLayoutParams(titleParam);
        rowContainer.addView(titleContainer);
        final LinearLayout.LayoutParams titleParam2 = new LinearLayout.LayoutParams(-2, -2);
        final TextView titleView = new TextView(this.getContext());
        titleView.setTextColor(Color.parseColor("#666666"));
        titleView.setTextSize(14.0f);
        titleView.setLayoutParams(titleParam2);
        titleView.setText(String.format("%s：", title));
        titleContainer.addView(titleView);
        // The "：" suffix is still set on an empty title, but the whole title view is hidden.
        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }
        final LinearLayout.LayoutParams titleParam3 = new LinearLayout.LayoutParams(-2, -2);
        final TextView valueView = new TextView(this.getContext());
        valueView.setTextColor(Color.parseColor("#333333"));
        valueView.setTextSize(14.0f);
        valueView.setLayoutParams(titleParam3);
        valueView.setText(valueText);
        if (iconId != null) {
            valueView.setCompoundDrawablePadding(this.dpToPx(4.0f));
            final Drawable valueIcon = ResourceUtils.getDrawable(this.getContext(), iconId);
            if (valueIcon != null) {
                // mutate() lets the tint change this copy without changing the shared drawable
                // state used by other views.
                final Drawable drawableRemind = valueIcon.mutate();
                if (colorId != null) {
                    DrawableTint.setTint(drawableRemind, colorId);
                }
                valueView.setCompoundDrawablesWithIntrinsicBounds(drawableRemind, null, null, null);
            }
        }
        // This call replaces all four compound drawables, so a left icon set from iconId is
        // cleared when drawableId is also given.
        if (drawableId != null) {
            valueView.setCompoundDrawablePadding(this.dpToPx(4.0f));
            valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getContext().getResources().getDrawable(drawableId), null);
        }
        if (clickListener != null) {
            valueView.setOnClickListener(clickListener);
        }
        titleContainer.addView(valueView);
        return rowContainer;
    }

    /**
     * Two equal halves, each with zero width and weight 0.5.
     */
    public LinearLayout createDualRow(final String title1, final String value1, final String title2, final String value2) {
        final int dpMTP = this.dpToPx(4.0f);
        final LinearLayout contentLayout = new LinearLayout(this.getContext());
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.setMinimumHeight(this.dpToPx(24.0f));
        contentLayout.setPadding(0, dpMTP, 0, dpMTP);
        contentLayout.setGravity(16);
        final LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(0, -1, 0.5f);
        final LinearLayout titleContainer = new LinearLayout(this.getContext());
        titleContainer.setLayoutParams(titleParam);
        titleContainer.setGravity(16);
        contentLayout.addView(titleContainer);
        final LinearLayout.LayoutParams titleParam2 = new LinearLayout.LayoutParams(-1, -2);
        final LinearLayout linearLayout1 = new LinearLayout(this.getContext());
        linearLayout1.setLayoutParams(titleParam2);
        titleContainer.addView(linearLayout1);
        final LinearLayout.LayoutParams titleParam3 = new LinearLayout.LayoutParams(-2, -2);
        final TextView titleView1 = new TextView(this.getContext());
        titleView1.setTextColor(Color.parseColor("#666666"));
        titleView1.setTextSize(14.0f);
        titleView1.setLayoutParams(titleParam3);
        titleView1.setText(String.format("%s：", title1));
        linearLayout1.addView(titleView1);
        final LinearLayout.LayoutParams valueParam = new LinearLayout.LayoutParams(-2, -2);
        final TextView valueView1 = new TextView(this.getContext());
        valueView1.setTextColor(Color.parseColor("#333333"));
        valueView1.setTextSize(14.0f);
        valueView1.setLayoutParams(valueParam);
        valueView1.setText(value1);
        linearLayout1.addView(valueView1);
        final LinearLayout.LayoutParams titleParam21 = new LinearLayout.LayoutParams(0, -1, 0.5f);
        final LinearLayout linearLayout2 = new LinearLayout(this.getContext());
        linearLayout2.setLayoutParams(titleParam21);
        linearLayout2.setGravity(16);
        // The second half is added even when title2 is empty, so the first pair keeps only half
        // the width.
        contentLayout.addView(linearLayout2);
        if (!StringUtils.isEmpty(title2)) {
            final LinearLayout.LayoutParams titleParam22 = new LinearLayout.LayoutParams(-1, -2);
            final LinearLayout linearLayout3 = new LinearLayout(this.getContext());
            linearLayout3.setLayoutParams(titleParam22);
            linearLayout2.addView(linearLayout3);
            final LinearLayout.LayoutParams titleParam4 = new LinearLayout.LayoutParams(-2, -2);
            final TextView titleView2 = new TextView(this.getContext());
            titleView2.setTextColor(Color.parseColor("#666666"));
            titleView2.setTextSize(14.0f);
            titleView2.setLayoutParams(titleParam4);
            titleView2.setText(String.format("%s：", title2));
            linearLayout3.addView(titleView2);
            final LinearLayout.LayoutParams valueParam2 = new LinearLayout.LayoutParams(-2, -2);
            final TextView valueView2 = new TextView(this.getContext());
            valueView2.setTextColor(Color.parseColor("#333333"));
            valueView2.setTextSize(14.0f);
            valueView2.setLayoutParams(valueParam2);
            valueView2.setText(value2);
            linearLayout3.addView(valueView2);
        }
        return contentLayout;
    }

    public LinearLayout createSectionHeader(final String title, final String value) {
        return createClickableRow(title, value, null, null);
    }

    public LinearLayout createClickableRow(final String title, final String value, final Integer drawableId, final View.OnClickListener clickListener) {
        return createIconRow(title, value, null, null, drawableId, clickListener);
    }

    /**
     * The title column is at least 70dp wide, which keeps values aligned across rows. An empty
     * value shows "--" and an empty colorString falls back to #333333.
     */
    public LinearLayout createIconRow(final String title, final String value, final Integer iconId, final String colorString, final Integer drawableId, final View.OnClickListener clickListener) {
        final int dpMTP = this.dpToPx(4.0f);

        final LinearLayout contentLayout = new LinearLayout(this.getContext());
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.setMinimumHeight(this.dpToPx(24.0f));
        contentLayout.setPadding(0, dpMTP, 0, dpMTP);
        contentLayout.setGravity(Gravity.LEFT);

        final LinearLayout.LayoutParams paramsTitleContainer = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout title_container = new LinearLayout(this.getContext());
        title_container.setLayoutParams(paramsTitleContainer);
        contentLayout.addView(title_container);

        final LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView textTitle = new TextView(this.getContext());
        textTitle.setMinWidth(dpToPx(70.0f));
        textTitle.setTextColor(Color.parseColor("#666666"));
        textTitle.setGravity(Gravity.LEFT);
        textTitle.setTextSize(14.0f);
        textTitle.setLayoutParams(lpTitle);
        textTitle.setText(String.format("%s", title));
        textTitle.setSingleLine(true);
        if (iconId != null) {
            final Drawable dr = ResourceUtils.getDrawable(this.getContext(), iconId);
            final Drawable scaledDrawable = ViewUtils.scaleDrawable(this.getContext(), dr, 14);
            if (scaledDrawable != null) {
                textTitle.setCompoundDrawablePadding(this.dpToPx(4.0f));
                textTitle.setCompoundDrawables(scaledDrawable, null, null, null);
            }
        }
        title_container.addView(textTitle);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView texttab = new TextView(this.getContext());
        texttab.setTextColor(Color.parseColor("#666666"));
        texttab.setTextSize(14.0f);
        texttab.setLayoutParams(lp);
        // An ideographic space serves as a fixed-width spacer between title and value.
        texttab.setText("\u3000");
        title_container.addView(texttab);

        final LinearLayout.LayoutParams lpValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpValue.leftMargin = dpMTP;
        final TextView textValue = new TextView(this.getContext());
        String _colorString = colorString;
        if (StringUtils.isEmpty(_colorString)) {
            _colorString = "#333333";
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        textValue.setTextColor(Color.parseColor(_colorString));
        textValue.setTextSize(14.0f);
        textValue.setLayoutParams(lpValue);
        String text_value = "--";
        if (!StringUtils.isEmpty(value)) {
            text_value = value;
        }
        textValue.setText(String.format("%s", text_value));
        if (drawableId != null) {
            textValue.setCompoundDrawablePadding(this.dpToPx(4.0f));
            textValue.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getContext().getResources().getDrawable(drawableId), null);
        }
        if (clickListener != null) {
            textValue.setOnClickListener(clickListener);
        }

        title_container.addView(textValue);

        return contentLayout;
    }

    public LinearLayout createLinkRow(final String title, final String value, final String linkColor, final Integer drawableId, final View.OnClickListener clickListener) {
        return createIconRow(title, value, null, linkColor, drawableId, clickListener);
    }

    // Link row that opens the question dialog for land questions.
    public LinearLayout createQuestionLink(final String title, final String value, final String title2, final String key) {
        final View.OnClickListener clickListener = view -> {
            // A new dialog is built on each tap, with its ask key made from title2 and key.
            final QuestionDialog dialog = new QuestionDialog(this.getContext(), value, QuestionType.landAsk, this.buildAskKey(title2, key));
            dialog.show();
        };

        // The empty title still occupies the 70dp title column, so the link lines up with the
        // values in other rows.
        return createLinkRow("", String.format("%s >", title), "#2A62D7", null, clickListener);
    }

    // 分割線
    public TextView createDivider() {
        final TextView divider = new TextView(this.getContext());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dpToPx(1.0f));
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(dividerColor);

        return divider;
    }

    /**
     * Builds a footer cell with the icon over the title. Clicks are handled only on the inner icon
     * group, and an optional 1dp divider sits at the left edge.
     */
    public RelativeLayout createActionRow(final int resId, final String colorString,
                                          final String title, final boolean isDivisorVisible,
                                          final View.OnClickListener clickListener) {
        final int dpMTP = this.dpToPx(8.0f);
        final RelativeLayout footerItem = new RelativeLayout(this.getContext());
        footerItem.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        final LinearLayout linFavorite = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        linFavorite.setGravity(17);
        linFavorite.setLayoutParams(lp);
        linFavorite.setOrientation(1);
        // dpMTP >> 1 is 4dp.
        linFavorite.setPadding(0, dpMTP >> 1, 0, dpMTP >> 1);
        footerItem.addView(linFavorite);

        final LinearLayout linIcon = new LinearLayout(this.getContext());
        linIcon.setGravity(17);
        final LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linIcon.setLayoutParams(paramsImage);
        linIcon.setOrientation(1);
        linIcon.setPadding(dpMTP, dpMTP >> 1, 0, dpMTP >> 1);
        linFavorite.addView(linIcon);
        linIcon.setOnClickListener(clickListener);

        final ImageView img = new ImageView(this.getContext());
        final LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        img.setLayoutParams(paramsIcon);
        img.setImageResource(resId);
        linIcon.addView(img);

        // The first matching state wins, so pressed and selected both use colorString and every
        // other state uses #007ACF. The empty state has to stay last.
        final int[][] array6 = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_selected}, new int[0]};
        // colorString is parsed when the row is built; a value Color.parseColor cannot read throws
        // here.
        final int[] array7 = new int[]{
                Color.parseColor(colorString),
                Color.parseColor(colorString),
                Color.parseColor("#007ACF")};
        final ColorStateList colorStateList = new ColorStateList(array6, array7);
        final LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.topMargin = this.dpToPx(4.0f);
        final TextView textView = new TextView(this.getContext());
        textView.setLayoutParams(paramsTitle);
        textView.setText(title);
        textView.setTextSize(12.0f);
        textView.setTextColor(colorStateList);
        linIcon.addView(textView);

        if (isDivisorVisible) {
            // Rule 9 is ALIGN_PARENT_LEFT; the divider is inset 12dp at top and bottom.
            final RelativeLayout.LayoutParams paramsDivisor = new RelativeLayout.LayoutParams(dpToPx(1.0f), -1);
            paramsDivisor.addRule(9);
            paramsDivisor.topMargin = this.dpToPx(12.0f);
            paramsDivisor.bottomMargin = paramsDivisor.topMargin;
            final TextView textDivisor = new TextView(this.getContext());
            textDivisor.setLayoutParams(paramsDivisor);
            textDivisor.setBackgroundColor(dividerColor);
            footerItem.addView(textDivisor);

        }

        return footerItem;
    }
}
