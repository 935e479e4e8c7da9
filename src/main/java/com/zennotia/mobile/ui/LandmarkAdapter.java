/*
 * Lists landmark search results in a RecyclerView whose rows are built in code. When the first
 * landmark has no search value, it becomes a header row of view type 2 offering a direct keyword
 * search. Binding that header stores it in searchLandmark, and its name is then bolded inside
 * other rows' titles. Other rows show type, title, location and an item count, and slide up the
 * first time each new position is reached while scrolling forward. Clicks on any row, header
 * included, go to OnItemClickListener with the landmark and its adapter position.
 */
package com.zennotia.mobile.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Landmark;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter listing landmarks for a search keyword.
 */
public class LandmarkAdapter extends RecyclerView.Adapter<LandmarkAdapter.LandmarkHolder> {
    public interface OnItemClickListener {
        void onItemClick(final View anchor, final Landmark landmark, final int position);
    }

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The list passed in is kept by reference, not copied. addLandmarks and clearLandmarks change
     * it without notifying the RecyclerView.
     */
    public List<Landmark> landmarks;
    /**
     * Set when the header row is bound. Rows bound before that, or when no header exists, get no
     * keyword highlighting.
     */
    public Landmark searchLandmark;
    /**
     * Highest position already animated; it starts at -1 so position 0 animates on its first bind.
     */
    public int lastAnimatedPosition = -1;

    public OnItemClickListener listener;

    public LandmarkAdapter(final List<Landmark> landmarks
            , final OnItemClickListener listener) {
        this.landmarks = landmarks;
        this.listener = listener;
    }

    public void addLandmarks(List<Landmark> landmarks) {
        this.landmarks.addAll(landmarks);
    }

    public void clearLandmarks() {
        this.landmarks.clear();
    }

    /**
     * Rounds to the nearest pixel: 52dp at density 2.625 is 136.5, plus 0.5 is 137.0, which casts
     * to 137.
     */
    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Bolds the first occurrence of the keyword as given, else its lower-case form, else its
     * upper-case form. "台北車站" with "車站" becomes "台北<b>車站</b>". Mixed-case text such as "Taipei"
     * for "taipei" gets no bold. replaceFirst matches the keyword literally, and the result is
     * parsed as HTML.
     */
    public final Spanned highlightMatch(String text, String keyword) {
        for (String item : Arrays.asList(keyword, keyword.toLowerCase(), keyword.toUpperCase())) {
            if (text.indexOf(item) != -1) {
                text = text.replaceFirst(Pattern.quote(item),
                        Matcher.quoteReplacement(String.format("<b>%s</b>", item)));
                break;
            }
        }
        return Html.fromHtml(text);
    }

    /**
     * City name followed by area name, or the city alone when the area is null or empty; for
     * example 台北市 and 中正區 give 台北市中正區.
     */
    public final String formatLocation(Landmark landmark) {
        return String.format("%s%s"
                , landmark.getCityName()
                , StringUtils.isEmpty(landmark.getAreaName()) ? "" : landmark.getAreaName());
    }

    /**
     * A null search value on the first entry marks it as the direct-search header. An empty list
     * has no header.
     */
    public boolean hasSearchHeader() {
        if (landmarks.isEmpty()) {
            return false;
        }
        return landmarks.get(0).getSearchValue() == null;
    }

    /**
     * Route landmarks carry their location in the title instead of the area line. The type match
     * ignores case.
     */
    public final boolean isRouteType(Landmark landmark) {
        return "route".equalsIgnoreCase(landmark.getType());
    }

    public void bindArea(LandmarkHolder holder, int position, Landmark landmark) {
        holder.areaView.setText(formatLocation(landmark));
        holder.areaView.setVisibility(isRouteType(landmark) ? View.GONE : View.VISIBLE);
    }

    /**
     * A position animates only when it exceeds every earlier one, so rows scrolled back into view
     * don't slide again. The row is measured unconstrained to get its natural height, which
     * becomes its start offset. The duration is random from 0 to 332 ms, so rows shown together
     * finish at different times.
     */
    public void animateEntry(LandmarkHolder holder, int position, Landmark landmark) {
        if (lastAnimatedPosition >= position) {
            return;
        }
        lastAnimatedPosition = position;

        // 取得元件高度
        holder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = holder.itemView.getMeasuredHeight();
        // 建立動畫物件
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                holder.itemView, "translationY", measuredHeight, 0);
        // 動畫時間
        animator.setDuration(new Random().nextInt(333));
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Stores the header landmark for highlighting, and shows 關鍵字 in the count slot instead of an
     * item count.
     */
    public void bindSearchHeader(LandmarkHolder holder, int position) {
        searchLandmark = landmarks.get(position);

        holder.titleView.setText(Html.fromHtml(
                String.format("直接搜尋 <b>%s</b> 的物件", searchLandmark.getName())));
        holder.countView.setText("關鍵字");
    }

    public void bindType(LandmarkHolder holder, int position, Landmark landmark) {
        holder.typeView.setText(landmark.getTypeName());
    }

    /**
     * Greys everything after the leading digits. For 12 the text is "12 筆物件"; the digits cover
     * indices 0 to 2, so the grey span runs from 2 to 6 and the number keeps the orange text
     * color. Using the digit length as the start relies on the number coming first in the string.
     */
    public void bindItemCount(LandmarkHolder holder, int position, Landmark landmark) {
        String countString = String.format("%d 筆物件", landmark.getItemsCount());
        SpannableString countSpan = new SpannableString(countString);
        Matcher matcher = Pattern.compile("(\\d+)").matcher(countString);
        if (matcher.find()) {
            String countDigits = matcher.group(1);
            int greyColor = Color.parseColor("#999999");
            int start = countDigits.length();
            int end = countString.length();
            countSpan.setSpan(new ForegroundColorSpan(greyColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.countView.setText(countSpan);
    }

    @Override
    public void onBindViewHolder(LandmarkHolder holder, int position) {
        // Header holders are only created for position 0 when hasSearchHeader is true, so here
        // position indexes the header landmark.
        if (holder instanceof SearchHeaderHolder) {
            // 直接搜尋的 landmark
            bindSearchHeader(holder, position);
            return;
        }

        Landmark landmark = landmarks.get(position);
        // Until the header is bound, keywords is null and the title is parsed as HTML without
        // bolding.
        String keywords = searchLandmark == null ? null : searchLandmark.getName();
        // Route rows prepend the location, as in 台北市中正區 followed by the name.
        String text = String.format("%s%s"
                , isRouteType(landmark) ? formatLocation(landmark) : ""
                , landmark.getName());
        // Both branches go through Html.fromHtml, so markup inside landmark names is interpreted.
        holder.titleView.setText(keywords == null ? Html.fromHtml(text) : highlightMatch(text, keywords));

        bindType(holder, position, landmark);
        bindArea(holder, position, landmark);
        bindItemCount(holder, position, landmark);
        animateEntry(holder, position, landmark);
    }

    /**
     * Header row with one title line and a right-hand count, but no type or area views. This is
     * why onBindViewHolder returns right after bindSearchHeader.
     */
    public LandmarkHolder createSearchHeader(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        int smallSpace = dpToPx(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LandmarkHolder holder = new SearchHeaderHolder(layout);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 52));
        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setLayoutParams(linearParams);
        innerLayout.setPadding(smallSpace, 0, smallSpace, 0);
        innerLayout.setBackgroundColor(Color.WHITE);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(innerLayout);

        // Zero width with weight 1 lets the title take all the space left beside the 90dp count
        // column.
        linearParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.weight = 1.0f;
        LinearLayout linkNameLayout = new LinearLayout(context);
        linkNameLayout.setOrientation(LinearLayout.VERTICAL);
        linkNameLayout.setLayoutParams(linearParams);
        linkNameLayout.setGravity(Gravity.CENTER_VERTICAL);
        innerLayout.addView(linkNameLayout);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView linkTextView = new TextView(context);
        holder.titleView = linkTextView;
        linkTextView.setLayoutParams(linearParams);
        linkTextView.setTextSize(14.0F);
        linkTextView.setTextColor(Color.parseColor("#333333"));
        linkTextView.setSingleLine();
        linkTextView.setEllipsize(TextUtils.TruncateAt.END);
        linkNameLayout.addView(linkTextView);

        linearParams = new LinearLayout.LayoutParams(
                dpToPx(context, 90),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.leftMargin = smallSpace;
        LinearLayout linkCountLayout = new LinearLayout(context);
        linkCountLayout.setOrientation(LinearLayout.VERTICAL);
        linkCountLayout.setLayoutParams(linearParams);
        linkCountLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        innerLayout.addView(linkCountLayout);

        linearParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.weight = 1.0F;
        View view = new Space(context);
        view.setLayoutParams(linearParams);
        linkCountLayout.addView(view);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView linkCountTextView = new TextView(context);
        holder.countView = linkCountTextView;
        linkCountTextView.setLayoutParams(linearParams);
        linkCountTextView.setTextSize(14.0F);
        linkCountTextView.setTextColor(Color.parseColor("#FF7D0A"));
        linkCountTextView.setSingleLine();
        linkCountTextView.setEllipsize(TextUtils.TruncateAt.END);
        linkCountLayout.addView(linkCountTextView);

        return holder;
    }

    @Override
    public LandmarkHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 2 is the header type returned by getItemViewType.
        if (viewType == 2) {
            return createSearchHeader(viewGroup, viewType);
        }

        Context context = viewGroup.getContext();
        int smallSpace = dpToPx(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LandmarkHolder holder = new LandmarkHolder(layout);

        // A 52dp-tall white strip with 16dp side padding, matching the header row.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 52));
        LinearLayout innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setLayoutParams(linearParams);
        innerLayout.setPadding(smallSpace, 0, smallSpace, 0);
        innerLayout.setBackgroundColor(Color.WHITE);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(innerLayout);

        linearParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.weight = 1.0f;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so layout params are set by hand. The layout must contain the
        // type, title and area ids.
        View itemNameLayout = inflater.inflate(R.layout.item_landmark, null);
        itemNameLayout.setLayoutParams(linearParams);
        holder.typeView = itemNameLayout.findViewById(R.id.item_landmark_type);
        holder.titleView = itemNameLayout.findViewById(R.id.item_landmark_title);
        holder.areaView = itemNameLayout.findViewById(R.id.item_landmark_area);
        innerLayout.addView(itemNameLayout);

        LinearLayout linkNameLayout = new LinearLayout(context);

        linearParams = new LinearLayout.LayoutParams(
                dpToPx(context, 90),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.leftMargin = smallSpace;
        LinearLayout linkCountLayout = new LinearLayout(context);
        linkCountLayout.setOrientation(LinearLayout.VERTICAL);
        linkCountLayout.setLayoutParams(linearParams);
        linkCountLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        innerLayout.addView(linkCountLayout);

        linearParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.weight = 1.0F;
        View view = new Space(context);
        view.setLayoutParams(linearParams);
        linkCountLayout.addView(view);

        linearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView linkCountTextView = new TextView(context);
        holder.countView = linkCountTextView;
        linkCountTextView.setLayoutParams(linearParams);
        linkCountTextView.setTextSize(14.0F);
        linkCountTextView.setTextColor(Color.parseColor("#FF7D0A"));
        linkCountTextView.setSingleLine();
        linkCountTextView.setEllipsize(TextUtils.TruncateAt.END);
        linkCountLayout.addView(linkCountTextView);

        return holder;
    }

    @Override
    public int getItemCount() {
        return landmarks == null ? 0 : landmarks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position except a header at 0 uses the default type 0.
        if (hasSearchHeader() && position == 0) {
            return 2;
        }
        return super.getItemViewType(position);
    }

    public class LandmarkHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView areaView;
        public TextView countView;
        public TextView typeView;

        public LandmarkHolder(View layout) {
            super(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    // The position is read at click time rather than bind time, so it stays
                    // correct after items are inserted or removed.
                    int position = getAdapterPosition();
                    if (position < 0) {
                        /* Refer to RecyclerView#NO_POSITION
                         * Constant returned from r(),
                         * used when the adapter position is unknown.
                         */
                        return;
                    }

                    listener.onItemClick(v, landmarks.get(position), position);
                }
            });
        }
    }

    /**
     * Marks the header row for onBindViewHolder. It keeps the base click handling, so a header
     * click reports the header landmark at position 0.
     */
    public class SearchHeaderHolder extends LandmarkHolder {
        public SearchHeaderHolder(View layout) {
            super(layout);
        }
    }
}
