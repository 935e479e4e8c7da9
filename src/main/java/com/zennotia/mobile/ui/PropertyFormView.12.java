package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;
import common.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kit.Logger;
import kit.LoggerFactory;
import validation.FieldValidator;
import validation.RequiredValidator;

public class PropertyFormView extends ScrollView {

    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);

    public Spinner popupSpinner;
    public Spinner ageSpinner;
    public FormEditText areaInput;
    public int textSize;
    public FormEditText areaInput2;
    public int textColor;
    public FormEditText buildingRatioInput;
    public int secondaryTextColor;
    public int marginPx;
    public FormEditText managementInput;
    public FormEditText ageInput;
    public int minHeightPx;
    public FormEditText entrustYearEdit;
    public LinearLayout garageLayout;
    public FormEditText basicSizeField;
    public FormEditText addressInput;
    public LinearLayout basicInfoLayout;
    public FormEditText floorInput;
    public FormEditText fieldA;
    public LinearLayout extraDetailLayout;
    public FormEditText bedroomInput;
    public SwitchCompat multiFloorSwitch;
    public SwitchCompat alleySwitch;
    public boolean areaTouched;
    public FormEditText bathInput;
    public FormEditText areaField;
    public Integer elevatorState;
    public FormEditText basementField;
    public Context context;
    public String objind;
    public Map<String, Object> attributes;
    public CheckBox balconyCheck;
    public HouseEditModel listing;
    public SwitchCompat communitySwitch;
    public CheckBox hasShedBox;
    public List<String> enabledKeys;
    public Spinner sectionSpinner;
    public CheckBox areaRatioCheck;
    public Spinner typeSpinner;
    public androidx.appcompat.app.a_2 dialog;
    public Spinner categorySpinner;
    public FormEditText extraInput;
    public Spinner directionSpinner;
    public FormEditText fieldB;
    public Spinner floorSpinner;
    public Spinner categorySpinner2;
    public FormEditText ageField;
    public FormEditText depthEdit;
    public Spinner chamberSpinner;
    public FormEditText chamberEdit;
    public FormEditText addressEdit;
    public final String keyA;
    public final boolean editable;
    public final String keyC;
    public final String keyD;
    public final String keyE;
    public final String keyF;
    public final String keyG;
    public final String keyH;
    public final String keyI;
    public final String keyJ;
    public int mode;

    public void setupUsecode(ViewGroup parent) {
        LinearLayout column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams typographyParams = ViewFactory.wrapParams();
        View header = createLabel("法定用途");
        header.setLayoutParams(typographyParams);
        column.addView(header);

        LinearLayout row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        column.addView(row);

        String savedUseCode = listing.getUsecodeProperty();
        AreaRepository.UsageOption[] legalUses = AreaRepository.getPropUseCodes().toArray(new AreaRepository.UsageOption[0]);
        createAdapter(legalUses);
        LinearLayout.LayoutParams wrapParams = ViewFactory.wrapParams();
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.UsageOption selected = (AreaRepository.UsageOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("property.usecode: %s", selected.getId()));
                // Interning makes == compare by value against the literal "other", because string
                // literals are always interned.
                int visibility = selected.getId().intern() == "other" ? View.VISIBLE : View.GONE;
                // fieldB is assigned only after the spinner is built, so it can still be null when
                // a selection arrives.
                View otherField = fieldB;
                if (otherField != null) {
                    otherField.setVisibility(visibility);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No-op
            }
        };
        Spinner spinner = createSpinner(legalUses, wrapParams, listener, 2);
        row.addView(spinner);
        categorySpinner2 = spinner;

        InputFilter[] filters = {
                new InputFilter.LengthFilter(50)
        };
        FieldValidator[] validators = {
                new RequiredValidator("輸入不能為空")
        };
        FormEditText customField = createRequiredFormEditText(null, "請填寫", filters, validators,
                ViewFactory.matchWrapParams(), Boolean.TRUE, null, 2);
        fieldB = customField;
        row.addView(customField);

        // With no saved code, the spinner keeps its default entry.
        if (savedUseCode != null) {
            int index = indexOfId(legalUses, savedUseCode);
            // The code treats index 0 as no match here. A non-empty saved code that is not in the
            // list is kept as custom text, and "other" is selected.
            if (index == 0 && !StringUtils.isEmpty(savedUseCode)) {
                index = indexOfId(legalUses, "other");
                customField.setText(savedUseCode);
            }
            // Returning skips setSelection, so the spinner stays at its first entry and the hidden
            // text field still holds the saved value.
            if (index == 0) {
                customField.setVisibility(View.GONE);
                customField.setText(savedUseCode);
                return;
            }
            spinner.setSelection(index);
        }
    }

    public void setupWhetherEvelator(ViewGroup parent) {
        if (!listing.isUsecodeInSet()) {
            return;
        }
        // -1 means nothing chosen. It stays -1 when the listing has no lift flag and the user
        // never picks. When the method returns early, elevatorState is not touched.
        elevatorState = -1;
        LinearLayout column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams typographyParams = ViewFactory.wrapParams();
        View header = createSectionLayout("電梯");
        header.setLayoutParams(typographyParams);
        column.addView(header);

        LinearLayout container = createRow();
        container.setPadding(0, 0, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container);

        LinearLayout row = createRow();
        row.setPadding(0, 0, 0, 0);
        container.addView(row);

        ViewFactory.wrapParams();
        // A null parent means layout params from the XML root are not applied, so they are set
        // explicitly on the next line.
        View inflated = LayoutInflater.from(context).inflate(R.layout.shared__elevator_checkbox_group, null);
        inflated.setLayoutParams(ViewFactory.matchWrapParams());
        row.addView(inflated);

        RadioGroup checkGroup = (RadioGroup) inflated.findViewById(R.id.groupElevatorSelector);
        Boolean existing = listing.getLiftsFlag();
        if (existing != null) {
            int checkedId;
            boolean isEnabled = existing;
            checkedId = isEnabled ? R.id.checkboxYes : R.id.checkboxNo;
            checkGroup.check(checkedId);
            elevatorState = isEnabled ? 1 : 0;
        }

        checkGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id leaves elevatorState unchanged.
                if (checkedId == R.id.checkboxNo) {
                    elevatorState = 0;
                } else if (checkedId == R.id.checkboxYes) {
                    elevatorState = 1;
                }
            }
        });
    }

    public void setupWhetherParkings(ViewGroup parent) {
        LinearLayout column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams typographyParams = ViewFactory.wrapParams();
        View header = createLabel("車位");
        header.setLayoutParams(typographyParams);
        column.addView(header);

        LinearLayout container = createRow();
        container.setPadding(0, 0, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container);

        LinearLayout row = createRow();
        row.setPadding(0, 0, 0, 0);
        container.addView(row);

        LinearLayout.LayoutParams fixedWidthParams = ViewFactory.wrapParams();
        TextView noLabel = ViewFactory.createTextView(context);
        noLabel.setLayoutParams(fixedWidthParams);
        noLabel.setText("無");
        row.addView(noLabel);

        SwitchCompat toggle = new SwitchCompat(context);
        int offColor = 0xFF28A99D;
        int onColor = 0xFF008175;
        int workColor = 0xFFB0BEC5;
        // A ColorStateList uses its first matching state set, so the disabled entry must come
        // before the checked entry. The empty set must come last as the default.
        int[][] trackStates = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] thumbColors = new int[]{offColor, onColor, workColor};
        int[][] thumbStates = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] trackColors = new int[]{0xFFCFFBF3, 0xFFA7D3CB, 0xFFA7D3CB};
        toggle.setThumbTintList(new ColorStateList(trackStates, thumbColors));
        toggle.setTrackTintList(new ColorStateList(thumbStates, trackColors));

        Integer hasParkingFlag = listing.getParkingsKind();
        boolean parentDriven = listing.isParkingUsecode() || listing.isRental();
        if (parentDriven) {
            toggle.setChecked(true);
            // Hiding the column leaves the switch's own visibility VISIBLE, so hasParking still
            // counts it as checked.
            column.setVisibility(View.GONE);
        } else {
            boolean inventoryInParking = hasParkingFlag != null;
            toggle.setChecked(inventoryInParking);
            if (inventoryInParking) {
                // The switch stays enabled only when neither size nor price is marked as including
                // parking. An empty flag counts as not including. When hasParkingFlag is null, the
                // enabled state is left as it is.
                inventoryInParking =
                    (StringUtils.isEmpty(listing.getIsSizeIncludingParkings()) || !listing.isSizeIncludingParkings())
                            && (StringUtils.isEmpty(listing.getIsPriceIncludingParkings()) || !listing.isPriceIncludingParkings());
                toggle.setEnabled(inventoryInParking);
            }
        }
        // The listener is added after the initial setChecked, so the starting state does not
        // change the three layouts. Those layouts must exist before the user toggles.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                extraDetailLayout.setVisibility(visibility);
                basicInfoLayout.setVisibility(visibility);
                garageLayout.setVisibility(visibility);
            }
        });
        row.addView(toggle);
        alleySwitch = toggle;

        TextView yesLabel = ViewFactory.createTextView(context);
        yesLabel.setLayoutParams(fixedWidthParams);
        yesLabel.setText("有");
        row.addView(yesLabel);
    }

    // Pads the title with full-width spaces up to the given length
    public final String getItemText(AreaRepository.BaseOption option, int minLength) {
        String text = option.getTit();
        int textLength = text.length();
        if (textLength >= minLength) {
            return text;
        }

        // Each missing character adds one full-width space. For example, a title of length 2 with
        // minLength 4 gets two spaces, giving length 4.
        int diff = minLength - textLength;
        for (int i = 0; i < diff; i++) {
            text = String.format("%s%s", text, "　");
        }
        return String.format("%s%s", text, "");
    }

    public boolean isKeyEnabled(String key) {
        return enabledKeys.contains(key);
    }

    /**
     * This is true only when every bit of flag is set in value. For example, 6 with flag 2 is true
     * and 6 with flag 3 is false. A flag of 0 is always true.
     */
    public boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * context must be an Activity, because the touch listener casts it.
     */
    public void init(Context context) {
        this.context = context;
        textSize = 16;
        textColor = Color.parseColor("#333333");
        secondaryTextColor = Color.parseColor("#999999");
        marginPx = dpToPx(8.0F);
        minHeightPx = dpToPx(48.0F);
        // Hide the soft keyboard when the form is touched while an EditText has focus
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Activity activity = (Activity) PropertyFormView.this.context;
                    View currentFocus = activity.getCurrentFocus();
                    if (currentFocus != null && currentFocus instanceof EditText) {
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
                // Returning false lets the ScrollView still handle the touch, so scrolling keeps
                // working.
                return false;
            }
        });
    }

    public final boolean hasParking() {
        boolean included = isParkingIncluded();
        View parkingSwitch = alleySwitch;
        // && binds tighter than ||, so this is true when the switch is visible and checked, or
        // parking is required and the use code is a parking one, or parking is included in size or
        // fee. alleySwitch is null until setupWhetherParkings has run.
        return parkingSwitch != null && parkingSwitch.getVisibility() == View.VISIBLE && alleySwitch.isChecked()
                || listing.isParkingRequired() && listing.isParkingUsecode() || included;
    }

    public final boolean isParkingIncluded() {
        return listing.isSizeIncludingParkings() || listing.isFeeIncludingParkings();
    }

    /**
     * When no condition is required this is always true. Otherwise both the primary and the
     * secondary condition must hold.
     */
    public final boolean isConditionSatisfied() {
        boolean required = listing.isConditionRequired();
        boolean secondary = listing.isSecondaryConditionMet();
        boolean primary = listing.isPrimaryConditionMet();
        if (required) {
            if (primary) {
                return secondary;
            }
            return false;
        }
        return true;
    }

    /**
     * toString returns the section name so adapters can show it directly. It can be null if set
     * that way.
     */
    public static class LandSection {
        private String lat;
        private String lng;
        private String section_name;

        public LandSection(String sectionName) {
            this.section_name = sectionName;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        public String getSection_name() {
            return section_name;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public void setSection_name(String section_name) {
            this.section_name = section_name;
        }

        @Override
        public String toString() {
            return getSection_name();
        }
    }

    public interface FormListener {
        void onSubmit(View view, Map<String, Object> values);

        void onAreaPicked(View view, String first, String second, String third);

        void onSectionPicked(View view, String first, String second, String third);

        void onCompleted(boolean success, String message);

        void onCancelled();

        void onItemPicked(View view, String first, String second);
    }

    /**
     * This adapter allows at most maxSelection checked items. checkBoxes maps each position string
     * to the last CheckBox bound to it.
     */
    public static class LimitedCheckAdapter extends RecyclerView.Adapter<LimitedCheckAdapter.CheckHolder> {

        public final Set<Integer> checkedPositions = new HashSet<>();
        public final int maxSelection = 3;
        public final Map<String, CheckBox> checkBoxes = new HashMap<>();
        public final List<AreaRepository.TypeCodeEntry> items;
        public final Context context;

        /**
         * The constructor does not cap the initial ids, so more than maxSelection positions can
         * start checked.
         */
        public LimitedCheckAdapter(List<AreaRepository.TypeCodeEntry> items, Context context,
                                   List<String> initIds) {
            this.items = items;
            this.context = context;
            for (int i = 0; i < items.size(); ++i) {
                if (initIds.contains(items.get(i).id)) {
                    checkedPositions.add(i);
                }
            }
        }

        public final void updateCheckState() {
            if (checkedPositions.size() >= maxSelection) {
                disableUnchecked();
                return;
            }
            enableAll();
        }

        public final void disableUnchecked() {
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                // Keys are decimal position strings, so parsing them gives back the adapter
                // positions held in checkedPositions.
                if (!checkedPositions.contains(Integer.valueOf(entry.getKey()))) {
                    entry.getValue().setEnabled(false);
                }
            }
        }

        public final void enableAll() {
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                entry.getValue().setEnabled(true);
            }
        }

        public List<String> getSelectedIds() {
            List<String> result = new ArrayList<>();
            // The order follows HashSet iteration, not the order of items.
            for (int idx : checkedPositions) {
                result.add(items.get(idx).id);
            }
            return result;
        }

        @Override
        public void onBindViewHolder(CheckHolder holder, final int position) {
            AreaRepository.BaseOption item = items.get(position);
            holder.checkBox.setText(item.tit);
            checkBoxes.put("" + position, holder.checkBox);
            // The listener is cleared before setChecked so that binding a recycled holder does not
            // fire the listener of the position it showed before and change checkedPositions.
            holder.checkBox.setOnCheckedChangeListener(null);

            boolean isChecked = checkedPositions.contains(position);
            boolean isMaxReached = checkedPositions.size() >= maxSelection;
            holder.checkBox.setChecked(isChecked);

            if (!isChecked && isMaxReached) {
                holder.checkBox.setEnabled(false);
            }

            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
                if (isChecked1) {
                    if (checkedPositions.size() < maxSelection) {
                        checkedPositions.add(position);
                    } else {
                        // Unchecking here re-enters this listener with false. Removing a position
                        // that is not in the set changes nothing.
                        buttonView.setChecked(false);
                    }
                } else {
                    // Set has no remove(int), so position is autoboxed and removed as an Integer
                    // value, not as an index.
                    checkedPositions.remove(position);
                }

                updateCheckState();
            });
        }

        @Override
        public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox checkBox = new CheckBox(context);
            return new CheckHolder(checkBox);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class CheckHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;

            public CheckHolder(View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView;
            }
        }
    }

    /**
     * This builds a radio group of land types, each with optional zone and category grids.
     * sections is keyed by item index as a string. "empty_urban" is the sentinel for no type
     * chosen.
     */
    public static class ZonePicker {
        public RadioGroup zoneGroup;
        public List<String> zoneIds;
        public List<String> categoryIds;
        public String selectedType = "empty_urban";
        public final Map<String, ZonePanel> sections = new HashMap<>();
        public final ViewGroup container;
        public final boolean showUrban;
        public final boolean showCategory;
        public final List<AreaRepository.LandInfo> items;
        public final PropertyFormView host;

        public ZonePicker(ViewGroup container, List<AreaRepository.LandInfo> items, boolean showCategory, boolean showUrban, PropertyFormView host) {
            this.container = container;
            this.showUrban = showUrban;
            this.showCategory = showCategory;
            this.items = items;
            this.host = host;
        }

        /**
         * A match can be either by title or by id. An empty selection never matches.
         */
        public static boolean matchesSelection(String selectedType, AreaRepository.LandInfo landInfo) {
            return !StringUtils.isEmpty(selectedType) && (selectedType.equals(landInfo.tit) || selectedType.equals(landInfo.id));
        }

        public final LinearLayout[] buildSectionLayouts(String label, String title) {
            LinearLayout column = host.createColumn();
            container.addView(column);

            LinearLayout.LayoutParams typographyParams = ViewFactory.wrapParams();
            LinearLayout header;
            // A label of five full-width spaces gets the section layout instead of a plain label.
            if ("　　　　　".equals(label)) {
                header = host.createSectionLayout(label);
            } else {
                header = host.createLabel(label);
            }
            header.setLayoutParams(typographyParams);
            column.addView(header);

            LinearLayout container = host.createRow();
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(ViewFactory.matchWrapParams());
            column.addView(container);

            return new LinearLayout[]{column, header, container};
        }

        public final void addZoneGrid(final ViewGroup containerLayout, ZoneAdapter adapter, final List<AreaRepository.LandZone> zones) {
            Context context = containerLayout.getContext();

            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutParams(ViewFactory.matchWrapParams());

            final int spanCount = 2;
            GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int pos) {
                    if (zones == null || zones.isEmpty()) {
                        return 0; // 防禦
                    }

                    AreaRepository.LandZone zone = zones.get(pos);
                    List<AreaRepository.LandZone> subZones = zone.subs;
                    // A zone with sub-zones takes the full row of two spans. Any other zone takes
                    // one span.
                    if (subZones != null && !subZones.isEmpty()) {
                        return spanCount;
                    }
                    return 1;
                }
            };
            layoutManager.setSpanSizeLookup(spanSizeLookup);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            containerLayout.addView(recyclerView);
        }

        /**
         * The index-0 panel is skipped. The method returns the keys of the first panel, in HashMap
         * order, whose second layout is not GONE, or null if there is none.
         */
        public List<String> getZoneIds() {
            for (String key : sections.keySet()) {
                ZonePanel p = sections.get(key);

                int position = Integer.valueOf(key);
                if (position == 0) {
                    continue;
                }

                if (p.secondLayout != null && p.secondLayout.getVisibility() != View.GONE) {
                    return p.secondAdapter.getSelectedKeys();
                }
            }

            return null;
        }

        public String getSelectedType() {
            return selectedType;
        }

        /**
         * Like getZoneIds, but it reads the first layout and the first adapter.
         */
        public List<String> getCategoryIds() {
            for (String key : sections.keySet()) {
                ZonePanel p = sections.get(key);

                int position = Integer.valueOf(key);
                if (position == 0) {
                    continue;
                }

                if (p.firstLayout.getVisibility() != View.GONE) {
                    return p.firstAdapter.getSelectedKeys();
                }
            }

            return null;
        }

        public final void buildRadioGroup() {
            Context context = container.getContext();

            LinearLayout[] secLayouts = buildSectionLayouts("使用分區", null);
            ViewGroup groupContainer = secLayouts[2];
            LinearLayout.LayoutParams params = ViewFactory.wrapParams();

            RadioGroup radioGroup = new RadioGroup(context);
            zoneGroup = radioGroup;
            radioGroup.setGravity(Gravity.CENTER_VERTICAL);
            radioGroup.setOrientation(LinearLayout.HORIZONTAL);
            radioGroup.setLayoutParams(params);
            groupContainer.addView(radioGroup);

            params = ViewFactory.wrapParams();
            LinearLayout.LayoutParams radioParams1 = ViewFactory.wrapParams();
            LinearLayout.LayoutParams radioParams2 = ViewFactory.wrapParams();
            LinearLayout.LayoutParams[] radioParams = new LinearLayout.LayoutParams[]{params, radioParams1, radioParams2};

            boolean shownAll = true;
            for (int i = 0; i < items.size(); ++i) {
                final AreaRepository.LandInfo landInfo = items.get(i);
                RadioButton radioButton = new RadioButton(context);
                if (i == 0) {
                    shownAll = showCategory && showUrban;
                    radioButton.setVisibility(shownAll ? View.VISIBLE : View.GONE);
                }

                // When the first item is hidden and the selection is still the "empty_urban"
                // sentinel, it falls back to the second item's id. This needs at least two items.
                // shownAll is set only at i == 0 and carries over to later items.
                if (!shownAll && "empty_urban".equals(selectedType)) {
                    selectedType = items.get(1).id;
                }

                // radioParams has three entries, one per button, so items is expected to hold at
                // most three land types.
                LinearLayout.LayoutParams _params = radioParams[i];
                _params.weight = 1;
                radioButton.setLayoutParams(_params);
                radioButton.setText(landInfo.tit);

                radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        selectedType = landInfo.id;
                        for (int index = 0; index < sections.size(); ++index) {
                            // Keys are "0" to "n-1", as put in the sections map below, so every
                            // index has a panel once the build has finished.
                            ZonePanel p = sections.get("" + index);
                            p.updateVisibility(landInfo.id);
                        }
                    }
                });
                radioGroup.addView(radioButton);

                if (matchesSelection(selectedType, landInfo)) {
                    // The click is delayed because the sections map is filled only after this
                    // loop; clicking at once would run the checked listener against an empty map,
                    // and no zone panel would get its visibility set.
                    new Handler(context.getMainLooper()).postDelayed(radioButton::performClick, 500);
                }
            }

            // These slots are reused for every item and overwritten at the start of each pass.
            final List<AreaRepository.LandZone>[] zones = new List[]{null, null};
            for (int i = 0; i < items.size(); ++i) {
                AreaRepository.LandInfo landInfo = items.get(i);

                zones[0] = landInfo.urbanLandZones;
                zones[1] = landInfo.urbanLandCategories;

                boolean hasZones = zones[0] != null && !zones[0].isEmpty();
                boolean hasCategories = zones[1] != null && !zones[1].isEmpty();

                ZoneAdapter zoneAdapter = null;
                ZoneAdapter categoryAdapter = null;
                // Slot 0 holds the zone section column and slot 1 the category section column. A
                // slot stays null when that list is empty.
                final LinearLayout[] firstLayouts = new LinearLayout[2];
                if (hasZones) {
                    secLayouts = buildSectionLayouts("　　　　　", "請至少勾選一項");
                    firstLayouts[0] = secLayouts[0];
                    zoneAdapter = new ZoneAdapter(landInfo, context, host, selectedType, zoneIds);
                    addZoneGrid(secLayouts[2], zoneAdapter, zones[0]);
                }
                if (hasCategories) {
                    secLayouts = buildSectionLayouts("使用地類別", "請至少勾選一項");
                    firstLayouts[1] = secLayouts[0];
                    categoryAdapter = new ZoneAdapter(landInfo, true, context, host, selectedType, categoryIds);
                    addZoneGrid(secLayouts[2], categoryAdapter, zones[1]);
                }

                sections.put("" + i, new ZonePanel(firstLayouts, landInfo, zoneAdapter, categoryAdapter));
            }
        }

        public void showSelectionError(final boolean isCategory) {
            // Posting defers the toast and the focus request until after the current pending work
            // on the view.
            host.post(() -> {
                host.showToastNear(zoneGroup,
                        String.format("%s，請至少勾選一項，最多可選三項", (isCategory ? "使用地類別" : "使用分區")));
                host.requestChildFocus(zoneGroup, zoneGroup);
            });
        }

        /**
         * An empty id becomes the sentinel. Each call to buildRadioGroup adds new views to the
         * container, so setup is meant to be called once per container.
         */
        public ZonePicker setup(String selectedId, List<String> zoneIds, List<String> categorieIds) {
            selectedType = StringUtils.isEmpty(selectedId) ? "empty_urban" : selectedId;
            this.zoneIds = HouseEditModel.toSuffixedZones(zoneIds);
            this.categoryIds = categorieIds;

            // For "urban", these three names are removed from the converted zone list, so that
            // list must be mutable.
            if ("urban".equals(selectedId)) {
                String[] defaults = new String[]{"住宅區", "商業區", "工業區"};
                for (String s : defaults) {
                    this.zoneIds.remove(s);
                }
            }
            buildRadioGroup();
            return this;
        }
    }

}
