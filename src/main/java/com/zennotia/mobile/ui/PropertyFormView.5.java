package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.util.StyledText;
import kit.AppLogger;
import kit.AppLoggerFactory;
import textutil.TextChecks;
import validators.FieldValidator;
import validators.RangeValidator;
import validators.RequiredValidator;
import validators.ValidatorChain;
import views.ViewTools;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PropertyFormView extends ScrollView {
    public interface AddressListener {
        void onCancel();

        void onFieldsReady(View next, Map<String, Object> attributes);

        void onAddressEdit(View view, String zipText, String addressText, String hidden);

        void onAreaSelected(View view, String city, String road, String section);

        void onCommunityClick(View view, String body, String result);

        void onCommunityToggled(boolean checked, String message);
    }

    public static final AppLogger LOG = AppLoggerFactory.getLogger(PropertyFormView.class);
    public int minWidthPx;

    public final String hnameKey;
    public final String cityKey;
    public final String distKey;
    public final String sectionKey;
    public final String hidKey;

    public final String greaterOp;

    public final boolean editable;
    public Context context;
    public Map<String, Object> attributes;
    public String houseId;

    public Spinner citySpinner;
    public Spinner areaSpinner;
    public Spinner sectionSpinner;
    public List<String> cityNames;
    public List<String> districtNames;
    public List<String> commNames;
    public FormEditText hnameEdit;
    public FormEditText addressInput;
    public FormEditText communityInput;
    public Spinner typeSpinner;
    public Spinner buildingSpinner;
    public FormEditText ageInput;
    public Spinner ageSpinner;
    public FormEditText bathInput;
    public Spinner bathroomSpinner;
    public FormEditText basementSizeField;
    public FormEditText addressEdit;
    public SwitchCompat communitySwitch;
    public View ageDetailRow;
    public FormEditText entrustYearEdit;
    public RadioGroup firstRadioGroup;
    public RadioGroup exclusiveRadioGroup;
    public SwitchCompat multiFloorSwitch;
    public LinearLayout basicInfoLayout;
    public LinearLayout dateDetailRow;
    public LinearLayout extraDetailLayout;
    public Spinner floorSpinner;
    public Spinner balconySpinner;
    public SwitchCompat alleySwitch;
    public SwitchCompat openPatternSwitch;

    public AlertDialog dialog;
    public AlertDialog auxDialog;
    public AlertDialog confirmDialog;

    public final LandSection defaultSection;
    public List<LandSection> landSections;

    public boolean addressEnabled;
    public PropertyListing listing;
    public AddressListener listener;
    public View nextBtn;

    public void showLandSectionDialog(List<LandSection> sections) {
        LOG.log("showLandSectionDialog callback");
        // Only one section picker is kept open: an earlier one is cancelled before the new one
        // replaces the field.
        if (null != dialog && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
        landSections = ensureDefaultSection(sections);
        AlertDialog pickerDialog = new AlertDialog.Builder(context).create();
        dialog = pickerDialog;

        ItemPickerView picker = new ItemPickerView(context);
        picker.setHan(new ItemPickerView.ItemPickerListener() {
            @Override
            public void onItemClick(String name) {
                LOG.log("click section: " + name);
                LandSection section = PropertyFormView.getSectionInfo(PropertyFormView.this, name);
                setLandSection(section);

                pickerDialog.dismiss();
                // Community names are cleared after every section pick.
                PropertyFormView.this.commNames = null;
            }

            @Override
            public void onCancel() {
                if (null == pickerDialog) {
                    return;
                }
                pickerDialog.dismiss();
            }

        });
        int offset = dpToPx(10);
        picker.setPadding(offset, offset, offset, offset);
        picker.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        // The picker gets its own copy, so it does not share the list stored in landSections.
        picker.setDat(new ArrayList<>(landSections));

        pickerDialog.setView(picker, 0, 0, 0, 0);
        pickerDialog.show();
        // Window sizing is applied after show(), once the dialog window exists and its attributes
        // can be copied. The dialog then spans the full width and wraps its height.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(pickerDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        pickerDialog.getWindow().setAttributes(params);
        LOG.log("listLandSection done");
    }

    public final void configureInput(
            FormEditText fe,
            String initValueWhenEdit,
            String hintWhenAdd,
            InputFilter[] filters,
            FieldValidator[] frmFields,
            ViewGroup.LayoutParams lp,
            Boolean singleLine,
            Integer imeOptions,
            Integer bgIdx
    ) {
        if (null != lp) {
            fe.setLayoutParams(lp);
        }
        // A null or empty hint leaves the existing hint in place. Every other argument is applied
        // only when non-null.
        if (!TextChecks.isEmpty(hintWhenAdd)) {
            fe.setHint(hintWhenAdd);
        }
        if (null != filters) {
            fe.setFilters(filters);
        }
        if (null != frmFields) {
            fe.b();
            for (FieldValidator v : frmFields) {
                fe.a(v);
            }
        }
        if (null != imeOptions) {
            fe.setImeOptions(imeOptions.intValue());
        }
        if (null != singleLine) {
            fe.setSingleLine(singleLine.booleanValue());
        }
        // Filters are installed before the text is set, and setText runs the field's input
        // filters. So the initial value is cut by a LengthFilter just like typed input.
        if (null != initValueWhenEdit) {
            fe.setText(initValueWhenEdit);
        }
        if (null != bgIdx) {
            ViewFactory.setBackgroundByIndex(fe, bgIdx);
        }
    }

    public void showRoadsDialog(List<String> roads) {
        LOG.log("showRoadsDialog callback");
        // The road picker uses confirmDialog, separate from the section picker's dialog field, so
        // each replaces only its own earlier instance.
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        districtNames = roads;
        AlertDialog pickerDialog = new AlertDialog.Builder(context).create();
        confirmDialog = pickerDialog;

        ItemPickerView picker = new ItemPickerView(context);
        picker.setHan(new ItemPickerView.ItemPickerListener() {

            @Override
            public void onItemClick(String name) {
                LOG.log("click road: " + name);
                setRoad(name);

                pickerDialog.dismiss();
                commNames = null;
            }

            @Override
            public void onCancel() {
                if (null == pickerDialog) {
                    return;
                }
                pickerDialog.dismiss();
            }

        });
        int offset = dpToPx(10);
        picker.setPadding(offset, offset, offset, offset);
        picker.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        picker.setDat(new ArrayList<>(roads));

        pickerDialog.setView(picker, 0, 0, 0, 0);
        pickerDialog.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(pickerDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        pickerDialog.getWindow().setAttributes(params);
        LOG.log("listaddr done");
    }

    public final void setupSpinner(
            Spinner spinner,
            Object[] options,
            LinearLayout.LayoutParams lp,
            AdapterView.OnItemSelectedListener lis,
            Integer bgIdx
    ) {
        // Only sale listings get the bordered, padded spinner look. bgIdx is applied afterwards.
        if (this.listing.isSale()) {
            ViewFactory.applySpinnerBorder(this.context, spinner);
            int verticalPadding = dpToPx(8);
            int horizontalPadding = dpToPx(12);
            spinner.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
        if (null != lp) {
            spinner.setLayoutParams(lp);
        }
        if (null != options) {
            spinner.setAdapter(createAdapter(options));
        }
        if (null != lis) {
            spinner.setOnItemSelectedListener(lis);
        }
        if (null != bgIdx) {
            ViewFactory.setBackgroundByIndex(spinner, bgIdx);
        }
    }

    public String formatNumber(double v) {
        // Whole values print without a fraction: 3.0 gives "3", while 3.5 stays "3.5". Values
        // outside the long range saturate on the cast, fail the equality test and print in double
        // form, as do NaN and infinities.
        long k = (long) v;
        if (v == k) {
            return String.valueOf(k);
        } else {
            return String.valueOf(v);
        }
    }

    public int dpToPx(float dp) {
        return ViewFactory.dpToPx(this.context, dp);
    }

    /**
     * This mutates and returns the list passed in, so the caller must pass a mutable list. The
     * default section is inserted at index 0 unless it is already first. A null list yields a new
     * list holding only the default. A copy of the default further down the list is left in place.
     */
    public final List<LandSection> ensureDefaultSection(List<LandSection> sections) {
        if (null == sections) {
            sections = new ArrayList<LandSection>();
        }
        if (sections.isEmpty()
                || !sections.get(0).getSection_name().equals(defaultSection.getSection_name())) {
            sections.add(0, defaultSection);
        }
        return sections;
    }

    public final <T extends View> T findView(View view, Class<T> type) {
        return ViewTools.findFirstChildOfType(view, type);
    }

    public <T extends CodeTableRegistry.BaseOption> int indexOfId(T[] options, String n) {
        // Comparing interned strings with == matches equality for non-null values. The key and
        // every id must be non-null. A miss returns 0, which cannot be told apart from a match at
        // index 0.
        String k = n.intern();
        for (int i = 0; i < options.length; ++i)
            if (options[i].getId().intern() == k)
                return i;
        return 0;
    }

    public <T extends CodeTableRegistry.BaseOption> int indexOfTitle(T[] options, String t) {
        String k = t.intern();
        for (int i = 0; i < options.length; ++i)
            if (options[i].getTit().intern() == k)
                return i;
        return 0;
    }

    /**
     * Returns null when no sections have been loaded or no name matches. The first match wins.
     */
    public final LandSection findSection(String name) {
        if (null == landSections) {
            return null;
        }
        for (int i = 0; i < landSections.size(); ++i) {
            LandSection section = landSections.get(i);
            if (section.getSection_name().equals(name)) {
                return section;
            }
        }
        return null;
    }

    public final Integer indexOfSection(String toFind) {
        if (null == landSections) {
            return null;
        }
        for (int i = 0; i < landSections.size(); ++i) {
            LandSection each = landSections.get(i);
            if (each.getSection_name().equals(toFind)) {
                return i;
            }
        }
        return null;
    }

    public final String[] buildTypeRow(String property) {
        return new String[]{"型式：", property};
    }

    public final String[] buildTypeMismatchRow(String left, String right) {
        // Returns null, meaning no row, when either title is missing or both are the same.
        // Otherwise the row shows the left value.
        if (null == left || null == right || left.intern() == right.intern()) {
            return null;
        }
        return new String[]{"類型：", left};
    }

    public static class LandSection {
        public LandSection(String name) {
            this.section_name = name;
        }

        private String section_name;
        private String lat;
        private String lng;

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

    public FormEditText getHnameEdt() {
        return hnameEdit;
    }

    public View getNextBtn() {
        // The button bar is built once and cached, so later calls return the same view and its
        // listener.
        if (null != nextBtn) {
            return nextBtn;
        }
        int padding2 = dpToPx(16);

        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams someParams = ViewFactory.createRelativeMatchWrapParams();
        someParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        someParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.setLayoutParams(someParams);
        container.setPadding(padding2, padding2, padding2, padding2);

        Button b1 = ViewFactory.createGreenButton(context);
        b1.setLayoutParams(ViewFactory.matchWrapParams());
        b1.setText("保存資料，下一步");
        b1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                LOG.log("onClick callback");
                String input_h = hnameEdit.getText().toString();
                // An empty house name skips the server check and submits straight away.
                if (TextChecks.isEmpty(input_h)) {
                    submitForm(view);
                } else {
                    // the house name is checked on the server before going on
                    Map<String, Object> params = new HashMap<>();
                    params.put("hname", input_h);
                    // hid is sent only when a house id is known.
                    if (!TextChecks.isEmpty(houseId)) {
                        params.put("hid", houseId);
                    }
                    params.put("objind", PropertyFormView.objindOf(PropertyFormView.this));
                    ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(context) {

                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                            super.onRequestSuccess(response);
                            new com.google.gson.e_2();
                            JsonObject json = JsonParser.parseString(response.getJsonData()).getAsJsonObject();
                            // The response must carry a boolean "result" and a string "message". A
                            // rejection and a failed request are both reported through
                            // onCommunityToggled with false.
                            boolean valid = json.get("result").getAsBoolean();
                            String msg = json.get("message").getAsString();
                            if (valid) {
                                submitForm(view);
                            } else {
                                listener.onCommunityToggled(valid, msg);
                            }
                        }

                        @Override
                        public void onRequestFailed(ApiResponse response) {
                            super.onRequestFailed(response);
                            listener.onCommunityToggled(false, response.getMessage());
                        }

                    }, "item.publish.hname.validation", params);
                    request.execute();
                }
            }

        });
        container.addView(b1);
        nextBtn = container;
        return container;
    }

    public LinearLayout createLabel(String text) {
        return createLabelRow(text, true);
    }

    public final CharSequence buildLabel(String text, boolean isRequired) {
        // Required labels get a red " *" appended. Optional ones return the plain text.
        if (!isRequired) {
            return text;
        }
        return new StyledText(text)
                .append(new StyledText(" *").color("#F73131"))
                .build();
    }

    public final void buildSection(LinearLayout container, int padding2, int orderIndex) {
        String sectionTitle = "基本資料";
        String[] info1 = null;
        String[] info2blockOne = null;
        // -1 is the supplementary section. 0 and 1 show the type rows, and 3 and 4 get their own
        // titles. Any other index keeps the default title with no info rows.
        if (orderIndex == -1) {
            sectionTitle = "補充資訊";
        } else if (orderIndex == 0) {
            String usecode = this.listing.getUsecodeTitle();
            String typecode = this.listing.getTypecodeTitle();
            info1 = buildTypeRow(usecode);
            info2blockOne = buildTypeMismatchRow(typecode, usecode);
        } else if (orderIndex == 1) {
            sectionTitle = "出售類型";
            String useCode = this.listing.getUsecodeTitle();
            String typeCode = this.listing.getTypecodeTitle();
            info1 = buildTypeRow(useCode);
            info2blockOne = buildTypeMismatchRow(typeCode, useCode);
        } else if (orderIndex == 3) {
            sectionTitle = "價格資訊";
        } else if (orderIndex == 4) {
            sectionTitle = "刊登提醒";
        }
        // The type-mismatch row is dropped for listings where isSaleFive is true.
        ViewFactory.addSectionWithValues(container, sectionTitle, info1, this.listing.isSaleFive() ? null : info2blockOne);
        LinearLayout sec2 = new LinearLayout(this.context);
        sec2.setLayoutParams(ViewFactory.matchWrapParams());
        sec2.setOrientation(LinearLayout.VERTICAL);
        sec2.setPadding(padding2, 0, padding2, 0);
        container.addView(sec2);
        // Any negative index builds the supplementary form. Other indexes build the numbered form
        // rows.
        if (orderIndex < 0) {
            setupFrm2(sec2);
        } else {
            buildFormRows(sec2, orderIndex);
        }
    }

    public final View createTypeRadioGroups(boolean forParkingKinds) {
        View root = LayoutInflater.from(context).inflate(2131558776, null);
        firstRadioGroup = root.findViewById(R.id.btRadioGroup);
        final RadioGroup firstRadio = firstRadioGroup;
        final RadioGroup secondRadio = exclusiveRadioGroup = root.findViewById(R.id.btRadioGroup2);

        // The listeners are kept in a list so each one can reattach the other by index: 0 is the
        // first group's listener, 1 is the second's. Both are added before any group can fire.
        var en = new ArrayList<RadioGroup.OnCheckedChangeListener>();

        // the options are split over two groups; checking one group clears the other
        RadioGroup.OnCheckedChangeListener firstListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (-1 != checkedId) {
                    // The other group's listener is detached while it is cleared and then put back
                    // from the list. This stops the clear from firing that listener and clearing
                    // this group in turn.
                    secondRadio.setOnCheckedChangeListener(null);
                    secondRadio.clearCheck();
                    secondRadio.setOnCheckedChangeListener(en.get(1));
                    return;
                }
            }

        };
        RadioGroup.OnCheckedChangeListener secondListener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (-1 != checkedId) {
                    firstRadio.setOnCheckedChangeListener(null);
                    firstRadio.clearCheck();
                    firstRadio.setOnCheckedChangeListener(en.get(0));
                    return;
                }
            }

        };
        en.add(firstListener);
        en.add(secondListener);
        firstRadio.setOnCheckedChangeListener(firstListener);
        secondRadio.setOnCheckedChangeListener(secondListener);

        List<? extends CodeTableRegistry.BaseOption> options = forParkingKinds
                ? CodeTableRegistry.getParkingKinds()
                : CodeTableRegistry.getRentParkingNames();
        int padTo = options.stream()
                .map(CodeTableRegistry.BaseOption::getTit)
                .filter(Objects::nonNull)
                .mapToInt(String::length)
                .max()
                .orElse(0);
        Integer modeSaved = forParkingKinds ? this.listing.getParkingsKind() : this.listing.getParkings();
        // If nothing was saved, the Integer is null and String.valueOf gives "null". That matches
        // no id, so indexOfId falls back to 0 and the first option is preselected.
        int indexSaved = indexOfId(options.toArray(new CodeTableRegistry.BaseOption[0]), String.valueOf(modeSaved));
        for (int i = 0; i < options.size(); ++i) {
            CodeTableRegistry.BaseOption option = options.get(i);
            TextView v1 = new RadioButton(context);
            v1.setText(this.getItemText(option, padTo));
            v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewFactory.textSize);
            if (i % 2 == 0) {
                firstRadio.addView(v1);
            } else {
                secondRadio.addView(v1);
            }
        }
        // This mirrors the split above. For example, saved index 5 is in the second group at child
        // 2, and saved index 4 is in the first group at child 2. The click checks the button and
        // fires that group's listener, which clears the other group. The option list must not be
        // empty, because a child is always clicked here.
        RadioGroup toCheck = indexSaved % 2 != 0 ? secondRadio : firstRadio;
        int posCheck = indexSaved / 2;
        toCheck.getChildAt(posCheck).performClick();
        return root;
    }

    public final LinearLayout createColoredSection(String text) {
        LinearLayout section = createSectionLayout(text);
        TextView title = findView(section, TextView.class);
        if (null != title) {
            title.setTextColor(Color.parseColor("#098375"));
        }
        return section;
    }

    public LinearLayout createSectionLayout(String text) {
        return createLabelRow(text, false);
    }

    public final void buildDateFields(
            LinearLayout.LayoutParams params, String valueWhenEdit,
            LinearLayout h, String errMsg,
            String op, FormEditText ... globalRefs
    ) {
        // The three refs must be the year, month and day fields, in that order.
        if (null == globalRefs || globalRefs.length != 3) {
            throw new IllegalArgumentException("globalRefs is null or length != 3");
        }
        boolean showNoValue = TextChecks.isEmpty(valueWhenEdit);
        LinearLayout row = createColumn();
        row.setLayoutParams(params);
        // The date row is at least twice minWidthPx wide.
        row.setMinimumWidth(minWidthPx << 1);

        TextView textHeader = ViewFactory.createTextView(context);
        TextView textYear = ViewFactory.createTextView(context);
        TextView textMonth = ViewFactory.createTextView(context);
        TextView textDay2 = ViewFactory.createTextView(context);

        textHeader.setText("民國");
        textYear.setText("年");
        textMonth.setText("月");
        textDay2.setText("日");

        var fe_year = globalRefs[0];
        var fe_month = globalRefs[1];
        var fe_day = globalRefs[2];

        // The field positions in this list are what the loop below uses to tell year (index 1)
        // from month (index 3). Anything else is treated as a day, so reordering this list swaps
        // their validators.
        List<View> views = Arrays.asList(textHeader, fe_year, textYear, fe_month, textMonth, fe_day, textDay2);
        Calendar today = getToday();
        // years are in the Minguo calendar
        int yearx = today.get(Calendar.YEAR) - 1911;
        int minval = yearx;
        int maxval = 999;
        // For "<" or "<=", the year must be from 1 up to the current Minguo year. Any other op,
        // which must be non-null, allows the current year up to 999, the largest value the
        // three-digit filter lets through.
        if (op.equals("<") || op.equals("<=")) {
            minval = 1;
            maxval = yearx;
        }
        RangeValidator frm2 = new RangeValidator(errMsg, minval, maxval);

        RangeValidator frm3 = new RangeValidator(errMsg, 1, 12);
        // Day is checked against 1 to 31 whatever the month.
        RangeValidator frm4 = new RangeValidator(errMsg, 1, 31);
        if (!showNoValue) {
            // The stored value is a Gregorian "year-month-day" string. Only the year is converted,
            // so "2020-05-01" shows 109, "05" and "01". A value that does not split into three
            // parts leaves the fields empty. A non-numeric year throws here.
            String[] parts = valueWhenEdit.split("-");
            if (null != parts && parts.length == 3) {
                fe_year.setText(String.valueOf(Integer.parseInt(parts[0]) - 1911));
                fe_month.setText(parts[1]);
                fe_day.setText(parts[2]);
            }
        }
        for (int i = 0; i < views.size(); ++i) {
            View v = views.get(i);
            row.addView(v);
            if (v instanceof FormEditText) {
                boolean isYear = i == 1;
                boolean isMonth = i == 3;
                FormEditText fe = (FormEditText) v;
                FieldValidator frm = new ValidatorChain(new FieldValidator[]{
                    new RequiredValidator("輸入不能為空"),
                    isYear ? frm2 : (isMonth ? frm3 : frm4)
                });
                fe.a(frm);
                fe.setFilters(isYear ? new InputFilter[]{new InputFilter.LengthFilter(3)}
                        : new InputFilter[]{new InputFilter.LengthFilter(2)});
                fe.setInputType(InputType.TYPE_CLASS_NUMBER);
                fe.setSingleLine(true);
                fe.addTextChangedListener(new TextWatcher() {
                    private void checkInput(CharSequence current) {
                        refreshState(PropertyFormView.this);
                        boolean isValid = fe.d();
                        if (isValid) {
                            try {
                                int value = Integer.parseInt(current.toString());
                                if (value <= 0) {
                                    isValid = false;
                                } else {
                                    joinTextValuesOf(PropertyFormView.this, fe_year, fe_month, fe_day, op);
                                }
                            } catch (Exception x) {
                                // Text that is empty or not a number fails to parse and is marked
                                // invalid. Only an exception whose message is exactly "-2" keeps
                                // the input counted as valid.
                                isValid = "-2".equals(x.getMessage());
                            }
                        }
                        if (!isValid) {
                            // The toast is shown only when the field's own validators passed but
                            // the parsed value was rejected. The field takes focus on every
                            // invalid result.
                            if (fe.d()) {
                                showToastNear(fe, errMsg);
                            }
                            fe.requestFocus();
                        } else {
                            refreshState(PropertyFormView.this);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        checkInput(s.toString());
                    }

                });
            }
        }
        ViewFactory.setBackgroundByIndex(row, 2);
        h.addView(row);
    }

    public int getScreenWidth() {
        return ViewTools.newViewId();
    }

    public <T> ArrayAdapter<T> createAdapter(T[] items) {
        return ViewFactory.createSpinnerAdapter(context, items);
    }

    public LinearLayout createColumn() {
        LinearLayout v = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(v, 0);
        ViewFactory.enableLayoutTransition(v);
        return v;
    }

    public LinearLayout createRow() {
        LinearLayout v = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(v, 0);
        ViewFactory.enableLayoutTransition(v);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    public final void accumulateOffset(View view, Point parentGlobalPos) {
        if (view == this) {
            return;
        }
        // This adds each view's left/top offset while walking up to this form, so the result is in
        // this view's content coordinates. The view must be a descendant of this form, and the
        // caller supplies the starting point.
        parentGlobalPos.x += view.getLeft();
        parentGlobalPos.y += view.getTop();
        accumulateOffset((View) view.getParent(), parentGlobalPos);
    }

    public final Integer getSelectedTypeId(boolean forParkingKinds) {
        // For parking kinds, extraDetailLayout must be non-null. A hidden layout means no value is
        // reported.
        if (null == firstRadioGroup || null == exclusiveRadioGroup
                || (forParkingKinds && extraDetailLayout.getVisibility() != View.VISIBLE)
        ) {
            return null;
        }
        int k1 = firstRadioGroup.getCheckedRadioButtonId();
        int k2 = exclusiveRadioGroup.getCheckedRadioButtonId();
        // If neither group has a check, both ids are -1 and the second group is searched. No child
        // id matches -1, so the loop falls through to null.
        boolean inFirst = k1 != -1;
        RadioGroup group = inFirst ? firstRadioGroup : exclusiveRadioGroup;
        List<? extends CodeTableRegistry.BaseOption> options = forParkingKinds
                ? CodeTableRegistry.getParkingKinds()
                : CodeTableRegistry.getRentParkingNames();
        int r_save = 0;
        for ( ; r_save < group.getChildCount(); ++r_save) {
            var et = (RadioButton) group.getChildAt(r_save);
            int checkToCompare = inFirst ? k1 : k2;
            if (et.getId() == checkToCompare) {
                // even options sit in the first group, odd ones in the second
                int y = inFirst ? 1 : 0;
                // XOR maps the group to the parity of the option index. In the first group (y = 1)
                // it adds 0, giving even indexes. In the second (y = 0) it adds 1, giving odd
                // ones. For example, child 2 of the second group gives option 2 * 2 + 1 = 5.
                return Integer.valueOf(options.get(r_save * 2 + (y ^ 1)).getId());
            }
        }
        return null;
    }

    public void setDat(Map<String, Object> data) {
        this.attributes = data;
        this.houseId = (String) data.get("hid");
        // The listing must exist before any form building, because setupSpinner and buildSection
        // read it. "hid" must be a String or absent.
        this.listing = new PropertyListing(this.context, this.attributes, true)
                .withLandMode(false);
        this.addressEnabled = this.listing.isFindateTypeOne();
        this.cityNames = loadOptions();
        setupCon(this);
    }

    public void setHan(AddressListener listener) {
        this.listener = listener;
    }

}
