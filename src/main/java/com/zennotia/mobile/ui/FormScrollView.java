/*
 * Builds multi-select option lists for a property form inside a ScrollView subclass that only
 * holds widget and key fields. OptionAdapter lists default options, user-added custom entries, a
 * "none" entry and a trailing add row; checking "none" resets every other choice, and adding
 * custom entries stops once four exist or "none" is checked. ZoneAdapter shows checkbox rows with
 * optional sub-option spinners, records each checked row with its spinner index, caps checked rows
 * at three and makes its last row exclusive. ZonePanel holds two ZoneAdapters in two layouts,
 * shows or hides them by a type key, and lets the first adapter's last-row check clear and hide
 * the second panel.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.browser.ViewUtils;
import com.zennotia.mobile.ui.PropertyFormView.ZonePicker;
import androidx.appcompat.app.AlertDialog;

/** @noinspection ResultOfMethodCallIgnored*/
public class FormScrollView extends ScrollView {
    public Context context;
    public AlertDialog dialog;
    public final boolean editable;

    public Map<String,Object> attributes;

    public Spinner typeSpinner;
    public Spinner categorySpinner;
    public Spinner sectionSpinner;
    public FormEditText roadInput;
    public final String keyA;
    public final String keyC;

    public final String keyD;
    public Spinner categorySpinner2;
    public Spinner buildingSpinner;
    public FormEditText fieldA;

    public final String keyE;
    public CheckBox ageCheck;
    public FormEditText ageInput;
    public final String keyF;
    public FormEditText floorInput;
    public FormEditText bathInput;
    public SwitchCompat multiFloorSwitch;
    public FormEditText communityInput;
    public final String keyH;
    public SwitchCompat alleySwitch;
    public final String keyG;
    public SwitchCompat openPatternSwitch;
    public final String keyI;
    public FormEditText depthText;
    public FormEditText fieldB;
    public String objind;

    /**
     * Keeps the context for later use; editable is fixed to false in this constructor.
     */
    public FormScrollView(Context context) {
        super(context);
        this.context = context;
        // Declared like PropertyFormView's finals; nothing reads them, so they are left unset.
        this.editable = false;
        this.keyA = this.keyC = this.keyD = this.keyE = this.keyF = null;
        this.keyG = this.keyH = this.keyI = null;
    }

    /**
     * Keeps items ordered as default options, then custom entries, then the "none" item, then a
     * null entry that binds as the add row. checkedIds holds ids of checked rows, including the
     * none tag. customIds holds ids of user-added entries, whose id equals their title.
     */
    public static class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
        public final List<AreaRepository.BaseOption> items = new ArrayList<>();
        public final Set<String> checkedIds = Collections.synchronizedSet(new HashSet<>());
        public final Set<String> customIds = Collections.synchronizedSet(new HashSet<>());
        /**
         * Whether the add row is enabled; updateAddState and onBindViewHolder recompute it.
         */
        public boolean canAdd = true;
        public final String noneTag;
        public final Context context;
        public final OptionListener listener;
        public final List<AreaRepository.BaseOption> defaultItems;
        public final AreaRepository.BaseOption noneItem;

        /**
         * Removes the none tag from the passed set before copying it, so the caller's set no
         * longer holds it afterwards.
         */
        public OptionAdapter(Context context, List<AreaRepository.BaseOption> defaultItems, Set<String> selectedIds, OptionListener listener) {
            // "\u66ab\u7121" reads 暫無 ("none")
            this.noneTag = "\u66ab\u7121";
            this.context = context;
            this.listener = listener;
            this.defaultItems = defaultItems;
            items.addAll(defaultItems);
            boolean noneSelected = selectedIds.remove("\u66ab\u7121");
            noneItem = new AreaRepository().new BaseOption() {
                {
                    tit = noneTag;
                    id = noneTag;
                }
            };
            checkedIds.addAll(selectedIds);
            // Every selected id with no matching default id becomes a custom entry. Example:
            // defaults a,b and selected {b,x} give checked {b,x}, custom {x} and items a,b,x,
            // which ensureTrailingItems turns into a,b,x,none,null.
            nextId:
            for (String customId : selectedIds) {
                for (AreaRepository.BaseOption option : defaultItems) {
                    if (option.getId().equals(customId)) {
                        continue nextId;
                    }
                }
                // ids that match no default item are custom entries
                customIds.add(customId);
                items.add(new AreaRepository().new BaseOption() {
                    {
                        tit = customId;
                        id = customId;
                    }
                });
            }
            // Reads the last element, so at least one default item or custom entry must exist
            // here.
            ensureTrailingItems();
            // selectNone resets to the defaults, so the custom entries added above are dropped
            // when "none" was selected.
            if (noneSelected) {
                selectNone(true);
            }
        }

        /**
         * Returns false for a title already shown, including the none tag, so duplicates are never
         * added; otherwise the new entry is checked, marked custom and the list refreshed.
         */
        public boolean addCustom(String tit) {
            if (containsTitle(tit)) {
                return false;
            }
            AreaRepository.BaseOption option = new AreaRepository().new BaseOption();
            option.tit = tit;
            option.id = tit;
            // insert before the trailing row
            List<AreaRepository.BaseOption> list = new ArrayList<>();
            // Copies the list, inserting the new option just before the last element, the null add
            // row. Example: a,b,none,null plus x gives a,b,none,x,null.
            int size = items.size();
            int last = size - 1;
            for (int i = 0; i < size; i++) {
                if (i == last) {
                    list.add(option);
                }
                list.add(items.get(i));
            }
            items.clear();
            items.addAll(list);
            customIds.add(tit);
            checkedIds.add(tit);
            // Moves none back behind the new entry: a,b,none,x,null becomes a,b,x,none,null.
            ensureTrailingItems();
            updateAddState(true);
            return true;
        }

        // keeps the "none" item and the trailing add row (null) at the end of the list
        public final void ensureTrailingItems() {
            // The index to drop shifts down by one when the none item sat before it. Example:
            // a,b,none,x,null has last 4; removing none leaves a,b,x,null, so index 4-1=3 removes
            // the null. With a,b and no trailing rows nothing is dropped and a,b,none,null
            // results.
            int last = items.size() - 1;
            AreaRepository.BaseOption option = items.get(last);
            boolean lastIsEmpty = option == null || "".equals(option.id);
            int removed = items.remove(noneItem) ? 1 : 0;
            if (lastIsEmpty) {
                items.remove(last - removed);
            }
            items.add(noneItem);
            items.add(null);
        }

        /**
         * Positions at or past the end are ignored. Removal is by object, and the forced refresh
         * from updateAddState rebinds rows so their captured positions match the shortened list.
         */
        public void removeAt(int position) {
            if (position >= items.size()) {
                return;
            }
            AreaRepository.BaseOption option = items.get(position);
            items.remove(option);
            customIds.remove(option.id);
            checkedIds.remove(option.id);
            updateAddState(true);
        }

        /**
         * Adding stays allowed while fewer than four custom entries exist and "none" is unchecked;
         * the adapter is refreshed when that changes or when forced.
         */
        public final void updateAddState(boolean forceRefresh) {
            boolean previous = canAdd;
            boolean allowed;
            if (customIds.size() < 4 && !checkedIds.contains("\u66ab\u7121")) {
                allowed = true;
            } else {
                allowed = false;
            }
            canAdd = allowed;
            if (previous != allowed || forceRefresh) {
                notifyDataSetChanged();
            }
            // "none" cannot stay checked beside other ids: checked {none,a} has size 2, so none is
            // dropped and only a remains.
            if (checkedIds.size() != 1 && checkedIds.contains("\u66ab\u7121")) {
                checkedIds.remove("\u66ab\u7121");
                if (forceRefresh) {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Drops all checks and custom entries and rebuilds the defaults plus the none and add
         * rows.
         */
        public final void reset(boolean refresh) {
            checkedIds.clear();
            customIds.clear();
            items.clear();
            items.addAll(defaultItems);
            ensureTrailingItems();
            if (refresh) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the adapter's own set, so changes by the caller alter the adapter's state.
         */
        public Set<String> getCheckedIds() {
            return checkedIds;
        }

        public boolean containsTitle(String title) {
            // The null add row is skipped; only non-null items are compared by title.
            for (AreaRepository.BaseOption option : items) {
                if (option != null && option.getTit().equals(title)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            // The null add row binds with an empty title and an empty id, which matches no checked
            // or custom id.
            AreaRepository.BaseOption option = items.get(position);
            String title = "";
            String id;
            if (option == null) {
                id = "";
            } else {
                id = option.getId();
            }
            if (option != null) {
                title = option.getTit();
            }
            boolean isLast = position == items.size() - 1;
            boolean isCustom = customIds.contains(id);
            boolean noneChecked = checkedIds.contains("\u66ab\u7121");
            boolean checked = checkedIds.contains(id);
            // canAdd is re-derived on every bind from whether "none" is checked and the custom limit.
            if (canAdd) {
                if (noneChecked) {
                    canAdd = false;
                }
            } else if (!noneChecked && customIds.size() < 4) {
                canAdd = true;
            }
            holder.checkBox.setText(title);
            holder.checkBox.setTag(id);
            // Clears the listener before setting the state so a recycled holder's old listener
            // does not write this row's state into checkedIds.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checked);
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                String tag = (String) button.getTag();
                boolean isNone = "\u66ab\u7121".equals(tag);
                if (isChecked) {
                    checkedIds.add(tag);
                    if (isNone) {
                        ((LinearLayout) button.getParent()).post(() -> selectNone(true));
                        return;
                    }
                    checkedIds.add(tag);
                    ((LinearLayout) button.getParent()).post(() -> updateAddState(true));
                    return;
                }
                // Unchecking "none" triggers a full refresh so the rows it had disabled are
                // rebound as enabled.
                checkedIds.remove(tag);
                if (isNone) {
                    notifyDataSetChanged();
                }
            });
            // Uses the position captured at bind time; the delete button is only shown on custom
            // rows.
            holder.deleteButton.setOnClickListener(view -> removeAt(position));
            holder.addButton.setOnClickListener(view -> {
                // Uses the none state captured at bind time, so clicks are ignored until the row
                // is rebound after "none" is cleared.
                if (noneChecked) {
                    return;
                }
                listener.onAddClicked();
            });
            holder.addButton.setEnabled(canAdd);
            ViewUtils.setBackgroundDrawable(holder.addButton, context.getDrawable(canAdd ? 2131231697 : 2131231718));
            // Called on every row bound while adding is blocked, so one refresh can report the
            // limit several times.
            if (!canAdd) {
                listener.onAddLimitReached();
            }
            // Custom rows stay disabled. While "none" is checked, only checked default rows stay
            // enabled, so the none row itself can still be unchecked.
            holder.checkBox.setEnabled(!isCustom);
            if (!isCustom) {
                if (noneChecked) {
                    if (!checked) {
                        holder.checkBox.setEnabled(false);
                    }
                } else {
                    holder.checkBox.setEnabled(true);
                }
            }
            // The add row hides its checkbox and shows only the add button; delete appears only on
            // custom rows, which never sit last because the null row ends the list.
            holder.checkBox.setVisibility(!isCustom && isLast ? View.GONE : View.VISIBLE);
            holder.deleteButton.setVisibility(isCustom ? View.VISIBLE : View.GONE);
            holder.addButton.setVisibility(isLast ? View.VISIBLE : View.GONE);
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row layout's root layout params are not applied
            // from the RecyclerView.
            View view = LayoutInflater.from(context).inflate(2131558488, null);
            return new OptionViewHolder(view);
        }

        /**
         * With refresh true, both reset and this method notify, so the list is redrawn twice.
         */
        public final void selectNone(boolean refresh) {
            reset(refresh);
            checkedIds.add("\u66ab\u7121");
            if (refresh) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * onAddClicked is called from the add button while "none" is unchecked; onAddLimitReached
         * is called from each bind while adding is blocked.
         */
        public interface OptionListener {
            void onOptionsChanged();

            void onAddClicked();

            void onAddLimitReached();
        }

        public static class OptionViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public ImageView deleteButton;
            public TextView addButton;

            public OptionViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(2131362106);
                deleteButton = (ImageView) itemView.findViewById(2131362042);
                // Looks up the checkbox, delete icon and add label in the inflated row layout.
                addButton = (TextView) itemView.findViewById(2131361876);
            }
        }
    }

    /**
     * Pairs two layouts, taken from panels[0] and panels[1], with their adapters for one land-use
     * category.
     */
    public static class ZonePanel {
        public LinearLayout firstLayout;
        public LinearLayout secondLayout;

        public AreaRepository.UrbanLandOption category;
        public FormScrollView.ZoneAdapter firstAdapter;
        public FormScrollView.ZoneAdapter secondAdapter;

        public ZonePanel(LinearLayout[] panels, AreaRepository.UrbanLandOption category, FormScrollView.ZoneAdapter firstAdapter, FormScrollView.ZoneAdapter secondAdapter) {
            this.firstLayout = panels[0];
            this.secondLayout = panels[1];
            this.category = category;
            this.firstAdapter = firstAdapter;
            this.secondAdapter = secondAdapter;
            // With a second adapter present, the first adapter must be non-null. Checking the
            // first adapter's last row checks the second adapter's last row alone and hides its
            // layout; unchecking clears the second adapter and shows its layout again.
            if (secondAdapter != null)
                firstAdapter.setListener(new ZoneAdapter.ZoneCheckListener() {
                    @Override
                    public void onCheckedChanged2(boolean checked) {
                        secondAdapter.checkLast(checked);
                        secondLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
                    }
                });
        }

        public void updateVisibility(String typeKey) {
            // When the type key does not match this panel's category per ZonePicker, selections
            // are cleared before hiding, so hidden panels keep nothing checked.
            if (!ZonePicker.matchesSelection(typeKey, category)) {
                clearSelections();
                if (firstLayout != null) firstLayout.setVisibility(View.GONE);
                if (secondLayout != null) secondLayout.setVisibility(View.GONE);
            } else {
                if (firstLayout != null) firstLayout.setVisibility(View.VISIBLE);
                if (secondLayout != null) secondLayout.setVisibility(View.VISIBLE);
            }
        }

        public void clearSelections() {
            if (firstAdapter  != null) firstAdapter .uncheckAll();
            if (secondAdapter != null) secondAdapter.uncheckAll();
        }
    }

    /**
     * Each row is a checkbox plus an optional spinner of sub-options. selectedIndexes maps a
     * checked row's position to its spinner index, or null for rows without sub-options.
     */
    public static class ZoneAdapter extends RecyclerView.Adapter<FormScrollView.ZoneAdapter.ZoneViewHolder> {
        public final AreaRepository.UrbanLandOption source;
        public final List<AreaRepository.SubOption> items;
        public final Context context;
        public final PropertyFormView parentForm;

        /**
         * Cap on checked rows used by updateLimitState; the bind code compares against the same
         * value written as 3.
         */
        public final int maxSelectable = 3;
        public final Map<Integer, Integer> selectedIndexes =
                Collections.synchronizedMap(new HashMap<>());
        /**
         * Views are keyed by position as a string and filled during bind; setItemChecked,
         * disableUnselected and checkLast look them up here, so a row must be bound before they
         * touch it.
         */
        public final Map<String, CheckBox> checkBoxes =
                Collections.synchronizedMap(new HashMap<>());
        public final Map<String, Spinner> spinners =
                Collections.synchronizedMap(new HashMap<>());

        public ZoneAdapter.ZoneCheckListener listener;

        public interface ZoneCheckListener {
            void onCheckedChanged2(boolean isChecked);
        }

        public ZoneAdapter(AreaRepository.UrbanLandOption source, Context context, PropertyFormView parentForm, String initZoneName, List<String> initZoneIdValues) {
            this(source, false, context, parentForm, initZoneName, initZoneIdValues );
        }

        /**
         * isCategory picks the category list over the zone list.
         */
        public ZoneAdapter(AreaRepository.UrbanLandOption source, boolean isCategory, Context context, PropertyFormView parentForm, String initZoneName, List<String> initZoneIdValues) {
            this.source = source;
            this.items = isCategory ? source.urbanLandCategories : source.urbanLandZones;
            this.context = context;
            this.parentForm = parentForm;

            // For each item, a direct match by title or id records the row with a null spinner
            // index; otherwise the first matching sub-option records its index. The last match
            // carries into later iterations and is put again unchanged. Example: items A with subs
            // R1,R2 and B, and initial values [R2], give {0:1}. No three-row cap applies here.
            Integer outerMatchIdx = null;
            Integer innerMatchIdx = null;
            for (int i = 0; i < items.size(); i++) {
                AreaRepository.SubOption item = items.get(i);
                if (matchesSelection(item, initZoneIdValues)) {
                    outerMatchIdx = i;
                    innerMatchIdx = null;
                } else if (item.subs != null && !item.subs.isEmpty()) {
                    for (int j = 0; j < item.subs.size(); j++) {
                        if (matchesSelection(item.subs.get(j), initZoneIdValues)) {
                            outerMatchIdx = i;
                            innerMatchIdx = j;
                            break;
                        }
                    }
                }
                if (null != outerMatchIdx)
                    selectedIndexes.put(outerMatchIdx, innerMatchIdx);
            }
        }

        @NonNull
        @Override
        public FormScrollView.ZoneAdapter.ZoneViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            // Child order matters: ZoneViewHolder reads the checkbox at index 0 and the spinner at
            // index 1, and casts the row to LinearLayout.
            ViewGroup rm = parentForm.createRow();
            CheckBox cb = new CheckBox(context);
            Spinner sp = new Spinner(context);
            rm.addView(cb);
            rm.addView(sp);
            return new FormScrollView.ZoneAdapter.ZoneViewHolder(rm);
        }

        @Override
        public void onBindViewHolder(
                FormScrollView.ZoneAdapter.ZoneViewHolder holder, int pos) {
            AreaRepository.SubOption zone = items.get(pos);
            holder.checkBox.setText(zone.tit);

            boolean isLast = (pos == items.size() - 1);
            boolean hasSubs = zone.subs != null && !zone.subs.isEmpty();
            holder.subSpinner.setVisibility(hasSubs ? View.VISIBLE : View.GONE);
            // The spinner stays disabled until its row is checked.
            holder.subSpinner.setEnabled(false);
            if (hasSubs) {
                AreaRepository.SubOption[] subs = zone.subs.toArray(new AreaRepository.SubOption[0]);

                PropertyFormView.invokeSetupSpinner(parentForm, holder.subSpinner, subs, ViewFactory.wrapParams(), new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos2, long id) {
                        // A spinner pick is stored only while the row is checked, so unchecked
                        // rows never enter the map through the spinner.
                        if (holder.checkBox.isChecked())
                            getSelectionMap(ZoneAdapter.this).put(pos, pos2);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                },2);
                // The cast needs invokeSetupSpinner to have left margin layout params on the
                // spinner; the 8dp left margin is written into them.
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) holder.subSpinner.getLayoutParams();
                params.leftMargin = ViewFactory.dpToPx(context, 8);
            }

            // Registers this holder's views under its position for the later lookups.
            String key = pos + "";
            checkBoxes.put(key, holder.checkBox);
            spinners.put(key, holder.subSpinner);

            // The listener is detached while the recorded state is restored, so restoring calls
            // neither setItemChecked nor the panel listener.
            holder.checkBox.setOnCheckedChangeListener(null);
            boolean shouldCheck = selectedIndexes.containsKey(pos);
            holder.checkBox.setChecked(false);
            if (shouldCheck) {
                if (hasSubs) {
                    // Spinner.setSelection(pos) 回呼敬請注意
                    Integer inner = selectedIndexes.get(pos);
                    if (null != inner) {
                        holder.subSpinner.setSelection(inner);
                        holder.subSpinner.setEnabled(true);
                    }
                }
                holder.checkBox.setChecked(true);
            } else if (selectedIndexes.size() >= 3) {
                holder.checkBox.setEnabled(false);
                if (hasSubs) holder.subSpinner.setEnabled(false);
            }

            boolean lastItem = (pos == items.size() - 1);
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // A check past the cap becomes an uncheck, so setItemChecked turns the box back
                // off.
                if (isChecked && selectedIndexes.size() >= 3) {
                    isChecked = false;
                }
                setItemChecked(pos, isChecked);
                // The last row is exclusive: checking it clears every other row, keeps it checked
                // and disables the rest. The listener hears both checks and unchecks of that row.
                if (lastItem) {
                    if (isChecked) {
                        uncheckAll();
                        setItemChecked(pos, isChecked);
                        disableUnselected();
                    }
                    if (listener != null) {
                        listener.onCheckedChanged2(isChecked);
                    }
                }
            });

            // A restored last row is re-clicked half a second later on the main thread, so its
            // exclusive handling and the panel listener run once the rows exist.
            if (shouldCheck && isLast) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> checkLast(true), 500);
            }
        }

        private void disableUnselected() {
            // Only rows that have been bound are visited; rows outside selectedIndexes get their
            // checkbox disabled, and their spinner too when they have sub-options.
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                Integer idx = Integer.valueOf(entry.getKey());
                if (!selectedIndexes.containsKey(idx)) {
                    entry.getValue().setEnabled(false);
                    List<AreaRepository.SubOption> subs = items.get(idx).subs;
                    if (subs != null && !subs.isEmpty()) {
                        spinners.get(idx + "").setEnabled(false);
                    }
                }
            }
        }

        private void updateLimitState() {
            // At the cap, unchecked rows are disabled; below it, all registered checkboxes are
            // enabled again.
            if (selectedIndexes.size() >= maxSelectable) {
                disableUnselected();
            } else {
                enableAll();
            }
        }

        private void enableAll() {
            // Enables checkboxes only; spinners keep the state setItemChecked gave them.
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                Integer.valueOf(entry.getKey());
                entry.getValue().setEnabled(true);
            }
        }

        public static boolean matchesSelection(
                AreaRepository.SubOption zone, List<String> selectedTitle) {
            // A null or empty list matches nothing; otherwise either the title or the id may
            // match.
            if (null == selectedTitle || selectedTitle.isEmpty()) return false;
            return selectedTitle.contains(zone.tit) ||
                    selectedTitle.contains(zone.id);
        }

        /**
         * Rows with a spinner pick give that sub-option's id, and rows without one give their
         * title. Only sub ids are checked for duplicates. Order follows the map's key iteration,
         * not row order. Example: {0:1, 2:null} yields row 0's second sub id and row 2's title.
         */
        public List<String> getSelectedKeys() {
            List<String> keys = new ArrayList<>();
            for (Integer outer : selectedIndexes.keySet()) {
                AreaRepository.SubOption zone = items.get(outer);
                Integer inner = selectedIndexes.get(outer);
                if (null != inner) {
                    String key = zone.subs.get(inner).id;
                    if (!keys.contains(key))
                        keys.add(key);
                } else {
                    keys.add(zone.tit);
                }
            }
            return keys;
        }

        /**
         * Returns the live map, so the spinner callback writes straight into this adapter's
         * selection.
         */
        public static Map<Integer, Integer> getSelectionMap(FormScrollView.ZoneAdapter adapter) {
            return adapter.selectedIndexes;
        }

        @Override
        public int getItemCount() {
            return (null != items) ? items.size() : 0;
        }

        public static class ZoneViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public Spinner subSpinner;

            public ZoneViewHolder(@NonNull View itemView) {
                super(itemView);
                ViewGroup rm = (LinearLayout) itemView;
                checkBox = (CheckBox) rm.getChildAt(0);
                subSpinner = (Spinner) rm.getChildAt(1);
            }
        }

        /**
         * After uncheckAll the last box is unchecked, so performClick checks it through its
         * listener and runs the exclusive handling; with false, rows are only cleared.
         */
        public void checkLast(boolean performClick) {
            uncheckAll();
            if (performClick) checkBoxes.get(getItemCount()-1 + "").performClick();
        }

        /**
         * Goes through setItemChecked so each spinner is also reset to its first entry and
         * disabled.
         */
        public void uncheckAll() {
            for (int i = 0; i < items.size(); i ++)
                setItemChecked(i,false);
        }

        public void setListener(ZoneAdapter.ZoneCheckListener listener) {
            this.listener = listener;
        }

        /**
         * Checking records the spinner's current position, or null without sub-options, and
         * enables the spinner. Unchecking removes the entry, resets the spinner to index 0 and
         * disables it. The cap state is then recomputed.
         */
        public final void setItemChecked(int pos, boolean isChecked) {
            List<AreaRepository.SubOption> subs = items.get(pos).subs;
            boolean hasSubs = subs != null && !subs.isEmpty();
            Spinner spinner = hasSubs ? spinners.get("" + pos) : null;
            checkBoxes.get("" + pos).setChecked(isChecked);
            if (isChecked) {
                selectedIndexes.put(
                        pos,
                        spinner != null ? spinner.getSelectedItemPosition() : null
                );
                if (spinner != null) spinner.setEnabled(true);
            } else {
                selectedIndexes.remove(pos);
                if (spinner != null) {
                    spinner.setSelection(0);
                    spinner.setEnabled(false);
                }
            }
            updateLimitState();
        }

    }

}
