package com.zennotia.mobile.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.util.MonthInputValidator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import m4.i_2;
import m4.o_2;
import m4.u_2;
import m4.v_2;
import app.browser.ViewUtils;

public class PropertyFormView extends ScrollView {
    public static final kk.c_2 LOG = kk.e_2.k(PropertyFormView.class);
    public static int baseIndex = 1;

    public final String primaryKey;
    public final String secondaryKey;
    public int firstRadioId;
    public int secondRadioId;
    public int thirdRadioId;

    public int minWidthPx;
    public int marginPx;

    public HouseEditModel listing;
    public Context context;
    public View nextBtn;
    public FormEditText formFieldP1; // short rent
    public FormEditText areaInput;
    public FormEditText communityInput;
    public FormEditText floorInput;
    public androidx.appcompat.app.a_2 dialog2;
    public Spinner sexSpinner;
    public RadioGroup ownershipGroup;

    public FormEditText alleyEdit;
    public FormEditText districtNameField;

    public Spinner sectionSpinner;
    public Spinner typeSpinner;
    public Spinner chamberSpinner;

    public Spinner rentDaySpinner;

    public FormEditText depositField;
    public FormEditText landLotEdit;
    public FormEditText addressEdit;
    public FormEditText totalAreaUnitField;
    public SwitchCompat shortRentSwitch;
    public FormEditText basementField;
    public FormEditText baseField;
    public SwitchCompat communitySwitch;
    public FormEditText areaField; // single unit price
    public FormEditText includeNoteField;

    public FormEditText subSizeEdit;


    public LimitedCheckAdapter adapter;
    public CheckBox hasParkingBox;
    public List<CheckBox> checkBoxes;

    /**
     * Builds the rent, ownership and "included" sections in that order. It stores the inputs in
     * districtNameField, ownershipGroup, checkBoxes and includeNoteField.
     */
    public void setupRental(ViewGroup parent) {

        final ViewGroup rentalP = createColumn();
        parent.addView(rentalP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = createLabel("租金");
        tv.setLayoutParams(layoutParams);
        rentalP.addView(tv);

        final LinearLayout rentalContentP = createRow();
        rentalContentP.setPadding(0, 0, 0, 0);
        rentalContentP.setOrientation(LinearLayout.VERTICAL);
        rentalP.addView(rentalContentP);

        final LinearLayout rentP = createRow();
        rentP.setPadding(0, 0, 0, 0);
        rentalContentP.addView(rentP);

        Long rentAmount = listing.getRental();
        Integer include_types = listing.getRentalInclude();
        String includeEt = listing.getRentalIncludeEtc();
        boolean isInputOtherOption = xj.c_2.b(includeEt);
        ViewGroup.MarginLayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.setMargins(0, 0, marginPx, 0);
        // The length filter caps rent at seven digits, so at most 9999999 per month.
        FormEditText formEditText = createFormEditText(rentAmount != null ? rentAmount.toString() : null, null, new InputFilter[] { new InputFilter.LengthFilter(7) }, new v_2[] {
                new m4.c_2(new v_2[] { new i_2("輸入不能為空"), new u_2("請輸入租金", "^0|(?:(?!0)\\d+)$") })
        }
        , layoutParams1, true, 6, 1);
        // The rent input is kept in districtNameField. Other code reading the rent goes through
        // that field.
        districtNameField = formEditText;
        formEditText.setMinimumWidth(minWidthPx);
        formEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        rentP.addView(formEditText);

        TextView tv1 = ViewFactory.createTextView(context);
        tv1.setLayoutParams(layoutParams1);
        tv1.setText("元/月");
        ViewFactory.setBackgroundByIndex(tv1, 2);
        rentP.addView(tv1);

        final ViewGroup ownerP = createColumn();
        parent.addView(ownerP);
        LinearLayout.LayoutParams layoutParams3 = ViewFactory.wrapParams();
        View tv2 = createLabel("產權登記");
        tv2.setLayoutParams(layoutParams3);
        ownerP.addView(tv2);

        final LinearLayout ownerContentP = createRow();
        ownerContentP.setPadding(0, 0, 0, 0);
        ownerContentP.setOrientation(LinearLayout.VERTICAL);
        ownerP.addView(ownerContentP);

        final LinearLayout rentP2 = createRow();
        rentP2.setPadding(0, 0, 0, 0);
        ownerContentP.addView(rentP2);

        ViewGroup.MarginLayoutParams layoutParams4 = ViewFactory.wrapParams();
        layoutParams4.setMargins(0, 0, marginPx, 0);
        List<AreaRepository.PropRightOption> rights = AreaRepository.getPropRights();
        String type = listing.getPropertyRight();
        // The order of these ids is the order in which the rights are shown.
        int[] ids = { firstRadioId, secondRadioId, thirdRadioId };
        RadioGroup rgB;
        rgB = new RadioGroup(context);
        rgB.setLayoutParams(layoutParams4);
        rgB.setOrientation(LinearLayout.HORIZONTAL);
        int i2 = 0;
        for (AreaRepository.PropRightOption j : rights) {
            // Only the first three rights get buttons, one for each id in ids. Any further rights
            // are dropped.
            if (i2 < 3) {
                RadioButton radioButton = ViewFactory.createRadioButton(context);
                radioButton.setId(ids[i2]);
                radioButton.setText(j.tit);
                radioButton.setTag(j.id);
                rgB.addView(radioButton);
                // The button whose tag matches the saved right starts selected. If the saved right
                // matches none of the first three, nothing is selected.
                if (j.id.equals(type))
                    rgB.check(radioButton.getId());
            } else {
                break;
            }
            i2++;
        }
        // A listing without a saved right defaults to the first option.
        if (type == null)
            rgB.check(ids[0]);
        rentP2.addView(rgB);
        ownershipGroup = rgB;

        final ViewGroup includeP = createColumn();
        parent.addView(includeP);
        LinearLayout.LayoutParams layoutParams5 = ViewFactory.wrapParams();
        View tv3 = createSectionLayout("包含");
        tv3.setLayoutParams(layoutParams5);
        includeP.addView(tv3);

        final LinearLayout includeContentP = createRow();
        includeContentP.setPadding(0, 0, 0, 0);
        includeContentP.setOrientation(LinearLayout.VERTICAL);
        includeP.addView(includeContentP);

        LinearLayout rowP = null;

        List<CheckBox> checkBoxes = new ArrayList<>();


        List<AreaRepository.RentIncludeOption> options = AreaRepository.getRentIncludes();
        CheckBox checkBoxAll = null;
        CheckBox checkBoxNone = null;
        for (int i = 0; i < options.size(); i++) {
            // Three check boxes per row, so seven options give rows of 3, 3 and 1. rowP is created
            // at i == 0, so it is never null when a box is added.
            if (i%3 == 0) {
                rowP = createRow();
                rowP.setPadding(0, 0, 0, 0);
                includeContentP.addView(rowP);
            }

            AreaRepository.RentIncludeOption ops = options.get(i);

            CheckBox cb = ViewFactory.createCheckBox(context);
            cb.setTag(ops.getId());
            cb.setText(ops.getTit());
            rowP.addView(cb);

            // The ids are interned so that == against the literal compares the text, since
            // literals share the pooled instance. The option list must contain "9999" and "10000",
            // or checkBoxNone or checkBoxAll stays null and is dereferenced below.
            if (ops.getId().intern() == "9999") {
                checkBoxNone = cb;
            } else if (ops.getId().intern() == "10000") {
                checkBoxAll = cb;
            } else {
                if (include_types != null) {
                    // Every option other than "9999" and "10000" must have a numeric id, or
                    // parseInt throws. Each box is checked from include_types only when the
                    // listing has a value.
                    int id = Integer.parseInt(ops.getId());
                    cb.setChecked(hasFlag(include_types, id));
                }
            }
            checkBoxes.add(cb);
        }
        if (!isInputOtherOption) {
            checkBoxAll.setChecked(true);
        }

        this.checkBoxes = checkBoxes;

        final LinearLayout noteP = createRow();
        noteP.setPadding(0, 0, 0, 0);
        includeContentP.addView(noteP);
        // Visible exactly when checkBoxAll starts checked. After that, checkBoxAll's listener
        // keeps the two in step.
        noteP.setVisibility(isInputOtherOption ? View.GONE : View.VISIBLE);

        LinearLayout.LayoutParams matchWrapParams = ViewFactory.matchWrapParams();
        FormEditText second = createFormEditText(includeEt, "請填寫資料", new InputFilter[] { new InputFilter.LengthFilter(7) },
                null, matchWrapParams, true, 6,
                3);
        includeNoteField = second;
        second.setMinimumWidth(minWidthPx);
        noteP.addView(second);

        checkBoxNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Copies the state of checkBoxNone to every plain option. The two special boxes
                // are skipped so that checkBoxAll and checkBoxNone don't flip each other.
                for (CheckBox cb : checkBoxes) {
                    String tag = (String)cb.getTag();
                    if (tag.intern() == "9999" || tag.intern() == "10000") {
                        continue;
                    } else {
                        cb.setChecked(b);
                    }
                }
            }
        });

        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int visible = b ? View.VISIBLE : View.GONE;
                noteP.setVisibility(visible);
            }
        });
    }
    /**
     * Builds the sex requirement spinner and preselects the listing's saved value.
     */
    public void setupSex(ViewGroup parent) {

        final ViewGroup sex_p = createColumn();
        parent.addView(sex_p);

        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = createSectionLayout("性別要求");
        tv.setLayoutParams(layoutParams);
        sex_p.addView(tv);

        LinearLayout mSexmodelP = createRow();
        mSexmodelP.setLayoutParams(ViewFactory.matchWrapParams());
        sex_p.addView(mSexmodelP);

        String sex = listing.getSex();

        AreaRepository.SexOption[] sexes = AreaRepository.getRentSexes().toArray(new AreaRepository.SexOption[0]);
        Spinner spinner = createSpinner(sexes, layoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AreaRepository.SexOption item = (AreaRepository.SexOption) adapterView.getItemAtPosition(i);

                LOG.t(String.format("sex: %s", item.getId()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }, 2);
        sexSpinner = spinner;
        // With no saved sex, the spinner stays on its first entry.
        if (sex != null) {
            spinner.setSelection(indexOfId(sexes, sex));
        }

        mSexmodelP.addView(spinner);
    }
    /**
     * Builds the share size input, kept in basementField, with a "坪" unit label.
     */
    public void setupSharesize(ViewGroup parent) {

        final ViewGroup sharesizeP = this.createColumn();
        parent.addView(sharesizeP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = this.createSectionLayout("公設");
        tv.setLayoutParams(layoutParams);
        sharesizeP.addView(tv);

        LinearLayout priceP = this.createRow();
        priceP.setLayoutParams(ViewFactory.matchWrapParams());
        sharesizeP.addView(priceP);

        Double floorPrice = this.listing.getSharesize();
        // A zero share size is shown as empty, so the hint "(非必填欄位)" appears instead of "0".
        String decimalString = floorPrice != null && floorPrice != 0.0 ? formatNumber(floorPrice) : null;
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(7),
                new ViewUtils.DecimalInputFilter(3)};
        v_2[] fieldValidators = new v_2[2];
        fieldValidators[0] = new i_2("輸入不能為空");
        fieldValidators[1] = new u_2("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        v_2 validator = new m4.c_2(fieldValidators);
        Boolean required = Boolean.TRUE;
        FormEditText field = this.createFormEditText(decimalString, "(非必填欄位)", inputFilters, new v_2[]{validator}, layoutParams,
                required, null, 2);
        basementField = field;
        field.setMinimumWidth(minWidthPx);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceP.addView(field);

        LinearLayout.LayoutParams priceParams = ViewFactory.wrapParams();
        priceParams.leftMargin = marginPx;

        TextView tv5 = ViewFactory.createTextView(context);
        tv5.setLayoutParams(priceParams);
        tv5.setText("坪");
        ViewFactory.setBackgroundByIndex(tv5, 3);
        priceP.addView(tv5);
    }
    /**
     * Builds the short rent switch, the rent day spinner and the free month entry. The month row
     * is shown only while the switch is on.
     */
    public void setupShortRent(ViewGroup parent) {

        final ViewGroup rentP = this.createColumn();
        parent.addView(rentP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = this.createLabel("短期租賃");
        tv.setLayoutParams(layoutParams);
        rentP.addView(tv);

        final LinearLayout rentP2 = this.createRow();
        rentP2.setPadding(0, 0, 0, 0);
        rentP2.setOrientation(LinearLayout.VERTICAL);
        rentP.addView(rentP2);

        final LinearLayout rentP3 = this.createRow();
        rentP3.setPadding(0, 0, 0, 0);
        rentP2.addView(rentP3);

        String shortRent = listing.getShortRent();
        String storeRentDay = listing.getStoreRentDay();
        Integer storeRentDayO = listing.getStoreRentDayO();

        // Interned so that == matches the literal "Y". A null value counts as off.
        boolean checked = shortRent != null && shortRent.intern() == "Y";
        LinearLayout.LayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.setMargins(0, 0, marginPx, 0);
        TextView tv1 = ViewFactory.createTextView(context);
        tv1.setLayoutParams(layoutParams1);
        tv1.setText("不可以");
        rentP3.addView(tv1);
        SwitchCompat doorSwitch = new SwitchCompat(context);
        LinearLayout.LayoutParams layoutParams2 = layoutParams1;
        doorSwitch.setLayoutParams(layoutParams2);
        doorSwitch.setChecked(checked);
        rentP3.addView(doorSwitch);
        shortRentSwitch = doorSwitch;
        TextView tv2 = ViewFactory.createTextView(context);
        tv2.setLayoutParams(layoutParams2);
        tv2.setText("可以");
        rentP3.addView(tv2);

        final LinearLayout monthP = createRow();
        monthP.setPadding(0, 0, 0, 0);
        rentP2.addView(monthP);
        // The month row follows the switch's saved state. The listener below keeps it in step
        // after that.
        monthP.setVisibility(checked ? View.VISIBLE : View.GONE);

        LinearLayout spinnerP = new LinearLayout(context);

        AreaRepository.ShortRentMonthOption[] days = AreaRepository.getStoreRentDays().toArray(new AreaRepository.ShortRentMonthOption[0]);
        Spinner rentDaySpinner = createSpinner(days, layoutParams2,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        AreaRepository.ShortRentMonthOption item = (AreaRepository.ShortRentMonthOption) adapterView.getItemAtPosition(i);
                        
                        LOG.t(String.format("store_rent_day: %s", item.getId()));

                        // The free month entry is shown only for the "-" option. INVISIBLE rather
                        // than GONE keeps its space in the row.
                        int visible = item.getId().intern() == "-" ? View.VISIBLE : View.INVISIBLE;
                        spinnerP.setVisibility(visible);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        , 2);
        this.rentDaySpinner = rentDaySpinner;
        rentDaySpinner.setLayoutParams(layoutParams2);

        // index of the saved day once the "24" entry is left out
        int i = 0;
        // When short rent is off, the saved day is ignored and index 0 is used.
        if (checked) {
            i = indexOfId(days, storeRentDay);
        }
        int j = indexOfId(days, "24");
        if (i != j) {
            // If "24" sits before the saved day, the index moves down by one. For example, "24" at
            // 2 and the saved day at 5 gives i = 4.
            if (j < i) {
                i--;
            }
            AreaRepository.ShortRentMonthOption[] newDays = new AreaRepository.ShortRentMonthOption[days.length-1];
            for (int k = 0; k < days.length; k++) {
                if (j != k) {
                    int index = k < j ? k : k-1;
                    newDays[index] = days[k];
                }
            }
        }

        monthP.addView(rentDaySpinner);

        doorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                LOG.t(String.format("short_rent: %s", b));

                int i = b ? View.VISIBLE : View.GONE;
                monthP.setVisibility(i);
            }
        });

        spinnerP.setLayoutParams(ViewFactory.wrapParams());
        // Starting state only. A Spinner reports its selection once laid out, and the listener
        // then sets the final visibility.
        spinnerP.setVisibility(View.INVISIBLE);

        // The selection is applied only when a day is saved. Otherwise the spinner keeps its first
        // entry.
        if (storeRentDay != null) {
            rentDaySpinner.setSelection(i);
        }

        FormEditText num = ViewFactory.createEditText(context);
        num.setLayoutParams(layoutParams2);
        num.setMinimumWidth(minWidthPx);
        num.setInputType(InputType.TYPE_CLASS_NUMBER);
        num.setImeOptions(EditorInfo.IME_ACTION_DONE);
        num.setSingleLine(true);
        v_2[] fieldValidators = new v_2[3];
        fieldValidators[0] = new i_2("輸入不能為空");
        fieldValidators[1] = new o_2("必須填寫短期租賃時間");
        fieldValidators[2] = new MonthInputValidator("短期租貸月數不得超過12個月", "輸入短期租賃時間");
        num.addValidator(new m4.c_2(fieldValidators));
        // Two digits at most. The month limit itself is checked by MonthInputValidator.
        num.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        if (storeRentDayO != null) {
            num.setText(String.valueOf(storeRentDayO));
        }

        ViewFactory.setBackgroundByIndex(num, 3);
        spinnerP.addView(num);
        this.formFieldP1 = num;
        TextView tv3 = ViewFactory.createTextView(context);
        tv3.setLayoutParams(layoutParams2);
        tv3.setText("月");
        ViewFactory.setBackgroundByIndex(num, 2);
        spinnerP.addView(tv3);
        monthP.addView(spinnerP);
    }
    /**
     * Builds the single price input and the check box that lets the system compute the price
     * instead.
     */
    public void setupSinglePrice(ViewGroup parent) {

        ViewGroup areaP = createColumn();
        parent.addView(areaP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = createLabel("單價");
        tv.setLayoutParams(layoutParams);
        areaP.addView(tv);

        LinearLayout areaContentP = createRow();
        areaContentP.setPadding(0, 0, 0, 0);
        areaContentP.setOrientation(LinearLayout.VERTICAL);
        areaP.addView(areaContentP);

        LinearLayout areaP2 = createRow();
        areaP2.setPadding(0, 0, 0, 0);
        areaContentP.addView(areaP2);

        Double singlePrice = listing.getSinglePrice();

        ViewGroup.MarginLayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.setMargins(0, 0, marginPx, 0);
        // At most two decimals and no trailing zeros: 12.5 gives "12.5", 3.0 gives "3" and 1.236
        // gives "1.24".
        String priceStr = singlePrice != null ? new DecimalFormat("0.##").format(singlePrice) : null;
        InputFilter[] inputFilters = new InputFilter[2];
        inputFilters[0] = new InputFilter.LengthFilter(6);
        inputFilters[1] = new ViewUtils.DecimalInputFilter();
        v_2[] validators = new v_2[2];
        validators[0] = new i_2("輸入不能為空");
        validators[1] = new u_2("請輸入單價", "^\\d+(?:\\.\\d+)?$");
        v_2 validator = new m4.c_2(validators);
        Boolean required = true;
        FormEditText field = createFormEditText(priceStr, null, inputFilters,
                new v_2[] { validator }, layoutParams1, required, EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_NUMBER);
        areaField = field;
        field.setMinimumWidth(minWidthPx);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        areaP2.addView(field);

        TextView tv2 = ViewFactory.createTextView(context);
        tv2.setLayoutParams(layoutParams1);
        tv2.setText("萬/坪");
        ViewFactory.setBackgroundByIndex(field, 3);
        areaP2.addView(tv2);

        CheckBox cb = new CheckBox(context);
        cb.setSingleLine();
        // The label names the divisor used: land area for a sale-five listing, total area
        // otherwise.
        cb.setText(listing.isSaleFive() ? "由系統計算(總價/土地面積)" : "由系統計算(總價/總坪數)");
        // Checked means the price is computed by the system, so the input and its unit are hidden.
        // Unchecking also empties the input; checking keeps any typed value.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int i;
                boolean checked = ((CheckBox)compoundButton).isChecked();
                if (checked) {
                    i = View.GONE;
                } else {
                    i = View.VISIBLE;
                }
                if (!checked) {
                    field.setText(null);
                }
                field.setVisibility(i);
                tv2.setVisibility(i);
            }
        });
        // This is set after the listener is attached, so checking it here hides the field at once.
        // Only listings where hasHid() is true start in the computed state, and only when no
        // single price is saved.
        if (this.listing.hasHid()) {
            cb.setChecked(singlePrice == null);
        }
        areaP2.addView(cb);
    }
    /**
     * Builds the subsize input, kept in subSizeEdit.
     */
    public void setupSubsize(ViewGroup parent) {
        ViewGroup subsizeP = createColumn();
        parent.addView(subsizeP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        View tv = createSectionLayout("附屬建物");
        tv.setLayoutParams(layoutParams);
        subsizeP.addView(tv);

        LinearLayout areaP = createRow();
        areaP.setLayoutParams(ViewFactory.matchWrapParams());
        subsizeP.addView(areaP);
        Double floorPrice = this.listing.getSubsize();

        // As with share size, a zero subsize leaves the field empty and the hint is shown.
        String floorPriceStr = floorPrice != null && floorPrice != 0 ? formatNumber(floorPrice) : null;
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(7), new ViewUtils.DecimalInputFilter(3)};
        v_2[] validators = new v_2[2];
        validators[0] = new i_2("輸入不能為空");
        validators[1] = new u_2("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        v_2 validator = new m4.c_2(validators);
        Boolean required = true;
        FormEditText field = createFormEditText(floorPriceStr, "(非必填欄位)", inputFilters,
                new v_2[] { validator }, layoutParams, required, null, 2);
        subSizeEdit = field;
        field.setLayoutParams(layoutParams);
        field.setMinimumWidth(minWidthPx);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        areaP.addView(field);

        LinearLayout.LayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.leftMargin = marginPx;
        TextView tv1 = ViewFactory.createTextView(context);
        tv1.setLayoutParams(layoutParams1);
        tv1.setText("坪");
        ViewFactory.setBackgroundByIndex(tv1, 3);
        areaP.addView(tv1);
    }

    /**
     * Builds the required total size input. For eligible sale listings it also adds the box for
     * including parking area.
     */
    public void setupTotalsize(ViewGroup parent) {
        final ViewGroup totalSizeP = this.createColumn();
        parent.addView(totalSizeP);
        LinearLayout.LayoutParams layoutParams = ViewFactory.wrapParams();
        // The label depends on the usecode: parking listings show area, usecode five shows land
        // registration, and all others show building registration.
        View tv = this.createLabel(this.listing.isParkingUsecode() ? "坪數" : this.listing.isUsecodeFive() ?
                "土地登記" : "建物登記");
        tv.setLayoutParams(layoutParams);
        totalSizeP.addView(tv);
        final LinearLayout totalSizeP2 = this.createRow();
        totalSizeP2.setPadding(0, 0, 0, 0);
        totalSizeP2.setOrientation(LinearLayout.VERTICAL);
        totalSizeP.addView(totalSizeP2);
        final LinearLayout totalSize3RowP = this.createRow();
        totalSize3RowP.setPadding(0, 0, 0, 0);
        totalSizeP2.addView(totalSize3RowP);
        ViewGroup.MarginLayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.setMargins(0, 0, marginPx, 0);

        Double number = this.listing.getTotalsize();
        // A missing total size becomes an empty string. Unlike the share size and subsize fields,
        // a zero here is still formatted and shown.
        String numStr = number == null ? "" : formatNumber(number);
        InputFilter[] inputFilters = new InputFilter[2];
        inputFilters[0] = new InputFilter.LengthFilter(7);
        inputFilters[1] = new ViewUtils.DecimalInputFilter(3, true);
        v_2[] fieldValidators = new v_2[2];
        fieldValidators[0] = new i_2("請輸入坪數");
        fieldValidators[1] = new u_2("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        v_2 validator = new m4.c_2(fieldValidators);
        Boolean required = Boolean.TRUE;
        FormEditText field = this.createFormEditText(numStr, null, inputFilters, new v_2[] { validator },
                layoutParams1, required, null, 2);
        this.totalAreaUnitField = field;
        field.setMinimumWidth(minWidthPx);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        totalSize3RowP.addView(field);

        TextView tv3 = ViewFactory.createTextView(context);
        tv3.setLayoutParams(layoutParams1);
        tv3.setText("坪");
        ViewFactory.setBackgroundByIndex(tv3, 1);
        totalSize3RowP.addView(tv3);
        // The parking-area check box exists only for sale listings that are neither parking nor
        // usecode five. Otherwise hasParkingBox is not assigned here.
        if (this.listing.isSale() && !this.listing.isParkingUsecode() && !this.listing.isUsecodeFive()) {

            CheckBox box = ViewFactory.createCheckBox(context);
            box.setText("包含車位坪數");
            box.setSingleLine();
            box.setEllipsize(TextUtils.TruncateAt.END);
            box.setChecked(this.hasElevatorOrParking());
            totalSize3RowP.addView(box);
            this.hasParkingBox = box;
        }
    }

}
