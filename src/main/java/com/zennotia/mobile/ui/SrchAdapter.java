/*
 * Shows search options as an expandable list: each group row is an ItemSearchOption2 wrapped in an
 * OptionNode with one detail group, and its single child row is a panel of checkboxes, radio
 * buttons, min/max range inputs or alternate-key radios. Every pick goes into pickedValues, a map
 * from option key to a set of picked value strings, through pickValue, pickValueForOption,
 * unpickValue and clearPicked; notifyKeyChanged and the SearchHost mH then refresh the rows. The
 * constructor has a fixed order: it pulls alternate and hidden options out of the given list, then
 * restores picks from a JSON request string, and group taps go through ItemSelector. Captions,
 * summaries and the outgoing request read pickedValues back through buildCaptionText,
 * buildSummaryText, buildResultMap and trimPickedValues. Placeholder groups keyed "<header/>" and
 * "<footer/>" get view types -2 and -1, and areaMode decides whether the areaUrban and
 * areaNonUrban groups are shown.
 */
package com.zennotia.mobile.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.util.ItemFilter;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import app.browser.ViewUtils;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import model.OptionNode;
import model.OptionNode.OptionDetailGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import widget.CheckGroupView;
import widget.RadioFlowGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group rows use OptionHolder and its subclasses, child rows use ChildOptionHolder, and each group
 * is an OptionNode whose getOption() is cast to ItemSearchOption2 all through the class; groups
 * built another way fail those casts.
 */
public class SrchAdapter extends ExpandableRecyclerViewAdapter<SrchAdapter.OptionHolder, SrchAdapter.ChildOptionHolder, OptionNode> {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Key names compared against ItemSearchOption2.getKeyName(); each must match the key delivered
     * in the option data exactly, since every lookup here uses String.equals.
     */
    public final String cityKey = "city";
    public final String zipcodeKey = "zipcode";
    public final String priceKey = "price";
    public final String sizeKey = "size";
    public final String usecodeKey = "usecode";
    public final String typecodeKey = "typecode";
    public final String areaUrbanKey = "areaUrban";
    public final String areaNonUrbanKey = "areaNonUrban";
    public final String roomKey = "room";
    public final String floorKey = "floor";
    public final String ageKey = "age";
    public final String agetypeKey = "agetype";
    /**
     * padDetailsToColumns and buildCheckboxGroup compare keys against this exact string, so it
     * must equal the key name in the option data character for character.
     */
    public final String directionKey = "directon";
    public final String otherKey = "other";
    public final String providerKey = "provider";
    public final String featureKey = "feature";
    /**
     * Same list reference the constructor receives; extractAltOptions and extractHiddenOptions
     * remove entries from this very list during construction.
     */
    public final List<? extends OptionNode> sourceOptions;
    /**
     * Options whose key is a value in alternateKeys (typecode by default); they have no group row
     * of their own and are drawn inside their owner's child panel through findAltOption and
     * buildCheckboxGroup.
     */
    public List<? extends OptionNode> altOptions;
    /**
     * Options past the host's split index, held back until removeItemAndRestoreHidden appends them
     * and empties this list; buildSummaryText, buildResultMap and loadPickedFromJson still read
     * them while they are hidden.
     */
    public List<? extends OptionNode> hiddenOptions;
    /**
     * Group filters added by subclasses; a tap on a group that any filter does not allow is
     * consumed without toggling the group.
     */
    public final List<filter.ItemFilter> mainFilters = new ArrayList<>();

    /**
     * The constructor replaces this map with one ordered by each key's position in the option list
     * (see createAltOrderMap), so captions and copies walk keys in list order rather than
     * alphabetically.
     */
    public Map<String, Set<String>> pickedValues = new TreeMap<>();

    /**
     * Set only when createSearchHolder builds the header row, so it stays null until a header is
     * bound; collapseSearch and isSearchExpanded check for that.
     */
    public SearchHistoryView searchView;
    /**
     * Maps an owner key to the key of its alternate option: usecode owns typecode.
     * extractAltOptions removes options whose key appears as a value here, and findAltOption looks
     * the value up again.
     */
    public Map<String, String> alternateKeys = new TreeMap<String, String>() {{
        put(usecodeKey, typecodeKey);
    }};
    /**
     * Highest adapter position that has already played the entrance animation; a position at or
     * below it does not animate again, so scrolling back up replays nothing.
     */
    public int lastAnimatedPos = -1;
    /**
     * Raised by scrollToHeaderIfNeeded and insertHeaderIfAbsent and lowered by updateSearchHistory
     * once the history row has scrolled, so each request scrolls once.
     */
    public boolean scrollPending;
    /**
     * Per key (city, zipcode) whether the area overlay fade has run: the history callback in
     * createSearchHolder stores false, and applyAreaFade turns it to true when it starts the fade.
     */
    public Map<String, Boolean> animatedKeys = new HashMap<>();
    /**
     * Area option nodes recorded when their child rows are bound; resetAllPicks calls
     * clearKeyAndRefresh for each of these keys when area mode is left.
     */
    public final Map<String, OptionNode> pendingByKey = new HashMap<>();
    public final List<Integer> pendingPositions = new ArrayList<>();
    /**
     * True when the usecode picks contain "5", when an area key is picked, or after
     * enableAreaMode; while false, the area group and child rows are bound with zero size and
     * hidden.
     */
    public boolean areaMode = false;
    public SearchHost mH;

    /**
     * True as soon as one key is an area key; an empty collection gives false.
     */
    public static boolean containsAreaKey(Collection<String> keys) {
        for (String key : keys) {
            if (isAreaKey(key))
                return true;
        }
        return false;
    }

    public static boolean isAreaKey(String key) {
        // Literal names equal to areaUrbanKey and areaNonUrbanKey; kept as literals because this
        // method is static and cannot read the instance fields.
        return (Arrays.asList(new String[]{"areaUrban", "areaNonUrban"}).contains(key));
    }

    public SrchAdapter(List<? extends OptionNode> options, SearchHost host, String requestStr) {
        super(options);
        sourceOptions = options;
        // Built from the full list before anything is extracted, so alternate and hidden keys
        // still get positions in the key order.
        pickedValues = createAltOrderMap((List<OptionNode>) options);
        // mH must be set before extractHiddenOptions runs, which returns an empty list when the
        // host is null.
        mH = host;
        // Alternate options are removed first, so the host split index in extractHiddenOptions
        // counts only the options still in the list.
        altOptions = extractAltOptions((List<OptionNode>) options);
        hiddenOptions = extractHiddenOptions((List<OptionNode>) options);
        // Called after the group list was shortened by the two extractions above.
        rebuildIndex();
        // Runs after the extractions because loadPickedFromJson keeps only keys found among the
        // groups, altOptions and hiddenOptions, so all three must be filled by now.
        loadPickedFromJson(requestStr);
        setOnGroupClickListener(new ItemSelector());
    }

    /**
     * Filters are checked in the order added; the first one that refuses a group index consumes
     * the tap (see ItemSelector).
     */
    public void addMainFilter(filter.ItemFilter itemFilter) {
        mainFilters.add(itemFilter);
    }

    /**
     * Static entry point used by the clear button listener set in onBindGroupViewHolder.
     */
    public static void clearKeyStatic(SrchAdapter adapter, String k, OptionNode opt) {
        adapter.clearKeyAndRefresh(k, opt);
    }

    public static List<OptionNode> buildOptionItems(List<ItemSearchOption2> options) {
        return buildOptionItemsWithFooter(options, false);
    }

    /**
     * Each ItemSearchOption2 becomes an OptionNode titled with its value and holding exactly one
     * OptionDetailGroup, which getDefaultGroup and onBindChildViewHolder read at index 0. With
     * footer true a "<footer/>" node with an empty group list is appended; code that reads index 0
     * must skip that node.
     */
    public static List<OptionNode> buildOptionItemsWithFooter(List<ItemSearchOption2> options,
                                                              boolean footer) {
        // A null input gives an empty list and also no footer.
        if (options == null)
            return new ArrayList<>();

        List<OptionNode> optionItems = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            ItemSearchOption2 opt = options.get(i);

            // Details are copied into a new list so the node does not share the option's own list.
            List<ItemSearchOptionDetail2> details = new ArrayList<>();
            for (ItemSearchOptionDetail2 detail : opt.getDetails()) {
                details.add(detail);
            }
            List<OptionDetailGroup<ItemSearchOptionDetail2>> detailGroup =
                    Collections.singletonList(new OptionDetailGroup<>(opt.getValue(), details));
            OptionNode<ItemSearchOption2, ItemSearchOptionDetail2> optionItem =
                    new OptionNode<>(opt.getValue(), opt, detailGroup);
            optionItems.add(optionItem);
        }

        if (footer) {
            ItemSearchOption2 dummyOpt = new ItemSearchOption2();
            dummyOpt.setKeyName("<footer/>");
            dummyOpt.setValue("<footer/>");

            OptionNode<ItemSearchOption2, ItemSearchOptionDetail2> dummyOptionItem =
                    new OptionNode<>(dummyOpt.getValue(), dummyOpt, new ArrayList<>());

            optionItems.add(dummyOptionItem);
        }
        return optionItems;
    }

    /**
     * Header node with an empty group list; getItemViewType gives it type -2 when it sits at
     * position 0.
     */
    public static OptionNode createHeaderItem() {
        ItemSearchOption2 dummyOpt = new ItemSearchOption2();
        dummyOpt.setKeyName("<header/>");
        dummyOpt.setValue("<header/>");

        return new OptionNode<>(dummyOpt.getValue(), dummyOpt, new ArrayList<>());
    }

    public void collapseSearch() {
        if (searchView == null)
            return;
        searchView.collapse();
    }

    public boolean isSearchExpanded() {
        if (searchView == null)
            return false;
        return searchView.isExpanded();
    }

    public Map<String, String> getAlternateKeys() {
        return alternateKeys;
    }

    /**
     * Sets key to the single value picked, then carries the picks of its child keys over to the
     * new parent value. Child picks are copied before any clearing and then reapplied through
     * applyChildSelection, which keeps only values present in the child's details filtered by the
     * new parent. Example: city changes and zipcode held {z1, z2}; afterwards zipcode keeps only
     * those whose detail group id equals the new city value.
     */
    public void replacePickedWithChildren(String key, String picked, boolean clear) {
        setPickedValue(key, picked);

        // Child keys are visible groups whose parentOption equals key.
        String[] childKeys = getChildKeys(key).toArray(new String[0]);

        Map<String, Set<String>> pickedMap = new LinkedHashMap<>();
        for (String subKey : childKeys) {
            Set<String> picked0 = getPickedForKey(subKey);
            if (picked0 != null)
                pickedMap.put(subKey, picked0);
        }

        // applyChildSelection clears each child again, so clear only changes the outcome for
        // children whose copied set was empty: those stay removed, because applyChildSelection
        // returns early for an empty set.
        if (clear) {
            clearChildPicks(key);
        }

        for (String subKey : pickedMap.keySet()) {
            applyChildSelection(subKey, pickedMap.get(subKey));
        }
    }

    /**
     * Copies one level deep: new sets in a LinkedHashMap, in pickedValues' key order, so callers
     * such as trimPickedValues can remove values without touching the live picks.
     */
    public Map<String, Set<String>> copyPickedValues() {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (String key : pickedValues.keySet()) {
            Set<String> picked = pickedValues.get(key);
            Set<String> picked0 = new LinkedHashSet<>(picked);
            copy.put(key, picked0);
        }
        return copy;
    }

    /**
     * An empty set returns before anything is cleared, so the key's current picks stay. Otherwise
     * the key is cleared and only requested values that exist among the key's current details are
     * added back.
     */
    public void applyChildSelection(String key, Set<String> picks) {
        if (picks.isEmpty())
            return;
        clearPicked(key);
        List<ItemSearchOptionDetail2> details = getDetailsByKey(key);

        boolean setDetail = false;
        for (ItemSearchOptionDetail2 detail : details) {
            String detailVal = detail.getValue();
            if (picks.contains(detailVal)) {
                addPickedValue(key, detailVal);
                setDetail = true;
            }
        }
        // A single value that matched no detail is taken as a custom range when the key's option
        // has a "%" format detail. "10~20" becomes "10,20", "~20" becomes ",20", "10~" becomes
        // "10,", and a value without "~" is stored unchanged.
        if (picks.size() == 1) {
            String picked = picks.iterator().next();
            if (!setDetail && findCustomDetailByKey(key) != null) {
                // Tested first because it needs text on both sides of "~"; "~20" fails here and
                // falls to the next check.
                if (picked.matches("^.+?~.+$")) {
                    setPickedValue(key, picked.replace(
                            "~", ","));
                    return;
                }

                if (picked.matches("^~.+")) {
                    setPickedValue(key, String.format(",%s", picked.replace("~", "")));
                    return;
                }

                if (picked.matches(".+?~$")) {
                    setPickedValue(key, String.format("%s,", picked.replace("~", "")));
                    return;
                }
                setPickedValue(key, picked);
            }
        }
    }

    /**
     * Collects the group positions of city and zipcode and expands those groups; the order of the
     * list is not changed.
     */
    public void moveCityItemsToTop() {
        List<Integer> moved = new ArrayList<>();
        List<? extends OptionNode> items = getGroups();
        for (int i = 0; i < items.size(); i++) {
            OptionNode optItem = items.get(i);
            ItemSearchOption2 opt = (ItemSearchOption2) optItem.getOption();
            String key = opt.getKeyName();
            if (key.equals(cityKey) || key.equals(zipcodeKey))
                moved.add(i);
        }
        int[] positions = new int[moved.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = moved.get(i);
        }
        expandGroups(positions);
    }

    /**
     * Footer nodes are recognised by key name only.
     */
    public boolean isFooterItem(OptionNode opt) {
        return ((ItemSearchOption2) opt.getOption()).getKeyName()
                .equals("<footer/>");
    }

    /**
     * Removes only the first footer found; with no footer the hidden options stay hidden.
     */
    public void removeFooterItem() {
        OptionNode footerItem = null;
        for (OptionNode optItem : getGroups()) {
            String key = ((ItemSearchOption2) optItem.getOption())
                    .getKeyName();
            if (key.equals("<footer/>")) {
                footerItem = optItem;
                break;
            }
        }
        if (footerItem == null)
            return;
        removeItemAndRestoreHidden(footerItem);
    }

    /**
     * Shared by the custom range and alternate radio panels: full width with 10dp below.
     */
    public LinearLayout.LayoutParams createChildParams(Context context) {
        LinearLayout.LayoutParams childListParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        childListParams.bottomMargin = dpToPx(context, 10f);
        return childListParams;
    }

    public boolean isHeaderItem(OptionNode opt) {
        return ((ItemSearchOption2) opt.getOption()).getKeyName()
                .equals("<header/>");
    }

    /**
     * Removes item, then appends every hidden option to the end of the group list. addAll must
     * come before hiddenOptions.clear(), which empties the same list object, and the clear keeps
     * buildSummaryText and buildResultMap from counting those options twice. The host hears
     * onPicksChanged (skipped when null) and every row is redrawn.
     */
    public void removeItemAndRestoreHidden(OptionNode item) {
        if (item == null)
            return;
        getGroups().remove(item);
        ((List<OptionNode>) getGroups()).addAll(hiddenOptions);
        rebuildIndex();
        hiddenOptions.clear();
        if (mH != null)
            mH.onPicksChanged();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 and -2 are the footer and header types chosen in getItemViewType; all other types go
        // to the base adapter.
        if (viewType == -1) {
            return createMoreHolder(parent, viewType);
        } else if (viewType == -2) {
            return createSearchHolder(parent, viewType);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Returns an empty map whose comparator orders keys by their index in the given options.
     * Example: keys [city, price, usecode] sort as city, price, usecode whatever order they are
     * put in. A key not in the list gets index -1 and sorts before all listed keys.
     */
    public Map<String, Set<String>> createAltOrderMap(List<OptionNode> options) {
        List<String> keys = new ArrayList<>();
        for (OptionNode opt : options) {
            keys.add(((ItemSearchOption2) opt.getOption())
                    .getKeyName());
        }
        return new TreeMap<String, Set<String>>(new Comparator<String>() {

            @Override
            public int compare(String k1, String k2) {
                Integer idx1 = keys.indexOf(k1);
                Integer idx2 = keys.indexOf(k2);
                return idx1.compareTo(idx2);
            }
        });
    }

    /**
     * Turns a stored custom value into a two-element [min, max] array with "" for an open end.
     * "10~20" becomes "10,20" and splits into ["10","20"]; "~20" becomes ",20" and gives
     * ["","20"]; "10," gives ["10",""]. A value without a comma splits into one element.
     */
    public String[] parseCustomValueArray(String cval) {
        logger.debug("customVal2Arr callback");
        cval = cval.trim();
        if (cval.matches("^.+?~.+$")) {
            cval = cval.replace("~", ",");
        } else if (cval.matches("^~.+")) {
            cval = String.format(",%s", cval.replace("~", ""));
        } else if (cval.matches(".+?~$")) {
            cval = String.format("%s,", cval.replace("~", ""));
        }
        logger.debug(">>>>>>>>>>>>> customVal2Arr - cval: " + cval);
        // For one-sided values every comma is removed and the number is put in the matching slot.
        if (cval.matches("^,.+")) {
            return new String[]{"", cval.replaceAll(",", "")};
        } else if (cval.matches(".+?,$")) {
            return new String[]{cval.replaceAll(",", ""), ""};
        }
        return cval.split(",");
    }

    /**
     * True only for the city and zipcode groups while the host reports area search on; drives the
     * overlay that covers those rows.
     */
    public boolean isCityAreaSearchable(OptionNode opt) {
        String key = ((ItemSearchOption2) opt.getOption()).getKeyName();
        return (mH != null && mH.isAreaEnabled() && (key.equals(cityKey) || key
                .equals(zipcodeKey)));
    }

    /**
     * Walks groups with a counter so the header's group index is known before it is removed; the
     * group state and the removal notice use that index, and the iterator removal follows.
     */
    public void removeHeaderItem() {
        Iterator<? extends OptionNode> iter = getGroups().iterator();
        int pos = 0;
        while (iter.hasNext()) {
            OptionNode optItem = iter.next();
            String key = ((ItemSearchOption2) optItem.getOption())
                    .getKeyName();
            if (key.equals("<header/>")) {
                removeGroupState(pos);
                notifyItemRemoved(pos);
                iter.remove();
                return;
            }
            pos++;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes. Example: 10dp
     * at density 2.75 gives 27.5 + 0.5 = 28px.
     */
    public int dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * Removes one value; when the set becomes empty the key is dropped, so captions fall back to
     * their default text. mH.notifyDataChanged is called even when nothing else changed.
     */
    public void unpickValue(OptionNode opt, String v) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        String key = o.getKeyName();

        Set<String> picked = pickedValues.get(key);
        if (picked == null)
            return;
        picked.remove(v);
        if (picked.isEmpty()) {
            pickedValues.remove(key);
        }
        mH.notifyDataChanged();
    }

    /**
     * Gives usecode the value "0" when it is missing or its set is null or empty, so the request
     * and captions always carry a usecode.
     */
    public final void ensureDefaultUsecode() {
        if (!pickedValues.containsKey(usecodeKey) || pickedValues.get(usecodeKey) == null || pickedValues.get(usecodeKey).isEmpty()) {
            Set<String> defaultPick = new LinkedHashSet<>();
            defaultPick.add("0");
            pickedValues.put(usecodeKey, defaultPick);
        }
    }

    public void loadPickedFromJson(String requestStr) {
        try {
            logger.debug("loadPicked callback - " + requestStr);
            if (requestStr != null) {
                TypeToken token = new TypeToken<Map<String, Set<String>>>() {
                };
                Map<String, Set<String>> restoredPicks =
                        new Gson().fromJson(requestStr, token.getType());

                // Runs before the unknown-key filter because alternate keys are not option keys
                // and would otherwise be dropped.
                remapAltKeys(restoredPicks);
                Set<String> keys = new HashSet<>(restoredPicks.keySet());
                Set<String> itemKeys = new HashSet<>();
                for (OptionNode optItem : getGroups()) {
                    String k = ((ItemSearchOption2) optItem.getOption()).getKeyName();
                    itemKeys.add(k);
                }
                if (altOptions != null) {
                    for (OptionNode optItem : altOptions) {
                        String k = ((ItemSearchOption2) optItem.getOption()).getKeyName();
                        itemKeys.add(k);
                    }
                }
                if (hiddenOptions != null) {
                    for (OptionNode optItem : hiddenOptions) {
                        String k = ((ItemSearchOption2) optItem.getOption()).getKeyName();
                        itemKeys.add(k);
                    }
                }
                // keys now holds only the restored keys that match no option, and removing them
                // through keySet() deletes those entries from restoredPicks.
                keys.removeAll(itemKeys);
                restoredPicks.keySet().removeAll(keys);

                pickedValues.clear();
                pickedValues.putAll(restoredPicks);
                ensureDefaultUsecode();
                determineAreaMode(pickedValues);
                Map<String, String> altKeys = getAlternateKeys();
                // restoredPicks still lacks the default usecode added above, so this test sees
                // only what the request itself held.
                for (String key : altKeys.keySet()) {
                    String altKey = altKeys.get(key);
                    if (restoredPicks.containsKey(altKey) && !restoredPicks.containsKey(key)) {
                        applyDefaultForKey(key);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Area mode is on when the usecode picks contain "5" or, failing that, when any area key was
     * picked. A null map leaves areaMode as it was.
     */
    public final void determineAreaMode(Map<String, Set<String>> loadedPicks) {
        if (loadedPicks == null)
            return;
        if (loadedPicks.containsKey(usecodeKey)) {
            Set<String> usecode = loadedPicks.get(usecodeKey);
            areaMode = usecode.contains("5");
        } else {
            areaMode = false;
        }
        if (!areaMode) {
            areaMode = containsAreaKey(loadedPicks.keySet());
        }
    }

    /**
     * Removes from the key's picks every key of the option's alternate map, then drops the key if
     * nothing is left; replaceCustomPick calls it so that only one alternate key is picked at a
     * time.
     */
    public void unpickAllCustom(OptionNode opt) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        String key = o.getKeyName();

        Set<String> picked = pickedValues.get(key);
        if (picked == null)
            return;
        Map<String, String> altMap = parseAltMap(opt);
        picked.removeAll(altMap.keySet());

        if (picked.isEmpty()) {
            pickedValues.remove(key);
        }
        logger.debug("----mPickedVal----: " + pickedValues);
    }

    /**
     * Clears the key and its child keys, puts back the zero default so the row shows its neutral
     * value, then redraws the row with its child row and the rows of its child keys.
     */
    public final void clearKeyAndRefresh(String k, OptionNode opt) {
        logger.debug(String.format("k: %s clear", k));
        clearPicked(k);
        clearChildPicks(k);

        // Clearing usecode also clears typecode and leaves area mode through resetAllPicks.
        // resetAllPicks calls back into this method only for area keys, which take the else
        // branch, so the recursion stops after one level.
        if (k.equals(usecodeKey)) {
            clearPicked(typecodeKey);
            resetAllPicks();
        } else {
            mH.notifyDataChanged();
        }
        pickZeroDefault(opt);
        notifyKeyChanged(k, true);
        clearSubKeys(k);
    }

    public void reloadPickedAndRefresh(String requestStr, boolean clean) {
        loadPickedFromJson(requestStr);
        if (clean) {
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the row with the orange summary label; the weighted Space pushes the label to the
     * right end. Despite its field name, expandedView is shown while the group is collapsed and
     * hidden while it is expanded (see onCollapse and onExpand).
     */
    public void buildAltLabelRow(ViewGroup container, OptionHolder holder) {
        Context context = container.getContext();

        RelativeLayout.LayoutParams altLabelContainerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        altLabelContainerParams.leftMargin = dpToPx(context, 40.0f);
        LinearLayout altLabelContainer = new LinearLayout(context);
        altLabelContainer.setOrientation(LinearLayout.HORIZONTAL);
        altLabelContainer.setLayoutParams(altLabelContainerParams);
        altLabelContainer.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(altLabelContainer);

        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spaceParams.weight = 1;

        View space = new Space(context);
        space.setLayoutParams(spaceParams);
        altLabelContainer.addView(space);

        LinearLayout.LayoutParams altValueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView labelView = new TextView(context);
        labelView.setLayoutParams(altValueParams);
        labelView.setTextSize(14);
        labelView.setTextColor(Color.parseColor("#FF7D0A"));
        labelView.setSingleLine();
        labelView.setEllipsize(TextUtils.TruncateAt.END);

        altLabelContainer.addView(labelView);

        holder.expandedView = altLabelContainer;
        holder.summaryView = labelView;
    }

    /**
     * Keeps picked keys and city, zipcode and price expanded and collapses every other group; in
     * area mode city and zipcode are collapsed too. Hidden options that hold picks get the footer
     * removed so they can be expanded as well. The host loading counter is 1 during the collapse
     * pass, -1 after it, and finally the number of groups left to expand.
     */
    public void refreshVisibleItems() {
        final boolean areaMode = mH.isAreaEnabled();
        final String[] commonKeys =
                new String[]{cityKey, zipcodeKey, priceKey};
        // Sorted because Arrays.binarySearch below needs a sorted array.
        Arrays.sort(commonKeys);
        final String[] areaKeys =
                new String[]{cityKey, zipcodeKey};
        Arrays.sort(areaKeys);
        Set<String> picks = new LinkedHashSet<>(pickedValues.keySet());
        // With no picks the method returns before the loading counter is touched and no group
        // changes.
        if (picks.isEmpty())
            return;
        picks.addAll(Arrays.asList(commonKeys));
        AtomicInteger flag = mH.getLoadingCounter();
        flag.set(1);
        List<Integer> loadingPos = new ArrayList<>();
        List<? extends OptionNode> items = getGroups();
        for (int i = 0; i < items.size(); i++) {
            OptionNode optNode = items.get(i);
            String key = ((ItemSearchOption2) optNode.getOption())
                    .getKeyName();

            // Keep picked and always-shown keys expanded.
            if (picks.contains(key) || Arrays.binarySearch(commonKeys, key) >= 0) {
                if (!areaMode || Arrays.binarySearch(areaKeys, key) < 0) { // 非區域搜尋
                    loadingPos.add(i);
                    continue;
                }
            }
            // Reached by unpicked keys and, in area mode, by city and zipcode.
            collapseGroup(optNode);
        }
        flag.set(-1);
        boolean requestFooter = false;
        List<? extends OptionNode> hiddenItems = hiddenOptions;
        for (int i = 0; i < hiddenItems.size(); i++) {
            OptionNode optNode = hiddenItems.get(i);
            ItemSearchOption2 opt = (ItemSearchOption2) optNode.getOption();
            String key = opt.getKeyName();
            if (picks.contains(key)) {
                // After the footer is removed, the hidden options follow the remaining groups, so
                // hidden item i lands at size - 1 + i. Example: 6 groups with the footer last and
                // hidden [a, b], b picked: 6 - 1 + 1 = 6, and b becomes group 6 after the footer
                // goes.
                int hiddenStart = items.size();
                loadingPos.add(hiddenStart - 1 + i);
                requestFooter = true;
            }
        }
        if (requestFooter) {
            removeFooterItem();
        }

        // Groups already expanded are dropped so only collapsed ones are passed to
        // expandGroupsSequentially and counted in the loading counter.
        for (Iterator<Integer> iter2 = loadingPos.iterator(); iter2.hasNext(); ) {
            OptionNode optNode = getGroups().get(iter2.next());
            if (isGroupExpanded(optNode)) {
                iter2.remove();
            }
        }
        if (!loadingPos.isEmpty()) {
            flag.set(loadingPos.size());
            Integer[] positions = (Integer[]) loadingPos.toArray(new Integer[0]);
            expandGroupsSequentially(ArrayUtils.toPrimitive(positions));
        }
    }

    /**
     * Redraws each child key's row and its child row; it does not remove any picks.
     */
    public void clearSubKeys(String k) {
        Set<String> subKeys = getChildKeys(k);
        for (String subKey : subKeys) {
            logger.debug(String.format("sub key: %s", k));
            notifyKeyChanged(subKey, true);
        }
    }

    /**
     * Adds a 6dp divider and stores it on the holder so onExpand and onCollapse can hide and show
     * it. holder is an Object so group and child holders share this code; any other type just gets
     * the view.
     */
    public void addDividerView(ViewGroup container, Object holder) {
        Context context = container.getContext();
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 6.0f));
        View dividerView = createGradientDivider(context);
        dividerView.setLayoutParams(dividerParams);
        container.addView(dividerView);

        if (holder instanceof OptionHolder) {
            OptionHolder optionHolder = (OptionHolder) holder;
            optionHolder.dividerView = dividerView;
        } else if (holder instanceof ChildOptionHolder) {
            ChildOptionHolder childHolder = (ChildOptionHolder) holder;
            childHolder.dividerView = dividerView;
        }
    }

    /**
     * Returns the first detail whose trimmed value starts with one or more of '[', '{' or '.' and
     * ends with ']' or '}'; parseAltMap reads this detail as the alternate-key list. Null values
     * are skipped.
     */
    public ItemSearchOptionDetail2 findJsonDetail(OptionNode opt) {
        List<ItemSearchOptionDetail2> details = getDetailsForOption(opt);
        for (ItemSearchOptionDetail2 detail : details) {
            if (detail.getValue() == null) {
                continue;
            }
            String strval = detail.getValue().trim();
            if (!strval.matches("^[\\[\\{.]+.+?[\\}\\]]+$"))
                continue;
            return detail;
        }
        return null;
    }

    /**
     * Despite its name this only redraws the key's group row; it changes no picks.
     */
    public void clearKeyPicks(String key) {
        notifyKeyChanged(key, false);
    }

    /**
     * Builds the row shown while the group is expanded: a grey value label and a clear button,
     * starting GONE. The click listener set here only logs; onBindGroupViewHolder replaces it on
     * every bind with one that clears the key.
     */
    public void buildAltRow(ViewGroup container, OptionHolder holder) {
        Context context = container.getContext();

        RelativeLayout.LayoutParams altContainerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout altContainer = new LinearLayout(context);
        altContainer.setOrientation(LinearLayout.HORIZONTAL);
        altContainer.setLayoutParams(altContainerParams);
        altContainer.setGravity(Gravity.CENTER_VERTICAL);
        altContainer.setVisibility(View.GONE);
        container.addView(altContainer);

        LinearLayout.LayoutParams altValueParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        altValueParams.weight = 1;
        TextView altValueView = new TextView(context);
        altValueView.setLayoutParams(altValueParams);
        altValueView.setTextSize(14);
        altValueView.setTextColor(Color.parseColor("#999999"));

        altContainer.addView(altValueView);

        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        clearParams.setMargins(dpToPx(context, 8.0f), 0, dpToPx(context, 10.0f), 0);
        TextView clearView = createClearButton(context);
        clearView.setLayoutParams(clearParams);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.debug("onClick callback ... ");
            }
        });
        altContainer.addView(clearView);
        holder.clearView = clearView;
        holder.altLabelView = altValueView;
        holder.collapsedView = altContainer;
    }

    /**
     * Parses the JSON detail as a list of one-entry objects into a map from alternate key to
     * label, in list order. Example: [{"a":"A"},{"b":"B"}] gives a->A, b->B. Only the first key of
     * each object is read; without a JSON detail the map is empty.
     */
    public Map<String, String> parseAltMap(OptionNode opt) {
        Map<String, String> altKeys = new LinkedHashMap<>();
        ItemSearchOptionDetail2 jsonItem = findJsonDetail(opt);
        if (jsonItem != null) {
            TypeToken token = new TypeToken<List<Map<String, String>>>() {};
            List<Map<String, String>> keyValues =
                    new Gson()
                            .fromJson(jsonItem.getValue(), token.getType());
            for (int i = 0; i < keyValues.size(); i++) {
                Map<String, String> keyval = keyValues.get(i);
                String key = keyval.keySet().iterator().next();
                String name = keyval.get(key);
                altKeys.put(key, name);
            }
        }
        return altKeys;
    }

    /**
     * Finds the key's group index and from it the flat adapter position, then redraws that row.
     * With checkSub and the group expanded, position + 1 is its single child row and is redrawn
     * too. A key not among the visible groups, such as an alternate or hidden option, returns
     * without any change.
     */
    public void notifyKeyChanged(String key, boolean checkSub) {
        int gidx = indexOfKey(key);
        if (gidx == -1)
            return;
        int s = indexOfFlat(key);
        logger.debug(String.format("k: %s, gidx: %d, flatPos: %d", key, gidx, s));
        notifyItemChanged(s);
        if (checkSub && isGroupExpandedAt(s)) {
            logger.debug(String.format("k: %s, gidx: %d, flatPos: %d, child flatPos: %d", key,
                    gidx, s, (s + 1)));
            notifyItemChanged(s + 1);
        }
    }

    /**
     * Builds the checkbox grid for an alternate option under its owner's radio grid; the container
     * is emptied first so a rebuild does not stack grids. The zero default is picked first so the
     * grid starts with a checked value.
     */
    public void buildCheckboxGroup(ViewGroup container, OptionNode opt) {
        container.removeAllViews();
        ensureDefaultValue(opt);

        Context context = container.getContext();

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dividerParams.topMargin = dividerParams.bottomMargin = dpToPx(
                context, 14f);
        View dividerView = createDividerView(context);
        dividerView.setLayoutParams(dividerParams);
        container.addView(dividerView);

        int maxInRow = columnsForOption(opt);
        ItemSearchOption2 o = (ItemSearchOption2) opt
                .getOption();
        final String key = o.getKeyName();

        CheckGroupView checkGroupView = new CheckGroupView(context);
        checkGroupView.setMaxInRow(maxInRow);
        // A max select of -1 or above 50 leaves the grid without a cap (see hasMaxSelect).
        if (hasMaxSelect(opt)) {
            checkGroupView.setMaxCheckedCount(o.getMaxSelect());
        }
        container.addView(checkGroupView);

        Set<String> picked = getPickedForOption(opt);
        List<ItemSearchOptionDetail2> itemDetails = getDetailsForOption(opt);
        padDetailsToColumns(key, itemDetails);
        final ItemSearchOptionDetail2 wildcardItem = findWildcardDetail(opt);
        if (wildcardItem != null) {
            logger.debug("wildcardItem: " + wildcardItem);
        }

        // Row count for the cell margins; example: 7 details at 4 per row give ceil(1.75) = 2
        // rows.
        int maxRows = (int) Math.ceil(itemDetails.size() / (float) maxInRow);
        List<CheckBox> checkBoxList = new ArrayList<>();
        for (int i = 0; i < itemDetails.size(); i++) {
            ItemSearchOptionDetail2 detail = itemDetails.get(i);
            TableRow.LayoutParams convertParams = createCellParams(context, i,
                    maxInRow, maxRows);
            CheckBox btn = createCheckBox(context);
            btn.setTag(detail.getValue());
            btn.setLayoutParams(convertParams);
            btn.setGravity(Gravity.CENTER);
            btn.setText(detail.getName());
            // Padding details from padDetailsToColumns have no value, so their boxes take up a
            // cell but stay invisible.
            if (btn.getTag() == null) {
                btn.setVisibility(View.INVISIBLE);
            }
            checkBoxList.add(btn);
        }
        checkGroupView.setCheckBoxes(checkBoxList.toArray(new CheckBox[0]));
        if (picked != null) {
            logger.debug(String.format("k: %s, picked: %s", key, picked));
            checkGroupView.setCheckedTags(picked.toArray());
        }
        checkGroupView.setOnClickListener(new CheckGroupView.CheckGroupListener() {
            @Override
            public void onMaxCheckedClick(ViewGroup container, CheckBox currentBox) {
                logger.debug("onMaxCheckedClick callback");
            }


            @Override
            public void onItemClick(ViewGroup container, CheckBox currentBox) {
                CheckGroupView checkGroup = (CheckGroupView) container;

                ItemSearchOption2 o = (ItemSearchOption2) opt
                        .getOption();
                String key = o.getKeyName();
                String parentKey = o.getParentOption();
                String val = (String) currentBox.getTag();
                String txt = currentBox.getText().toString();
                logger.debug(String.format(
                        "k: %s, val: %s, caption: %s, checked: %b", key, val, txt,
                        currentBox.isChecked()));
                // The wildcard detail is exclusive: tapping it makes it the only pick and the only
                // checked box, and tapping anything else unchecks and unpicks it before the tapped
                // value is handled.
                if (wildcardItem != null) {
                    if (val.equals(wildcardItem.getValue())) {
                        pickValueForOption(opt, val);
                        checkGroup.checkOnly(val);
                    } else {
                        unpickValue(opt, wildcardItem.getValue());
                        checkGroup.uncheck(wildcardItem.getValue());
                    }
                }
                if (currentBox.isChecked()) {
                    pickValue(opt, val);
                } else {
                    unpickValue(opt, val);
                }
                // The alternate option has no group row of its own, so the row redrawn is the one
                // of the key in its parentOption; a key not found among the groups leaves every
                // row as it is.
                notifyKeyChanged(parentKey, false);
            }
        });
    }

    /**
     * Searches visible groups only; null when no group has key k, otherwise a possibly empty map.
     */
    public Map<String, String> getAltMapByKey(String k) {
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 o = (ItemSearchOption2) optNode
                    .getOption();
            if (o.getKeyName().equals(k)) {
                return parseAltMap(optNode);
            }
        }
        return null;
    }

    /**
     * Marks the scroll as pending and redraws position 0 so updateSearchHistory runs on the next
     * bind of the header.
     */
    public void scrollToHeaderIfNeeded() {
        if (hasHeader()) {
            scrollPending = true;
            notifyItemChanged(0);
        }
    }

    /**
     * Builds the multi-select child panel. A "%" format detail is taken out of the grid and shown
     * as a min/max range panel prefilled with the first picked value that is not a detail. For the
     * feature key only details accepted by ItemFilter.matchesUsecodes against the current picks
     * are shown. An option with no details leaves the container empty.
     */
    public void buildMultiChoice(ViewGroup container, ChildOptionHolder holder,
                                 OptionNode opt) {
        logger.debug("setupMultiChoice callback...");
        container.removeAllViews();
        Context context = container.getContext();

        ItemSearchOption2 o = (ItemSearchOption2) opt
                .getOption();
        String key = o.getKeyName();
        List<ItemSearchOptionDetail2> itemDetails = getDetailsForOption(opt);
        if (itemDetails.isEmpty()) {
            logger.debug(String.format("key: %s, no items from extrItem", key));
            return;
        }

        RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        int leftRightMargin = dpToPx(context, 16.0f);
        contentContainerParams.bottomMargin = leftRightMargin;
        contentContainerParams.rightMargin = leftRightMargin;
        contentContainerParams.leftMargin = leftRightMargin;

        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setLayoutParams(contentContainerParams);
        container.addView(contentContainer);
        contentContainer.setVisibility(View.VISIBLE);
        // Area panels stay GONE outside area mode even when bound.
        if (isAreaKey(key)) {
            final int visibility = this.areaMode ? View.VISIBLE : View.GONE;
            contentContainer.setVisibility(visibility);
        }

        int maxInRow = columnsForKey(key);
        int layoutMode = getLayoutMode(key);

        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final CheckGroupView checkGroupView = new CheckGroupView(context);
        checkGroupView.setLayoutParams(groupParams);
        checkGroupView.setMaxInRow(maxInRow);
        if (hasMaxSelect(opt)) {
            checkGroupView.setMaxCheckedCount(o.getMaxSelect());
        }
        final PanelResetter resetter = new PanelResetter(opt, checkGroupView);

        final Set<String> picked = getPickedForKey(key);
        final List<EditText> editTextList = new ArrayList<>();
        final ItemSearchOptionDetail2 customItem = findCustomDetail(opt);
        if (customItem != null) {
            String cpicked = firstUnpickedValue(opt, picked);
            logger.debug(String.format("k: %s, custom item: %s", key, customItem));
            logger.debug(String.format("k: %s, custom picked: %s", key,
                    cpicked));
            // A copy is taken before the custom detail is removed so the node's own detail list is
            // not changed.
            itemDetails = new ArrayList<>(itemDetails);
            itemDetails.remove(customItem);
            LinearLayout.LayoutParams childListParams = createChildParams(context);
            ViewGroup rangeContainer = buildCustomRangePanel(context, opt, customItem, cpicked,
                    resetter);
            rangeContainer.setLayoutParams(childListParams);
            contentContainer.addView(rangeContainer);
            // Collects the min and max fields, the direct EditText children of the range panel, so
            // a grid tap can empty them.
            for (int n = 0; n < ((LinearLayout) rangeContainer).getChildCount(); n++) {
                View child = ((LinearLayout) rangeContainer).getChildAt(n);
                if (child instanceof EditText) {
                    editTextList.add((EditText) child);
                }

            }
        }

        final ItemSearchOptionDetail2 wildcardItem = findWildcardDetail(opt);
        if (wildcardItem != null) {
            logger.debug("wildcardItem: " + wildcardItem);
        }

        padDetailsToColumns(key, itemDetails);
        // City and zipcode use layout mode 0 and get the outlined large boxes; all other keys get
        // the flat boxes.
        boolean largeBoxModel = layoutMode == 0;
        int maxRows = (int) Math.ceil(itemDetails.size() / (float) maxInRow);
        List<CheckBox> checkBoxList = new ArrayList<>();
        for (int i = 0; i < itemDetails.size(); i++) {
            ItemSearchOptionDetail2 detail = itemDetails.get(i);
            if ("feature".equals(key) && !ItemFilter.matchesUsecodes(detail, pickedValues))
                continue;
            TableRow.LayoutParams convertParams = createCellParams(context, i,
                    maxInRow, maxRows);
            CheckBox btn = largeBoxModel ? createLargeCheckBox(context) :
                    createCheckBox(context);
            btn.setTag(detail.getValue());
            btn.setLayoutParams(convertParams);
            btn.setGravity(Gravity.CENTER);
            btn.setText(detail.getName());
            if (btn.getTag() == null) {
                btn.setVisibility(View.INVISIBLE);
            }
            checkBoxList.add(btn);
        }
        checkGroupView.setCheckBoxes(checkBoxList.toArray(new CheckBox[0]));

        if (picked != null) {
            logger.debug(String.format("k: %s, picked: %s", key, picked));
            checkGroupView.setCheckedTags(picked.toArray());
        }

        checkGroupView.setOnClickListener(new CheckGroupView.CheckGroupListener() {
            @Override
            public void onMaxCheckedClick(ViewGroup container, CheckBox currentBox) {
                logger.debug("onMaxCheckedClick callback");
            }

            @Override
            public void onItemClick(ViewGroup container, CheckBox currentBox) {
                CheckGroupView checkGroup = (CheckGroupView) container;

                ItemSearchOption2 o = (ItemSearchOption2) opt
                        .getOption();
                String key = o.getKeyName();
                String val = (String) currentBox.getTag();
                String txt = currentBox.getText().toString();
                logger.debug(String.format(
                        "k: %s, val: %s, caption: %s, checked: %b", key, val, txt,
                        currentBox.isChecked()));

                collapseSearch();
                if (wildcardItem != null) {
                    if (val.equals(wildcardItem.getValue())) {
                        pickValueForOption(opt, val);
                        checkGroup.checkOnly(val);
                    } else {
                        unpickValue(opt, wildcardItem.getValue());
                        checkGroup.uncheck(wildcardItem.getValue());
                    }
                }
                if (currentBox.isChecked()) {
                    pickValue(opt, val);
                } else {
                    unpickValue(opt, val);
                }

                // A grid tap wins over a typed range: any custom range value is removed from the
                // picks and both fields are emptied, with the resetter set busy so emptying the
                // fields does not clear the grid again.
                clearRemainingPicks(opt);
                clearEditTexts(editTextList, resetter);
                notifyKeyChanged(key, false);
            }
        });
        contentContainer.addView(checkGroupView);
    }

    /**
     * 0 for city and zipcode, 1 for every other key; used to choose large or flat buttons.
     */
    public int getLayoutMode(String key) {
        return key.equals(cityKey) || key.equals(zipcodeKey) ? 0 : 1;
    }

    public void refreshCityChildren() {
        notifyKeyChanged("city", false);
        clearSubKeys("city");
    }

    /**
     * Builds the single-choice child panel in one of two forms. With an alternate option (usecode
     * by default) it shows a radio grid and below it a checkbox grid for the alternate option,
     * rebuilt whenever the radio pick changes. Without one it may add an alternate-key radio panel
     * and a custom range panel above the radio grid, and a radio pick clears child picks, range
     * values and fields before storing the value.
     */
    public void buildSingleChoice(ViewGroup container, ChildOptionHolder holder, OptionNode opt) {
        logger.debug("setupSingleChoice callback...");
        container.removeAllViews();
        Context context = container.getContext();

        ItemSearchOption2 o = (ItemSearchOption2) opt
                .getOption();
        String key = o.getKeyName();
        List<ItemSearchOptionDetail2> itemDetails = getDetailsForOption(opt);
        if (itemDetails.isEmpty()) {
            logger.debug(String.format("key: %s, no items from extrItem", key));
            return;
        }

        RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        int leftRightMargin = dpToPx(context, 16.0f);
        contentContainerParams.bottomMargin = leftRightMargin;
        contentContainerParams.rightMargin = leftRightMargin;
        contentContainerParams.leftMargin = leftRightMargin;

        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setLayoutParams(contentContainerParams);
        container.addView(contentContainer);

        int maxInRow = columnsForKey(key);
        int layoutMode = getLayoutMode(key);

        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final RadioFlowGroup checkGroupView = new RadioFlowGroup(context);
        checkGroupView.setMaxInRow(maxInRow);

        checkGroupView.setLayoutParams(groupParams);
        // Added to the panel in both branches, but only the branch with an alternate option fills
        // it.
        final LinearLayout altCheckGroupContainer = new LinearLayout(context);
        altCheckGroupContainer.setOrientation(LinearLayout.VERTICAL);
        altCheckGroupContainer.setLayoutParams(groupParams);
        final OptionNode secondaryOpt = findAltOption(opt);

        final PanelResetter resetter = new PanelResetter(opt, checkGroupView);

        final OptionNode altOpt = secondaryOpt;
        OptionNode parentOpt = secondaryOpt;
        if (parentOpt == null) {
            String pickedV = getFirstPickedForOption(opt);
            ItemSearchOptionDetail2 altKeyItem = findJsonDetail(opt);
            if (altKeyItem != null) {
                logger.debug("--- altKeyItem: " + altKeyItem.getValue());
                itemDetails = new ArrayList<>(itemDetails);
                itemDetails.remove(altKeyItem);
                // The alternate key currently picked, if any, is preselected in the alternate
                // radio panel.
                final String altKey = findAltPickedKeyForOption(opt);
                LinearLayout.LayoutParams childListParams =
                        createChildParams(context);
                ViewGroup rangeContainerView = buildAltRadioPanel(context, opt, altKeyItem, altKey,
                        resetter);
                rangeContainerView.setLayoutParams(childListParams);
                contentContainer.addView(rangeContainerView);
            }

            final List<EditText> editTextList = new ArrayList<>();
            final ItemSearchOptionDetail2 customItem = findCustomDetail(opt);
            if (customItem != null) {
                // The lone picked value is passed in as a one-element set; firstUnpickedValue
                // returns it only when it is not a detail value, i.e. when it is a custom range.
                // Example: "10,20" prefills 10 and 20, while a detail value prefills nothing.
                String cpicked = pickedV == null ? null : firstUnpickedValue(opt,
                        new LinkedHashSet<>(Collections.singletonList(pickedV)));
                logger.debug("-------------- !!!!!, custom item: !!");
                logger.debug(String.format("k: %s, custom item: %s", key, customItem));
                logger.debug(String.format("k: %s, custom picked: %s", key,
                        cpicked));
                itemDetails = new ArrayList<>(itemDetails);
                itemDetails.remove(customItem);
                LinearLayout.LayoutParams childListParams =
                        createChildParams(context);
                ViewGroup rangeContainer = buildCustomRangePanel(context, opt, customItem, cpicked,
                        resetter);
                rangeContainer.setLayoutParams(childListParams);
                contentContainer.addView(rangeContainer);
                for (int n = 0; n < ((LinearLayout) rangeContainer).getChildCount(); n++) {
                    View child = ((LinearLayout) rangeContainer).getChildAt(n);
                    if (child instanceof EditText) {
                        editTextList.add((EditText) child);
                    }

                }
            }
            final List<RadioButton> radioButtonList = new ArrayList<>();
            padDetailsToColumns(key, itemDetails);
            int maxRows = (int) Math.ceil(itemDetails.size() / (float) maxInRow);
            boolean largeBoxModel = layoutMode == 0;
            for (int i = 0; i < itemDetails.size(); i++) {
                ItemSearchOptionDetail2 detail = itemDetails.get(i);
                TableRow.LayoutParams convertParams = createCellParams(context, i,
                        maxInRow, maxRows);
                RadioButton btn = largeBoxModel ? createLargeRadioButton(context) :
                        createRadioButton(context);
                btn.setTag(detail.getValue());
                btn.setLayoutParams(convertParams);
                btn.setGravity(Gravity.CENTER);
                btn.setText(detail.getName());
                radioButtonList.add(btn);
                if (btn.getTag() == null) {
                    btn.setVisibility(View.INVISIBLE);
                }
            }
            checkGroupView.setRadioButtons(radioButtonList.toArray(new RadioButton[0]));
            if (pickedV != null) {
                checkGroupView.checkTag(pickedV);
            }
            checkGroupView.setOnCheckedChangeListener(new RadioFlowGroup.RadioCheckListener() {

                @Override
                public void onCheckedChanged(ViewGroup container, RadioButton radioButton) {
                    ItemSearchOption2 o = (ItemSearchOption2) opt
                            .getOption();
                    String key = o.getKeyName();
                    String val = (String) radioButton.getTag();
                    // Only a button that is now checked is handled; a button reported as unchecked
                    // returns at once.
                    if (!radioButton.isChecked()) {
                        return;
                    }
                    logger.debug(String.format("single k: %s, idx: %s, caption: %s", key, val,
                            radioButton.getText()));
                    collapseSearch();
                    // Child keys are cleared before the new value is stored, because their details
                    // depend on the parent's first picked value.
                    clearChildPicks(key);
                    clearRemainingPicks(opt);
                    clearEditTexts(editTextList, resetter);
                    pickValueForOption(opt, val);
                    notifyKeyChanged(key, false);
                    clearSubKeys(key);
                }
            });
        } else {
            String pickedV = getFirstPickedForOption(opt);
            ItemSearchOptionDetail2 customItem = findCustomDetail(opt);
            if (customItem != null) {
                logger.debug(String.format("unimplement k: %s, custom item: %s", key,
                        customItem));
                itemDetails = new ArrayList<>(itemDetails);
                itemDetails.remove(customItem);
            }

            final List<RadioButton> radioButtonList = new ArrayList<>();

            padDetailsToColumns(key, itemDetails);
            int maxRows = (int) Math.ceil(itemDetails.size() / (float) maxInRow);
            for (int i = 0; i < itemDetails.size(); i++) {
                ItemSearchOptionDetail2 detail = itemDetails
                        .get(i);
                TableRow.LayoutParams convertParams = createCellParams(context, i,
                        maxInRow, maxRows);
                RadioButton btn = createRadioButton(context);
                btn.setTag(detail.getValue());
                btn.setLayoutParams(convertParams);
                btn.setGravity(Gravity.CENTER);

                btn.setText(detail.getName());
                if (btn.getTag() == null) {
                    btn.setVisibility(View.INVISIBLE);
                }
                radioButtonList.add(btn);
            }
            checkGroupView.setRadioButtons(radioButtonList.toArray(new RadioButton[0]));
            if (pickedV != null) {
                checkGroupView.checkTag(pickedV);
            }
            checkGroupView.setOnCheckedChangeListener(new RadioFlowGroup.RadioCheckListener() {
                @Override
                public void onCheckedChanged(ViewGroup container, RadioButton radioButton) {
                    ItemSearchOption2 o = (ItemSearchOption2) opt
                            .getOption();
                    String key = o.getKeyName();
                    String val = (String) radioButton.getTag();
                    if (!radioButton.isChecked()) {
                        return;
                    }
                    collapseSearch();
                    logger.debug(String.format("k: %s, idx: %s, caption: %s", key, val,
                            radioButton.getText()));
                    pickValueForOption(opt, val);

                    // The radio whose caption is "土地" turns area mode on; any other choice leaves
                    // area mode through resetAllPicks and redraws the row with its child.
                    if ("土地".equals(radioButton.getText())) {
                        enableAreaMode();
                    } else {
                        resetAllPicks();
                        notifyKeyChanged(key, true);
                    }

                    // A new radio pick clears the alternate option's picks and rebuilds its
                    // checkbox grid, so values of the old choice do not remain.
                    if (altOpt != null) {
                        clearPicksForOption(altOpt);
                        buildCheckboxGroup(altCheckGroupContainer, altOpt);
                    }
                    notifyKeyChanged(key, false);
                }
            });
            // First build of the alternate checkbox grid when the panel is bound.
            buildCheckboxGroup(altCheckGroupContainer, altOpt);
        }
        contentContainer.addView(checkGroupView);
        contentContainer.addView(altCheckGroupContainer);
    }

    /**
     * Returns the first detail whose value contains "%", the format spec (such as "%3d,%3d") that
     * buildCustomRangePanel reads for the range inputs; null values are skipped.
     */
    public ItemSearchOptionDetail2 findCustomDetail(OptionNode parentOpt) {
        List<ItemSearchOptionDetail2> details = getDetailsForOption(parentOpt);
        for (ItemSearchOptionDetail2 detail : details) {
            if (detail.getValue() == null) {
                continue;
            }
            String strval = detail.getValue().trim();
            if (!strval.matches(".*%.*"))
                continue;
            return detail;
        }
        return null;
    }

    /**
     * Maps 0 to 10 onto Chinese numerals; 11 and above return null so the caller falls back to
     * digits. Example: 3 gives "三", 12 gives null.
     */
    public String toChineseNumeral(int val) {
        String[] numerals = new String[]{
                "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
        };

        if (val >= numerals.length) {
            return null;
        }
        return numerals[val];
    }

    /**
     * On the switch into area mode the feature picks are reset to an empty set, because the
     * feature grid filters its details by usecode; entering again while already on keeps them.
     */
    public void enableAreaMode() {
        boolean oldMode = this.areaMode;
        this.areaMode = true;
        if (!oldMode) {
            pickedValues.put(featureKey, new LinkedHashSet<>());
        }
        notifyDataSetChanged();
        mH.notifyDataChanged();
    }

    /**
     * Looks in visible groups only; hidden and alternate options give null.
     */
    public ItemSearchOptionDetail2 findCustomDetailByKey(String childKey) {
        for (OptionNode optNode : getGroups()) {
            String k = ((ItemSearchOption2) optNode.getOption())
                    .getKeyName();
            if (k.equals(childKey)) {
                return findCustomDetail(optNode);
            }
        }
        return null;
    }

    /**
     * Plays a slide-up only for positions past any already animated, and only for groups at or
     * after the host split index (all groups when it is -1). Duration is random from 0 to 332 ms,
     * so rows bound together do not move in lockstep.
     */
    public void animateItemEntrance(OptionHolder holder, int pos, OptionNode opt) {
        if (lastAnimatedPos < pos) {
            lastAnimatedPos = pos;
            if (mH != null) {
                int idx = indexOfItem(opt);
                int splitIndex = mH.getSplitIndex();
                if (splitIndex == -1 || idx >= splitIndex) {
                    View itemView = holder.itemView;
                    ObjectAnimator animator =
                            ObjectAnimator
                                    .ofFloat(itemView, "translationY",
                                            itemView.getMeasuredHeight(), 0);
                    animator.setDuration(new Random().nextInt(333));
                    animator.start();
                }
            }
        }
    }

    /**
     * Removes the options after the split index (except the footer) from the source list and
     * returns them.
     *
     * @param allOptions Source collection
     * @return Collection of items after the split index
     */
    public List<OptionNode> extractHiddenOptions(List<OptionNode> allOptions) {
        if (mH == null || mH.getSplitIndex() == -1) {
            return new ArrayList<>();
        }
        int splitIndex = mH.getSplitIndex();
        // The header is group 0 when present, so the split is moved one place to keep counting
        // only real options.
        if (hasHeader()) {
            splitIndex++;
        }
        // A list no longer than the split index has nothing to hide; an equal size also yields an
        // empty list, through the iterator.
        if (allOptions.size() < splitIndex) {
            return new ArrayList<>();
        }
        List<OptionNode> hiddenOptions = new ArrayList<>();
        ListIterator<OptionNode> removeIter = allOptions.listIterator(splitIndex);
        while (removeIter.hasNext()) {
            OptionNode node = removeIter.next();
            // The footer is skipped so it stays in the visible list to show the "more" button.
            if (((ItemSearchOption2) node.getOption()).getKeyName().equals("<footer/>"))
                continue;
            hiddenOptions.add(node);
            removeIter.remove();
        }
        return hiddenOptions;
    }

    /**
     * Returns the first value of parentVal, in its iteration order, that equals no detail value of
     * the option; null for a null set or when every value is a detail. Example: details 0, 1, 2
     * and picks {1, "10,20"} give "10,20".
     */
    public String firstUnpickedValue(OptionNode parentOpt, Set<String> parentVal) {
        if (parentVal == null)
            return null;
        List<ItemSearchOptionDetail2> allDetails = getDetailsForOption(parentOpt);
        Set<String> remainingValue = new LinkedHashSet<>(parentVal);
        for (ItemSearchOptionDetail2 detail : allDetails) {
            if (detail.getValue() == null)
                continue;
            Iterator<String> iter = remainingValue.iterator();
            while (iter.hasNext()) {
                String v1 = iter.next();
                if (v1.equals(detail.getValue())) {
                    iter.remove();
                }
            }
        }
        if (remainingValue.isEmpty())
            return null;
        return remainingValue.iterator().next();
    }

    /**
     * The title view is filled but hidden. Area options get a 0x0 layout outside area mode and are
     * stored in pendingByKey for resetAllPicks; the requestLayout is posted so the new size is
     * applied after the current layout pass.
     */
    @Override
    public void onBindChildViewHolder(ChildOptionHolder holder, int pos, OptionNode parentOpt,
                                      int childPos) {
        ItemSearchOption2 o = (ItemSearchOption2) parentOpt
                .getOption();
        List<OptionDetailGroup> detailGroups = parentOpt.getItems();
        OptionDetailGroup<? extends ItemSearchOptionDetail2> detailGroup = detailGroups
                .get(0);

        holder.titleView.setText(detailGroup.getTitle() + " - " + childPos);
        holder.titleView.setVisibility(View.GONE);

        String k = o.getKeyName();
        logger.debug("child k: " + k);
        // The zero default is picked before the panel is built, so a fresh child shows a checked
        // neutral value.
        ensureDefaultValue(parentOpt);

        if (o.getMultiple()) {

            buildMultiChoice(holder.contentView, holder, parentOpt);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (isAreaKey(k)) {
                pendingByKey.put(k, parentOpt);
                pendingPositions.add(pos);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(areaMode ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                        areaMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));
                holder.itemView.post(() -> holder.itemView.requestLayout());
            }
        } else {
            buildSingleChoice(holder.contentView, holder, parentOpt);
        }
    }

    /**
     * Removes from allOptions every option whose key appears as a value in alternateKeys and
     * returns them in list order; with no alternate keys nothing is removed.
     */
    public List<OptionNode> extractAltOptions(List<OptionNode> allOptions) {
        Map<String, String> altKeys = getAlternateKeys();
        if (altKeys == null || altKeys.isEmpty())
            return new ArrayList<>();
        List<OptionNode> altOptions = new ArrayList<>();
        for (Iterator<? extends OptionNode> iter = allOptions.iterator(); iter.hasNext(); ) {
            OptionNode opt = iter.next();
            if (altKeys.containsValue(((ItemSearchOption2) opt.getOption())
                    .getKeyName())) {
                iter.remove();
                altOptions.add(opt);
            }
        }
        return altOptions;
    }

    /**
     * Compares by reference, so only the exact node instance held in the group list is found.
     */
    public int indexOfItem(OptionNode item) {
        List<? extends OptionNode> items = getGroups();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The footer's button click is handed to a CityClickAnimator built with this adapter, the
     * holder and the node.
     */
    public void bindMoreButton(MoreHolder holder, int pos, OptionNode opt) {
        holder.titleView.setOnClickListener(new CityClickAnimator(this,
                holder, opt));
    }

    /**
     * Copy of the picked values without wildcard and zero values; values of a key with a picked
     * alternate key are stored under that alternate key.
     */
    public Map<String, Set<String>> trimPickedValues() {
        Map<String, Set<String>> clonedPicked = copyPickedValues();
        logger.debug("trimpPicked callback: " + clonedPicked);
        Iterator<String> keyIter = clonedPicked.keySet().iterator();
        Map<String, Set<String>> altKeyVals = new LinkedHashMap<>();
        while (keyIter.hasNext()) {
            String k = keyIter.next();
            if (k.equals(cityKey))
                continue; // keep all values in city

            // Read from the live pickedValues, not the copy; copy and live map start with the same
            // sets.
            String altKey = findAltPickedKey(k);
            Set<String> kval = clonedPicked.get(k);
            for (Iterator<String> valueIter = kval.iterator(); valueIter.hasNext(); ) {
                String val = valueIter.next();
                // Same pattern as findWildcardDetail: "*", "*" + any char + "*", "0" and "0,0" are
                // neutral values and are not sent.
                if (val.matches("\\*|\\*.\\*|^0$|^0,0$")) {
                    valueIter.remove();
                }
            }
            // Removed before the empty check, so a key holding only its alternate key is dropped.
            if (altKey != null) {
                kval.remove(altKey);
            }
            if (kval.isEmpty()) {
                keyIter.remove();
                continue;
            }

            if (altKey != null && !altKey.equals(k)) {
                keyIter.remove();
                logger.debug("tmp1: " + kval);
                kval.remove(altKey);
                logger.debug("tmp2: " + kval + " remove alt: " + altKey);
                altKeyVals.put(altKey, kval);
            }
        }
        logger.debug("trimPicked callback: " + clonedPicked);
        logger.debug("altPicked callback: " + altKeyVals);
        clonedPicked.putAll(altKeyVals);
        return clonedPicked;
    }

    /**
     * Null when the key has no entry in alternateKeys or no removed option carries that alternate
     * key.
     */
    public OptionNode findAltOption(OptionNode opt) {
        String key = ((ItemSearchOption2) opt
                .getOption()).getKeyName();
        String altKey = getAlternateKeys().get(key);
        if (altKey == null)
            return null;
        for (OptionNode optNode : altOptions) {
            ItemSearchOption2 opt0 = (ItemSearchOption2) optNode
                    .getOption();
            if (opt0.getKeyName().equals(altKey)) {
                return optNode;
            }
        }
        return null;
    }

    /**
     * Holders are reused, so visibility and layout params are reset on every bind before area
     * groups are set to GONE and 0x0 outside area mode. Header and footer holders return after
     * their own binding; other rows get the entrance animation, overlay, defaults, texts and a new
     * clear listener.
     */
    @Override
    public void onBindGroupViewHolder(OptionHolder holder, int position,
                                      OptionNode optionItem) {
        holder.option = optionItem;
        ItemSearchOption2 o = (ItemSearchOption2) optionItem
                .getOption();
        final String key = o.getKeyName();
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isAreaKey(o.getKeyName())) {
            holder.itemView.setVisibility(areaMode ? View.VISIBLE : View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(areaMode ? ViewGroup.LayoutParams.MATCH_PARENT
                    : 0, areaMode ?
                    ViewGroup.LayoutParams.WRAP_CONTENT : 0));
            // Posted so the size change is applied after the current layout pass.
            holder.itemView.post(() -> holder.itemView.requestLayout());
        }
        if (holder instanceof SearchHistoryHolder) {
            updateSearchHistory((SearchHistoryHolder) holder, position, optionItem);
            return;
        } else if (holder instanceof MoreHolder) {
            bindMoreButton((MoreHolder) holder, position, optionItem);
            return;
        }
        animateItemEntrance(holder, position, optionItem);
        applyAreaFade(holder, position, optionItem);
        // City gets its zero default on bind when nothing is picked, so its caption starts from a
        // picked value.
        if (key.equals(cityKey)) {
            String v = getFirstPicked(cityKey);
            if (v == null) {
                ensureDefaultValue(optionItem);
            }
        }
        // An option with an alternate-key map gets its first alternate key picked when none is, so
        // the title and captions have a label.
        pickDefaultAltValue(optionItem);
        holder.titleView.setText(getTitle(key));
        holder.valueView.setText(getDisplayValue(key, false));
        holder.summaryView.setText(buildCaptionText(key, false, false));
        setupZipcodeHint(holder, optionItem);
        updateAltVisibility(holder, optionItem);
        holder.clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearKeyStatic(SrchAdapter.this, key, optionItem);
            }
        });
    }

    /**
     * Returns a new list each time so callers may remove or pad entries without changing the node.
     * Options without a parent get every detail; options with one get only details whose groupId
     * equals the parent's first picked value, excluding its alternate key. Example: a child of
     * city with city picked "3" gets the details in group "3"; with nothing picked it gets an
     * empty list.
     */
    public List<ItemSearchOptionDetail2> getDetailsForOption(OptionNode itemOption) {
        OptionDetailGroup<? extends ItemSearchOptionDetail2> groupDetail =
                getDefaultGroup(itemOption);
        ItemSearchOption2 option = (ItemSearchOption2) itemOption.getOption();
        String k = option.getKeyName();

        String prevKey = option.getParentOption();
        List<ItemSearchOptionDetail2> new_details = null;
        if (StringUtils.isEmpty(prevKey)) {
            return new ArrayList<>(groupDetail.getItems());
        }
        String prevValue = getFirstPicked(prevKey);
        if (StringUtils.isEmpty(prevValue))
            return new ArrayList<>();
        new_details = new ArrayList<>();
        for (ItemSearchOptionDetail2 detail : groupDetail.getItems()) {
            String giVal = detail.getGroupId();
            if (giVal != null && giVal.equals(prevValue)) {
                new_details.add(detail);
            }
        }

        return new_details;
    }

    // Scroll the search history only once per pending request.
    public void updateSearchHistory(SearchHistoryHolder holder, int position,
                                    OptionNode optionNode) {
        if (!scrollPending) {
            return;
        }
        (holder.searchView).scrollToCurrent();
        scrollPending = false;
    }

    /**
     * Searches visible groups only; an unknown key gives an empty list.
     */
    public List<ItemSearchOptionDetail2> getDetailsByKey(String key) {
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 opt0 = (ItemSearchOption2) optNode
                    .getOption();
            if (opt0.getKeyName().equals(key)) {
                return getDetailsForOption(optNode);
            }
        }
        return new ArrayList<>();
    }

    /**
     * City, price and size rows never show the clear button; every other row does.
     */
    public void updateAltVisibility(OptionHolder holder, OptionNode opt) {
        String key = ((ItemSearchOption2) opt.getOption())
                .getKeyName();
        if (key.equals(cityKey) || key.equals(priceKey) || key.equals(sizeKey)) {
            holder.clearView.setVisibility(View.GONE);
        } else {
            holder.clearView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the visible group whose alternate-key map contains v as a key; header and footer are
     * skipped because they hold no detail group to parse.
     */
    public String findKeyForAltValue(String v) {
        for (OptionNode optNode : getGroups()) {
            if (isHeaderItem(optNode) || isFooterItem(optNode))
                continue;
            String key = ((ItemSearchOption2) optNode.getOption())
                    .getKeyName();
            Map<String, String> kvMap = getAltMapByKey(key);
            if (kvMap == null)
                continue;
            if (kvMap.containsKey(v)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Only zipcode with a max select gets the "(可複選N區)" hint, with N from toChineseNumeral or
     * plain digits above 10. Every other row gets null, which clears any hint left on a reused
     * holder.
     */
    public void setupZipcodeHint(OptionHolder holder, OptionNode fakeItem) {
        String altLabel;
        ItemSearchOption2 opt = (ItemSearchOption2) fakeItem
                .getOption();
        if (opt.getKeyName().equals(zipcodeKey) && hasMaxSelect(fakeItem)) {
            String maxNumStr = toChineseNumeral(opt.getMaxSelect());
            maxNumStr = StringUtils.isEmpty(maxNumStr) ? String.valueOf(
                    opt.getMaxSelect()) : maxNumStr;
            altLabel = String.format("(可複選%s區)", maxNumStr);
        } else {
            altLabel = null;
        }
        holder.altLabelView
                .setText(altLabel);
    }

    public int columnsForOption(OptionNode opt) {
        ItemSearchOption2 o = (ItemSearchOption2) opt
                .getOption();
        String key = o.getKeyName();
        return columnsForKey(key);
    }

    /**
     * 4 columns for the listed keys, 3 for all others; the array is sorted because binarySearch
     * needs it.
     */
    public int columnsForKey(String k) {
        String[] keyitems = new String[]{cityKey, zipcodeKey, usecodeKey, typecodeKey, otherKey,
                this.agetypeKey, areaUrbanKey, areaNonUrbanKey};
        Arrays.sort(keyitems);
        return Arrays.binarySearch(keyitems, k) >= 0 ? 4 : 3;
    }

    /**
     * Each child row is a hidden title bar above a white RelativeLayout that the choice builders
     * empty and fill, followed by a divider.
     */
    @Override
    public ChildOptionHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int leftRightPadding = dpToPx(context, 16f);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ChildOptionHolder holder = new ChildOptionHolder(container);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout titleBox = new LinearLayout(context);
        titleBox.setBackgroundColor(Color.WHITE);
        titleBox.setOrientation(LinearLayout.HORIZONTAL);
        titleBox.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        titleBox.setLayoutParams(titleParams);
        container.addView(titleBox);

        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView titleView = new TextView(context);
        titleView.setTextSize(13);
        titleView.setLayoutParams(titleViewParams);
        titleBox.addView(titleView);
        holder.titleView = titleView;

        LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(contentViewParams);
        contentView.setBackgroundColor(Color.WHITE);
        container.addView(contentView);
        holder.contentView = contentView;
        addDividerView(container, holder);
        return holder;
    }

    /**
     * Footer row: a 78dp white bar holding a 46dp rounded "更   多" button. Padding is half and a
     * quarter of 16dp; example: 44px gives 22px sides and 11px top and bottom.
     */
    public RecyclerView.ViewHolder createMoreHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int leftRightPadding = dpToPx(context, 16f);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        MoreHolder holder = new MoreHolder(container);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 78f));
        RelativeLayout titleBox = new RelativeLayout(context);
        titleBox.setBackgroundColor(Color.WHITE);
        titleBox.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        titleBox.setLayoutParams(titleParams);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(titleBox);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor("#FFF6EB"));
        bg.setCornerRadius(135f);

        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 46f));

        TextView moreView = new TextView(context);
        moreView.setGravity(Gravity.CENTER);
        moreView.setLayoutParams(titleViewParams);
        moreView.setPadding(leftRightPadding >> 1, leftRightPadding >> 2,
                leftRightPadding >> 1, leftRightPadding >> 2);
        moreView.setTextSize(15);
        moreView.setTextColor(Color.parseColor("#FF7D0A"));
        moreView.setSingleLine();
        moreView.setEllipsize(TextUtils.TruncateAt.END);
        moreView.setText("更   多");
        ViewUtils.setBackgroundDrawable(moreView, bg);
        titleBox.addView(moreView);
        holder.titleView = moreView;
        addDividerView(container, holder);
        return holder;
    }

    /**
     * Uses the same pattern trimPickedValues drops, so the wildcard picked here is never sent;
     * null values are skipped.
     */
    public ItemSearchOptionDetail2 findWildcardDetail(OptionNode parentOpt) {
        List<ItemSearchOptionDetail2> details = getDetailsForOption(parentOpt);
        for (ItemSearchOptionDetail2 detail : details) {
            if (detail.getValue() == null) {
                continue;
            }
            String strval = detail.getValue().trim();
            if (!strval.matches("\\*|\\*.\\*|^0$|^0,0$"))
                continue;
            return detail;
        }
        return null;
    }

    /**
     * Group row: a 54dp RelativeLayout in which the title bar and a GONE overlay share the same
     * space, so the overlay covers the title when shown. The bar holds title and value text, the
     * alternate rows from buildAltRow and buildAltLabelRow, and the arrow; a divider follows.
     */
    @Override
    public OptionHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int leftRightPadding = dpToPx(context, 16f);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        OptionHolder holder = new OptionHolder(container);

        LinearLayout.LayoutParams titleContainerParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 54f));
        RelativeLayout titleContainer = new RelativeLayout(context);
        titleContainer.setLayoutParams(titleContainerParams);
        container.addView(titleContainer);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout titleBox = new LinearLayout(context);
        titleBox.setOrientation(LinearLayout.HORIZONTAL);
        titleBox.setBackgroundColor(Color.WHITE);
        titleBox.setPadding(leftRightPadding, 0, leftRightPadding, 0);
        titleBox.setLayoutParams(titleParams);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        titleContainer.addView(titleBox);

        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout valuesView = new RelativeLayout(context);
        valuesView.setLayoutParams(titleViewParams);
        titleBox.addView(valuesView);

        RelativeLayout.LayoutParams nameViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView titleView = new TextView(context);
        titleView.setLayoutParams(nameViewParams);
        titleView.setTextSize(14);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        valuesView.addView(titleView);
        holder.titleView = titleView;

        RelativeLayout.LayoutParams valueViewParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView valueView = new TextView(context);
        valueView.setLayoutParams(valueViewParams);
        valueView.setTextSize(14);
        valueView.setTextColor(Color.parseColor("#333333"));
        valueView.setSingleLine();
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setVisibility(View.GONE);
        valuesView.addView(valueView);
        holder.valueView = valueView;

        LinearLayout.LayoutParams altContainerParams = new LinearLayout.LayoutParams
                (0, RelativeLayout.LayoutParams.WRAP_CONTENT);
        altContainerParams.setMargins(dpToPx(context, 4f), 0, 0, 0);
        altContainerParams.weight = 1;
        RelativeLayout altContainer = new RelativeLayout(context);
        altContainer.setLayoutParams(altContainerParams);
        titleBox.addView(altContainer);

        buildAltRow(altContainer, holder);
        buildAltLabelRow(altContainer, holder);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.setMargins(dpToPx(context, 8f), 0, 0, 0);
        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.list_arrow);
        arrowView.setLayoutParams(arrowParams);
        titleBox.addView(arrowView);
        holder.arrowView = arrowView;
        addDividerView(container, holder);
        RelativeLayout overlay = new RelativeLayout(context);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayParams);
        overlay.setVisibility(View.GONE);
        titleContainer.addView(overlay);
        holder.overlay = overlay;

        View overlayView = new View(context);
        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView.setBackgroundColor(Color.BLACK);

        overlay.addView(overlayView);
        // Alpha on the whole overlay makes both the black fill and its text 60% opaque.
        overlay.setAlpha(0.6f);
        holder.overlayBackground = overlayView;

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = createOverlayText(context);
        textView.setLayoutParams(textParams);
        overlay.addView(textView);
        holder.overlayText = textView;
        return holder;
    }

    /**
     * Visible groups only; null for hidden, alternate or unknown keys.
     */
    public ItemSearchOption2 findOptionByKey(String k) {
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 o = (ItemSearchOption2) optNode
                    .getOption();
            if (o.getKeyName().equals(k)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Wraps the host's history callback so that picking a history entry also resets the area fade
     * state. The delegate and the starting area flag are read when the holder is created, so mH
     * must be set by then.
     */
    public RecyclerView.ViewHolder createSearchHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        SearchHistoryHolder holder = new SearchHistoryHolder(container);

        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        SearchHistoryView.SearchHistoryCallback adapterCallback = new SearchHistoryView
                .SearchHistoryCallback() {

            private final SearchHistoryView.SearchHistoryCallback delegate = mH.getSearchCallback();
            private boolean previousArea = mH.isAreaEnabled();

            @Override
            public void onDismiss() {
                delegate.onDismiss();
            }

            @Override
            public void onHistorySelected(ItemSearchHist hist) {
                delegate.onHistorySelected(hist);
                boolean areaMode = mH.isAreaEnabled();
                // Unless area search was on both before and after the pick, the fade records are
                // cleared so the overlay can fade in again.
                if (!areaMode || !previousArea) {
                    animatedKeys.clear();
                }
                previousArea = mH.isAreaEnabled();
                // City and zipcode are marked not yet faded so applyAreaFade plays the fade once
                // for each.
                if (!animatedKeys.containsKey(cityKey)) {
                    animatedKeys.put(cityKey, false);
                }
                if (!animatedKeys.containsKey(zipcodeKey)) {
                    animatedKeys.put(zipcodeKey, false);
                }
            }

            @Override
            public List<ItemSearchHist> data() {
                return delegate.data();
            }
        };

        SearchHistoryView searchView = new SearchHistoryView(context, adapterCallback);
        this.searchView = searchView;

        searchView.setLayoutParams(searchParams);

        container.addView(searchView);

        holder.searchView = searchView;
        return holder;
    }

    /**
     * Moves values picked under an alternate key to the key whose options declare it. The moved
     * entries are collected in a separate map and merged after iterating.
     *
     * @param pickedMap picked values by key
     */
    public void remapAltKeys(Map<String, Set<String>> pickedMap) {
        if (pickedMap == null)
            return;
        try {
            Map<String, Set<String>> altKeys = new LinkedHashMap<>();
            for (Iterator<String> iter = pickedMap.keySet().iterator(); iter.hasNext(); ) {
                String pickedKey = iter.next();
                String altKey = findKeyForAltValue(pickedKey);
                if (altKey == null)
                    continue;
                Set<String> vals = pickedMap.get(pickedKey);
                vals.add(pickedKey);
                iter.remove();
                altKeys.put(altKey, vals);
                logger.debug(String.format("remove alt key: %s, add %s", pickedKey, altKey));
            }
            pickedMap.putAll(altKeys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For city and zipcode in area search, a key marked false in animatedKeys is flipped to true
     * and its overlay fades in once, provided the overlay is still GONE. updateAreaHint runs
     * before the fade to make the overlay visible and again at its end with the current state. In
     * all other cases the overlay is set directly.
     */
    public void applyAreaFade(OptionHolder holder, int pos, OptionNode opt) {
        if (mH == null)
            return;
        String key = ((ItemSearchOption2) opt.getOption()).getKeyName();
        boolean searchable = isCityAreaSearchable(opt);
        if (searchable) {
            Boolean processed = animatedKeys.get(key);
            if (processed != null && !processed) {
                animatedKeys.remove(key);
                animatedKeys.put(key, true);
                if (holder.overlay.getVisibility() == View.GONE) {
                    updateAreaHint(holder, opt, searchable);
                    AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                    anim.setDuration(333);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            updateAreaHint(holder, opt, isCityAreaSearchable(opt));
                            holder.overlay.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    holder.overlay.startAnimation(anim);
                    return;
                }
            }
        }
        updateAreaHint(holder, opt, searchable);
    }

    /**
     * Shows the overlay with its message or hides it and clears the text, so a reused holder keeps
     * no stale message.
     */
    public void updateAreaHint(OptionHolder holder, OptionNode opt, boolean searchable) {
        if (searchable) {
            holder.overlay.setVisibility(View.VISIBLE);
            holder.overlayText.setText("使用區域搜尋，請先清除上方的地標");
        } else {
            holder.overlay.setVisibility(View.GONE);
            holder.overlayText.setText(null);
        }
    }

    /**
     * One radio per alternate-map entry, tagged with the key and captioned with its label, sized
     * to its text; the picked alternate key is preselected. Choosing one swaps the alternate key
     * in the picks through replaceCustomPick and keeps the other values.
     */
    public ViewGroup buildAltRadioPanel(Context context, OptionNode opt, ItemSearchOptionDetail2
            jsonItem,
                                        String altKey,
                                        PanelResetter resetter) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        final String predecessorK = o.getKeyName();
        String v = ((ItemSearchOption2) opt.getOption()).getValue();

        LinearLayout radioContainer = new LinearLayout(context);
        radioContainer.setGravity(Gravity.CENTER_VERTICAL);
        Map<String, String> altKeys = parseAltMap(opt);
        logger.debug("altKeys: " + altKeys);

        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        RadioFlowGroup radioGroup = new RadioFlowGroup(context);
        radioGroup.setStretchAllColumns(false);
        radioGroup.setLayoutParams(radioGroupParams);

        List<RadioButton> radioButtonList = new ArrayList<>();
        int itemCount = altKeys.size();
        Set<String> keySet = altKeys.keySet();
        List<String> keys = Arrays.asList(altKeys.keySet().toArray(new String[0]));
        for (int i = 0; i < keys.size(); i++) {
            String v1 = keys.get(i);
            TableRow.LayoutParams convertParams = createCellParams(context, i, itemCount, i);
            convertParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            RadioButton convertView = createAltRadioButton(context);
            convertView.setTag(v1);
            convertView.setGravity(Gravity.CENTER);
            convertView.setLayoutParams(convertParams);
            convertView.setText(altKeys.get(v1));
            radioButtonList.add(convertView);
        }
        radioGroup.setRadioButtons(radioButtonList.toArray(new RadioButton[0]));
        if (altKey != null) {
            radioGroup.checkTag(altKey);
        }
        radioGroup.setOnCheckedChangeListener(new RadioFlowGroup.RadioCheckListener() {

            @Override
            public void onCheckedChanged(ViewGroup container, RadioButton radioButton) {
                ItemSearchOption2 o = (ItemSearchOption2) opt
                        .getOption();
                String key = o.getKeyName();
                String val = (String) radioButton.getTag();
                if (!radioButton.isChecked()) {
                    return;
                }
                logger.debug(String.format("single k: %s, idx: %s, caption: %s", key, val,
                        radioButton.getText()));
                collapseSearch();
                replaceCustomPick(opt, val);
                logger.debug("---------!!" + pickedValues);
                notifyKeyChanged(key, false);
            }
        });
        radioContainer.addView(radioGroup);
        return radioContainer;
    }

    /**
     * Builds the min/max input pair for a custom range. Hints depend on the key: price, floor and
     * age use "最低"/"最高", size "最小"/"最大", room "最少"/"最多", others none. Fields are prefilled from
     * picked through parseCustomValueArray, and a shared watcher stores the typed range as a
     * picked value.
     */
    public ViewGroup buildCustomRangePanel(Context context, OptionNode opt, ItemSearchOptionDetail2
            customItem, String picked, PanelResetter resetter) {
        String key = ((ItemSearchOption2) opt.getOption()).getKeyName();
        String label = ((ItemSearchOption2) opt.getOption()).getValue();
        LinearLayout rangeContainer = new LinearLayout(context);
        rangeContainer.setGravity(Gravity.CENTER_VERTICAL);
        boolean isSize = key.equals(sizeKey);
        String minHint;
        String maxHint;
        if (!key.equals(priceKey) && !key.equals(floorKey) && !key.equals(ageKey)) {
            if (isSize) {
                minHint = String.format("最小%s", label);
                maxHint = String.format("最大%s", label);
            } else if (key.equals(roomKey)) {
                minHint = String.format("最少%s", label);
                maxHint = String.format("最多%s", label);
            } else {
                minHint = null;
                maxHint = null;
            }
        } else {
            minHint = String.format("最低%s", label);
            maxHint = String.format("最高%s", label);
        }
        logger.debug(">>> genCustomPanel callback: " + key + ", v: " + picked);
        String[] values = new String[2];
        if (picked != null) {
            logger.debug(">>> genCustomPanel callback2: " + key + ", v: " + picked);
            String[] parsed = parseCustomValueArray(picked);
            System.arraycopy(parsed, 0, values, 0, parsed.length);
        }
        logger.debug(">>> genCustomPanel callback3: " + key + ", v: " + picked);

        // Input formats such as "%3d": maximum length and whether the input is numeric
        int[] maxLengths = {3, 3};
        boolean[] numeric = {false, false};
        String[] formats = customItem.getValue().trim().split(",");
        Pattern pattern = Pattern.compile("^%(\\d+)([a-z])$");
        for (int i = 0; i < formats.length; i++) {
            Matcher matcher = pattern.matcher(formats[i]);
            if (matcher.find()) {
                maxLengths[i] = Integer.parseInt(matcher.group(1));
                numeric[i] = matcher.group(2).equals("d");
            }
        }
        int padding = dpToPx(context, 4f);
        // The id is made before the max field exists so the min field's next-focus target can
        // point at it.
        int maxInputId = newViewId();
        int inputHeight = dpToPx(context, 30f);
        int textColor = Color.parseColor("#666666");
        int hintColor = Color.parseColor("#D8D8D8");

        LinearLayout.LayoutParams minParams = new LinearLayout.LayoutParams(0, inputHeight);
        minParams.weight = 0.45f;
        FormEditText minInput = new FormEditText(context);
        minInput.setPadding(padding, 0, padding, 0);
        minInput.setLayoutParams(minParams);
        minInput.setTextSize(13f);
        minInput.setGravity(Gravity.CENTER);
        minInput.setHintTextColor(hintColor);
        minInput.setHint(minHint);
        minInput.setText(values[0]);
        minInput.setTextColor(textColor);
        InputFilter[] filters;
        // Size fields also get ViewUtils.DecimalInputFilter(2, true) after the length filter;
        // other keys get only the length limit.
        if (isSize) {
            filters = new InputFilter[]{new InputFilter.LengthFilter(maxLengths[0]),
                    new ViewUtils.DecimalInputFilter(2, true)};
        } else {
            filters = new InputFilter[]{new InputFilter.LengthFilter(maxLengths[0])};
        }
        minInput.setFilters(filters);
        minInput.setImeOptions(5);
        minInput.setNextFocusDownId(maxInputId);
        if (numeric[0]) {
            minInput.setInputType(isSize ? 8194 : 2);
        }
        ViewUtils.setBackgroundDrawable(minInput, createInputDrawable(context));
        rangeContainer.addView(minInput);

        LinearLayout.LayoutParams separatorBoxParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        separatorBoxParams.weight = 0.1f;
        RelativeLayout separatorBox = new RelativeLayout(context);
        separatorBox.setLayoutParams(separatorBoxParams);
        rangeContainer.addView(separatorBox);

        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                dpToPx(context, 6f), dpToPx(context, 1f));
        separatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        View separator = new View(context);
        separator.setLayoutParams(separatorParams);
        separator.setBackgroundColor(hintColor);
        separatorBox.addView(separator);

        LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(0, inputHeight);
        maxParams.weight = 0.45f;
        FormEditText maxInput = new FormEditText(context);
        maxInput.setId(maxInputId);
        maxInput.setPadding(padding, 0, padding, 0);
        maxInput.setLayoutParams(maxParams);
        maxInput.setTextSize(13f);
        maxInput.setGravity(Gravity.CENTER);
        maxInput.setHint(maxHint);
        maxInput.setHintTextColor(hintColor);
        maxInput.setText(values[1]);
        maxInput.setTextColor(textColor);
        maxInput.setImeOptions(6);
        maxInput.setFilters(isSize ? new InputFilter[]{new InputFilter.LengthFilter(maxLengths[1]),
                new ViewUtils.DecimalInputFilter(2, true)}
                : new InputFilter[]{new InputFilter.LengthFilter(maxLengths[1])});
        if (numeric[1]) {
            maxInput.setInputType(isSize ? 8194 : 2);
        }
        ViewUtils.setBackgroundDrawable(maxInput, createInputDrawable(context));
        rangeContainer.addView(maxInput);

        // Shared by both fields. Example: min "10" alone stores "10,", max "20" alone stores
        // ",20", both store "10,20". The first character typed in either field resets the grid
        // through the resetter, and emptying both removes the range value. When both parts are
        // numeric and max is below min, the focused field shows an error for 2.3s, range values
        // are removed and nothing is stored.
        TextWatcher rangeWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                logger.debug("afterTextChanged: " + editable.toString());
                if (minInput.length() == 1 || maxInput.length() == 1) {
                    resetter.resetContainer();
                }
                if (minInput.length() == 0 && maxInput.length() == 0) {
                    clearRemainingPicks(opt);
                    mH.notifyDataChanged();
                    return;
                }
                if (minInput.length() > 0 && maxInput.length() == 0) {
                    logger.debug(String.format("k: %s, uses custom val: %s", key, minInput.getText().toString()));
                    pickValueForOption(opt, String.format("%s,", minInput.getText().toString()));
                    return;
                }
                if (minInput.length() == 0 && maxInput.length() > 0) {
                    logger.debug(String.format("k: %s, uses custom val: %s", key, maxInput.getText().toString()));
                    pickValueForOption(opt, String.format(",%s", maxInput.getText().toString()));
                    return;
                }
                String[] range = {minInput.getText().toString(), maxInput.getText().toString()};
                boolean minNumeric = numeric[0];
                // The order check runs only when both parts are declared numeric; a parse failure
                // logs a warning and stores nothing.
                if (minNumeric && minNumeric == numeric[1]) {
                    try {
                        float minValue = Float.valueOf(range[0]);
                        if (Float.valueOf(range[1]) < minValue) {
                            if (maxInput.isFocused()) {
                                CharSequence hint = minInput.getHint();
                                maxInput.setError(String.format("不可低於%s",
                                        StringUtils.isEmpty(hint) ? "左方" : hint));
                                maxInput.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        maxInput.setError(null);
                                    }
                                }, 2300L);
                            } else if (minInput.isFocused()) {
                                CharSequence hint = maxInput.getHint();
                                minInput.setError(String.format("不可高於%s",
                                        StringUtils.isEmpty(hint) ? "右方" : hint));
                                minInput.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        minInput.setError(null);
                                    }
                                }, 2300L);
                            }
                            clearRemainingPicks(opt);
                            return;
                        }
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        return;
                    }
                }
                String joined = StringUtils.join(range, ",");
                logger.debug(String.format("k: %s, uses custom val: %s", key, joined));
                pickValueForOption(opt, joined);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        };
        minInput.addTextChangedListener(rangeWatcher);
        maxInput.addTextChangedListener(rangeWatcher);
        return rangeContainer;
    }

    /**
     * Single default state: white rounded box with a 1dp grey border.
     */
    public StateListDrawable createInputDrawable(Context context) {
        GradientDrawable inputBox = new GradientDrawable();
        inputBox.setShape(GradientDrawable.RECTANGLE);
        inputBox.setColor(Color.WHITE);
        inputBox.setStroke(dpToPx(context, 1f), Color.parseColor("#D8D8D8"));
        inputBox.setCornerRadius(5f);

        StateListDrawable inputDrawable = new StateListDrawable();
        inputDrawable.addState(new int[0], inputBox);
        return inputDrawable;
    }

    /**
     * Swaps the picked alternate key: every alternate-map key is removed first, then val is added
     * next to the other picks.
     */
    public void replaceCustomPick(OptionNode opt, String val) {
        unpickAllCustom(opt);
        pickValue(opt, val);
    }

    public TextView createOverlayText(Context context) {
        int padding = dpToPx(context, 10f);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Plain text button; the parent row controls when it is visible.
     */
    public TextView createClearButton(Context context) {
        int padding = dpToPx(context, 4f);
        TextView clearView = new TextView(context);
        clearView.setFocusable(false);
        clearView.setTextSize(12);
        clearView.setText("清除條件");
        clearView.setTextColor(Color.parseColor("#666666"));
        clearView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2131231169, 0);
        clearView.setCompoundDrawablePadding(dpToPx(context, 8f));
        clearView.setPadding(padding, padding, padding, padding);
        clearView.setBackgroundDrawable(null);
        clearView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        return clearView;
    }

    /**
     * Picks the first alternate key when the option has an alternate map and none is picked yet.
     */
    public void pickDefaultAltValue(OptionNode opt) {
        String altKey = findAltPickedKeyForOption(opt);
        if (altKey == null) {
            Map<String, String> altKeys = parseAltMap(opt);
            if (altKeys != null && !altKeys.isEmpty()) {
                String key = altKeys.keySet().iterator().next();
                pickValue(opt, key);
            }
        }
    }

    /**
     * Grey fill with a bordered rect drawn over it; the negative left, right and bottom insets
     * push those edges out of the bounds, so only the top border line shows.
     */
    public View createGradientDivider(Context context) {
        int borderWidth = dpToPx(context, 1f);
        GradientDrawable solidBg = new GradientDrawable();
        solidBg.setShape(GradientDrawable.RECTANGLE);
        solidBg.setColor(Color.parseColor("#F2F2F2"));
        ShapeDrawable borderBg = new ShapeDrawable(new RectShape());
        Paint shape = borderBg.getPaint();
        shape.setColor(Color.parseColor("#D8D8D8"));
        shape.setStyle(Paint.Style.STROKE);
        shape.setStrokeWidth(borderWidth);
        InsetDrawable bottomInset =
                new InsetDrawable(borderBg, -borderWidth, 0, -borderWidth, -borderWidth);
        View dividerView = new View(context);
        Drawable dividerBackground = new LayerDrawable(new Drawable[]{solidBg, bottomInset});
        ViewUtils.setBackgroundDrawable(dividerView, dividerBackground);
        return dividerView;
    }

    public void ensureDefaultValue(OptionNode opt) {
        pickZeroDefault(opt);
    }

    public void applyDefaultForKey(String k) {
        applyDefaultByKey(k);
    }

    /**
     * Does nothing when a value is already picked. Otherwise picks the first detail whose value is
     * exactly "0" or "0,0", searching the full detail list with no parent filter; without such a
     * detail nothing is picked.
     */
    public void pickZeroDefault(OptionNode opt) {
        if (getFirstPickedForOption(opt) != null) {
            return;
        }
        OptionDetailGroup<? extends ItemSearchOptionDetail2> detailGroup =
                getDefaultGroup(opt);
        List<? extends ItemSearchOptionDetail2> details =
                detailGroup.getItems();
        if (details.isEmpty())
            return;

        for (ItemSearchOptionDetail2 m : details) {
            String v0 = m.getValue();
            if (v0 != null && v0.matches("^0$|^0,0$")) {
                pickValueForOption(opt, v0);
                return;
            }
        }
    }

    /**
     * Checked state gets an orange outline; the default state has no drawable, so unchecked large
     * buttons show no box.
     */
    public StateListDrawable createCheckedBoxDrawable(Context context) {
        GradientDrawable normalBox = new GradientDrawable();
        normalBox.setShape(GradientDrawable.RECTANGLE);
        normalBox.setColor(Color.WHITE);
        normalBox.setStroke(dpToPx(context, 1f), Color.parseColor("#FF7D0A"));
        normalBox.setCornerRadius(5f);

        StateListDrawable checkboxDrawable = new StateListDrawable();
        checkboxDrawable.addState(new int[]{
                android.R.attr.state_checked
        }, normalBox);
        checkboxDrawable.addState(new int[0], null);
        checkboxDrawable.setExitFadeDuration(130);
        checkboxDrawable.setEnterFadeDuration(130);
        return checkboxDrawable;
    }

    /**
     * Visible groups only; with duplicate keys the last match wins because the loop does not stop.
     */
    public void applyDefaultByKey(String targetKey) {
        OptionNode optNode = null;
        for (OptionNode opt1 : getGroups()) {
            ItemSearchOption2 o = (ItemSearchOption2) opt1.getOption();
            if (o.getKeyName().equals(targetKey)) {
                optNode = opt1;
            }
        }
        if (optNode == null)
            return;
        pickZeroDefault(optNode);
    }

    /**
     * Grey box normally, pale orange when checked; both fade over 130ms.
     */
    public StateListDrawable createUncheckedBoxDrawable(Context context) {
        GradientDrawable normalBox = new GradientDrawable();
        normalBox.setShape(GradientDrawable.RECTANGLE);
        normalBox.setColor(Color.parseColor("#F5F5F5"));
        normalBox.setCornerRadius(5f);

        GradientDrawable pickedBox = new GradientDrawable();
        pickedBox.setShape(GradientDrawable.RECTANGLE);
        pickedBox.setColor(Color.parseColor("#FFF6EB"));
        pickedBox.setCornerRadius(5f);

        StateListDrawable checkboxDrawable = new StateListDrawable();
        checkboxDrawable.addState(new int[]{
                android.R.attr.state_checked
        }, pickedBox);
        checkboxDrawable.addState(new int[0], normalBox);

        checkboxDrawable.setExitFadeDuration(130);
        checkboxDrawable.setEnterFadeDuration(130);
        return checkboxDrawable;
    }

    public Set<String> getPickedForOption(OptionNode opt) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        String k = o.getKeyName();
        return getPickedForKey(k);
    }

    /**
     * Checked: the white layer is inset 2dp from the bottom, showing a 2dp orange underline.
     * Unchecked: the white layer has no inset and covers the grey one, so the button looks plain
     * white.
     */
    public StateListDrawable createRadioDrawable(Context context) {
        int bottomPadding = dpToPx(context, 2f);
        ColorDrawable rectBackground = new ColorDrawable(Color.parseColor("#ff8a00"));
        ColorDrawable borderBackground = new ColorDrawable(Color.parseColor("#DBDBDB"));
        ColorDrawable pickedBox = new ColorDrawable(Color.WHITE);
        LayerDrawable bottomLine = new LayerDrawable(new Drawable[]{rectBackground, pickedBox});

        bottomLine.setLayerInset(0, 0, 0, 0, 0);
        bottomLine.setLayerInset(1, 0, 0, 0, bottomPadding);

        LayerDrawable bottomLine2 = new LayerDrawable(new Drawable[]{borderBackground,
                pickedBox});
        bottomLine2.setLayerInset(0, 0, 0, 0, 0);

        StateListDrawable checkboxDrawable = new StateListDrawable();
        checkboxDrawable.addState(new int[]{
                android.R.attr.state_checked
        }, bottomLine);
        checkboxDrawable.addState(new int[0], bottomLine2);

        return checkboxDrawable;
    }

    /**
     * Returns the live set, not a copy, so changes by the caller change the picks.
     */
    public Set<String> getPickedForKey(String key) {
        return pickedValues.get(key);
    }

    /**
     * Inserts the header at group 0 with collapsed state and marks a scroll so the history row
     * scrolls on its first bind.
     */
    public void insertHeaderIfAbsent() {
        if (hasHeader()) {
            return;
        }
        OptionNode header = createHeaderItem();
        ((List<OptionNode>) getGroups()).add(0, header);
        insertGroupState(0, false);
        scrollPending = true;
        notifyItemInserted(0);
    }

    /**
     * Orange when checked, grey when unchecked; the empty state set is the fallback.
     */
    public ColorStateList createTextColors() {
        int[] empty = new int[0];
        int[][] colorStates = new int[][]{
                {android.R.attr.state_checked}, {-android.R.attr.state_checked},
                empty
        };
        int[] colors = new int[]{
                Color.parseColor("#FF7D0A"), Color.parseColor("#666666"),
                Color.parseColor("#666666")
        };
        ColorStateList colorStateList = new ColorStateList(colorStates, colors);
        return colorStateList;
    }

    /**
     * Returns one picked value that is also a key of the option's alternate map, or null. Null
     * also comes when the key is not a visible group or has no picks. With several alternate keys
     * picked, HashSet order decides which one is returned.
     */
    public String findAltPickedKey(String key) {
        Map<String, String> altKeys = getAltMapByKey(key);
        if (altKeys == null) {
            return null;
        }
        Set<String> cdata1 = getPickedForKey(key);
        if (cdata1 == null || cdata1.isEmpty()) {
            return null;
        }
        Set<String> cdata = new HashSet<>(cdata1);
        logger.debug("cdata: " + cdata);
        logger.debug("alt keyset: " + altKeys.keySet());
        cdata.retainAll(altKeys.keySet());
        return cdata.isEmpty() ? null : cdata.iterator().next();
    }

    /**
     * For the direction key a blank detail is inserted at index 4; a shorter list raises an
     * exception that is logged and skipped. Then a list shorter than one row is padded with blank,
     * value-less details. Example: 2 details and 4 columns give 2 blank cells; a list longer than
     * one row is not padded.
     */
    public void padDetailsToColumns(String key, List<ItemSearchOptionDetail2> itemDetails) {
        if (key.equals(directionKey)) {
            try {
                itemDetails.add(4, new ItemSearchOptionDetail2());
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }
        int emptyPadding = columnsForKey(key) - itemDetails.size();
        for (int n = 0; emptyPadding > 0 && n < emptyPadding; n++) {
            ItemSearchOptionDetail2 dummyItem = new ItemSearchOptionDetail2();
            dummyItem.setName("\u2003\u2003\u2003\u2003");
            itemDetails.add(dummyItem);
        }
    }

    /**
     * No button drawable: the caption and the outlined background from createCheckedBoxDrawable
     * mark the choice.
     */
    public RadioButton createLargeRadioButton(Context context) {
        int padding = dpToPx(context, 5f);

        RadioButton convertView = new RadioButton(context);
        convertView.setId(newViewId());
        convertView.setButtonDrawable(0);
        convertView.setTextSize(14);
        convertView.setSingleLine();
        convertView.setEllipsize(TextUtils.TruncateAt.END);
        convertView.setTextColor(createTextColors());

        convertView.setPadding(convertView.getPaddingLeft(), padding,
                convertView.getPaddingRight(), padding);

        StateListDrawable radioDrawable = createCheckedBoxDrawable(context);
        ViewUtils.setBackgroundDrawable(convertView, radioDrawable);
        return convertView;
    }

    public String findAltPickedKeyForOption(OptionNode opt) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        return findAltPickedKey(o.getKeyName());
    }

    // -1: "more" footer, -2: search history header
    @Override
    public int getItemViewType(int position) {
        if (hasFooter() && position == (getItemCount() - 1))
            return -1;
        if (hasHeader() && position == 0)
            return -2;
        return super.getItemViewType(position);
    }

    /**
     * Adds a value without removing others (multi-select), then notifies the host.
     */
    public void pickValue(OptionNode opt, String v) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        String parentK = o.getKeyName();
        addPickedValue(parentK, v);
        mH.notifyDataChanged();
    }

    /**
     * Flat radio style: 13sp text, grey box that turns pale orange when checked.
     */
    public RadioButton createRadioButton(Context context) {
        int padding = dpToPx(context, 5f);
        RadioButton convertView = new RadioButton(context);
        convertView.setId(newViewId());
        convertView.setSingleLine();
        convertView.setEllipsize(TextUtils.TruncateAt.END);
        convertView.setButtonDrawable(0);
        convertView.setTextSize(13);
        convertView.setTextColor(createTextColors());
        convertView.setPadding(convertView.getPaddingLeft(), padding,
                convertView.getPaddingRight(), padding);
        ViewUtils.setBackgroundDrawable(convertView,
                createUncheckedBoxDrawable(context));
        return convertView;
    }

    /**
     * Caption with alternate label and alternate option captions, as used in buildSummaryText.
     */
    public String getDisplayCaption(String key) {

        String v0 = buildCaption(key, true);
        return v0;
    }

    /**
     * A new key gets a fresh ordered set through setPickedValue; an existing value is only logged,
     * so duplicates never enter.
     */
    public void addPickedValue(String key, String v) {
        if (!pickedValues.containsKey(key)) {
            setPickedValue(key, v);
            return;
        }
        Set<String> oldData = pickedValues.get(key);
        if (oldData.contains(v)) {
            logger.debug(String.format("contains: %s", v));
        } else {
            oldData.add(v);
        }
    }

    /**
     * Replaces the option's picks with val while keeping its alternate key. The key is read before
     * clearing because setPickedValue puts in a new set that would drop it. Unless this adapter is
     * a SrchOptChildAlterAdapter, a missing city gets "0", and the city's first value is passed to
     * the host.
     */
    public void pickValueForOption(OptionNode opt, String val) {
        String altKey = findAltPickedKeyForOption(opt);
        logger.debug("hasAlt: " + altKey);
        clearPicksForOption(opt);
        String key = ((ItemSearchOption2) opt.getOption()).getKeyName();
        setPickedValue(key, val);
        if (altKey != null) {
            addPickedValue(key, altKey);
        }
        if (!(this instanceof SrchOptChildAlterAdapter) && !pickedValues.containsKey(cityKey)) {
            HashSet<String> defaultCity = new HashSet<>();
            defaultCity.add("0");
            pickedValues.put(cityKey, defaultCity);
        }
        if (pickedValues.containsKey(cityKey)) {
            mH.onCityPicked(String.valueOf(pickedValues.get(cityKey).iterator().next()));
        }
        logger.debug("----mPickedVal----: " + pickedValues);
        mH.notifyDataChanged();
    }

    /**
     * Always puts in a new one-value set. Keys with an alternate map get a comparator that places
     * alternate keys after ordinary values; others use natural string order.
     */
    public void setPickedValue(String key, String v) {
        Set<String> values = new TreeSet<>();
        Map<String, String> altKeys = getAltMapByKey(key);
        if (altKeys != null) {
            Set<String> altKeySet = altKeys.keySet();
            // alternate keys are kept after the other values
            values = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String k1, String k2) {
                    if (altKeySet.contains(k1)) {
                        return 255;
                    }
                    return k1.compareTo(k2);
                }
            });
        }
        values.add(v);
        pickedValues.put(key, values);
    }

    /**
     * Alternate-key radios use the underline style and double side padding.
     */
    public RadioButton createAltRadioButton(Context context) {
        int padding = dpToPx(context, 5f);
        int padding2 = padding << 1;
        RadioButton convertView = new RadioButton(context);
        convertView.setId(newViewId());
        convertView.setSingleLine();
        convertView.setEllipsize(TextUtils.TruncateAt.END);
        convertView.setButtonDrawable(0);
        convertView.setTextSize(13);
        convertView.setTextColor(createTextColors());

        convertView.setPadding(padding2, padding,
                padding2, padding);

        StateListDrawable radioDrawable = createRadioDrawable(context);
        ViewUtils.setBackgroundDrawable(convertView, radioDrawable);
        return convertView;
    }

    /**
     * Large checkbox for city and zipcode: 14sp text and the outlined checked style.
     */
    public CheckBox createLargeCheckBox(Context context) {
        int padding = dpToPx(context, 5f);
        CheckBox convertView = new CheckBox(context);
        convertView.setId(newViewId());
        convertView.setSingleLine();
        convertView.setEllipsize(TextUtils.TruncateAt.END);
        convertView.setButtonDrawable(0);
        convertView.setTextSize(14);
        convertView.setTextColor(createTextColors());
        convertView.setPadding(convertView.getPaddingLeft(), padding,
                convertView.getPaddingRight(), padding);
        ViewUtils.setBackgroundDrawable(convertView, createCheckedBoxDrawable(context));
        return convertView;
    }

    /**
     * Flat checkbox for other keys: 13sp text, grey box that turns pale orange when checked.
     */
    public CheckBox createCheckBox(Context context) {
        int padding = dpToPx(context, 5f);
        CheckBox convertView = new CheckBox(context);
        convertView.setId(newViewId());
        convertView.setSingleLine();
        convertView.setEllipsize(TextUtils.TruncateAt.END);
        convertView.setButtonDrawable(0);
        convertView.setTextSize(13);
        convertView.setTextColor(createTextColors());
        convertView.setPadding(convertView.getPaddingLeft(), padding,
                convertView.getPaddingRight(), padding);
        ViewUtils.setBackgroundDrawable(convertView, createUncheckedBoxDrawable(context));
        return convertView;
    }

    /**
     * Always includes the alternate label; withGender also appends the alternate option's
     * captions.
     */
    public String buildCaption(String k, boolean withGender) {
        return buildCaptionText(k, withGender, true);
    }

    public View createDividerView(Context context) {
        View dividerView = new View(context);
        dividerView.setMinimumHeight(dpToPx(context, 1));
        dividerView.setBackgroundColor(Color.parseColor("#D8D8D8"));
        return dividerView;
    }

    /**
     * With no picks, or only the alternate key picked, the caption is "請選擇" for city and "不限"
     * otherwise. A custom range value is formatted as "X以上", "X以下" or "X~Y", with the host's unit
     * for the key when one is given. Otherwise the names of the picked details are joined with
     * commas, the first one prefixed with the alternate label. Example: picks {"100,200"} without
     * alternate or unit give "100~200".
     */
    public String buildCaptionText(String k, boolean withGender, boolean withAlt) {
        Set<String> values = pickedValues.get(k);
        String altValue = findAltPickedKey(k);
        if (values == null || values.isEmpty() || (values.size() == 1 && !StringUtils.isEmpty(altValue))) {
            return k.equals(cityKey) ? "請選擇" : "不限";
        }
        List<? extends OptionNode> options = getGroups();
        String gender = "";
        if (withAlt && altValue != null) {
            Map<String, String> altKeys = getAltMapByKey(k);
            gender = altKeys.get(altValue);
        }
        List<String> txtList = new ArrayList<>();
        for (OptionNode optItem : options) {
            ItemSearchOption2 option = (ItemSearchOption2) optItem.getOption();
            String k0 = option.getKeyName();
            if (!k0.equals(k))
                continue;

            String parentV = firstUnpickedValue(optItem, values);
            if (parentV != null) {
                // custom range values are comma separated
                final Map<String, String> altMap = mH != null ?
                        mH.getAltLabels() : null;
                final String altLabel = altMap != null ? altMap.get(k) : null;

                // Split yields [min] for "100," and ["", max] for ",200", so children[0] and
                // children[1] match the open-ended formats below.
                String[] children = parentV.split(",");
                if (altLabel != null) {
                    if (parentV.matches(".+,$")) {
                        return String.format("%s%s%s以上", gender, children[0], altLabel);
                    }
                    if (parentV.matches("^,.+")) {
                        return String.format("%s%s%s以下", gender, children[1], altLabel);
                    }
                    if (children.length == 2) {
                        return String.format("%s%s~%s%s", gender, children[0], children[1], altLabel);
                    }
                }

                if (parentV.matches(".+,$")) {
                    return String.format("%s%s以上", gender, children[0]);
                } else if (parentV.matches("^,.+")) {
                    return String.format("%s%s以下", gender, children[1]);
                } else if (children.length == 2) {
                    return String.format("%s%s~%s", gender, children[0], children[1]);
                }

            }

            logger.debug("");
            List<ItemSearchOptionDetail2> itemDetails = getDetailsForOption(optItem);
            for (Iterator<ItemSearchOptionDetail2> detailIter = itemDetails.iterator(); detailIter.hasNext(); ) {
                ItemSearchOptionDetail2 d = detailIter.next();
                if (values.contains(d.getValue())) {
                    txtList.add(d.getName());
                }
            }
            if (!txtList.isEmpty() && !StringUtils.isEmpty(gender)) {
                String prefixV = txtList.remove(0);
                txtList.add(0, String.format("%s%s", gender, prefixV));
            }
            // Appends the alternate option's picked detail names, or "不限" when it has none.
            if (withGender) {
                OptionNode secondaryOpt = findAltOption(optItem);
                if (secondaryOpt != null) {
                    Set<String> values2 = getPickedForOption(secondaryOpt);
                    if (values2 == null || values2.isEmpty()) {
                        txtList.add("不限");
                    } else {
                        itemDetails = getDetailsForOption(secondaryOpt);
                        for (Iterator<ItemSearchOptionDetail2> detailIter = itemDetails.iterator();
                             detailIter.hasNext(); ) {
                            ItemSearchOptionDetail2 d = detailIter.next();
                            if (values2.contains(d.getValue())) {
                                txtList.add(d.getName());
                            }
                        }
                    }
                }
            }
            // Only the first group with key k is used.
            break;
        }
        return StringUtils.join(txtList, ",");
    }

    /**
     * Returns the first detail group; header and footer nodes have an empty group list and cannot
     * be passed here.
     */
    public OptionDetailGroup<? extends ItemSearchOptionDetail2> getDefaultGroup(OptionNode
                                                                                        itemOption) {
        List<OptionDetailGroup> detailGroups = itemOption.getItems();
        OptionDetailGroup<? extends ItemSearchOptionDetail2> detailGroup = detailGroups
                .get(0);
        return detailGroup;
    }

    /**
     * Low-density screens use wrap-content cells; otherwise 3 columns get 104dp and 4 columns
     * 79dp. Cells have 2dp side margins, none on the outer edge of a row, and 4dp below except in
     * the last row. Example: index 5 with 4 per row and 2 rows is in row 1, the last, so no bottom
     * margin; 5 % 4 = 1 keeps both side margins.
     */
    public TableRow.LayoutParams createCellParams(Context context, int index, int maxInRow, int
            maxRows) {
        TableRow.LayoutParams convertParams = null;
        if (ViewUtils.isLowDensity(context)) {
            convertParams = new TableRow.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
        } else {
            int tcellWidth = TableLayout.LayoutParams.WRAP_CONTENT;
            if (maxInRow == 3) {
                tcellWidth = dpToPx(context, 104f);
            } else if (maxInRow == 4) {
                tcellWidth = dpToPx(context, 79f);
            }
            convertParams = new TableRow.LayoutParams(
                    tcellWidth,
                    TableLayout.LayoutParams.WRAP_CONTENT);
        }
        int leftRightMargin = dpToPx(context, 2f);
        convertParams.leftMargin = convertParams.rightMargin = leftRightMargin;
        // no bottom margin on the last row
        if (Math.floor(index / maxInRow) != (maxRows - 1)) {
            convertParams.bottomMargin = dpToPx(context, 4.0f);
        }
        if (index % maxInRow == 0) {
            convertParams.leftMargin = 0;
        } else if (index % maxInRow == (maxInRow - 1)) {
            convertParams.rightMargin = 0;
        }
        return convertParams;
    }

    /**
     * Joins the captions of every visible and hidden group with spaces, skipping empty captions,
     * "不限" and "不限,不限". With log true, city, zipcode and typecode are left out; with no host the
     * result is empty.
     */
    public String buildSummaryText(boolean log) {
        if (mH == null) {
            return "";
        }

        final String[] maskedItems = new String[]{cityKey, zipcodeKey, typecodeKey};
        // Sorted because binarySearch below needs it.
        Arrays.sort(maskedItems);
        List<String> appliedKeys = new ArrayList<>();
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 opt = (ItemSearchOption2) optNode.getOption();
            appliedKeys.add(opt.getKeyName());
        }
        for (OptionNode option : hiddenOptions) {
            ItemSearchOption2 opt0 = (ItemSearchOption2) option.getOption();
            appliedKeys.add(opt0.getKeyName());
        }

        List<String> captionList = new ArrayList<>();
        for (String key : appliedKeys) {
            if (log && Arrays.binarySearch(maskedItems, key) >= 0)
                continue;
            String txt = getDisplayCaption(key);
            if (StringUtils.isEmpty(txt) || txt.equals("不限") || txt.equals("不限,不限"))
                continue;
            captionList.add(txt);
        }
        return StringUtils.join(captionList, " ");
    }

    /**
     * Keys of visible groups whose parentOption is k, in list order, without k itself.
     */
    public Set<String> getChildKeys(String k) {
        Set<String> childKeys = new LinkedHashSet<>();
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 opt = (ItemSearchOption2) optNode.getOption();
            String k0 = opt.getKeyName();
            if (k0.equals(k)) {
                continue;
            }
            String k1 = opt.getParentOption();
            if (StringUtils.isEmpty(k1))
                continue;
            if (k1.equals(k)) {
                childKeys.add(k0);
            }
        }

        return childKeys;
    }

    public int newViewId() {
        return ViewUtils.newViewId();
    }

    /**
     * Captions of the picked options, keyed by option key; an alternate option gets its own
     * entry.
     *
     * @param includeAll also include the city and zipcode captions
     * @return captions by key
     */
    public Map<String, String> buildResultMap(boolean includeAll) {
        String[] maskedItems = new String[]{cityKey, zipcodeKey};
        String[] ignoredKeys = new String[]{"<footer/>"};
        Arrays.sort(maskedItems);
        Arrays.sort(ignoredKeys);

        Map<String, String> ret = new LinkedHashMap<>();
        List<OptionNode> appliedItems = new ArrayList<>();
        for (OptionNode optNode : getGroups()) {
            appliedItems.add(optNode);
        }
        for (OptionNode optNode : hiddenOptions) {
            appliedItems.add(optNode);
        }
        List<String> altValues = new ArrayList<>();
        for (OptionNode optItem : appliedItems) {
            ItemSearchOption2 opt = (ItemSearchOption2) optItem.getOption();
            String key = opt.getKeyName();
            String prevK = opt.getParentOption();
            if (!pickedValues.containsKey(key)
                    || Arrays.binarySearch(ignoredKeys, key) >= 0) {
                continue;
            }

            String caption = buildCaption(key, false);
            Set<String> picked = getPickedForKey(key);
            if (key.equals(cityKey)) {
                String cityPicked = getFirstPicked(key);
                replacePickedWithChildren(key, cityPicked, false);
            }

            if (!includeAll && Arrays.binarySearch(maskedItems, key) >= 0) {
                continue;
            }
            if (key.equals(usecodeKey) && picked.isEmpty()) {
                List<ItemSearchOptionDetail2> details = getDetailsByKey(key);
                if (!details.isEmpty()) {
                    String firstKey = details.get(0).getValue();
                    setPickedAndSync(key, firstKey);
                }
            }
            logger.debug(">>>> k: " + key + ", caption: " + caption + " , v: " + picked);
            if (!StringUtils.isEmpty(caption) && (!key.equals(zipcodeKey) || !caption.equals("不限"))) {
                ret.put(key, caption);
            }

            OptionNode secondaryOpt = findAltOption(optItem);
            if (secondaryOpt != null) {
                Set<String> values2 = getPickedForOption(secondaryOpt);
                if (values2 == null || values2.isEmpty()) {
                    altValues.add("不限");
                } else {
                    List<ItemSearchOptionDetail2> itemDetails2 =
                            getDetailsForOption(secondaryOpt);
                    for (Iterator<ItemSearchOptionDetail2> detailIter = itemDetails2.iterator(); detailIter.hasNext(); ) {
                        ItemSearchOptionDetail2 d = detailIter.next();
                        if (values2.contains(d.getValue())) {
                            altValues.add(d.getName());
                        }
                    }
                }
                if (!altValues.isEmpty()) {
                    String k2 = ((ItemSearchOption2) secondaryOpt.getOption()).getKeyName();
                    ret.put(k2, StringUtils.join(altValues, ","));
                }
            }
            logger.debug("ret--- : " + ret);
        }
        return ret;
    }

    /**
     * Drops every pick, then gives each key named as another group's parent its zero default; keys
     * without a "0" detail stay empty.
     */
    public void rebuildPickedFromParents() {
        pickedValues.clear();
        for (OptionNode optNode : getGroups()) {
            ItemSearchOption2 opt = (ItemSearchOption2) optNode.getOption();
            String k = opt.getParentOption();
            if (StringUtils.isEmpty(k)) {
                continue;
            }
            applyDefaultByKey(k);
        }
        notifyDataSetChanged();
    }

    public int indexOfFlat(String key) {
        return getFlatPosition(indexOfKey(key));
    }

    /**
     * First value of the option's key other than its alternate key.
     */
    public String getFirstPickedForOption(OptionNode opt) {
        ItemSearchOption2 o = (ItemSearchOption2) opt.getOption();
        return getFirstPicked(o.getKeyName());
    }

    /**
     * Removes picks only from direct child keys; grandchildren are not visited.
     */
    public void clearChildPicks(String k) {
        Set<String> childKeys = getChildKeys(k);
        for (String childKey : childKeys) {
            logger.debug(String.format("clear child picked: %s", childKey));
            clearPicked(childKey);
        }
    }

    /**
     * Visible groups only, -1 when absent.
     */
    public int indexOfKey(String sKey) {
        List<? extends OptionNode> items = getGroups();
        for (int gIdx = 0; gIdx < items.size(); gIdx++) {
            OptionNode optNode = items.get(gIdx);
            ItemSearchOption2 o = (ItemSearchOption2) optNode
                    .getOption();
            String key = o.getKeyName();
            if (key.equals(sKey)) {
                return gIdx;
            }

        }
        return -1;
    }

    /**
     * Returns a picked value other than the alternate key; null when the key is missing, empty or
     * holds only its alternate key. Example: price {"100,200", "a"} with alternate key "a" gives
     * "100,200".
     */
    public String getFirstPicked(String key) {
        Set<String> picked = pickedValues.get(key);
        if (picked == null || picked.isEmpty())
            return null;
        Iterator<String> valIter = picked.iterator();
        String recordedV = findAltPickedKey(key);
        if (recordedV == null) {
            return valIter.next();
        }
        Set<String> c1 = new HashSet<>(picked);
        c1.remove(recordedV);
        return c1.isEmpty() ? null : c1.iterator().next();
    }

    /**
     * For options with a "%" format detail, removes from the live pick set every value that is
     * neither a detail value nor an alternate key, i.e. the custom range. Example: {"1", "10,20"}
     * becomes {"1"}. The key stays even if its set becomes empty.
     */
    public void clearRemainingPicks(OptionNode parentOption) {
        List<OptionDetailGroup> detailGroups = parentOption.getItems();
        List<? extends ItemSearchOptionDetail2> allDetails = detailGroups.get(0).getItems();

        ItemSearchOptionDetail2 customItem = findCustomDetail(parentOption);
        if (customItem == null) {
            return;
        }
        List<ItemSearchOptionDetail2> details = new ArrayList<>(allDetails);
        details.remove(customItem);
        Set<String> picked2 = getPickedForOption(parentOption);
        if (picked2 == null) {
            return;
        }
        Set<String> remainPicked = new LinkedHashSet<>(picked2);
        Map<String, String> m = parseAltMap(parentOption);
        if (m != null) {
            remainPicked.removeAll(m.keySet());
        }

        for (ItemSearchOptionDetail2 detail : details) {
            Iterator<String> iter = remainPicked.iterator();
            while (iter.hasNext()) {
                String itemVal = iter.next();
                if (itemVal.equals(detail.getValue())) {
                    iter.remove();
                }
            }
        }
        if (!remainPicked.isEmpty()) {
            logger.debug(String.format("clear remainPicked: %s", remainPicked));
            picked2.removeAll(remainPicked);
        }
    }

    /**
     * True when any group has the "<footer/>" key, wherever it sits.
     */
    public boolean hasFooter() {
        for (OptionNode optItem : getGroups()) {
            if (((ItemSearchOption2) optItem.getOption())
                    .getKeyName().equals("<footer/>")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row title: the option's value, or the label of the picked alternate key.
     */
    public String getTitle(String k) {
        return getDisplayValue(k, true);
    }

    /**
     * Unfocuses focused fields and hides the keyboard, then empties each field. busy is set during
     * this so the fields' watcher cannot reset the grid.
     */
    public void clearEditTexts(List<EditText> editTextList, PanelResetter resetter) {
        if (resetter != null)
            resetter.setBusy(true);
        for (EditText edit : editTextList) {
            if (edit.isFocused()) {
                edit.clearFocus();
                InputMethodManager imm = ((InputMethodManager) edit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
            if (edit.length() > 0)
                edit.setText(null);
        }

        if (resetter != null)
            resetter.setBusy(false);
    }

    public boolean hasHeader() {
        for (OptionNode opt : getGroups()) {
            if (((ItemSearchOption2) opt.getOption())
                    .getKeyName().equals("<header/>")) {
                return true;
            }
        }
        return false;
    }

    /**
     * With parseAlternateKeys the label of the picked alternate key replaces the option's value;
     * otherwise the value is returned unchanged.
     */
    public String getDisplayValue(String k, boolean parseAlternateKeys) {
        ItemSearchOption2 opt = findOptionByKey(k);
        String txt = opt.getValue();
        if (parseAlternateKeys) {
            Map<String, String> altKeys = getAltMapByKey(k);
            if (altKeys != null) {
                String altKey = findAltPickedKey(k);
                if (altKey != null) {
                    txt = altKeys.get(altKey);
                }
            }
        }
        return txt;
    }

    public void clearPicksForOption(OptionNode gOpt) {
        ItemSearchOption2 o = (ItemSearchOption2) gOpt.getOption();
        String k = o.getKeyName();
        clearPicked(k);
    }

    /**
     * -1 means no limit, and any value above 50 is also treated as none. Example: 3 gives true, 99
     * gives false.
     */
    public boolean hasMaxSelect(OptionNode gOpt) {
        ItemSearchOption2 opt = (ItemSearchOption2) gOpt.getOption();
        int maxSelect = opt.getMaxSelect();

        return maxSelect != -1 && maxSelect <= 50;
    }

    /**
     * With an alternate key picked, only alternate-map keys are kept so the alternate choice
     * survives; otherwise the key is removed.
     */
    public void clearPicked(String k) {
        String gKey = findAltPickedKey(k);
        if (gKey != null) {
            pickedValues.get(k).retainAll(getAltMapByKey(k).keySet());
        } else {
            pickedValues.remove(k);
        }
    }

    /**
     * Clears every recorded area key, leaves area mode, gives feature an empty set and redraws
     * everything.
     */
    public void resetAllPicks() {
        for (String key : pendingByKey.keySet()) {
            clearKeyAndRefresh(key, pendingByKey.get(key));
        }
        boolean oldMode = this.areaMode;
        this.areaMode = false;
        if (oldMode) {
            pickedValues.put(featureKey, new LinkedHashSet<>());
        }

        pickedValues.put(featureKey, new LinkedHashSet<>());
        notifyDataSetChanged();
        mH.notifyDataChanged();
    }

    /**
     * Sets the key and clears child picks before carrying them over to the new value.
     */
    public void setPickedAndSync(String key, String v) {
        replacePickedWithChildren(key, v, true);
    }

    /**
     * Callbacks the adapter needs from its host: the area-search flag, change notices, the split
     * index (-1 for none), the history callback, the picked city, unit labels by key and the
     * loading counter set in refreshVisibleItems.
     */
    public interface SearchHost {
        boolean isAreaEnabled();

        void notifyDataChanged();

        int getSplitIndex();

        SearchHistoryView.SearchHistoryCallback getSearchCallback();

        void onCityPicked(String gKey);

        void onPicksChanged();

        Map<String, String> getAltLabels();

        AtomicInteger getLoadingCounter();
    }

    /**
     * View references filled by onCreateGroupViewHolder, buildAltRow and buildAltLabelRow; option
     * is set on each bind and read by the expand and collapse callbacks.
     */
    public class OptionHolder extends GroupViewHolder {
        public ViewGroup collapsedView;
        public TextView valueView;
        public View dividerView;
        public TextView titleView;
        public TextView clearView;
        public ImageView arrowView;
        public ViewGroup expandedView;
        public OptionNode option;
        public TextView summaryView;
        public ViewGroup overlay;
        public View overlayBackground;
        public TextView overlayText;
        public TextView altLabelView;

        public OptionHolder(View itemView) {
            super(itemView);
        }

        /**
         * When the node's expanded flag is set, the arrow and views animate and the flag is
         * cleared. Otherwise the collapsed layout is applied at once, with the arrow matrix set in
         * a posted runnable.
         */
        @Override
        public void onCollapse() {
            isCityAreaSearchable(option);
            dividerView.setVisibility(View.VISIBLE);
            if (isExpanded((option))) {
                rotateArrow(arrowView, false);
                fadeView(expandedView, false);
                fadeView(titleView, false);
                fadeView(collapsedView, true);
                fadeView(valueView, true);
                option.setExpanded(false);
            } else {
                arrowView.post(new Runnable() {

                    @Override
                    public void run() {
                        setArrowRotation(arrowView, false);
                    }
                });
                expandedView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                collapsedView.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
            }

        }

        /**
         * Mirror of onCollapse: the divider hides, the value and clear row show, the title and
         * summary label hide.
         */
        @Override
        public void onExpand() {
            logger.debug("expand callback: " + isExpanded((option)));
            dividerView.setVisibility(View.GONE);
            if (isExpanded((option))) {
                rotateArrow(arrowView, true);
                fadeView(expandedView, true);
                fadeView(titleView, true);
                fadeView(collapsedView, false);
                fadeView(valueView, false);
                option.setExpanded(false);
            } else {
                arrowView.post(new Runnable() {

                    @Override
                    public void run() {
                        setArrowRotation(arrowView, true);
                    }
                });

                expandedView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                collapsedView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Both branches start at 360 degrees and turn 180 more (to 540 when collapsing, 180 when
         * expanding). The matrix is set first to the target state; when the animation ends it is
         * set again from the group's actual expanded state.
         */
        public void rotateArrow(ImageView arrowView, boolean currExpanded) {
            final ImageView arrow1 = arrowView;
            int toDegrees = !currExpanded ? 540 : 180;

            RotateAnimation rotationAnim = new RotateAnimation(360, toDegrees, Animation
                    .RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotationAnim.setDuration(333L);
            rotationAnim.setFillAfter(true);
            rotationAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    arrow1.clearAnimation();
                    setArrowRotation(arrow1, SrchAdapter.this.isGroupExpandedAt(getAdapterPosition()));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            setArrowRotation(arrowView, !currExpanded);
            arrowView.setAnimation(rotationAnim);
        }

        /**
         * The view is made visible for the whole fade. At the end its visibility comes from the
         * group's actual expanded state: collapsedView and valueView show when expanded,
         * expandedView and titleView when collapsed.
         */
        public void fadeView(View view, boolean fadeOut) {
            float alphaFrom = 0f;
            float alphaTo = 1f;
            if (fadeOut) {
                alphaFrom = 1f;
                alphaTo = 0f;
            }
            final View view1 = view;
            Animation anim = new AlphaAnimation(alphaFrom, alphaTo);
            anim.setDuration(333L);
            anim.setFillAfter(true);
            view.setVisibility(View.VISIBLE);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    boolean isExpanded = SrchAdapter.this.isGroupExpandedAt(getAdapterPosition());
                    if (view1 == collapsedView || view1 == valueView) {
                        view1.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                    } else if (view1 == expandedView || view1 == titleView) {
                        view1.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
                    }
                    view1.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.setAnimation(anim);
        }

        /**
         * Rotates about the centre of the drawable's bounds: 0 degrees collapsed, 180 expanded;
         * width >> 1 is half the width.
         */
        public void setArrowRotation(ImageView arrowView, boolean currExpanded) {
            Matrix matrix = new Matrix();
            matrix.postRotate(!currExpanded ? 0 : 180,
                    arrowView.getDrawable().getBounds().width() >> 1,
                    arrowView.getDrawable().getBounds().height() >> 1);
            arrowView.setScaleType(ImageView.ScaleType.MATRIX);
            arrowView.setImageMatrix(matrix);
        }

        /**
         * A null flag counts as not expanded.
         */
        public boolean isExpanded(OptionNode opt) {
            Boolean b = opt.getExpanded();
            return b != null && b.booleanValue();
        }

    }

    /**
     * Footer holder; expand and collapse do nothing, as the footer has no child panel.
     */
    public class MoreHolder extends OptionHolder {
        public MoreHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onCollapse() {

        }

        @Override
        public void onExpand() {

        }
    }

    /**
     * Returning true consumes the tap without toggling the group. Filters are checked first; then,
     * in area search, taps on the city and zipcode rows (compared by flat position) are refused.
     */
    public class ItemSelector implements OnGroupClickListener {
        @Override
        public boolean onGroupClick(int gIdx) {
            for (filter.ItemFilter itemFilter : mainFilters) {
                if (!itemFilter.isSelectable(gIdx)) {
                    return true;
                }
            }
            if (mH == null) {
                return toggleGroup(gIdx);
            }
            // city and zipcode stay locked while the area search is on
            if (mH.isAreaEnabled() && (indexOfFlat(cityKey) == gIdx || indexOfFlat(zipcodeKey) == gIdx)) {
                return true;
            }
            return toggleGroup(gIdx);
        }
    }

    /**
     * Header holder for the search history; expand and collapse do nothing.
     */
    public class SearchHistoryHolder extends OptionHolder {
        public SearchHistoryView searchView;

        public SearchHistoryHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onCollapse() {

        }

        @Override
        public void onExpand() {

        }

    }

    public class ChildOptionHolder extends ChildViewHolder {
        public TextView titleView;
        public ViewGroup contentView;
        public View dividerView;

        public ChildOptionHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Ties an option to its checkbox or radio grid so that typing in a range field clears the
     * option's picks, collapses the history and unchecks the grid. busy makes resetContainer do
     * nothing while clearEditTexts empties the fields.
     */
    public class PanelResetter {
        public ViewGroup container;
        public OptionNode opt;
        public boolean busy;

        public PanelResetter(OptionNode opt, ViewGroup resetContainer) {
            container = resetContainer;
            this.opt = opt;
        }

        public void resetContainer() {
            if (busy)
                return;
            clearPicksForOption(opt);
            collapseSearch();
            if (container instanceof CheckGroupView) {
                CheckGroupView checkGroup = (CheckGroupView) container;
                checkGroup.clearChecked();
            } else if (container instanceof RadioFlowGroup) {
                RadioFlowGroup radioGroup = (RadioFlowGroup) container;
                radioGroup.clearCheck();
            }
        }

        public void setBusy(boolean resetting) {
            this.busy = resetting;
        }

    }
}
