/*
 * Shows the seller's priority-sort quota screen. onCreate finds and wires every view, then
 * loadQuota requests the quota. The reply either fills the content scroll from the first group in
 * the response or switches to the empty scroll. showGroupView stores the group in the group field,
 * and openQuotaAd and openSlotAd read that field to build dialog parameters. Both pass
 * this::loadQuota along with those parameters. Tracking goes through sendUsageEvent and
 * sendPermissionEvent, and permissionChecked limits the permission event to one per activity
 * instance.
 */
package com.zennotia.mobile.activity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.PrioritySortQuotaData;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.PrioritySortUi;
import com.zennotia.mobile.ui.PrioritySortUi.PrioritySortParams;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SellPrioritySortActivity extends BaseActivity {

    public TextView totalCountText;
    public TextView summaryTextTop;
    public TextView summaryTextBottom;
    public TextView endTimeText;
    public TextView titleOne;
    public TextView titleTwo;
    public TextView titleThree;
    public TextView titleFour;
    public ProgressBar progressBar;
    public ScrollView emptyScroll;
    public ScrollView contentScroll;

    public LinearLayout slotContainer;

    public View addQuotaButton;
    public View noQuotaView;

    /**
     * Set only by showGroupView and never cleared here, so a later empty or failed reload leaves
     * the previous group in place. While it is still null, openQuotaAd and openSlotAd return
     * without doing anything.
     */
    public PrioritySortQuotaData.Group group;
    /**
     * Becomes true on the first successful response, so sendPermissionEvent reports only that
     * first result even when loadQuota runs again.
     */
    public boolean permissionChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_priority_sort_activity);
        new ToolbarController(this).setTitle(getString(R.string.sell_priority_sort_title));

        progressBar = findViewById(R.id.sell_priority_sort_progress);
        emptyScroll = findViewById(R.id.sell_priority_sort_empty_scroll);
        contentScroll = findViewById(R.id.sell_priority_sort_content_scroll);
        titleOne = findViewById(R.id.sell_priority_sort_title_one);
        titleTwo = findViewById(R.id.sell_priority_sort_title_two);
        titleThree = findViewById(R.id.sell_priority_sort_title_three);
        titleFour = findViewById(R.id.sell_priority_sort_title_four);

        // Must run before loadQuota, because the request callbacks write into the fields that
        // bindViews fills. setSectionTitles needs the four title views found above.
        bindViews();
        setSectionTitles();
        View sellReviewNotice = findViewById(R.id.sell_paid_notice_actionbar);
        sellReviewNotice.setOnClickListener(view -> {
            sendUsageEvent("無權限-前往查看年約方案");
            saveSearch(getString(R.string.sell_priority_sort_url), true);
        });

        // The first request starts only after every view field is bound.
        loadQuota();
    }

    public final void bindViews() {
        addQuotaButton = findViewById(R.id.sell_priority_sort_add);
        noQuotaView = findViewById(R.id.sell_priority_sort_no_quota);
        totalCountText = findViewById(R.id.sell_priority_sort_count_text);
        summaryTextTop = findViewById(R.id.sell_priority_sort_summary_top);
        summaryTextBottom = findViewById(R.id.sell_priority_sort_summary_bottom);
        endTimeText = findViewById(R.id.sell_priority_sort_end_time);
        slotContainer = findViewById(R.id.sell_priority_sort_cards_container);

        // A tap does nothing until a group with a positive remaining count has been loaded.
        addQuotaButton.setOnClickListener(v ->
                openQuotaAd()
        );
    }


    public final void setSectionTitles() {
        // Passing null for the accent text gives only the bullet prefix and the hanging indent,
        // with no bold span.
        setBulletText(titleOne, getString(R.string.sell_priority_sort_title_one), null);
        setBulletText(titleTwo, getString(R.string.sell_priority_sort_title_two), null);
        setBulletText(titleThree, getString(R.string.sell_priority_sort_title_three), null);
        setBulletText(titleFour, getString(R.string.sell_priority_sort_title_four), null);
    }

    /**
     * Both scrolls are hidden and the spinner is shown before each request, so stale content is
     * not visible while this method runs again as the dialog callback.
     */
    private void loadQuota() {
        progressBar.setVisibility(View.VISIBLE);
        emptyScroll.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);

        ApiRequest api = new ApiRequest(new ApiRequest.ApiCallback(this) {
            @Override
            public void onRequestFailed(ApiResponse apiResponse) {
                progressBar.setVisibility(View.GONE);
                // The failure path never calls sendPermissionEvent, so permissionChecked stays
                // false and a later successful load can still report.
                showRetryError();
                showEmptyView();
            }
            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {
                progressBar.setVisibility(View.GONE);
                boolean hasGroups = false;
                PrioritySortQuotaData.Group parsedGroup = null;

                // The response leads to one of three outcomes. A non-empty JSON array with a
                // parsable first group shows that group. A non-empty array whose parse returns
                // null shows a default Group. A null or empty body, JSON that is not an array, or
                // "[]" shows the empty view.
                try {
                    String raw = apiResponse.getJsonData();
                    if (raw != null && !raw.isEmpty()) {
                        JsonElement quotaJson = JsonParser.parseString(raw);
                        if (quotaJson.isJsonArray()) {
                            hasGroups = quotaJson.getAsJsonArray().size() > 0;
                            if (hasGroups) {
                                parsedGroup = PrioritySortQuotaData.parseFirstGroup(raw);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If parseFirstGroup throws, hasGroups is already true, so a default Group is
                    // still shown after the toast. If parseString throws, hasGroups stays false
                    // and the empty view appears.
                    showErrorToast();
                }
                if (hasGroups && parsedGroup != null) {
                    showGroupView(parsedGroup);
                } else if (hasGroups) {
                    // groups exist but the first one could not be parsed
                    showGroupView(new PrioritySortQuotaData.Group());
                } else {
                    showEmptyView();
                }
                // An empty array is reported as no permission, and so is an unparsable body.
                sendPermissionEvent(hasGroups);
            }
        }, "item.publish.prioritySort.quota", new HashMap<>());
        api.execute();
    }

    public final void showGroupView(PrioritySortQuotaData.Group parsedGroup) {
        group = parsedGroup;
        emptyScroll.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        // Binds from the field just assigned, so the views and the later dialog parameters use the
        // same group.
        bindGroup(group);
    }

    public final void bindGroup(PrioritySortQuotaData.Group g) {
        int totalCount = g.getTotalCount();
        int usedCount = g.getUsedCount();
        int remainingCount = g.getRemainingCount();

        // The total count fills the single format argument of the string resource.
        totalCountText.setText(getString(R.string.sell_priority_sort_total_count, totalCount));
        String usageText = formatCountText(usedCount, remainingCount);
        summaryTextTop.setText(usageText);
        summaryTextTop.setContentDescription(usageText);
        summaryTextBottom.setText(usageText);
        summaryTextBottom.setContentDescription(usageText);
        endTimeText.setText(StringUtils.defaultString(g.endTime));

        // The button is shown only while remainingCount is above zero, the no-quota note only
        // when it is not. openQuotaAd checks the same count again before opening the dialog.
        boolean hasRemaining = remainingCount > 0;
        addQuotaButton.setVisibility(hasRemaining ? View.VISIBLE : View.GONE);
        noQuotaView.setVisibility(hasRemaining ? View.GONE : View.VISIBLE);

        // The slot cards are rebuilt every time a group is bound.
        bindSlots(g.getUsedSlots());
    }

    public final void bindSlots(List<PrioritySortQuotaData.Slot> usedSlots) {
        // Old cards are removed first so that a reload does not stack duplicates. With null or no
        // slots the whole container is hidden.
        slotContainer.removeAllViews();
        if (usedSlots == null || usedSlots.isEmpty()) {
            slotContainer.setVisibility(View.GONE);
            return;
        }

        slotContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Spacing is set in dp and converted to pixels. At density 2.0 the 12dp container padding
        // becomes 24px and each 16dp card margin becomes 32px, so the first card sits 56px below
        // the container's top edge.
        int topPadding = dpToPx(12);
        slotContainer.setPadding(0, topPadding, 0, 0);

        for (int i = 0; i < usedSlots.size(); i++) {
            PrioritySortQuotaData.Slot slot = usedSlots.get(i);
            View item = inflater.inflate(R.layout.sell_priority_sort_slot_item, slotContainer, false);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.topMargin = dpToPx(16);
            item.setLayoutParams(lp);

            ImageView thumb = item.findViewById(R.id.sell_priority_sort_slot_thumb);
            TextView price = item.findViewById(R.id.sell_priority_sort_slot_price);
            TextView title = item.findViewById(R.id.sell_priority_sort_slot_title);
            TextView address = item.findViewById(R.id.sell_priority_sort_slot_address);
            TextView link = item.findViewById(R.id.sell_priority_sort_slot_link);
            View divider = item.findViewById(R.id.sell_priority_sort_slot_divider);

            // defaultString turns a null price or name into an empty string rather than leaving
            // the previous text.
            price.setText(StringUtils.defaultString(slot.price));
            title.setText(StringUtils.defaultString(slot.hname));

            // A blank address hides the row instead of leaving an empty gap.
            if (StringUtils.isNotBlank(slot.address)) {
                address.setVisibility(View.VISIBLE);
                address.setText(slot.address);
            } else {
                address.setVisibility(View.GONE);
            }

            // A non-blank image URL is loaded through the spinner request builder. Otherwise the
            // default thumbnail drawable is set.
            if (StringUtils.isNotBlank(slot.image)) {
                LoadingSpinnerFactory.createSpinnerRequest(this)
                        .load(slot.image)
                        .into(thumb);
            } else {
                thumb.setImageResource(R.drawable.default_thumb);
            }

            // Each card's link captures its own slot, so the dialog gets that slot's ehid.
            link.setOnClickListener(v -> openSlotAd(slot));
            // The divider is made visible on every card, including the last one.
            divider.setVisibility(View.VISIBLE);
            slotContainer.addView(item);
        }
    }

    /**
     * The format arguments are ordered used count first, then remaining count.
     */
    public final String formatCountText(int used, int remaining) {
        return getString(R.string.sell_priority_sort_usage_count, used, remaining);
    }

    public final void showEmptyView() {
        contentScroll.setVisibility(View.GONE);
        emptyScroll.setVisibility(View.VISIBLE);
        // The icon is resized every time the empty view is shown.
        syncIconSize();
    }

    public final void openQuotaAd() {
        if (group == null) return;
        int vacancies = group.getRemainingCount();
        if (vacancies <= 0) return;
        // Built with first argument 1, the whole remaining count and no slot id. For example, a
        // remaining count of 2 yields PrioritySortParams(1, 2, adNo, null, reload).
        PrioritySortParams params = new PrioritySortParams(1, vacancies, group.adNo, null, this::loadQuota);
        PrioritySortUi.showPrioritySortDialog(this, params);
    }

    public final void openSlotAd(PrioritySortQuotaData.Slot slot) {
        if (group == null || slot == null) return;
        // Built with first argument 2, a count of 1 and the tapped slot's ehid, unlike
        // openQuotaAd.
        PrioritySortParams params = new PrioritySortParams(2, 1, group.adNo, slot.ehid, this::loadQuota);
        PrioritySortUi.showPrioritySortDialog(this, params);
    }

    public final void syncIconSize() {
        TextView text = findViewById(R.id.sell_priority_sort_empty_text);
        ImageView icon = findViewById(R.id.sell_priority_sort_empty_icon);
        // The work is deferred through post to a later run of the UI queue. A non-positive line
        // height leaves the icon unchanged; otherwise the icon becomes a square one text line
        // high.
        text.post(() -> {
            int lineHeight = text.getLineHeight();
            if (lineHeight <= 0) {
                return;
            }
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = lineHeight;
            params.height = lineHeight;
            icon.setLayoutParams(params);
        });
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 12dp at density
        // 2.625 gives 31.5 + 0.5, which truncates to 32.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sends a usage event with a fixed action label.
     */
    public void onAddSucceeded() {
        sendUsageEvent("新增成功");
    }

    /**
     * Sends a usage event with a fixed action label.
     */
    public void onReplaceSucceeded() {
        sendUsageEvent("替換成功");
    }

    public final void sendPermissionEvent(boolean hasPermission) {
        if (permissionChecked) return;
        permissionChecked = true;
        dispatchTracker(createEventBuilder("seller_service")
                .createEvent(null, "智能排序頁面", hasPermission ? "有權限" : "沒權限", null, null, getMemberTrackingParams()));
    }

    public final void sendUsageEvent(String action) {
        dispatchTracker(createEventBuilder("seller_service")
                .createEvent(null, "智能排序使用", action, null, null, getMemberTrackingParams()));
    }

    /**
     * The bullet prefix is prepended to the text, and an IndentSpan covering the whole string
     * indents wrapped lines by the prefix width. As a result, continuation lines align with the
     * text after the bullet rather than under it.
     */
    public static void setBulletText(TextView textView, String text, String accentText) {
        String value = "． " + text;
        SpannableString spanned = new SpannableString(value);
        // The prefix is measured with the target view's own paint, and Math.ceil keeps the indent
        // from being narrower than the rendered prefix.
        int bulletIndentPx = (int) Math.ceil(textView.getPaint().measureText("． "));
        spanned.setSpan(new IndentSpan(bulletIndentPx), 0, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (accentText != null && !accentText.isEmpty()) {
            // The search runs over the prefixed string, so the offsets match the span text. Only
            // the first match is bolded, and a missing match adds no bold.
            int start = value.indexOf(accentText);
            if (start >= 0) {
                spanned.setSpan(new StyleSpan(Typeface.BOLD), start, start + accentText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanned);
    }

    /**
     * Makes a hanging indent: the first line of the span gets margin 0 and every later line gets
     * restMargin.
     */
    public static final class IndentSpan implements LeadingMarginSpan {
        public final int firstMargin;
        public final int restMargin;

        public IndentSpan(int restMargin) {
            this.firstMargin = 0;
            this.restMargin = restMargin;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return first ? firstMargin : restMargin;
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top,
                                      int baseline, int bottom, CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            // 只用於排版，不需要額外繪製
        }
    }
}
