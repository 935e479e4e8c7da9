/*
 * Builds listing cards for a RecyclerView entirely in code and binds Item data to them.
 * onCreateViewHolder builds a ListingItemView tree (cover photo with shade, name and tag icon,
 * price row, location block, detail rows, reserve button and a hidden reserved overlay) and sizes
 * it to a fraction of the parent width. onBindViewHolder then sets padding, name, detail texts and
 * cover image for one position. The compact flag, derived from mode in the constructor, changes
 * both sizes when views are built and label formatting when they are bound. In home mode,
 * detail-row visibility uses list-wide ItemFlags, which are computed once and cached in
 * detailCache until updateItems clears them; clicks and bind events go out through
 * OnListingActionListener.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.ViewUtils;

import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;
import com.bumptech.glide.Glide;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class ListingAdapter extends RecyclerView.Adapter<ListingAdapter.ListingViewHolder> {
    public static final Logger LOG = LoggerFactory.getLogger(ListingAdapter.class);

    /**
     * Home mode keeps the full-size layout and hides detail rows by item type; the constructor
     * turns compact on for the other two modes.
     */
    public static final int MODE_TAB_HOME = 0;

    public static final int MODE_TAB_ALL = 1;

    public static final int MODE_TAB_DATA = 2;

    /**
     * Backing list, read by index during binding, in click handlers and in id lookups;
     * getItemCount treats null as an empty list.
     */
    public List<Item> items;

    public int mode = MODE_TAB_HOME;
    /**
     * Set only in the constructor from mode. It is read both when card views are built and when
     * they are bound, so it must stay fixed for the adapter's lifetime or built cards and bound
     * text will disagree.
     */
    public boolean compact = false;
    /**
     * When true, each card gets the status badge on its photo at build time, and binding fills
     * that badge with city and area and hides the address block.
     */
    public boolean showImages = false;
    public OnListingActionListener listener;
    /**
     * The RecyclerView last passed to onCreateViewHolder; applyItemWidth reads its measured width,
     * so width calls only work after at least one holder has been created.
     */
    public ViewGroup parentGroup;
    /**
     * Column flags for the whole list. The first bindDetail fills them lazily, and updateItems
     * clears them so the next bind recomputes them.
     */
    public ItemFlags detailCache;

    /**
     * Stable ids are enabled before any binding, and getItemId returns each item's hid, so hids
     * must be unique within the list. Example: MODE_TAB_DATA (2) gives compact true, while
     * MODE_TAB_HOME (0) gives false.
     */
    public ListingAdapter(List<Item> items, OnListingActionListener listener, int mode, boolean showImages) {
        setHasStableIds(true);
        this.items = items;
        this.listener = listener;
        this.mode = mode;
        this.compact = mode == MODE_TAB_ALL || mode == MODE_TAB_DATA;
        this.showImages = showImages;
    }

    @Override
    public ListingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        // Stored so applyItemWidth can size new and rebound cards against the RecyclerView's
        // current width.
        parentGroup = parent;

        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListingItemView view = new ListingItemView(ctx);
        view.setLayoutParams(params);
        // Before the RecyclerView has been measured its measured width is 0, which gives the card
        // a width of 0 here; every bind applies the width again.
        applyItemWidth(view);

        return new ListingViewHolder(view);
    }

    /**
     * Called on every bind because a recycled card may have been sized when the parent had a
     * different measured width.
     */
    public void applyViewHolderWidth(ListingViewHolder holder) {
        ListingItemView view = holder.itemView;
        applyItemWidth(view);
    }

    // Card width is a fraction of the parent's measured width.
    public void applyItemWidth(ListingItemView view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        int parentWidth = parentGroup.getMeasuredWidth();
        // Example: a 1080 px parent gives 756 px in compact mode (0.7) and 810 px otherwise
        // (0.75); the int cast drops any fraction.
        int cardWidth = (int) (parentWidth * (compact ? 0.7f : 0.75f));
        // Only the existing params object is changed and no layout request is made, so the new
        // width takes effect on the next layout pass.
        params.width = cardWidth;
    }

    /**
     * Each flag is true when at least one item in the current list has a usable value for that
     * detail row, under the per-type rules in computeFlags; bindDetail reads these flags in home
     * mode and for the unit-price row in every mode.
     */
    public static final class ItemFlags {
        public boolean hasTotalSize;
        public boolean hasLayout;
        public boolean hasFindate;
        public boolean hasFloors;
        public boolean hasParking;
        public boolean hasUnitPrice;
    }

    // Scans all items to find which detail rows have a value in at least one item.
    public final ItemFlags computeFlags() {
        // A fresh ItemFlags has every flag false, and a null or empty list returns it unchanged.
        ItemFlags f = new ItemFlags();
        if (items == null || items.isEmpty()) return f;

        for (Item item : items) {
            // isFac and isLand choose the rule set; an item that is neither follows the default
            // branches below.
            boolean isFac = item.isFactory();
            boolean isLand = item.isLand();

            // Parking-only items, as flagged in otherData, count for no layout, age, floor or parking row in compact mode.
            boolean isOnlyParking = false;
            // Each step guards both a missing key and a JSON null, so only an explicit true marks
            // the item. Outside compact mode the flag always stays false.
            if (compact && item.getOtherData() != null
                    && item.getOtherData().has("isOnlyParking")
                    && !item.getOtherData().get("isOnlyParking").isJsonNull()
                    && item.getOtherData().get("isOnlyParking").getAsBoolean()) {
                isOnlyParking = true;
            }
            String areaSize = item.getTotalSize();

            if (!(isFac || isLand)) {
                // For the default type, a leading 坪數 label and the spaces after it are removed,
                // and a null size becomes empty text. For land the raw value is tested as is, and
                // a null counts as no value.
                areaSize = areaSize != null ? areaSize.replaceFirst("^坪數\\s*", "") : "";
            }
            // For factories the parking text is appended after a space, so the trimmed result
            // counts as present when either the size or the parking has text.
            if (isFac) {
                String parking = item.getParking() != null ? item.getParking() : "";
                areaSize = areaSize + " " + parking;
            }

            if (hasValue(areaSize)) f.hasTotalSize = true;

            // Only default-type items can set the layout flag; in compact mode parking-only items
            // are skipped as well.
            if (!isLand && !isFac && !(compact && isOnlyParking)
                    && hasValue(item.getLayout())) f.hasLayout = true;

            // In compact mode only default-type, non-parking items count toward age; in full mode
            // every non-factory item counts, land included.
            if (compact ? (!isLand && !isOnlyParking && !isFac) : !isFac) {
                if (hasValue(item.getFindate())) f.hasFindate = true;
            }

            // In full mode every non-land item counts toward floors, and compact mode also skips
            // parking-only items. Factories join floors and lifts with a space, so floors "3F"
            // with no lifts gives "3F ", which hasValue trims to a value.
            if (compact ? (!isLand && !isOnlyParking) : !isLand) {
                String floor;
                if (isFac) {
                    floor = item.getFloors() + " " + (item.getLifts() != null ? item.getLifts() : "");
                } else {
                    floor = item.getFloors();
                }
                if (hasValue(floor)) f.hasFloors = true;
            }

            if (!isLand && !isOnlyParking) {
                // A factory sets the parking flag without its parking text being checked; other
                // items need real parking text.
                if (isFac || hasValue(item.getParking())) {
                    f.hasParking = true;
                }
            }

            if (isLand) {
                // Only land items feed this flag, reading getUnitPrice in compact mode and
                // getSingleprice otherwise, the same fields bindDetail puts in the unit-price row.
                String unit = compact ? item.getUnitPrice() : item.getSingleprice();
                if (hasValue(unit)) f.hasUnitPrice = true;
            }
        }
        return f;
    }

    /**
     * Trims first, so blank text and the placeholders - and -- count as missing. Example: " -- "
     * gives false, " 5 " gives true, and "---" gives true because only the exact one- and two-dash
     * forms are excluded.
     */
    public static boolean hasValue(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.length() > 0 && !"-".equals(s) && !"--".equals(s);
    }

    /**
     * Swaps the list and drops the cached flags but sends no change notification; rows only pick
     * up the new list and recomputed flags once the adapter is notified elsewhere.
     */
    public void updateItems(List<Item> newItems) {
        items = newItems;
        detailCache = null;
    }

    @Override
    public void onBindViewHolder(ListingViewHolder holder, int position) {
        final Item item = items.get(position);
        applyViewHolderWidth(holder);

        applyTopPadding(holder, position);
        applyRowPadding(holder, position);

        bindName(holder, item);
        bindDetail(holder, position, item);
        bindImage(holder, position, item);
    }

    /**
     * Skips a one-item list and the last position. For the others it copies detailColumn's current
     * top padding to the left, top and bottom and sets the right to zero. Example: a top padding
     * of 3 px gives (3, 3, 0, 3). Because the value is read back from the view, repeated binds
     * leave it stable.
     */
    public void applyTopPadding(ListingViewHolder holder, int position) {
        int count = items.size();
        if (count == 1 || position >= count - 1) return;

        int padding = holder.itemView.detailColumn.getPaddingTop();
        holder.itemView.detailColumn.setPadding(padding, padding, 0, padding);
    }

    /**
     * In compact mode the name label is built hidden, so the text is set but not seen there.
     */
    public void bindName(ListingViewHolder holder, Item item) {
        holder.itemView.nameText.setText(item.getHname());
    }

    /**
     * Fills price, location, the detail rows and tag highlights, then passes the card's reserve
     * button and overlay to the listener. In home mode row visibility also depends on the
     * list-wide flags, so a row stays hidden on every card when no item in the list has that
     * value.
     */
    public void bindDetail(ListingViewHolder holder, int position, Item item) {
        LOG.debug("showDetail callback");

        final ListingItemView view = holder.itemView;

        // Flags are computed on the first bind after construction or updateItems and then reused
        // for every later card, so the scan over all items runs once per list.
        if (detailCache == null) {
            detailCache = computeFlags();

        }
        final ItemFlags f = detailCache;

        String disPrice = item.getDisPrice();
        // A discount price of exactly "0" becomes empty text, which also hides the discount view a
        // few lines below.
        if (disPrice.equals("0")) {
            disPrice = "";
        }

        LOG.debug("maxprice: " + disPrice);
        // priceUnit is whatever follows a leading number (digits and commas, an optional decimal
        // part) and any spaces. Example: "1,500萬" gives unit "萬" and price text "1,500". A bare
        // "1500" gives an empty unit, and replacing the empty pattern leaves the price text
        // unchanged.
        String priceUnit = item.getPrice().replaceAll("^[\\d,]+(?:\\.[\\d,]+)?\\s*", "");
        view.priceText.setText(item.getPrice().replaceAll(priceUnit, ""));
        view.priceUnitText.setText(priceUnit);
        view.discountPriceText.setText(disPrice);
        view.discountPriceText.setVisibility(StringUtils.isEmpty(disPrice) ? View.GONE : View.VISIBLE);

        boolean isFac = item.isFactory();
        boolean isLand = item.isLand();
        LOG.debug(" --- " + item.getHname() + " " + item.getUsecodeName() + " isFac: " + isFac + ", isLand: " + isLand);

        String distanceText = item.getRoad();
        // Home mode shows the district only for land, and the other modes show it for land and
        // factories. Visibility is set on every path so a recycled card does not keep the previous
        // item's state.
        if (mode == MODE_TAB_HOME) {
            view.districtText.setVisibility(isLand ? View.VISIBLE : View.GONE);
            if (isLand) {
                view.districtText.setText(item.getZipcode());
            }
        } else {
            if (isFac || isLand) {
                view.districtText.setText(item.getZipcode());
                view.districtText.setVisibility(View.VISIBLE);
            } else {
                view.districtText.setVisibility(View.GONE);
            }
        }

        // With images, the tags column holding the address block is hidden and the photo badge
        // shows the location instead. The badge views only exist when buildImage created them with
        // showImages true, hence the null check.
        if (showImages) {
            view.tagsColumn.setVisibility(View.GONE);
            if (view.statusRow != null && view.statusText != null) {

                String city = StringUtils.isEmpty(item.getCity()) ? "" : item.getCity();
                String area = StringUtils.isEmpty(item.getArea()) ? "" : item.getArea();
                // City and area are joined with no separator and empty parts drop out; if both are
                // empty, the badge shows --.
                String address = city + (StringUtils.isEmpty(area) ? "" : area);
                view.statusText.setText(StringUtils.isEmpty(address) ? "--" : address);

                view.statusRow.setVisibility(View.VISIBLE);
            }
        } else {

            // Without images, the community name is joined to the road text: after it in compact
            // mode, before it otherwise. %2s pads a one-character community name to width 2, which
            // adds a leading space.
            if (!StringUtils.isEmpty(item.getCommunity())) {
                if (compact) {
                    distanceText = String.format("%s %2s", distanceText, item.getCommunity());
                } else {
                    distanceText = String.format("%s %2s", item.getCommunity(), distanceText);
                }
            }
            // An empty label means full mode renders only the road text as HTML, while compact
            // mode renders it bold and black with -- for empty.
            view.addressText.setText(formatLabel("", distanceText));
            if (compact) {
                view.addressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            }
            // The address turns grey while the district above it is visible and black otherwise,
            // so this must run after the district visibility has been decided above.
            view.addressText.setTextColor(Color.parseColor(view.districtText.getVisibility() == View.VISIBLE ? "#4c4c4c" : "#000000"));

        }

        // The size text follows the same rules as computeFlags: the default type loses its 坪數
        // prefix and factories get their parking appended.
        String rawSize = (item.getTotalSize() != null) ? item.getTotalSize() : "";
        if (!(isFac || isLand)) {
            rawSize = rawSize.replaceFirst("^坪數\\s*", "");
        }
        String sizeText = isFac ? String.format("%s %2s", rawSize, item.getParking()) : rawSize;
        view.sizeText.setText(formatLabel("總坪數", sizeText));

        view.layoutText.setText(formatLabel("格局", item.getLayout()));
        view.ageText.setText(formatLabel("屋齡", item.getFindate()));
        view.distanceText.setText(item.getDistance());
        view.distanceSubText.setText(item.getDistance());
        String floorText = isFac ? String.format("%s %2s", item.getFloors(), item.getLifts()) : item.getFloors();
        view.floorText.setText(formatLabel("樓層", floorText));
        view.parkingText.setText(formatLabel("車位", item.getParking()));
        // Compact mode labels the value from getUnitPrice; full mode shows getSingleprice as plain
        // HTML.
        view.unitPriceText.setText(compact ? formatLabel("單價", item.getUnitPrice()) : item.getSingleprice());


        // Each text's parent row is toggled, so its margins vanish with it. In home mode a row
        // shows only when the item type allows it and some item in the list has that value.
        // Example: for a land item with hasTotalSize and hasUnitPrice true, only the size and
        // unit-price rows show. Other modes show all rows except unit price, which follows the
        // flag alone.
        if (mode == MODE_TAB_HOME) {
            boolean showSize = f.hasTotalSize;
            boolean showFindate = !isLand && !isFac && f.hasFindate;
            boolean showLayout = !isLand && !isFac && f.hasLayout;
            boolean showFloors = !isLand && f.hasFloors;
            boolean showParking = !isLand && !isFac && f.hasParking;
            boolean showUnitPrice = isLand && f.hasUnitPrice;

            ((ViewGroup) view.sizeText.getParent()).setVisibility(showSize ? View.VISIBLE : View.GONE);
            ((ViewGroup) view.layoutText.getParent()).setVisibility(showLayout ? View.VISIBLE : View.GONE);
            ((ViewGroup) view.ageText.getParent()).setVisibility(showFindate ? View.VISIBLE : View.GONE);
            ((ViewGroup) view.floorText.getParent()).setVisibility(showFloors ? View.VISIBLE : View.GONE);
            ((ViewGroup) view.parkingText.getParent()).setVisibility(showParking ? View.VISIBLE : View.GONE);
            ((ViewGroup) view.unitPriceText.getParent()).setVisibility(showUnitPrice ? View.VISIBLE : View.GONE);
        } else {

            ((ViewGroup) view.sizeText.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) view.layoutText.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) view.ageText.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) view.floorText.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) view.parkingText.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) view.unitPriceText.getParent()).setVisibility(f.hasUnitPrice ? View.VISIBLE : View.GONE);
        }


        // In compact mode an empty district or empty distanceSubText is hidden, and a
        // distanceSubText with text is shown again on a recycled card.
        if (compact) {
            // This reads back the text just set, so a null zipcode, which a TextView stores as
            // empty text, is caught as well.
            if (StringUtils.isEmpty(view.districtText.getText().toString())) {
                view.districtText.setVisibility(View.GONE);
            }
            boolean isDistanceSubHide = StringUtils.isEmpty(view.distanceSubText.getText().toString());
            view.distanceSubText.setVisibility(isDistanceSubHide ? View.GONE : View.VISIBLE);
        }


        // The tag icon is cleared first so a recycled card shows none unless one of the tags below
        // sets it.
        view.tagImage.setImageDrawable(null);
        LOG.debug("hid: " + item.getHid() + ", priceTag: " + item.getPriceTag() + ", distTag: " + item.getDistanceTag() + ", sizeTag: " + item.getSizeTag() + ", --- " + item.getTitle());
        // An item with no price tag skips all tag handling but still reaches onItemBound, so the
        // listener sees every bound card.
        if (item.getPriceTag() == null) {
            if (listener != null) listener.onItemBound(item, view.reserveButton, view.reservedOverlay);
            return;
        }
        // Each tag tints its own row, but the icon is overwritten in the order price, distance,
        // size, fcland, so the last true tag wins. Example: with the price and size tags both
        // true, the price and size rows are tinted and the size icon shows.
        if (item.getPriceTag() != null) {
            boolean isPrice = item.getPriceTag();
            view.priceRow.setBackgroundColor(isPrice ? Color.parseColor("#feefef") : android.graphics.Color.TRANSPARENT);
            if (isPrice) {
                view.tagImage.setImageResource(R.drawable.image_test_large);
            }

            boolean isDistance = item.getDistanceTag();
            view.tagsColumn.setBackgroundColor(isDistance ? Color.parseColor("#ecf6fc") : Color.TRANSPARENT);
            if (isDistance) {
                view.tagImage.setImageResource(R.drawable.doppler_sound_24px);
            }

            boolean isSize = item.getSizeTag();
            view.sizeRow.setBackgroundColor(isSize ? Color.parseColor("#f0e3ff") : android.graphics.Color.TRANSPARENT);
            if (isSize) {
                view.tagImage.setImageResource(R.drawable.ic_baseline_bookmark_24);
            }

            if (item.getFclandTag()) {
                view.tagImage.setImageResource(R.drawable.warning_24px);
            }

            if (listener != null)
                listener.onItemBound(item, view.reserveButton, view.reservedOverlay);

        }
    }

    /**
     * Glide replaces any earlier request on the same ImageView, so a recycled card does not end up
     * with the previous cover. The click listener is replaced on each bind and captures this
     * bind's item and position.
     */
    public void bindImage(ListingViewHolder holder, int position, Item item) {
        Glide.with(holder.itemView.getContext())
                .load(item.getCover())
                .into(holder.itemView.coverImage);
        holder.itemView.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClick(item, position);
            }
        });
    }

    /**
     * Full mode ignores the label and renders the value as HTML, with null treated as empty.
     * Compact mode puts the label, a space and the value in bold black, and replaces null, empty
     * or a single - with --. Example: ("X", "-") gives X followed by a bold --.
     */
    public final Spanned formatLabel(String label, String value) {
        if (!compact) {
            return Html.fromHtml(value == null ? "" : value);
        }

        boolean isEmptyValue = StringUtils.isEmpty(value) || value.equals("-");
        String safeValue = isEmptyValue ? "--" : value;

        String colored = String.format("%s <b><font color='black'>%s</font></b>", label, safeValue);
        return Html.fromHtml(colored);
    }

    /**
     * Keeps contentLayout's current vertical padding on every row, keeps the left padding only on
     * the first position and the right only on the last, and sets the rest to zero. In a one-item
     * list, position 0 takes the first branch, so only the left side is kept.
     */
    public void applyRowPadding(ListingViewHolder holder, int position) {
        final View rowView = holder.itemView.contentLayout;
        int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
        if (position == 0) {
            paddingLeft = rowView.getPaddingLeft();
            paddingTop = rowView.getPaddingTop();
            paddingBottom = rowView.getPaddingBottom();
        } else if (position == items.size() - 1) {
            paddingRight = rowView.getPaddingRight();
            paddingTop = rowView.getPaddingTop();
            paddingBottom = rowView.getPaddingBottom();
        } else {
            paddingTop = rowView.getPaddingTop();
            paddingBottom = rowView.getPaddingBottom();
        }
        rowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, rounding positive values
     * to the nearest pixel. Example: 18 dp at density 3.0 gives 54 px, and 0.5 dp at density 1.5
     * gives 1.25, which becomes 1 px.
     */
    public static int dpToPx(Context c, float dp) {
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * A linear scan comparing long values, so equal ids held in different Long objects still
     * match. Returns the first match or -1, and hid must not be null.
     */
    public int indexOfId(Long hid) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getHid().longValue() == hid.longValue()) return i;
        return -1;
    }


    /**
     * Parses the text as a long, so non-numeric input throws NumberFormatException. A found
     * position is only rebound through notifyItemChanged; this method leaves the list itself
     * unchanged.
     */
    public void removeItemById(String hid) {
        int idx = indexOfId(Long.parseLong(hid));
        if (idx == -1) return;
        notifyItemChanged(idx);
    }

    @Override
    public long getItemId(int pos) {
        // Stable ids come from hid and must stay the same for an item across updates for stable-id
        // animations to track it.
        return items.get(pos).getHid();
    }

    /**
     * Wires the card's two click targets once per holder. Each click looks up the adapter position
     * when it happens instead of capturing the bound item, so moves and list updates are
     * respected.
     */
    public class ListingViewHolder extends RecyclerView.ViewHolder {
        public ListingItemView itemView;

        public ListingViewHolder(View v) {
            super(v);
            // The cast needs a ListingItemView, which onCreateViewHolder always supplies.
            this.itemView = (ListingItemView) v;

            itemView.cardBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A visible reserved overlay or a disabled reserve button blocks opening the
                    // item; both are the views handed to the listener in onItemBound.
                    if (itemView.reservedOverlay.getVisibility() == View.VISIBLE) return;
                    if (!itemView.reserveButton.isEnabled()) return;
                    if (listener != null) {
                        int pos = getAdapterPosition();
                        // NO_POSITION means the holder is being removed or its position is not yet
                        // known, so the click is dropped.
                        if (pos == RecyclerView.NO_POSITION) return;
                        Item item = items.get(pos);

                        listener.onItemClick(item);
                    }
                }
            });

            itemView.reserveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the overlay is checked here; the overlay view and the position at click
                    // time are passed to the listener with the item.
                    if (itemView.reservedOverlay.getVisibility() == View.VISIBLE) return;
                    if (listener != null) {
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        Item item = items.get(pos);

                        listener.onReserveClick(item, itemView.reservedOverlay, pos);
                    }
                }
            });
        }
    }

    /**
     * Builds the whole card tree in its constructor and exposes the views that binding changes as
     * fields. As an inner class it reads the adapter's compact and showImages flags, so both must
     * be set before onCreateViewHolder runs.
     */
    public class ListingItemView extends LinearLayout {
        public TextView placeholderText;

        public LinearLayout cardBody;
        public LinearLayout detailColumn;
        public ImageView coverImage;
        public TextView nameText;
        public ConstraintLayout contentLayout;
        public ImageView tagImage;
        public LinearLayout priceRow;
        public TextView priceText, priceUnitText, discountPriceText;
        public LinearLayout tagsColumn;
        public TextView districtText, addressText, distanceText, distanceSubText;
        public LinearLayout sizeRow;
        public TextView sizeText;
        public LinearLayout statusRow;
        public TextView statusText;
        public LinearLayout layoutRow;
        public TextView layoutText, ageText, floorText, parkingText, unitPriceText;
        public Button reserveButton;
        public View reservedOverlay;

        public ListingItemView(Context c) {
            super(c);
            this.setOrientation(VERTICAL);

            // A hidden placeholder text is the first child, and the card content follows it.
            placeholderText = new TextView(c);
            placeholderText.setText("test");
            placeholderText.setVisibility(GONE);
            addView(placeholderText);
            buildContent(this);
        }

        /**
         * Nests a ConstraintLayout row, a padded ConstraintLayout content layer and the card body
         * that holds the photo and the detail column. The reserved overlay is added last to
         * contentLayout so it draws above the card body.
         */
        public void buildContent(ViewGroup root) {
            Context context = root.getContext();
            int contentPadding = dpToPx(context, compact ? 0f : 18f);
            // Vertical padding is half the horizontal: 18 dp at density 2 gives 36 px on the sides
            // and 18 px at top and bottom, while compact mode gives 0 for both.
            int contentVerticalPadding = contentPadding >> 1;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            ConstraintLayout rowLayout = new ConstraintLayout(context);
            rowLayout.setId(ListingAdapter.generateViewId());
            rowLayout.setLayoutParams(layoutParams);
            root.addView(rowLayout);

            ConstraintLayout contentLayout = new ConstraintLayout(context);
            contentLayout.setId(ListingAdapter.generateViewId());
            contentLayout.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // applyRowPadding later reads this padding back and zeroes sides depending on
            // position.
            contentLayout.setPadding(contentPadding, contentVerticalPadding, contentPadding, contentVerticalPadding);
            this.contentLayout = contentLayout;
            rowLayout.addView(contentLayout);

            LinearLayout cardBody = new LinearLayout(context);
            cardBody.setId(ListingAdapter.generateViewId());
            ConstraintLayout.LayoutParams cardBodyParams = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only compact cards get an 8 dp right margin, which separates neighbouring cards.
            if (compact) {
                cardBodyParams.rightMargin = dpToPx(context, 8f);
            }
            cardBody.setLayoutParams(cardBodyParams);
            if (compact) {
                // Compact cards get the rounded drawable and 10 dp inner padding; full cards get a
                // plain grey background.
                ViewUtils.setBackgroundDrawable(cardBody, getResources().getDrawable(R.drawable.layout_card_corner_10dp));
                int bodyPadding = dpToPx(context, 10f);
                cardBody.setPadding(bodyPadding, bodyPadding, bodyPadding, bodyPadding);
            } else {
                cardBody.setBackgroundColor(Color.parseColor("#cbcbcb"));
            }
            this.cardBody = cardBody;
            contentLayout.addView(cardBody);

            int bodyContentPadding = dpToPx(context, compact ? 10f : 1f);
            LinearLayout detailColumn = new LinearLayout(context);
            detailColumn.setOrientation(LinearLayout.VERTICAL);
            detailColumn.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (!compact) {
                // Only full mode pads the detail column, and applyTopPadding later reads this top
                // padding.
                detailColumn.setPadding(bodyContentPadding, bodyContentPadding, bodyContentPadding, bodyContentPadding);
            }
            this.detailColumn = detailColumn;
            cardBody.addView(detailColumn);

            buildImage(detailColumn);

            buildDetail(detailColumn);

            buildBookedOverlay(contentLayout);
        }

        /**
         * Builds a black row with an icon and single-line ellipsized text, pinned to the left edge
         * and to the bottom of the cover image through its id. buildImage calls it only when
         * showImages is true, and bindDetail fills statusText.
         */
        public void buildReservedBadge(ConstraintLayout parent, int coverImageId) {
            Context context = parent.getContext();
            int rowPadding = dpToPx(context, 6f);
            int rowVerticalPadding = dpToPx(context, 3f);

            LinearLayout statusRow = new LinearLayout(context);
            statusRow.setId(ListingAdapter.generateViewId());
            statusRow.setOrientation(LinearLayout.HORIZONTAL);
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            statusRow.setPadding(rowPadding, rowVerticalPadding, rowPadding, rowVerticalPadding);
            statusRow.setBackgroundColor(Color.BLACK);
            this.statusRow = statusRow;
            parent.addView(statusRow);

            ImageView statusIcon = new ImageView(context);
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.schedule_24px);
            if (icon != null) {
                // mutate gives this view its own drawable state, so clearing the color filter does
                // not touch other users of the same resource.
                statusIcon.setImageDrawable(icon.mutate());
            } else {
                statusIcon.setImageResource(R.drawable.schedule_24px);
            }
            statusIcon.clearColorFilter();

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(context, 14f), dpToPx(context, 14f));
            iconParams.rightMargin = dpToPx(context, 4f);
            statusIcon.setLayoutParams(iconParams);
            statusRow.addView(statusIcon);

            TextView statusText = new TextView(context);
            statusText.setTextColor(Color.parseColor("#E8E4DC"));
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            statusText.setSingleLine(true);
            statusText.setEllipsize(TextUtils.TruncateAt.END);
            this.statusText = statusText;
            statusRow.addView(statusText);

            statusRow.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The set is cloned after the row has been added so it includes the row's id; applyTo
            // writes the connections back to the parent.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parent);
            constraintSet.connect(statusRow.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(statusRow.getId(), ConstraintSet.BOTTOM, coverImageId, ConstraintSet.BOTTOM);
            constraintSet.applyTo(parent);
        }

        /**
         * Builds a vertical stack of rows with 1 dp dividers between visible children: price,
         * location, size, layout, unit price, age, floor, parking, then the reserve button.
         * bindDetail hides rows through each text's parent, so each text sits alone in its own
         * row.
         */
        public void buildDetail(ViewGroup parent) {
            LOG.debug("setupDetail callback");

            Context ctx = parent.getContext();
            GradientDrawable div = new GradientDrawable();
            div.setShape(GradientDrawable.RECTANGLE);
            div.setSize(dpToPx(ctx, 1), dpToPx(ctx, 1));
            div.setColor(Color.parseColor("#dfdfdf"));
            // Horizontal row margin: 15 dp in full mode, none in compact mode.
            int px15 = 0;
            if (!compact) px15 = dpToPx(ctx, 15f);
            Drawable[] leftLayers = new Drawable[]{div};
            LayerDrawable divider = new LayerDrawable(leftLayers);

            LinearLayout contentLayout = new LinearLayout(ctx);
            if (!compact) {
                contentLayout.setBackgroundColor(Color.parseColor("#f3f9fd"));
            }
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setDividerDrawable(divider);
            contentLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            parent.addView(contentLayout);

            // Vertical row margin: 6 dp in compact mode, 10 dp otherwise.
            int padding = dpToPx(ctx, compact ? 6 : 10);
            LinearLayout.LayoutParams reRowParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout priceRow = new LinearLayout(ctx);
            priceRow.setLayoutParams(reRowParam);
            priceRow.setGravity(Gravity.CENTER_VERTICAL);
            this.priceRow = priceRow;
            contentLayout.addView(priceRow);

            LinearLayout.LayoutParams paramsRe = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout reLayout = new LinearLayout(ctx);

            paramsRe.rightMargin = px15;
            paramsRe.leftMargin = px15;
            paramsRe.bottomMargin = padding;
            paramsRe.topMargin = padding;
            reLayout.setLayoutParams(paramsRe);
            reLayout.setOrientation(HORIZONTAL);
            // Bottom gravity in compact mode lines up the bottoms of the large price and the
            // smaller unit text.
            reLayout.setGravity(compact ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
            priceRow.addView(reLayout);

            TextView rePriceLabelText = new TextView(ctx);
            priceText = rePriceLabelText;
            rePriceLabelText.setGravity(Gravity.LEFT);
            rePriceLabelText.setTextColor(Color.RED);
            rePriceLabelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            // Sample text that stays only until the first bind replaces it; the other sample texts
            // below work the same way.
            rePriceLabelText.setText("1,500萬");
            reLayout.addView(rePriceLabelText);

            LinearLayout.LayoutParams rePriceUintParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rePriceUintParams.leftMargin = dpToPx(ctx, compact ? 0 : 5f);
            TextView rePriceUintText = new TextView(ctx);
            priceUnitText = rePriceUintText;
            rePriceUintText.setLayoutParams(rePriceUintParams);
            rePriceUintText.setTextColor(Color.RED);
            rePriceUintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            rePriceUintText.setText("");
            reLayout.addView(rePriceUintText);

            // Zero width with weight 1 lets the discount text take the rest of the row and sit
            // right-aligned.
            LinearLayout.LayoutParams reDiscountPriceTextParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            reDiscountPriceTextParams.leftMargin = dpToPx(ctx, 10f);
            TextView rePriceAddUintText = new TextView(ctx);
            discountPriceText = rePriceAddUintText;
            rePriceAddUintText.setLayoutParams(reDiscountPriceTextParams);
            rePriceAddUintText.setGravity(Gravity.RIGHT);
            rePriceAddUintText.setTextColor(Color.parseColor("#4C4C4C"));
            rePriceAddUintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            rePriceAddUintText.setText("1,800萬");
            reLayout.addView(rePriceAddUintText);

            LinearLayout reTimerLayout = new LinearLayout(ctx);
            reTimerLayout.setOrientation(LinearLayout.VERTICAL);

            // This column holds the location block, which bindDetail hides as a whole when
            // showImages is true.
            tagsColumn = reTimerLayout;
            contentLayout.addView(reTimerLayout);

            LinearLayout.LayoutParams locationTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            locationTextParams.topMargin = padding;
            locationTextParams.bottomMargin = padding;
            locationTextParams.rightMargin = px15;
            locationTextParams.leftMargin = px15;


            ConstraintLayout locationLayout = new ConstraintLayout(ctx);
            locationLayout.setId(ListingAdapter.generateViewId());
            locationLayout.setLayoutParams(locationTextParams);
            reTimerLayout.addView(locationLayout);

            LinearLayout addressLayout = new LinearLayout(ctx);
            addressLayout.setId(ListingAdapter.generateViewId());
            locationLayout.addView(addressLayout);

            TextView districtText = new TextView(ctx);

            this.districtText = districtText;
            districtText.setId(ListingAdapter.generateViewId());
            districtText.setTextColor(Color.parseColor("#737373"));
            districtText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            districtText.setText("台北市大安區");
            locationLayout.addView(districtText);

            TextView roadText = new TextView(ctx);
            this.addressText = roadText;
            roadText.setTextColor(Color.parseColor("#000000"));
            roadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            roadText.setText("成功國宅 敦化南路二段");
            addressLayout.addView(roadText);

            LinearLayout.LayoutParams reLocationSubTimerProp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reLocationSubTimerProp.leftMargin = dpToPx(ctx, 6);

            TextView rePriceMinutesText = new TextView(ctx);
            distanceText = rePriceMinutesText;
            rePriceMinutesText.setLayoutParams(reLocationSubTimerProp);
            rePriceMinutesText.setTextColor(Color.parseColor("#5489bf"));
            rePriceMinutesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            rePriceMinutesText.setText("距離預約物件 200公尺");
            rePriceMinutesText.setEllipsize(TextUtils.TruncateAt.END);
            rePriceMinutesText.setSingleLine(true);
            // This distance text starts hidden inside the address row, while distanceSubText below
            // the address carries the same value.
            rePriceMinutesText.setVisibility(GONE);
            addressLayout.addView(rePriceMinutesText);

            TextView distanceSubText = new TextView(ctx);
            this.distanceSubText = distanceSubText;
            distanceSubText.setId(ListingAdapter.generateViewId());
            distanceSubText.setTextColor(Color.parseColor("#5489bf"));
            distanceSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            distanceSubText.setText("距離預約物件 200公尺");
            distanceSubText.setEllipsize(TextUtils.TruncateAt.END);
            distanceSubText.setSingleLine(true);
            locationLayout.addView(distanceSubText);

            // Stacks district, address row and distance text vertically. When the district is
            // GONE, ConstraintLayout treats it as zero size, so the address row moves up to the
            // top.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(locationLayout);
            constraintSet.connect(addressLayout.getId(), ConstraintSet.TOP, districtText.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(distanceSubText.getId(), ConstraintSet.TOP, addressLayout.getId(), ConstraintSet.BOTTOM);
            constraintSet.applyTo(locationLayout);


            LinearLayout sizeLayout = new LinearLayout(ctx);
            sizeRow = sizeLayout;
            contentLayout.addView(sizeLayout);

            LinearLayout.LayoutParams reSizePriceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reSizePriceParams.topMargin = padding;
            reSizePriceParams.bottomMargin = padding;
            reSizePriceParams.rightMargin = px15;
            reSizePriceParams.leftMargin = px15;

            TextView reSizeTitleText = new TextView(ctx);
            sizeText = reSizeTitleText;
            reSizeTitleText.setLayoutParams(reSizePriceParams);
            reSizeTitleText.setTextColor(Color.parseColor("#797979"));
            reSizeTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            reSizeTitleText.setText("26坪");
            sizeLayout.addView(reSizeTitleText);

            LinearLayout re3Layout = new LinearLayout(ctx);
            layoutRow = re3Layout;
            contentLayout.addView(re3Layout);

            LinearLayout.LayoutParams reAgeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reAgeParams.topMargin = padding;
            reAgeParams.bottomMargin = padding;
            reAgeParams.rightMargin = px15;
            reAgeParams.leftMargin = px15;
            TextView reAgeText = new TextView(ctx);
            layoutText = reAgeText;
            reAgeText.setLayoutParams(reAgeParams);
            reAgeText.setTextColor(Color.parseColor("#797979"));
            reAgeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reAgeText.setText("格局");
            re3Layout.addView(reAgeText);

            LinearLayout reLayouLayout = new LinearLayout(ctx);
            contentLayout.addView(reLayouLayout);

            LinearLayout.LayoutParams reLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reLayoutParams.topMargin = padding;
            reLayoutParams.bottomMargin = padding;
            reLayoutParams.rightMargin = px15;
            reLayoutParams.leftMargin = px15;

            TextView reLayoutText = new TextView(ctx);
            unitPriceText = reLayoutText;
            reLayoutText.setLayoutParams(reLayoutParams);
            reLayoutText.setTextColor(Color.parseColor("#797979"));
            reLayoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reLayoutText.setText("單價 100.8萬/坪");
            reLayouLayout.addView(reLayoutText);

            LinearLayout re4Layout = new LinearLayout(ctx);
            contentLayout.addView(re4Layout);

            LinearLayout.LayoutParams reFloorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reFloorParams.topMargin = padding;
            reFloorParams.bottomMargin = padding;
            reFloorParams.rightMargin = px15;
            reFloorParams.leftMargin = px15;

            TextView reFloorText = new TextView(ctx);
            ageText = reFloorText;
            reFloorText.setLayoutParams(reFloorParams);
            reFloorText.setTextColor(Color.parseColor("#797979"));
            reFloorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reFloorText.setText("屋齡21年");
            re4Layout.addView(reFloorText);

            LinearLayout re5Layout = new LinearLayout(ctx);
            contentLayout.addView(re5Layout);

            LinearLayout.LayoutParams reTotalFloorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reTotalFloorParams.topMargin = padding;
            reTotalFloorParams.bottomMargin = padding;
            reTotalFloorParams.rightMargin = px15;
            reTotalFloorParams.leftMargin = px15;

            TextView reTotalFloorText = new TextView(ctx);
            floorText = reTotalFloorText;
            reTotalFloorText.setLayoutParams(reTotalFloorParams);
            reTotalFloorText.setTextColor(Color.parseColor("#797979"));
            reTotalFloorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reTotalFloorText.setText("樓層");
            re5Layout.addView(reTotalFloorText);

            LinearLayout re6Layout = new LinearLayout(ctx);
            contentLayout.addView(re6Layout);

            LinearLayout.LayoutParams reFreeCarParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reFreeCarParams.topMargin = padding;
            reFreeCarParams.bottomMargin = padding;
            reFreeCarParams.rightMargin = px15;
            reFreeCarParams.leftMargin = px15;

            TextView reFreeCarText = new TextView(ctx);
            parkingText = reFreeCarText;
            reFreeCarText.setLayoutParams(reFreeCarParams);
            reFreeCarText.setTextColor(Color.parseColor("#797979"));
            reFreeCarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reFreeCarText.setText("車位");
            re6Layout.addView(reFreeCarText);


            GradientDrawable roomPickTextBtnShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#c41b39"), Color.parseColor("#f73131")});
            // The corner radius here is in pixels, not dp.
            roomPickTextBtnShape.setCornerRadius(15);
            final int btnHeight = dpToPx(ctx, compact ? 42f : 46f);
            LinearLayout.LayoutParams reBtnparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Vertical margins are assigned before compact mode resets margin, so both modes keep
            // 8 dp above and below, and only full mode keeps 8 dp on the sides.
            int margin = dpToPx(ctx, 8f);
            reBtnparams.bottomMargin = margin;
            reBtnparams.topMargin = margin;

            if (compact) {
                margin = 0;
            }
            reBtnparams.rightMargin = margin;
            reBtnparams.leftMargin = margin;

            Button reBnt = new Button(ctx);
            reserveButton = reBnt;
            reBnt.setLayoutParams(reBtnparams);
            reBnt.setMinHeight(btnHeight);
            int reBntPadding = dpToPx(ctx, 10);
            int reBntPaddingHorizontal = dpToPx(ctx, 16);
            reBnt.setPadding(reBntPaddingHorizontal, reBntPadding, reBntPaddingHorizontal, reBntPadding);

            reBnt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            reBnt.setGravity(Gravity.CENTER);

            // Sets text, color, typeface and background for the mode and enables the button.
            styleReserveButton(reBnt, compact, roomPickTextBtnShape);
            contentLayout.addView(reBnt);
        }

        /**
         * Builds a 108 dp (compact) or 200 dp photo frame in which the cover fills the frame, the
         * shade lies over it, and the name and tag icon sit on top, with the name at the
         * bottom-left and the icon at the top-left, each 8 dp in.
         */
        public void buildImage(ViewGroup parent) {
            LOG.debug("setupImg callback");

            Context context = parent.getContext();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(context, compact ? 108.0f : 200.0f));

            ConstraintLayout photoLayout = new ConstraintLayout(context);
            photoLayout.setId(ListingAdapter.generateViewId());
            photoLayout.setLayoutParams(layoutParams);
            photoLayout.setBackgroundColor(Color.WHITE);
            parent.addView(photoLayout);

            int photoId = ListingAdapter.generateViewId();
            ImageView image = new ImageView(context);
            image.setId(photoId);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            this.coverImage = image;
            photoLayout.addView(image);

            // The shade is added after the image so it draws above it, and the name and tag are
            // added later so they draw above the shade.
            buildImageShade(photoLayout);

            int labelPadding = dpToPx(context, 4);
            int nameTextId = ListingAdapter.generateViewId();
            TextView nameText = new TextView(context);
            nameText.setId(nameTextId);
            nameText.setTextColor(Color.WHITE);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            nameText.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            this.nameText = nameText;
            photoLayout.addView(nameText);

            if (compact) {
                nameText.setVisibility(View.GONE);
            }
            int tagImageId = ListingAdapter.generateViewId();
            ImageView tagImageView = new ImageView(context);
            tagImageView.setId(tagImageId);
            tagImageView.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            this.tagImage = tagImageView;
            photoLayout.addView(tagImageView);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(photoLayout);
            constraintSet.connect(
                    nameTextId,
                    ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.LEFT,
                    dpToPx(context, 8.0f));
            constraintSet.connect(
                    nameTextId,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    dpToPx(context, 8.0f));
            constraintSet.connect(
                    tagImageId,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    dpToPx(context, 8.0f));
            constraintSet.connect(
                    tagImageId,
                    ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.LEFT,
                    dpToPx(context, 8.0f));
            constraintSet.applyTo(photoLayout);

            // The status badge is tied to the photo view's id, so it must be built after the image
            // has been added.
            if (showImages) {
                buildReservedBadge(photoLayout, photoId);
            }
        }

        /**
         * Adds a half-transparent white layer, hidden at first, whose 0x0 params become
         * match-constraint sizes once all four sides are tied to the parent, so it covers
         * contentLayout. A round grey badge with text sits centered inside it, and the click
         * handlers ignore taps while it is visible.
         */
        public void buildBookedOverlay(ViewGroup parent) {
            Context ctx = parent.getContext();

            ConstraintLayout fl = new ConstraintLayout(ctx);
            fl.setId(ListingAdapter.generateViewId());
            fl.setVisibility(GONE);
            fl.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
            fl.setBackgroundColor(Color.parseColor("#80ffffff"));
            reservedOverlay = fl;
            parent.addView(fl);


            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) parent);
            constraintSet.connect(fl.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(fl.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            constraintSet.connect(fl.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            constraintSet.connect(fl.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo((ConstraintLayout) parent);


            GradientDrawable badgeShape = new GradientDrawable();

            badgeShape.setShape(GradientDrawable.OVAL);
            badgeShape.setColor(Color.parseColor("#bf4a4a4a"));
            // The badge is 200 dp across in compact mode and 150 dp otherwise.
            int badgeSize = dpToPx(ctx, compact ? 200 : 150);
            TextView badge = new TextView(ctx);
            badge.setId(ListingAdapter.generateViewId());
            badge.setText("已預約");
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            badge.setGravity(Gravity.CENTER);
            ConstraintLayout.LayoutParams badgeRowParams =
                    new ConstraintLayout.LayoutParams(badgeSize, badgeSize);
            badge.setLayoutParams(badgeRowParams);
            badge.setTextColor(Color.WHITE);
            ViewUtils.setBackgroundDrawable(badge, badgeShape);
            fl.addView(badge);

            ConstraintSet bookedConstraintSet = new ConstraintSet();
            bookedConstraintSet.clone(fl);
            // Tying all four sides to the parent at a fixed size centers the badge in the overlay.
            bookedConstraintSet.connect(badge.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            bookedConstraintSet.connect(badge.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            bookedConstraintSet.connect(badge.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            bookedConstraintSet.connect(badge.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            bookedConstraintSet.applyTo(fl);
        }

        /**
         * Adds a full-size view over the photo whose background is the two-band gradient from
         * createOverlayBackground.
         */
        public void buildImageShade(ViewGroup parent) {
            Context ctx = parent.getContext();

            ConstraintLayout.LayoutParams frameParams = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            View overlay = new View(ctx);
            overlay.setId(ListingAdapter.generateViewId());
            overlay.setLayoutParams(frameParams);
            ViewUtils.setBackgroundDrawable(overlay, createOverlayBackground(ctx));

            parent.addView(overlay);
        }
    }

    /**
     * Every view that takes part in a ConstraintSet connection needs an id, and they all come from
     * here.
     */
    public static int generateViewId() {
        return ViewUtils.newViewId();
    }

    public interface OnListingActionListener {
        /**
         * Called from the reserve button with the item, the overlay view and the adapter position
         * at click time.
         */
        void onReserveClick(Item hid, View reservedLabel, int pos);

        /**
         * Called from a cover-photo click with the item and the position captured at bind time.
         */
        void onImageClick(Item item, int pos);

        /**
         * Called at the end of each bindDetail with the card's reserve button and reserved
         * overlay.
         */
        void onItemBound(Item item, Button reserveButton, View shade);

        /**
         * Called from a card-body click when the overlay is hidden and the reserve button is
         * enabled.
         */
        void onItemClick(Item item);
    }

    /**
     * Always applies the compact style whatever the adapter's mode; the compact path does not use
     * the drawable argument, so null is passed.
     */
    public static void styleBookedButton(Button btn) {
        styleReserveButton(btn, true, null);
    }

    /**
     * Resets text, color, typeface, background and enabled state together, so calling it on a
     * recycled or disabled button restores the reservable look. The gradient argument is used only
     * in full mode.
     */
    public static void styleReserveButton(Button btn, boolean compact, GradientDrawable reserveOn) {
        if (compact) {
            btn.setTextColor(Color.parseColor("#FF8A00"));
            btn.setText("立即預約");
            btn.setTypeface(null, Typeface.BOLD);
            ViewUtils.setBackgroundDrawable(btn, btn.getResources().getDrawable(R.drawable.layout_btn_round_4dp_orange));
        } else {
            btn.setTextColor(Color.WHITE);
            btn.setText("預約回電");
            btn.setTypeface(null, Typeface.NORMAL);
            ViewUtils.setBackgroundDrawable(btn, reserveOn);
        }
        btn.setEnabled(true);
    }

    /**
     * Stacks two vertical gradients in one LayerDrawable: the first is dark at the top and clear
     * from its middle down, the second clear down to its middle and dark at the bottom. Example:
     * on a 200 dp frame the first spans 0 to 150 dp and the second 50 to 200 dp.
     */
    public static Drawable createOverlayBackground(Context ctx) {
        int topColor = Color.parseColor("#64000000");
        int transColor = Color.parseColor("#00ACACAC");
        int[] tmpColors0 = new int[]{
                topColor,
                transColor,
                transColor};

        GradientDrawable topGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,

                tmpColors0);
        topGradient.setShape(GradientDrawable.RECTANGLE);
        topGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        topGradient.setDither(true);
        int[] colors = new int[]{
                transColor,
                transColor,
                topColor};
        GradientDrawable bottomGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                colors);
        bottomGradient.setShape(GradientDrawable.RECTANGLE);
        bottomGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomGradient.setDither(true);

        // 50 dp is how far each layer is inset from the opposite edge, not the height of the dark
        // band.
        int bottomGradientHeight = dpToPx(ctx, 50f);
        Drawable[] drawables = new Drawable[]{topGradient, bottomGradient};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setLayerInset(0, 0, 0, 0, bottomGradientHeight);
        layerDrawable.setLayerInset(1, 0, bottomGradientHeight, 0, 0);
        return layerDrawable;
    }

}
