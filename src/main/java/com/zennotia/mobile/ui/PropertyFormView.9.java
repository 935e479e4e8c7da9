package com.zennotia.mobile.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import java.text.DecimalFormat;
import java.util.List;

import filter.InputFilters.DecimalInputFilter;
import kit.Logger;
import kit.LoggerFactory;
import validation.FieldValidator;
import validation.PresenceValidator;
import validation.RegexValidator;
import validation.RequiredValidator;
import validation.ValidatorChain;

/**
 * Scroll view that builds the listing's layout, price and size sections from listing. context,
 * listing, marginPx and minWidthPx must be set before any setup method runs, because each method
 * reads them directly.
 */
public class PropertyFormView extends ScrollView{

    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);

    public FormEditText balconyEdit;
    public FormEditText baseField;
    public Spinner optionSpinner;
    public int textSize;  // main view text size
    public FormEditText formEditText;
    public int textColor;
    public int marginPx;
    public int minWidthPx;
    public FormEditText extraEditText;
    public RadioGroup radioGroup;
    public FormEditText auxEditText;
    public FormEditText secondaryEditText;
    public LinearLayout contentLayout;
    public FormEditText spareEditText;
    public FormEditText buildAreaField;
    public CheckBox hasBalconyBox;
    public Context context;
    public String objind;
    public AddressListener listener;
    public HouseEditModel listing;
    public SwitchCompat toggleSwitch;
    public Spinner typeSpinner;
    public Spinner floorSpinner;
    public Spinner bathroomSpinner;
    public FormEditText floorSizeField;
    public androidx.appcompat.app.a_2 dialog2;
    public Spinner balconySpinner;
    public FormEditText otherEditText;
    public Spinner directionSpinner;
    public Spinner chamberSpinner;
    public FormEditText bedroomInput;
    public FormEditText areaInput2;
    public FormEditText depthText;
    public FormEditText chamberEdit;
    public final String presetText;
    public final String defaultText;
    public final String initialText;
    public final String constantText;
    public final String fixedText;
    public final String staticText;


    /**
     * Appends the layout section to parent. Each of the six rows (bedrooms, living rooms,
     * bathrooms, chamber, balcony, kitchen) holds a code-table spinner, an extra input shown only
     * for "+", and a unit label. listing must be non-null.
     */
    public void setupLayout(ViewGroup parent){

        // Layer 1: outer background layout
        LinearLayout outerLayout = createColumn();
        parent.addView(outerLayout);
        // contentLayout keeps only the outer column built here. The other setup methods add their
        // sections to parent without updating it.
        contentLayout = outerLayout;

        LinearLayout.LayoutParams lpWC = ViewFactory.wrapParams();
        View view = createLabel("格局");
        view.setLayoutParams(lpWC);
        outerLayout.addView(view);

        // Layer 2: padding area
        LinearLayout rowLayout = createRow();
        rowLayout.setPadding(0, 0, 0, 0);
        rowLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.addView(rowLayout);

        LinearLayout row1 = createRow();
        row1.setPadding(0, 0, 0, 0);
        rowLayout.addView(row1);

        Integer bedrooms = this.listing.getBedrooms();
        Integer livingrooms = this.listing.getLivingrooms();
        Double bathrooms = this.listing.getBathrooms();
        Integer balcony = this.listing.getBalcony();
        Integer kitchen = this.listing.getKitchen();
        Integer chamber = this.listing.getChamber();

        LOG.debug("-- balcony: " + balcony);
        LOG.debug("-- kitchen: " + kitchen);

        // counts above 10 are chosen as "+" and typed into a separate input
        boolean bedroomsHasAdditionalPlan = bedrooms != null && bedrooms > 10;
        boolean livingroomsHasAdditionalPlan = livingrooms != null && livingrooms > 10;
        // bathrooms is a Double, so any value above 10 goes to "+", including fractions such as
        // 10.5.
        boolean bathroomsHasAdditionalPlan = bathrooms != null && bathrooms > 10;
        boolean chamberHasAdditionalPlan = chamber != null &&  chamber > 10;


        boolean balconyHasAdditionalPlan = balcony != null &&  balcony > 10;
        boolean kitchenHasAdditionalPlan = kitchen != null &&  kitchen > 10;

        // One LayoutParams instance is shared by all six spinners, so changing it here changes the
        // width of every spinner.
        LinearLayout.LayoutParams spinnerLayoutParams = ViewFactory.createLayoutParams(dpToPx(115), ViewGroup.LayoutParams.WRAP_CONTENT);

        // bedroom

        ViewGroup.MarginLayoutParams mlp = ViewFactory.wrapParams();
        // The input and the unit label in this row share mlp, so any margin change applies to both
        // views.
        mlp.setMargins(0, 0, marginPx, 0);

        new Spinner(context);
        List<CodeTableRegistry.BedroomOption> bedrooms1 = CodeTableRegistry.getBedrooms();
        final CodeTableRegistry.BedroomOption[] bedroomItems = bedrooms1.toArray(new CodeTableRegistry.BedroomOption[0]);
        // The listener reads the field bedroomInput, which is assigned further down. It must be
        // non-null by the time a selection is delivered to the listener.
        typeSpinner = createSpinner(bedroomItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.BedroomOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("bedrooms: %s", selected.getId()));
                // getId() is interned so that == against the literal "+" compares content, because
                // literals are always interned; without intern() the check would depend on object
                // identity and could miss a "+" id.
                bedroomInput.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);

        if(bedrooms!=null) {
            int bedroomPosition = indexOfId(bedroomItems, bedroomsHasAdditionalPlan ? "+" : String.valueOf(bedrooms));
            typeSpinner.setSelection(bedroomPosition);
        }

        row1.addView(typeSpinner);

        // The extra input starts empty unless the stored count is over 10.
        String text = bedroomsHasAdditionalPlan ? String.valueOf(bedrooms):null;
        InputFilter[] filters = {
                new InputFilter.LengthFilter(2)
        };
        // Both checks are wrapped in one ValidatorChain that is passed as the field's single
        // validator.
        FieldValidator[] ff = {
            new RequiredValidator("輸入不能為空"),
            new PresenceValidator("請輸入數字")
        };
        bedroomInput = createFormEditText(text, null, filters,
                new FieldValidator[]{new ValidatorChain(ff)},
                mlp,  // set widget layout params
                null,
                null,
                null);
        // Initial visibility mirrors the stored value, so the field is visible exactly when the
        // spinner is set to "+".
        bedroomInput.setVisibility(bedroomsHasAdditionalPlan ? VISIBLE:GONE);
        bedroomInput.setMinWidth(minWidthPx);//個性化設置寬度
        // Integer-only keyboard. Together with the 2-character cap this allows counts up to 99.
        bedroomInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        row1.addView(bedroomInput);

        TextView textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(mlp);
        textView.setText("房");

        ViewFactory.setBackgroundByIndex(textView, 3);
        row1.addView(textView);

        // livingroom
        LinearLayout row2 = createRow();
        row2.setPadding(0, 0, 0, 0);
        rowLayout.addView(row2);

        ViewGroup.MarginLayoutParams mlp2 = ViewFactory.wrapParams();
        mlp2.setMargins(0, 0, marginPx, 0);

        List<CodeTableRegistry.LivingRoomOption> rooms = CodeTableRegistry.getLivingRooms();
        final CodeTableRegistry.LivingRoomOption[] livingroomItems = rooms.toArray(new CodeTableRegistry.LivingRoomOption[0]);

        floorSpinner = createSpinner(livingroomItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.LivingRoomOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("livingroom: %s", selected.getId()));
                // Same "+" rule as bedrooms: the living-room input is shown only while "+" is
                // selected.
                areaInput2.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);

        if(livingrooms!=null) {
            floorSpinner.setSelection(indexOfId(livingroomItems, livingroomsHasAdditionalPlan ? "+" : String.valueOf(livingrooms)));
        }
        row2.addView(floorSpinner);

        String _area2 = livingroomsHasAdditionalPlan ? String.valueOf(livingrooms):null;
        InputFilter[] filters2 = {
                new InputFilter.LengthFilter(2)
        };
        FieldValidator[] f2 = {
            new RequiredValidator("輸入不能為空"),
            new PresenceValidator("請輸入數字")
        };
        areaInput2 = createFormEditText(_area2, null, filters2,
                new FieldValidator[]{new ValidatorChain(f2)},
                mlp2,  // set widget layout params
                true,
                null,
                null);
        areaInput2.setVisibility(livingroomsHasAdditionalPlan?VISIBLE:GONE);
        areaInput2.setMinWidth(minWidthPx);//個性化設置寬度
        areaInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
        row2.addView(areaInput2);

        TextView textView2 = ViewFactory.createTextView(context);
        textView2.setLayoutParams(mlp2);
        textView2.setText("廳");

        ViewFactory.setBackgroundByIndex(textView2, 3);
        row2.addView(textView2);

        // bathrooms
        LinearLayout row3 = createRow();
        row3.setPadding(0, 0, 0, 0);
        rowLayout.addView(row3);

        ViewGroup.MarginLayoutParams mlp3 = ViewFactory.wrapParams();
        mlp3.setMargins(0, 0, marginPx, 0);

        // Widens the bathroom and chamber spinners by 40% of minWidthPx, truncated, e.g. 100 px
        // gives 100 + 40 = 140 px.
        int adjustedValue2 = minWidthPx + (int)(minWidthPx * 0.4);

        final CodeTableRegistry.BathroomOption[] bathrooms1 = CodeTableRegistry.getBathrooms().toArray(new CodeTableRegistry.BathroomOption[0]);
        bathroomSpinner = createSpinner(bathrooms1, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.BathroomOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("bathroom: %s", selected.getId()));
                depthText.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);
        bathroomSpinner.setMinimumWidth(adjustedValue2);//個性化設置寬度
        ViewFactory.setDropDownWidth(bathroomSpinner,adjustedValue2);
        if(bathrooms!=null) {
            bathroomSpinner.setSelection(indexOfId(bathrooms1, bathroomsHasAdditionalPlan ? "+" : formatNumber(bathrooms)));
        }
        row3.addView(bathroomSpinner);

        String _area3 = bathroomsHasAdditionalPlan ? String.valueOf(bathrooms):null;
        InputFilter[] filters3 = {
                new InputFilter.LengthFilter(2)
        };
        FieldValidator[] f3 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        depthText = createFormEditText(_area3, null, filters3,
                new FieldValidator[]{new ValidatorChain(f3)},
                mlp3,  // set widget layout params
                null,
                null,
                null);
        depthText.setVisibility(bathroomsHasAdditionalPlan? VISIBLE:GONE);
        depthText.setMinWidth(minWidthPx);//個性化設置寬度
        depthText.setInputType(InputType.TYPE_CLASS_NUMBER);
        row3.addView(depthText);

        TextView textView3 = ViewFactory.createTextView(context);
        textView3.setLayoutParams(mlp3);
        textView3.setText("衛");
        ViewFactory.setBackgroundByIndex(textView3, 3);
        row3.addView(textView3);


        // chamber
        LinearLayout row4 = createRow();
        row4.setPadding(0, 0, 0, 0);
        rowLayout.addView(row4);

        ViewGroup.MarginLayoutParams mlp4 = ViewFactory.wrapParams();
        mlp4.setMargins(0, 0, marginPx, 0);

        final CodeTableRegistry.ChamberOption[] chamberItems = CodeTableRegistry.getChambers().toArray(new CodeTableRegistry.ChamberOption[0]);
        chamberSpinner = createSpinner(chamberItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.ChamberOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("Chamber: %s", selected.getId()));
                chamberEdit.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);
        chamberSpinner.setMinimumWidth(adjustedValue2);//個性化設置寬度
        ViewFactory.setDropDownWidth(chamberSpinner,adjustedValue2);
        if(bathrooms!=null) {
            chamberSpinner.setSelection(indexOfId(bathrooms1, bathroomsHasAdditionalPlan ? "+" : formatNumber(bathrooms)));
        }
        row4.addView(chamberSpinner);

        // Puts the chamber spinner on its first entry before the stored chamber value is applied.
        // When chamber is null this entry is what stays selected.
        chamberSpinner.setSelection(0);
        if(chamber!=null) {
            chamberSpinner.setSelection(indexOfId(chamberItems, chamberHasAdditionalPlan ? "+" : String.valueOf(chamber)));
        }
        String _area4 = chamberHasAdditionalPlan ? String.valueOf(chamber):null;
        InputFilter[] filters4 = {
                new InputFilter.LengthFilter(2)
        };
        FieldValidator[] f4 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        chamberEdit = createFormEditText(_area4, null, filters4,
                new FieldValidator[]{new ValidatorChain(f4)},
                mlp4,  // set widget layout params
                null,
                null,
                null);
        chamberEdit.setVisibility(bathroomsHasAdditionalPlan? VISIBLE:GONE);
        chamberEdit.setMinWidth(minWidthPx);//個性化設置寬度
        chamberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        row4.addView(chamberEdit);

        TextView textView4 = ViewFactory.createTextView(context);
        textView4.setLayoutParams(mlp4);
        textView4.setText("室");
        ViewFactory.setBackgroundByIndex(textView4, 3);
        row4.addView(textView4);

        // balcony
        LinearLayout row5 = createRow();
        row5.setPadding(0, 0, 0, 0);
        rowLayout.addView(row5);

        ViewGroup.MarginLayoutParams mlp5 = ViewFactory.wrapParams();
        mlp5.setMargins(0, 0, marginPx, 0);

        List<CodeTableRegistry.BalconyOption> balconyOptionList = CodeTableRegistry.getBalconies();
        final CodeTableRegistry.BalconyOption[] balconyItems = balconyOptionList.toArray(new CodeTableRegistry.BalconyOption[0]);

        balconySpinner = createSpinner(balconyItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.BalconyOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("balcony: %s", selected.getId()));
                // The balcony input is shown only while "+" is selected.
                balconyEdit.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);

        if(balcony!=null) {
            balconySpinner.setSelection(indexOfId(balconyItems, balconyHasAdditionalPlan ? "+" : String.valueOf(balcony)));
        }

        row5.addView(balconySpinner);

        String _area5 = balconyHasAdditionalPlan ? String.valueOf(balcony):null;
        InputFilter[] filters5 = {
                new InputFilter.LengthFilter(2)
        };
        FieldValidator[] f5 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        balconyEdit = createFormEditText(_area5, null, filters5,
                new FieldValidator[]{new ValidatorChain(f5)},
                mlp5,  // set widget layout params
                null,
                null,
                null);
        balconyEdit.setVisibility(balconyHasAdditionalPlan?VISIBLE:GONE);
        balconyEdit.setMinWidth(minWidthPx);//個性化設置寬度
        balconyEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        row5.addView(balconyEdit);

        TextView textView5 = ViewFactory.createTextView(context);
        textView5.setLayoutParams(mlp5);
        textView5.setText("陽台");

        ViewFactory.setBackgroundByIndex(textView5, 3);
        row5.addView(textView5);


        // kitchen
        LinearLayout row6 = createRow();
        row6.setPadding(0, 0, 0, 0);
        rowLayout.addView(row6);

        ViewGroup.MarginLayoutParams mlp6 = ViewFactory.wrapParams();
        mlp6.setMargins(0, 0, marginPx, 0);

        List<CodeTableRegistry.KitchenOption> rooms6 = CodeTableRegistry.getKitchens();
        final CodeTableRegistry.KitchenOption[] kitchens = rooms6.toArray(new CodeTableRegistry.KitchenOption[0]);

        directionSpinner = createSpinner(kitchens, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.KitchenOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("kitchen: %s", selected.getId()));
                // The kitchen spinner is stored in directionSpinner, and its "+" entry shows
                // baseField.
                baseField.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }, 2);

        if(kitchen!=null) {
            directionSpinner.setSelection(indexOfId(kitchens, kitchenHasAdditionalPlan?"+":String.valueOf(kitchen)));
        }

        row6.addView(directionSpinner);

        String _area6 = kitchenHasAdditionalPlan?String.valueOf(kitchen):null;
        InputFilter[] filters6 = {
                new InputFilter.LengthFilter(2)
        };
        FieldValidator[] f6 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        baseField= createFormEditText(_area6, null, filters6,
                new FieldValidator[]{new ValidatorChain(f6)},
                mlp6,  // set widget layout params
                null,
                null,
                null);
        baseField.setVisibility(kitchenHasAdditionalPlan?VISIBLE:GONE);
        baseField.setMinWidth(minWidthPx);//個性化設置寬度
        baseField.setInputType(InputType.TYPE_CLASS_NUMBER);
        row6.addView(baseField);

        LinearLayout.LayoutParams lpWC6 = ViewFactory.wrapParams();
        TextView textView6 = ViewFactory.createTextView(context);
        textView6.setLayoutParams(lpWC6);
        textView6.setText("廚房");
        ViewFactory.setBackgroundByIndex(textView6, 3);
        row6.addView(textView6);

    }


    /**
     * Appends the total price section: a decimal input followed by its unit label and, for most
     * use codes, a checkbox for whether the price includes parking.
     */
    public void setupListprice(ViewGroup parent){

        // Layer 1: outer background layout
        LinearLayout outerLayout = createColumn();
        parent.addView(outerLayout);

        LinearLayout.LayoutParams lpWC = ViewFactory.wrapParams();
        View view = createLabel("總價");
        view.setLayoutParams(lpWC);
        outerLayout.addView(view);

        // Layer 2: padding area
        LinearLayout rowLayout = createRow();
        rowLayout.setPadding(0, 0, 0, 0);

        rowLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.addView(rowLayout);

        LinearLayout lly1 = createRow();
        lly1.setPadding(0, 0, 0, 0);

        rowLayout.addView(lly1);

        LinearLayout lly2 = createRow();
        lly2.setPadding(0, 0, 0, 0);

        rowLayout.addView(lly2);

        lly2.addView(this.createColoredSection("總價前台顯示為整數"));


        Double listprice = this.listing.getListprice();
        String isprace = this.listing.getIsPriceIncludingParkings();
        boolean checkPrice = false;

        // Only the exact value "Y" starts the checkbox checked. Null or any other string leaves it
        // unchecked.
        if (isprace != null && isprace.intern() == "Y") {
            checkPrice = true;
        }

        ViewGroup.MarginLayoutParams mlp = ViewFactory.wrapParams();
        mlp.setMargins(0, 0, marginPx, 0);

        // The stored price is shown with up to two decimals and no trailing zeros, e.g. 1200.0
        // gives "1200", 1234.5 gives "1234.5" and 3.456 gives "3.46". A null price leaves the
        // field empty.
        String _floor = listprice!=null?new DecimalFormat("0.##").format(listprice):null;
        // The length cap counts the decimal point too, so "12345.6" already uses all 7 characters.
        InputFilter[] filters = {
                new InputFilter.LengthFilter(7),
                new DecimalInputFilter(1)
        };
        FieldValidator[] f10 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入總價", "^\\d+(?:\\.\\d+)?$")
        };

        floorSizeField = createFormEditText(_floor, null, filters,
                new FieldValidator[]{new ValidatorChain(f10)},
                mlp,  // set widget layout params
                true,
                6,
                2);
        floorSizeField.setMinimumWidth(minWidthPx);//個性化設置寬度
        floorSizeField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        lly1.addView(floorSizeField);

        TextView textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(mlp);
        textView.setText("萬");

        ViewFactory.setBackgroundByIndex(floorSizeField, 3);
        lly1.addView(textView);

        // The checkbox is created only when the listing is neither a parking use code nor use code
        // five. In the other cases this method leaves hasBalconyBox unassigned, so readers of the
        // field must allow for null.
        if (!listing.isParkingUsecode() && !listing.isUsecodeFive()) {
            hasBalconyBox = new CheckBox(context);
            hasBalconyBox.setSingleLine();
            hasBalconyBox.setText("包含車位價格");
            hasBalconyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CheckBox hasBalconyBox = (CheckBox) buttonView;
                }
            });
            hasBalconyBox.setChecked(checkPrice);
            lly1.addView(hasBalconyBox);
        }
    }

    /**
     * Appends the main size section: a decimal area input followed by its unit label, with the
     * section label chosen by listing type.
     */
    public void setupMainsize(ViewGroup parent){

        // Layer 1: outer background layout
        LinearLayout outerLayout = createColumn();
        parent.addView(outerLayout);

        LinearLayout.LayoutParams lpWC = ViewFactory.wrapParams();
        View view;
        // Sale listings label this field as the main building, other listings as usable area, and
        // both feed the same mainsize value.
        if (listing.isSale()){
            view = createLabel("主建物");
        } else {
            view = createLabel("使用坪數");
        }
        view.setLayoutParams(lpWC);
        outerLayout.addView(view);

        // Layer 2: padding area
        LinearLayout rowLayout = createRow();
        rowLayout.setLayoutParams(ViewFactory.matchWrapParams());
        outerLayout.addView(rowLayout);


        Double mainsize = this.listing.getMainsize();

        // A main size of 0 is treated like null and shows an empty field rather than "0", so the
        // required validator makes the user enter a value.
        String _areaField = mainsize!=null&&mainsize!=0?formatNumber(mainsize):null;
        // The length cap includes the decimal point, e.g. "1234.5" fills all 6 characters.
        InputFilter[] filters = {
                new InputFilter.LengthFilter(6),
                new DecimalInputFilter(3, true)
        };
        FieldValidator[] f10 = {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$")
        };


        buildAreaField = createFormEditText(_areaField, null, filters,
                new FieldValidator[]{new ValidatorChain(f10)},
                lpWC,  // set widget layout params
                true,
                null,
                2);
        buildAreaField.setMinimumWidth(minWidthPx);//個性化設置寬度
        buildAreaField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        rowLayout.addView(buildAreaField);

        LinearLayout.LayoutParams lpWC2 = ViewFactory.wrapParams();
        // A left margin on the label, rather than a right margin on the input, separates the unit
        // from the field.
        lpWC2.leftMargin = marginPx;
        TextView textField = new TextView(context);
        textField.setLayoutParams(lpWC2);

        textField.setText("坪");
        textField.setTextColor(textColor);
        textField.setTextSize(textSize);
        ViewFactory.setBackgroundByIndex(buildAreaField, 3);
        rowLayout.addView(textField);
    }

}
