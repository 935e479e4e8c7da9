package com.zennotia.mobile.ui;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import java.util.List;

import inputfilter.InputFilters;
import logging.AppLogger;
import logging.AppLoggerFactory;
import validation.FieldValidator;
import validation.RegexValidator;
import validation.RequiredValidator;
import validation.ValidatorChain;

/**
 * Scrollable form for a PropertyListing. Each builder stores the views it creates in the public
 * fields, and building the same variant again replaces the stored reference.
 */
public class PropertyFormView extends ScrollView {

    public static final AppLogger LOG = AppLoggerFactory.getLogger(PropertyFormView.class);

    public FormEditText baseField;
    public List<String> commNames;

    /** 版型間距（像素） */
    public int marginPx;

    public int minWidthPx;
    public FormEditText bathInput;
    public FormEditText ageInput;
    public LinearLayout parkingAreaLayout;
    public FormEditText frontageWidthEdit;
    public LinearLayout parkingAreaLayoutAlt;
    public FormEditText depthEdit;
    public LinearLayout parkingPriceLayout;
    public FormEditText landStatusEdit;
    public LinearLayout parkingPriceLayoutAlt;
    public FormEditText addressEdit;
    public LinearLayout basicInfoLayout;
    public FormEditText addrNumEdit;
    public LinearLayout extraDetailLayout;
    public FormEditText contactField;
    public LinearLayout garageLayout;
    public SwitchCompat multiFloorSwitch;
    public SwitchCompat openPatternSwitch;
    public FormEditText communityInput;
    public FormEditText parkingAreaEdit;
    public FormEditText parkingAreaEditAlt;
    public FormEditText buildingCoverageEdit;
    public FormEditText floorAreaRatioEdit;
    public FormEditText roadWidthEdit;
    public CheckBox parkingInPublicBox;

    /** UI 使用的 Context */
    public Context context;

    public CheckBox parkingInPublicBoxAlt;
    public CheckBox buildingCoverageReferenceBox;
    public String houseId;
    public CheckBox floorAreaRatioReferenceBox;

    /** 物件資料模型 */
    public PropertyListing listing;

    public SwitchCompat communitySwitch;
    public CheckBox vacantLandBox;
    public Spinner typeSpinner;
    public CheckBox noRoadBox;
    public TextView parkingPriceUnitText;
    public AlertDialog communityDialog;
    public FormEditText parkingPriceEdit;
    public FormEditText parkingPriceEditAlt;
    public FormEditText managementInput;
    public final String keyA;
    public final boolean editable;
    public final String keyC;

    /**
     * 新增「容積率」或「建蔽率」輸入列。
     */
    public final void addRatioRow(ViewGroup parent, boolean isFloorRatio) {
        // These are the stored "reference only" and "unavailable" flags for the chosen ratio. A
        // null flag counts as false.
        Boolean isCheckBox1;
        Boolean isCheckOutCheckBox;
        String title;
        if (isFloorRatio) {
            isCheckBox1      = listing.isFloorAreaRatioReferenceOnly();
            isCheckOutCheckBox = listing.isFloorAreaRatioUnavailable();
            title            = "容積率";
        } else {
            isCheckBox1      = listing.isBuildingCoverageReferenceOnly();
            isCheckOutCheckBox = listing.isBuildingCoverageUnavailable();
            title            = "建蔽率";
        }
        // Index 2 of the returned layouts holds the value views in each of these rows.
        LinearLayout[] row = addRowWithLayouts(parent, title, true);
        ViewGroup valueContainer = createRow();
        row[2].addView(valueContainer);

        MarginLayoutParams percentSignParams = ViewFactory.wrapParams();
        percentSignParams.setMargins(0,0,marginPx,0);

        final FormEditText percentInput = createFormEditText(
                isFloorRatio
                        ? listing.getFloorAreaRatio()
                        : listing.getBuildingCoverage(),
                "限填寫數字",
                new InputFilter[]{
                        new InputFilter.LengthFilter(5)
                },
                new FieldValidator[]{
                        new RequiredValidator(
                                String.format("%s為必填選項，請填寫", title)
                        )
                },
                percentSignParams,
                true,
                null,
                2
        );
        // The field starts enabled; checking "暫無" below disables it.
        percentInput.setEnabled(true);
        if (isFloorRatio) {
             floorAreaRatioEdit = percentInput;
        } else {
             buildingCoverageEdit = percentInput;
        }


        // 設定輸入框屬性：離開焦點時驗證並限制上限為 999
        percentInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    // An empty field fails the required check and takes focus back, so the user
                    // cannot leave it blank.
                    if (!percentInput.testValidity()) {
                        percentInput.requestFocus();
                    }
                    else
                        try{
                            // Rounds to a whole number and caps it at 999: "12.5" becomes "13" and
                            // "1234" becomes "999". Text that does not parse throws and is left
                            // unchanged.
                            int in  = (int) Math.round(Double.valueOf(percentInput.getText().toString()));
                            int out = in>999?999:in;
                            percentInput.setText(String.valueOf(out));

                        }catch (Exception e){}
                }
            }
        });
        // Decimals may be typed, but leaving the field rounds them to a whole number.
        percentInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);


        // 建立 checkbox
         final CheckBox checkCmp = new CheckBox(context);
         final CheckBox checkNA = new CheckBox(context);
        if (isFloorRatio){
            floorAreaRatioReferenceBox = checkCmp;

        }else {
            buildingCoverageReferenceBox = checkCmp;
        }

        // 百分比符號 TextView
        TextView percentSignView = ViewFactory.createTextView(context);
        percentSignView.setText("%");
        percentSignView.setLayoutParams(percentSignParams);

        // 依序把「填值 EditText」「% 符號」「僅供參考 Checkbox」「暫無 Checkbox」放進 UI
        View[] rowViews = new View[]{
                percentInput,
                percentSignView,
                checkCmp,
                checkNA
        };
        for (View v : rowViews) {
            valueContainer.addView(v);
        }

        // checkbox 標籤
        checkCmp.setLayoutParams(percentSignParams);
        checkCmp.setText("僅供參考");

        checkNA.setText("暫無");

        /* 設定各事件 */
        checkNA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    percentInput.setText("");
                    percentInput.setEnabled(false);
                    percentInput.setError(null);

                   // Unchecking the other box fires its listener with false. setChecked with an
                   // unchanged state does not fire the listener again, so these cross calls settle
                   // after one round.
                   checkCmp.setChecked(false); // 互斥
                    compoundButton.setChecked(true);
                } else {
                    percentInput.setEnabled(true);
                    compoundButton.setChecked(false);
                }
            }
        });
        checkCmp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    percentInput.setEnabled(true);
                    // Unchecking "暫無" runs its listener, which re-enables the input, so choosing
                    // "僅供參考" always leaves the field editable.
                    checkNA.setChecked(false); // 互斥
                    compoundButton.setEnabled(true);
                } else {
                    compoundButton.setChecked(false);
                }
            }
        });



        /* 依既有資料套用初始勾選狀態，沒有資料時預設勾選「暫無」 */
        if (listing.hasHid()) {
            // 若先前是「僅供參考」被勾起，重新 dispatch 一次
            if (isCheckBox1 != null && isCheckBox1) {
                // performClick toggles the new, unchecked box and runs its listener. If both
                // stored flags are true, the second click below unchecks this box through the
                // mutual exclusion, so "暫無" wins.
                checkCmp.performClick();
            }
            // 若先前是「暫無」被勾起，重新 dispatch 一次
            if (isCheckOutCheckBox  != null && isCheckOutCheckBox) {
                checkNA.performClick();
            }
        }else {
            // A listing without a hid starts with "暫無" checked. That empties and disables the
            // input even if a ratio value was loaded above.
            checkNA.performClick();
        }


    }
    
    

    /**
     * 建立一列，左側放入帶底色的標籤文字。
     */
    public final LinearLayout createLabelRow(String labelText, boolean isBold) {
        // 建立一整列的 row
        LinearLayout row = createRow();
        row.setPadding(0, 0, 0, 0);  // 完全貼邊，不加 padding

        // 左側 TextView
        ViewGroup.MarginLayoutParams lp = ViewFactory.wrapParams();
        lp.setMargins(0, 0, marginPx, 0);
        TextView tv = ViewFactory.createTextView(context);
        tv.setLayoutParams(lp);
        tv.setText(buildLabel(labelText, isBold));
        ViewFactory.setBackgroundByIndex(tv, 1);
        row.addView(tv);

        return row;
    }

    /**
     * 新增「面寬」或「縱深」輸入列。
     *
     */
    public final void addFrontageDepthRow(ViewGroup parent, boolean isWidth) {
        // The number field built here has no validators, so it may be left empty.
        String initValue = isWidth
                ? listing.getFrontageWidth()
                : listing.getDepth();

        LinearLayout[] row = addLabeledRow(parent, isWidth ? "面寬" : "縱深");
        ViewGroup rowContent = createRow();
        row[2].addView(rowContent);
        final FormEditText edit = createFormEditText(
                initValue,
                "限填數字，可輸入小數點",
                new InputFilter[]{
                        new InputFilter.LengthFilter(10)
                },
                null,
                null,
                true,
                null,
                2
        );
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (isWidth)
            frontageWidthEdit  = edit;
        else
            depthEdit      = edit;

        View meterLabel = ViewFactory.createTextViewWithText(context, "米");
        MarginLayoutParams marginParams= ViewFactory.wrapParams();
        marginParams.setMargins(marginPx,0,0,0);

        meterLabel.setLayoutParams(marginParams);

        // 輸入框寬度約為 10 個數字寬
        int widthPx  = (int)(edit.getPaint().measureText("0")*10+0.5F) + (edit.getPaddingLeft()+edit.getPaddingRight());
         ViewGroup.LayoutParams lpOnlyWidth  = new LinearLayout.LayoutParams( widthPx, LayoutParams.WRAP_CONTENT );
         edit.setLayoutParams(lpOnlyWidth);

        rowContent.addView(edit);
        rowContent.addView(meterLabel);

        // 離開焦點時限制上限 999.99 並取到小數第二位
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    try{
                        double in  = Double.valueOf(edit.getText().toString());
                        // Caps at 999.99 and truncates, not rounds, to two decimals: 12.349 gives
                        // floor(1234.9) / 100 = 12.34.
                        double out = Math.floor(Math.min(in,999.99)*100)/(double)100;
                        String str = out==0?"0":String.valueOf(out);
                        // Drops a trailing ".0", so 12.0 is shown as "12". A zero result is shown
                        // as "0".
                        edit.setText(str.endsWith(".0")?str.substring(0,str.length()-2):str);

                    }catch (Exception e){

                    }

            }
        });
    }

    /**
     * 建立標準輸入框並套用設定。
     *
     * @param originalValue 顯示初始值
     * @param hintText      Placeholder
     * @param filters       InputFilter 陣列
     * @param validators    FieldValidator 陣列
     */
    public final FormEditText createInputField(
            String originalValue,
            String hintText,
            InputFilter[] filters,
            FieldValidator[] validators,
            ViewGroup.LayoutParams layoutParams,
            Boolean visibility,
            Integer textAlign,
            Integer direction,
            boolean isCustomBorder
    ) {
        // The styled border is used only for sale listings, and not when the caller asks for a
        // custom border.
        final FormEditText edit = ViewFactory.createStyledEditText(context,listing.isSale() &&!isCustomBorder);
        configureInput(
                edit,
                originalValue,
                hintText,
                filters,
                validators,
                layoutParams,
                visibility,
                textAlign,
                direction
        );
        return edit;
    }






    /**
     * 新增「臨路路寬」或「土地現況」輸入列。
     *
     * @param parent     要加入的父容器
     * @param isLandNmAry true 表示「臨路路寬」，false 表示「土地現況」
     */
    public final void addLandStatusRow(ViewGroup parent, final boolean isLandNmAry) {
        // 初始值
        String initValue = isLandNmAry
                ? listing.getRoadWidth()
                : listing.getLandStatus();

        // 主欄位標籤
        String labelText = isLandNmAry ? "臨路路寬" : "土地現況";
        LinearLayout[] row = addRowWithLayouts(parent, labelText, true);
        ViewGroup container = createRow();
        row[2].addView(container);

        if (!isLandNmAry) {
            row[2].addView(
                    createColoredSection("詳實填寫土地現況，有助提升買方信心，加速成交！")
            );
        }

        // 統一設定輸入框屬性
        final ViewGroup.MarginLayoutParams fieldParams = ViewFactory.wrapParams();
        if (isLandNmAry) {
            fieldParams.setMargins(marginPx, 0, marginPx, 0);
        } else {

            fieldParams.setMargins(0, 0, marginPx, 0);
        }

        // Road width allows up to 7 characters; land status allows up to 20.
        final int maxLen = isLandNmAry ? 7 : 20;
        final String validatorMsg = isLandNmAry
                ? "請填寫臨路路寬，或是勾選沒有臨路"
                : "請勾選空地或輸入自訂現況，可參考案例填寫";
        final String placeholder = isLandNmAry ? "限填數字，可輸入小數點" : "自訂現況 (有何地上物等..)";

        final FormEditText edit = createFormEditText(
                initValue,
                placeholder,
                new InputFilter[]{
                        new InputFilter.LengthFilter(maxLen)
                },
                new FieldValidator[]{
                        new RequiredValidator(validatorMsg)
                },
                null,
                true,
                null,
                2
        );

        // 針對「路寬」欄位，另外再加「米」單位的 TextView
        TextView unitLabel = null;
        if (isLandNmAry) {
            roadWidthEdit = edit;
            unitLabel = ViewFactory.createTextView(context);
            unitLabel.setSingleLine();
            unitLabel.setText("米");
            unitLabel.setLayoutParams(fieldParams);
        }else{
            landStatusEdit = edit;
            edit.setLayoutParams(fieldParams);
        }

        // Seven digit widths, matching the road-width length limit of 7. The land-status field
        // gets the same width though it accepts 20 characters.
        int widthPx  = (int)(edit.getPaint().measureText("0")*7+0.5F) + (edit.getPaddingLeft()+edit.getPaddingRight());
        ViewGroup.LayoutParams lpOnlyWidth  = new LinearLayout.LayoutParams( widthPx, LayoutParams.WRAP_CONTENT );
         edit.setLayoutParams(lpOnlyWidth);


        // 「沒有臨路」/「空地」Checkbox
        String checkText = isLandNmAry ? "沒有臨路" : "空地";
        final CheckBox cb = ViewFactory.createCheckBox(context);
        cb.setText(checkText);
        if (isLandNmAry ) noRoadBox = cb;
        else vacantLandBox = cb;

        View[] views = new View[]{edit, unitLabel, cb};
        for (View v : views) {
            if(v==null)
                continue;
            container.addView(v);
        }

        // CheckBox 選中時，清空並鎖定輸入框
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    edit.setText("");
                    // Order matters here. The text watcher validates on every change, so clearing
                    // the text above shows the required-field error. Setting the error to null
                    // afterwards removes it while the field is locked.
                    edit.setError(null);
                    edit.setEnabled(false);
                } else {
                    edit.setEnabled(true);
                    // Unchecking unlocks the field and validates it at once. An empty field then
                    // shows the required error and takes focus.
                    if (!edit.testValidity()) {
                        edit.requestFocus();
                    }
                }
            }
        });
        if (isLandNmAry) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-validates on every edit so the error appears or clears as the user types.
                edit.testValidity();
            }
        });

        // 路寬離開焦點時取到小數第二位，上限 99.99
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the road-width field is normalised; the land-status field holds free text.
                if (!hasFocus&&isLandNmAry)
                    try{
                        double in  = Double.valueOf(edit.getText().toString());
                        // Works in hundredths: 3.456 becomes 345 and is shown as "3.45". The cap
                        // of 9999 is 99.99 米. A result of 0, for example from 0.004, is replaced
                        // by "1". The value is printed from a double, so 5 is shown as "5.0".
                        double out = Math.floor(in*100);
                        if (out>9999) out = 9999;
                        edit.setText(out==0?"1":String.valueOf(out/100));

                    }catch (Exception e){

                    }
            }
        });

        // 初始狀態檢查
        try {
            if (isLandNmAry
                    ? listing.isNoRoadAccess()
                    : listing.isVacantLand()) {
                // performClick checks the box and runs the listener above, so a stored flag clears
                // and locks the field. Any exception here leaves the box unchecked.
                cb.performClick();
            }
        } catch (Exception e) {}
    }


    /**
     * 「車位價格」區塊：parent 為 null 時建立區塊，否則把已建立的區塊加入 parent。
     */
    public final void addParkingPriceSection(ViewGroup parent, boolean jusShedPrice) {
        if (parent != null) {
            // Both variants must already have been built by calls with a null parent, even when
            // only one is being added. Otherwise this throws.
            if (parkingPriceLayout != null && parkingPriceLayoutAlt != null) {
                parent.addView(jusShedPrice ? parkingPriceLayoutAlt : parkingPriceLayout);
                return;
            }
            throw new RuntimeException(
                    "須先呼叫 #setUpParkingpriceOriAndUnderListpriceRelation()"
            );
        }
        String parkingType = listing.getParkingType();
        if (parkingType != null) {
            parkingType.intern();
        }

        // 外層容器（寬度 match_parent）
        LinearLayout bairo =
                new LinearLayout(context);

        bairo.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                )
        );
        bairo.setOrientation(LinearLayout.VERTICAL);

        // 標籤容器 labelBox
        ViewGroup labelBox = createColumn();
        // 提示文字容器 noteBox
        ViewGroup noteBox = createColumn();

        // The section starts hidden; a non-zero stored price makes it visible below.
        bairo.setVisibility(View.GONE);
        if (jusShedPrice)   parkingPriceLayoutAlt = bairo;
        else                parkingPriceLayout = bairo;

        bairo.addView(labelBox);
        bairo.addView(noteBox);

        // 在 labelBox 放入「車位價格」的 Label
        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View labelView = createSectionLayout("車位價格");
        labelView.setLayoutParams(labelLp);
        labelBox.addView(labelView);

        LinearLayout valueRow = createRow();
        valueRow.setPadding(0,0,0,0);
        valueRow.setOrientation(LinearLayout.VERTICAL);
        labelBox.addView(valueRow);

        LinearLayout priceRow = createRow();
        priceRow.setPadding(0,0,0,0);
        valueRow.addView(priceRow);

        // 從 listing 取值，為 0 時不填入
        Double odred = listing.getParkingPrice();
        MarginLayoutParams inputLp = ViewFactory.wrapParams();
        inputLp.setMargins(0, 0, marginPx, 0);
        // A stored price of 0 counts as no price, so the field starts empty and shows the hint.
        boolean hasVal = odred != null && odred.doubleValue() != 0.0;

        String initText = hasVal ? formatNumber(odred.doubleValue()) : null;
        InputFilter[] priceFilters = new InputFilter[]{
                new InputFilter.LengthFilter(6),
                new InputFilters.DecimalInputFilter(1)
        };
        FieldValidator[] priceValidators = new FieldValidator[]{
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入車位價格", "^\\d+(?:\\.\\d+)?$")
        };

        final FormEditText priceEdit = createFormEditText(
                initText,
                "(非必填欄位)",
                priceFilters,
                new FieldValidator[]{ new ValidatorChain(priceValidators) },
                inputLp,
                true,
                5,
                2
        );

        // Keeps the price box at least minWidthPx wide even when it is empty.
        priceEdit.setMinimumWidth(minWidthPx);
        priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (hasVal) {
            bairo.setVisibility(View.VISIBLE);
        }

        priceRow.addView(priceEdit);

        if (jusShedPrice){
            parkingPriceEditAlt = priceEdit;
        }else{
            parkingPriceEdit = priceEdit;
        }

        TextView unitLabel = ViewFactory.createTextView(context);
        unitLabel.setLayoutParams(inputLp);
        unitLabel.setText("萬元");
        ViewFactory.setBackgroundByIndex(priceEdit,3);
        priceRow.addView(unitLabel);  // 單位
        parkingPriceUnitText = unitLabel;

        // 註記文字
        noteBox.addView(createColoredSection("建議輸入車位價格，每坪單價更精確！"));
    }

    /**
     * 顯示社區搜尋的 Dialog，並設定回呼。
     */
    public void showCommunityDialog(List<String> comunName) {
    LOG.trace("showCommDialog callback");
    if ((communityDialog != null ) && communityDialog.isShowing()) {
        //如果之前有dialog  先把之前的dialog 收起
        communityDialog.cancel();
        communityDialog = null;
    }
        commNames =comunName;
    final AlertDialog dialog = new AlertDialog.Builder(context).create();
    communityDialog = dialog;

    final CommunitySearchView   edittextBarier = new CommunitySearchView(context);
        edittextBarier.setHan(new CommunitySearchView.SearchListener() {
        @Override
        public void onSelected(String comName) {
            if (dialog == null) {
                return;
            }
            communityInput.setText(comName);
            // This is dismiss, not cancel, so the cancel listener does not replace the chosen name
            // with the typed keyword.
            dialog.dismiss();
        }

        @Override
        public void onClick(String comName) {
            LOG.trace("click comm: " + comName);
            onSelected(comName);
        }

        @Override
        public void onPick(String comName) {
            onSelected(comName);
        }
    });

    edittextBarier.setLayoutParams(new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
    ));

    edittextBarier.setDat(comunName);
    edittextBarier.setText(communityInput.getText().toString());
    //設定查詢界面進dialog
    dialog.setView(edittextBarier, 0, 0, 0, 0);

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            LOG.trace("cancel callback");
            // Closing without a pick keeps whatever was typed as the community name.
            communityInput.setText(edittextBarier.getKeyword());
            if (dialogInterface != null)
                dialogInterface.dismiss();
        }
    });
    dialog.show();
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    // The window attributes are copied after show(), and only width and height are changed. The
    // dialog then spans the screen width and fits its content height.
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    dialog.getWindow().setAttributes(lp);
    LOG.trace("listcomm done");
}

    /**
     * 「車位坪數」區塊：parent 為 null 時建立區塊，否則把已建立的區塊加入 parent。
     */
    public void addParkingCountSection(ViewGroup parent, boolean isPrecise) {
        if (parent != null) {
            // The requested variant must already have been built by a call with a null parent. The
            // stored layout is added as it is.
            parent.addView(isPrecise ? parkingAreaLayoutAlt : parkingAreaLayout);
            return;
        }

        // 建一個「車位」外層容器 LinearLayout
        LinearLayout  rqm = new LinearLayout(context);

        rqm.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        rqm.setOrientation(LinearLayout.VERTICAL);

        // 一排放主要 UI（Label + 輸入框），一排放提示文字
        ViewGroup labelBox = createColumn();
        LinearLayout valueBox = createColumn();

        // A non-zero stored area below overrides this and forces the section visible.
        rqm.setVisibility(shouldShowParking() ? View.VISIBLE : View.GONE);
        if (isPrecise) {
            parkingAreaLayoutAlt   = rqm;
        } else {
            parkingAreaLayout = rqm;
        }

        rqm.addView(labelBox);
        rqm.addView(valueBox);

        // 出售且車位必填時，只顯示「車位」標籤且不提示非必填
        boolean isRequired = listing.isSale() && listing.isParkingRequired();

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        View labelViewA;

        if (isRequired) {
            // A required parking field gets a plain label and no hint text.
            labelViewA = createLabel("車位");
        } else {
            labelViewA = createSectionLayout("車位坪數");
        }

        labelViewA.setLayoutParams(labelLp);
        labelBox.addView(labelViewA);

        // 「輸入框 + 坪 + 包含在公設內」那一排
        LinearLayout valueRow = createRow();
        valueRow.setLayoutParams (ViewFactory.matchWrapParams()) ;
        labelBox.addView(valueRow );

        Double parking =  listing.getParkingArea();
        // Same rule as for the price: 0 is treated as absent and the field starts empty.
        boolean hasVal = parking != null && parking.doubleValue() != 0.0;
        String initNum = hasVal ? formatNumber(parking.doubleValue()) : "";
        String hint ;
        if (isRequired) {
            hint  = null;
        }else hint="(非必填欄位)";

        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(7),
                new InputFilters.DecimalInputFilter(3)
        };
        FieldValidator[] validators = new FieldValidator[]{
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$")
        };
        FormEditText innputF = createFormEditText(
                initNum,
                hint,
                filters,
                new FieldValidator[]{ new ValidatorChain(validators) },
                labelLp,
                true,
                null,
                2
        );
        innputF.setMinimumWidth(minWidthPx);
        innputF.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (hasVal) {
            rqm.setVisibility(View.VISIBLE);
        }
        valueRow.addView(innputF);

        if (isPrecise) {
            parkingAreaEditAlt = innputF;
        }else{
            parkingAreaEdit = innputF;
        }

        LinearLayout.LayoutParams unitLp = ViewFactory.wrapParams();
        unitLp.leftMargin = marginPx;
        TextView unitLabel = ViewFactory.createTextView(context);
        unitLabel.setLayoutParams(unitLp);
        unitLabel.setText("坪");
        ViewFactory.setBackgroundByIndex(innputF,3);
        valueRow.addView(unitLabel);

        // 「包含在公設內」Checkbox
        MarginLayoutParams cbLp = ViewFactory.wrapParams();
        cbLp.setMargins(marginPx, 0, 0, 0);
        String shareFlag = listing.getParkingInPublicArea();
        // intern() returns the canonical instance and the literal "Y" is interned, so this
        // identity test is true exactly when the flag's text is "Y".
        boolean isShared = shareFlag != null && shareFlag.intern() == "Y";

        CheckBox cbIsTotalResila = ViewFactory.createCheckBox(context);
        cbIsTotalResila.setLayoutParams(cbLp);
        cbIsTotalResila.setText("包含在公設內");
        cbIsTotalResila.setSingleLine();
        cbIsTotalResila.setEllipsize(TextUtils.TruncateAt.END);
        cbIsTotalResila.setChecked(isShared);
        valueRow.addView(cbIsTotalResila);
        if (isPrecise) {
            parkingInPublicBoxAlt = cbIsTotalResila;
        } else {
            parkingInPublicBox = cbIsTotalResila;
            // INVISIBLE still takes its place in the row, so both variants lay out the same width.
            // The box keeps the checked state set from the listing.
            cbIsTotalResila.setVisibility(View.INVISIBLE);
        }

        // 出售且非必填時加上提示文字，否則隱藏提示列
        if (listing.isSale() && !isRequired) {
            valueBox.addView(
                    createColoredSection("建議輸入車位坪數，坪數資訊更完整！")
            );
            return;
        }
        valueBox.setVisibility(View.GONE);
    }

}
