package com.zennotia.mobile.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kit.Logger;
import kit.LoggerFactory;
import strings.StringUtils;
import validator.FieldValidator;
import validator.PresenceValidator;
import validator.RegexValidator;
import validator.RequiredValidator;
import validator.ValidatorChain;

/**
 * Scrolling form that builds the listing's edit sections from listing. Each setup method appends a
 * column to the given parent and keeps its inputs in public fields so they can be read back later.
 */
public class PropertyFormView
        extends ScrollView
{
    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);
    public final String key;
    public Context context;
    public final boolean editable;
    public HouseEditModel listing;
    public int marginPx;
    public int minWidthPx;

    public FormEditText hnameEdit;
    public SwitchCompat multiFloorSwitch;
    public FormEditText depthText;
    public FormEditText floorEdit;
    public FormEditText ageInput;
    public FormEditText baseField;
    public FormEditText areaField;
    public SwitchCompat openPatternSwitch;
    public FormEditText areaInput;
    public FormEditText addressEdit;
    public FormEditText immigrateDateEdit;
    public Spinner landlordSpinner;
    public Spinner identitySpinner;
    public FormEditText balconyEdit;
    public FormEditText floorInput;
    public FormEditText depositAmountInput;

    public List<CheckBox> balconyCheckBoxes;
    public List<CheckBox> identityBoxes;
    public List<String> cityNames;
    public List<String> commNames;

    public androidx.appcompat.app.a_2 dialog2;

    public SwitchCompat communitySwitch;
    public Spinner typeSpinner;
    public Spinner chamberSpinner;
    public Spinner categorySpinner;
    public View immigrateDateRow;
    public Spinner districtSpinner;
    public Spinner directionSpinner;
    public Spinner balconySpinner;

    /**
     * Builds the floor block: a single/multi-floor switch, a start floor, an end floor shown only
     * for multi-floor, the total floors, and a hint row. All of them go inside row3, stacked
     * vertically.
     */
    public void setupFloors(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        // The label changes with the listing kind: isSale() picks the sale character, otherwise
        // the rent character is used.
        View label = createLabel(String.format(
                "出%s樓層/總樓層", listing.isSale()? "售": "租"));
        label.setLayoutParams(labelLp);
        column.addView(label);

        LinearLayout row3 = createRow();
        row3.setPadding(0, 0, 0, 0);
        column.addView(row3);
        row3.setOrientation(LinearLayout.VERTICAL);

        LinearLayout row4 = createRow();
        row4.setPadding(0, 0, 0, 0);
        row3.addView(row4);

        String floors = listing.getFloors();
        String floorsMax = listing.getFloorsMax();
        Integer surfloors = listing.getSurfloors();

        // A missing, empty or "0" maximum floor means a single floor. intern() makes the == check
        // compare content, because the literal "0" is interned, so "0" built at run time still
        // matches.
        boolean isSingleFloor = floorsMax == null || floorsMax.isEmpty()
                || floorsMax.intern() == "0";
        LinearLayout.LayoutParams rpSwitch = ViewFactory.wrapParams();
        rpSwitch.setMargins(0, 0, this.marginPx, 0);
        TextView tvC = ViewFactory.createTextView(context);
        FormEditText etC = createEditText();
        tvC.setVisibility(isSingleFloor? View.VISIBLE: View.GONE);
        etC.setVisibility(isSingleFloor? View.VISIBLE: View.GONE);

        TextView s01 = ViewFactory.createTextView(context);
        s01.setText("單層");
        row4.addView(s01);
        SwitchCompat sFloors = new SwitchCompat(context);
        // Checked means multi-floor, so the switch starts opposite to isSingleFloor. Toggling it
        // shows or hides the "~" and the end-floor field together.
        sFloors.setChecked(! isSingleFloor);
        sFloors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                tvC.setVisibility(isChecked? View.VISIBLE: View.GONE);
                etC.setVisibility(isChecked? View.VISIBLE: View.GONE);
            }
        });
        row4.addView(sFloors);

        this.multiFloorSwitch = sFloors;

        TextView s02 = ViewFactory.createTextView(context);
        s02.setText("多層");
        row4.addView(s02);

        LinearLayout.LayoutParams separatorLayoutParams = ViewFactory.wrapParams();
        separatorLayoutParams.setMargins(0, 0, this.marginPx, 0);

        LinearLayout row5 = createRow();
        row5.setPadding(0, 0, 0, 0);
        row3.addView(row5);

        // Three characters fit a sign and two digits, or three digits, such as "-12", "+1" or
        // "120".
        InputFilter[] inputFilter = new InputFilter[]
                {
                        new InputFilter.LengthFilter(3)
                };
        // The start floor accepts a "+" or "-" sign, or no sign, followed by digits that do not
        // start with 0. It also has a bare "0" alternative, which the hint row describes as the
        // whole building.
        FieldValidator[] validators = new FieldValidator[]
                {
                        new RequiredValidator("輸入不能為空"),
                        new RegexValidator("請輸入樓層",
                                "^(?:\\+(?:(?!0)\\d+))|(?:\\-(?:(?!0)\\d+))|(?:(?!0)\\d+)|0$")
                };

        // 樓層 (first floor of the range when multi-floor)
        FormEditText etA = createFormEditText(floors,
                "樓層", inputFilter, new FieldValidator[]{new ValidatorChain(validators)},
                separatorLayoutParams, true, 6, 2);
        this.ageInput = etA;
        // Plain text input rather than number input, so the "+" and "-" prefixes can be typed.
        etA.setInputType(InputType.TYPE_CLASS_TEXT);

        row5.addView(etA);

        tvC.setLayoutParams(separatorLayoutParams);
        // This call and the one for etC below set the final visibility: the "~" and end field are
        // shown only in multi-floor mode, matching the switch's checked state.
        tvC.setVisibility(isSingleFloor? View.GONE: View.VISIBLE);
        tvC.setText("~");
        ViewFactory.setBackgroundByIndex(tvC, 3);
        row5.addView(tvC);

        // 樓層 (last floor of the range when multi-floor)
        this.floorEdit = etC;
        InputFilter [] inputFilters;
        inputFilters = new InputFilter[]
                {
                        new InputFilter.LengthFilter(3)
                };
        // The end floor takes the same signed forms as the start floor but has no "0" alternative,
        // so the whole-building value is accepted only in the start field.
        validators = new FieldValidator[]
                {
                        new RequiredValidator("輸入不能為空"),
                        new RegexValidator("請輸入樓層",
                                "^(?:\\+(?:(?!0)\\d+))|(?:\\-(?:(?!0)\\d+))|(?:(?!0)\\d+)$")
                };
        configureInput(etC,
                floorsMax, "樓層", inputFilters,
                new FieldValidator[]{new ValidatorChain(validators)},
                separatorLayoutParams,
                true, 6, 2);
        etC.setVisibility(isSingleFloor? View.GONE: View.VISIBLE);
        etC.setInputType(InputType.TYPE_CLASS_TEXT);
        row5.addView(etC);

        TextView te = ViewFactory.createTextView(context);
        te.setLayoutParams(separatorLayoutParams);
        te.setText("樓");
        ViewFactory.setBackgroundByIndex(te, 3);
        row5.addView(te);

        // 總樓層
        LinearLayout row6 = createRow();
        row6.setPadding(0, 0, 0, 0);
        row3.addView(row6);

        // A null total floor count leaves the field empty instead of showing "null".
        String depth = surfloors != null? String.valueOf(surfloors): null;

        inputFilters = new InputFilter[]
                {
                        new InputFilter.LengthFilter(3)
                };
        validators = new FieldValidator[]
                {
                        new RequiredValidator("輸入不能為空"),
                        new PresenceValidator("請輸入總樓層")
                };
        FormEditText etD = createFormEditText(depth,
                "總樓層", inputFilters, new FieldValidator[]{new ValidatorChain(validators)},
                separatorLayoutParams,
                true, 6, 2);
        this.depthText = etD;
        // The total is always a plain count, so the numeric keyboard is enough here.
        etD.setInputType(InputType.TYPE_CLASS_NUMBER);
        row6.addView(etD);

        TextView tD = ViewFactory.createTextView(context);
        tD.setLayoutParams(separatorLayoutParams);
        tD.setText("樓");
        ViewFactory.setBackgroundByIndex(tD, 3);
        row6.addView(tD);

        // hint row
        LinearLayout row7 = createRow();
        row7.setPadding(0, 0, 0, 0);
        row7.setGravity(Gravity.CENTER_VERTICAL);
        row3.addView(row7);

        TextView tG = ViewFactory.createTextView(context);
        tG.setLayoutParams(separatorLayoutParams);
        tG.setTextSize(14);
        tG.setText("整棟填0；地下1樓填-1；頂樓加蓋則填+1");
        ViewFactory.setBackgroundByIndex(tG, 3);
        row7.addView(tG);
    }

    /**
     * Optional sections appear only when isSectionEnabled allows their key, in the order written.
     * Equipment and furniture are always added last.
     */
    public void setupFrm2(ViewGroup parent)
    {
        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(ViewFactory.matchWrapParams());
        l.setOrientation(LinearLayout.VERTICAL);
        parent.addView(l);

        if (isSectionEnabled("prtn"))
        { setupPartition(l); }
        if (isSectionEnabled("coo"))
        { setupCook(l); }
        if (isSectionEnabled("pet"))
        { setupPet(l); }
        if (isSectionEnabled("sex"))
        { setupSex(l); }
        if (isSectionEnabled("ide"))
        { setupIdentity(l); }
        if (isSectionEnabled("lan"))
        { setupLandlord(l); }

        setupEquipment(l);

        setupFurniture(l);
    }

    /**
     * Builds the furniture checkboxes, three per row, from AreaRepository.getRentFurniture().
     * Checked state comes from the listing's furniture bit value.
     */
    public void setupFurniture(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View label = createSectionLayout("提供傢俱");
        label.setLayoutParams(labelLp);
        column.addView(label);

        LinearLayout container = createColumn();
        container.setPadding(0, 0, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container);

        LinearLayout row;

        Integer value = listing.getFurniture();

        LinearLayout.LayoutParams rp = ViewFactory.wrapParams();
        rp.setMargins(0, 0, this.marginPx, 0);
        final List<CheckBox> items;
        items = new ArrayList<>();

        final List<AreaRepository.RentFurnitureOption> li =
                AreaRepository.getRentFurniture();
        CheckBox item;
        CheckBox all = null;
        int bitmask;
        row = null;
        for (int i = 0; i < li.size(); i += 1)
        {
            // A new row starts at every index divisible by 3, so 7 options give rows of 3, 3 and
            // 1. Index 0 always creates the first row, so row is never null when used.
            if (i % 3 == 0)
            {
                row = createColumn();
                row.setPadding(0, 0, 0, 0);
                row.setGravity(Gravity.CENTER_VERTICAL);
                container.addView(row);
            }

            final AreaRepository.RentFurnitureOption e = li.get(i);
            item = ViewFactory.createCheckBox(context);
            item.setTag(e.getId());
            item.setText(e.getTit());
            // With no stored value, every box keeps its default state. Otherwise each option id is
            // parsed as an integer flag and tested with hasFlag, so ids must be numeric strings.
            if (value != null)
            {
                bitmask = Integer.parseInt(e.getId());
                item.setChecked(hasFlag(value, bitmask));
            }
            row.addView(item);

            // the "99999" entry toggles all other entries
            if (e.getId().intern() == "99999")
            {
                // The option list must contain an entry with id "99999". Otherwise all stays null
                // when its listener is attached below.
                all = item;
            }
            items.add(item);
        }
        // The furniture boxes are kept in balconyCheckBoxes, under that name.
        this.balconyCheckBoxes = items;

        final List<CheckBox> items2 = items;

        // Checking or unchecking the "99999" box copies its state to every other box. It skips
        // itself so its own listener does not run again. Changing the other boxes one by one does
        // not update it.
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                String tag;
                for (CheckBox cb : items2)
                {
                    tag = (String) cb.getTag();
                    if (tag.intern() == "99999")
                    { continue; }
                    cb.setChecked(isChecked);
                }
            }
        });

    }

    public void setupHname(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View label = createLabel("物件名稱");
        label.setLayoutParams(labelLp);
        column.addView(label);

        String text = listing.getHname();

        LinearLayout row;
        row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        column.addView(row);

        // Length filter and hint both cap the name at 25 characters.
        LinearLayout.LayoutParams lp = ViewFactory.matchWrapParams();

        InputFilter[] inputFilters;
        inputFilters = new InputFilter[]
                {
                        new InputFilter.LengthFilter(25)
                };

        FieldValidator[] validators =
            new FieldValidator[]
            {
                new RequiredValidator("輸入不能為空")
            };
        FormEditText et = createFormEditText(text,
                "(限25字)", inputFilters, validators,
                lp, true, 6, 2);
        row.addView(et);
        this.hnameEdit = et;
    }

    /**
     * Builds the identity section: a spinner, and a group of identity checkboxes below it that the
     * spinner can hide.
     */
    public void setupIdentity(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View label = createSectionLayout("身分要求");
        label.setLayoutParams(labelLp);
        column.addView(label);

        LinearLayout container = createRow();
        container.setPadding(0, 0, 0, 0);
        container.setLayoutParams(ViewFactory.matchWrapParams());
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container);

        LinearLayout row1 = createRow();
        row1.setPadding(0, 0, 0, 0);
        row1.setLayoutParams(ViewFactory.matchWrapParams());
        row1.setOrientation(LinearLayout.VERTICAL);
        container.addView(row1);

        Integer identityValue = listing.getIdentity();
        // idx is 1 for a null, 0 or 1 identity, and 0 for any other value. The selection 1 ^ idx
        // is therefore 0 for null, 0 or 1, and 1 otherwise; for example, identity 6 selects
        // position 1.
        int idx = (identityValue == null
                || identityValue == 0
                || identityValue == 1)? 1: 0;

        final AreaRepository.IdentityOption[] li = AreaRepository.getRentIdentities()
                .toArray(new AreaRepository.IdentityOption[0]);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        LinearLayout identityRow = createRow();

        Spinner sp = createSpinner(li, lp, new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                final AreaRepository.IdentityOption e = (AreaRepository.IdentityOption)
                        parent.getItemAtPosition(position);

                LOG.debug(String.format("identity: %s", e.getId()));

                // Choosing the option with id "0" hides the checkbox group. Any other option shows
                // it.
                int visibilityValue = (e.getId().intern() == "0"? View.GONE: View.VISIBLE);
                identityRow.setVisibility(visibilityValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);
        this.identitySpinner = sp;

        sp.setSelection(1 ^ idx);

        row1.addView(sp);

        identityRow.setPadding(0, 0, 0, 0);
        identityRow.setLayoutParams(ViewFactory.matchWrapParams());

        container.addView(identityRow);

        this.identityBoxes = new ArrayList<>();

        LinearLayout row2 = null;

        final List<AreaRepository.RentIdentity2Option> li2 =
                AreaRepository.getRentIdentities2();
        CheckBox item;
        int bitmask;
        // Same layout as the furniture list, three boxes per row. Each box is checked from the
        // identity bit value when one is stored.
        for (int i = 0; i < li2.size(); i += 1)
        {
            if (i % 3 == 0)
            {
                row2 = createRow();
                row2.setPadding(0, 0, 0, 0);
                row2.setGravity(Gravity.CENTER_VERTICAL);
                identityRow.addView(row2);
            }
            final AreaRepository.RentIdentity2Option e = li2.get(i);
            item = ViewFactory.createCheckBox(context);
            item.setTag(e.getId());
            item.setText(e.getTit());
            if (identityValue != null)
            {
                bitmask = Integer.parseInt(e.getId());
                item.setChecked(hasFlag(identityValue, bitmask));
            }
            row2.addView(item);
            this.identityBoxes.add(item);
        }

    }

    /**
     * Builds the move-in date field. It opens a date picker instead of taking typed input, and
     * writes the result as yyyy-MM-dd.
     */
    public void setupImmigrateDate(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);
        this.immigrateDateRow = column;

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        View label = createSectionLayout("可遷入日");
        label.setLayoutParams(lp);
        column.addView(label);

        LinearLayout container = createRow();
        container.setPadding(0, 0, 0, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container);

        LinearLayout row = createRow();
        row.setPadding(0, 0, 0, 0);
        container.addView(row);

        String text = listing.getImmigrateDate();

        LinearLayout.LayoutParams lp1 = ViewFactory.wrapParams();
        lp1.setMargins(0, 0, this.marginPx, 0);

        FormEditText et = createFormEditText(text,
                null, null,
                null,
                lp1, true, null, 2);
        this.immigrateDateEdit = et;
        // Not focusable, so tapping opens the picker below instead of the keyboard.
        et.setFocusable(false);
        // Twice the minimum width, to leave room for a full yyyy-MM-dd value.
        et.setMinimumWidth(minWidthPx << 1);
        et.setInputType(InputType.TYPE_CLASS_DATETIME);
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar curc = Calendar.getInstance();
                String val = et.getText().toString();
                // The picker starts at the field's current date. If the field is empty or cannot
                // be parsed, it falls back to today and the parse error is logged.
                if (! StringUtils.isEmpty(val)) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        curc.setTime(df.parse(val));
                    } catch (ParseException ex) {
                        LOG.error("", ex);
                    }
                }
                int year = curc.get(Calendar.YEAR);
                int month = curc.get(Calendar.MONTH);
                int day = curc.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpDialog = new DatePickerDialog(context, new DatePickerDialog.
                        OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Both Calendar.MONTH and the picker use 0-based months, so 1 is added
                        // here; month 0 and day 5 become "01" and "05". The output uses the same
                        // pattern the parser reads, so reopening the picker starts at the saved
                        // date.
                        et.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    }
                }, year, month, day);
                dpDialog.show();
            }
        });
        row.addView(et);
    }

    /**
     * Builds the landlord-lives-in spinner from AreaRepository.getRentLandlords(). Selecting an
     * item only logs its id.
     */
    public void setupLandlord(ViewGroup parent)
    {
        ViewGroup column = createColumn();
        parent.addView(column);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View label = createSectionLayout("房東同住");
        label.setLayoutParams(labelLp);
        column.addView(label);

        LinearLayout row;
        row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        column.addView(row);

        String value = listing.getLandlord();

        final AreaRepository.LandlordOption[] li = AreaRepository.getRentLandlords()
                .toArray(new AreaRepository.LandlordOption[0]);

        Spinner sp = createSpinner(li, labelLp, new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                final AreaRepository.LandlordOption e = (AreaRepository.LandlordOption)
                        parent.getItemAtPosition(position);

                LOG.debug(String.format("landlord: %s", e.getId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}
        }, null);
        this.landlordSpinner = sp;

        // The saved id is looked up with indexOfId only when the listing has one. Otherwise the
        // spinner stays at its default position.
        if (value != null)
        { sp.setSelection(indexOfId(li, value)); }

        row.addView(sp);

    }

}
