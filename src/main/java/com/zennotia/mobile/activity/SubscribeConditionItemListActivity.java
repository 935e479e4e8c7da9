/*
 * Shows the items matched by one subscribed condition: a banner with the condition text sits above
 * a paged item list. onCreate reads the condition id from the launching Intent, marks it read,
 * builds the whole view tree in code and starts the first load. Each page goes through
 * requestItems to the "subscribe.condition.result.list" API, carrying the list view and page
 * number as state data so that handleSuccess or handleFailure can end the right refresh, while
 * updateCursor carries the server's cursor and has-more flag between pages. updateConditionLayout
 * measures the banner text with countLines and switches between plain text, a tappable one-line
 * ellipsized form with an arrow icon, and the expanded full text. Tapping an item records its hid
 * and the time, and on return applyPendingItem writes a time-ago status back into the list.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.SubscribeConditionModels;
import com.zennotia.mobile.ui.ItemListView2;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.ConditionTracker;
import com.zennotia.mobile.util.DateTimeFormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import androidx.core.content.ContextCompat;

import app.browser.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class SubscribeConditionItemListActivity extends AppBaseActivity {

    /**
     * Extra keys shared by newIntent and onCreate; EXTRA_CONDITION_ID is also put into the result
     * Intent once the first page loads.
     */
    private static final String EXTRA_CONDITION_ID = "subscribe_condition_id";
    private static final String EXTRA_CONDITION_TEXT = "subscribe_condition_text";
    private static final int REQ_ITEM_DETAIL = 1;

    public String conditionId;
    public LinearLayout conditionRow;
    public FrameLayout textContainer;
    public TextView singleLineText;
    public TextView ellipsizedText;
    public ItemListView2 itemListView;

    /**
     * Whether the multi-line banner shows its full text; refreshConditionText resets it to false
     * and the row's click listener flips it.
     */
    public boolean expanded;
    /**
     * Server cursor for the next page, kept empty when paging has ended; requestItems sends it
     * only for pages above 1.
     */
    public String nextCursor = "";
    public boolean noMore;
    /**
     * Set by real user scrolls and consumed by requestItems, so a page above 1 is fetched only
     * after the user has scrolled since the last such request.
     */
    public boolean scrolled;
    public String conditionText = "";
    /**
     * Hid and open time of the item last tapped in the list, held until the detail screen returns;
     * both are null when nothing is pending.
     */
    public Long pendingTime;
    public Long pendingHid;

    /**
     * A null conditionText is left out of the extras, so onCreate reads it back as empty and
     * handleSuccess may then fill in the server's text.
     */
    public static Intent newIntent(Context context, String conditionId, String conditionText) {
        Intent intent = new Intent(context, SubscribeConditionItemListActivity.class);
        intent.putExtra(EXTRA_CONDITION_ID, conditionId);
        if (conditionText != null) {
            intent.putExtra(EXTRA_CONDITION_TEXT, conditionText);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pauseTracking();

        conditionId = getIntent().getStringExtra(EXTRA_CONDITION_ID);
        // Without a condition id there is nothing to request, so the screen closes before any view
        // is built or data is loaded.
        if (StringUtils.isEmpty(conditionId)) {
            finish();
            return;
        }
        ConditionTracker.markConditionRead(this, conditionId);

        conditionText = StringUtils.defaultString(getIntent().getStringExtra(EXTRA_CONDITION_TEXT));

        // Root layout
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.parseColor("#F1F2F6"));
        rootLayout.setId(R.id.commonBottomContainer);
        setContentView(rootLayout);

        // Toolbar
        getLayoutInflater().inflate(R.layout.toolbar, rootLayout);
        ToolbarController toolbarController = new ToolbarController(rootLayout);
        toolbarController.setTitle(getString(R.string.conditionHitItemsTitle))
                .setBackListener(v -> finish());

        // Condition banner: badge plus the condition text, tappable when it spans several lines
        LinearLayout conditionBanner = new LinearLayout(this);
        conditionBanner.setOrientation(LinearLayout.VERTICAL);
        int badgePaddingTop = dpToPx(2);
        int bannerPaddingV = dpToPx(8);
        int badgePaddingH = dpToPx(12);
        int bannerPaddingH = dpToPx(16);
        conditionBanner.setBackgroundColor(Color.parseColor("#FFF6E6"));
        rootLayout.addView(conditionBanner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bannerContent = new LinearLayout(this);
        bannerContent.setOrientation(LinearLayout.VERTICAL);
        bannerContent.setPadding(bannerPaddingH, bannerPaddingV, bannerPaddingH, bannerPaddingV);
        conditionBanner.addView(bannerContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        conditionRow = new LinearLayout(this);
        conditionRow.setOrientation(LinearLayout.HORIZONTAL);
        // With baseline alignment, TOP-gravity children are shifted so their baselines match,
        // which lines the badge up with the first line of the condition text.
        conditionRow.setBaselineAligned(true);
        conditionRow.setGravity(Gravity.TOP);
        bannerContent.addView(conditionRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View bannerDivider = new View(this);
        bannerDivider.setBackgroundColor(Color.parseColor("#E8E8E8"));
        conditionBanner.addView(bannerDivider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));

        TextView badge = new TextView(this);
        badge.setText(R.string.conditionBadge);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.font_size_body_secondary));
        badge.setIncludeFontPadding(false);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(0xFFFFFFFF);
        badge.setPadding(badgePaddingH, badgePaddingTop, badgePaddingH, dpToPx(3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.parseColor("#FE8D39"));
        badge.setBackground(badgeBg);
        ViewUtils.roundCornersWhenLaidOut(badge, badgeBg);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.TOP;
        conditionRow.addView(badge, badgeParams);

        // Text container: holds either the ellipsized one-liner (collapsed) or
        // the plain text (single line or expanded). Exactly one is visible at a time.
        textContainer = new BaselineFrameLayout(this);
        // Zero width with weight 1 gives the text all the row width left after the badge and the
        // 8dp margin, and updateConditionLayout measures against that width.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = dpToPx(8);
        textParams.gravity = Gravity.TOP;
        conditionRow.addView(textContainer, textParams);

        // Shown when the text fits on one line or when it is expanded; its paint is the one
        // countLines measures with.
        singleLineText = new TextView(this);
        singleLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.font_size_body_secondary));
        singleLineText.setTextColor(Color.parseColor("#595959"));
        singleLineText.setIncludeFontPadding(false);
        singleLineText.setGravity(Gravity.TOP | Gravity.START);
        singleLineText.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams singleLineParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.addView(singleLineText, singleLineParams);

        // Same styling as singleLineText; shows the collapsed, ellipsized text.
        ellipsizedText = new TextView(this);
        ellipsizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.font_size_body_secondary));
        ellipsizedText.setTextColor(Color.parseColor("#595959"));
        ellipsizedText.setIncludeFontPadding(false);
        ellipsizedText.setGravity(Gravity.TOP | Gravity.START);
        ellipsizedText.setPadding(0, 0, 0, 0);
        // One line is enough because updateConditionLayout has already cut the text to fit,
        // leaving room for the gap and the icon.
        ellipsizedText.setMaxLines(1);
        FrameLayout.LayoutParams ellipsizedParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.addView(ellipsizedText, ellipsizedParams);
        // Sets the initial, possibly empty, text and defers the layout decision until the
        // container has a width.
        refreshConditionText();

        // Item list
        itemListView = new ItemListView2(this, ItemListView2.TYPE_MODE_1,
                new ItemListView2.ItemListListener() {
                    @Override
                    public void onLoadPage(ItemListView2 view, int page) {
                        requestItems(view, page);
                    }

                    @Override
                    public void onSearchClick() {
                    }

                    @Override
                    public void onItemClick(int position, Item item) {
                        if (isRepeatTap()) return;
                        setSearchKey(AnalyticsEvents.goodhouseRecommendItemDetail);
                        // Remember which item was opened and when, so that onActivityResult can
                        // stamp it with a time-ago status.
                        pendingHid = item.getHid();
                        pendingTime = new Date().getTime();
                        Intent intent = ItemDetailActivity.createLaunchBuilder(SubscribeConditionItemListActivity.this,
                                "S")
                                .setHid(item.getHid())
                                .setFrom(StringUtils.defaultString(item.getFromType()),
                                        StringUtils.defaultString(item.getFromId()))
                                .build();
                        startActivityForResult(intent, REQ_ITEM_DETAIL);
                    }
                });
        itemListView.showEmptyMessage();
        itemListView.getDmItemAdapter().setStatusEnabled(true);

        // Track user scroll (ignore programmatic layout events)
        itemListView.getPullRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // RecyclerView also reports zero deltas after a layout pass, and those must not
                // count as a user scroll.
                if (dx == 0 && dy == 0) return;
                scrolled = true;
            }
        });

        // Zero height with weight 1 makes the list fill whatever height the toolbar and banner
        // leave.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        rootLayout.addView(itemListView, listParams);

        // Reset paging state and load the first page
        nextCursor = "";
        // Page-1 requests ignore noMore and scrolled, but resetting them keeps later pages from
        // acting on stale state.
        noMore = false;
        scrolled = false;
        itemListView.reload();
    }

    /**
     * Measures the line count using the same paint the TextView uses, so the
     * result matches the rendered layout. Android-version aware via StaticLayout.Builder.
     */
    public static int countLines(String text, android.text.TextPaint paint, int widthPx) {
        // Empty text or a width that is not yet known counts as one line, which is the plain,
        // non-tappable case.
        if (widthPx <= 0 || TextUtils.isEmpty(text)) return 1;
        android.text.Layout layout;
        // StaticLayout.Builder exists from API 23; older versions use the deprecated constructor
        // with a spacing multiplier of 1 and no extra spacing. Example: text that measures 500px
        // at a width of 300px gives 2 lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.text.StaticLayout.Builder builder =
                    android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, widthPx);
            layout = builder.setLineSpacing(0f, 1f).build();
        } else {
            @SuppressWarnings("deprecation")
            android.text.StaticLayout sl = new android.text.StaticLayout(
                    text, paint, widthPx, android.text.Layout.Alignment.ALIGN_NORMAL,
                    1f, 0f, false);
            layout = sl;
        }
        return layout.getLineCount();
    }

    /**
     * Determines layout state based on how text divides into lines:
     * - 1 line: show plain text, no tap action
     * - 2+ lines, collapsed: local ellipsis with FixedWidthSpan(6dp) +
     *   arrow icon at the end
     * - 2+ lines, expanded: full multi-line text
     */
    public final void updateConditionLayout() {
        final String text = StringUtils.defaultString(conditionText);
        int width = textContainer.getWidth()
                - textContainer.getPaddingLeft() - textContainer.getPaddingRight();
        // Before the first layout pass the container's width is 0, so the decision is posted again
        // and retried until a width exists.
        if (width <= 0) {
            textContainer.post(this::updateConditionLayout);
            return;
        }
        // singleLineText and ellipsizedText use the same text size, so measuring with one paint
        // holds for both.
        int lineCount = countLines(text, singleLineText.getPaint(), width);
        boolean multiLine = lineCount > 1;

        // Text that fits needs no toggle, so the row loses its listener, its clickability and its
        // press background.
        if (!multiLine) {
            singleLineText.setMaxLines(1);
            singleLineText.setVisibility(View.VISIBLE);
            ellipsizedText.setVisibility(View.GONE);
            conditionRow.setOnClickListener(null);
            conditionRow.setClickable(false);
            conditionRow.setFocusable(false);
            setRowBackground(false);
            return;
        }

        if (!expanded) {
            int blankWidthPx = dpToPx(6f);
            int iconSizePx = dpToPx(14f);
            // Room left for the text after the gap and the icon. Example: if dpToPx gives 18 and
            // 42 px, a 300px width leaves 240px for the ellipsized text, floored at 0.
            int availableWidth = Math.max(0, width - (blankWidthPx + iconSizePx));
            CharSequence truncated = android.text.TextUtils.ellipsize(
                    text, ellipsizedText.getPaint(), availableWidth,
                    android.text.TextUtils.TruncateAt.END);
            SpannableStringBuilder sb = new SpannableStringBuilder(truncated);

            Drawable raw = ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_black_24dp);
            // If the arrow drawable cannot be loaded, the truncated text is shown without the gap
            // or the icon.
            if (raw != null) {
                Drawable icon = raw.mutate();
                icon.setBounds(0, 0, iconSizePx, iconSizePx);
                int blankStart = sb.length();
                sb.append('\u200b'); // zero-width placeholder carrying the gap span
                sb.setSpan(new FixedWidthSpan(blankWidthPx),
                        blankStart, blankStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int iconStart = sb.length();
                sb.append('\ufffc'); // object replacement character for the icon
                // The ALIGN_CENTER option of ImageSpan exists only from API 29; earlier versions
                // use CenteredImageSpan for the same vertical centering.
                sb.setSpan(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? new ImageSpan(icon, android.text.style.DynamicDrawableSpan.ALIGN_CENTER)
                                : new CenteredImageSpan(icon),
                        iconStart, iconStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ellipsizedText.setText(sb);
            ellipsizedText.setVisibility(View.VISIBLE);
            singleLineText.setVisibility(View.GONE);

            // Tapping the collapsed row expands it and reruns this method, which then takes the
            // expanded branch.
            conditionRow.setOnClickListener(v -> {
                expanded = true;
                updateConditionLayout();
            });
            conditionRow.setClickable(true);
            conditionRow.setFocusable(true);
            setRowBackground(true);

        } else {
            // The expanded form lifts the line limit so the whole condition shows; tapping again
            // collapses it.
            singleLineText.setMaxLines(Integer.MAX_VALUE);
            singleLineText.setVisibility(View.VISIBLE);
            ellipsizedText.setVisibility(View.GONE);

            conditionRow.setOnClickListener(v -> {
                expanded = false;
                updateConditionLayout();
            });
            conditionRow.setClickable(true);
            conditionRow.setFocusable(true);
            setRowBackground(true);
        }
    }

    /**
     * Occupies a fixed width in its parent run but draws nothing (used as a
     * gap between truncated text and the trailing icon).
     */
    public static final class FixedWidthSpan extends ReplacementSpan {
        /**
         * Width in pixels reserved by the span.
         */
        public final int width;

        public FixedWidthSpan(int width) {
            this.width = width;
        }

        /**
         * The font metrics are left unchanged, so the gap does not alter the line's height.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int baseline, int bottom, Paint paint) {
            // no-op — nothing to draw in the gap
        }
    }

    /**
     * A plain FrameLayout reports no baseline (-1); this one reports the first non-GONE child's
     * baseline plus that child's top margin, so the row's baseline alignment follows whichever
     * text view is visible.
     */
    public static final class BaselineFrameLayout extends FrameLayout {
        public BaselineFrameLayout(Context context) {
            super(context);
        }

        @Override
        public int getBaseline() {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                int childBaseline = child.getBaseline();
                if (childBaseline >= 0) {
                    // Children are added with FrameLayout.LayoutParams, which extend
                    // MarginLayoutParams, so the cast matches.
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    return childBaseline + params.topMargin;
                }
            }
            // Falls back to FrameLayout's own value when no visible child has a baseline.
            return super.getBaseline();
        }
    }

    /**
     * ImageSpan variant that centers the drawable on the current line's
     * vertical extent. Used below API 29 instead of ALIGN_CENTER.
     */
    public static final class CenteredImageSpan extends ImageSpan {
        public CenteredImageSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            // The translation is undone after drawing so that text drawn after the span keeps its
            // own position.
            canvas.save();
            // Centers on the line's full extent, not the baseline. Example: top 0, bottom 40 and a
            // 14px-high drawable give transY (0+40-14)/2 = 13.
            int transY = (top + bottom - b.getBounds().height()) / 2;
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Apply a pending item (tapped + returned) to the list by updating its
     * viewed time.
     */
    public final void applyPendingItem() {
        // Nothing pending, or a list that was never built, means there is nothing to update.
        if (pendingTime == null || pendingHid == null || itemListView == null) return;

        String time = DateTimeFormatUtil.formatTimeAgo(pendingTime);
        itemListView.updateStatus(pendingHid, time);

        // Cleared so a later result cannot stamp the same item a second time.
        pendingTime = null;
        pendingHid = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the item was opened, so it is stamped whether or not the
        // detail screen set RESULT_OK.
        if (requestCode == REQ_ITEM_DETAIL) {
            applyPendingItem();
        }
    }

    public final void updateCursor(SubscribeConditionModels.ItemListResponse response) {
        // A null response ends paging.
        if (response == null) {
            noMore = true;
            nextCursor = "";
            return;
        }
        // Boolean.TRUE.equals treats a missing hasMore flag as false.
        boolean hasMore = Boolean.TRUE.equals(response.getHasMore());
        String cursor = response.getNextCursor() == null ? "" : response.getNextCursor().trim();
        // A has-more flag without a usable cursor also ends paging, since there would be nothing
        // to send; a cursor of only spaces trims to nothing and lands here.
        if (!hasMore || StringUtils.isEmpty(cursor)) {
            noMore = true;
            nextCursor = "";
        } else {
            noMore = false;
            nextCursor = cursor;
        }
    }

    public final void requestItems(ItemListView2 view, int pageNum) {
        // Page 1 always goes through, while later pages stop at once when the server has reported
        // that no more remain.
        if (noMore && pageNum > 1) {
            view.finishRefresh();
            return;
        }
        if (pageNum > 1 && !scrolled) {
            view.finishRefresh();
            return;
        }
        if (pageNum > 1) {
            // Consume the scroll, so each further page needs another user scroll.
            scrolled = false;
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("conditionKey", conditionId);
        // Page 1 always starts from an empty cursor, so a reload restarts from the top even when
        // nextCursor holds a value.
        postData.put("nextCursor", pageNum <= 1 ? "" : StringUtils.defaultString(nextCursor));

        // The response handlers read the "view" and "pageNum" keys back from the response's state
        // data.
        Map<String, Object> stateData = new HashMap<>();
        stateData.put("view", view);
        stateData.put("pageNum", pageNum);

        new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                handleSuccess(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                handleFailure(response);
            }
        }, "subscribe.condition.result.list", postData, stateData).execute();
    }

    public final void handleFailure(ApiResponse response) {
        ItemListView2 view = null;
        // A missing or wrongly typed state map leaves view null; the error is still shown and
        // progress is still dismissed.
        try {
            Map<String, Object> stateData = (Map<String, Object>) response.getStateData();
            if (stateData != null) {
                view = (ItemListView2) stateData.get("view");
            }
        } catch (Exception ignored) {
        }
        dismissProgress();
        // The server's message takes priority and the generic server error is used only when it is
        // empty.
        showSimpleMessage(StringUtils.isNotEmpty(response.getMessage())
                ? response.getMessage() : getString(R.string.errorWebServer));
        if (view != null) view.finishRefresh();
    }

    public final void handleSuccess(ApiResponse response) {
        ItemListView2 view = null;
        // Treated as page 1 when the state data carries no integer page number.
        int currentPage = 1;
        try {
            Map<String, Object> stateData = (Map<String, Object>) response.getStateData();
            if (stateData != null) {
                view = (ItemListView2) stateData.get("view");
                Object pageObj = stateData.get("pageNum");
                if (pageObj instanceof Integer) {
                    currentPage = (Integer) pageObj;
                }
            }

            String jsonData = response.getJsonData();
            // Early returns still run the finally block, so progress is dismissed and the refresh
            // is ended.
            if (StringUtils.isEmpty(jsonData)) {
                showSimpleMessage(getString(R.string.errorWebServer));
                return;
            }

            SubscribeConditionModels.ItemListResponse result =
                    new com.google.gson.Gson().fromJson(jsonData, SubscribeConditionModels.ItemListResponse.class);
            if (result == null) {
                showSimpleMessage(getString(R.string.errorWebServer));
                return;
            }
            // A response that parses but reports failure shows its own message, or the generic
            // error when it has none.
            if (!result.isResult()) {
                showSimpleMessage(StringUtils.isNotEmpty(result.getMessage())
                        ? result.getMessage() : getString(R.string.errorWebServer));
                return;
            }

            // Text passed in the Intent takes priority; the server's text is used only when none
            // was passed, and refreshConditionText then resets the banner to collapsed.
            if (StringUtils.isEmpty(conditionText)) {
                String backendText = result.getConditionText();
                if (StringUtils.isNotEmpty(backendText)) {
                    conditionText = backendText;
                    refreshConditionText();
                }
            }

            // appendBatches returns the number of entries added, and with no view this counts as
            // zero.
            int added = view != null ? view.appendBatches(result.getBatchList()) : 0;
            updateCursor(result);

            // With nothing new added the view's refresh listener is cleared; otherwise the view
            // moves on to its next page.
            if (added == 0) {
                if (view != null) view.clearRefreshListener();
            } else {
                if (view != null) view.nextPage();
            }

            // Only the first page sets the result, returning the condition id with RESULT_OK to
            // the caller once data has loaded.
            if (currentPage <= 1) {
                Intent data = new Intent();
                data.putExtra(EXTRA_CONDITION_ID, conditionId);
                setResult(RESULT_OK, data);
            }
        } catch (Exception e) {
            showSimpleMessage(getString(R.string.errorWebServer));
        } finally {
            // After page 1 any scroll counted during the load is dropped, so page 2 waits for a
            // new scroll.
            if (currentPage <= 1) {
                scrolled = false;
            }
            dismissProgress();
            if (view != null) view.finishRefresh();
        }
    }

    public final void refreshConditionText() {
        // Both text views get the full text, and updateConditionLayout later replaces the
        // collapsed one with the ellipsized form.
        final String text = StringUtils.defaultString(conditionText);
        singleLineText.setText(text);
        ellipsizedText.setText(text);
        // Each change of text starts in the collapsed state.
        expanded = false;
        // Defer so the layout decision uses the container's measured width.
        textContainer.post(this::updateConditionLayout);
    }

    public final void setRowBackground(boolean clickable) {
        if (clickable) {
            TypedValue outValue = new TypedValue();
            // Uses the theme's selectableItemBackground for press feedback, and leaves the
            // background unchanged if the theme cannot resolve it.
            if (getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true)) {
                conditionRow.setBackgroundResource(outValue.resourceId);
            }
        } else {
            conditionRow.setBackground(null);
        }
    }
}
