/*
 * Builds a scrollable detail screen for one house listing from a raw data map. The constructor
 * only prepares pixel paddings and the image loader. setDat wraps the map in a HouseEditModel and
 * runs setupContent, then setupFrm, which stacks these sections in order: an image slider card, a
 * main info card, a rental card only for rentals, a description card and a contact card. The
 * ActionListener set through setHan is read when a button is clicked, not when it is built, so it
 * may be set before or after setDat. getSavBtn and addSaveSpacer read data and contentLayout, so
 * they only work after setDat has run.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennotia.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

/**
 * 房屋詳情頁面
 */
public class HouseDetailView extends ScrollView {
    /**
     * Shared logger for the trace messages written during setup and on button clicks.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(PropertyFormView.class);
    /**
     * Set to 16 dp in pixels by initView and used for card padding, bottom margins between
     * sections and gaps inside rows.
     */
    public int padding;
    /**
     * Set to 8 dp in pixels by initView.
     */
    public int smallPadding;
    /**
     * Vertical container that setupContent creates as the ScrollView's single child. It stays null
     * until setDat has run, and addSaveSpacer does nothing while it is null.
     */
    public ViewGroup contentLayout;
    /**
     * Assigned in setupPhone to the second phone line, the one built from getDisplayTel2.
     */
    public TextView mobilePhoneView;
    /**
     * Assigned in setupPhone to the first phone line, the one built from getDisplayTel1.
     */
    public TextView localPhoneView;
    /**
     * The row holding the phone icon and both phone lines, stored at the end of setupPhone.
     */
    public LinearLayout phoneLayout;
    /**
     * Cache for getSavBtn, so the bar is built once and the same view is returned on every later
     * call.
     */
    public View saveBar;

    public Context context;

    /**
     * Interned object id taken from the model in setDat.
     */
    public String modelId;
    public HouseEditModel model;
    public ImageLoader imageLoader;
    /**
     * Images are scaled to fill the target view exactly and decoded as RGB_565, which takes 2
     * bytes per pixel instead of the 4 used by ARGB_8888. An empty URI shows the avatar drawable.
     */
    public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageForEmptyUri(R.drawable.avatar)
            .build();

    /**
     * Raw listing data passed to setDat. isEditing reads the "hid" key and setupDesc reads the
     * "remarkDirtied" key directly; everything else goes through the model.
     */
    public Map<String, Object> data;

    /**
     * May be null. Both click handlers check it at click time and return quietly when it is
     * missing.
     */
    public ActionListener listener;


    /**
     * Builds no content here. Nothing is shown until setDat supplies data.
     */
    public HouseDetailView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Static accessor used by the layout listener in addSaveSpacer to reach contentLayout on the
     * outer view.
     */
    public static ViewGroup getContentLayout(HouseDetailView view) {
        return view.contentLayout;
    }

    /**
     * Converts with the stored context, so it only works after initView has set that context.
     */
    public int toPx(int dps) {
        return ViewFactory.dpToPx(context, dps);
    }

    /**
     * Returns a white vertical card padded by padding on every side. The minimum height of 200 is
     * in raw pixels, not dp. Callers replace the layout params, and setupFrm also clears the
     * padding.
     */
    public LinearLayout createCard() {
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(Color.WHITE);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setMinimumHeight(200);
        return row;
    }

    /**
     * Builds a row containing a full-width inner layout that shows "label：" and then the value.
     * When drawableRes is not null, the drawable is placed after the value text with a 4 dp gap;
     * setupMain uses this to put the map icon on the address row.
     */
    public LinearLayout createInfoRow(String label, String value, Integer drawableRes) {
        LinearLayout row = ViewFactory.createRowLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout content = new LinearLayout(context);

        {
            LinearLayout.LayoutParams params = ViewFactory.matchWrapParams();
            content.setLayoutParams(params);
        }

        row.addView(content);

        {
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();
            TextView labelView = createLabelView();
            labelView.setLayoutParams(params);
            labelView.setText(String.format("%s：", label));
            content.addView(labelView);
        }

        {
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();
            TextView valueView = createValueView();
            valueView.setLayoutParams(params);
            valueView.setText(value);

            // Null means the value is shown without an icon.
            if (!(drawableRes == null)) {
                valueView.setCompoundDrawablePadding(toPx(4));
                valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(drawableRes), null);
            }
            content.addView(valueView);
        }

        return row;
    }

    /**
     * Each column gets weight 1 out of a sum of 2, so each takes half the row width. The right
     * column container is always added, even when it stays empty, so a lone left pair keeps half
     * the width instead of stretching across the row.
     */
    public LinearLayout createTwoColumnRow(String leftLabel, String leftValue, String rightLabel, String rightValue) {
        LinearLayout row = ViewFactory.createRowLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setWeightSum(2);

        // Left column
        {
            LinearLayout.LayoutParams params = ViewFactory.weightedMatchParams();
            params.weight = 1;
            LinearLayout weightedContent = new LinearLayout(context);
            weightedContent.setLayoutParams(params);
            weightedContent.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(weightedContent);

            LinearLayout content = new LinearLayout(context);
            {
                LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
                content.setLayoutParams(lp);
            }
            weightedContent.addView(content);

            // Label
            {
                LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
                TextView labelView = createLabelView();
                labelView.setLayoutParams(lp);
                labelView.setText(String.format("%s：", leftLabel));
                content.addView(labelView);
            }

            // Value
            {
                LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
                TextView valueView = createValueView();
                valueView.setLayoutParams(lp);
                valueView.setText(leftValue);
                content.addView(valueView);
            }
        }

        // Right column
        {
            LinearLayout.LayoutParams params = ViewFactory.weightedMatchParams();
            params.weight = 1;
            LinearLayout weightedContent = new LinearLayout(context);
            weightedContent.setLayoutParams(params);
            weightedContent.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(weightedContent);

            // A null or empty rightLabel leaves the right half blank, and rightValue is then
            // ignored. The pairing loops use this to pad an odd final entry.
            if (!StringUtils.isEmpty(rightLabel)) {

                LinearLayout content = new LinearLayout(context);
                {
                    LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
                    content.setLayoutParams(lp);
                }
                weightedContent.addView(content);

                // Label
                {
                    LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
                    TextView labelView = createLabelView();
                    labelView.setLayoutParams(lp);
                    labelView.setText(String.format("%s：", rightLabel));
                    content.addView(labelView);
                }

                // Value
                {
                    LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
                    TextView valueView = createValueView();
                    valueView.setLayoutParams(lp);
                    valueView.setText(rightValue);
                    content.addView(valueView);
                }
            }
        }

        return row;
    }

    /**
     * Works like createInfoRow but without an icon, and with an optional note appended to the
     * value in smaller gray text. The row is a plain LinearLayout rather than a factory row.
     */
    public LinearLayout createInfoRowWithNote(String label, String value, String note) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout content = new LinearLayout(context);

        {
            LinearLayout.LayoutParams params = ViewFactory.matchWrapParams();
            content.setLayoutParams(params);
        }

        row.addView(content);

        {
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();
            TextView labelView = createLabelView();
            labelView.setLayoutParams(params);
            labelView.setText(String.format("%s：", label));
            content.addView(labelView);
        }

        {
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();
            TextView valueView = createValueView();
            valueView.setLayoutParams(params);
            valueView.setText(value);

            // When the note is null or empty, the value text set just above is kept unstyled.
            if (note != null && note.length() > 0) {
                // Example: value "A" and note "B" give the text "A - B". startAt is indexOf(" -"),
                // which is 1, and endAt is 5, so " - B" is drawn at 90% size in gray while "A"
                // keeps the normal value style.
                String text = value + String.format(" - %s", note);
                Spannable spannable = new SpannableString(text);

                int startAt = text.indexOf(" -");
                int endAt = text.length();

                spannable.setSpan(
                        new RelativeSizeSpan(0.9f),
                        startAt,
                        endAt,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#666666")),
                        startAt,
                        endAt,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                valueView.setText(spannable);
            }

            content.addView(valueView);
        }

        return row;
    }

    /**
     * Gray label style at 14; setTextSize with a bare number is measured in sp.
     */
    public TextView createLabelView() {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.parseColor("#666666"));
        tv.setTextSize(14);
        return tv;
    }

    /**
     * Builds the bottom save bar lazily and caches it. Its layout params are RelativeLayout params
     * aligned to the parent's bottom, so the bar is meant for a RelativeLayout parent, not for
     * this ScrollView. It must be called after setDat, because the button text comes from
     * isEditing, which reads data.
     */
    public View getSavBtn() {
        if (saveBar != null)
            return saveBar;

        // Save button
        LinearLayout.LayoutParams params = ViewFactory.matchWrapParams();

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        {
            RelativeLayout.LayoutParams lp = ViewFactory.createRelativeMatchWrapParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.setLayoutParams(lp);
        }
        // The top padding is padding plus padding shifted left by one, which is three times
        // padding. For example, with padding at 32 px the top is 96 px and the other three sides
        // are 32 px.
        layout.setPadding(padding, padding + (padding << 1), padding, padding);

        LinearLayout.LayoutParams sbparam = ViewFactory.matchWrapParams();

        Button saveBtn = ViewFactory.createOrangeButton(context);
        saveBtn.setLayoutParams(sbparam);
        saveBtn.setGravity(Gravity.CENTER);
        // Replaces the factory button background with a top-to-bottom gradient between two
        // oranges.
        ViewUtils.setBackgroundDrawable(saveBtn, new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor("#FF6100"), Color.parseColor("#FF9F00")
        }));
        // The label is fixed when the bar is first built: one text when editing an existing
        // listing with a "hid", another when publishing a new one.
        saveBtn.setText(isEditing() ? "確定修改" : "確定刊登");
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LOGGER.trace("onClick callback");
                // With no listener set, the click is only logged.
                if (listener == null) {
                    return;
                }

                listener.onSave(view);
            }
        });

        layout.addView(saveBtn);

        saveBar = layout;
        return layout;
    }

    /**
     * Value style: same 14 sp size as the label, but in darker text.
     */
    public TextView createValueView() {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(14);
        return tv;
    }

    /**
     * The casts require ViewFactory.createGrayDivider to return a TextView that already carries
     * LinearLayout.LayoutParams. The margins are zeroed so the divider spans the full width with
     * no gaps.
     */
    public TextView createSpacer() {
        TextView spacer = (TextView) ViewFactory.createGrayDivider(context);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        return spacer;
    }

    /**
     * Called from the constructor. Caches the context and converts the two paddings to pixels
     * before any builder method runs.
     */
    public void initView(Context ctx) {
        context = ctx;
        smallPadding = ViewFactory.dpToPx(ctx, 8);
        padding = ViewFactory.dpToPx(ctx, 16);

        setVerticalScrollBarEnabled(false);

        // Image initialization
        imageLoader = ViewFactory.getImageLoader(context);
    }

    /**
     * True only when data holds a non-empty "hid" string. It needs data to be set, and a "hid"
     * value that is not a String fails the cast.
     */
    public boolean isEditing() {
        String hid = (String) data.get("hid");
        return !(hid == null || hid.isEmpty());
    }

    /**
     * Appends a blank view, as tall as the save bar, to the end of contentLayout so the last
     * content can scroll clear of a bar that overlays the bottom. The bar's height is only known
     * after layout, so the spacer is added inside a global-layout callback. Each call adds one
     * more spacer.
     */
    public void addSaveSpacer() {
        if (contentLayout == null)
            return;

        final View spacer = new View(context);
        final View saveBtn = getSavBtn();
        saveBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first because adding the spacer triggers another layout
                // pass, which would otherwise call this again and keep adding spacers.
                saveBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        saveBtn.getHeight());

                spacer.setLayoutParams(lp);

                getContentLayout(HouseDetailView.this).addView(spacer);
            }
        });

    }

    /**
     * Adds a full-width row with a bottom margin of padding that holds a left-aligned orange
     * title.
     */
    public void addSectionTitle(ViewGroup root, String title) {
        LinearLayout.LayoutParams rlp = ViewFactory.matchWrapParams();
        rlp.setMargins(0, 0, 0, padding);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(rlp);
        root.addView(row);

        LinearLayout.LayoutParams tlp = ViewFactory.wrapParams();
        TextView titleView = ViewFactory.createOrangeTextView(context);
        titleView.setLayoutParams(tlp);
        titleView.setGravity(Gravity.LEFT);
        titleView.setText(title);
        row.addView(titleView);
    }

    /**
     * Entry point: builds the model from the map, stores the interned object id, and builds all
     * content into this view. A ScrollView can host only one direct child, so a second call throws
     * when setupContent adds another container.
     */
    public void setDat(Map<String, Object> data) {
        this.data = data;
        this.model = new HouseEditModel(context, this.data);

        this.modelId = model.getObjind().intern();

        this.setupContent(this);
    }

    /**
     * Stores the listener that the save and call buttons notify.
     */
    public void setHan(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a row with a fixed 92 dp avatar on the left and a vertical column of contact details
     * on the right. The contact column shows, in order: the role with the contact name and the
     * service fee as a note, the certification row, then the company, road and branch lines.
     */
    public void setupAvatar(ViewGroup root) {
        LinearLayout row = ViewFactory.createRowLayout(context);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(0, padding, 0, 0);
        root.addView(row);

        {
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();
            params.setMargins(0, 0, padding, 0);

            LinearLayout info = new LinearLayout(context);
            info.setLayoutParams(params);
            info.setOrientation(LinearLayout.VERTICAL);
            row.addView(info);

            String url = String.format("drawable://%s", R.drawable.avatar);
            LinearLayout.LayoutParams lp = ViewFactory.createLayoutParams(toPx(92), toPx(92));
            ImageView icon = new ImageView(context);
            icon.setLayoutParams(lp);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(url, icon, imageOptions);
            info.addView(icon);
        }


        String road = model.getRoadText();
        String branch = model.getContactBranch();
        String companyName = model.getContactCompanyName();
        String cert = model.getVerifiedText();
        String ownerAgent = model.getContactRoleText();
        String contact = model.getContactName();
        String serviceFee = model.getServiceFeeText();

        {
            LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setLayoutParams(lp);
            row.addView(info);

            // 屋主/仲介 聯絡人
            info.addView(createInfoRowWithNote(ownerAgent, contact, serviceFee));

            // 安心認證
            info.addView(createInfoRowWithNote("安心認證", cert, null));

            // 會社
            {
                LinearLayout.LayoutParams lpp = ViewFactory.wrapParams();

                TextView tv = createValueView();
                tv.setLayoutParams(lpp);

                // A null company name leaves the TextView blank, but the view is still added.
                if (companyName != null) {
                    tv.setText(companyName);
                }

                info.addView(tv);
            }

            // 路
            {
                LinearLayout.LayoutParams lpp = ViewFactory.wrapParams();

                TextView tv = createValueView();
                tv.setLayoutParams(lpp);

                if (road != null) {
                    tv.setText(road);
                }

                info.addView(tv);
            }

            // branch
            {
                LinearLayout.LayoutParams lpp = ViewFactory.wrapParams();

                // The branch line uses the gray label style, unlike the company and road lines
                // above it.
                TextView tv = createLabelView();
                tv.setLayoutParams(lpp);

                if (branch != null) {
                    tv.setText(branch);
                }

                info.addView(tv);
            }
        }
    }


    /**
     * Contact card: a title, a divider, the avatar block and then the phone block, all added to
     * one card in that order.
     */
    public void setupContact(ViewGroup root) {
        LinearLayout.LayoutParams wrap = ViewFactory.matchWrapParams();
        LinearLayout card = createCard();
        card.setLayoutParams(wrap);
        root.addView(card);
        ViewFactory.enableLayoutTransition(card);

        // Title
        addSectionTitle(card, "聯絡人資訊");

        card.addView(createSpacer());

        // Avatar Layout
        setupAvatar(card);

        // Phone & callout
        setupPhone(card);

    }

    /**
     * Creates the vertical container, stores it as contentLayout so addSaveSpacer can append to
     * it, and fills it through setupFrm.
     */
    public void setupContent(ViewGroup root) {
        LOGGER.trace("setup content");

        LinearLayout.LayoutParams wp = ViewFactory.matchWrapParams();
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(wp);
        container.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout = container;
        root.addView(container);

        // Frm
        setupFrm(container);
    }

    /**
     * Description card. The remark is added twice: once as plain text and once as HTML. Only one
     * of the two is visible, chosen by the "remarkDirtied" flag in data.
     */
    public void setupDesc(ViewGroup root) {
        LinearLayout.LayoutParams layoutParams = ViewFactory.matchWrapParams();
        layoutParams.setMargins(0, 0, 0, padding);
        LinearLayout card = createCard();
        card.setLayoutParams(layoutParams);
        root.addView(card);

        // Title
        addSectionTitle(card, "特色描述");

        card.addView(createSpacer());

        LinearLayout row = ViewFactory.createRowLayout(context);
        card.addView(row);

        {
            LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
            lp.setMargins(0, padding, 0, 0);

            TextView info = createValueView();
            info.setLayoutParams(lp);
            info.setGravity(Gravity.LEFT);
            info.setText(model.getRemarkClean());
            row.addView(info);

            // A missing key counts as false. A value that is not a Boolean fails the cast.
            boolean remarkDirtied = data.get("remarkDirtied") != null
                    && (Boolean) data.get("remarkDirtied");

            HtmlTextView htmlInfo = new HtmlTextView(context);
            htmlInfo.setLayoutParams((lp));
            htmlInfo.setHtml(model.getRemarkWithHtmlClean());
            htmlInfo.setClickable(false);
            // A true flag shows the plain cleaned text and hides the HTML; false or missing shows
            // the HTML version instead.
            htmlInfo.setVisibility(remarkDirtied ? View.GONE : View.VISIBLE);

            info.setVisibility(remarkDirtied ? View.VISIBLE : View.GONE);

            row.addView(htmlInfo);
        }
    }

    /**
     * Lays out the page: the image card with no padding or margin comes first, then a gray child
     * container holding the section cards in a fixed order.
     */
    public void setupFrm(ViewGroup root) {
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(ViewFactory.matchWrapParams());
        container.setOrientation(LinearLayout.VERTICAL);
        root.addView(container);

        // Frm Card
        {
            LinearLayout.LayoutParams wrap = ViewFactory.matchWrapParams();
            wrap.setMargins(0, 0, 0, 0);

            LinearLayout card = createCard();
            card.setLayoutParams(wrap);
            card.setPadding(0, 0, 0, 0);

            container.addView(card);
            ViewFactory.setBackgroundByIndex(card, 1);

            // Image
            setupImg(card);

            // Child container
            {
                LinearLayout child = new LinearLayout(context);
                child.setLayoutParams(ViewFactory.matchWrapParams());
                child.setOrientation(LinearLayout.VERTICAL);
                // The cards below have a bottom margin of padding, so this gray shows through as
                // the gap between the white cards.
                child.setBackgroundColor(Color.parseColor("#a7a7a7"));
                container.addView(child);

                setupMain(child);

                // The extra rental card appears only when the model reports a rental.
                if (model.isRental())
                    setupRentopt(child);

                setupDesc(child);

                setupContact(child);
            }
        }
    }

    /**
     * Converts the image list to an array for ImageSlider. With no images, the whole root card is
     * hidden, not just the slider.
     */
    public void setupImg(ViewGroup root) {
        List<String> images = model.getAllImages();
        String[] imgs = images.toArray(new String[]{});
        ImageSlider is = new ImageSlider(context);
        is.setImg(imgs);
        is.setLayoutParams(ViewFactory.matchWrapParams());
        root.addView(is);
        if (imgs.length == 0)
            root.setVisibility(GONE);
    }

    /**
     * Adds a divider, then a row of three weighted columns, then another divider. The first column
     * always gets topLeft as the main figure and topRight as an extra value. The second and third
     * columns get the secondary label and price and the size. Sale listings use price and
     * unit-price labels, rentals use rent and deposit labels, and any other type leaves the labels
     * and the secondary price empty.
     */
    public void setupListprice(ViewGroup root) {
        LinearLayout container = (LinearLayout) root;

        container.addView(createSpacer());

        LinearLayout wrap = ViewFactory.createRowLayout(context);
        // Doubles the factory row's top and bottom padding; for example, 8 px becomes 16 px.
        wrap.setPadding(0, wrap.getPaddingTop() << 1,
                0, wrap.getPaddingBottom() << 1);
        // The weights 5, 6 and 7 add up to this sum of 18, so the columns take 5/18, 6/18 and 7/18
        // of the width.
        wrap.setWeightSum(18);
        container.addView(wrap);

        String primaryLabel;
        String subLabel;
        String subPrice;

        if (model.isSale()) {
            subPrice = model.getPriceText();
            primaryLabel = "售價";
            subLabel = "單價";
        } else if (model.isRental()) {
            subPrice = model.getDepositText();
            primaryLabel = "租金";
            subLabel = "押金";
        } else {
            subPrice = "";
            primaryLabel = "";
            subLabel = "";
        }

        model.getParkingSizeIncludedText();
        String topRight = model.getPriceIncludingParkingsText();
        String topLeft = model.getPriceDisplay();

        {
            LinearLayout.LayoutParams lp = ViewFactory.weightedMatchParams();
            lp.weight = 5;

            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(lp);
            wrap.addView(layout);
            layout.addView(ViewFactory.createLabeledRow(context, primaryLabel, topLeft, topRight, false));
        }

        {
            LinearLayout.LayoutParams lp = ViewFactory.weightedMatchParams();
            lp.weight = 6;

            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(lp);
            wrap.addView(layout);
            layout.addView(ViewFactory.createLabeledRow(context, subLabel, subPrice, null, true));
        }


        {
            LinearLayout.LayoutParams lp = ViewFactory.weightedMatchParams();
            lp.weight = 7;

            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(lp);
            wrap.addView(layout);

            String sizeText = model.getSizeText();
            // The size label gets a parenthesized suffix when the listed size includes parking
            // spaces.
            String sizeLabel = model.isSizeIncludingParkings()
                    ? String.format("%s (含車位)", "坪數")
                    : "坪數";
            layout.addView(ViewFactory.createLabeledRow(context, sizeLabel, sizeText, null, true));
        }

        container.addView(createSpacer());
    }

    /**
     * Main card: title, price row, one full-width row per info entry each followed by a divider,
     * then detail entries paired two per row.
     */
    public void setupMain(ViewGroup root) {
        LinearLayout.LayoutParams layoutParams = ViewFactory.matchWrapParams();
        layoutParams.setMargins(0, 0, 0, padding);
        LinearLayout container = createCard();
        container.setLayoutParams(layoutParams);
        root.addView(container);

        // Title
        setupTitle(container);

        // List Price
        setupListprice(container);

        // Info table
        Map<String, String> infoMap = model.getInfoMap();
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            String key = entry.getKey().intern();
            Integer drawableRes = null;

            // Interned strings are compared by identity here, which matches equal text because
            // string literals are interned. The address entry gets the map icon.
            if (key.intern() == "地址".intern()) {
                drawableRes = R.drawable.map;
            }

            LinearLayout row = createInfoRow(key, entry.getValue(), drawableRes);
            container.addView(row);
            container.addView(createSpacer());
        }

        // Detail Table
        Map<String, String> detailMap = model.getDetailInfoMap();
        // Holds key, value, key, value. When it reaches 4 items, the two pairs become one
        // two-column row. Example with 5 entries: entries 0 and 1 make a row plus a divider,
        // entries 2 and 3 make a row plus a divider, and entry 4 is the last, so it is padded with
        // an empty right half.
        List<String> bufferedPair = new ArrayList<>();
        {
            int counter = 0;
            for (Map.Entry<String, String> entry : detailMap.entrySet()) {
                bufferedPair.add(entry.getKey().intern());
                bufferedPair.add(entry.getValue());

                if (bufferedPair.size() == 4) {
                    // filled two pair
                    LinearLayout row = createTwoColumnRow(
                            bufferedPair.get(0), bufferedPair.get(1),
                            bufferedPair.get(2), bufferedPair.get(3));
                    container.addView(row);

                    // A full row that ends on the last entry gets no trailing divider. With 4
                    // entries, the row at counter 3 is the last one, so no divider follows it.
                    boolean lastOne = (counter == detailMap.size() - 1);
                    if (!lastOne) {
                        container.addView(createSpacer());
                    }

                    bufferedPair.clear();
                } else if (counter == detailMap.size() - 1) {
                    // fill pading
                    LinearLayout row = createTwoColumnRow(
                            bufferedPair.get(0), bufferedPair.get(1),
                            "", "");
                    container.addView(row);

                    bufferedPair.clear();
                }

                counter++;
            }
        }
    }

    /**
     * Adds a vertical row with two small notices, each shown only when its model flag equals 1.
     * Then come a call button that starts hidden and a row with a phone icon and two phone lines.
     * The button and the phone row are added to root, so they follow the notices in the card.
     */
    public void setupPhone(ViewGroup root) {
        LinearLayout row = ViewFactory.createRowLayout(this.context);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(0, this.padding, 0, 0);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 0, 0, 0);
        row.setMinimumHeight(0);
        root.addView(row);

        Integer protectedByPrtdAgent = model.getIsPrtdphone();
        // A null flag or any value other than 1 counts as false.
        boolean isPrtd = !(protectedByPrtdAgent == null) && protectedByPrtdAgent == 1;

        LOGGER.trace("isPrtd: " + isPrtd);

        String mobilePhone = model.getDisplayTel1();
        String localPhone = model.getDisplayTel2();

        Integer ownerDeclared = model.getOwnerAgentDeclare();
        boolean declared = !(ownerDeclared == null) && ownerDeclared == 1;

        // shared by both notices
        LinearLayout.LayoutParams noteParams = ViewFactory.wrapParams();
        // One params object is shared by both notices, so changing it affects both.
        noteParams.setMargins(0, 0, 0, padding);

        {
            TextView text = createLabelView();
            text.setTextSize(12);
            text.setText("樂屋為保護屋主的隱私安全，已預設為保護電話，請放心撥打");
            text.setLayoutParams(noteParams);
            if (!isPrtd) text.setVisibility(View.GONE);
            row.addView(text);
        }

        {
            TextView text = createLabelView();
            text.setTextSize(12);
            text.setText("屋主聲明，請仲介勿擾！");
            text.setLayoutParams(noteParams);
            if (!declared) text.setVisibility(View.GONE);
            row.addView(text);
        }

        // Call button
        LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
        final Button callBtn = ViewFactory.createBlueButton(context);
        callBtn.setText("查看電話");
        callBtn.setLayoutParams(lp);
        callBtn.setVisibility(View.GONE);
        root.addView(callBtn);

        // phone numbers
        LinearLayout textRow = ViewFactory.createRowLayout(context);
        textRow.setPadding(0, 0, 0, 0);
        textRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(textRow);

        {
            LinearLayout.LayoutParams rlp = ViewFactory.createLayoutParams(
                    toPx(43), toPx(43));
            rlp.setMargins(0, 0, padding, 0);
            ImageView icon = new ImageView(context);
            icon.setLayoutParams(rlp);
            icon.setBackgroundResource(R.drawable.icon_phone);
            textRow.addView(icon);
        }

        ViewFactory.wrapParams();
        LinearLayout phoneTextWrap = new LinearLayout(context);
        phoneTextWrap.setOrientation(LinearLayout.VERTICAL);
        textRow.addView(phoneTextWrap);

        {
            LinearLayout.LayoutParams plp = ViewFactory.wrapParams();
            String labelText = "市內電話";
            // A null display number is shown as the label followed by an empty value.
            String phoneText = mobilePhone == null ? "" : mobilePhone;
            String text = String.format("%s：%s", labelText, phoneText);

            TextView phoneView = new TextView(context);
            phoneView.setLayoutParams(plp);
            phoneView.setText(text);
            phoneView.setTextColor(Color.parseColor("#333333"));
            phoneView.setTextSize(19);
            phoneTextWrap.addView(phoneView);
            localPhoneView = phoneView;

            // This line is hidden when the model reports the first contact number as public.
            if (model.isContactTel1Public()) {
                phoneView.setVisibility(View.GONE);
            }
        }

        {
            LinearLayout.LayoutParams plp = ViewFactory.wrapParams();
            String labelText = "行動電話";
            String phoneText = localPhone == null ? "" : localPhone;
            String text = String.format("%s：%s", labelText, phoneText);

            TextView phoneView = new TextView(context);
            phoneView.setLayoutParams(plp);
            phoneView.setText(text);
            phoneView.setTextColor(Color.parseColor("#333333"));
            phoneView.setTextSize(19);
            phoneTextWrap.addView(phoneView);
            mobilePhoneView = phoneView;

            // Hidden when the model reports the second contact number as public.
            if (model.isContactTel2Public()) {
                phoneView.setVisibility(View.GONE);
            }
        }

        phoneLayout = textRow;

        // Captured by the click listener below.
        final boolean isPrtdCopy = isPrtd;
        callBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself before the listener check, so a click hides it even when
                // no listener is set. The listener then receives the raw contact numbers, not the
                // display ones.
                view.setVisibility(View.GONE);

                if (listener == null) {
                    return;
                }

                listener.onCall(view, isPrtdCopy,
                        model.getContactTel1(),
                        model.getContactTel2());
            }
        });

    }

    /**
     * Rental card. Rent conditions are paired into two-column rows, except one particular key,
     * which always gets a full-width row of its own. Requirement entries follow, one full-width
     * row each. beforeSpacer tracks the last divider added so it can be removed when no
     * requirements follow.
     */
    public void setupRentopt(ViewGroup root) {
        {
            LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();
            lp.setMargins(0, 0, 0, padding);
            final LinearLayout card = createCard();
            card.setLayoutParams(lp);
            root.addView(card);

            // Title
            addSectionTitle(card, "更多資訊");
            card.addView(createSpacer());

            View beforeSpacer = null;

            // rent-info-table
            Map<String, String> rentInfoMap = model.getRentConditionMap();
            List<String> bufferedPair = new ArrayList<>();
            {
                int counter = 0;
                for (Map.Entry<String, String> entry : rentInfoMap.entrySet()) {
                    String key = entry.getKey().intern();
                    bufferedPair.add(key);
                    bufferedPair.add(entry.getValue());

                    // If the special key completes a pair, the entry buffered before it is first
                    // written alone as a full row with a divider. Example with A, special, B: A is
                    // buffered; the special key fills the pair, so A gets a row and a divider,
                    // then the special key gets its own row and divider; B is last and is padded.
                    if (key.intern() == "可遷入日") {
                        String prevKey = null;
                        String prevValue = null;

                        if (bufferedPair.size() == 4) {
                            prevKey = bufferedPair.get(0);
                            prevValue = bufferedPair.get(1);
                        }

                        if (bufferedPair.size() == 4) {
                            LinearLayout row = createInfoRow(prevKey, prevValue, null);
                            card.addView(row);

                            card.addView(createSpacer());
                        }

                        LinearLayout row = createInfoRow(key, entry.getValue(), null);
                        card.addView(row);

                        beforeSpacer = createSpacer();
                        card.addView(beforeSpacer);

                        bufferedPair.clear();
                    } else if (bufferedPair.size() == 4) {
                        // filled two pair
                        LinearLayout row = createTwoColumnRow(
                                bufferedPair.get(0), bufferedPair.get(1),
                                bufferedPair.get(2), bufferedPair.get(3));
                        card.addView(row);

                        beforeSpacer = createSpacer();
                        card.addView(beforeSpacer);

                        bufferedPair.clear();
                    } else if (counter == rentInfoMap.size() - 1) {
                        // fill pading
                        LinearLayout row = createTwoColumnRow(
                                bufferedPair.get(0), bufferedPair.get(1),
                                "", "");
                        card.addView(row);

                        beforeSpacer = createSpacer();
                        card.addView(beforeSpacer);

                        bufferedPair.clear();
                    }

                    counter++;
                }
            }

            // requirement table
            {
                Map<String, String> requireMap = model.getRentRequirementMap();

                // With no requirement rows, the trailing divider from the loop above is removed so
                // the card does not end on a divider.
                if (requireMap.isEmpty()) {
                    // clean up spacer
                    ((ViewGroup) beforeSpacer.getParent()).removeView(beforeSpacer);
                }

                int counter = 0;
                for (Map.Entry<String, String> entry : requireMap.entrySet()) {
                    LinearLayout row = createInfoRow(entry.getKey().intern(),
                            entry.getValue(), null);
                    card.addView(row);

                    // Dividers are added between requirement rows only, never after the last one.
                    boolean lastOne = (counter == requireMap.size() - 1);
                    if (!lastOne) {
                        card.addView(createSpacer());
                    }

                    counter++;
                }
            }
        }
    }

    /**
     * Adds the listing name as a large, left-aligned title with a bottom margin of padding.
     */
    public void setupTitle(ViewGroup root) {
        ViewGroup.MarginLayoutParams mlp = ViewFactory.matchWrapParams();
        mlp.setMargins(0, 0, 0, padding);

        TextView text = ViewFactory.createLargeTextView(context);
        text.setLayoutParams(mlp);
        text.setGravity(Gravity.LEFT);
        text.setText(model.getHname());
        root.addView(text);
    }

    /**
     * Callbacks for the two buttons. onSave comes from the save bar. onCall comes from the call
     * button and carries the protected-phone flag and the two raw contact numbers.
     */
    public static interface ActionListener {
        void onSave(View view);

        void onCall(View view, boolean isPrtd, String tel1, String tel2);
    }
}
