package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;
import com.zennotia.mobile.util.StyledText;
import java.util.ArrayList;
import java.util.List;
import kit.Logger;
import kit.LoggerFactory;
import textutil.StringUtils;
import validators.FieldValidator;
import validators.RequiredValidator;

/**
 * Scrolling form that builds its sections from the HouseEditModel in listing. Each setup method
 * adds one column to the given root and keeps the input views it creates in public fields.
 */
public class PropertyFormView extends ScrollView {

    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);

    public Spinner typeSpinner;
    public FormEditText addressEdit;
    public Spinner chamberSpinner;
    public FormEditText findateInput;
    public FormEditText completionYearEdit;
    public FormEditText completionMonthEdit;
    public int textSize;
    public FormEditText completionDayEdit;
    public int textColor;
    public FormEditText depositAmountInput;
    public Spinner depositMonthSpinner;
    public int marginPx;
    public int minWidthPx;
    public FormEditText alleyEdit;
    public LinearLayout ageRow;
    public Spinner findateMonthSpinner;
    public FormEditText baseField;
    public FormEditText areaInput;
    public FormEditText bathInput;
    public FormEditText unitInput;
    public FormEditText floorInput;
    public LinearLayout findateRow;
    public LinearLayout baseSizeLayout;
    public LinearLayout dateDetailRow;
    public View ageDetailRow;
    public SwitchCompat multiFloor;
    public FormEditText communityInput;
    public Spinner cookSpinner;
    public List<CheckBox> checkBoxes2;
    public CheckBox hasBalconyBox;
    public Context context;
    public String objind;
    public CheckBox ageCheck;
    public HouseEditModel listing;
    public SwitchCompat communitySwitch;
    public List<String> cityNames;
    public Spinner cityspinner;
    public androidx.appcompat.app.a_2 dialog2;
    public FormEditText depthEdit;
    public Spinner areaspinner;
    public Spinner forspinner;
    public Spinner directionSpinner;
    public Spinner sectionSpinner;
    public final boolean editable;
    public final String formKey;
    public final String formCategory;
    public final String formType;
    public boolean buildDateMode;

    /**
     * Cook section: one spinner of rent cook options, preselected from the listing's cook id.
     */
    public void setupCook(ViewGroup root) {
        ViewGroup resView = createColumn();
        root.addView(resView);

        LinearLayout.LayoutParams params = ViewFactory.wrapParams();

        View cardView = createSectionLayout("\u958b\u4f19");
        cardView.setLayoutParams(params);
        resView.addView(cardView);

        LinearLayout layout = createRow();
        layout.setLayoutParams(ViewFactory.matchWrapParams());
        resView.addView(layout);

        String cook = this.listing.getCook();
        // 將 List<CookOption> 轉成 CookOption[]
        CodeTableRegistry.CookOption[] cookArr = CodeTableRegistry.getRentCooks().toArray(new CodeTableRegistry.CookOption[0]);
        this.cookSpinner = createSpinner(cookArr, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LOG.debug("onItemSelected callback");
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.CookOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("cook: %s", selected.getId()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* no-op */ }
        },2);

        // With no stored cook the spinner keeps its default position.
        if (cook != null) {
            cookSpinner.setSelection(indexOfId(cookArr, cook));
        }

        layout.addView(cookSpinner);
    }

    /**
     * Deposit section: a month spinner, plus an amount field with a unit label shown only for
     * option "0".
     */
    public void setupDepositM(ViewGroup root) {

        ViewGroup resView = createColumn();
        root.addView(resView);

        LinearLayout.LayoutParams params = ViewFactory.wrapParams();

        View cardView = createSectionLayout("\u62bc\u91d1");
        cardView.setLayoutParams(params);
        resView.addView(cardView);

        LinearLayout baseLayout = createRow();
        baseLayout.setPadding(0, 0, 0, 0);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        resView.addView(baseLayout);

        LinearLayout layout = createRow();
        layout.setPadding(0, 0, 0, 0);
        baseLayout.addView(layout);

        // Holder for the amount field and its label. The spinner listener toggles it as one unit.
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setLayoutParams(ViewFactory.wrapParams());

        Integer deposit_m = this.listing.getDepositM();
        Long deposit = this.listing.getDeposit();

        LinearLayout.LayoutParams params2 = ViewFactory.wrapParams();
        params2.setMargins(0, 0, marginPx, 0);
        // 押金
        CodeTableRegistry.DepositOption[] arr = CodeTableRegistry.getRentDeposits().toArray(new CodeTableRegistry.DepositOption[0]);
        this.depositMonthSpinner = createSpinner(arr, params2, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.DepositOption selected = (CodeTableRegistry.DepositOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("deposit_m: %s", selected.getId()));
                // INVISIBLE rather than GONE keeps the row's width, so the spinner does not shift
                // when the amount box hides.
                layout2.setVisibility(selected.getId().intern() == "0" ? View.VISIBLE : View.INVISIBLE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        },2);

        if (deposit_m != null) {
            depositMonthSpinner.setSelection(indexOfId(arr, String.valueOf(deposit_m)));
        }
        layout.addView(depositMonthSpinner);

        // At most 7 digits, number keyboard only. With no stored deposit the box starts empty.
        depositAmountInput = createFormEditText(
                deposit != null ? String.valueOf(deposit) : null,
                null,
                new InputFilter[] {new InputFilter.LengthFilter(7)},
                null,
                params2,
                Boolean.TRUE,
                6,
                3
        );
        depositAmountInput.setMinimumWidth(minWidthPx);
        depositAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout2.addView(depositAmountInput);

        TextView textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(params2);
        textView.setText("\u5143");
        ViewFactory.setBackgroundByIndex(textView, 2);
        layout2.addView(textView);

        layout.addView(layout2);
    }


    /**
     * Direction row: a plain label followed by a spinner of direction options, preselected from
     * the listing.
     */
    public void setupDir(ViewGroup root){
        ViewGroup viewRes = createColumn();
        root.addView(viewRes);

        LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        params.setMargins(0,0,marginPx, 0);
        TextView dirLabel = new TextView(context);
        dirLabel.setLayoutParams(params);
        dirLabel.setText("\u671d\u5411");
        dirLabel.setTextColor(textColor);
        dirLabel.setTextSize(textSize);
        viewRes.addView(dirLabel);

        CodeTableRegistry.DirectionOption[] arr = CodeTableRegistry.getDirections().toArray(new CodeTableRegistry.DirectionOption[0]);
        directionSpinner = createSpinner(arr, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LOG.debug("onItemSelected callback");
                CodeTableRegistry.BaseOption selected = (CodeTableRegistry.DirectionOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("click : %s", selected.getId()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* no-op */ }
        },2);

        viewRes.addView(directionSpinner);

        String direction = listing.getDirection();
        if (direction != null) {
            directionSpinner.setSelection(indexOfId(arr, direction));
        }
    }

    /**
     * Equipment section: one checkbox per rent equipment option, three per row, each tagged with
     * its option id.
     */
    public void setupEquipment(ViewGroup root) {

        ViewGroup layout = createColumn();
        root.addView(layout);

        LinearLayout.LayoutParams params = ViewFactory.wrapParams();

        View cardView = createSectionLayout("\u63d0\u4f9b\u8a2d\u5099");
        cardView.setLayoutParams(params);
        layout.addView(cardView);

        LinearLayout baseLayout = createRow();
        baseLayout.setPadding(0, 0, 0, 0);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(baseLayout);

        Integer val = this.listing.getEquipment();
        LinearLayout.LayoutParams params2 = ViewFactory.wrapParams();
        params2.setMargins(0, 0, marginPx, 0);

        final List<CheckBox> boxes = new ArrayList<>();
        List<CodeTableRegistry.EquipmentOption> equiments = CodeTableRegistry.getRentEquipments();
        LinearLayout linear = null;
        CheckBox lastBox = null;
        for (int i=0; i<equiments.size(); i++) {
            // A new row starts at every third option, so 7 options give rows of 3, 3 and 1. Index
            // 0 always creates one before the first addView.
            if (i%3 == 0) {
                linear = createRow();
                linear.setPadding(0, 0, 0, 0);
                linear.setGravity(Gravity.CENTER_VERTICAL);
                baseLayout.addView(linear);
            }
            CodeTableRegistry.EquipmentOption item = equiments.get(i);
            CheckBox checkBox = ViewFactory.createCheckBox(context);
            checkBox.setTag(item.getId());    //tag = id
            checkBox.setText(item.getTit());
            if (val != null) {
                // Every option id must parse as an int, or this throws NumberFormatException. The
                // box is checked when hasFlag matches that number against the stored equipment
                // value.
                checkBox.setChecked(hasFlag(val, Integer.parseInt(item.getId())));
            }
            linear.addView(checkBox);
            if (item.getId().intern() == "999999") {
                lastBox = checkBox;
            }
            boxes.add(checkBox);
        }
        this.checkBoxes2 = boxes;
        // 勾選 "999999" 時同步勾選或取消其他所有項目
        lastBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CheckBox box : boxes) {
                if (((String) box.getTag()).intern() != "999999") {
                    box.setChecked(isChecked);
                }
            }
        });
    }

    /**
     * Building age section. The user gives either years plus months, or a completion date, or
     * (sale listings only) marks the age as unknown. buildDateMode records which of the first two
     * is active.
     */
    public void setupFindate(ViewGroup root) {
        findateRow = createColumn();
        root.addView(findateRow);

        String agetype = this.listing.getAgetype();
        // The whole section starts hidden only when "findat" is not enabled and the age type is
        // "P".
        if (!isSectionEnabled("findat") && agetype != null) {
            if (agetype.equals("P")) {
                findateRow.setVisibility(View.GONE);
            }
        }

        LinearLayout.LayoutParams params = ViewFactory.wrapParams();

        View cardView;
        if (this.listing.isSale()) {
            cardView = createLabel("\u5c4b\u9f61");
        } else {
            cardView = createSectionLayout("\u5c4b\u9f61");
        }
        // Assumes both label builders return a LinearLayout. Otherwise the cast throws
        // ClassCastException.
        ageRow = (LinearLayout) cardView;
        cardView.setLayoutParams(params);
        findateRow.addView(cardView);

        LinearLayout baseLayout = createRow();
        baseLayout.setPadding(0, 0, 0, 0);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        findateRow.addView(baseLayout);

        LinearLayout layout = createRow();
        baseSizeLayout = layout;
        layout.setPadding(0, 0, 0, 0);
        baseLayout.addView(layout);

        Double findate = this.listing.getFindate();
        Integer findate_months = this.listing.getFindateMonths();
        String buildDate = this.listing.getBuildDate();
        boolean isFindateTypeOne = this.listing.isFindateTypeOne();

        // Months count only when present and non-zero.
        boolean hasMonth = findate_months != null && !StringUtils.isEmpty(String.valueOf(findate_months)) && !(findate_months == 0);
        // Years are prefilled when they are positive or when months are set. Years 0.0 with 6
        // months shows "0" plus 6 months. Years 0.0 with no months leaves the box empty.
        boolean hasFindate = findate != null && (hasMonth || findate > 0);

        // Created before the years input so its text watcher can capture them.
        Spinner ageMonthSpinner = new Spinner(context);
        TextView textView2 = ViewFactory.createTextView(context);

        LinearLayout.LayoutParams params2 = ViewFactory.wrapParams();
        params2.setMargins(0, 0, marginPx, 0);

        boolean isSale = this.listing.isSale();
        findateInput = createFormEditText(
                hasFindate ? formatNumber(findate) : null,
                !isSale ? "(\u975e\u5fc5\u586b\u6b04\u4f4d)" : null,
                new InputFilter[]{new InputFilter.LengthFilter(4)},
                new FieldValidator[]{new RequiredValidator("\u8f38\u5165\u4e0d\u80fd\u70ba\u7a7a") },
                params2,
                Boolean.TRUE,
                6,
                2
        );
        // Both minimums are set because the view and the text view each keep one. Non-sale
        // listings get 2.5 times the width, e.g. 40px becomes 100px (the int cast truncates).
        findateInput.setMinimumWidth(!isSale ? (int) (minWidthPx * 2.5) : minWidthPx);
        findateInput.setMinWidth(!isSale ? (int) (minWidthPx * 2.5) : minWidthPx);
        findateInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        findateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String a = s.toString();
                    // 年份為空、帶小數或大於 0 時隱藏月份
                    boolean b = StringUtils.isEmpty(a) || a.matches("^\\d+\\.(:?[1-9])?$") || Double.valueOf(a) > 0;
                    ageMonthSpinner.setVisibility(b ? View.GONE : View.VISIBLE);
                    textView2.setVisibility(b ? View.GONE : View.VISIBLE);
                }catch (NumberFormatException ex) {
                    LOG.error(ex.getMessage());
                }
            }
        });
        layout.addView(findateInput);

        TextView textView1 = ViewFactory.createTextView(context);
        textView1.setLayoutParams(params2);
        textView1.setText("\u5e74");
        ViewFactory.setBackgroundByIndex(textView1, 3);
        layout.addView(textView1);

        Spinner monthSpinner = ageMonthSpinner;
        CodeTableRegistry.MonthOption[] arr = CodeTableRegistry.getFindateMonths().toArray(new CodeTableRegistry.MonthOption[0]);
        this.findateMonthSpinner = ageMonthSpinner;
        setupSpinner(monthSpinner, arr, params2, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.BaseOption selected =  (CodeTableRegistry.MonthOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("findate_months: %s", selected.getId()));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        },2);

        monthSpinner.setGravity(Gravity.RIGHT);
        // Without a stored month the spinner and its label start hidden. The text watcher can show
        // them later.
        if (hasMonth){
            monthSpinner.setSelection(indexOfId(arr, String.valueOf(findate_months)));
        } else {
            monthSpinner.setVisibility(View.GONE);
        }
        layout.addView(monthSpinner);

        textView2.setLayoutParams(params2);
        textView2.setText("\u6708");
        if (!hasMonth){
            textView2. setVisibility(View.GONE);
        }
        ViewFactory.setBackgroundByIndex(textView2, 3);
        layout.addView(textView2);

        LinearLayout layout2 = createRow();
        layout2.setPadding(0, 0, 0, 0);
        baseLayout.addView(layout2);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        TextView textView4 = ViewFactory.createTextView(context);

        textView4.setLayoutParams(params2);
        textView4.setText("\u82e5\u5c0f\u65bc\u4e00\u5e74\uff0c\u5e74\u4efd\u8acb\u586b0");
        textView4.setTextSize(14);
        ViewFactory.setBackgroundByIndex(textView4, 2);
        layout2.addView(textView4);

        LinearLayout layout3 = null;
        if (this.listing.isSale()) {
            String findateUnknow = this.listing.getFindateUnknow();
            layout3 = createRow();
            layout3.setPadding(0, 0, 0, 0);
            baseLayout.addView(layout3);

            ageCheck = ViewFactory.createCheckBox(context);

            ageCheck.setText("\u5c4b\u9f61\u4e0d\u8a73");
            ageCheck.setSingleLine();//只能單行
            ageCheck.setEllipsize(TextUtils.TruncateAt.END);
            // Checking "unknown" hides the years and months rows and the switch link. Any change
            // of this box leaves build-date mode.
            ageCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                layout2.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                layout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                // Null on the first build: setChecked below fires this listener before
                // ageDetailRow is assigned.
                if (ageDetailRow != null) {
                    ageDetailRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
                this.buildDateMode = false;
            });

            ageCheck.setChecked(!StringUtils.isEmpty(findateUnknow) && findateUnknow.equals("1"));
            layout3.addView(ageCheck);
        }

        boolean ageCkecked = (ageCheck != null && ageCheck.isChecked());
        dateDetailRow = createRow();
        dateDetailRow.setPadding(0, 0, 0, 0);
        baseLayout.addView(dateDetailRow);
        // The date row stays hidden until the switch link enters build-date mode.
        dateDetailRow.setVisibility(View.GONE);
        // The three completion fields are assigned as arguments, so the fields are set before
        // buildDateFields runs.
        buildDateFields(
                params2,
                buildDate,
                dateDetailRow,
                "\u5efa\u7bc9\u5b8c\u5de5\u65e5\u671f\u586b\u5beb\u932f\u8aa4\uff0c\u8acb\u91cd\u65b0\u586b\u5beb",
                "<=",
                completionYearEdit = createReadOnlyEditText(),
                completionMonthEdit = createReadOnlyEditText(),
                completionDayEdit = createReadOnlyEditText()

        );

        TextView locationTextView = ViewFactory.createTextView(context);
        TextView txtAgeNotice = ViewFactory.createTextView(context);
        baseLayout.addView(txtAgeNotice);
        LinearLayout noticeRow = createRow();
        noticeRow.setPadding(0, 0, 0, 0);
        ageDetailRow = noticeRow;
        baseLayout.addView(noticeRow);


        txtAgeNotice.setText(new StyledText("\u7cfb\u7d71\u5c07\u6309\u6240\u8f38\u5165\u65e5\u671f\u8a08\u7b97\u5c4b\u9f61").color("#098375").build());
        txtAgeNotice.setVisibility(View.GONE);

        locationTextView.setText("\u6539\u4ee5\u5efa\u7bc9\u5b8c\u5de5\u65e5\u671f\u8f38\u5165");
        locationTextView.setTextColor(Color.parseColor("#136DF6"));
        locationTextView.setSingleLine();
        locationTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Applied here because the listener call during setChecked above may have seen no
        // ageDetailRow yet.
        ageDetailRow.setVisibility(ageCkecked ? View.GONE : View.VISIBLE);
        // layout3 is reassigned above, so the lambda needs this final copy. It is null for
        // non-sale listings.
        final LinearLayout unknownRow = layout3;
        // 在屋齡輸入與建築完工日期輸入之間切換
        locationTextView.setOnClickListener(clicked -> {
            final boolean isExist = this.ageCheck != null;
            final boolean unKnow = this.ageCheck != null && this.ageCheck.isChecked();
            // The switch goes to date entry when the years row is showing or the age is marked
            // unknown. Otherwise it returns to years entry.
            final boolean isVisibility = unKnow || layout.getVisibility() == View.VISIBLE;
            if (isVisibility) {
                locationTextView.setText("\u6539\u4ee5\u5c4b\u9f61\u8f38\u5165");
                txtAgeNotice.setVisibility(View.VISIBLE);
                this.setAgeLabel(true);
                // Must come before the hides and the flag below. Unchecking fires the checkbox
                // listener, which re-shows both rows and clears buildDateMode.
                if (unKnow) {
                    ageCheck.setChecked(false);
                }
                layout2.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                // The unknown row exists only when ageCheck was created, i.e. for sale listings.
                if (isExist) {
                    unknownRow.setVisibility(View.GONE);
                }
                this.buildDateMode = true;
                dateDetailRow.setVisibility(View.VISIBLE);
            } else {
                locationTextView.setText("\u6539\u4ee5\u5efa\u7bc9\u5b8c\u5de5\u65e5\u671f\u8f38\u5165");
                txtAgeNotice.setVisibility(View.GONE);
                this.setAgeLabel(false);
                // Returning to years entry keeps the rows hidden while the age is still marked
                // unknown.
                layout2.setVisibility(unKnow ? View.GONE : View.VISIBLE);
                layout.setVisibility(unKnow ? View.GONE : View.VISIBLE);
                if (isExist) {
                    unknownRow.setVisibility(View.VISIBLE);
                }
                this.buildDateMode = false;
                dateDetailRow.setVisibility(View.GONE);
            }

        });

        ImageView drawableView = new ImageView(context);
        drawableView.setImageResource(R.drawable.ic_notice2);
        noticeRow.addView(drawableView);

        LinearLayout.LayoutParams addressParams = ViewFactory.wrapParams();
        addressParams.leftMargin = dpToPx(5);
        locationTextView.setLayoutParams(addressParams);
        noticeRow.addView(locationTextView);

        // Listings of findate type one open in date entry. At this point the years row is visible,
        // so the click takes the date branch.
        if (isFindateTypeOne
                && !ageCkecked) { // 屋齡不詳已勾選時維持屋齡輸入
            locationTextView.performClick();
        }

    }
}
