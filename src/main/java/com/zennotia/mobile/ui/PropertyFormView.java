package com.zennotia.mobile.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.zennotia.mobile.util.StyledText;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import validator.FieldValidator;
import validator.RegexValidator;
import validator.RequiredValidator;
import validator.ValidatorChain;

/**
 * 物件編輯表單 View
 */
public class PropertyFormView extends ScrollView {

    public FormEditText remarkEdit;
    public FormEditText areaInput;
    public FormEditText addressEditText;
    public FormEditText ageField;
    public FormEditText baseField;
    public FormEditText alleyEdit;
    public int marginPx;
    public FormEditText addressEdit;
    public FormEditText addrNumEdit;
    public FormEditText balconyEdit;
    public RadioGroup landReadjustGroup;
    public CheckBox auctionLandCheckBox;
    public FormEditText landLotEdit;
    public RadioGroup landOwnershipGroup;
    public ZonePicker sectionNameAdapter;
    public LimitedCheckAdapter adapter;
    public RecyclerView facilityRecyclerView;
    public FormEditText completionYearEdit;
    public LinearLayout findateRow;
    public SwitchCompat communitySwitch;
    public Context context;
    public String listingType;
    public AddressListener listener;
    public CheckBox hasElevatorBox;
    public Map<String, Object> attributes;
    public HouseEditModel listing;
    public SwitchCompat alleySwitch;
    public Spinner typeSpinner;
    public androidx.appcompat.app.a_2 dialog;
    public FormEditText addressBaseEdit;
    public FormEditText titleEdit;
    public Spinner categorySpinner2;
    public Spinner buildingSpinner;
    public Spinner citySpinner;
    public Spinner ageSpinner;
    public final boolean editable;
    public final String sourceKey;
    public final String typeKey;
    public final String modeKey;
    public int reAdjustedYesId;
    public int reAdjustedNoId;
    public int ownershipId1;
    public int ownershipId2;
    public int ownershipId3;

    public static class LandSection {
        private String lat, lng;

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        private String section_name;

        public LandSection(String objName) {
            section_name = objName;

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

        /**
         * Returns the section name, so a view that renders items through toString shows the name;
         * a section built with a null name returns null.
         */
        @Override
        public String toString() {
            return getSection_name();
        }
    }


    private void setupLandLotNum(ViewGroup rootLayout) {

        LinearLayout.LayoutParams editParams = ViewFactory.wrapParams();
        editParams.setMargins(0, 0, marginPx, 0);

        LinearLayout row = addRowWithLayouts(rootLayout, "地號", true)[2];
        LinearLayout nameRow = createRow();
        row.addView(nameRow);
        row.addView(createColoredSection("隱藏後地號不會對外展示，僅供平台審核查看"));


        String text = listing.getLandLotNumber();
        String hint = "例:0656-0000、650-1";

        // Input over 96 characters is cut off before the watcher and validators see it.
        InputFilter[] inputFilters = new InputFilter[]{
                new InputFilter.LengthFilter(96)
        };
        FieldValidator[] validators = new FieldValidator[]{
                new RequiredValidator("請填寫地號，並勾選隱藏地號，隱藏後地號不會對外展示，僅供平台審核查看"),
                new RegexValidator(hint, "^[\\d\\-、]+$")
        };


        // Required and format rules run as one chain, so an empty field reports the required
        // message, not the format hint.
        ValidatorChain chain = new ValidatorChain(validators);
        FormEditText editText = createFormEditText(text, hint, inputFilters, new FieldValidator[]{chain}, editParams, Boolean.TRUE, null, 2);
        landLotEdit = editText;

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                // Strips every character other than digits, '-' and '、', the same set the regex
                // validator accepts, so typed or pasted text can never fail on format. Calling
                // setText here fires this watcher again, but the second pass finds nothing to
                // strip and stops.
                String filtered = input.replaceAll("[^0-9\\-、]", "");
                if (!filtered.equals(input)) {
                    editText.setText(filtered);
                    // The cursor goes to the end because setText resets it; "12a-3" becomes "12-3"
                    // with the cursor after the 3.
                    editText.setSelection(filtered.length());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 新增 checkbox
        CheckBox checkBox = ViewFactory.createCheckBox(context);
        checkBox.setText("隱藏地號");
        checkBox.setSingleLine();
        checkBox.setEllipsize(TextUtils.TruncateAt.END);
        // The hide checkbox is kept in hasElevatorBox.
        hasElevatorBox = checkBox;

        boolean checked;
        // Hidden is the default: the box starts unchecked only when the listing has a hid and
        // explicitly does not hide the lot number. A listing without a hid always starts checked.
        if (listing.hasHid() && !listing.isHideLandLotNumber()) {
            checked = false;
        } else {
            checked = true;
        }

        checkBox.setChecked(checked);


        nameRow.addView(editText);
        nameRow.addView(checkBox);

    }

    private void setupLandOwnerShip(ViewGroup rootLayout) {
        String landOwnership = listing.getLandOwnership();

        LinearLayout[] rowLabel = addLabeledRow(rootLayout, "所有權");

        LinearLayout nameRow = createRow();
        rowLabel[2].addView(nameRow);

        landOwnershipGroup = new RadioGroup(context);
        landOwnershipGroup.setOrientation(LinearLayout.HORIZONTAL);
        landOwnershipGroup.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(landOwnershipGroup);

        int[] ownerships = {ownershipId1, ownershipId2, ownershipId3};

        List<AreaRepository.LandOwnershipOption> listOp = AreaRepository.getLandOwnerships();

        // Only three button ids exist, so at most the first three ownership options get buttons;
        // any further options are not shown, and fewer options give fewer buttons.
        for (int i = 0; i < listOp.size() && i < 3; i++) {

            RadioButton radioB = ViewFactory.createRadioButton(context);

            AreaRepository.BaseOption op = listOp.get(i) ;
            radioB.setId(ownerships[i]);
            radioB.setText(op.getTit());
            // The tag holds the option id, which is what matches the listing's stored ownership
            // value.
            radioB.setTag(op.getId());
            final LinearLayout.LayoutParams[] params = {ViewFactory.weightedWrapParams()};
            params[0].weight = 1.0f;
            radioB.setLayoutParams(params[0]);

            landOwnershipGroup.addView(radioB);

            // A null or unmatched ownership leaves every button unchecked.
            if (landOwnership != null && landOwnership.equals(op.getId()))
                radioB.setChecked(true);

        }

    }

    private void setupLandRoadWidth(ViewGroup rootLayout) {
        addLandStatusRow(rootLayout , true);
    }

    private void setupReAdjustedTag(ViewGroup rootLayout) {

        Boolean sTag = listing.isLandReadjusted();

        LinearLayout[] rowLabel = addLabeledRow(rootLayout, "重劃");

        LinearLayout nameRow = createRow();
        rowLabel[2].addView(nameRow);

        landReadjustGroup = new RadioGroup(context);
        landReadjustGroup.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.addView(landReadjustGroup);

        int[] values = {reAdjustedYesId, reAdjustedNoId};

        RadioButton b1 = ViewFactory.createRadioButton(context);
        RadioButton b2 = ViewFactory.createRadioButton(context);

        b1.setId(values[0]);
        b2.setId(values[1]);

        b1.setText("是");
        b2.setText("否");

        // Tags "1" and "0" carry the yes/no value; the button texts are display only.
        b1.setTag("1");
        b2.setTag("0");

        landReadjustGroup.addView(b1);
        landReadjustGroup.addView(b2);

        // A null readjusted flag means no answer yet, so neither button is checked. The else
        // belongs to the inner if.
        if (sTag != null)
            if (sTag) {
                b1.setChecked(true);
            } else {
                b2.setChecked(true);
            }
    }


    private void setupSLFCType(ViewGroup rootLayout) {

        ViewGroup layout = createColumn();
        rootLayout.addView(layout);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();

        // A label of full-width spaces fills the label slot so the checkbox lines up with labeled
        // rows.
        View v = createSectionLayout("　　　　　");

        v.setLayoutParams(lp);
        layout.addView(v);

        LinearLayout row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        layout.addView(row);

        auctionLandCheckBox = new CheckBox(context);
        auctionLandCheckBox.setText("此物件為法拍土地");
        auctionLandCheckBox.setChecked(listing.isFcType());
        row.addView(auctionLandCheckBox);
    }

    private void setupSLTypecode(ViewGroup rootLayout) {

        LinearLayout root2 = createColumn();
        rootLayout.addView(root2);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();

        View v = createLabel("現況類型");

        v.setLayoutParams(lp);
        root2.addView(v);

        LinearLayout row = createRow();
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(ViewFactory.matchWrapParams());
        root2.addView(row);

        // The repository is initialized before reading the use-code entry, whose tyc list feeds
        // the adapter.
        AreaRepository.initialize(context);
        AreaRepository.UseCodeEntry uce = AreaRepository.getUseCodeEntry() ;

        facilityRecyclerView = new RecyclerView(context);
        facilityRecyclerView.setLayoutParams(ViewFactory.matchWrapParams());
        // Two columns, so the type checkboxes fill rows of two.
        facilityRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter is kept in the adapter field as well as set on the list.
        facilityRecyclerView.setAdapter(adapter = new LimitedCheckAdapter(uce.tyc, context, listing.getLandTypecodes()));
        row.addView(facilityRecyclerView);
    }


    private void setupSLUrban(ViewGroup rootLayout) {


        List<AreaRepository.UrbanLandOption> landList = AreaRepository.getUrbanLands();
        String landType = listing.getUrbanLandType();

        List<String> sectionName = new ArrayList<>() ;

        // When the land type is neither "urban" nor "non_urban", including null, an empty zone
        // list is passed.
        if ("urban".equals(landType)) {
            sectionName = listing.getUrbanLandZones() ;
        } else if ("non_urban".equals(landType)) {
            sectionName = listing.getNonUrbanLandZones() ;
        }

        // The picker returned by setup is kept in sectionNameAdapter.
        sectionNameAdapter = new ZonePicker(rootLayout, landList, listing.isNotLandLot(), listing.hasHid(), this).setup(landType, sectionName, listing.getNonUrbanLandCategories());

        return ;
    }

    private void setupSellPostMemoList(ViewGroup rootLayout) {

        LinearLayout[] rowLabel = addLabeledRow(rootLayout, "");

        LinearLayout nameRow = createRow();
        rowLabel[2].addView(nameRow);

        int size = ViewFactory.textSize;
        int color = ViewFactory.textColor;

        TextView memo = new TextView(context);
        memo.setText(new StyledText("1.請勿張貼重複房屋物件、無關的圖片，以及刊登在錯誤類別和欄位。好宅有權處理及下架違規物件。")
                .color(color).size(size).append(new StyledText("使用條款\n").colorHex("#117ED4").size(size).clickable(new Runnable() {
                    @Override
                    public void run() {
                        PropertyFormView.this.listener.onTermsClick();
                    }
                }, memo))
                .append(new StyledText("2.刊登者擁有刊登所有資料合法完整著作權，若遭第三人主張相關權利者，願負擔一切損害賠償及法律責任，概予平台無關。\n")
                        .color(color).size(size))
                .append(new StyledText("3.網友在搜尋物件時，會先查看有房屋圖片的物件，建議您可以多上傳圖片，以提高您刊登廣告被點閱的機率。\n")
                        .color(color).size(size))
                .append(new StyledText("4.房屋圖片不可上傳帶有非好宅網的標識，如：其他網站浮水印、網站名稱、網址等。\n")
                        .color(color).size(size))
                .append(new StyledText("5.不動產經紀業者經簽訂委託契約書後始得刊登廣告，廣告內容除註明加盟業者名稱之外，務必註明『經紀業名稱』，違者依不動產經紀業管理條例第 29 條第 1 項第 3 款規定，應處新台幣 6 萬元以上 30 萬元以下罰鍰。\n")
                        .color(color).size(size))
                .append(new StyledText("6.未經主管機關許可者，不得從事仲介業務，違者依不動產經紀業管理條例第32條規定，應處新台幣 10 萬元以上 30 萬元以下罰鍰，又仲介行為尚非以收取報酬為認定依據。\n")
                        .color(color).size(size))
                .append(new StyledText("7.倘不動產經紀人員刊登法拍屋廣告，物件拍賣底價與法院公告之拍賣底價不符，恐涉違反不動產經紀業管理條例規定，有遭處新臺幣6萬元以上30萬元以下罰鍰之風險，請不動產經紀人員刊登廣告內容務必與事實相符，並註明經紀業名稱，以免受罰。\n")
                        .colorHex("#F42B63").size(size)).build());
        nameRow.addView(memo);
    }

    /**
     * These static helpers expose private setup methods to callers that hold a form instance.
     */
    public static void invokeSetupBasicInfraSectionTag(PropertyFormView form, ViewGroup group) {
        form.setupBasicInfraSectionTag(group);
    }

    public static void invokeSetupLandIsLandSeparateTag(PropertyFormView form, ViewGroup group) {
        form.setupLandIsLandSeparateTag(group);
    }

    public static void invokePopulateSection(PropertyFormView form, ViewGroup group) {
        form.populateSection(group);
    }

    public static void invokeSetupSellPostMemoList(PropertyFormView form, ViewGroup group) {
        form.setupSellPostMemoList(group);
    }

    public static void invokeSetupSpinner(PropertyFormView form, Spinner spinner, Object[] items, LinearLayout.LayoutParams params,
            AdapterView.OnItemSelectedListener itemListener, Integer width) {
        form.setupSpinner(spinner, items, params, itemListener, width);
    }

    public static LandSection invokeToLandSection(PropertyFormView form, String sectionName) {
        return form.toLandSection(sectionName);
    }

    public static void invokeRefreshLayout(PropertyFormView form) {
        form.refreshLayout();
    }

    public final FormEditText createEditText() {
        return buildEditText(false);
    }

    public final FormEditText createFormEditText(String text, String hint, InputFilter[] filters, FieldValidator[] validators, ViewGroup.LayoutParams params,
            Boolean required, Integer inputType, Integer maxLines) {
        // Passes false, so these fields follow the listing's edit restriction.
        return buildFormEditText(text, hint, filters, validators, params, required, inputType, maxLines, false);
    }

    /**
     * The restriction applies only when the listing is edit-restricted and the caller has not
     * asked to ignore it.
     */
    public final FormEditText buildEditText(boolean ignoreRestriction) {
        return ViewFactory.newFormEditText(context, listing.isEditRestricted() && !ignoreRestriction);
    }

    public final FormEditText createUnrestrictedEditText() {
        return buildEditText(true);
    }

    public final FormEditText createUnrestrictedFormEditText(String text, String hint, InputFilter[] filters, FieldValidator[] validators, ViewGroup.LayoutParams params,
            Boolean required, Integer inputType, Integer maxLines) {
        // Passes true, so these fields stay editable even on an edit-restricted listing.
        return buildFormEditText(text, hint, filters, validators, params, required, inputType, maxLines, true);
    }

    public final Spinner createSpinner(Object[] items, LinearLayout.LayoutParams params, AdapterView.OnItemSelectedListener itemListener,
            Integer width) {
        Spinner spinner = new Spinner(context);
        setupSpinner(spinner, items, params, itemListener, width);
        return spinner;
    }

}
