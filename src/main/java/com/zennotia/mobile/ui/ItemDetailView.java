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
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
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
import org.sufficientlysecure.htmltextview.OnClickATagListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;
import com.zhpan.bannerview.BaseBannerAdapter;
import com.zhpan.bannerview.BaseViewHolder;
import android.app.Dialog;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import com.daasuu.bl.BubblePopupHelper;
import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.RecommendListBaseActivity;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.CommunityRankType;
import com.zennotia.mobile.data.RentItem;
import com.zennotia.mobile.data.SellItem;
import com.zennotia.mobile.util.StyledText;
import com.zhpan.bannerview.BannerViewPager;
import com.zennotia.mobile.databinding.ConfirmDialogBinding;
import com.zennotia.mobile.databinding.QuestionDialogBinding;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * A vertical LinearLayout whose rows are built in code. The create methods return views for
 * callers to add, while the setup methods add their views to the group they are given.
 * <p>
 * The setup methods append views to the container passed in and read item, contact,
 * communityInfo, listener and the expanded flags, so these must be set before they run. The
 * recommendation methods also need their item lists.
 */
public class ItemDetailView extends LinearLayout {
    public final String emptyText = "--";
    /**
     * Logger that the follow, share and report buttons in setupFunc write their click messages to;
     * logger holds the same instance after the constructor runs.
     */
    public final Logger formatter = LoggerFactory.getLogger(ItemDetailView.class);
    /**
     * Dark grey text color; setupCommunityRent uses it for the unit price label beside the rent
     * price panel.
     */
    public final int textColor = Color.parseColor("#333333");
    /**
     * Host callback, set by setHandle to the same object as listener. The recommendation cards,
     * the page map click and submitContactForm go through this field, while most other click
     * handlers go through listener.
     */
    public ItemDetailCallback callback;
    /**
     * Grey used for the 1dp dividers drawn by createDivider, createActionRow and createInfoRow.
     */
    public final int dividerColor = Color.parseColor("#a7a7a7");
    public final int spacing;
    public int lastScrollY;
    /**
     * State bundle from the constructor, handed to every StoreMapView this view creates through
     * its getSavedState callback.
     */
    public Bundle savedState;
    /**
     * When true, setupFunc hides the whole action area, setupLinksRow adds nothing, and setupRcmd
     * and setupOtherRcmd hide their recommendation sections.
     */
    public boolean expanded;
    public boolean isMapExpanded;
    public boolean loaded;
    public TextView headerTextView;
    /**
     * Loan estimate info bubble while it is shown; its own dismiss listener and dismissPopup both
     * set the field back to null.
     */
    public PopupWindow popup;
    /**
     * Scroll listener used below API 23, where View has no setOnScrollChangeListener; the instance
     * is kept so detachScrollListener can remove exactly this one from the view tree observer.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    public List<Item> relatedItems;
    public List<Item> similarItems;
    public ItemCardListView buyerPanel;
    /**
     * Scroll listener used from API 23 on; registerScrollListener sets it on the enclosing
     * ScrollView and detachScrollListener clears it.
     */
    public View.OnScrollChangeListener scrollListener;
    public boolean detailExpanded;
    public int horizontalPadding;
    /**
     * Start index in the question list for the next refresh tap in setupQuestion; it starts at 0
     * and wraps around the end of the list.
     */
    public int questionIndex;
    /**
     * Card lists built by setupRecommendList: primaryPanel for nearbyItems and otherPanel for
     * otherItems. Both stay null until their section is built, which is why updateRecomFilter
     * checks first.
     */
    public ItemCardListView otherPanel, primaryPanel;
    /**
     * Follow label found inside the follow action row by setupFunc; highlightFirst and
     * applyFavoriteTint recolor it together with detailImage.
     */
    public TextView favoriteText;
    public TextView headerText;
    public LinearLayout footerLayout;
    /**
     * Question settings source passed to bindDetail; QuestionDialog reads titles and hints from
     * it, and InfoSectionBuilder checks isQuestionEnabled on it before adding land question links.
     */
    public ItemDetailListener itemListener;
    /**
     * Rent notice banner built by setupRentNote, kept so removeInfoView can detach it from its
     * parent.
     */
    public LinearLayout basicInfoLayout;
    public ItemCardListView recommendItems;
    public ItemCardListView othersPanel;
    public TextView statusView;
    /**
     * Item name view created by the addTitle overload that takes layout params. Its indent
     * runnable and layout listener read this field when they run, so a later addTitle call
     * retargets any that are still pending.
     */
    public TextView titleView;
    public TextView addressView;
    public TextView nearbyTitleView;

    /**
     * Nearby recommendation section from setupRcmd; removeExtraViews detaches it and sets the
     * field to null.
     */
    public LinearLayout bodyLayout;
    public LinearLayout contactLayout;
    public ImageView detailImage;
    public RelativeLayout headerContainer;
    /**
     * sideMargin is set to 20dp by bindDetail and used as the left and right margin of each
     * section layout.
     */
    public int sideMargin, currentTab;
    /**
     * Passed to InfoSectionBuilder as compact: true builds the land layout of the basic info
     * section instead of the regular one.
     */
    public boolean expanded2;
    public TextView anchorView;
    public RelativeLayout headerLayout;
    /**
     * Next view id handed out by createCollapsibleHtml so its expand button can be placed below
     * the truncated text; it starts at 1 and grows by one per call.
     */
    public int nextViewId = 1;
    /**
     * Other-items recommendation section from setupOtherRcmd; removeExtraViews detaches it and
     * clears the field.
     */
    public LinearLayout bottomLayout;
    public ItemContact itemContact;
    public TextView funcNearbyTitle, specialTagTitle, specialDescTitle, detailTitle;
    public TextView introducerName;
    public TextView introducerId;
    public TextView itemMiscInfo;
    /**
     * Instance initializers run after super(ctx), so dpToPx can already read the display density
     * here; at density 3, 8dp gives (int)(24 + 0.5) = 24px.
     */
    public final int gap = dpToPx(8.0F);
    public Bundle extras;
    public Item item;
    /**
     * Same object as callback once setHandle has run. Most click handlers, the popup placement and
     * the question dialog call through it, many without a null check, so it must be set before the
     * page is built.
     */
    public ItemDetailCallback listener;
    /**
     * Unit-price info bubble while it is shown; cleared by its dismiss listener and by
     * dismissPopup.
     */
    public PopupWindow popupWindow;
    public ItemCommunityInfo communityInfo;
    /**
     * Lists taken from nearList in bindDetail, null when nearList is null. setupRecommendList
     * compares its argument with these fields by reference to tell the two lists apart.
     */
    public List<Item> otherItems;
    public List<Item> nearbyItems;
    /**
     * Real price block inflated by setupNonCommunityRealpriceInfo; it is hidden when there are no
     * samples and no usable total and url.
     */
    public View realPriceView;
    public NearList nearList;
    public final String label;
    public final int contentPadding;
    public final int contentMargin;
    public View communityInfoBlock, nonCommunityRealpriceBlock;
    public View environmentInfoBlock;
    public View dividerBottom;
    /**
     * Flags from bindDetail: useCardLayout is forwarded to addKeywordTags, isEnvironmentShown
     * hides the chat button in setupFunc, and landSale caches isLandSale for the feature section.
     */
    public boolean useCardLayout, isEnvironmentShown, landSale;
    public boolean descriptionExpanded;
    public int scrollOffset;
    /**
     * Same object as itemListener; the feature section checks isQuestionEnabled on it before
     * adding the land suitable-uses question link.
     */
    public ItemDetailListener questionListener;
    public EnvironmentInfo environmentInfo;
    /**
     * Agent details from bindDetail. setupFunc reads its chat flag and QuestionDialog fills the
     * agent card from it, so it must be non-null for both.
     */
    public ItemContact contact;
    public CustomEnvironmentInfo customEnvironmentInfo;
    public final String tag;
    public ItemDetailRealPrice realPrice;
    public final String logTag;
    public final Logger logger;
    /**
     * Layout that bindDetail creates for the location section, returned by getMiscLayout.
     */
    public LinearLayout miscLayout;
    /**
     * Page map section from setupMapView, null when the item has no location. showDetailDialog
     * restores it after building its own compact map, so it keeps pointing at the page map.
     */
    public View mapLayout;

    public LinearLayout mainContainer;
    public LinearLayout sectionContainer;
    public LinearLayout extraContainer;

    /**
     * The bundle is kept for the map views, and setOrientation(1) stacks the sections vertically.
     */
    public ItemDetailView(final Context ctx, final Bundle bundle) {
        super(ctx);
        this.setOrientation(1);
        this.savedState = bundle;
        // The merged parts declared these finals again under their own names; each holds the
        // value of its twin above (emptyText, formatter, gap, textColor, dividerColor).
        this.tag = emptyText;
        this.logTag = emptyText;
        this.label = emptyText;
        this.logger = formatter;
        this.spacing = gap;
        this.contentPadding = textColor;
        this.contentMargin = dividerColor;
    }

    /**
     * Static forwarders so CommunityBannerAdapter and InfoSectionBuilder can reach the instance
     * text and row helpers by passing ItemDetailView.this.
     */
    public static HtmlTextBuilder buildTextFor(final ItemDetailView view, final String text, final int size) {
        return view.newTextStyle(text, size);
    }

    public static HtmlTextBuilder buildSecondaryTextFor(final ItemDetailView view, final String text, final int size) {
        return view.newBoldTextStyle(text, size);
    }

    public static TextView findTextViewFor(final ItemDetailView view, final int id, final View rootView) {
        return view.setupQuestionTextView(id, rootView);
    }

    public static TextView addLabelFor(final ItemDetailView view, final String text, final LinearLayout layout) {
        return view.addTitle(text, layout);
    }

    public static TextView addValueFor(final ItemDetailView view, final String text, final LinearLayout layout) {
        return view.addPlainTitle(text, layout);
    }

    /**
     * Adds the real price block for an item that has no community info, and does nothing when
     * realPrice is null. With samples it fills the sample table; without samples it shows a single
     * keyword line or hides the whole block.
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
            final TextView textRoad = findViewById.findViewById(R.id.keyword_road);
            final TextView textKeyTotal = findViewById.findViewById(R.id.keyword_total);
            final List<ItemDetailRealPrice.Sample> samples = this.realPrice.getSamples();
            // The nearby hint is bound first, before either branch decides what else the block
            // shows.
            this.bindRealPriceNearby(realPrice, findViewById);
            if (samples == null || samples.isEmpty()) {
                // No samples: the table group is hidden and only the keyword line can still
                // appear.
                viewById.setVisibility(View.GONE);
                final Integer total = this.realPrice.getTotal();
                final String road = this.realPrice.getRoad();
                final String typecode = this.realPrice.getTypecode();
                String totalString = null;
                if (total != null) {
                    totalString = String.valueOf(total.intValue());
                }
                final String url = this.realPrice.getUrl();
                // Both a url and a total are needed for the keyword line; missing either hides the
                // whole inflated block. For example road "R", typecode "T" and total 12 give the
                // lines "R  T" and "12".
                if (StringUtils.isEmpty(url) || total == null) {
                    this.realPriceView.setVisibility(View.GONE);
                } else {
                    textRoad.setText(String.format("%s  %s", road, typecode));
                    textKeyTotal.setText(totalString);
                    viewById3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            // Taps on the keyword line hand the real price url to onKeywordSearch.
                            ItemDetailView.this.listener.onKeywordSearch(url);
                        }
                    });
                    viewById3.setVisibility(View.VISIBLE);
                }
            } else {
                // With samples the table is filled as a sale panel (isRent false), which also sets
                // the header text once the layout is measured.
                this.bindRealPrice(viewById, this.realPrice, false);
                // The nearby button only appears when there are nearby items, and a tap passes the
                // nearby card list to onContact2.
                if (this.nearbyItems != null && !this.nearbyItems.isEmpty()) {
                    viewById2.setVisibility(View.VISIBLE);
                    viewById2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            listener.onContact2(primaryPanel);
                        }
                    });
                }
            }
        }
    }

    // Shows four suggested questions; each tap on the refresh view rotates to the next four.
    private void setupQuestion(final ViewGroup group) {
        // The question block sits 8dp below the previous view in the group.
        final int topMargin = this.dpToPx(8.0f);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = topMargin;
        final LinearLayout questionLayout = new LinearLayout(this.getContext());
        questionLayout.setLayoutParams(params);
        questionLayout.setOrientation(1);
        group.addView(questionLayout);
        // Inflates the question layout by resource id; it holds the four question text views and
        // the refresh view looked up below.
        final View rootView = LayoutInflater.from(this.getContext()).inflate(2131558619, null);
        final View refreshView = rootView.findViewById(2131363019);
        final List<TextView> questionViews = new ArrayList<>();
        // Each question view opens a QuestionDialog with its own text when tapped; see
        // setupQuestionTextView.
        questionViews.add(this.setupQuestionTextView(2131363015, rootView));
        questionViews.add(this.setupQuestionTextView(2131363016, rootView));
        questionViews.add(this.setupQuestionTextView(2131363017, rootView));
        questionViews.add(this.setupQuestionTextView(2131363018, rootView));
        questionLayout.addView(rootView);
        // The refresh click captures this list and casts each shown element to CharSequence, so
        // the entries must be text.
        final List<?> questions = this.item.getQuestion();
        refreshView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Pages through the list four at a time, wrapping to the start. With 10 questions
                // the pages are 0 to 3, 4 to 7, then 8, 9, 0, 1, leaving questionIndex at 2 for
                // the next tap.
                final int size = questions.size();
                int start = ItemDetailView.this.questionIndex;
                // An index past the end restarts the paging at 0.
                if (start > size - 1) {
                    start = 0;
                }
                final int end = Math.min(start + 4, size);
                final List<Object> shown = new ArrayList<>();
                shown.addAll(questions.subList(start, end));
                final int shownCount = shown.size();
                // A short page is topped up from the list start and questionIndex then points just
                // after the borrowed items. The min with start keeps the top-up from repeating
                // items already on the page: with 3 questions the first page is 0, 1, 2 and
                // nothing is borrowed, the next is 1, 2, 0.
                if (shownCount < 4) {
                    ItemDetailView.this.questionIndex = 4 - shownCount;
                    shown.addAll(questions.subList(0, Math.min(ItemDetailView.this.questionIndex, start)));
                } else {
                    ItemDetailView.this.questionIndex = end;
                }
                // Read on every tap, so listener must be set before bindDetail triggers the first
                // click below.
                final int contentWidth = ItemDetailView.this.listener.getContentWidth();
                // shown holds at most four entries here, one for each question view it fills;
                // with fewer than four questions the remaining views are left as they are.
                for (int index = 0; index < shown.size(); index++) {
                    final TextView questionView = questionViews.get(index);
                    final ViewGroup.LayoutParams layoutParams = questionView.getLayoutParams();
                    layoutParams.width = (contentWidth - ItemDetailView.this.horizontalPadding * 2 - ItemDetailView.this.dpToPx(10.0f)) / 2;
                    questionView.setText((CharSequence) shown.get(index));
                }
            }
        });
        // The first click is performed right away so the four views show the first page as soon as
        // the section is added.
        refreshView.performClick();
    }

    /**
     * Kinds of question dialog: imageAsk hides the message field, landAsk comes from the land
     * question links, and the constant name is sent as the func parameter of the API request.
     */
    public enum QuestionType {
        question,
        imageAsk,
        landAsk;

        /**
         * Returns the three constants in declaration order as a new array on each call.
         */
        public static QuestionType[] allQuestionTypes() {
            return new QuestionType[]{QuestionType.question,
                    QuestionType.imageAsk, QuestionType.landAsk};
        }
    }

    /**
     * Callbacks from the item detail view to its host.
     * <p>
     * getCount() and getContentWidth() supply the window height and content width used to place
     * the bubble and size the room cards. onReport receives the community detail URL as its first
     * argument.
     */
    public interface ItemDetailCallback {
        /**
         * Called when the question request fails, right after onClose.
         */
        void clearFilter();

        /**
         * Called with null by the report action in setupFunc.
         */
        void onContactClick(View view);

        /**
         * Receives selection changes from the favor index view built by setupFavIdx.
         */
        void setViewSelected(View view, boolean isSelected);

        /**
         * Receives the action button tap of a recommendation card with the list's source label.
         */
        void onItemAction(Item item, int position, String event);

        /**
         * Receives the question dialog's funcName at most once per dialog, when input first starts
         * or after a successful send with no typing.
         */
        void onLinkClicked(String url);

        /**
         * Saved contact fields used to prefill the question dialog for guests; read with the keys
         * name, sex and tel.
         */
        Map<String, Object> getTrackingParams();

        int getCount();

        /**
         * Called after a successful question with funcName, the flowNo from the response and the
         * phone number.
         */
        void logEvent(String category, String action, String label);

        /**
         * Logged-in member or null; QuestionDialog treats null as a guest and reads its prefill
         * from getTrackingParams instead.
         */
        Member getMember();

        /**
         * Called when the nearby real price hint is tapped.
         */
        void hideLoading();

        /**
         * Called after the question request returns, both on success and on failure.
         */
        void onClose();

        /**
         * Decides whether setupFunc shows the booking button.
         */
        boolean isLoggedIn();

        int getContentWidth();

        /**
         * Receives real price urls from the keyword line and from the real price header.
         */
        void onKeywordSearch(String keyword);

        /**
         * Called from the address row and from taps on the full page map.
         */
        void onMapClick(View view);

        void onReport(String reportId, String itemId, String reason);

        /**
         * Called when the booking button in setupFunc is tapped.
         */
        void onRefresh();
        /**
         * Receives the filter conditions of all community samples or of one room card.
         */
        void applyFilters(HashMap<String, Set<String>> filterMap);

        /**
         * Called when the chat button in setupFunc is tapped.
         */
        void onContactClick2(View view);

        /**
         * Called just before the question request is sent.
         */
        void showLoading();

        /**
         * Called with null by the follow action.
         */
        void onFav(View view);

        /**
         * Binds a recommendation card's favorite button.
         */
        void bindBookButton(Item item, Button button, View view);

        /**
         * Receives the guest contact map built by submitContactForm.
         */
        void onAdvanceSubmitted(Map<String, Object> result);

        /**
         * Receives a tapped recommendation with its position and source label; the label is null
         * for the nearby list and for the product card rows.
         */
        void onRcmd(View view, Item item, int position, String source);

        /**
         * Receives the loan estimate url when the loan row is tapped.
         */
        void onTag(View view, String tag);

        /**
         * Receives a tapped feature tag as its key-value map.
         */
        void onFilter(View view, Map<String, String> extras);

        /**
         * Called from the terms link in the question dialog's consent line.
         */
        void onPrivacy();

        /**
         * Called by the nearby facilities button under the full map.
         */
        void onMap(View view);

        /**
         * Called with null by the share action.
         */
        void onShare(View view);

        /**
         * Called by the real price nearby button with the nearby card list.
         */
        void onContact2(View view);
    }

    /**
     * Supplies the question texts and whether questions are enabled.
     */
    public interface ItemDetailListener {
        /**
         * Text appended to the empty-state title of the image ask dialog.
         */
        String getQuestionHint(QuestionType type);

        /**
         * Used as the dialog's funcName; an empty title falls back to the funcName the dialog
         * already holds.
         */
        String getQuestionTitle(QuestionType type);

        /**
         * Gates the question section in bindDetail and every land question link.
         */
        boolean isQuestionEnabled();
    }

    /**
     * Header in #333333 at size 16, bold when the third argument is true, followed by the value at
     * size 15. setupCommunityinfo builds its year, household, share and price figures this way,
     * e.g. header "12" with value "年".
     */
    public final Spanned buildSpanned(final String header, final String value, final boolean space) {
        return this.newTextStyle(header, 16).setBold(space).append(new HtmlTextBuilder(value).setColor("#333333").setSize(15)).toSpanned();
    }

    /**
     * Same as buildSpanned with a regular-weight header.
     */
    public final Spanned buildPlainSpanned(final String header, final String value) {
        return buildSpanned(header, value, false);
    }

    // Shows the html cut to four lines; the button swaps in the full, collapsible text.
    public RelativeLayout createCollapsibleHtml(final String html) {
        // The collapsible layout, the truncated text and the button are all children of this
        // RelativeLayout, positioned by their layout rules.
        final RelativeLayout paragrahpContainer = new RelativeLayout(this.getContext());
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(-1, -2);
        // Holds the full text; it stays invisible until the button is tapped and then opens.
        final ExpandableLinearLayout collapsibleLayout = new ExpandableLinearLayout(this.getContext());
        collapsibleLayout.setLayoutParams(relativeParams);
        collapsibleLayout.setOrientation(1);
        collapsibleLayout.setDuration(533);
        collapsibleLayout.setClosePosition(200);
        paragrahpContainer.addView(collapsibleLayout);
        // Returns true for every link tag, so each link tap is reported as handled.
        final OnClickATagListener onClickATagListener = new OnClickATagListener() {
            public boolean onClick(final View view, final String s, final String s2) {
                return true;
            }
        };
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Full copy of the html, kept invisible while the truncated copy is showing.
        final HtmlTextView htmlTextView = new HtmlTextView(this.getContext());
        htmlTextView.setLayoutParams(linearLayoutParams);
        htmlTextView.setTextSize(14.0f);
        htmlTextView.setHtml(html);
        htmlTextView.setOnClickATagListener(onClickATagListener);
        htmlTextView.setVisibility(View.INVISIBLE);
        collapsibleLayout.addView(htmlTextView);
        final Button btnExpand = new Button(this.getContext());
        final RelativeLayout.LayoutParams relativeParams11 = new RelativeLayout.LayoutParams(-1, -2);
        final HtmlTextView htmlTextView2 = new HtmlTextView(this.getContext());
        // The id lets the button be placed below this view with a RelativeLayout rule.
        htmlTextView2.setId(this.nextViewId++);
        htmlTextView2.setLayoutParams(relativeParams11);
        htmlTextView2.setTextSize(14.0f);
        htmlTextView2.setHtml(html);
        htmlTextView2.setEllipsize(TextUtils.TruncateAt.END);
        htmlTextView2.setOnClickATagListener(onClickATagListener);
        paragrahpContainer.addView(htmlTextView2);
        // Posted so the line count is read after layout. The text is capped at four lines and the
        // button is hidden when there are fewer than five, so a four-line text shows whole without
        // a button; a null layout leaves both unchanged.
        htmlTextView2.post(new Runnable() {
            public void run() {
                final Layout layout = htmlTextView2.getLayout();
                if (layout != null) {
                    final int lines = layout.getLineCount();
                    htmlTextView2.setMaxLines(4);
                    if (lines < 5) {
                        btnExpand.setVisibility(View.GONE);
                    }
                }
            }
        });
        final int right = this.dpToPx(8.0f);
        final RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(-1, -2);
        // Rule 14 centers the button horizontally and rule 3 puts it below the truncated text.
        relativeParams2.addRule(14);
        relativeParams2.addRule(3, htmlTextView2.getId());
        relativeParams2.topMargin = this.dpToPx(8.0f);
        relativeParams2.bottomMargin = this.dpToPx(8.0f);
        // Half and a quarter of 8dp: at density 3, 12px left and right and 6px top and bottom.
        btnExpand.setPadding(right >> 1, right >> 2, right >> 1, right >> 2);
        btnExpand.setLayoutParams(relativeParams2);
        btnExpand.setText("點擊展開");
        btnExpand.setTextColor(Color.parseColor("#FE9100"));
        ViewUtils.setBackgroundDrawable(btnExpand, this.createOrangePill());
        paragrahpContainer.addView(btnExpand);
        // Expanding is one-way: the button and the truncated copy are taken out of view, and
        // nothing here collapses the text again.
        btnExpand.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                htmlTextView.setVisibility(View.VISIBLE);
                collapsibleLayout.expand();
                view.setVisibility(View.GONE);
                htmlTextView2.setVisibility(View.GONE);
            }
        });
        return paragrahpContainer;
    }

    /**
     * Detail row with no left icon and no tint.
     */
    public LinearLayout createRow(final String title, final String value, final Integer drawableId, final View.OnClickListener listener) {
        return createDetailRow(title, value, null, null, drawableId, listener);
    }

    /**
     * Row of a title ending in a full-width colon, then the value; an empty title hides the title
     * view. iconId adds a left icon tinted with colorId, which is a color value rather than a
     * resource, and drawableId adds a right icon.
     */
    public LinearLayout createDetailRow(final String title, final String valueText, final Integer iconId, final Integer colorId, final Integer drawableId, final View.OnClickListener clickListener) {
        final int top = this.dpToPx(4.0f);
        final LinearLayout rowContainer = new LinearLayout(this.getContext());
        rowContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rowContainer.setMinimumHeight(this.dpToPx(24.0f));
        rowContainer.setPadding(0, top, 0, top);
        // Gravity 16 centers the row content vertically.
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
            final Drawable valueIcon = ContextCompat.getDrawable(this.getContext(), iconId);
            if (valueIcon != null) {
                // mutate keeps the tint from reaching other users of the same drawable.
                final Drawable drawableRemind = valueIcon.mutate();
                if (colorId != null) {
                    DrawableCompat.setTint(drawableRemind, colorId);
                }
                valueView.setCompoundDrawablesWithIntrinsicBounds(drawableRemind, null, null, null);
            }
        }
        // A right drawable replaces any left icon set above, since both calls set all four
        // compound drawables at once.
        if (drawableId != null) {
            valueView.setCompoundDrawablePadding(this.dpToPx(4.0f));
            valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getContext().getResources().getDrawable(drawableId), null);
        }
        // The click listener goes on the value only, not on the whole row.
        if (clickListener != null) {
            valueView.setOnClickListener(clickListener);
        }
        titleContainer.addView(valueView);
        return rowContainer;
    }

    /**
     * Two title-value pairs in equal halves; an empty title2 leaves the right half empty so the
     * first pair still takes only half the width.
     */
    public LinearLayout createDualRow(final String title1, final String value1, final String title2, final String value2) {
        final int dpMTP = this.dpToPx(4.0f);
        final LinearLayout contentLayout = new LinearLayout(this.getContext());
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.setMinimumHeight(this.dpToPx(24.0f));
        contentLayout.setPadding(0, dpMTP, 0, dpMTP);
        contentLayout.setGravity(16);
        // Width 0 with weight 0.5 splits the row evenly between the two halves.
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

    /**
     * Row with a title and value, no icons and no click.
     */
    public LinearLayout createSectionHeader(final String title, final String value) {
        return createClickableRow(title, value, null, null);
    }

    public LinearLayout createClickableRow(final String title, final String value, final Integer drawableId, final View.OnClickListener clickListener) {
        return createIconRow(title, value, null, null, drawableId, clickListener);
    }

    /**
     * Row of a single-line title at least 70dp wide, a full-width space and the value. The value
     * shows "--" when empty, uses colorString (default #333333, which must parse as a color) and
     * alone receives the click listener; iconId adds an icon passed through
     * ViewUtils.scaleDrawable at 14 left of the title.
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
        // The minimum width lines up the values of rows with short titles.
        textTitle.setMinWidth(dpToPx(70.0f));
        textTitle.setTextColor(Color.parseColor("#666666"));
        textTitle.setGravity(Gravity.LEFT);
        textTitle.setTextSize(14.0f);
        textTitle.setLayoutParams(lpTitle);
        textTitle.setText(String.format("%s", title));
        textTitle.setSingleLine(true);
        if (iconId != null) {
            final Drawable dr = ContextCompat.getDrawable(this.getContext(), iconId);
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
        // An ideographic space keeps a gap between the title and the value.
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
        textValue.setTextColor(Color.parseColor(_colorString));
        textValue.setTextSize(14.0f);
        textValue.setLayoutParams(lpValue);
        // Empty or null values show as "--".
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

    /**
     * Icon row with a custom value color and no left icon.
     */
    public LinearLayout createLinkRow(final String title, final String value, final String linkColor, final Integer drawableId, final View.OnClickListener clickListener) {
        return createIconRow(title, value, null, linkColor, drawableId, clickListener);
    }

    // Link row that opens the question dialog for land questions.
    public LinearLayout createQuestionLink(final String title, final String value, final String title2, final String key) {
        // Each tap opens a new land question dialog; the value becomes the dialog's item text and
        // its funcName comes from buildAskKey.
        final View.OnClickListener clickListener = view -> {
            final QuestionDialog dialog = new QuestionDialog(this.getContext(), value, QuestionType.landAsk, this.buildAskKey(title2, key));
            dialog.show();
        };

        // The empty title still takes createIconRow's 70dp minimum, and the link reads as the
        // title followed by " >" in blue.
        return createLinkRow("", String.format("%s >", title), "#2A62D7", null, clickListener);
    }

    // 分割線
    public TextView createDivider() {
        // A 1dp full-width view filled with dividerColor.
        final TextView divider = new TextView(this.getContext());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dpToPx(1.0f));
        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(dividerColor);

        return divider;
    }

    /**
     * Footer action of an icon over a label, with an optional 1dp divider on its left edge.
     * setupFunc finds the icon and label by position (root child 0, then its child 0), so this
     * nesting order must stay as it is.
     */
    public RelativeLayout createActionRow(final int resId, final String colorString,
                                          final String title, final boolean isDivisorVisible,
                                          final View.OnClickListener clickListener) {
        final int dpMTP = this.dpToPx(8.0f);
        final RelativeLayout footerItem = new RelativeLayout(this.getContext());
        footerItem.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        final LinearLayout linFavorite = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        // Gravity 17 centers the icon block in the cell.
        linFavorite.setGravity(17);
        linFavorite.setLayoutParams(lp);
        linFavorite.setOrientation(1);
        linFavorite.setPadding(0, dpMTP >> 1, 0, dpMTP >> 1);
        footerItem.addView(linFavorite);

        final LinearLayout linIcon = new LinearLayout(this.getContext());
        linIcon.setGravity(17);
        final LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linIcon.setLayoutParams(paramsImage);
        linIcon.setOrientation(1);
        linIcon.setPadding(dpMTP, dpMTP >> 1, 0, dpMTP >> 1);
        linFavorite.addView(linIcon);
        // Only the icon block takes clicks, not the whole footer cell.
        linIcon.setOnClickListener(clickListener);

        final ImageView img = new ImageView(this.getContext());
        final LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        img.setLayoutParams(paramsIcon);
        img.setImageResource(resId);
        linIcon.addView(img);

        // Pressed and selected states use colorString, the default state uses #007ACF.
        final int[][] array6 = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_selected}, new int[0]};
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

        // Rule 9 pins the divider to the left edge, inset 12dp top and bottom.
        if (isDivisorVisible) {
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
    /**
     * Both the pressed and the default state use the same rounded #FFE7CA shape, so the background
     * stays the same when pressed.
     */
    public StateListDrawable createPressedBackground() {
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#FFE7CA"));
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadius(ViewUtils.dpToPx(getContext(), 3.0F));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, pressed);
        return states;
    }

    /**
     * Builds the land question funcName from the first two characters of raw and the type: "特色資訊"
     * and "適合用途" give "ask-特色-適合用途". A raw of two or fewer characters is used whole; raw must not
     * be null.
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

    /**
     * Column cell for setupColumns: a grey key, an orange value and an optional small note
     * stacked, with an optional 1dp divider pinned to the left.
     */
    public RelativeLayout createInfoRow(
            String key,
            String val1,
            String val2,
            boolean withDivider
    ){
        final int pad = dpToPx(8);
        final int hPad = pad;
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
        // The note line is added only for a non-empty val2.
        if (val2 != null && !val2.isEmpty()){
            tv = new TextView(getContext());
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(12);
            tv.setText(String.format("%s", val2));
            tv.setTextColor(Color.parseColor("#999999"));
            layout.addView(tv);
        }
        if (withDivider) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv = new TextView(getContext());
            tv.setLayoutParams(p);
            tv.setBackgroundColor(dividerColor);
            root.addView(tv);
        }
        return root;
    }

    /**
     * Badge for a text from getBadges. Rent items get a small outline, red for new listings and
     * orange otherwise; other items get a filled style per text, a hot icon for the hot-sale
     * badge, and an orange outline for any other text.
     */
    public TextView createBadge(String text){
        TextView badge = new TextView(getContext());

        badge.setTextSize(12);
        badge.setText(text);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        if (item instanceof RentItem) {
            // Rent badges use half the padding of other badges: 2dp and 4dp instead of 4dp and
            // 8dp.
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
            // Transparent fill with a 4px stroke in the text color.
            drawable.setColor(0);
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

    /**
     * Label whose text turns #FE9100 while pressed and uses normalColor otherwise, on a bordered
     * drawable; addKeywordTags builds each tag with it.
     */
    public TextView createTintedLabel(String text, int normalColor) {
        int vPad = dpToPx(4), hPad = vPad << 1;
        Context context = getContext();
        TextView textView = new TextView(context);
        textView.setTextSize(12);
        textView.setText(text);
        textView.setPadding(hPad, vPad, hPad, vPad);
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}};
        int[] colors = new int[]{Color.parseColor("#FE9100"), normalColor};
        textView.setTextColor(new ColorStateList(states, colors));
        Drawable bg = getResources().getDrawable(R.drawable.textview_border_rect);
        ViewUtils.setBackgroundDrawable(textView, bg);
        return textView;
    }

    /**
     * Icon for each of the five category titles that buildNearbyInfo produces; any other title
     * gets null and its row shows without an icon.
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
     * A null item, a null coordinate, or both coordinates at 0 count as no location: (0, 0) gives
     * false while (25.0, 0) gives true.
     */
    public boolean hasLocation(){
        if (item == null) {
            return false;
        }
        Double lat = item.getLat(), lng = item.getLng();
        return lat != null && lng != null && (lat != 0 || lng != 0);
    }

    /**
     * True when the item's objind is "S" in either case; item must be set.
     */
    public final boolean isSale() {
        return "S".equalsIgnoreCase(item.getObjind());
    }

    /**
     * A land sale is a sale item whose usecode is 5; a null usecode gives false.
     */
    public final boolean isLandSale() {
        Integer useCode = item.getUsecode();
        return isSale() && useCode != null && useCode == 5;
    }

    /**
     * Builds category-title-to-text rows in fixed order: transport, schools, markets, parks, then
     * other functions. Transport and other functions join several fields with "、", so transport
     * "A" and nearMrt "B" give "A、B". Empty fields are skipped and a category with nothing left is
     * left out.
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
            infoMap.put("交通設施", StringUtils.join(tmp, "、"));
            // tmp is cleared so the other-functions group below starts empty.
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

        // An item with no nearby data gives an empty map, which setupMisc and addSummarySection
        // check before adding their parts.
        return infoMap;
    }

    /**
     * Light grey filled shape with a 135px corner radius; setupMoreInfo uses it behind its toggle
     * button.
     */
    public Drawable createGreyPill(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#F2F2F2"));
        drawable.setStroke(6, Color.parseColor("#F2F2F2"));
        drawable.setCornerRadius(135);
        return drawable;
    }

    /**
     * Pale orange version of the same shape, used behind the expand button of
     * createCollapsibleHtml.
     */
    public Drawable createOrangePill(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#FFF5EC"));
        drawable.setStroke(6, Color.parseColor("#FFF5EC"));
        drawable.setCornerRadius(135);
        return drawable;
    }

    /**
     * Left-to-right white to pale orange gradient with 5dp corners, used behind the loan estimate
     * row.
     */
    public Drawable createGradientBackground(){
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ Color.parseColor("#FFFFFF"), Color.parseColor("#FFF6E6") }
        );
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(5));
        return drawable;
    }

    /**
     * Base text style for HtmlTextBuilder spans: #333333, the given size, regular weight.
     */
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
     * Forwards a filter to the nearby card list; does nothing before setupRecommendList has built
     * it.
     */
    public void updateRecomFilter(String filter) {
        if (primaryPanel == null){
            return;
        }
        primaryPanel.applyFilter(filter);
    }

    /**
     * Detaches the recommendation sections and the rent notice built earlier.
     */
    public void refreshPanels(){
        removeExtraViews();
        removeInfoView();
    }

    /**
     * Transparent shape with a 3px pink outline, used behind the rent notice title.
     */
    public Drawable createPinkOutline(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(3, Color.parseColor("#FF75B8"));
        drawable.setCornerRadius(135);
        return drawable;
    }

    /**
     * Sends the guest's contact data to the host with keys name, sex, email (always empty) and
     * tel; does nothing when no callback is set. QuestionDialog calls it for guests before posting
     * the question.
     */
    public void submitContactForm(String name, String gender, String phone){
        if (this.callback == null){
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("sex", gender);
        map.put("email", "");
        map.put("tel", phone);
        callback.onAdvanceSubmitted(map);
    }

    /**
     * Stores the data in fields and builds every section in page order. setHandle must have run,
     * since callback and listener are used during the build, and this view must already sit under
     * two parents, since the action and recommendation sections go into a container found through
     * getParent().getParent().
     */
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
        // nearbyItems and otherItems both become null when nearList is null, which is why
        // setupRcmd can read nearList's title when nearby items exist.
        this.nearbyItems = nearList == null ? null : nearList.getList();
        this.otherItems = nearList == null ? null : nearList.getOtherList();
        this.communityInfo = communityInfo;
        this.environmentInfo = environmentInfo;
        this.customEnvironmentInfo = customEnvironmentInfo;
        this.realPrice = realPrice;
        this.useCardLayout = useCardLayout;
        this.isEnvironmentShown = isEnvironmentShown;
        // Computed after item is set, since isLandSale reads it.
        landSale = isLandSale();
        this.questionListener = itemListener;
        this.itemListener = itemListener;

        // 20dp side margin; at density 3 that is 60px on each side.
        int pad = sideMargin = dpToPx(20);
        // One params object is shared by every section layout below, so a change to it would shift
        // all of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = pad;
        params.rightMargin = pad;
        LinearLayout layout;

        // Header area
        layout = new LinearLayout(getContext());
        // Header section: title, address and price, the column summary for rent items, and the
        // favor index.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        addView(layout);
        setupTopPanel(layout);
        // Only rent items get the three-column layout, size and type summary.
        if (item instanceof RentItem) {
            setupColumns(layout);
        }
        setupFavIdx(layout);

        // Middle area
        setupMiddlePanel(layout);

        if (item instanceof RentItem) {
            // Rent rules and landlord offers each get a separator and their own section only when
            // their map has entries.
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

        // Dereferences callback, so setHandle must come before bindDetail.
        callback.getMember();
        List<String> questions = entity.getQuestion();

        // Questions need both the listener's permission and a non-empty list; itemListener must be
        // non-null.
        boolean shouldShowQuestion =
                itemListener.isQuestionEnabled() && questions != null && !questions.isEmpty();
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
        // Feature section, always added after a separator.
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);

        // Kept for getmItemSpecialTagTitile so the host can reach this heading.
        specialTagTitle = addTitle("特色資訊", layout);

        // Land sales show their suitable uses, plus a question link when questions are enabled and
        // the land question has text for it.
        if (landSale){
            // Item-special-landfor
            layout.addView(createSectionHeader("適合用途", item.getLandSuitableUses()));
            if (questionListener.isQuestionEnabled()){
                Item.LandQuestion question = item.getLandQuestion();
                if (question != null) {
                    String questionText = question.getSuitableUses();
                    if (!StringUtils.isEmpty(questionText)) {
                        layout.addView(createQuestionLink(questionText, questionText, "特色資訊", "適合用途"));
                    }
                }
            }
        }

        // Keyword tags are added for sale items only; the list is dereferenced here, so it must
        // not be null for sale items.
        if (entity instanceof SellItem && !entity.getKeywordTagList().isEmpty()){
            addKeywordTags(layout, useCardLayout);
        }

        // Item-description
        layout = new LinearLayout(getContext());
        // The description section has no separator of its own and follows the feature section
        // directly.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);
        setupDesc(layout);

        // Location section, stored in miscLayout and filled only when the item has coordinates.
        setupSep(this);
        layout = new LinearLayout(getContext());
        miscLayout = layout;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        addView(layout);

        // Without coordinates neither the nearby text nor the map is built and mapLayout is
        // cleared, so getmItemMapView returns null.
        if (hasLocation()) {
            // Item-location
            setupMisc(layout);

            // Map
            setupMapView(this, false);
        }
        else{
            mapLayout = null;
        }

        // Community-info
        setupCommunityinfo(this);

        // No-community-realprice-info
        setupNonCommunityRealpriceInfo(this);

        // Item-func
        ViewGroup wrapper = (ViewGroup) getParent().getParent();
        // The action area and both recommendation lists go into the parent of the R.id.recomWrap
        // view found in the grandparent, not into this view.
        setupFunc((LinearLayout) wrapper.findViewById(R.id.recomWrap).getParent());
        LinearLayout outertable = (LinearLayout) wrapper.findViewById(R.id.recomWrap).getParent();

        // Item-nearitems
        if (nearbyItems != null && nearbyItems.size() > 0){
            // Nearby list section, only when nearby items exist.
            setupSep(outertable);
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            outertable.addView(layout);
            setupRcmd(layout);
        }

        // Other-items section, only when there are other items.
        if (otherItems != null && otherItems.size() > 0){
            setupSep(outertable);
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            outertable.addView(layout);
            setupOtherRcmd(layout);
        }

        // Rent items end with the grey rent notice banner.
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
        // Returns the location section layout from bindDetail; this and the getters below return
        // whatever the setup methods stored, or null for sections that were not built.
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

    /**
     * Section heading at 19sp through addTextRow.
     */
    public final TextView addTitle(String title, LinearLayout layout) {
        return addTextRow(title, layout, true);
    }

    /**
     * Adds a card list for items, which must be the nearbyItems or otherItems field itself since
     * both are matched by reference. Item clicks, actions and favorites go to callback; plain card
     * clicks are only logged.
     */
    public void setupRecommendList(ViewGroup group, List<Item> items) {
        // Clicks on the "other" list are tagged with their own source label
        String source = items == otherItems ? AnalyticsEvents.SOURCE_OTHER_RECOMMEND : null;
        // Adapter between the card list and the host; data() hands back the captured list each
        // time it is called.
        ItemCardListView.Callback listCallback = new ItemCardListView.Callback() {
            @Override
            public void onFavoriteClick(Item item, Button button, View view) {
                ItemDetailView.this.callback.bindBookButton(item, button, view);
            }

            @Override
            public void onCardClick(Item item) {
                ItemDetailView.this.logger.debug(String.format("==>onCard: %s", "do nothing"));
            }

            @Override
            public List<Item> data() {
                return items;
            }

            @Override
            public void onItemClick(Item item, View view, int position) {
                ItemDetailView.this.callback.onRcmd(view, item, position, source);
            }

            @Override
            public void onItemAction(Item item, int position) {
                // The card's action button: the host shows the advance form or the phone.
                ItemDetailView.this.callback.onItemAction(item, position, source);
            }

            @Override
            public void onExtraView(View view) {}
        };
        this.logger.debug("setupList callback");
        ItemCardListView panel;
        // The nearby panel's fourth argument is true only when there are no other items, while the
        // other-items panel always gets true, true; each panel is kept in primaryPanel or
        // otherPanel.
        if (items == nearbyItems) {
            panel = new ItemCardListView(getContext(), listCallback, RecommendListBaseActivity.RecomType.itemDetailRecom,
                    otherItems == null || otherItems.isEmpty(), false);
            primaryPanel = panel;
        } else {
            panel = new ItemCardListView(getContext(), listCallback, RecommendListBaseActivity.RecomType.itemDetailRecom, true, true);
            otherPanel = panel;
        }
        panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        group.addView(panel);
        // load runs after the panel has been attached to the group.
        panel.load();
    }

    /**
     * Sub-heading at 17sp through addTextRow.
     */
    public final TextView addPlainTitle(String title, LinearLayout layout) {
        return addTextRow(title, layout, false);
    }

    /**
     * Adds a 220dp map centered on the item and stores its layout in mapLayout. The full version
     * has 20dp padding, transport markers, a tap through to onMapClick and the summary below; the
     * compact version for the detail dialog has none of these. Callers check hasLocation first,
     * since getCenter unboxes both coordinates.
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
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220));
        LinearLayout mapRow = new LinearLayout(getContext());
        mapRow.setOrientation(LinearLayout.HORIZONTAL);
        mapRow.setLayoutParams(mapParams);
        layout.addView(mapRow);
        // The compact map shows no markers
        List<StoreMapView.MapPoint> markers = compact ? null : getTransportPois();
        // StoreMapView asks this source for the saved state, center, markers and tap handling.
        View mapView = new StoreMapView(getContext(), new StoreMapView.MapDataSource() {
            @Override
            public Bundle getSavedState() {
                return ItemDetailView.this.savedState;
            }

            @Override
            public LatLng getCenter() {
                return new LatLng(ItemDetailView.this.item.getLat(), ItemDetailView.this.item.getLng());
            }

            @Override
            public void onLocationPicked(View view, double lat, double lng) {
                // Taps on the compact map are ignored.
                if (!compact) {
                    ItemDetailCallback detailCallback = ItemDetailView.this.callback;
                    if (detailCallback != null) {
                        detailCallback.onMapClick(view);
                    }
                }
            }

            @Override
            public List<StoreMapView.MapPoint> getMarkers() {
                return markers;
            }
        });
        mapView.setLayoutParams(mapParams);
        mapRow.addView(mapView);
        // The road and summary rows follow the full map only when environment data exists.
        if (!compact && environmentInfo != null) {
            addSummarySection(layout, topMargin);
        }
    }

    /**
     * Adds the item name title with no icon, so no indent is applied.
     */
    public final void appendEmptyRow(LinearLayout.LayoutParams params, LinearLayout layout) {
        addTitle(params, layout, null, 0, null);
    }

    /**
     * Under the full map: a road row that opens navigation, one title and content pair per summary
     * entry, and a nearby facilities button. Each part is skipped when its data is missing.
     */
    public final void addSummarySection(LinearLayout container, int topMargin) {
        if (this.environmentInfo == null) return;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = topMargin;
        String road = this.environmentInfo.getItemRoad();
        // The road row exists only for a non-empty road name.
        if (!StringUtils.isEmpty(road)) {

            TextView textView1 = new TextView(this.getContext());
            textView1.setTextColor(Color.parseColor("#333333"));
            //設定路名的 icon
            Drawable bulletinIcon = ContextCompat.getDrawable(this.getContext(), R.drawable.icon_road);
            Drawable bulletinDrawable;
            if (bulletinIcon != null) {
                bulletinDrawable = bulletinIcon.mutate();
                DrawableCompat.setTint(bulletinDrawable, Color.parseColor("#868686"));
                bulletinDrawable = ViewUtils.scaleDrawable(
                        this.getContext(), bulletinDrawable, 14
                );
            } else {
                bulletinDrawable = null;
            }
            textView1.setCompoundDrawables(bulletinDrawable, null, null, null);
            textView1.setCompoundDrawablePadding(this.dpToPx(4.0F));

            // Road name at 14 followed by the underlined route guide text at 12.
            String str = this.getContext().getString(R.string.route_guide);
            StyledText styledText = (new StyledText(this.environmentInfo.getItemRoad() + " ", 14))
                    .add((new StyledText(str, 12))
                            .underline());
            textView1.setText(styledText.toSpanned());
            textView1.setLayoutParams(layoutParams);
            // A tap first tracks the map open with the item's objind, or "R" when it is missing,
            // when the context is an AppBaseActivity, and then opens navigation to the item's
            // coordinates and name.
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getContext() instanceof AppBaseActivity) {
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
        // Summary rows need a list and a non-empty environmentInfo; entries with an empty title or
        // content are skipped.
        if (summaryItems != null && !this.environmentInfo.isEmpty()) {
            for (EnvironmentInfo.SimpleSummaryItem itemSummary : summaryItems) {
                String title = itemSummary.getTitle();
                String content = itemSummary.getContent();
                if (!StringUtils.isEmpty(title) && !StringUtils.isEmpty(content)) {
                    LinearLayout rowLayout = new LinearLayout(this.getContext());
                    rowLayout.setOrientation(1);
                    rowLayout.setLayoutParams(layoutParams);

                    TextView titleView = new TextView(this.getContext());
                    titleView.setTextSize(14.0F);
                    titleView.setTextColor(Color.parseColor("#333333"));
                    // A light grey bar precedes the bold title; the content line below is indented
                    // with spaces and cut to one line with an ellipsis.
                    titleView.setText((new StyledText("｜ "))
                            .setTextColor("#D3D3D3")
                            .bold()
                            .add((new StyledText(title)).bold())
                            .toSpanned());
                    rowLayout.addView(titleView);

                    TextView contentView = new TextView(this.getContext());
                    contentView.setTextSize(13.0F);
                    contentView.setTextColor(Color.parseColor("#666666"));
                    contentView.setText((new StyledText("     "))
                            .bold()
                            .add(new StyledText(content))
                            .toSpanned());
                    contentView.setEllipsize(TextUtils.TruncateAt.END);
                    contentView.setMaxLines(1);
                    rowLayout.addView(contentView);
                    container.addView(rowLayout);
                }
            }
        }
        // The facilities button appears only when buildNearbyInfo has at least one category, and
        // it forwards taps to onMap.
        Map<String, String> nearbyMap = this.buildNearbyInfo();
        if (!nearbyMap.isEmpty()) {
            Button button = new Button(this.getContext());
            button.setText(this.getContext().getString(R.string.nearby_facilities));
            button.setTextColor(Color.parseColor("#FF7D0A"));
            // Unit 2 is sp.
            button.setTextSize(2, 14.0F);
            button.setBackgroundResource(android.R.color.transparent);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // -1 is opaque white as a color int; the button gets a 1dp orange border with 4dp
            // corners.
            gradientDrawable.setColor(-1);
            gradientDrawable.setStroke(this.dpToPx(1.0F), Color.parseColor("#FF7D0A"));
            gradientDrawable.setCornerRadius(this.dpToPx(4.0F));
            button.setBackground(gradientDrawable);
            // layoutParams is the same object the road and summary rows use; setting the top
            // margin again keeps one value for all of them.
            layoutParams.topMargin = topMargin;
            button.setLayoutParams(layoutParams);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ItemDetailView.this.listener != null) {
                        ItemDetailView.this.listener.onMap(v);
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
        // Adds the item name at 19sp bold with unlimited lines and stores it in titleView. With an
        // icon and a positive iconWidth, the first line is indented by the icon's width plus
        // iconWidth dp, and with a frame the icon is then shifted to line up with that first line.
        title.setLayoutParams(params);
        title.setTextSize(19);
        title.setTextColor(Color.parseColor("#333333"));
        title.setText(item.getHname());
        title.setGravity(Gravity.LEFT);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(Integer.MAX_VALUE);
        title.setEllipsize(null);
        parent.addView(title);
        titleView = title;

        // 2) 不需要縮排就結束
        if (icon == null || iconWidth <= 0) return;
        // Runs once the icon has a width, since the indent depends on it.
        Runnable preLayout = new Runnable() {
            @Override
            public void run() {
                // Example: a 150px badge list and iconWidth 6 at density 3 give 150 + 18 = 168px
                // of first-line indent.
                int indent = icon.getWidth() + dpToPx(iconWidth);
                if (indent <= 0 || titleView == null) return;
                CharSequence cs = titleView.getText();
                if (cs == null) return;
                // 3) 縮排：僅首行縮排，讓出圖示的位置
                SpannableStringBuilder sp = (cs instanceof SpannableStringBuilder) ? (SpannableStringBuilder) cs
                        : new SpannableStringBuilder(cs);
                // LeadingMarginSpan.Standard(indent, 0) indents only the first line; wrapped lines
                // start at the left edge under the icon.
                sp.setSpan(new LeadingMarginSpan.Standard(indent, 0), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(sp);

                // 4) 對齊（等 titleView 完成 layout 後才能量）
                if (frame != null && icon != null) {
                    // The line position can only be read after the indented text is laid out, so
                    // this waits for the next layout pass and removes itself there.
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
        // If the icon already has a width the indent is applied at once; otherwise the runnable
        // waits for the icon's first layout pass.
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
        // Nothing is added for a null or empty tag list.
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
        // Holds the header and the hint; the tag rows themselves are added to container after it.
        LinearLayout tagWrapLayout = new LinearLayout(this.getContext());
        tagWrapLayout.setLayoutParams(wrapLp);
        tagWrapLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(tagWrapLayout);
        // 區塊標題
        LinearLayout highlightHeader = this.createSectionHeader("特色標籤", " ");
        tagWrapLayout.addView(highlightHeader);
        // The hint only shows when the tags are clickable.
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
            highlightHint.setGravity(3);
            highlightHint.setText("點選下列標籤，輕鬆得到符合特色的好物件！");
            tagWrapLayout.addView(highlightHint);
        }
        // 每行為一個水平 LinearLayout（放不下則換行）
        LinearLayout row = null;
        LinearLayout.LayoutParams rowLp = null;
        // 計算整個容器的實測寬
        measure(0, 0);
        // measure(0, 0) measures with unspecified sizes, and the resulting width of this whole
        // view becomes the row limit.
        int maxWidth = getMeasuredWidth();
        int rowWidth = 0;
        // TextView 的水平間距(左邊)
        int tagSpace8 = dpToPx(6.0F);
        // Greedy row wrapping in which k only advances once a tag is placed. With a 1000px limit
        // and tags 400, 400 and 300 wide, the first two share a row (800); the third raises it to
        // 1100, is removed, and on the next pass starts a new row. Left margins are not counted in
        // the row width.
        for (int k = 0; k < tagList.size(); ) {
            Map<String, String> tag = tagList.get(k);
            LinearLayout.LayoutParams tagTvLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // 第一個特色項目，或目前這行已放不下，則建構新行
            if (k == 0 || rowWidth > maxWidth) {
                // Starting a new row reduces the previous row's bottom margin to 6dp; the last row
                // keeps 8dp.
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

            // Text comes from the tag map's "keyword" entry; the label is single-line and
            // ellipsized.
            TextView tagTv = this.createTintedLabel(tag.get("keyword"), Color.parseColor("#673B16"));
            tagTv.setEllipsize(TextUtils.TruncateAt.END);
            tagTv.setSingleLine(true);
            tagTv.setLayoutParams(tagTvLp);
            tagTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps reach onFilter with the whole tag map only when tags are clickable and
                    // listener is set.
                    if (ItemDetailView.this.listener != null && !isShow) {
                        ItemDetailView.this.listener.onFilter(view, tag);
                    }
                }
            });
            row.addView(tagTv);
            tagTv.measure(0, 0);
            int itemW = tagTv.getMeasuredWidth();
            // A tag wider than the limit on an empty row is kept anyway; the row width then
            // exceeds the limit, so the next tag starts a new row.
            if (rowWidth == 0 && itemW > maxWidth) {
                // 單一標籤比整行還寬時仍放入，下一個標籤換行
                rowWidth += itemW;
                ++k;
            } else {
                rowWidth += itemW;
                // On overflow the tag is taken out and k stays, so the same tag is added again on
                // a new row.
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
        // Walks up the parents to the nearest ScrollView; without one nothing is registered.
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

        // The old listener is removed first so at most one is active.
        detachScrollListener(); // 先卸掉舊的，避免重複註冊

        // From API 23 the ScrollView's own scroll change listener is set, replacing any other
        // listener of that kind on it; older versions add one to the view tree observer. Either
        // way any scroll closes the open bubbles.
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
        // Shows the nearby details in a dialog: a title with a close icon, a compact map when the
        // item has coordinates, one row per map entry and a disclaimer.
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

        if (this.hasLocation()) {
            // 特色項目
            View savedFooter = this.mapLayout;
            // setupMapView overwrites mapLayout with the dialog's map, so the page map is saved
            // before and put back after.
            this.setupMapView(contentLayout, true);
            this.mapLayout = savedFooter;
        }
        // One bold key with its optional icon and a value line below, per entry.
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
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
            }
        });
        // The close icon and a touch outside both dismiss the dialog.
        detailDialog.setContentView(root);

        if (detailDialog.getWindow() != null) {
            // 對話框寬度 = 螢幕寬 - 左右各 20dp
            int width = getContext().getResources().getDisplayMetrics().widthPixels - margin * 2;
            // Dialog width is the screen width minus 40dp: 1080 - 120 = 960px at density 3, and
            // the root's 20dp side padding narrows the content to 840px.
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
     * Markers for the full map from the transport block of environmentInfo, each with its
     * coordinates and number. Null is returned instead of an empty list when there is no data or
     * no point.
     */
    public final List<StoreMapView.MapPoint> getTransportPois() {
        if (environmentInfo == null) {
            return null;
        }
        EnvironmentInfo.PoiCategoryBlock transport = environmentInfo.getTransport();
        if (transport == null || transport.getPoiList() == null) {
            return null;
        }

        List<StoreMapView.MapPoint> points = new ArrayList<>();

        for (EnvironmentInfo.PoiCategoryGroup group : transport.getPoiList()) {
            // Groups without a list are skipped.
            if (group.getList() == null) continue;

            for (EnvironmentInfo.PoiItem poi : group.getList()) {
                points.add(new StoreMapView.MapPoint(
                        poi.getLat(),
                        poi.getLng(),
                        poi.getNumber()
                ));
            }
        }

        return points.isEmpty() ? null : points;
    }

    /**
     * Badge texts in fixed order: new listing, price drop, hot sale; empty when none apply.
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

    /**
     * Detaches the nearby and other-items sections from their parents and clears the fields, so a
     * second call does nothing.
     */
    public void removeExtraViews() {
        // 清除舊的 bodyLayout
        if (bodyLayout != null) {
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

    /**
     * Size and parking rows for setupMoreInfo. Sale items list building registration (not for
     * land), main, attached, shared and land sizes; rent items list deposit, included items and
     * size; both list the parking description. Empty values are left out and insertion order is
     * kept.
     */
    public Map<String, String> getSizeDetails() {
        Map<String, String> sizeMap = new LinkedHashMap<String, String>();
        if (item instanceof SellItem) {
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

    /**
     * Detaches the rent notice banner from its parent; does nothing when no banner was built.
     */
    public void removeInfoView() {
        if (basicInfoLayout == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) basicInfoLayout.getParent();
        parent.removeView(basicInfoLayout);
    }

    /**
     * Equipment and furniture rows for rent items; empty for any other item.
     */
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
        // 19sp for headings and 17sp otherwise, single line with an ellipsis and an 8dp bottom
        // margin.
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


    /**
     * Data for one slide of the community banner: a count and how to show it.
     */
    public class CommunityBanner {
        public int count;
        public Type type;
        public CommunityRankType rankInfo;
        /**
         * Rank slides carry rankInfo for their icon and text.
         */
        public CommunityBanner(int count, CommunityRankType rankInfo) {
            this.count = count;
            this.type = Type.rank;
            this.rankInfo = rankInfo;
        }
        /**
         * Browse and price-drop slides leave rankInfo null; bindData reads it only for the rank
         * type.
         */
        public CommunityBanner(int count, Type type) {
            this.count = count;
            this.type = type;
        }
    }
    /**
     * Banner slide kinds with their icons; the rank icon is taken from rankInfo instead of
     * imgResId.
     */
    public enum Type {
        browse(R.drawable.ic_detail_browsers),
        rank(R.drawable.ic_rank),
        priceDown(R.drawable.ic_detail_pricedrop);
        int imgResId;
        Type(int imgResId) {
            this.imgResId = imgResId;
        }
        public static Type[] allTypes() {
            return new Type[] {
                    browse,
                    rank,
                    priceDown
            };
        }
    }

    /**
     * Rent rule rows in fixed order, skipping empty values; several labels end in a space, which
     * shows as part of the row title.
     */
    public Map<String, String> getRentDetails() {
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
     * Walks up to the nearest ScrollView and removes whichever scroll listener this view
     * registered on it.
     */
    public void detachScrollListener() {
        // find the enclosing ScrollView
        ViewParent parent = getParent();
        ScrollView main = null;
        while(parent != null) {
            if (parent instanceof ScrollView) {
                main = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }
        if (main != null) {
            // Removal uses the API 23 listener when one is stored; the view tree listener is
            // handled when there is none.
            if (Build.VERSION.SDK_INT >= 23 && scrollListener != null) {
                main.setOnScrollChangeListener(null);
                scrollListener = null;
            } else if (scrollChangedListener != null) {
                main.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                scrollChangedListener = null;
            }
        }
    }

    /**
     * Restores the follow label's state colors, #FF82AB when pressed or selected and #007ACF
     * otherwise, and releases the icon's pressed state, undoing highlightFirst.
     */
    public void applyFavoriteTint() {
        if (favoriteText != null && detailImage != null) {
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

    /**
     * Closes whichever info bubble is showing, clears its field and removes the scroll listener
     * that was watching for it.
     */
    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;

            detachScrollListener();
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;

            detachScrollListener();
        }
    }

    /**
     * Rounds to the nearest pixel: 8dp at density 2.625 gives (int)(21.0 + 0.5) = 21px.
     */
    public int dpToPx(float dp) {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets listener and callback to the same host object; must run before bindDetail.
     */
    public void setHandle(ItemDetailCallback listener) {
        this.listener = listener;
        this.callback = listener;
    }

    /**
     * Three-column summary between two dividers: layout, size, and either type (rent) or age.
     * Empty values show as "-".
     */
    public void setupColumns(ViewGroup container) {
        // 8dp shifted left once: 16dp of margin and padding.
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

        // Weights 0.34, 0.33 and 0.33 give three nearly equal columns.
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
        // When the size including parking is present it replaces the plain size and the title gets
        // the parking suffix.
        if (!StringUtils.isEmpty(item.getTotalSizeAndParking())) {
            title = String.format("%s(含車位)", title);
            balconyOrUsecode = item.getTotalSizeAndParking();
        }
        balconyOrUsecode = StringUtils.isEmpty(balconyOrUsecode) ? "-" : balconyOrUsecode;
        float size = 0.33f;
        note = null;
        // Sale items add a note line from the size-with-parking detail.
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

        // Third column: property type for rent items, age otherwise.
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

    /**
     * Right part of the rent price row, weighted 0.45 beside setupPriceRent's 0.55, showing the
     * unit price; the label is hidden when the unit price is empty.
     */
    public void setupCommunityRent(ViewGroup root) {
        int gap = dpToPx(4f);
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
            label.setVisibility(View.GONE);
        }

    }
    /**
     * Builds the community block: header with an optional disclaimer bubble, cover image, year,
     * household, share and price figures, a nearby place line, market banner, room cards and the
     * community real price table. Nothing is added without a community title; samples and their
     * market must be non-null when it runs.
     */
    public void setupCommunityinfo(ViewGroup bodyLayout) {
        if (communityInfo == null || communityInfo.getCommunity() == null || StringUtils.isEmpty(communityInfo.getCommunity().getTitle())) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated by layout id; the views below are looked up by their ids.
        View townView = LayoutInflater.from(getContext()).inflate(2131558610, null);
        ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dpToPx(16f), 0, 0);
        townView.setLayoutParams(p);
        bodyLayout.addView(townView);

        // Kept for getmItemCommunityinfoBlock.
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
        // The question icon and its bubble exist only when the title is 鄰近社區; the bubble states
        // that the community match is estimated.
        boolean showBadgeQuestion = "鄰近社區".equals(title);
        text2.setVisibility(showBadgeQuestion ? View.VISIBLE : View.GONE);
        if (showBadgeQuestion) {
            BubbleLayout bubble = (BubbleLayout) inflater.inflate(2131558656, null);
            TextView bubbleText = bubble.findViewById(R.id.txt_prompt);
            bubbleText.setText(Html.fromHtml("顯示之鄰近社區名稱，為程式比<br>對推估的社區資訊(名稱)，可能<br>會與實際上物件所屬社區資訊<br>(名稱)不一致，請斟酌參考及自<br>行確認。"));

            PopupWindow popupWindow = BubblePopupHelper.create(getContext(), bubble);
            text2.setOnClickListener(v -> {
                // getCount gives the height available for the bubble.
                int available = listener.getCount();
                int[] location = new int[2];
                // 获取自身显示坐标
                v.getLocationInWindow(location);
                int xPos = location[0];
                int yPos = location[1];

                bubble.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int popHeight = bubble.getMeasuredHeight();
                // show above the anchor when there is no room below it
                boolean isTop = popHeight + yPos > available;
                // Shown above the icon when it would run past the available height. With 2000
                // available, the icon at y 1800 and a 300px bubble, 2100 > 2000, so it opens
                // upward at 1800 - 300 = 1500.
                bubble.setArrowDirection(isTop ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                int popY = isTop ? yPos - popHeight : v.getHeight() + yPos;

                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, xPos, popY);
            });
        }
        text3.setText(community.getName());

        // Cover and background both open the community, reporting its detail url, the item's
        // zipcode and the community name.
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
        Drawable locationImg = ContextCompat.getDrawable(getContext(), 2131231235);
        if (locationImg != null) {
            locationImg = locationImg.mutate();
            DrawableCompat.setTint(locationImg, Color.parseColor("#868686"));
            ic_location.setImageDrawable(locationImg);
        }
        String pic = community.getImage();
        noPhotoText.setVisibility(View.GONE);
        // A missing cover or the default background path shows a local placeholder with the
        // community name written over it.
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
        // Examples: age 12.5 gives 125 % 10 = 5 and shows "12.5"; age 12.0 gives 0 and
        // DecimalFormat("#") shows "12".
        String s = String.valueOf(hasFraction ? f : new DecimalFormat("#").format(f));
        textYears.setText(buildPlainSpanned(s, "年"));

        textHouseholds.setText(buildPlainSpanned(String.valueOf(households), "戶"));
        textShare.setText(buildPlainSpanned(String.valueOf(share), "％"));
        textPrice.setText(buildSpanned(totalPrice, "萬起", true));
        // Each figure's block is hidden when its value is zero or empty.
        blockYears.setVisibility(f > 0 ? View.VISIBLE : View.GONE);
        blockHouseholds.setVisibility(StringUtils.isNotEmpty(households) ? View.VISIBLE : View.GONE);
        blockShare.setVisibility(share > 0 ? View.VISIBLE : View.GONE);
        blockPrice.setVisibility(StringUtils.isNotEmpty(totalPrice) ? View.VISIBLE : View.GONE);

        // Expert and plan badges show only when the community flags them.
        int m = community.isExpert() ? View.VISIBLE : View.GONE;
        badgeRight.setVisibility(m);
        // 平面
        m = community.isPlanImage() ? View.VISIBLE : View.GONE;
        badgePlan.setVisibility(m);

        String alikeDesc = community.getNearPoiName();
        int alikeDistance = community.getNearPoiDistance();
        // hide close,nearby string.
        textNearPoi.setVisibility(View.GONE);
        // Both place lines start hidden; only textNearPoi2 is shown again below.
        textNearPoi2.setVisibility(View.GONE);
        // Example: place "P" at 300 meters reads 近 P 300 公尺 with the name and distance bold; a
        // place marked planned or under construction, or a distance of 0, shows only 近 and the
        // name in regular weight.
        if (StringUtils.isNotEmpty(alikeDesc)) {
            HtmlTextBuilder b = newTextStyle("近", 13);

            // the distance is shown only for places that are neither planned nor under construction
            boolean showDistance = alikeDistance > 0 &&
                    alikeDesc.indexOf("規劃中") == -1 &&
                    alikeDesc.indexOf("施工中") == -1;
            if (showDistance) {
                b.append(newBoldTextStyle(alikeDesc, 13));
            } else {
                b.append(newTextStyle(alikeDesc, 13));
            }

            if (showDistance) {
                b.append(newBoldTextStyle(String.valueOf(alikeDistance), 15))
                        .append(newTextStyle("公尺", 13));
            }
            Spanned text = b.toSpanned();
            textNearPoi.setText(text);
            textNearPoi2.setText(text);
            textNearPoi2.setVisibility(View.VISIBLE);
        }

        m = community.isExpert() ? View.VISIBLE : View.GONE;
        badgeRight.setVisibility(m);

        // 平面
        m = community.isPlanImage() ? View.VISIBLE : View.GONE;
        badgePlan.setVisibility(m);

        // Sale samples of the community, dereferenced without a null check.
        final ItemCommunityInfo.SellInfo samples = communityInfo.getSamples();
        townView.findViewById(R.id.layTown);
        LinearLayout roomLayout = townView.findViewById(R.id.layTown2);

        // 市況
        int sampleCount = samples.getTotal();
        // With samples the header link reads 共N筆 >, e.g. 共8筆 > for 8; otherwise it reads 鄰近社區推薦 >.
        boolean hasSampleData = sampleCount > 0;
        TextView textSold = townView.findViewById(R.id.textSold); // 「共n筆>」
        RelativeLayout boxMarket = townView.findViewById(R.id.relativeLayout6); // 市況資訊

        // Tapping the block applies the filter conditions for all samples.
        townView.findViewById(R.id.lin_Town_Item_Bg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                listener.applyFilters(samples.getTotalCondition());
            }
        });

        HtmlTextBuilder sampleText = null;
        if (hasSampleData) {
            sampleText = new HtmlTextBuilder("共");
            sampleText.append(new HtmlTextBuilder(String.valueOf(sampleCount)));
            sampleText.append(new HtmlTextBuilder("筆 >"));

        } else {
            sampleText = new HtmlTextBuilder("鄰近社區推薦 >");
        }
        textSold.setText(sampleText.toSpanned());

        {
            ItemCommunityInfo.SellInfo.Market market = samples.getMarket();
            int priceDown = market.getPriceDown();
            int browse = market.getBrowse();
            int rank = market.getRank();
            String rankString = market.getRankType();
            CommunityRankType rankType = CommunityRankType.getByName(rankString);
            boxMarket.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so the box shows for any browse count, any price drop, or
            // a rank that has a known rank type.
            boolean available = browse > 0 || rank > 0 && rankType != null || priceDown > 0;
            boxMarket.setVisibility(available ? View.VISIBLE : View.GONE);
            if (available) {
                BannerViewPager banner = townView.findViewById(R.id.banner);

                // Vertical slides with the indicator hidden (8 is GONE); the lifecycle comes from
                // ViewTreeLifecycleOwner, so this view must be in a tree that has an owner.
                banner.setOrientation(1);
                banner.registerLifecycleObserver(ViewTreeLifecycleOwner.get(this).getLifecycle());
                banner.setAdapter(new CommunityBannerAdapter());
                banner.setIndicatorVisibility(8);

                // Slides in the order rank, browse, price drop, each only when its count is
                // positive.
                List<CommunityBanner> bannerData = new ArrayList<>();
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
                banner.create(bannerData);
            }
        }

        // 區域搜尋該社區
        final List<ItemCommunityInfo.SellInfo.RoomInfo> roomInfos = samples.getRoomList();

        // Room cards show only for a non-empty room list.
        boolean available = roomInfos != null && !roomInfos.isEmpty();
        roomLayout.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) {
            int minWidth = dpToPx(106);
            // 設定項目寬度
            int width = listener.getContentWidth();
            int padding = dpToPx(20);
            int itemMargin = dpToPx(10);

            // Example at density 3 with content width 1080: 1080 - 60 - 2 * 30 = 960, and 960 * 10
            // / 25 = 384 in integer math, above the 318px minimum, so each card is 384px wide. A
            // content width of 720 gives 240 and the cards use -1 instead.
            width = width - padding - (itemMargin << 1);
            width = Math.round(width * 10 / 25);
            // items narrower than the minimum fill the parent instead
            int itemWidth = width > minWidth ? width : -1;

            for (int i = 0; i < roomInfos.size(); i++) {
                final ItemCommunityInfo.SellInfo.RoomInfo room = roomInfos.get(i);
                View roomItem = inflater.inflate(2131558660, null);
                // Each card applies its own room's filter conditions.
                roomItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        listener.applyFilters(room.getCondition());
                    }
                });

                // Cards have 5dp side margins, none on the left of the first card and 20dp on the
                // right of the last.
                p = new LinearLayout.LayoutParams(itemWidth, -1);
                p.leftMargin = p.rightMargin = dpToPx(5f);

                if (i == 0) {
                    p.leftMargin = 0;
                }
                if (i == roomInfos.size() - 1) {
                    p.rightMargin = dpToPx(20);
                }
                roomItem.setLayoutParams(p);
                roomLayout.addView(roomItem);

                TextView roomCount = roomItem.findViewById(R.id.textRoom);
                TextView itemCount = roomItem.findViewById(R.id.textSpace);
                TextView measurement = roomItem.findViewById(R.id.textSize);
                TextView priceRange = roomItem.findViewById(R.id.textSpace2);
                // textRoom
                int value = room.getRoom();
                // Room 0 shows 其他, any other count shows as N房.
                HtmlTextBuilder context = value == 0 ? newBoldTextStyle("其他", 15) : newBoldTextStyle(String.valueOf(value), 15).append(newBoldTextStyle("房", 15));
                roomCount.setText(context.toSpanned()); // TextView room

                // "x筆>", itemCount
                itemCount.setText(newBoldTextStyle(String.valueOf(room.getCount()), 13).append(newTextStyle("筆 >", 11)).toSpanned());

                // 坪數區間
                String msg = String.format("%s～%s", room.getMinSize(), room.getMaxSize());
                // Size and price ranges read as min～max, such as 25～35坪 and 800～1200萬, with the
                // price part in red.
                measurement.setText(newBoldTextStyle(msg, 13).append(newTextStyle("坪", 13)).toSpanned());

                // 價格區間
                msg = String.format("%s～%s", room.getMinPrice(), room.getMaxPrice());
                priceRange.setText(newBoldTextStyle(msg, 15).setColor("#DE2635").append(newTextStyle("萬", 13)).toSpanned());
            }
        }

        // The community table is bound as a rent panel, so it hides when the total is not positive
        // and skips the sale header text.
        bindRealPrice(townView.findViewById(2131363049), communityInfo.getRealprice(), true);

    }

    /**
     * Adds the nearby card list for sale items.
     */
    public void setupCompareStyleResv(ViewGroup parent) {
        setupRecommendList(parent, nearbyItems);
    }

    /** * 特色描述 */
    public void setupDesc(ViewGroup parent) {
        // Builds the description: a header, the remark and other remark as collapsible html with a
        // divider between them, and a fixed notice.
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
        boolean isRemarkEmptyObj = StringUtils.isBlank(item.getRemark());
        // The header is hidden when both remarks are blank.
        boolean isOtherRemarkEmptyObj = StringUtils.isBlank(item.getOtherRemark());
        if (isRemarkEmptyObj && isOtherRemarkEmptyObj) {
            caption.setVisibility(View.GONE);
        }

        //特色的內容
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = g;
        params2.bottomMargin = g*2;
        // The remark view is built even when blank and then hidden.
        RelativeLayout specialContent = createCollapsibleHtml(item.getRemark());
        specialContent.setLayoutParams(params2);
        wrapper.addView(specialContent);
        if (isRemarkEmptyObj) {
            specialContent.setVisibility(View.GONE);
        }

        //分隔線
        if (!isOtherRemarkEmptyObj) {
            // The divider and the other-remark content are only added when the other remark has
            // text.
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
        // Fixed notice added at the end of the section.
        TextView infoTextView = new TextView(getContext());
        infoTextView.setTextColor(Color.parseColor("#929292"));
        infoTextView.setTextSize(11.0f);
        infoTextView.setText("物件資訊內容以登記簿謄本或預售屋買賣契約為準，若有疑問請洽承辦人員。");
        wrapper.addView(infoTextView);

    }

    /** * 購屋熱門指數 */
    public void setupFavIdx(ViewGroup parent) {
        // The favor index view is only added when the item has an exponent map.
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
                // Selection changes go to setViewSelected when a listener is set.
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
        // Builds the action area: a row with chat and booking buttons, then follow, share and
        // report actions; the whole area is hidden when expanded is true.
        final int g = dpToPx(8);
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout funcMasterView = new LinearLayout(getContext());
        funcMasterView.setTag("func");
        funcMasterView.setLayoutParams(params0);
        funcMasterView.setOrientation(LinearLayout.VERTICAL);
        parent.addView(funcMasterView);

        // params0 is the object funcMasterView already holds, so the side and bottom margins set
        // now apply to it as well as to imWrapper.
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
        // Chat shows when the environment view is not shown and the contact allows chat; booking
        // shows for logged-in users. With both visible each gets 7dp on its inner side, 14dp
        // between them.
        params1.weight = 1;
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
        // Chat taps go to onContactClick2.
        chatBtn.setVisibility(isInteractiveBizBroker ? VISIBLE : GONE);
        imWrapper.addView(chatBtn);

        //預約帶看按鈕
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The booking button is inflated from a layout and calls onRefresh when tapped.
        View btnBook = inflater.inflate(R.layout.component_zennotia_book_btn, null);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                0,ViewGroup.LayoutParams.MATCH_PARENT);
        params2.weight = 1.0f;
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
        // The follow action is kept in headerLayout so its icon and label can be found below.
        headerLayout = createActionRow(R.drawable.ic_card_remove,"#FF82AB","追蹤",false,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                formatter.info("trace callback");
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onFav(null);
            }
        });
        trackBtnVer.addView(headerLayout);
        analTracerWrapper.addView(trackBtnVer);

        // 取出追蹤按鈕內的圖示與文字
        for (int i = 0; i < ((ViewGroup)((ViewGroup)headerLayout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
            // Walks the children of the follow row's icon block, as laid out by createActionRow,
            // and keeps the image and the label for the favorite tint methods.
            View v = ((ViewGroup)((ViewGroup)headerLayout.getChildAt(0)).getChildAt(0)).getChildAt(i);
            if(v instanceof ImageView) {
                detailImage = (ImageView) v;
            } else if(v instanceof TextView) {
                favoriteText = (TextView) v;
            }
        }
        // An item already followed starts with a highlighted label and a pressed icon.
        if(item.isFavorite()){
            highlightFirst();
        }
        //分享
        LinearLayout.LayoutParams params38 = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.MATCH_PARENT,0.33f);
        LinearLayout shareBtnVer = new LinearLayout(getContext());
        shareBtnVer.setLayoutParams(params38);
        shareBtnVer.setOrientation(LinearLayout.VERTICAL);
        // Share and report cells have a divider on their left edge; the follow cell does not.
        shareBtnVer.addView(createActionRow(
                R.drawable.ic_card_share,"#5DBBFC","分享",true,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                formatter.info("share callback");
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onShare(null);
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
        funcMasterView.setVisibility(this.expanded ? GONE : VISIBLE);
    }

    /** * 房貸試算 */
    public void setupLinksRow(ViewGroup parent) {
        // Adds the loan estimate row for sale items that have a loan url, unless expanded is set.
        final int g = dpToPx(4);
        final boolean isRealPriceNearby = realPrice != null && realPrice.getShowRealpriceNearby() != null &&
                realPrice.getShowRealpriceNearby().booleanValue();
        if (this.expanded) {
            return;
        }
        if (!(item instanceof SellItem) || StringUtils.isBlank(item.getLoanCalcUrl())) {
            return;
        }
        //房貸試算按鈕區
        LinearLayout linkLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setLayoutParams(params0);
        linkLayout.setGravity(Gravity.CENTER_VERTICAL);
        // 8dp left and right, 2dp top and bottom.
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
                .setTextColor("#D25218")
                .bold();
        // 有月付金額時才顯示月付
        final String loanPrice = item.getLoanPrice();
        // With a monthly amount the text becomes 房貸試算 月付 X元 followed by a space, e.g. 月付 25000元.
        if (!StringUtils.isBlank(loanPrice)) {
            loanCalcText.add(new StyledText("\u0020"))// space
                    .add(new StyledText(String.format("月付 %s元", loanPrice)).setTextColor("#D25218").bold()
                    .add(new StyledText("\u0020"))); // space
        }
        loanCalcBtn.setText(loanCalcText.toSpanned());
        // Tapping the row passes the loan url to onTag.
        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailCallback l = listener;
                if (null == l) {return;}
                l.onTag(v, item.getLoanCalcUrl());
            }
        });

        ViewUtils.setBackgroundDrawable(linkLayout,createGradientBackground());
        linkLayout.addView(loanCalcBtn);

        //「房貸試算」右上的「i」圖示
        ImageView infoIcon = new ImageView(getContext());
        // The info icon is as wide and tall as the text size in pixels.
        int infoIconSize = (int) loanCalcBtn.getTextSize();
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(infoIconSize, infoIconSize);
        infoIcon.setLayoutParams(params2);
        infoIcon.setImageResource(R.drawable.shops_note);
        infoIcon.setPadding(g/2, 0, 0, 0);
        infoIcon.setClickable(true);
        infoIcon.setFocusable(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The bubble and its popup are created once here and reused for every tap.
        BubbleLayout bubble = (BubbleLayout) inflater.inflate(R.layout.bubble_view, null);
        ((TextView)bubble.findViewById(R.id.textBubble)).setText("顯示金額為30年貸款年限且\n無寬限期月付參考");
        PopupWindow infoBubble = BubblePopupHelper.create(getContext(),bubble);
        // When the bubble closes, popup is cleared and the scroll listener removed.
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
                int[] loc = new int[2];
                v.getLocationInWindow(loc);
                bubble.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                View rootView = v.getRootView();
                ItemDetailCallback l = listener;
                // Window height and width come from the host when listener is set, else from the
                // root view.
                int rootViewHeight = null != l ? l.getCount() : rootView.getHeight();
                // 下方放不下時改往上顯示
                boolean showUp = rootViewHeight < loc[1] + bubble.getMeasuredHeight();
                bubble.setArrowDirection(showUp ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                int bubbleWidth = bubble.getMeasuredWidth();
                int arrowTipX = loc[0] + v.getWidth() / 2;
                int rootViewWidth = null != l ? l.getContentWidth() : rootView.getWidth();
                // Centers the bubble on the icon while keeping it inside the width. Example: an
                // icon at x 900 and 48px wide puts the tip at 924; a 600px bubble in 1080 starts
                // at min(480, 624) = 480, and the arrow sits at 924 - 480 minus half its width.
                int bubbleLeftX = Math.max(0, Math.min(rootViewWidth - bubbleWidth, arrowTipX - bubbleWidth / 2));
                bubble.setArrowPosition(arrowTipX - bubbleLeftX - bubble.getArrowWidth() / 2f);
                // Measured again after the arrow settings; the upward position uses this second
                // height.
                bubble.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // Below the icon unless showUp. Example: an icon at y 1800 with a 200px bubble in
                // a 2000px window gives 2000 < 2000, false, so it opens below.
                infoBubble.showAtLocation(v, Gravity.NO_GRAVITY, bubbleLeftX, showUp ?
                        loc[1] - bubble.getMeasuredHeight() : loc[1] + v.getHeight());
                // Stored so dismissPopup can close it when the page scrolls.
                ItemDetailView.this.popup = infoBubble;
                registerScrollListener();
            }
        });
        linkLayout.addView(infoIcon);
        parent.addView(linkLayout);
    }

    /** * 地圖區 */
    public void setupMap(ViewGroup container) {
        // Full map with markers and the summary section.
        setupMapView(container, false);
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
        // Basic information rows come from InfoSectionBuilder, in the land layout when expanded2
        // is true.
        new InfoSectionBuilder(basicLayout, this.expanded2).buildAll();
    }

    /** * 鄰近生活機能 */
    public void setupMisc(ViewGroup parent) {
        // Adds the nearby heading with a details button, plus the category rows when there is no
        // environmentInfo; with environmentInfo the summary under the map takes their place.
        final int g = dpToPx(8);
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params0.topMargin = g;
        LinearLayout miscLayout = new LinearLayout(getContext());
        miscLayout.setLayoutParams(params0);
        miscLayout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(miscLayout);

        Map<String, String> myEnvironment = buildNearbyInfo();
        // Custom data counts only when one of its values is non-empty.
        boolean hasCustomEnvironment = customEnvironmentInfo != null && customEnvironmentInfo.hasAnyNonEmpty();
        // The heading shows when any source has data, or whenever environmentInfo exists.
        boolean hasNearbyInfo = environmentInfo != null || !myEnvironment.isEmpty() || hasCustomEnvironment;

        if (hasNearbyInfo) {
            Map<String, String> displayData = myEnvironment;
            // Any non-null custom info replaces the built map for the details button, even with
            // all its values empty.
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
            // Kept in nearbyTitleView; the text set first is replaced by the heading text below.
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
                // The details button only appears when there is something to list, and it opens
                // showDetailDialog with that map.
                TextView detailsButton = new TextView(getContext());
                detailsButton.setText(getContext().getString(R.string.btn_detail));
                detailsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                detailsButton.setTextColor(Color.parseColor("#FF7D0A"));

                Drawable arrowDrawable = ViewUtils.scaleDrawable(getContext(),ContextCompat.getDrawable(getContext(), R.drawable.ic_arrowoutward), 12);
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
                // Rows from buildNearbyInfo, one per category with its icon.
                addMapRows(miscLayout, myEnvironment);
            }
        }
    }

    /** * 更多詳細資訊 */
    public void setupMoreInfo(ViewGroup parent) {
        // Adds a button that toggles an expandable list of size details; nothing is added when
        // getSizeDetails is empty.
        Map<String, String> details = getSizeDetails();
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
        // 4dp left and right, 2dp top and bottom.
        newBtn.setPadding(g>>1, g>>2,g>>1,g>>2);
        newBtn.setLayoutParams(params1);
        newBtn.setText("更多詳細資訊");
        newBtn.setTextColor(Color.parseColor("#FE9100"));
        ViewUtils.setBackgroundDrawable(newBtn,createGreyPill());
        parent.addView(newBtn);
        //詳細資訊的內容
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        final ExpandableLinearLayout collapsibleLayout = new ExpandableLinearLayout(getContext());
        collapsibleLayout.setLayoutParams(params2);
        collapsibleLayout.setOrientation(ExpandableLinearLayout.VERTICAL);
        parent.addView(collapsibleLayout);
        //按下更多資訊按鈕
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button me = (Button) v;
                // The label is chosen from the state before toggling: a collapsed list switches
                // the label to 隱藏詳細資訊 and then opens.
                me.setText(collapsibleLayout.isExpanded() ? "更多詳細資訊" : "隱藏詳細資訊");
                collapsibleLayout.toggle();
            }
        });
        //内容新增行
        addPairRows(collapsibleLayout, details);
    }

    /**
     * Other-items section: a heading (別人也在看 when nearList has no title), then a card list for sale
     * items or a horizontal row of product cards otherwise.
     */
    public void setupOtherRcmd(ViewGroup container) {
        int nMargin = 8;
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rootParams.topMargin = dpToPx(nMargin);
        // Stored so removeExtraViews can detach it.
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
        titleTextView.setText((nearList == null || StringUtils.isEmpty(nearList.getOtherListTitle()) ? "別人也在看" : nearList.getOtherListTitle()) + " ");
        bottomLayout.addView(titleTextView);

        if (item instanceof SellItem) {
            setupRecommendList(bottomLayout, otherItems);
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

            // Each card shows type code and size, price and address; a tap reports the item and
            // its index with a null source.
            for (int i = 0; i < otherItems.size(); i++) {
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
                        if (listener == null) return;
                        listener.onRcmd(view, item, index, null);
                    }
                });
            }
        }
        // Hidden when expanded is true.
        bottomLayout.setVisibility(!expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Rent price panel weighted 0.55: the price on grey with its first unit character shrunk, an
     * optional parking line, and for price drops an original price line with strikethrough and an
     * icon.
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
        // Captures the run of non-digit, non-comma characters at the end. For "25,000元/月" the
        // match is "元/月" at index 6, so only 元 is drawn at 60% size.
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
        // The parking line is hidden when its text is empty.
        if (StringUtils.isEmpty(parkingsPriceIncluded)) {
            parkingLayout.setVisibility(View.GONE);
        }

        // The original price line is only added for price drops.
        if (!item.isLowerPrice()) {
            return;
        }

        // original price, struck through
        Spannable maxPriceSpannable = new SpannableString("");
        // The original price is right-aligned in a 10-character field: "1,200元" gets four leading
        // spaces.
        String maxPriceText = String.format("原價：  %1$10s", item.getMaxPrice());
        // The pattern needs one character and then takes the rest, so any non-empty price matches
        // whole and is struck through; an empty one leaves an empty line.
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
     * Sale price row: three equal columns for total price, unit price and total size. Optional
     * lines above and below are matched by 20dp spacers in the other columns so the main values
     * stay level.
     */
    public void setupPriceRow(ViewGroup container) {
        int margin = dpToPx(0);
        int grayColor = Color.parseColor("#646464");
        int redColor = Color.parseColor("#F63757");
        String parkingsPriceIncluded = item.getParkingsPriceIncluded();
        String totalSizeAndParking = item.getTotalSizeAndParking();
        String totalSize;
        if (StringUtils.isEmpty(totalSizeAndParking)) {
            totalSize = item.getTotalSize();
        } else {
            totalSize = totalSizeAndParking;
        }
        String sizeText = StringUtils.isEmpty(totalSize) ? "-" : totalSize;
        StyledText sizeStyledText = new StyledText("總 ").setTextColor("#FF333333").setTextSize(12).setRelative(true, 18);
        // Removes every whitespace and 坪 character: "35.5 坪" becomes "35.5" and shows as 總 35.5 坪.
        String sizeValue = sizeText.replaceAll("[\\s坪]*", "");
        Spanned sizeSpanned = sizeStyledText
                .add(new StyledText(sizeValue).setTextColor("#FF333333").setTextSize(18))
                .add(new StyledText(" 坪").setTextColor("#FF333333").setTextSize(12))
                .toSpanned();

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
        // Spacers are as tall as the minimum height of the note lines.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);

        // spacer rows keep the three columns aligned
        boolean hasMaxPrice = item.isLowerPrice() && !StringUtils.isEmpty(item.getMaxPrice());
        // A note row exists unless there is no parking text, the unit price does not exclude
        // parking, and there is no size with parking. Parking text alone, for example, adds a note
        // under the price and spacers under the unit price and size.
        boolean hasNoteRow = !(StringUtils.isEmpty(parkingsPriceIncluded)
                && (!item.isUnitPriceExcludeGarage() && StringUtils.isEmpty(totalSizeAndParking)));

        // total price column
        LinearLayout priceColumn = new LinearLayout(getContext());
        priceColumn.setLayoutParams(columnParams);
        priceColumn.setOrientation(LinearLayout.VERTICAL);
        priceColumn.setGravity(Gravity.START);
        // The struck-through original price goes above the total price for price drops that have a
        // max price.
        if (item.isLowerPrice() && !StringUtils.isEmpty(item.getMaxPrice())) {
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
        // Strips spaces and 萬 and then adds " 萬": "1,288萬" becomes "1,288 萬". getPrice must not be
        // null.
        String priceFormatted = String.format("%s %s", item.getPrice().replaceAll("[\\s萬]*", ""), "萬");
        String priceText = new SpannableString(priceFormatted).toString();
        priceTextView.setText(new StyledText(priceText).toSpanned());
        priceColumn.addView(priceTextView);
        if (!StringUtils.isEmpty(parkingsPriceIncluded)) {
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
        // Matches the original price line in the first column.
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
        if (StringUtils.isEmpty(item.getUnitPrice())) {
            unitPrice = "--";
        } else {
            // Strips each whitespace, 萬, / and 坪 character: "45.6萬/坪" becomes "45.6".
            unitPrice = item.getUnitPrice().replaceAll("[\\s萬/坪]*", "");
        }
        StyledText unitPriceStyledText = new StyledText(unitPrice).setTextColorRes(redColor).setTextSize(18).setRelative(true, 18);
        // A system-computed unit price gets a trailing space after the unit and an info icon.
        String unitSuffix = new StringBuilder().append(" 萬/坪").append(systemSinglePrice ? " " : "").toString();
        unitPriceTextView.setText(unitPriceStyledText.add(new StyledText(unitSuffix).setTextColorRes(redColor).setTextSize(12)).toSpanned());
        unitPriceLayout.addView(unitPriceTextView);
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
            // Created once per row; when closed it clears popupWindow and removes the scroll
            // listener.
            PopupWindow bubblePopup = BubblePopupHelper.create(getContext(), bubbleLayout);
            bubblePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ItemDetailView.this.popupWindow = null;
                    detachScrollListener();
                }
            });
            infoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // Placement works as for the loan bubble: above when it would pass the window
                    // bottom, centered on the icon and kept inside the width.
                    int windowHeight = listener != null ? listener.getCount() : view.getRootView().getHeight();
                    // show above the icon when the bubble would run past the bottom
                    boolean showAbove = bubbleLayout.getMeasuredHeight() + location[1] > windowHeight;
                    bubbleLayout.setArrowDirection(showAbove ? ArrowDirection.BOTTOM : ArrowDirection.TOP);
                    int bubbleWidth = bubbleLayout.getMeasuredWidth();
                    int anchorCenterX = location[0] + view.getWidth() / 2;
                    int windowWidth = listener != null ? listener.getContentWidth() : view.getRootView().getWidth();
                    int showX = Math.max(0, Math.min(windowWidth - bubbleWidth, anchorCenterX - bubbleWidth / 2));
                    bubbleLayout.setArrowPosition(anchorCenterX - showX - bubbleLayout.getArrowWidth() / 2.0f);
                    bubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int showY;
                    if (showAbove) {
                        showY = location[1] - bubbleLayout.getMeasuredHeight();
                    } else {
                        showY = location[1] + view.getHeight();
                    }
                    bubblePopup.showAtLocation(view, Gravity.NO_GRAVITY, showX, showY);
                    // Stored so dismissPopup can close it on scroll.
                    ItemDetailView.this.popupWindow = bubblePopup;
                    registerScrollListener();
                }
            });
            unitPriceLayout.addView(infoImageView);
        }
        unitPriceColumn.addView(unitPriceLayout);
        // Under the unit price: 扣除車位 when it excludes parking, else a spacer when any column has a
        // note.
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
        // Under the size: 含車位 when a size with parking exists, else a spacer when needed.
        if (!StringUtils.isEmpty(totalSizeAndParking)) {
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
     * Nearby section: a heading from nearList, then a card list for sale items or horizontal
     * product cards otherwise; hidden when expanded is true.
     */
    public void setupRcmd(ViewGroup container) {
        int nMargin = 8;
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearLayoutParams.topMargin = dpToPx(nMargin);
        // Stored so removeExtraViews can detach it.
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
        // nearList is non-null here, since bindDetail only calls this with nearby items, which
        // come from nearList.
        nearbyHouseTextView.setText(nearList.getTitle() + " ");
        bodyLayout.addView(nearbyHouseTextView);

        if(item instanceof SellItem) {
            // For sale items this builds the card list and sets primaryPanel.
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
                // The loop index is copied for the click handler, which reports a null source.
                int finalI = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null) return;
                        listener.onRcmd(view, item, finalI, null);
                    }
                });
            }

            bodyLayout.setVisibility(!expanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Grey-backed rent notice with an outlined pink title and the lease rules text, stored in
     * basicInfoLayout.
     */
    public void setupRentNote(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams bannerParams = new LayoutParams(-1, -2);
        // 8dp shifted left twice: 32dp above the banner.
        bannerParams.topMargin = spacing << 2;

        LinearLayout banner = new LinearLayout(getContext());
        banner.setTag("note");
        banner.setLayoutParams(bannerParams);
        banner.setOrientation(1);
        basicInfoLayout = banner;
        parent.addView(banner);

        LayoutParams titleParams = new LayoutParams(-2, -2);
        // Gravity 1 centers the title horizontally.
        titleParams.gravity = 1;

        TextView titleText = new TextView(getContext());
        titleText.setLayoutParams(titleParams);
        titleText.setTextSize(14.0f);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setGravity(17);
        titleText.setText("出租人及承租人請注意 ");
        titleText.setTextColor(Color.parseColor("#FF75B8"));
        int smallPadding = spacing >> 2;
        titleText.setPadding(spacing, smallPadding, spacing, smallPadding);
        ViewUtils.setBackgroundDrawable(titleText, createPinkOutline());
        banner.addView(titleText);

        LayoutParams noteParams = new LayoutParams(-1, -2);
        noteParams.topMargin = spacing;
        noteParams.bottomMargin = spacing * 2;

        TextView noteText = new TextView(getContext());
        // 32dp left and right, 16dp top and bottom.
        int horizontalPadding = spacing << 2;
        int verticalPadding = spacing << 1;
        noteText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        noteText.setTextColor(Color.parseColor("#FF75B8"));
        noteText.setTextSize(11.0f);
        noteText.setLayoutParams(noteParams);
        noteText.setText("內政部公告之「房屋租賃定型化契約應記載及不得記載事項」於106年1月1日生效，倘租賃房屋作住宅使用，請出、承租雙方使用符合「房屋租賃定型化契約應記載及不得記載事項」之房屋租賃契約，以保障雙方權益。");
        banner.addView(noteText);
    }

    /**
     * Landlord equipment section titled 房東提供; hidden when it has no rows.
     */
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
        // The title set from the item name above is replaced by the section title.
        panelTitle.setText("房東提供");
        container.addView(panelTitle);

        Map<String, String> data = getEquipmentDetails();
        if (!data.isEmpty()) {
            addMapRows(container, data);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Rent rules section titled 租屋守則 with one row per rule.
     */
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
        if (!data.isEmpty()) {
            addMapRows(container, data);
        }
    }

    /**
     * Grey 8dp band with 8dp above and below, 24dp of space in all.
     */
    public void setupSep(ViewGroup parent) {
        int height = dpToPx(8);

        LayoutParams divParams = new LayoutParams(-1, height);
        divParams.topMargin = height;
        divParams.bottomMargin = height;

        View divider = new View(getContext());
        divider.setLayoutParams(divParams);
        divider.setBackgroundColor(Color.parseColor("#F5F5F5"));
        parent.addView(divider);
    }

    /**
     * Header: title (with badges beside it for sale items), address row, rent badges, then the
     * price row with the loan link for sale items or the rent price and unit price otherwise.
     */
    public void setupTopPanel(ViewGroup parent) {
        int spacing = dpToPx(8);

        LayoutParams rowParams = new LayoutParams(-1, -2);
        rowParams.bottomMargin = spacing;

        List<String> badges = getBadges();

        // Rent items get a plain title row; their badges come later, under the address.
        if (item instanceof RentItem) {
            LinearLayout row = new LinearLayout(getContext());
            row.setLayoutParams(rowParams);
            row.setOrientation(0);
            row.setGravity(16);
            parent.addView(row);

            // Width 1 with weight 1 lets the title fill the row.
            LayoutParams secondParams = new LayoutParams(1, -2);
            secondParams.weight = 1;
            appendEmptyRow(secondParams, row);

        } else if (!badges.isEmpty()) {
            // Non-rent items with badges overlay a bottom-start badge list on the title; addTitle
            // indents the title's first line past it.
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
            // 8388691 is bottom and start gravity combined.
            listParams.gravity = 8388691;
            badgeList.setLayoutParams(listParams);

            // Badges after the first are 6dp apart.
            for (int index = 0; index < badges.size(); ++index) {
                LayoutParams badgeParams = new LayoutParams(-2, -2);
                if (index != 0) {
                    badgeParams.leftMargin = dpToPx(6);
                }
                View badge = createBadge(badges.get(index));
                badge.setLayoutParams(badgeParams);
                badgeList.addView(badge);
            }
            frame.addView(badgeList);

            // 6 extra dp of indent beyond the badge list's width.
            addTitle(firstParams, wrapper, badgeList, 6, frame);
        } else {
            // Without badges the title row is built as for rent items.
            LinearLayout row = new LinearLayout(getContext());
            row.setLayoutParams(rowParams);
            row.setOrientation(0);
            row.setGravity(16);
            parent.addView(row);

            LayoutParams secondParams = new LayoutParams(1, -2);
            secondParams.weight = 1;
            appendEmptyRow(secondParams, row);
        }

        // Address row
        parent.addView(createDetailRow("", item.getAddress(), 2131231235,
                Color.parseColor("#868686"), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Address taps go to onMapClick when a listener is set.
                        if (listener == null) return;
                        listener.onMapClick(v);
                    }
                }));

        // Badge row below the address for rent items
        if (item instanceof RentItem && !badges.isEmpty()) {
            // Rent badges sit in their own row below the address.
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
        // Price row 8dp below.
        priceParams.topMargin = spacing;

        LinearLayout priceLayout = new LinearLayout(getContext());
        priceLayout.setLayoutParams(priceParams);
        priceLayout.setOrientation(0);
        parent.addView(priceLayout);

        // Sale items: three-column price row, then a links row for the loan estimate.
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
            // Rent items: price panel and unit price side by side.
            setupPriceRent(priceLayout);
            setupCommunityRent(priceLayout);
        }
    }

    /**
     * One icon row per entry, with the category icon when the key is a known category.
     */
    public void addMapRows(LinearLayout container, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().intern();
            Integer iconRes = getCategoryIconRes(key);
            container.addView(createIconRow(key, entry.getValue(), iconRes, null, null, null));
        }
    }

    /**
     * Dialog rows: a bold key with its icon at scale 30 and the value below in grey; empty values
     * show "--".
     */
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
            keyView.setTypeface(null, 1);
            keyView.setLayoutParams(new LayoutParams(-2, -2));
            keyView.setText(key);
            keyView.setSingleLine(true);

            if (iconRes != null) {
                Drawable icon = ViewUtils.scaleDrawable(getContext(), ContextCompat.getDrawable(getContext(), iconRes), 30);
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
            if (StringUtils.isEmpty(value)) {
                value = "--";
            }
            valueView.setText(value);

            itemLayout.addView(valueView);
            container.addView(itemLayout);
        }
    }

    /**
     * Pairs entries two per dual row. The move-in date entry gets its own full row, and a pending
     * first entry is flushed as a single row before it. Example: A, B, C, D, E give (A, B), (C, D)
     * and (E); A, move-in date, B give A alone, the date alone, and B in a dual row with an empty
     * right half.
     */
    public void addPairRows(LinearLayout container, Map<String, String> map) {
        List<String> pair = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().intern();
            pair.add(key);
            pair.add(entry.getValue());

            // Comparing with == works because intern returns the same instance as the string
            // literal.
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

    /**
     * Marks the follow action as active: pink label and pressed icon.
     */
    public void highlightFirst() {
        TextView tv = this.favoriteText;
        if (tv != null && this.detailImage != null) {
            tv.setTextColor(Color.parseColor("#FF82AB"));
            this.detailImage.setPressed(true);
        }
    }

    /**
     * Shows the nearby real price hint only when its flag is true and there are samples; it then
     * reads 找屋管家 in orange followed by the request text, and a tap calls hideLoading.
     */
    public final void bindRealPriceNearby(ItemDetailRealPrice price, View view) {
        TextView nearbyText = view.findViewById(2131363057);
        Boolean showRealpriceNearby = price.getShowRealpriceNearby();
        nearbyText.setVisibility(showRealpriceNearby != null && showRealpriceNearby.booleanValue() ? View.VISIBLE : View.GONE);
        List<ItemDetailRealPrice.Sample> samples = price.getSamples();
        if (samples != null && !samples.isEmpty()) {
            if (nearbyText.getVisibility() == View.VISIBLE) {
                nearbyText.setText(new HtmlTextBuilder("找屋管家").setColor("#FF7D0A").bold()
                        .append(new HtmlTextBuilder("為您分析此物件鄰近實價交易，立即索取 >")
                                .bold()).toSpanned());
                nearbyText.setOnClickListener(v -> listener.hideLoading());
            }
            return;
        }
        nearbyText.setVisibility(View.GONE);
    }

    // Fills the real price panel: header, "more" link and one block of table rows per sample.
    public final void bindRealPrice(View view, ItemDetailRealPrice data, boolean isRent) {
        Integer total = data.getTotal();
        boolean visible;
        // A rent panel needs a positive total; a sale panel is always shown.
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
        // The header link searches with the url when it is non-empty.
        view.findViewById(2131363062).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(url)) {
                    listener.onKeywordSearch(url);
                }
            }
        });

        TextView moreText = view.findViewById(2131363050);
        TableLayout table = view.findViewById(2131363052);
        // With a url and a total, a sale panel with total 0 or less reads 看更多 >, otherwise 共N筆 >,
        // e.g. 共15筆 >.
        if (StringUtils.isNotEmpty(url) && total != null) {
            int count = total;
            if (!isRent && count <= 0) {
                moreText.setText("看更多 >");
            } else {
                moreText.setText(new StyledText("共")
                        .add(new StyledText(String.valueOf(total.intValue())))
                        .add(new StyledText("筆 >")).toSpanned());
            }
        }

        if (!isRent) {
            TextView titleText = view.findViewById(2131363061);
            // Runs after layout so moreText has its width. Example: content width 1080, paddings
            // of 60 each and a 200px link leave 760px for the title, which reads 鄰近, the road and
            // typecode in bold, then 實價登錄.
            moreText.post(new Runnable() {
                @Override
                public void run() {
                    int width = listener.getContentWidth() - view.getPaddingLeft() - view.getPaddingRight();
                    titleText.getLayoutParams().width = width - moreText.getMeasuredWidth();
                    moreText.setGravity(5);
                    titleText.setTextSize(2, 16.0f);
                    titleText.setTypeface(null, 0);
                    String location = data.getRoad() + " " + data.getTypecode();
                    titleText.setText(new StyledText("鄰近")
                            .add(new StyledText(location).bold())
                            .add(new StyledText("實價登錄")).toSpanned());
                }
            });
        }

        // For a sale panel with a parking type the unit price is plain and has no unit.
        boolean showParking = !isRent && data.getParkingType() != null && data.getParkingType().booleanValue();
        bindRealPriceNearby(data, view);

        List<ItemDetailRealPrice.Sample> samples = data.getSamples();
        if (samples == null || samples.isEmpty()) {
            return;
        }
        for (ItemDetailRealPrice.Sample sample : samples) {
            TableRow headerRow = (TableRow) inflater.inflate(2131558659, null);
            TableRow dataRow = (TableRow) inflater.inflate(2131558658, null);
            // Each sample adds three rows in order: header, data and a third inflated row.
            for (TableRow row : Arrays.asList(headerRow, dataRow, (TableRow) inflater.inflate(2131558657, null))) {
                table.addView(row);
            }

            TextView dateText = headerRow.findViewById(2131363515);
            TextView addressText = headerRow.findViewById(2131363509);
            TextView firstColumn = dataRow.findViewById(2131363510);
            TextView secondColumn = dataRow.findViewById(2131363511);
            TextView areaText = dataRow.findViewById(2131363512);
            TextView unitPriceText = dataRow.findViewById(2131363513);
            TextView totalPriceText = dataRow.findViewById(2131363514);

            dateText.setText(sample.getCloseDate());
            // Sale panels show the sample's address when it has one.
            if (!isRent) {
                String addr = sample.getAddr();
                if (StringUtils.isNotEmpty(addr)) {
                    addressText.setText(addr);
                    addressText.setVisibility(View.VISIBLE);
                    headerRow.requestLayout();
                }
            }

            // Columns by index: 0 and 1 as plain text, 2 the area in 坪, 3 the unit price, 4 the
            // total price in 萬. Entries past index 4 are ignored, and the datas list must not be
            // null.
            List<ItemDetailRealPrice.Sample.Data> datas = sample.getDatas();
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
                    // Adds a grey second line 含車位 when includeGarage is true.
                    areaText.setText(sizedText(value, 13).add(sizedText("坪", 13))
                            .add(includeGarage != null && includeGarage.booleanValue()
                                    ? sizedText("<br>含車位", 13).setTextColor("#828282") : null).toSpanned());
                } else {
                    String suffix = "";
                    if (index == 3) {
                        StyledText text = showParking ? sizedText(value, 13) : boldSizedText(value, 13);
                        if (!showParking) {
                            suffix = "萬/坪";
                        }
                        // Adds 扣除車位 only when includeGarage is explicitly false; null adds
                        // nothing.
                        unitPriceText.setText(text.add(sizedText(suffix, 13))
                                .add(includeGarage != null && !includeGarage.booleanValue()
                                        ? sizedText("<br>扣除車位", 13).setTextColor("#828282") : null).toSpanned());
                    } else if (index == 4) {
                        // A sale sample's garage price goes after 含車位, e.g. 含車位150萬, shown only
                        // when includeGarage is true.
                        if (!isRent && StringUtils.isNotEmpty(sample.getGaragePrice())) {
                            suffix = sample.getGaragePrice() + "萬";
                        }
                        totalPriceText.setText(new StyledText(value).bold()
                                .add(new StyledText("萬"))
                                .add(includeGarage != null && includeGarage.booleanValue()
                                        ? sizedText("<br>含車位" + suffix, 13).setTextColor("#828282") : null).toSpanned());
                    }
                }
            }
        }
    }

    /**
     * Real-price table text at the given size. A StyledText is plain text, so a "<br>" in it
     * becomes a line break.
     */
    public final StyledText sizedText(String text, int size) {
        return new StyledText(text.replace("<br>", "\n"), size);
    }

    public final StyledText boldSizedText(String text, int size) {
        return sizedText(text, size).bold();
    }

    /**
     * 點擊文字時以其內容開啟提問對話框
     */
    public final TextView setupQuestionTextView(int viewId, View view) {
        // A tap with non-empty text opens a QuestionDialog for that text with the default question
        // type.
        TextView textView = view.findViewById(viewId);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String text = textView.getText().toString();
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                // The two-argument dialog has no labels, so its funcName stays at its default.
                ItemDetailView.this.new QuestionDialog(getContext(), text).show();
            }
        });
        return textView;
    }

    /**
     * Banner adapter for the community market slides.
     */
    public class CommunityBannerAdapter extends BaseBannerAdapter<CommunityBanner> {
        @Override
        public int getLayoutId(int viewType) {
            return R.layout.sell_leasedetail_shufflecommunity;
        }

        @Override
        public void bindData(BaseViewHolder holder, CommunityBanner item, int parentPosition, int position) {
            Type type = item.type;
            // Rank slides take their icon from rankInfo, others from their type.
            int imgResId = type == Type.rank ? item.rankInfo.getIconRes() : type.imgResId;

            holder.setImageResource(R.id.sell_rankicon, imgResId);
            Spanned text = Html.fromHtml("-");

            switch (item.type) {
                case rank:
                    text = item.rankInfo.getSellItemdetailCommunityBannerTxt(item.count);
                    break;
                // Browse reads the count bold at 15 then 人已瀏覽 at 13; the default case is the price
                // drop, reading 降價, the count and 萬.
                case browse:
                    text = buildSecondaryTextFor(ItemDetailView.this, String.valueOf(item.count), 15)
                            .append(buildTextFor(ItemDetailView.this, "人已瀏覽", 13)).toSpanned();
                    break;
                default:
                    text = buildTextFor(ItemDetailView.this, "降價", 13)
                            .append(buildSecondaryTextFor(ItemDetailView.this, String.valueOf(item.count), 15))
                            .append(buildTextFor(ItemDetailView.this, "萬", 13)).toSpanned();
                    break;
            }
            holder.setText(R.id.sell_leasedetail_shufflecommunity, text);
        }
    }

    /**
     * Fluent builder for the basic information section; each add method appends to container when
     * its value applies and returns this, so calls chain. buildAll picks the sequence: the land
     * layout when compact, the regular one otherwise.
     */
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
            isRent = item instanceof RentItem;
            // Items whose usecode name is 車位 count as land, which hides the layout and age rows.
            isLand = item.isLand() || "車位".equals(item.getUsecodeName());
            // Read by the question-link rows; buildAll calls addPropertyUsecode in both layouts,
            // which dereferences it, so it must be non-null.
            landQuestion = item.getLandQuestion();
        }

        public final InfoSectionBuilder addLandRegistrySection() {
            addValueFor(ItemDetailView.this, "地政資料", container);
            return this;
        }

        public final InfoSectionBuilder addCurrentStatusSection() {
            addValueFor(ItemDetailView.this, "現況資料", container);
            return this;
        }

        public final InfoSectionBuilder addTransactionSection() {
            addValueFor(ItemDetailView.this, "交易資料", container);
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
                // Rent items label the main size 坪數.
                String label = isRent ? "坪數" : "主 建 物";
                return addRow(label, item.getMainSize());
            }
            return this;
        }

        public final InfoSectionBuilder addItemDetailSection() {
            ItemDetailView view = ItemDetailView.this;
            view.detailTitle = addLabelFor(view, "物件詳情", container);
            // The 物件詳情 heading is hidden in the compact layout (8 is GONE, 0 is VISIBLE).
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
                    // A partition of 其他 shows its description instead, when there is one.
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

        /**
         * Adds the legal use row when present, then a question link for it when enabled.
         */
        public final InfoSectionBuilder addPropertyUsecode(String questionLabel) {
            if (!StringUtils.isEmpty(item.getPropertyUsecode())) {
                addRow("法定用途", item.getPropertyUsecode());
            }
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
            // && binds first: rent land items and empty sizes add nothing. The compact layout
            // labels the row 土地面積.
            if (isRent && item.isLand() || StringUtils.isEmpty(item.getTotalSize())) {
                return this;
            }
            return addRow(compact ? "土地面積" : "建物登記", item.getTotalSize());
        }

        /**
         * Type row: the use type when present; otherwise the usecode name, joined to a different
         * type code name with "/" or with " - " in compact mode, e.g. 住宅/公寓.
         */
        public final InfoSectionBuilder addItemType() {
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
            // Dashed 1dp line with 4dp dashes and gaps, 8dp above and below.
            Context context = getContext();
            View divider = new View(context);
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
            return addRowWithAction(label, value, null, null);
        }

        /**
         * Rows go through createClickableRow, so an empty value shows "--".
         */
        public final InfoSectionBuilder addRowWithAction(String label, String value, Integer imageResId, View.OnClickListener listener) {
            return addView(ItemDetailView.this.createClickableRow(label, value, imageResId, listener));
        }

        public final InfoSectionBuilder addEditableRow(String value, String section, String label) {
            return addConditionalEditableRow(value, value, section, label);
        }

        /**
         * A question link is added only when questions are enabled and value is non-empty; value
         * is the link text and question the text handed to the dialog.
         */
        public final InfoSectionBuilder addConditionalEditableRow(String value, String question, String section, String label) {
            if (itemListener.isQuestionEnabled() && !StringUtils.isEmpty(value)) {
                return addView(ItemDetailView.this.createQuestionLink(value, question, section, label));
            }
            return this;
        }

        public final InfoSectionBuilder addAgeType() {
            String agetypeName = item.getAgetypeName();
            // Rent items skip an empty value; other items always add the row.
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
         * Compact mode builds land rows in three groups, registry, current status and transaction,
         * split by dashed dividers.
         */
        public void buildAll() {
            if (compact) {
                addItemDetailSection().addLandRegistrySection().addAddress().addAddressNumber("地政資料").addPropertyUsecode("地政資料").addItemType()
                        .addZoneCategory("地政資料").addLandUseType().addTotalSize().addCoverageRatio("地政資料").addOwnership().addReadjusted().addDivider().addCurrentStatusSection()
                        .addRoadWidth("現況資料").addLandFrontage("現況資料").addLandStatus().addInfrastructure("現況資料")
                        .addDivider().addTransactionSection().addSeparable();
                return;
            }

            // Regular mode: shared rows, then size rows by item type, then parking and management
            // rows.
            InfoSectionBuilder builder = addItemDetailSection().addAgeType().addCommunity();
            builder = builder.addItemType();
            builder = builder.addLayout();
            builder = builder.addLayoutAddition();
            builder = builder.addHouseAge();
            builder = builder.addFloor();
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
            // The address number link always opens with a fixed question asking for the full
            // number.
            return addConditionalEditableRow(landQuestion.getAddressNumber(), "請問方便提供完整地號嗎?", questionLabel, "地號");
        }

        public final InfoSectionBuilder addZoneCategory(String questionLabel) {
            String landArea = item.getLandArea();
            String zoneDesc = landArea;
            // "見使用執照" shows alone; any other area shows as area - data.
            if (!"見使用執照".equals(landArea)) {
                zoneDesc = String.format("%s - %s", landArea, item.getLandAreaData());
            }
            addRow("使用分區", zoneDesc);
            return addEditableRow(landQuestion.getZoneCategory(), questionLabel, "使用分區");
        }

        public final InfoSectionBuilder addCoverageRatio(String questionLabel) {
            String buildingCoverage = item.getCoverageRatio();
            if (StringUtils.isEmpty(buildingCoverage)) {
                buildingCoverage = "--";
            }
            String floorArea = item.getAreaRatio();
            if (StringUtils.isEmpty(floorArea)) {
                floorArea = "--";
            }
            // Missing parts show as "--": coverage 60 and floor area 240 give 60％/240％.
            String coverageDesc = String.format("%s％/%s％", buildingCoverage, floorArea);
            addRow("建蔽/容積", coverageDesc);
            return addEditableRow(landQuestion.getCoverageRatio(), questionLabel, "建蔽/容積");
        }

        public final InfoSectionBuilder addLandStatus() {
            return addRow("土地現況", item.getLandCurrentStatus());
        }

        public final InfoSectionBuilder addLandFrontage(String questionLabel) {
            String frontage = item.getLandFrontage();
            String frontageDisplay = StringUtils.isEmpty(frontage) ? "--" : frontage;
            String depth = item.getLandDepth();
            String depthDisplay = StringUtils.isEmpty(depth) ? "--" : depth;
            // Frontage 10 and depth 20 give 10米/20米.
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
            // "8" gives 8米 and an empty width gives --米; "8m" fails to parse and stays as it is.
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

    /**
     * Validation state of a dialog field with its error text; ini and ok carry none.
     */
    public enum InputStatus {
        ini(null), empty("請填寫欄位"), formateErr("格式錯誤"), ok(null);

        String errMsgPattern;

        private InputStatus(String errMsgPattern) {
            this.errMsgPattern = errMsgPattern;
        }
    }

    /**
     * Dialog handling the "leave a message" flow, supporting both regular
     * consultations and the image ask / land ask variants.
     * Provides name, phone, and optional message inputs with validation
     * and sends the form via the API when submitted.
     */
    public class QuestionDialog extends Dialog {

        /**
         * Item text: prefilled in the message and sent as the message for image asks.
         */
        public final String itemName;
        /**
         * Question text source; null for the two-argument constructor.
         */
        public ItemDetailListener labels;
        /**
         * Name and phone start unvalidated, so submitting is blocked until prefill or typing
         * validates them.
         */
        public InputStatus nameStatus = InputStatus.ini;
        public InputStatus telStatus = InputStatus.ini;
        /**
         * The message starts as valid, so an image ask, which has no message field, can be
         * submitted.
         */
        public InputStatus messageStatus = InputStatus.ok;
        public QuestionDialogBinding binding;
        public boolean showMessageInput;
        /**
         * Set once the start of input has been reported, so onLinkClicked runs at most once per
         * dialog.
         */
        public volatile boolean submitting;
        /**
         * Default funcName; setupViews replaces it with the labels' title when that is non-empty.
         */
        public String funcName = "sell_item_detail_consult";
        public QuestionType questionType = QuestionType.question;
        /**
         * Run after a request for an image ask returns.
         */
        public Runnable onSuccess;

        public QuestionDialog(Context context, String itemName) {
            super(context);
            this.itemName = itemName;
            setupViews();
        }

        /**
         * onSuccess is set after setupViews; it is only read once a request returns.
         */
        public QuestionDialog(Context context, String itemName, QuestionType questionType, Runnable onSuccess) {
            this(context, itemName, questionType);
            this.onSuccess = onSuccess;
        }

        /**
         * The given funcName is kept only when the labels' title for this type is empty.
         */
        public QuestionDialog(Context context, String itemName, QuestionType questionType, String funcName) {
            super(context);
            this.questionType = questionType;
            this.labels = itemListener;
            this.itemName = itemName;
            this.funcName = funcName;
            setupViews();
        }

        public QuestionDialog(Context context, String itemName, QuestionType questionType) {
            super(context);
            this.questionType = questionType;
            this.labels = itemListener;
            this.itemName = itemName;
            setupViews();
        }

        @Override
        public void show() {
            // The width is set before the dialog is shown.
            setDialogWidth();
            super.show();
        }

        private void setDialogWidth() {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // horizontalMargin is a fraction of the width: 22dp at density 3 in 1080px gives 66 /
            // 1080, about 0.061.
            params.horizontalMargin = (float) dpToPx(22f) / listener.getContentWidth();
            getWindow().setAttributes(params);
        }

        /**
         * Swaps the field's border between the normal and error drawables and shows or hides its
         * error line.
         */
        private void updateValidation(View view, InputStatus status, EditText input) {
            boolean isOk = status == InputStatus.ok;
            boolean isEmpty = status == InputStatus.empty;

            // Determine which field is being validated
            boolean isNameField = input == binding.nameInput;
            boolean isTelField = input == binding.telInput;
            boolean isMessageField = input == binding.messageInput;

            // drawable resource ids for the normal and the error border
            int drawable;
            if (isOk) {
                drawable = 2131231709;
                if (isNameField) {
                    binding.nameError.setVisibility(View.GONE);
                } else if (isTelField) {
                    binding.telError.setVisibility(View.GONE);
                } else if (isMessageField) {
                    binding.messageError.setVisibility(View.GONE);
                }
            } else {
                drawable = 2131231711;
                String errorText = status.errMsgPattern;
                if (isNameField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        // Format errors are prefixed with the field name, as in 稱呼格式錯誤; empty
                        // fields show 請填寫欄位 alone.
                        binding.nameError.setText(isEmpty ? errorText : String.format("稱呼%s", errorText));
                    }
                    binding.nameError.setVisibility(View.VISIBLE);
                } else if (isTelField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        binding.telError.setText(isEmpty ? errorText : String.format("手機號碼%s", errorText));
                    }
                    binding.telError.setVisibility(View.VISIBLE);
                } else if (isMessageField) {
                    if (StringUtils.isNotEmpty(errorText)) {
                        binding.messageError.setText(errorText);
                    }
                    binding.messageError.setVisibility(View.VISIBLE);
                }
            }
            ViewUtils.setBackgroundDrawable(view, ContextCompat.getDrawable(getContext(), drawable));
        }

        /**
         * Validates one field and updates the submit button's opacity: full only when all three
         * statuses are ok.
         */
        private void validateInput(EditText input) {
            if (input == binding.nameInput) {
                boolean isEmpty = StringUtils.isEmpty(binding.nameInput.getText().toString());
                nameStatus = isEmpty ? InputStatus.empty : InputStatus.ok;
                updateValidation(binding.nameContainer, nameStatus, binding.nameInput);
            }
            if (input == binding.telInput) {
                String phone = binding.telInput.getText().toString();
                if (StringUtils.isNotEmpty(phone)) {
                    // A mobile number must be 09 followed by eight digits: 0912345678 is ok,
                    // 912345678 is a format error.
                    telStatus = phone.matches("09\\d{8}") ? InputStatus.ok : InputStatus.formateErr;
                } else {
                    telStatus = InputStatus.empty;
                }
                updateValidation(binding.telInput, telStatus, binding.telInput);
            }
            if (showMessageInput && input == binding.messageInput) {
                boolean isEmpty = StringUtils.isEmpty(binding.messageInput.getText().toString());
                messageStatus = isEmpty ? InputStatus.empty : InputStatus.ok;
                updateValidation(binding.messageInput, messageStatus, binding.messageInput);
            }
            // The 0.1 opacity only dims the button; the click handler repeats the checks.
            binding.submitButton.setAlpha(nameStatus == InputStatus.ok && telStatus == InputStatus.ok && messageStatus == InputStatus.ok ? 1f : 0.1f);
        }

        private void hideKeyboard() {
            binding.nameInput.clearFocus();
            binding.telInput.clearFocus();
            binding.messageInput.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(binding.getRoot().getWindowToken(), 0);
        }

        /**
         * Inflates the binding, sets the mode by question type, fills the agent card or
         * empty-state text, prefills contact data, and wires the watchers and the submit button.
         */
        private void setupViews() {
            binding = QuestionDialogBinding.inflate(LayoutInflater.from(getContext()));
            setContentView(binding.getRoot());

            // Image asks have no message field.
            showMessageInput = questionType != QuestionType.imageAsk;

            String labelStr = labels != null ? labels.getQuestionTitle(questionType) : "sell_item_detail_consult";
            labelStr = StringUtils.isEmpty(labelStr) ? funcName : labelStr;
            funcName = labelStr;

            int questionVisibility = showMessageInput ? View.VISIBLE : View.GONE;
            int noQuestionVisibility = showMessageInput ? View.GONE : View.VISIBLE;

            binding.questionSection.setVisibility(questionVisibility);
            binding.questionSubtitle.setVisibility(questionVisibility);
            binding.emptyStateDescription.setVisibility(noQuestionVisibility);
            binding.emptyStateContainer.setVisibility(noQuestionVisibility);
            binding.nameError.setVisibility(View.GONE);
            binding.telError.setVisibility(View.GONE);
            binding.messageError.setVisibility(View.GONE);

            // Image asks show an empty-state title and a request for contact details in place of
            // the message field.
            if (!showMessageInput) {
                binding.emptyStateTitle.setText(String.format("此物件目前無%s", labels != null ? labels.getQuestionHint(questionType) : ""));
                binding.emptyStateDescription.setText("請留下聯絡資訊，我們將通知刊登者提供給您");
            } else {
                binding.questionTitle.setText(
                        new StyledText("留言提問  ")
                                .add(new StyledText("可輸入您想補充諮詢的內容（限50字）").setTextColor("#999999"))
                                .toSpanned());
                // The message is prefilled with the item text.
                binding.messageInput.setText(String.format("「%s」我對這個物件有興趣，請撥空回電說明！", itemName));
                // Agent card from contact, which must be non-null in this mode.
                binding.agentIdentText.setText(String.format("將由該位%s為您提供服務", contact.getIdent()));
                ImageLoader.getInstance().displayImage(contact.getImage(), binding.agentImage);
                binding.agentName.setText(contact.getName());
                Boolean licenseVerify = contact.getLicenseVerify();
                binding.licenseBadge.setVisibility(licenseVerify != null && licenseVerify ? View.VISIBLE : View.GONE);
                Boolean highResponse = contact.getHighResponse();
                binding.highResponseBadge.setVisibility(highResponse != null && highResponse ? View.VISIBLE : View.GONE);
                boolean communityEmpty = StringUtils.isEmpty(contact.getCommunity());
                binding.communityText.setVisibility(communityEmpty ? View.GONE : View.VISIBLE);
                if (!communityEmpty) {
                    binding.communityText.setText(
                            new StyledText("熟悉社區：\n").add(new StyledText(contact.getCommunity())).toSpanned());
                }
                String companyName = contact.getCompanyName();
                String companyStr = StringUtils.isNotEmpty(companyName) ? companyName : "";
                String shopType = contact.getFranchiseType();
                String shopTypeStr = StringUtils.isNotEmpty(shopType) ? shopType : "";
                String branch = contact.getBranchName();
                String branchStr = StringUtils.isNotEmpty(branch) ? branch : "";
                // Company, then a dash, then franchise type and branch; when all are empty the
                // line is just "-" and is hidden.
                String companyLine = String.format("%s%s%s%s", companyStr, "-", shopTypeStr, branchStr);
                if ("-".equals(companyLine)) {
                    binding.companyText.setVisibility(View.GONE);
                } else {
                    binding.companyText.setVisibility(View.VISIBLE);
                    binding.companyText.setText(companyLine);
                }
                String storeName = contact.getFranchiseName();
                if (StringUtils.isEmpty(storeName)) {
                    binding.franchiseName.setVisibility(View.GONE);
                } else {
                    binding.franchiseName.setVisibility(View.VISIBLE);
                    binding.franchiseName.setText(storeName);
                }
            }
            // The terms text in the consent line calls onPrivacy when tapped.
            binding.consentText.setText(
                    new StyledText("送出提問代表同意")
                            .add(new StyledText("範例網相關條款").setTextColor("#2A75E8").setClickListener(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPrivacy();
                                }
                            }, binding.consentText))
                            .add(new StyledText("，並允許賣家與您聯繫")).toSpanned());
            Runnable updateMessageStatus = new Runnable() {
                @Override
                public void run() {
                    String message = binding.messageInput.getText().toString();
                    // Counter as length/50, e.g. 12/50.
                    binding.messageCounter.setText(String.format("%s/50", message.length()));
                    validateInput(binding.messageInput);
                }
            };
            Runnable validateNameInput = new Runnable() {
                @Override
                public void run() {
                    validateInput(binding.nameInput);
                }
            };
            Runnable validatePhoneInput = new Runnable() {
                @Override
                public void run() {
                    validateInput(binding.telInput);
                }
            };
            // Reports the start of input only once
            Runnable trackInputStarted = new Runnable() {
                @Override
                public void run() {
                    // Here the submitting flag only marks that the start of input was reported.
                    if (submitting) {
                        return;
                    }
                    submitting = true;
                    listener.onLinkClicked(funcName);
                }
            };
            if (showMessageInput) {
                updateMessageStatus.run();
            }
            // Prefill comes from the member when logged in, else from the saved tracking params.
            Map<String, Object> trackingParams = listener.getTrackingParams();
            Member member = listener.getMember();
            boolean isLoggedIn = member != null;
            boolean hasParams = trackingParams != null;
            boolean isMale = true;
            String name = null;
            String phone = null;
            if (isLoggedIn) {
                // Member sex 0 selects male.
                isMale = member.getSex() == 0;
                name = member.getFullname();
                phone = member.getTel2();
            } else if (hasParams) {
                if (trackingParams.containsKey("name")) {
                    name = (String) trackingParams.get("name");
                }
                String sex = null;
                if (trackingParams.containsKey("sex")) {
                    sex = (String) trackingParams.get("sex");
                }
                if (trackingParams.containsKey("tel")) {
                    phone = (String) trackingParams.get("tel");
                }
                // A saved sex of "1" selects female; anything else, including none, selects male.
                isMale = !"1".equals(sex);
            }
            if (isMale) {
                binding.maleRadio.setChecked(true);
            } else {
                binding.femaleRadio.setChecked(true);
            }
            // Prefilled values are validated at once; the text watchers are added later, so
            // prefill does not count as the start of input.
            if (StringUtils.isNotEmpty(name)) {
                binding.nameInput.setText(name);
                validateNameInput.run();
            } else {
                binding.nameInput.setText("");
            }
            if (StringUtils.isNotEmpty(phone)) {
                binding.telInput.setText(phone);
                validatePhoneInput.run();
            } else {
                binding.telInput.setText("");
            }
            View.OnClickListener closeKeyboard = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                }
            };
            // Taps on the background hide the keyboard.
            binding.getRoot().setOnClickListener(closeKeyboard);
            binding.getRoot().getChildAt(0).setOnClickListener(closeKeyboard);
            binding.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            binding.nameInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validateNameInput.run();
                    trackInputStarted.run();
                }
            });
            binding.telInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    validatePhoneInput.run();
                    trackInputStarted.run();
                }
            });
            binding.messageInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateMessageStatus.run();
                }
            });
            binding.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Repeats the field checks; the message is checked only when its field is
                    // shown.
                    if (QuestionDialog.this.nameStatus != InputStatus.ok || QuestionDialog.this.telStatus != InputStatus.ok) {
                        return;
                    }
                    if (showMessageInput && messageStatus != InputStatus.ok) {
                        return;
                    }
                    String name = binding.nameInput.getText().toString();
                    String phoneNumber = binding.telInput.getText().toString();
                    String message = showMessageInput
                            ? binding.messageInput.getText().toString()
                            : itemName;
                    // "0" for male and "1" for female, the same codes read back from the saved
                    // params.
                    String salutation = binding.maleRadio.isChecked() ? "0" : "1";
                    // Guests also send their contact data to the host before the question.
                    if (!isLoggedIn) {
                        submitContactForm(name, salutation, phoneNumber);
                    }
                    // Request parameters hold the item id, contact data, message and the question
                    // type name as func.
                    Map<String, String> params = new HashMap<>();
                    params.put("ehid", String.valueOf(item.geteHid()));
                    params.put("name", name);
                    params.put("salutation", salutation);
                    params.put("tel", phoneNumber);
                    params.put("message", message);
                    params.put("func", questionType.name());
                    listener.showLoading();
                    new ApiRequest(new ApiRequest.ApiRequestCallback() {
                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                            listener.onClose();
                            // Runs for image asks as soon as the request returns, before the
                            // result is checked.
                            if (questionType == QuestionType.imageAsk && onSuccess != null) {
                                onSuccess.run();
                            }
                            // Success needs a true status and JSON data with a true result;
                            // anything else goes through onRequestFailed.
                            JsonObject resultObject = null;
                            if (response != null) {
                                Boolean status = response.getStatus();
                                if (status != null && status) {
                                    String data = response.getJsonData();
                                    if (data != null) {
                                        JsonElement jsonElement = JsonParser.parseString(data);
                                        if (jsonElement != null && jsonElement.isJsonObject()) {
                                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                                            if (jsonObject != null && jsonObject.has("result") && jsonObject.get("result").getAsBoolean()) {
                                                resultObject = jsonObject;
                                            }
                                        }
                                    }
                                }
                            }
                            if (resultObject == null) {
                                onRequestFailed(response);
                                return;
                            }
                            // This dialog closes and a confirmation opens; for plain questions it
                            // keeps the layout's own texts.
                            dismiss();
                            final Dialog confirmDialog = new Dialog(getContext());
                            ConfirmDialogBinding confirmDialogBinding = ConfirmDialogBinding.inflate(LayoutInflater.from(getContext()));
                            LinearLayout contentView = confirmDialogBinding.getRoot();
                            if (questionType != QuestionType.question) {
                                String title = questionType == QuestionType.imageAsk ? "索取需求已傳送成功" : "留言提問已傳送成功";
                                String message = questionType == QuestionType.imageAsk ? "索取成功，已通知賣家與您聯絡。" : "留言提問成功，已通知賣家與您聯絡。";
                                confirmDialogBinding.titleText.setText(title);
                                confirmDialogBinding.messageText.setText(message);
                            }
                            confirmDialogBinding.confirmButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmDialog.dismiss();
                                }
                            });
                            // drawable resource id of the dialog background
                            confirmDialog.getWindow().setBackgroundDrawableResource(2131231694);
                            confirmDialog.setContentView(contentView);
                            confirmDialog.show();
                            // If the user never typed, the funcName is reported now instead.
                            if (!submitting) {
                                listener.onLinkClicked(funcName);
                            }
                            // The response must contain flowNo.
                            listener.logEvent(funcName, resultObject.get("flowNo").getAsString(), phoneNumber);
                        }

                        @Override
                        public void onRequestFailed(ApiResponse response) {
                            // On failure the host gets onClose, then clearFilter, and the dialog
                            // stays open.
                            listener.onClose();
                            listener.clearFilter();
                        }

                        @Override
                        public Context getContext() {
                            // The request uses the page's context.
                            return ItemDetailView.this.getContext();
                        }
                    }, "item.advance.question", params).execute();
                }
            });
        }

        /**
         * TextWatcher with empty before and after callbacks, leaving onTextChanged to each
         * watcher.
         */
        public abstract class SimpleTextWatcher implements TextWatcher {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }
}
