package com.zennotia.mobile.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.util.DateDiffUtil;
import com.zennotia.mobile.util.MonthInputValidator;
import com.zennotia.mobile.util.StyledText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import app.browser.ViewUtils;
import app.browser.ViewUtils.DecimalInputFilter;
import app.browser.ViewUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.SneakyThrows;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.NotValidator;
import com.andreabaccega.formedittextvalidator.NumericValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringUtils;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.NumericValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.formedittextvalidator.NumericRangeValidator;
import app.browser.ViewUtils;
import com.google.gson.Gson;
import com.zennotia.mobile.ui.FormScrollView.ZoneAdapter;
import com.zennotia.mobile.ui.FormScrollView.ZonePanel;

/**
 * 物件編輯表單 View
 */
public class PropertyFormView extends ScrollView {

    public FormEditText remarkEdit;
    public FormEditText ageField;
    public FormEditText baseField;
    public FormEditText alleyEdit;
    /** 版型間距（像素） */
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
    /** UI 使用的 Context */
    public Context context;
    public String listingType;
    public AddressListener listener;
    public CheckBox hasElevatorBox;
    public Map<String, Object> attributes;
    /** 物件資料模型 */
    public HouseEditModel listing;
    public SwitchCompat alleySwitch;
    public Spinner typeSpinner;
    public AlertDialog dialog;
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
    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);
    public Spinner areaSpinner;
    public Spinner manageSpinner;
    public Spinner roadSpinner;
    public FormEditText manageDescEdit;
    public Spinner sectionSpinner;
    public FormEditText cityNameField;
    public Spinner districtSpinner;
    public FormEditText districtNameField;
    public Spinner categorySpinner;
    public FormEditText completionMonthEdit;
    public FormEditText includeNoteField;
    public List<CheckBox> checkBoxes;
    public FormEditText entrustYearEdit;
    public FormEditText depositAmountInput;
    public FormEditText basementSizeField;
    public Spinner depositMonthSpinner;
    public FormEditText addressInput;
    public Spinner partitionSpinner;
    public SwitchCompat shortRentSwitch;
    public RadioGroup ownershipGroup;
    public CheckBox exclusiveCheck;
    public RadioGroup separableGroup;
    public FormEditText depthEdit;
    public Spinner rentDaySpinner;
    public FormEditText bathInput;
    public FormEditText ageInput;
    public FormEditText immigrateDateEdit;
    public FormEditText depthText;
    public SelectionAdapter facilityAdapterView;
    public SwitchCompat multiFloorSwitch;
    public LinearLayout basicInfraLayout;
    public SwitchCompat openPatternSwitch;
    public Spinner sexSpinner;
    public Spinner petSpinner;
    public FormEditText communityInput;
    public FormEditText totalAreaUnitField;
    public Spinner cookSpinner;
    public FormEditText buildAreaField;
    public Spinner landlordSpinner;
    public Spinner identitySpinner;
    public List<CheckBox> identityBoxes;
    public FormEditText balconyField;
    public List<CheckBox> balconyCheckBoxes;
    public FormEditText subSizeEdit;
    public List<CheckBox> checkBoxes2;
    public FormEditText gardenField;
    public FormEditText basementField;
    public FormEditText buildingRatioInput;
    public Integer elevatorState;
    public FormEditText areaRatioEdit;
    public CheckBox hasParkingBox;
    public CheckBox hasBalconyBox;
    public CheckBox ageCheck;
    public CheckBox buildingRatioBox;
    public CheckBox areaRatioCheck;
    public Spinner floorSpinner;
    public Spinner bathroomSpinner;
    public FormEditText floorSizeField;
    public Spinner balconySpinner;
    public Spinner directionSpinner;
    public Spinner chamberSpinner;
    public FormEditText bedroomInput;
    public FormEditText emailField;
    public FormEditText areaInput2;
    public FormEditText areaField; // single unit price
    public FormEditText chamberEdit;
    public boolean addressEnabled;
    /**
     * The placeholder section whose name means "no land section chosen".
     */
    public final LandSection defaultSection;
    public String houseId;
    public String objind;
    public List<String> cityNames;
    public List<String> districtNames;
    public List<String> commNames;
    public List<LandSection> sectionItems;
    public FormEditText auxiliaryInput;
    public FormEditText secondaryInput;
    public FormEditText supplementInput;
    public AlertDialog dialog2;
    public TextView dialogMessageText;
    public LinearLayout dateDetailRow;
    public LinearLayout ageRow;
    public TextView ageLabel;
    public final List<Toast> pendingToasts;
    public ViewGroup contentGroup;
    public AlertDialog confirmDialog;
    public int minWidthPx;
    public LinearLayout parkingAreaLayout;
    public FormEditText frontageWidthEdit;
    public LinearLayout parkingAreaLayoutAlt;
    public LinearLayout parkingPriceLayout;
    public FormEditText landStatusEdit;
    public LinearLayout parkingPriceLayoutAlt;
    public FormEditText parkingAreaEdit;
    public FormEditText parkingAreaEditAlt;
    public FormEditText buildingCoverageEdit;
    public FormEditText floorAreaRatioEdit;
    public FormEditText roadWidthEdit;
    public CheckBox parkingInPublicBox;
    public CheckBox parkingInPublicBoxAlt;
    public CheckBox buildingCoverageReferenceBox;
    public CheckBox floorAreaRatioReferenceBox;
    public CheckBox vacantLandBox;
    public CheckBox noRoadBox;
    public TextView parkingPriceUnitText;
    public AlertDialog communityDialog;
    public FormEditText parkingPriceEdit;
    public FormEditText parkingPriceEditAlt;
    public final String            keyA;
    public final String            keyC;
    public final String hnameKey;
    public final String cityKey;
    public final String distKey;
    public final String sectionKey;
    public final String hidKey;
    public final String greaterOp;
    public FormEditText hnameEdit;
    public View ageDetailRow;
    public RadioGroup firstRadioGroup;
    public RadioGroup exclusiveRadioGroup;
    public AlertDialog auxDialog;
    public List<LandSection> landSections;
    public View nextBtn;
    public final String            keyD;
    public final String            keyE;
    public final String            keyF;
    public final String            keyG;
    public boolean areaTouched;
    public int spacing;
    public LinearLayout baseSizeLayout;
    public FormEditText laneEdit;
    public FormEditText baseSizeField;
    public FormEditText findateInput;
    public int textSize;  // main view text size
    public FormEditText completionDayEdit;
    public int textColor;
    public Spinner findateMonthSpinner;
    public FormEditText unitInput;
    public SwitchCompat multiFloor;
    public Spinner cityspinner;
    public Spinner areaspinner;
    public Spinner forspinner;
    public final String formKey;
    public final String formCategory;
    public final String formType;
    public boolean buildDateMode;
    public final String key;
    public FormEditText floorEdit;
    // 房型
    public View immigrateDateRow;
    public Spinner optionSpinner;
    public FormEditText formEditText;
    public FormEditText extraEditText;
    public RadioGroup radioGroup;
    public FormEditText auxEditText;
    public FormEditText secondaryEditText;
    public LinearLayout contentLayout;
    public FormEditText spareEditText;
    public SwitchCompat toggleSwitch;
    public FormEditText otherEditText;
    public final String presetText;
    public final String defaultText;
    public final String initialText;
    public final String constantText;
    public final String fixedText;
    public final String staticText;
    public int manageDefaultIndex;
    public Spinner kindSpinner;
    public LinearLayout parkingsLayout;
    public AlertDialog alertDialog;
    public AlertDialog promptDialog;
    public FormEditText manageFeeEdit;
    public FormEditText formFieldP1; // short rent
    public final String itemId;
    public final String categoryCode;
    public final String regionCode;
    public final String typeCode;
    public int paddingPx;
    public int spacingPx;
    public int rowHeightPx;
    public int frontMargin;
    public static int baseIndex = 1;
    public final String primaryKey;
    public final String secondaryKey;
    public int firstRadioId;
    public int secondRadioId;
    public int thirdRadioId;
    public Spinner popupSpinner;
    public int secondaryTextColor;
    public int minHeightPx;
    public FormEditText fieldA;
    public List<String> enabledKeys;
    public FormEditText extraInput;
    public FormEditText fieldB;
    public final String keyH;
    public final String keyI;
    public final String keyJ;
    public int mode;

    public PropertyFormView(Context context) {
        super(context);
        // The merged parts each declared these finals under their own names, and none of them
        // reads one; their values are not in the source, so they are left unset.
        this.editable = false;
        this.sourceKey = this.typeKey = this.modeKey = null;
        this.keyA = this.keyC = this.keyD = this.keyE = this.keyF = this.keyG = null;
        this.keyH = this.keyI = this.keyJ = null;
        this.hnameKey = this.cityKey = this.distKey = this.sectionKey = this.hidKey = this.greaterOp = null;
        this.formKey = this.formCategory = this.formType = this.key = null;
        this.presetText = this.defaultText = this.initialText = null;
        this.constantText = this.fixedText = this.staticText = null;
        this.itemId = this.categoryCode = this.regionCode = this.typeCode = null;
        this.primaryKey = this.secondaryKey = null;
        // The land-section spinner's placeholder, named like the other spinners' first entry.
        this.defaultSection = new LandSection("請選擇");
        this.pendingToasts = new ArrayList<>();
        // Radio buttons of the ownership, readjustment and parking-kind groups take these ids.
        this.ownershipId1 = ViewUtils.newViewId();
        this.ownershipId2 = ViewUtils.newViewId();
        this.ownershipId3 = ViewUtils.newViewId();
        this.reAdjustedYesId = ViewUtils.newViewId();
        this.reAdjustedNoId = ViewUtils.newViewId();
        this.firstRadioId = ViewUtils.newViewId();
        this.secondRadioId = ViewUtils.newViewId();
        this.thirdRadioId = ViewUtils.newViewId();
        init(context);
    }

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
        Validator[] validators = new Validator[]{
                new EmptyValidator("請填寫地號，並勾選隱藏地號，隱藏後地號不會對外展示，僅供平台審核查看"),
                new RegexpValidator(hint, "^[\\d\\-、]+$")
        };


        // Required and format rules run as one chain, so an empty field reports the required
        // message, not the format hint.
        AndValidator chain = new AndValidator(validators);
        FormEditText editText = createFormEditText(text, hint, inputFilters, new Validator[]{chain}, editParams, Boolean.TRUE, null, 2);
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
        AreaRepository.UseCodeEntry uce = AreaRepository.getDefaultUseCode() ;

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
                .setTextColorRes(color).setTextSize(size).add(new StyledText("使用條款\n").setTextColor("#117ED4").setTextSize(size).setClickListener(new Runnable() {
                    @Override
                    public void run() {
                        PropertyFormView.this.listener.onCancel2();
                    }
                }, memo))
                .add(new StyledText("2.刊登者擁有刊登所有資料合法完整著作權，若遭第三人主張相關權利者，願負擔一切損害賠償及法律責任，概予平台無關。\n")
                        .setTextColorRes(color).setTextSize(size))
                .add(new StyledText("3.網友在搜尋物件時，會先查看有房屋圖片的物件，建議您可以多上傳圖片，以提高您刊登廣告被點閱的機率。\n")
                        .setTextColorRes(color).setTextSize(size))
                .add(new StyledText("4.房屋圖片不可上傳帶有非好宅網的標識，如：其他網站浮水印、網站名稱、網址等。\n")
                        .setTextColorRes(color).setTextSize(size))
                .add(new StyledText("5.不動產經紀業者經簽訂委託契約書後始得刊登廣告，廣告內容除註明加盟業者名稱之外，務必註明『經紀業名稱』，違者依不動產經紀業管理條例第 29 條第 1 項第 3 款規定，應處新台幣 6 萬元以上 30 萬元以下罰鍰。\n")
                        .setTextColorRes(color).setTextSize(size))
                .add(new StyledText("6.未經主管機關許可者，不得從事仲介業務，違者依不動產經紀業管理條例第32條規定，應處新台幣 10 萬元以上 30 萬元以下罰鍰，又仲介行為尚非以收取報酬為認定依據。\n")
                        .setTextColorRes(color).setTextSize(size))
                .add(new StyledText("7.倘不動產經紀人員刊登法拍屋廣告，物件拍賣底價與法院公告之拍賣底價不符，恐涉違反不動產經紀業管理條例規定，有遭處新臺幣6萬元以上30萬元以下罰鍰之風險，請不動產經紀人員刊登廣告內容務必與事實相符，並註明經紀業名稱，以免受罰。\n")
                        .setTextColor("#F42B63").setTextSize(size)).toSpanned());
        nameRow.addView(memo);
    }

    /**
     * 委託到期日: ROC year, month and day of the entrust due date. Optional; submitForm joins the
     * three fields with ">" and so accepts only a date after today.
     */
    private void setupEntrustDueDate(ViewGroup rootLayout) {
        LinearLayout[] rowLabel = addLabeledRow(rootLayout, "委託到期日");

        LinearLayout dateRow = createRow();
        dateRow.setPadding(0, 0, 0, 0);
        rowLabel[2].addView(dateRow);

        buildDateFields(
                ViewFactory.wrapParams(),
                listing.getEntrustDueDate(),
                dateRow,
                "委託到期日填寫錯誤，請重新填寫",
                ">",
                entrustYearEdit = createEditText(),
                basementSizeField = createEditText(),
                addressInput = createEditText()
        );
    }

    private void setupIsExclusiveContract(ViewGroup rootLayout) {
        ViewGroup layout = createColumn();
        rootLayout.addView(layout);

        // A label of full-width spaces lines the checkbox up with the labeled rows.
        View v = createSectionLayout("　　　　　");
        v.setLayoutParams(ViewFactory.wrapParams());
        layout.addView(v);

        LinearLayout row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        layout.addView(row);

        exclusiveCheck = ViewFactory.createCheckBox(context);
        exclusiveCheck.setText("專任委託");
        exclusiveCheck.setChecked(listing.isExclusiveContract());
        row.addView(exclusiveCheck);
    }

    /**
     * 地段: city, district and land-section spinners. Choosing a district asks the listener for
     * that district's land sections (onAddressEdit); they come back through setSectionItems.
     */
    private void populateSection(ViewGroup rootLayout) {
        LinearLayout[] rowLabel = addRowWithLayouts(rootLayout, "地段", true);

        LinearLayout controls = createRow();
        controls.setPadding(0, 0, 0, 0);
        rowLabel[2].addView(controls);

        String zipcode = listing.getZipcode();
        // The city and district titles of the stored zipcode, used to preselect both spinners.
        String[] names = StringUtils.isEmpty(zipcode) ? null : AreaRepository.searchNames(zipcode);
        final String cityTit = names != null && names.length > 0 ? names[0] : null;
        final String districtTit = names != null && names.length > 1 ? names[1] : null;
        final String storedSection = listing.getLandSection();

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        lp.setMargins(0, 0, marginPx, 0);

        final Spinner districtChoice = new Spinner(context);
        districtSpinner = districtChoice;
        setupSpinner(districtChoice, AreaRepository.getChoicesFor(null).toArray(new AreaRepository.ChoiceOption[0]), lp,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        AreaRepository.BaseOption item = (AreaRepository.ChoiceOption) parent.getItemAtPosition(pos);
                        // "-1" is the placeholder entry.
                        if ("-1".equals(item.getId()) || listener == null) {
                            return;
                        }
                        listener.onAddressEdit(parent, item.getId(), item.getTit(), storedSection);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }, 2);

        AreaRepository.SearchOption[] cities = AreaRepository.getSearchOptions().toArray(new AreaRepository.SearchOption[0]);
        sectionSpinner = createSpinner(cities, lp, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AreaRepository.BaseOption item = (AreaRepository.SearchOption) parent.getItemAtPosition(pos);
                if ("-1".equals(item.getId())) {
                    return;
                }
                AreaRepository.ChoiceOption[] districts = AreaRepository.getChoicesFor(item.getId()).toArray(new AreaRepository.ChoiceOption[0]);
                districtChoice.setAdapter(createAdapter(districts));
                if (districtTit != null) {
                    districtChoice.setSelection(indexOfTitle(districts, districtTit));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }, 2);
        if (cityTit != null) {
            sectionSpinner.setSelection(indexOfTitle(cities, cityTit));
        }
        controls.addView(sectionSpinner);
        controls.addView(districtChoice);

        // Until the district's sections arrive, the list holds the placeholder and the stored
        // section, if any.
        List<LandSection> sections = new ArrayList<>();
        if (!StringUtils.isEmpty(storedSection)) {
            sections.add(new LandSection(storedSection));
        }
        sectionItems = ensureDefaultSection(sections);
        categorySpinner = createSpinner(sectionItems.toArray(new LandSection[0]), ViewFactory.wrapParams(), null, 2);
        categorySpinner.setSelection(sectionItems.size() - 1);
        rowLabel[2].addView(categorySpinner);
    }

    /**
     * 可否分割: a required yes/no choice, sent as is_land_separable "1" or "0".
     */
    private void setupLandIsLandSeparateTag(ViewGroup rootLayout) {
        String separable = listing.getIsLandSeparable();

        LinearLayout[] rowLabel = addRowWithLayouts(rootLayout, "可否分割", true);

        LinearLayout nameRow = createRow();
        rowLabel[2].addView(nameRow);

        separableGroup = new RadioGroup(context);
        separableGroup.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.addView(separableGroup);

        String[] titles = {"可分割", "不可分割"};
        String[] tags = {"1", "0"};
        for (int i = 0; i < titles.length; i++) {
            RadioButton button = ViewFactory.createRadioButton(context);
            button.setId(ViewUtils.newViewId());
            button.setText(titles[i]);
            // submitForm sends the checked button's tag.
            button.setTag(tags[i]);
            separableGroup.addView(button);
            if (tags[i].equals(separable)) {
                button.setChecked(true);
            }
        }
    }

    /**
     * 基礎設施: check boxes of AreaRepository.getLandInfras() plus up to four entries the user adds,
     * or 暫無 alone. submitForm sends the checked ids as basicInfra.
     */
    private void setupBasicInfraSectionTag(ViewGroup rootLayout) {
        LinearLayout[] rowLabel = addRowWithLayouts(rootLayout, "基礎設施", true);
        basicInfraLayout = rowLabel[0];

        final RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(ViewFactory.matchWrapParams());
        list.setLayoutManager(new GridLayoutManager(context, 2));
        facilityAdapterView = new SelectionAdapter(context,
                new ArrayList<AreaRepository.BaseOption>(AreaRepository.getLandInfras()),
                listing.getBasicInfraSet(),
                new FormScrollView.OptionAdapter.OptionListener() {
                    @Override
                    public void onOptionsChanged() {
                        LOG.debug("basicInfra: {}", facilityAdapterView.getSelectedTags());
                    }

                    @Override
                    public void onAddClicked() {
                        showAddBasicInfraDialog(list);
                    }

                    @Override
                    public void onAddLimitReached() {
                        LOG.debug("basicInfra: no more custom entries");
                    }
                });
        list.setAdapter(facilityAdapterView);
        rowLabel[2].addView(list);
    }

    /**
     * Asks for the name of a custom 基礎設施 entry and adds it checked; a name already listed is
     * refused with a toast.
     */
    private void showAddBasicInfraDialog(final View anchor) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        new AlertDialog.Builder(context)
                .setTitle("新增基礎設施")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (name.isEmpty()) {
                            return;
                        }
                        if (!facilityAdapterView.addCustom(name)) {
                            showToastNear(anchor, "已有相同的基礎設施");
                        }
                    }
                })
                .show();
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
        return form.findSection(sectionName);
    }

    public static void invokeRefreshLayout(PropertyFormView form) {
        form.syncCheckedFields();
    }

    public final FormEditText createEditText() {
        return buildEditText(false);
    }

    public final FormEditText createFormEditText(String text, String hint, InputFilter[] filters, Validator[] validators, ViewGroup.LayoutParams params,
            Boolean required, Integer inputType, Integer maxLines) {
        // Passes false, so sale listings give these fields the bordered style.
        return buildFormEditText(text, hint, filters, validators, params, required, inputType, maxLines, false);
    }

    /**
     * Sale listings get the bordered style (ViewFactory.createStyledEditText) unless the caller
     * asks for its own border.
     */
    public final FormEditText buildEditText(boolean ignoreRestriction) {
        return ViewFactory.createStyledEditText(context, listing.isSale() && !ignoreRestriction);
    }

    public final FormEditText createReadOnlyEditText() {
        return buildEditText(true);
    }

    public final FormEditText createRequiredFormEditText(String text, String hint, InputFilter[] filters, Validator[] validators, ViewGroup.LayoutParams params,
            Boolean required, Integer inputType, Integer maxLines) {
        // Passes true, so these fields keep the plain style on a sale listing too.
        return buildFormEditText(text, hint, filters, validators, params, required, inputType, maxLines, true);
    }

    public final Spinner createSpinner(Object[] items, LinearLayout.LayoutParams params, AdapterView.OnItemSelectedListener itemListener,
            Integer width) {
        Spinner spinner = new Spinner(context);
        setupSpinner(spinner, items, params, itemListener, width);
        return spinner;
    }

    /**
     * Validates the form top to bottom and stops at the first failing field, after focusing it or
     * showing a toast near it. Only when every present section passes does it hand the collected
     * params to listener.onFieldsReady. A null widget means that section is not part of this form
     * and is skipped. With no listener nothing is validated at all.
     */
    public void submitForm(View v) {
        LOG.info("onsav callback");
        if (listener != null) {
            // TreeMap keeps keys sorted. Property-level fields live in a nested map under
            // "property", seeded from attributes, and later puts replace the seeded values.
            Map<String, Object> params = new TreeMap<>();
            Map<String, Object> propertyMap = new TreeMap<>();
            params.put("property", propertyMap);
            // attributes must be non-null here, while its "property" entry may be absent.
            Map<String, Object> attrPropertyMap = (Map<String, Object>) attributes.get("property");
            if (attrPropertyMap != null) {
                propertyMap.putAll(attrPropertyMap);
            }

            if (categorySpinner2 != null) {
                AreaRepository.PropUseOption propUseOption = (AreaRepository.PropUseOption) categorySpinner2.getSelectedItem();
                if (StringUtils.isEmpty(propUseOption.getId())) {
                    showToastNear(categorySpinner2, "請選擇用途");
                    return;
                }
                String catId = propUseOption.getId();
                // The "other" use code is replaced by the text typed in fieldB.
                if (catId.intern() == "other") {
                    if (fieldB.testValidity()) {
                        catId = fieldB.getText().toString().trim();
                    } else {
                        fieldB.requestFocus();
                        return;
                    }
                }
                propertyMap.put("usecode", catId);
            }
            if (buildingSpinner != null) {
                AreaRepository.AgeTypeOption ageTypeOption = (AreaRepository.AgeTypeOption) buildingSpinner.getSelectedItem();
                String ageTypeId = ageTypeOption.getId();
                if (StringUtils.isEmpty(ageTypeId)) {
                    showToastNear(buildingSpinner, "請選擇房屋分類");
                    return;
                }
                params.put("agetype", ageTypeId);
            }
            if (auctionLandCheckBox != null) {
                propertyMap.put("is_fcType", auctionLandCheckBox.isChecked() ? "1" : "0");
            }
            if (adapter != null) {
                List<String> selectedCodes = adapter.getSelectedIds();
                if (selectedCodes == null || selectedCodes.isEmpty()) {
                    showToastNear(facilityRecyclerView, "現況類型為必填選項，最多可選三項");
                    requestChildFocus(facilityRecyclerView, facilityRecyclerView);
                    return;
                } else {
                    propertyMap.put("land_typecode", selectedCodes);
                }
            }
            // 取都市地、非都市地
            if (sectionNameAdapter != null) {
                List<String> zones = null;
                List<String> categories = null;
                String zoneType = sectionNameAdapter.getSelectedType();

                // Three zone types are recognised. "empty_urban" skips all checks but is still
                // sent as urban_land_type.
                boolean isEmpty = "empty_urban".equals(zoneType);
                boolean isUrban = "urban".equals(zoneType);
                boolean isNonUrban = "non_urban".equals(zoneType);

                if (!isEmpty) {
                    zones = sectionNameAdapter.getZoneIds();
                    boolean valid = true;
                    boolean categoryMissing = false;
                    LOG.debug("==>selZones: >>>{}<<<, urbanType: {}", zones, zoneType);
                    // Urban land needs at least one zone. Any other type needs zones plus land-use
                    // categories, unless the only zone chosen is "見使用執照".
                    if (isUrban) {
                        valid = zones != null && !zones.isEmpty();
                    } else if (zones == null || zones.isEmpty()) {
                        // 一個都沒選
                        valid = false;
                    } else {
                        categories = sectionNameAdapter.getCategoryIds();
                        if (zones.size() == 1 && "見使用執照".equals(zones.get(0))) {
                            valid = true;
                        } else if (categories == null || categories.isEmpty()) {
                            // 使用分區需要選用地類別
                            valid = false;
                            categoryMissing = true;
                        }
                    }
                    if (!valid) {
                        sectionNameAdapter.showSelectionError(categoryMissing);
                        return;
                    }
                }

                propertyMap.put("urban_land_type", zoneType);
                if (zones != null) {
                    // Zones go under the urban key only for "urban". Every other type stores them
                    // under the non-urban key. Categories are only fetched on the non-urban path,
                    // so urban land never sends them.
                    propertyMap.put(isUrban ? "urban_land_zones" : "non_urban_land_zones", zones);
                }
                if (categories != null) {
                    propertyMap.put("non_urban_land_categories", categories);
                }
            }

            if (hnameEdit != null) {
                if (hnameEdit.testValidity()) {
                    params.put("hname", hnameEdit.getText().toString());
                } else {
                    hnameEdit.requestFocus();
                    return;
                }
            }

            if (entrustYearEdit != null && basementSizeField != null && addressInput != null) {
                try {
                    // An exception whose message is "-1" is ignored, and entrustDueDate is then
                    // simply left out. Any other message counts as a bad date.
                    String entrustDate = joinTextValues(entrustYearEdit, basementSizeField, addressInput, ">");
                    params.put("entrustDueDate", entrustDate);
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (!message.equals("-1")) {
                        List<FormEditText> errors = new ArrayList<>();
                        for (FormEditText et : new FormEditText[]{entrustYearEdit, basementSizeField, addressInput}) {
                            if (!et.testValidity()) {
                                errors.add(et);
                            }
                        }
                        // If every part passes its own validity test, the error lies in the
                        // combined date, so the toast goes next to the last part.
                        if (errors.isEmpty()) {
                            addressInput.requestFocus();
                            showToastNear(addressInput, "委託到期日填寫錯誤，請重新填寫");
                            return;
                        } else {
                            // Each invalid part asks for focus in turn, so the last invalid one
                            // ends up holding focus.
                            for (FormEditText et : errors) {
                                et.requestFocus();
                            }
                            return;
                        }
                    }
                }
            }

            if (exclusiveCheck != null) {
                params.put("is_exclusive_contract", exclusiveCheck.isChecked() ? "1" : "0");
            }

            if (areaSpinner != null && !listing.isSaleFive()) {
                AreaRepository.ChoiceOption choice = (AreaRepository.ChoiceOption) areaSpinner.getSelectedItem();
                String sectid = choice.getId();

                // The id "-1" marks the placeholder entry, meaning nothing was chosen.
                if (sectid.intern() == "-1") {
                    showToastNear(areaSpinner, "請選擇地址");
                    return;
                }
                String addr;
                if (addressEdit != null) {
                    if (addressEdit.testValidity()) {
                        addr = addressEdit.getText().toString().trim();
                    } else {
                        addressEdit.requestFocus();
                        return;
                    }
                } else {
                    // The house number is only validated while areaSpinner is enabled.
                    if (areaSpinner.isEnabled() && !addrNumEdit.testValidity()) {
                        addrNumEdit.requestFocus();
                        return;
                    }
                    String road = (String) roadSpinner.getSelectedItem();
                    if (StringUtils.isEmpty(road) || "請選擇".equals(road)) {
                        showToastNear(roadSpinner, "請選擇路段");
                        return;
                    }
                    params.put("road", road);
                    String lane = laneEdit.getText().toString();
                    String alley = alleyEdit.getText().toString();
                    String addrNum = addrNumEdit.getText().toString();

                    // The address is built as road, then lane with 巷, alley with 弄 and number with
                    // 號, skipping empty parts. For example, road 中山路, lane 5, no alley and number
                    // 12 give 中山路5巷12號.
                    addr = StringUtils.isEmpty(road) ? "" : road;
                    if (!StringUtils.isEmpty(lane)) {
                        addr += String.format("%s巷", lane);
                        params.put("lane", lane);
                    }
                    if (!StringUtils.isEmpty(alley)) {
                        addr += String.format("%s弄", alley);
                        params.put("alley", alley);
                    }
                    if (!StringUtils.isEmpty(addrNum)) {
                        addr += String.format("%s號", addrNum);
                        params.put("addr_num", addrNum);
                    }
                }

                params.put("zipcode", sectid);
                params.put("addr1", addr);
            }

            if (sectionSpinner != null && districtSpinner != null && categorySpinner != null) {
                AreaRepository.BaseOption choice = (AreaRepository.SearchOption) sectionSpinner.getSelectedItem();
                AreaRepository.BaseOption subChoice = (AreaRepository.ChoiceOption) districtSpinner.getSelectedItem();
                LandSection landSection = (LandSection) categorySpinner.getSelectedItem();
                String sectid = choice.id;
                String districtId = subChoice.id;

                if ("-1".equals(sectid)) {
                    showToastNear(sectionSpinner, "請選擇地段");
                    return;
                }
                if ("-1".equals(districtId)) {
                    showToastNear(districtSpinner, "請選擇地段");
                    return;
                }
                // A section whose name is empty or matches defaultSection's name counts as not
                // chosen.
                List<String> checkNullList = Arrays.asList("", defaultSection.getSection_name());
                if (checkNullList.contains(landSection.getSection_name())) {
                    showToastNear(categorySpinner, "請選擇地段");
                    return;
                }
                // This overwrites the zipcode put by the address section, because later puts win.
                // Both sections present means the district id is what gets sent.
                params.put("zipcode", districtId);
                propertyMap.put("landSection", landSection.getSection_name());
                propertyMap.put("landSectionLng", landSection.getLng());
                propertyMap.put("landSectionLat", landSection.getLat());
            }
            // 地號
            if (landLotEdit != null) {
                if (landLotEdit.testValidity()) {
                    propertyMap.put("land_lot_number", landLotEdit.getText().toString());
                    // The hide flag is taken from hasElevatorBox, which must be present whenever
                    // landLotEdit is.
                    propertyMap.put("is_hide_land_lot_number", hasElevatorBox.isChecked() ? "1" : "0");
                } else {
                    landLotEdit.requestFocus();
                    return;
                }
            }
            // 建蔽率
            if (buildingRatioInput != null && buildingRatioBox != null) {
                boolean isChecked = buildingRatioBox.isChecked();
                if (isChecked && !buildingRatioInput.testValidity()) {
                    buildingRatioInput.requestFocus();
                    return;
                }
                // The ratio text is sent even when the box is unchecked. The two flags are always
                // opposite.
                propertyMap.put("coverageRatio", buildingRatioInput.getText().toString());
                propertyMap.put("is_coverageRatio", isChecked? "1" : "0");
                propertyMap.put("is_empty_coverageRatio", isChecked? "0" : "1");
            }
            // 容積率
            if (areaRatioEdit != null && areaRatioCheck != null) {
                boolean isChecked = areaRatioCheck.isChecked();
                if (isChecked && !areaRatioEdit.testValidity()) {
                    areaRatioEdit.requestFocus();
                    return;
                }
                propertyMap.put("areaRatio", areaRatioEdit.getText().toString());
                propertyMap.put("is_areaRatio", isChecked? "1" : "0");
                propertyMap.put("is_empty_areaRatio", isChecked? "0" : "1");
            }
            // 方位
            if (ageSpinner != null) {
                AreaRepository.DirectionOption directionOption = (AreaRepository.DirectionOption) ageSpinner.getSelectedItem();
                params.put("direction", directionOption.getId());
            }
            // 是否為土地重劃區
            if (landReadjustGroup != null) {
                int checkedRadioButtonId = landReadjustGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId != -1) {
                    // The value sent is the String tag of the checked RadioButton. Leaving the
                    // group unchecked sends nothing.
                    propertyMap.put("is_land_readjusted", (String) landReadjustGroup.findViewById(checkedRadioButtonId).getTag());
                }
            }
            // 土地所有權狀形式
            if (landOwnershipGroup != null) {
                int checkedRadioButtonId = landOwnershipGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId != -1) {
                    propertyMap.put("land_ownership", (String) landOwnershipGroup.findViewById(checkedRadioButtonId).getTag());
                }
            }
            // 臨路寬度
            if (roadWidthEdit != null && noRoadBox != null) {
                // When noRoadBox is checked, the width is not validated and is sent as "0".
                boolean hasShed = noRoadBox.isChecked();
                if (!hasShed && !roadWidthEdit.testValidity()) {
                    roadWidthEdit.requestFocus();
                    return;
                }

                if (!hasShed) {
                    propertyMap.put("land_road_width", roadWidthEdit.getText().toString());
                } else {
                    propertyMap.put("land_road_width", "0");
                }
            }

            if (frontageWidthEdit != null) {
                propertyMap.put("land_frontage", frontageWidthEdit.getText().toString());
            }

            if (depthEdit != null) {
                propertyMap.put("land_depth", depthEdit.getText().toString());
            }
            // 使用現狀
            if (landStatusEdit != null && vacantLandBox != null) {
                // A checked vacantLandBox sends "空地" instead of the typed status.
                boolean isNone = vacantLandBox.isChecked();
                if (!isNone && !landStatusEdit.testValidity()) {
                    requestChildFocus(landStatusEdit, landStatusEdit);
                    landStatusEdit.requestFocus();
                    return;
                }

                if (!isNone) {
                    propertyMap.put("land_current_status", landStatusEdit.getText().toString());
                } else {
                    propertyMap.put("land_current_status", "空地");
                }
            }

            if (facilityAdapterView != null) {
                Set<String> currentStatuscodes = facilityAdapterView.getSelectedTags();
                if (currentStatuscodes == null || currentStatuscodes.isEmpty()) {
                    showToastNear(basicInfraLayout, "請選擇基礎設施");
                    requestChildFocus(basicInfraLayout, basicInfraLayout);
                    return;
                } else {
                    propertyMap.put("basicInfra", new ArrayList<>(currentStatuscodes));
                }
            }
            // 是否可分割
            if (separableGroup != null) {
                // Unlike the other radio groups, this one must have a selection.
                int checkedRadioButtonId = separableGroup.getCheckedRadioButtonId();
                if (checkedRadioButtonId != -1) {
                    propertyMap.put("is_land_separable", separableGroup.findViewById(checkedRadioButtonId).getTag());
                } else {
                    showToastNear(separableGroup, "請選擇分割地");
                    requestChildFocus(separableGroup, separableGroup);
                    return;
                }
            }

            // 幾樓/總樓層
            if (multiFloorSwitch != null) {
                boolean isMultiFloor = multiFloorSwitch.isChecked();
                // 建物層數 (幾樓)
                if (!ageInput.testValidity()) {
                    ageInput.requestFocus();
                    return;
                }
                // 建物層數 (總樓層)
                if (!depthText.testValidity()) {
                    depthText.requestFocus();
                    return;
                }
                String floors = ageInput.getText().toString();
                int surfloors = Integer.parseInt(depthText.getText().toString());
                String postfixStr = listing.isRental() ? "租" : "售";
                // Floor text is a plain number, "-N" for a basement or "+N" for a rooftop
                // addition. This pattern rejects two or more digits after the minus, so "-9"
                // passes and "-10" fails.
                if (floors.matches("\\-\\d{2,}$")) {
                    ageInput.setError("地下最多9層");
                    ageInput.requestFocus();
                    return;
                } else if (floors.matches("\\+\\d+") && !floors.matches("\\+[123]$")) {
                    ageInput.setError("頂樓加蓋最多3層");
                    ageInput.requestFocus();
                    return;
                } else if (!floors.matches("\\+\\d+") && surfloors < Integer.parseInt(floors)) {
                    depthText.setError(String.format("總樓層不得低於出%s樓層", postfixStr));
                    depthText.requestFocus();
                    return;
                }

                params.put("floors", floors);
                params.put("surfloors", surfloors);

                if (isMultiFloor) {
                    if (!floorEdit.testValidity()) {
                        floorEdit.requestFocus();
                        return;
                    }
                    // Floor 0 is rejected when several floors are offered.
                    if (!floors.matches("\\+\\d+") && Integer.parseInt(floors) == 0) {
                        ageInput.setError("整棟不適用於多層出售");
                        ageInput.requestFocus();
                        return;
                    }
                    String floors_max = floorEdit.getText().toString();
                    if (floors_max.matches("\\+\\d+") && !floors_max.matches("\\+[123]$")) {
                        floorEdit.setError("頂樓加蓋最多3層");
                        floorEdit.requestFocus();
                        return;
                    }
                    if (floors_max.matches("\\-\\d{2,}$")) {
                        floorEdit.setError("地下最多9層");
                        floorEdit.requestFocus();
                        return;
                    }
                    // A rooftop start needs a rooftop end, and the start must be strictly lower
                    // than the end. A plain start with a rooftop end is accepted without
                    // comparison.
                    if (floors.matches("\\+\\d+") && !floors_max.matches("\\+\\d+")) {
                        ageInput.setError(String.format("出%1$s樓層(起)不得高於出%1$s樓層(迄)", postfixStr));
                        ageInput.requestFocus();
                        return;
                    } else if (floors.matches("\\+\\d+") && floors_max.matches("\\+\\d+")) {
                        int from = Integer.parseInt(floors.replaceAll("\\+", ""));
                        int to = Integer.parseInt(floors_max.replaceAll("\\+", ""));
                        if (from == to) {
                            ageInput.setError(String.format("出%1$s樓層(起)不得等於出%1$s樓層(迄)", postfixStr));
                            ageInput.requestFocus();
                            return;
                        } else if (from > to) {
                            ageInput.setError(String.format("出%1$s樓層(起)不得高於出%1$s樓層(迄)", postfixStr));
                            ageInput.requestFocus();
                            return;
                        }
                    } else if (!floors.matches("\\+\\d+") && !floors_max.matches("\\+\\d+")) {
                        if (Integer.parseInt(floors) == Integer.parseInt(floors_max)) {
                            ageInput.setError(String.format("出%1$s樓層(起)不得等於出%1$s樓層(迄)", postfixStr));
                            ageInput.requestFocus();
                            return;
                        } else if (Integer.parseInt(floors) > Integer.parseInt(floors_max)) {
                            ageInput.setError(String.format("出%1$s樓層(起)不得高於出%1$s樓層(迄)", postfixStr));
                            ageInput.requestFocus();
                            return;
                        }
                        if (surfloors < Integer.parseInt(floors_max)) {
                            depthText.setError(String.format("總樓層不得低於出%s樓層(迄)", postfixStr));
                            depthText.requestFocus();
                            return;
                        }
                    }

                    params.put("floors_max", floors_max);
                }
            }
            // 社區
            if (communitySwitch != null && communitySwitch.isChecked()) {
                // CommunityName
                if (!communityInput.testValidity()) {
                    communityInput.requestFocus();
                    return;
                }
                params.put("community", communityInput.getText().toString());
            }
            // 開放格局
            if (openPatternSwitch != null) {
                int isOpen = openPatternSwitch.isChecked() ? 1 : 0;
                params.put("property_open_pattern", isOpen);
                // The room spinners are read only when the layout is not open plan. floorSpinner,
                // bathroomSpinner, balconySpinner, directionSpinner and chamberSpinner are assumed
                // present whenever typeSpinner is.
                if (isOpen == 0 && typeSpinner != null) {
                    AreaRepository.BedroomOption bedroomOption = (AreaRepository.BedroomOption) typeSpinner.getSelectedItem();
                    AreaRepository.LivingRoomOption livingRoomOption = (AreaRepository.LivingRoomOption) floorSpinner.getSelectedItem();
                    AreaRepository.BathroomOption bathroomOption = (AreaRepository.BathroomOption) bathroomSpinner.getSelectedItem();
                    AreaRepository.BalconyOption balconyOption = (AreaRepository.BalconyOption) balconySpinner.getSelectedItem();
                    AreaRepository.KitchenOption kitchenOption = (AreaRepository.KitchenOption) directionSpinner.getSelectedItem();
                    AreaRepository.ChamberOption chammberOption = (AreaRepository.ChamberOption) chamberSpinner.getSelectedItem();

                    String bedrooms = bedroomOption.getId();
                    String livingrooms = livingRoomOption.getId();
                    String bathrooms = bathroomOption.getId();
                    String balcony = balconyOption.getId();
                    String kitchen = kitchenOption.getId();
                    String chamber = chammberOption.getId();
                    // 房數
                    if (bedrooms.intern() == "+") {
                        if (bedroomInput.testValidity()) {
                            bedrooms = bedroomInput.getText().toString();
                            if (Integer.parseInt(bedrooms) <= 10) {
                                bedroomInput.setError(String.format("請輸入10以上"));
                                bedroomInput.requestFocus();
                                return;
                            }
                        } else {
                            bedroomInput.requestFocus();
                            return;
                        }
                    }
                    // 廳數
                    if (livingrooms.intern() == "+") {
                        if (areaInput2.testValidity()) {
                            livingrooms = areaInput2.getText().toString();
                            if (Integer.parseInt(livingrooms) <= 10) {
                                areaInput2.setError(String.format("請輸入10以上"));
                                areaInput2.requestFocus();
                                return;
                            }
                        } else {
                            areaInput2.requestFocus();
                            return;
                        }
                    }
                    // 衛浴數
                    if (bathrooms.intern() == "+") {
                        if (bathInput.testValidity()) {
                            bathrooms = bathInput.getText().toString();
                            if (Integer.parseInt(bathrooms) <= 10) {
                                bathInput.setError(String.format("請輸入10以上"));
                                bathInput.requestFocus();
                                return;
                            }
                        } else {
                            bathInput.requestFocus();
                            return;
                        }
                    }
                    // 室數
                    if (chamber.intern() == "+") {
                        if (chamberEdit.testValidity()) {
                            chamber = chamberEdit.getText().toString();
                            if (Integer.parseInt(chamber) <= 10) {
                                chamberEdit.setError(String.format("請輸入10以上"));
                                chamberEdit.requestFocus();
                                return;
                            }
                        } else {
                            chamberEdit.requestFocus();
                            return;
                        }
                    }
                    // 陽台數
                    if (balcony.intern() == "+") {
                        if (balconyEdit.testValidity()) {
                            balcony = balconyEdit.getText().toString();
                            if (Integer.parseInt(balcony) <= 10) {
                                balconyEdit.setError(String.format("請輸入10以上"));
                                balconyEdit.requestFocus();
                                return;
                            }
                        } else {
                            balconyEdit.requestFocus();
                            return;
                        }
                    }
                    // 廚房數
                    if (kitchen.intern() == "+") {
                        if (baseField.testValidity()) {
                            kitchen = baseField.getText().toString();
                            if (Integer.parseInt(kitchen) <= 10) {
                                baseField.setError(String.format("請輸入10以上"));
                                baseField.requestFocus();
                                return;
                            }
                        } else {
                            baseField.requestFocus();
                            return;
                        }
                    }

                    // Bathrooms are parsed as a double, so half counts like "1.5" are allowed and
                    // the sum is a double. The layout fails only when every count is zero.
                    if (Integer.valueOf(bedrooms) + Integer.valueOf(livingrooms) + Double.valueOf(bathrooms)
                            + Integer.valueOf(balcony) + Integer.valueOf(kitchen) + Integer.valueOf(chamber) == 0) {
                        showToastNear(typeSpinner, listing.isSale() ? "格局必須填入資料，若為毛胚屋請至少填入1衛或1陽台" : "格局必須填入資料");
                        return;
                    }

                    params.put("bedrooms", Integer.valueOf(bedrooms));
                    params.put("livingrooms", Integer.valueOf(livingrooms));
                    params.put("bathrooms", Double.valueOf(bathrooms));
                    params.put("balcony", Integer.valueOf(balcony));
                    params.put("kitchen", Integer.valueOf(kitchen));
                    params.put("chamber", Integer.valueOf(chamber));
                }
            }

            // agetype is read back from params here, so the building-type check above must run
            // before this point for the new-house age limits to apply. Only the id "N" counts as a
            // new house.
            String ageType = (String) params.get("agetype");
            boolean isAgeTypeNew = ageType != null && ageType.intern() == "N";

            if (findateInput != null
                    && (findateRow.getVisibility() == View.VISIBLE || buildDateMode)) {

                // findateType 1 means a completion date is entered, and 0 means an age in years is
                // entered.
                params.put("findateType", buildDateMode ? 1 : 0);
                if (buildDateMode) {
                    String buildDate;
                    try {
                        buildDate = joinTextValues(completionYearEdit, completionMonthEdit, completionDayEdit, "<=");
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // For sale listings even the "-1" case is an error. For rentals "-1"
                        // leaves buildDate empty and the age is computed from that.
                        if (!message.equals("-1") || listing.isSale()) {
                            List<FormEditText> errors = new ArrayList<>();
                            for (FormEditText et : new FormEditText[]{completionYearEdit, completionMonthEdit, completionDayEdit}) {
                                if (!et.testValidity()) {
                                    errors.add(et);
                                }
                            }
                            if (errors.isEmpty()) {
                                completionDayEdit.requestFocus();
                                showToastNear(completionDayEdit, "建築完工日期填寫錯誤，請重新填寫");
                                return;
                            } else {
                                for (FormEditText et : errors) {
                                    et.requestFocus();
                                }
                                return;
                            }
                        } else {
                            buildDate = "";
                        }
                    }
                    // buildDate is sent even if the age check below fails. findate is null when
                    // the computed age is zero or negative.
                    double numBuildDate = DateDiffUtil.yearsSince(buildDate);
                    params.put("buildDate", buildDate);
                    params.put("findate", numBuildDate <= 0 ? null : numBuildDate);
                    // Age is capped at 110 years, and a new house (agetype "N") may be at most 3
                    // years old.
                    if (numBuildDate > 110) {
                        completionDayEdit.setError("屋齡不可超過110年");
                        completionDayEdit.requestFocus();
                        return;
                    } else if (isAgeTypeNew && numBuildDate > 3) {
                        completionDayEdit.setError("新屋屋齡不能超過三年");
                        completionDayEdit.requestFocus();
                        return;
                    }
                } else {
                    if (ageCheck != null && ageCheck.isChecked()) {
                        params.put("findateUnknow", "1");
                    } else {
                        // An empty age is only rejected for sales. A rental with no age goes on
                        // without findate.
                        if (StringUtils.isEmpty(findateInput.getText())) {
                            if (listing.isSale()) {
                                findateInput.requestFocus();
                                showToastNear(findateInput, "請輸入屋齡");
                                return;
                            }
                        } else if (findateInput.testValidity()) {
                            double findate = 0;
                            // Text that cannot be parsed leaves findate at 0, which routes to the
                            // months spinner below.
                            try {
                                findate = Double.parseDouble(findateInput.getText().toString());
                            } catch (Exception e) {
                                LOG.error(e.getMessage());
                            }
                            // An age of 0 years means the house is under a year old. The number of
                            // months then has to be chosen, and findate is still sent as 0.
                            if (findate == 0) {
                                String id = ((AreaRepository.MonthOption) findateMonthSpinner.getSelectedItem()).getId();
                                if (StringUtils.isEmpty(id)) {
                                    showToastNear(findateMonthSpinner, "請選擇屋齡");
                                    return;
                                } else {
                                    params.put("findate_months", Integer.valueOf(id));
                                }
                            } else {
                                if (findate > 110) {
                                    findateInput.setError("屋齡不可超過110年");
                                    findateInput.requestFocus();
                                    return;
                                } else if (isAgeTypeNew && findate > 3) {
                                    findateInput.setError("新屋屋齡不能超過三年");
                                    findateInput.requestFocus();
                                    return;
                                }
                            }
                            params.put("findate", findate);
                        } else {
                            findateInput.requestFocus();
                            return;
                        }
                    }
                }
            }

            if (totalAreaUnitField != null) {
                if (totalAreaUnitField.testValidity()) {
                    double size = Double.valueOf(totalAreaUnitField.getText().toString());
                    // Areas must be below 1,000,000 ping, so 999999.9 passes and 1000000 fails.
                    // The same limit applies to every area field below.
                    if (size >= 1000000) {
                        totalAreaUnitField.setError("坪數不可超過1000000坪");
                        totalAreaUnitField.requestFocus();
                        return;
                    } else {
                        params.put("totalsize", size);
                    }
                } else {
                    totalAreaUnitField.requestFocus();
                    return;
                }
                if (hasParkingBox != null) {
                    params.put("is_size_including_parkings", hasParkingBox.isChecked() ? "Y" : "N");
                }
            }

            if (buildAreaField != null) {
                if (buildAreaField.testValidity()) {
                    double mainsize = Double.valueOf(buildAreaField.getText().toString());
                    if (mainsize >= 1000000) {
                        buildAreaField.setError("坪數不可超過1000000坪");
                        buildAreaField.requestFocus();
                        return;
                    } else if (mainsize == 0) {
                        buildAreaField.setError("不可輸入數字 \"0\"");
                        buildAreaField.requestFocus();
                        return;
                    }
                    // Sub-areas are compared against totalsize taken from params, so the
                    // total-area section must run first. It is null, and the comparison skipped,
                    // when that section is absent.
                    Double totalsize = (Double) params.get("totalsize");
                    if (totalsize != null && mainsize > totalsize) {
                        buildAreaField.setError("主建物坪數不得大於建物登記");
                        buildAreaField.requestFocus();
                        return;
                    }
                    params.put("mainsize", mainsize);
                } else {
                    buildAreaField.requestFocus();
                    return;
                }
            }

            // The optional areas are validated only when the field has text.
            if (subSizeEdit != null && subSizeEdit.length() > 0) {
                if (subSizeEdit.testValidity()) {
                    double subsize = Double.valueOf(subSizeEdit.getText().toString());
                    if (subsize >= 1000000) {
                        subSizeEdit.setError("坪數不可超過1000000坪");
                        subSizeEdit.requestFocus();
                        return;
                    }
                    Double totalsize = (Double) params.get("totalsize");
                    if (totalsize != null && subsize > totalsize) {
                        subSizeEdit.setError("附屬建物不得大於建物登記");
                        subSizeEdit.requestFocus();
                        return;
                    }
                    params.put("subsize", subsize);
                } else {
                    subSizeEdit.requestFocus();
                    return;
                }
            }

            if (basementField != null && basementField.length() > 0) {
                if (basementField.testValidity()) {
                    double sharesize = Double.valueOf(basementField.getText().toString());
                    if (sharesize >= 1000000) {
                        basementField.setError("坪數不可超過1000000坪");
                        basementField.requestFocus();
                        return;
                    }
                    Double totalsize = (Double) params.get("totalsize");
                    if (totalsize != null && sharesize > totalsize) {
                        basementField.setError("公設不得大於建物登記");
                        basementField.requestFocus();
                        return;
                    }

                    params.put("sharesize", sharesize);
                } else {
                    basementField.requestFocus();
                    return;
                }
            }
            if (parkingInPublicBox != null) {
                params.put("is_sharesize_including_parkings", parkingInPublicBox.isChecked() ? "Y" : "N");
            }

            if (gardenField != null && gardenField.length() > 0) {
                if (gardenField.testValidity()) {
                    double othersize = Double.valueOf(gardenField.getText().toString());
                    if (othersize >= 1000000) {
                        gardenField.setError("坪數不可超過1000000坪");
                        gardenField.requestFocus();
                        return;
                    }
                    Double totalsize = (Double) params.get("totalsize");
                    if (totalsize != null && othersize > totalsize) {
                        gardenField.setError("其他不得大於建物登記");
                        gardenField.requestFocus();
                        return;
                    }
                    params.put("othersize", othersize);
                } else {
                    gardenField.requestFocus();
                    return;
                }
            }
            // 坪數
            FormEditText etRegGarageSize = null;
            // The first visible garage layout wins. Its size is required for a sale with a parking
            // use code, and otherwise only checked when filled in.
            if (parkingAreaEdit != null && (listing.isSale() && listing.isParkingUsecode()
                            || parkingAreaEdit.length() > 0)
                    && (parkingAreaLayout != null && parkingAreaLayout.getVisibility() == View.VISIBLE)) {
                etRegGarageSize = parkingAreaEdit;
            } else if (parkingAreaEditAlt != null && (listing.isSale() && listing.isParkingUsecode()
                    || parkingAreaEditAlt.length() > 0)
                    && (parkingAreaLayoutAlt != null && parkingAreaLayoutAlt.getVisibility() == View.VISIBLE)) {
                etRegGarageSize = parkingAreaEditAlt;
            }

            if (etRegGarageSize != null) {
                if (etRegGarageSize.testValidity()) {
                    Double reggaragesize = Double.valueOf(etRegGarageSize.getText().toString());
                    if (reggaragesize >= 1000000) {
                        etRegGarageSize.setError("坪數不可超過1000000坪");
                        etRegGarageSize.requestFocus();
                        return;
                    } else if (listing.getUsecode().intValue() == 3 && reggaragesize == 0) {
                        etRegGarageSize.setError("請輸入坪數");
                        etRegGarageSize.requestFocus();
                        return;
                    }

                    boolean rentParking = listing.isSale() && listing.isParkingUsecode();
                    Double totalsize = (Double) params.get("totalsize");
                    if (totalsize != null && reggaragesize > totalsize) {
                        etRegGarageSize.setError(String.format(rentParking ? "車位不得大於坪數" : "車位坪數不得大於建物登記"));
                        etRegGarageSize.requestFocus();
                        return;
                    }

                    params.put("reg_garagesize", reggaragesize);
                } else {
                    etRegGarageSize.requestFocus();
                    return;
                }
            }

            // The base size is required for a sale with use code five, and otherwise only checked
            // when filled in.
            if (baseSizeField != null && ((listing.isSale() && listing.isUsecodeFive())
                            || baseSizeField.length() > 0
                )) {
                if (baseSizeField.testValidity()) {
                    double basesize = Double.valueOf(baseSizeField.getText().toString());
                    if (basesize >= 1000000) {
                        baseSizeField.setError("坪數不可超過1000000坪");
                        baseSizeField.requestFocus();
                        return;
                    }
                    params.put("basesize", basesize);
                } else {
                    baseSizeField.requestFocus();
                    return;
                }
            }

            if (floorSizeField != null) {
                if (floorSizeField.testValidity()) {
                    double rental = Double.valueOf(floorSizeField.getText().toString());
                    // A list price below 9 is rejected.
                    if (rental < 9) {
                        floorSizeField.setError("您輸入的售價金額太小");
                        floorSizeField.requestFocus();
                        return;
                    }
                    params.put("listprice", rental);

                    if (hasBalconyBox != null) {
                        params.put("is_price_including_parkings", hasBalconyBox.isChecked() ? "Y" : "N");
                    }
                } else {
                    floorSizeField.requestFocus();
                    return;
                }
            }

            // 是否售價或租金包含車位
            boolean equipmentHidden;
            // True when either parking-price container is visible. In that case the parking price
            // is checked against the total price below. When parkingPriceLayout is null, the result
            // is just the visibility of parkingPriceLayoutAlt.
            if (parkingPriceLayout == null) {
                Boolean visible = parkingPriceLayoutAlt == null ?
                        null :
                        parkingPriceLayoutAlt.getVisibility() == View.VISIBLE;
                equipmentHidden = visible;
            } else {
                equipmentHidden = parkingPriceLayout.getVisibility() == View.VISIBLE
                        || (parkingPriceLayoutAlt != null && parkingPriceLayoutAlt.getVisibility() == View.VISIBLE);
            }

            // Uses parkingPriceEdit when it has text and parkingPriceLayout is visible. Otherwise it
            // uses parkingPriceEditAlt when it has text and parkingPriceLayoutAlt is visible. If neither
            // holds, no parking price is sent.
            FormEditText rental1EditText1 = parkingPriceEdit != null && parkingPriceEdit.length() > 0 && parkingPriceLayout != null
                    && parkingPriceLayout.getVisibility() == View.VISIBLE ? parkingPriceEdit
                    :
                    ((parkingPriceEditAlt != null && parkingPriceEditAlt.length() > 0 && parkingPriceLayoutAlt != null
                            && parkingPriceLayoutAlt.getVisibility() == View.VISIBLE ? parkingPriceEditAlt : null)
                    );
            if (rental1EditText1 != null) {

                if (rental1EditText1.testValidity()) {
                    double parkings_price = Double.valueOf(rental1EditText1.getText().toString());
                    if (equipmentHidden) {
                        Double rental = (Double) params.get("listprice");
                        if (rental != null && parkings_price > rental) {
                            rental1EditText1.setError("車位價格不得大於總價");
                            rental1EditText1.requestFocus();
                            return;
                        }
                    }
                    params.put("parkings_price", parkings_price);
                } else {
                    rental1EditText1.requestFocus();
                    return;
                }
            }

            // 單位售價
            if (areaField != null && areaField.getVisibility() == View.VISIBLE) {
                if (areaField.testValidity()) {
                    double single_price = Double.valueOf(areaField.getText().toString());
                    // Rounds to two decimals, half up, before comparing with the total price. For
                    // example, 33.336 becomes 33.34. The BigDecimal is built from the exact binary
                    // value of the double, so an input that sits just under a half in binary
                    // rounds down.
                    BigDecimal b = new BigDecimal(single_price);
                    single_price = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
                    Double rental = (Double) params.get("listprice");
                    if (rental != null && single_price > rental) {
                        areaField.setError("單價不得大於總價");
                        areaField.requestFocus();
                        return;
                    }

                    params.put("single_price", single_price);
                } else {
                    areaField.requestFocus();
                    return;
                }
            }
            // 車位
            boolean isSale = listing.isSale();
            Integer parkings = getSelectedTypeId(isSale);
            if (parkings != null) {
                // The same selection is sent as parkings_kind for sales and as parkings for
                // rentals.
                String key = isSale ? "parkings_kind" : "parkings";
                params.put(key, parkings);
            }

            if (manageSpinner != null) {
                AreaRepository.ManageOption ageTypeOption = (AreaRepository.ManageOption) manageSpinner.getSelectedItem();
                Integer manage = Integer.valueOf(ageTypeOption.getId());
                // Manage id 1 sends empty securityfee and manageDesc. Any other id sends
                // securityfee only when it was filled in.
                if (manage != 1) {
                    String securityfee = manageFeeEdit.getText().toString();
                    if (!StringUtils.isEmpty(securityfee)) {
                        params.put("securityfee", securityfee);
                    }
                    if (manageDescEdit != null) {
                        params.put("manageDesc", manageDescEdit.getText().toString());
                    }
                } else {
                    params.put("securityfee", "");
                    params.put("manageDesc", "");
                }
                params.put("manage", manage);
            }

            // Sales take the remark already held by the listing. Rentals take the trimmed text of
            // cityNameField, limited to 1500 characters only while that field is enabled.
            if (listing.isSale()) {
                String remark = listing.getRemarkClean();
                if (!StringUtils.isEmpty(remark)) {
                    params.put("remark", remark);
                }
            } else if (cityNameField != null) { // 租表
                String remark = cityNameField.getText().toString().trim();
                if (cityNameField.isEnabled() && remark.length() > 1500) {
                    cityNameField.setError(String.format("當前 %s 個字，太長 (最大值為 1500 字元)", remark.length()));
                    cityNameField.requestFocus();
                    return;
                }
                params.put("remark", remark);
                // remarkDirtied is added only when the text differs from the listing's remark.
                if (listing.isRemarkDifferent(remark)) {
                    params.put("remarkDirtied", true);
                }
            }

            if (districtNameField != null) {
                if (districtNameField.testValidity()) {
                    long rental = Long.valueOf(districtNameField.getText().toString());
                    // Rent must be a positive whole number.
                    if (rental <= 0) {
                        districtNameField.setError("您輸入的租金金額太小，請再次確認租金 (單位：元)");
                        districtNameField.requestFocus();
                        return;
                    }

                    params.put("rental", rental);

                    if (ownershipGroup != null) {
                        int checkedRadioButtonId = ownershipGroup.getCheckedRadioButtonId();
                        if (checkedRadioButtonId != -1) {
                            params.put("property_right", (String) ownershipGroup.findViewById(checkedRadioButtonId).getTag());
                        } else {
                            showToastNear(ownershipGroup, "請選擇產權登記");
                            return;
                        }
                    }

                    String etc = "";
                    // 租金包含
                    int rental_include = 0;
                    // Checkbox tags are numeric bit values that are OR-ed together. For example,
                    // tags "1" and "4" checked give 5. Tag 9999 is never counted, and 10000 stands
                    // for "other": it adds no bit but requires the note text.
                    for (CheckBox cb : checkBoxes) {
                        int val = Integer.parseInt((String) cb.getTag());

                        if (val == 9999) {
                            continue;
                        } else if (val == 10000 && cb.isChecked()) {
                            etc = includeNoteField.getText().toString().trim();
                            if (etc.isEmpty()) {
                                includeNoteField.setError("請輸入租金包含其它選項的描述");
                                includeNoteField.requestFocus();
                                return;
                            }
                        } else if (cb.isChecked()) {
                            rental_include |= val;
                        }
                    }

                    params.put("rental_include_etc", etc);
                    params.put("rental_include", rental_include);
                } else {
                    districtNameField.requestFocus();
                    return;
                }
            }

            if (depositMonthSpinner != null) {
                AreaRepository.RentDepositOption depositOption = (AreaRepository.RentDepositOption) depositMonthSpinner.getSelectedItem();
                Integer depositMonth = Integer.valueOf(depositOption.getId());
                // Month 0 means a fixed deposit amount is entered instead, with at most 9,999,999
                // allowed.
                if (depositMonth == 0) {
                    String strDepositAmount = depositAmountInput.getText().toString();
                    if (StringUtils.isEmpty(strDepositAmount)) {
                        depositAmountInput.setError("請輸入押金");
                        depositAmountInput.requestFocus();
                        return;
                    }
                    Long deposit = Long.valueOf(strDepositAmount);
                    if (deposit > 9999999) {
                        depositAmountInput.setError("押金數值過大");
                        depositAmountInput.requestFocus();
                        return;
                    }
                    params.put("deposit", deposit);
                }
                params.put("deposit_m", depositMonth);
            }

            if (shortRentSwitch != null) {
                boolean shortRent = shortRentSwitch.isChecked();
                // store_rent_day is only sent for short-term rentals, while short_rent is always
                // sent as Y or N.
                if (shortRent) {
                    // 月數
                    AreaRepository.StoreRentDayOption storeRentDayOption = (AreaRepository.StoreRentDayOption) rentDaySpinner.getSelectedItem();
                    String day = storeRentDayOption.getId();
                    // "-" means the month count is typed in by hand. The option "24" is refused
                    // for short-term rentals.
                    if (day.intern() == "-") {
                        if (formFieldP1.testValidity()) {
                            day = formFieldP1.getText().toString().trim();
                        } else {
                            formFieldP1.requestFocus();
                            return;
                        }
                    } else if (day.intern() == "24") {
                        showToastNear(rentDaySpinner, "短期租賃月數不得超過12個月");
                        rentDaySpinner.requestFocus();
                        return;
                    }

                    params.put("store_rent_day", day);
                }
                params.put("short_rent", shortRent ? "Y" : "N");
            }

            if (immigrateDateEdit != null) {
                params.put("immigrate_date", immigrateDateEdit.getText().toString());
            }

            // 性別要求
            if (sexSpinner != null) {
                AreaRepository.RentSexOption sex = (AreaRepository.RentSexOption) sexSpinner.getSelectedItem();
                params.put("sex", sex.getId());
            }

            if (petSpinner != null) {
                AreaRepository.RentPetOption pet = (AreaRepository.RentPetOption) petSpinner.getSelectedItem();
                params.put("pet", pet.getId());
            }

            if (partitionSpinner != null) {
                AreaRepository.PartitionOption pet = (AreaRepository.PartitionOption) partitionSpinner.getSelectedItem();
                // Partition id "5" requires a material description.
                if (pet.getId().equals("5")) {
                    if (emailField.testValidity()) {
                        params.put("partitionDesc", emailField.getEditableText().toString().trim());
                    } else {
                        emailField.requestFocus();
                        showToastNear(emailField, "請輸入隔間材質描述");
                        return;
                    }
                } else {
                    params.remove("partitionDesc");
                }
                params.put("partition", Integer.valueOf(pet.getId()));
            }

            if (cookSpinner != null) {
                AreaRepository.RentCookOption cook = (AreaRepository.RentCookOption) cookSpinner.getSelectedItem();
                params.put("cook", cook.getId());
            }

            if (landlordSpinner != null) {
                AreaRepository.LandlordOption pet = (AreaRepository.LandlordOption) landlordSpinner.getSelectedItem();
                params.put("landlord", pet.getId());
            }

            // 租客條件身分
            if (identitySpinner != null) {
                AreaRepository.RentIdentityOption pet = (AreaRepository.RentIdentityOption) identitySpinner.getSelectedItem();
                Integer identity = Integer.valueOf(pet.getId());
                // Identity 1 is replaced by the OR of the checked identity boxes' tag bits. It
                // becomes 0 when none are checked.
                if (identity == 1) {
                    identity = 0;
                    for (CheckBox cb : identityBoxes) {
                        if (cb.isChecked()) {
                            identity |= Integer.parseInt((String) cb.getTag());
                        }
                    }
                }
                params.put("identity", identity);
            }

            if (checkBoxes2 != null) {
                int equipment = 0;
                for (CheckBox cb : checkBoxes2) {
                    int val = Integer.parseInt((String) cb.getTag());
                    // Tags of 999999 and above are never counted as equipment bits.
                    if (val >= 999999) {
                        continue;
                    } else if (cb.isChecked()) {
                        equipment |= val;
                    }
                }
                params.put("equipment", equipment);
            }

            if (balconyCheckBoxes != null) {
                int furniture = 0;
                for (CheckBox cb : balconyCheckBoxes) {
                    int val = Integer.parseInt((String) cb.getTag());
                    // Tags of 99999 and above are never counted as furniture bits.
                    if (val >= 99999) {
                        continue;
                    } else if (cb.isChecked()) {
                        furniture |= val;
                    }
                }
                params.put("furniture", furniture);
            }
            // lifts is always sent, with -1 when elevatorState was never set.
            params.put("lifts", elevatorState != null ? elevatorState: -1);

            listener.onFieldsReady(v, params);
        }
    }

    public List<String> loadOptions() {
        // 依 objind 與 usecode 取出對應的選單項目
        Integer uc = listing.getUsecode();
        String obj = listing.getObjind();
        LOG.debug(String.format("objind: %s, usecode: %s", obj, uc));
        // A null usecode is passed to the lookup as the text "null", because String.valueOf on an
        // Integer object does that.
        List<String> opt = AreaRepository.getOptionLabels(obj, String.valueOf(uc));
        LOG.debug(String.format("opt: %s", opt));
        return opt;
    }

    public synchronized void showToastNear(View view, String content) {
        Point topLeft = new Point();
        accumulateOffset(view, topLeft);
        Rect rect = new Rect();
        getDrawingRect(rect);
        // getDrawingRect on a scroll view covers the visible area in scrolled coordinates, so
        // bottom minus height is the current scroll offset. For example, scrolled 600 px with a
        // 1000 px tall view gives 1600 - 1000 = 600.
        final int targetY = rect.bottom - getHeight();
        LOG.debug(getHeight() + " < " + targetY);
        // Scrolls only when the target's top lies above the visible area. A target at y=400 with
        // offset 600 scrolls up to 400, while a target already on screen or below it leaves the
        // scroll position alone.
        if (topLeft.y < targetY) {
            smoothScrollTo(0, topLeft.y);
        }
        // Earlier toasts are cancelled first so only this message stays pending. clearToasts locks
        // on the same object as this method.
        clearToasts();
        Toast t = Toast.makeText(context, content, Toast.LENGTH_LONG);
        pendingToasts.add(t);
        t.show();
    }

    public final void addSeparatorRow(ViewGroup parentGroup) {
        LinearLayout row = createColumn();
        // The minimum height of 1 keeps the separator row from collapsing to zero height.
        row.setMinimumHeight(1);
        parentGroup.addView(row);
        // The divider is added after the row is attached to the parent.
        row.addView(ViewFactory.createDvider(context));
    }

    public void setSectionItems(List<LandSection> items, String selectSection) {
        if (categorySpinner != null) {
            // sectionItems is replaced only while categorySpinner exists.
            sectionItems = ensureDefaultSection(items);
            Integer finalSectionIndex = null;
            if (selectSection != null) {
                for (int k = 0; k < sectionItems.size(); ++k) {
                    if (selectSection.equals(sectionItems.get(k).getSection_name())) {
                        finalSectionIndex = k;
                        break;
                    }
                }
                // A section name that is not found falls back to the first entry.
                if (finalSectionIndex == null) {
                    finalSectionIndex = 0;
                }
            }
            ArrayAdapter<LandSection> adapter = createAdapter(sectionItems.toArray(new LandSection[0]));
            categorySpinner.setAdapter(adapter);
            if (selectSection != null && finalSectionIndex != null) {
                categorySpinner.setSelection(finalSectionIndex);
            }
        }
    }

    public final LinearLayout[] addLabeledRow(ViewGroup parentGroup, String label) {
        return addRowWithLayouts(parentGroup, label, false);
    }

    public void setDistrictItems(List<String> items, String selectSection) {
        // Does nothing while roadSpinner is null, and districtNames keeps its old value in that
        // case.
        if (roadSpinner != null) {
            districtNames = items;
            Integer finalSectionIndex = null;
            // A placeholder and a selection are applied only when selectSection is given. With
            // null, the list is shown as passed and the spinner keeps its default selection.
            if (selectSection != null) {
                // indexOf returns -1 when the value is absent.
                finalSectionIndex = items.indexOf(selectSection);
                if (finalSectionIndex < 0) {
                    // The placeholder goes into the caller's own list, which districtNames also
                    // refers to. That list must therefore be mutable, and later reads see the
                    // extra first entry.
                    items.add(0, "請選擇");
                    finalSectionIndex = 0;
                }
            }
            ArrayAdapter<String> adapter = createAdapter(items.toArray(new String[0]));
            roadSpinner.setAdapter(adapter);

            if (selectSection != null && finalSectionIndex != null) {
                roadSpinner.setSelection(finalSectionIndex);
            }
        }
    }

    public final LinearLayout[] addRowWithLayouts(ViewGroup parentGroup, String label, boolean useMatchParent) {
        final LinearLayout column = createColumn();
        // The row is attached to the parent before its children are added.
        parentGroup.addView(column);
        final LinearLayout.LayoutParams wrapParams = ViewFactory.wrapParams();
        final LinearLayout labelView;
        // A label of five full-width spaces never gets the marked layout. Other labels get it only
        // when useMatchParent is true.
        if (!"\u3000\u3000\u3000\u3000\u3000".equals(label) && useMatchParent) {
            labelView = createLabel(label);
        } else {
            labelView = createSectionLayout(label);
        }
        labelView.setLayoutParams(wrapParams);
        column.addView(labelView);
        final LinearLayout fieldLayout = createRow();
        fieldLayout.setOrientation(LinearLayout.VERTICAL);
        fieldLayout.setLayoutParams(ViewFactory.matchWrapParams());
        column.addView(fieldLayout);
        // The returned order is row, label layout, field layout, and callers index into it by
        // position.
        return new LinearLayout[] {column, labelView, fieldLayout};
    }

    /** 依 usecode2 與是否含車位價決定車位價格欄是否顯示，並在兩處車位價格輸入間同步內容 */
    public void updateParkingPriceVisibility() {
        setupParkingsPrice(null);
        setupParkingsPriceUnderListPice(null);
        final View basicInfo = this.parkingPriceLayout;
        if (basicInfo == null) {
            return;
        }
        final View parking = this.parkingPriceLayoutAlt;
        if (parking != null) {
            final FormEditText edit = this.parkingPriceEdit;
            final FormEditText contact = this.parkingPriceEditAlt;
            // The swap listener is attached only for non-parking usecodes, and a new one is
            // attached on each call.
            if (!this.listing.isParkingUsecode()) {
                // Global layout fires on every layout pass. The visibility checks below make each
                // swap run once per change instead of recopying the text on every pass.
                parking.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    if (parking.getVisibility() == VISIBLE) {
                        if (basicInfo.getVisibility() == GONE) {
                            return;
                        }
                        // When the parking price container is showing, the basic block is hidden
                        // and the price typed in parkingPriceEdit is carried into parkingPriceEditAlt.
                        basicInfo.setVisibility(GONE);
                        contact.setText(edit.getText());
                    } else {
                        CompoundButton cb = alleySwitch;
                        // The basic block comes back only while alleySwitch is on, and the text
                        // then flows the other way.
                        if (cb != null && cb.isChecked()) {
                            if (basicInfo.getVisibility() == VISIBLE) {
                                return;
                            }
                            basicInfo.setVisibility(VISIBLE);
                            edit.setText(contact.getText());
                        }
                    }
                });
            }
            final String usecode2 = this.listing.getUsecodeProperty();
            // The container shows only when usecode2 is non-empty and the price includes parking.
            // In every other case it is gone.
            boolean parkingUsecodeVisibility = !StringUtils.isEmpty(usecode2);
            parkingUsecodeVisibility = parkingUsecodeVisibility && this.listing.isPriceIncludingParkings();
            // Visibility is set after the listener is attached, so the layout pass this change
            // causes already reaches the listener.
            parking.setVisibility(parkingUsecodeVisibility ? VISIBLE : GONE);
        }
    }

    public final synchronized void clearToasts() {
        // With nothing pending, the method returns without touching the list.
        if (pendingToasts.isEmpty()) {
            return;
        }
        for (Toast toast : pendingToasts) {
            toast.cancel();
        }
        // The list is emptied after every toast is cancelled, so it never holds a toast that was
        // already cancelled.
        pendingToasts.clear();
    }

    /** 出售時依條件顯示車位大小欄，並在兩處車位大小輸入與勾選之間同步 */
    public void updateGarageSizeVisibility() {
        setupRegGaragesize(null);
        setupRegGaragesizeUnderTotalSize(null);
        // Only sale listings get the swap. For other listings only the two setup calls with null
        // run.
        if (listing.isSaleFive()) {
            final View visibilitySource = this.parkingAreaLayoutAlt;
            if (visibilitySource == null) {
                return;
            }
            final View layout = this.parkingAreaLayout;
            if (layout == null) {
                return;
            }
            final FormEditText edit = this.parkingAreaEdit;
            final FormEditText contact = this.parkingAreaEditAlt;
            final CheckBox parking = this.parkingInPublicBox;
            final CheckBox parking2 = this.parkingInPublicBoxAlt;
            // Follows the same pattern as the parking price: the early returns keep each swap to
            // one pass per visibility change.
            visibilitySource.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (visibilitySource.getVisibility() == VISIBLE) {
                    if (layout.getVisibility() == GONE) {
                        return;
                    }
                    // When the frontage layout shows, the garage block hides, and its size and
                    // checkbox state move into the second input and checkbox.
                    layout.setVisibility(GONE);
                    contact.setText(edit.getText());
                    parking2.setChecked(parking.isChecked());
                } else {
                    if (alleySwitch.isChecked()) {
                        if (layout.getVisibility() == VISIBLE) {
                            return;
                        }
                        // The garage block returns only while alleySwitch is on and
                        // needsZoneInput() holds.
                        if (isSectionEnabled("parsiz")) {
                            layout.setVisibility(VISIBLE);
                            edit.setText(contact.getText());
                            parking.setChecked(parking2.isChecked());
                        }
                    }
                }
            });

            // Mirrors one way only: ticking parkingInPublicBoxAlt updates parkingInPublicBox, not the
            // reverse.
            parking2.setOnCheckedChangeListener((button, b) -> {
                parking.setChecked(b);
            });
            // Visibility is set last, after the listener is attached, so the resulting layout pass
            // runs the listener.
            visibilitySource.setVisibility(isParkingIncluded() ? VISIBLE : GONE);
        }
    }

    public final void setAgeLabel(boolean age) {
        TextView textView = this.ageLabel;
        if (textView == null) {
            // The label view is looked up once and then cached in ageLabel. If it cannot be found,
            // the method sets no text.
            textView = findView(this.ageRow, TextView.class);
            this.ageLabel = textView;
        }
        if (textView != null) {
            // true shows the building completion date label, and false shows the house age label.
            String label = age ? "建築完工日" : "屋齡";
            textView.setText(buildLabel(label, listing.isSaleFive()));
        }

    }

    public void addSpacerAfterNextButton() {
        if (contentGroup == null) return;

        final View spacer = new View(context);
        View nextButton = getNextBtn();

        nextButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call so the spacer is added only once.
                // The height is read here because the button has no size before its first layout.
                nextButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The spacer is full width and as tall as the button, so a 144 px button gives a
                // 144 px strip.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        nextButton.getHeight()  // 這裡直接取按鈕高度
                );
                spacer.setLayoutParams(params);
                contentGroup.addView(spacer);
            }
        });
    }

    public final void syncCheckedFields() {
        // If either checkbox is ticked, the fields are left as they are.
        if (hasBalconyBox.isChecked()
                || hasParkingBox.isChecked()
        ) {
            return;
        }
        // Otherwise alleySwitch is turned off and values are pulled from the second inputs into
        // the primary ones, the reverse of the copy done when the layout listeners hide a block.
        alleySwitch.setChecked(false);
        parkingPriceEdit.setText(parkingPriceEditAlt.getText());
        parkingAreaEdit.setText(parkingAreaEditAlt.getText());
    }

    /** 依頁碼與物件類型決定要建立的欄位及其順序 */
    public void buildFormRows(final ViewGroup parent, int page) {
        final LinearLayout col = new LinearLayout(context);
        col.setLayoutParams(ViewFactory.matchWrapParams());
        col.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.enableLayoutTransitions(col);
        // col is attached before any step runs. Every step appends to it, so array order is
        // on-screen order.
        parent.addView(col);

        final Runnable setupHname = new Runnable() {
            @Override
            public void run() {
                setupHname(col);
            }
        };
        final Runnable setupUsecode = new Runnable() {
            @Override
            public void run() {
                setupUsecode(col);
            }
        };
        final Runnable setupAgetype = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("agetyp")) setupAgetype(col);
            }
        };
        final Runnable divider = new Runnable() {
            @Override
            public void run() {
                addSeparatorRow(col);
            }
        };
        final Runnable setupAddr = new Runnable() {
            @Override
            public void run() {
                setupAddr(col);
            }
        };
        final Runnable setupCommunity = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("com")) setupCommunity(col);
            }
        };
        final Runnable setupFloors = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("flo")) setupFloors(col);
            }
        };
        final Runnable setupLayoutAndOpen = new Runnable() {
            @Override
            public void run() {
                // No layout or window rows for usecode eleven, for usecode two with a group-two
                // typecode, or for usecode six with a group-one typecode.
                if (listing.isUsecodeEleven() ||
                        (listing.isUsecodeTwo() && listing.isTypecodeInGroupTwo()) ||
                        (listing.isUsecodeSix() && listing.isTypecodeInGroupOne())
                ) return;

                // 「pat」啟用時才設定格局與開窗方向
                if (isSectionEnabled("pat")) {
                    setupLayout(col);
                    setupOpenPattern(col);
                }
            }
        };

        final Runnable updateParkingVisibility = new Runnable() {
            @Override
            public void run() {
                updateGarageSizeVisibility();
            }
        };

        final Runnable updateParkingPrice = new Runnable() {
            @Override
            public void run() {
                updateParkingPriceVisibility();
            }
        };

        final Runnable setupFindate = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("findat")) {
                    setupFindate(col);
                }
            }
        };

        final Runnable setupMaisiz = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("maisiz")) {
                    setupTotalsize(col);
                    setupRegGaragesizeUnderTotalSize(col);
                    if (listing.isSale()) {
                        setupMainsize(col);
                    }
                }
            }
        };

        final Runnable setupBasementsiz = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("subsiz")) {
                    setupSubsize(col);
                }
            }
        };

        final Runnable setupAdditionsiz = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("shasiz")) {
                    setupSharesize(col);
                }
            }
        };

        final Runnable setupOthersiz = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("othsiz")) {
                    setupOthersize(col);
                }
            }
        };

        final Runnable setupEgemry = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("parsiz")) {
                    setupRegGaragesize(col);
                }
            }
        };

        final Runnable setupBaseEgemry = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("bassiz")) {
                    setupBasesize(col);
                }
            }
        };

        final Runnable listingSellPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isSale()) {
                    return;
                }
                setupListprice(col);
            }
        };

        final Runnable listingSellParkingPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isSale()) {
                    return;
                }
                setupParkingsPriceUnderListPice(col);
            }
        };

        final Runnable listingParkingPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isSale()) {
                    return;
                }
                setupSinglePrice(col);
            }
        };

        final Runnable listingRentPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isRental()) {
                    return;
                }
                setupRental(col);
            }
        };

        final Runnable listingRentDeposit = new Runnable() {
            @Override
            public void run() {
                if (!listing.isRental()) {
                    return;
                }
                setupDepositM(col);
            }
        };

        final Runnable setupShortRent = new Runnable() {
            @Override
            public void run() {
                if (!listing.isRental()) {
                    return;
                }
                setupShortRent(col);
            }
        };

        final Runnable setupImmigrateDate = new Runnable() {
            @Override
            public void run() {
                if (!listing.isRental()) {
                    return;
                }
                setupImmigrateDate(col);
            }
        };

        final Runnable setupParking = new Runnable() {
            @Override
            public void run() {
                if (!isSectionEnabled("par")) return;
                setupWhetherParkings(col);
                setupParkings(col);
                // The garage size row inside the parking section is added only for non-parking
                // usecodes.
                if (!listing.isParkingUsecode()) {
                    setupRegGaragesize(col);
                }
                setupParkingsPrice(col);
            }
        };

        final Runnable setupPointed = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("mng")) setupManage(col);
            }
        };
        final Runnable setupRemark = new Runnable() {
            @Override
            public void run() {
                if (isSectionEnabled("dir")) setupDir(col);
            }
        };

        final Runnable setupSupplyman = new Runnable() {
            @Override
            public void run() {
                // setupRemark runs here only for non-sale listings.
                if (listing.isSaleFive()) {
                    return;
                }
                setupRemark(col);
            }
        };
        final Runnable setupAllusecode = new Runnable() {
            @Override
            public void run() {
                setupWhetherEvelator(col);
            }
        };

        final Runnable setupEntrustYear = new Runnable() {
            @Override
            public void run() {
                setupEntrustDueDate(col);
            }
        };

        final Runnable setSLFCType = new Runnable() {
            @Override
            public void run() {
                setupSLFCType(col);
            }
        };

        final Runnable setSLTypecode = new Runnable() {
            @Override
            public void run() {
                setupSLTypecode(col);
            }
        };

        final Runnable setSLUrban = new Runnable() {
            @Override
            public void run() {
                setupSLUrban(col);
            }
        };

        final Runnable setIsExclusiveContract = new Runnable() {
            @Override
            public void run() {
                setupIsExclusiveContract(col);
            }
        };

        final Runnable setLandAddr = new Runnable() {
            @Override
            public void run() {
                populateSection(col);
            }
        };

        final Runnable setLandLotnum = new Runnable() {
            @Override
            public void run() {
                setupLandLotNum(col);
            }
        };

        final Runnable setLandCoverageRatioTag = new Runnable() {
            @Override
            public void run() {
                addRatioRow(col, false);
            }
        };

        final Runnable setLandAreaRatioTag = new Runnable() {
            @Override
            public void run() {
                addRatioRow(col, true);
            }
        };

        final Runnable setReAdjustedTag = new Runnable() {
            @Override
            public void run() {
                setupReAdjustedTag(col);
            }
        };

        final Runnable setLandOwnership = new Runnable() {
            @Override
            public void run() {
                setupLandOwnerShip(col);
            }
        };

        final Runnable setLandRoadWidth = new Runnable() {
            @Override
            public void run() {
                setupLandRoadWidth(col);
            }
        };

        final Runnable setLandFrontage = new Runnable() {
            @Override
            public void run() {
                addFrontageDepthRow(col, true);
            }
        };

        final Runnable setLandDepth = new Runnable() {
            @Override
            public void run() {
                addFrontageDepthRow(col, false);
            }
        };

        final Runnable setLandCurrentStatusTag = new Runnable() {
            @Override
            public void run() {
                addLandStatusRow(col, false);
            }
        };

        final Runnable setBasicInfraSectionTag = new Runnable() {
            @Override
            public void run() {
                setupBasicInfraSectionTag(col);
            }
        };

        final Runnable setLandIsLandSeparateTag = new Runnable() {
            @Override
            public void run() {
                setupLandIsLandSeparateTag(col);
            }
        };

        final Runnable setMemoList = new Runnable() {
            @Override
            public void run() {
                setupSellPostMemoList(col);
            }
        };


        final boolean landListing = listing.isUsecodeFive();
        final Runnable[] steps;
        // Sale listings are split over pages 1 to 4. Every other listing builds a single page and
        // ignores page.
        if (listing.isSale()) {
            switch (page) {
                case 1:
                    if (!landListing) {
                        steps = new Runnable[] {
                                setupUsecode,
                                setupAgetype,
                        };
                    } else {
                        steps = new Runnable[] {
                                setupUsecode,
                                setSLFCType,
                                setSLTypecode,
                                setSLUrban,
                        };
                    }
                    break;
                case 2:
                    // A null entry drops that row. For land listings, the street address appears
                    // only for usecode five, while land address, lot number and the land tags are
                    // added. setupEgemry sits here only for parking usecodes and on page 3 for the
                    // rest.
                    steps = new Runnable[] {
                            setupHname,
                            setupEntrustYear,
                            setIsExclusiveContract,
                            divider,
                            !listing.isUsecodeFive() && landListing ? null : setupAddr,
                            landListing ? setLandAddr : null,
                            !landListing ? null : setLandLotnum,
                            !landListing && !listing.isUsecodeTwelve() ? divider : null,
                            setupCommunity,
                            divider,
                            updateParkingVisibility,
                            updateParkingPrice,
                            setupMaisiz,
                            setupBasementsiz,
                            setupAdditionsiz,
                            setupOthersiz,
                            !listing.isParkingUsecode() ? null : setupEgemry,
                            setupBaseEgemry,
                            !landListing ? null : setLandCoverageRatioTag,
                            !landListing ? null : setLandAreaRatioTag,
                            !landListing ? null : setReAdjustedTag,
                            !landListing ? null : setLandOwnership,
                            divider,
                            listing.isParkingUsecode() ? null : setupFloors,
                            !listing.isParkingUsecode() && !listing.isUsecodeFive() ? divider : null,
                            setupLayoutAndOpen,
                            setupFindate,
                            landListing ? null : setupPointed,
                            setupRemark,
                            setupAllusecode,
                            !landListing ? null : setLandRoadWidth,
                            !landListing ? null : setLandFrontage,
                            !landListing ? null : setLandDepth,
                            !landListing ? null : setLandCurrentStatusTag,
                            !landListing ? null : setBasicInfraSectionTag,
                    };
                    break;
                case 3:
                    // The land-separate tag appears only for land listings. setupParking adds the
                    // registered garage size for non-parking usecodes (page 2 for parking ones).
                    steps = new Runnable[] {
                            listingSellPrice,
                            listingSellParkingPrice,
                            listingParkingPrice,
                            landListing ? setLandIsLandSeparateTag : null,
                            setupParking,
                    };
                    break;
                case 4:
                    steps = new Runnable[] {
                            setMemoList,
                    };
                    break;
                default:
                    // Any other page builds nothing, and col stays attached but empty.
                    steps = null;
                    break;
            }
        } else {
            // For non-sale listings every step is listed, and each runnable's own checks decide
            // whether its row appears.
            steps = new Runnable[] {
                    setupHname,
                    setupUsecode,
                    setupAgetype,
                    setupAddr,
                    setupCommunity,
                    setupFloors,
                    setupLayoutAndOpen,
                    updateParkingVisibility,
                    updateParkingPrice,
                    setupFindate,
                    setupMaisiz,
                    setupBasementsiz,
                    setupAdditionsiz,
                    setupOthersiz,
                    setupEgemry,
                    setupBaseEgemry,
                    listingSellPrice,
                    listingSellParkingPrice,
                    listingParkingPrice,
                    listingRentPrice,
                    listingRentDeposit,
                    setupShortRent,
                    setupImmigrateDate,
                    setupParking,

                    setupPointed,
                    setupRemark,
                    setupSupplyman,
                    setupAllusecode,

            };
        }

        if (steps == null) {
            return;
        }
        for (Runnable r : steps) {
            // Null steps are skipped, so conditional entries can be written inline in the arrays.
            if (r != null) {
                r.run();
            }
        }
    }

    /**
     * Today at 00:00, so a date entered as today compares equal to it.
     */
    public final Calendar getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /** 將民國年、月、日三欄轉成 yyyy-MM-dd，並依 operator 與今天比較 */
    @SneakyThrows
    public final String joinTextValues(FormEditText edit1, FormEditText edit2, FormEditText edit3, final String operator) {
        String localTime1 = edit1.getText().toString();
        String localTime2 = edit2.getText().toString();
        String localTime3 = edit3.getText().toString();
        // Counts the non-empty fields, which gives a value from 0 to 3.
        int count = 0;
        final String[] params = new String[] { localTime1, localTime2, localTime3 };
        for (int i = 0; i < params.length; i++) {
            count += StringUtils.isEmpty(params[i]) ? 0 : 1;
        }
        String time = null;
        // "-1" means all three fields are empty, and "-2" means only one or two are filled.
        if (count == 0) {
            throw new Exception("-1");
        } else if (count < 3) {
            throw new Exception("-2");
        } else if (count == 3) {
            // The year field holds an ROC-calendar year, and adding 1911 gives the Gregorian year,
            // so 112 becomes 2023.
            int year = Integer.parseInt(localTime1) + 1911;
            int month = Integer.parseInt(localTime2);
            int day = Integer.parseInt(localTime3);
            try {
                DateFormat model = new SimpleDateFormat("yyyy-MM-dd");
                // Strict parsing rejects parts out of range, such as month 13 or February 30,
                // instead of rolling them into the next month.
                model.setLenient(false);
                // Month and day are zero-padded to two digits, so the inputs "112", "3" and "5"
                // parse as 2023-03-05.
                Date date = model.parse(String.format("%s-%s-%s", year, (month < 10 ? "0" + month : month), (day < 10 ? "0" + day : day)));
                // A negative value means the entered date is before today, zero means equal, and a
                // positive value means after.
                int val = date.compareTo(getToday().getTime());
                // "<" and ">" require a date strictly before or after today, and "<=" and ">="
                // also accept equality. Any other operator skips the check.
                switch (operator) {
                    case "<": {
                        if (val >= 0) {
                            throw new Exception("-4");
                        }
                        break;
                    }
                    case ">": {
                        if (val <= 0) {
                            throw new Exception("-4");
                        }
                        break;
                    }
                    case "<=": {
                        if (val > 0) {
                            throw new Exception("-4");
                        }
                        break;
                    }
                    case ">=": {
                        if (val < 0) {
                            throw new Exception("-4");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                time = model.format(date);
            } catch (Exception e) {
                throw new Exception("-3");
            }
        }
        // This line is reached only after all three fields were filled and the date was parsed, so
        // the result is yyyy-MM-dd text and never null.
        return time;
    }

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
            isCheckBox1      = listing.getIsFloorAreaRatio();
            isCheckOutCheckBox = listing.getIsEmptyAreaRatio();
            title            = "容積率";
        } else {
            isCheckBox1      = listing.getIsCoverageRatioRefer();
            isCheckOutCheckBox = listing.getIsEmptyCoverageRatio();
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
                        ? listing.getAreaRatio()
                        : listing.getCoverageRatio(),
                "限填寫數字",
                new InputFilter[]{
                        new InputFilter.LengthFilter(5)
                },
                new Validator[]{
                        new EmptyValidator(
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
             floorAreaRatioEdit = areaRatioEdit = percentInput;
        } else {
             buildingCoverageEdit = buildingRatioInput = percentInput;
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
            floorAreaRatioReferenceBox = areaRatioCheck = checkCmp;

        }else {
            buildingCoverageReferenceBox = buildingRatioBox = checkCmp;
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
                ? listing.getLandFrontage()
                : listing.getLandDepth();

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
    public final FormEditText buildFormEditText(
            String originalValue,
            String hintText,
            InputFilter[] filters,
            Validator[] validators,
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
                ? listing.getLandRoadWidth()
                : listing.getLandCurrentStatus();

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
                new Validator[]{
                        new EmptyValidator(validatorMsg)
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
                    : listing.isEmptyLand()) {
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
        Double odred = listing.getParkingsPrice();
        MarginLayoutParams inputLp = ViewFactory.wrapParams();
        inputLp.setMargins(0, 0, marginPx, 0);
        // A stored price of 0 counts as no price, so the field starts empty and shows the hint.
        boolean hasVal = odred != null && odred.doubleValue() != 0.0;

        String initText = hasVal ? formatNumber(odred.doubleValue()) : null;
        InputFilter[] priceFilters = new InputFilter[]{
                new InputFilter.LengthFilter(6),
                new ViewUtils.DecimalInputFilter(1)
        };
        Validator[] priceValidators = new Validator[]{
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入車位價格", "^\\d+(?:\\.\\d+)?$")
        };

        final FormEditText priceEdit = createFormEditText(
                initText,
                "(非必填欄位)",
                priceFilters,
                new Validator[]{ new AndValidator(priceValidators) },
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
        rqm.setVisibility(hasParking() ? View.VISIBLE : View.GONE);
        if (isPrecise) {
            parkingAreaLayoutAlt   = rqm;
        } else {
            parkingAreaLayout = rqm;
        }

        rqm.addView(labelBox);
        rqm.addView(valueBox);

        // 出售且車位必填時，只顯示「車位」標籤且不提示非必填
        boolean isRequired = listing.isSale() && listing.isSizeIncludingParkings();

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

        Double parking =  listing.getRegGaragesize();
        // Same rule as for the price: 0 is treated as absent and the field starts empty.
        boolean hasVal = parking != null && parking.doubleValue() != 0.0;
        String initNum = hasVal ? formatNumber(parking.doubleValue()) : "";
        String hint ;
        if (isRequired) {
            hint  = null;
        }else hint="(非必填欄位)";

        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(7),
                new ViewUtils.DecimalInputFilter(3)
        };
        Validator[] validators = new Validator[]{
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$")
        };
        FormEditText innputF = createFormEditText(
                initNum,
                hint,
                filters,
                new Validator[]{ new AndValidator(validators) },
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
        String shareFlag = listing.getIsSharesizeIncludingParkings();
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

    /**
     * Callbacks from the address and community controls. listener may be null and is checked
     * before each call.
     */
    public interface AddressListener {
        void onFieldsReady(View anchor, Map<String, Object> fields);

        void onAddressEdit(View anchor, String areaId, String cityName, String road);

        void onAreaSelected(View anchor, String areaId, String cityName, String road);

        void onCommunityToggled(boolean checked, String anchor);

        void onCancel2();

        void onCommunityClick(View anchor, String areaId, String road);
    }

    public void showLandSectionDialog(List<LandSection> sections) {
        LOG.debug("showLandSectionDialog callback");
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
                LOG.debug("click section: " + name);
                LandSection section = PropertyFormView.invokeToLandSection(PropertyFormView.this, name);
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
        LOG.debug("listLandSection done");
    }

    public final void configureInput(
            FormEditText fe,
            String initValueWhenEdit,
            String hintWhenAdd,
            InputFilter[] filters,
            Validator[] frmFields,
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
        if (!StringUtils.isEmpty(hintWhenAdd)) {
            fe.setHint(hintWhenAdd);
        }
        if (null != filters) {
            fe.setFilters(filters);
        }
        if (null != frmFields) {
            fe.getEditTextValidator().resetValidators(fe.getContext());
            for (Validator v : frmFields) {
                fe.addValidator(v);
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
        LOG.debug("showRoadsDialog callback");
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
                LOG.debug("click road: " + name);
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
        LOG.debug("listaddr done");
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
        return ViewUtils.findFirstChildOfType(view, type);
    }

    public <T extends AreaRepository.BaseOption> int indexOfId(T[] options, String n) {
        // Comparing interned strings with == matches equality for non-null values. The key and
        // every id must be non-null. A miss returns 0, which cannot be told apart from a match at
        // index 0.
        String k = n.intern();
        for (int i = 0; i < options.length; ++i)
            if (options[i].getId().intern() == k)
                return i;
        return 0;
    }

    public <T extends AreaRepository.BaseOption> int indexOfTitle(T[] options, String t) {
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
                LOG.debug("onClick callback");
                String input_h = hnameEdit.getText().toString();
                // An empty house name skips the server check and submits straight away.
                if (StringUtils.isEmpty(input_h)) {
                    submitForm(view);
                } else {
                    // the house name is checked on the server before going on
                    Map<String, Object> params = new HashMap<>();
                    params.put("hname", input_h);
                    // hid is sent only when a house id is known.
                    if (!StringUtils.isEmpty(houseId)) {
                        params.put("hid", houseId);
                    }
                    params.put("objind", listing.getObjind());
                    ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(context) {

                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                            super.onRequestSuccess(response);
                            new Gson();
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
                .add(new StyledText(" *").setTextColor("#F73131"))
                .toSpanned();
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

    public final View createParkingKindView(boolean forParkingKinds) {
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

        List<? extends AreaRepository.BaseOption> options = forParkingKinds
                ? AreaRepository.getParkingKinds()
                : AreaRepository.getRentParkingNames();
        int padTo = options.stream()
                .map(AreaRepository.BaseOption::getTit)
                .filter(Objects::nonNull)
                .mapToInt(String::length)
                .max()
                .orElse(0);
        Integer modeSaved = forParkingKinds ? this.listing.getParkingsKind() : this.listing.getParkings();
        // If nothing was saved, the Integer is null and String.valueOf gives "null". That matches
        // no id, so indexOfId falls back to 0 and the first option is preselected.
        int indexSaved = indexOfId(options.toArray(new AreaRepository.BaseOption[0]), String.valueOf(modeSaved));
        for (int i = 0; i < options.size(); ++i) {
            AreaRepository.BaseOption option = options.get(i);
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
        boolean showNoValue = StringUtils.isEmpty(valueWhenEdit);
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
        NumericRangeValidator frm2 = new NumericRangeValidator(errMsg, minval, maxval);

        NumericRangeValidator frm3 = new NumericRangeValidator(errMsg, 1, 12);
        // Day is checked against 1 to 31 whatever the month.
        NumericRangeValidator frm4 = new NumericRangeValidator(errMsg, 1, 31);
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
                Validator frm = new AndValidator(new Validator[]{
                    new EmptyValidator("輸入不能為空"),
                    isYear ? frm2 : (isMonth ? frm3 : frm4)
                });
                fe.addValidator(frm);
                fe.setFilters(isYear ? new InputFilter[]{new InputFilter.LengthFilter(3)}
                        : new InputFilter[]{new InputFilter.LengthFilter(2)});
                fe.setInputType(InputType.TYPE_CLASS_NUMBER);
                fe.setSingleLine(true);
                fe.addTextChangedListener(new TextWatcher() {
                    private void checkInput(CharSequence current) {
                        clearToasts();
                        boolean isValid = fe.testValidity();
                        if (isValid) {
                            try {
                                int value = Integer.parseInt(current.toString());
                                if (value <= 0) {
                                    isValid = false;
                                } else {
                                    joinTextValues(fe_year, fe_month, fe_day, op);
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
                            if (fe.testValidity()) {
                                showToastNear(fe, errMsg);
                            }
                            fe.requestFocus();
                        } else {
                            clearToasts();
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

    public int nextViewId() {
        return ViewUtils.newViewId();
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
        // For parking kinds, parkingsLayout must be non-null. A hidden layout means no value is
        // reported.
        if (null == firstRadioGroup || null == exclusiveRadioGroup
                || (forParkingKinds && parkingsLayout.getVisibility() != View.VISIBLE)
        ) {
            return null;
        }
        int k1 = firstRadioGroup.getCheckedRadioButtonId();
        int k2 = exclusiveRadioGroup.getCheckedRadioButtonId();
        // If neither group has a check, both ids are -1 and the second group is searched. No child
        // id matches -1, so the loop falls through to null.
        boolean inFirst = k1 != -1;
        RadioGroup group = inFirst ? firstRadioGroup : exclusiveRadioGroup;
        List<? extends AreaRepository.BaseOption> options = forParkingKinds
                ? AreaRepository.getParkingKinds()
                : AreaRepository.getRentParkingNames();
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
        this.listing = new HouseEditModel(this.context, this.attributes, true)
                .withLandMode(false);
        this.addressEnabled = this.listing.isFindateTypeOne();
        this.enabledKeys = loadOptions();
        setupCon(this);
    }

    public void setHan(AddressListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before setupAddr has created the road spinner. Otherwise the street becomes the
     * only entry.
     */
    public void setRoad(String street) {
        if (roadSpinner == null)
            return;
        ArrayAdapter<String> focus = createAdapter(new String[]{street});
        roadSpinner.setAdapter(focus);
    }

    /**
     * Does nothing until categorySpinner exists. The given section becomes the only entry.
     */
    public void setLandSection(LandSection td) {
        if (categorySpinner == null)
            return;
        ArrayAdapter<LandSection> focus = createAdapter(new LandSection[] {td});
        categorySpinner.setAdapter(focus);
    }

    public void setupAddr(ViewGroup group) {
        final ViewGroup v = createColumn();
        group.addView(v);

        // The column is always built and added so its fields exist. It is only hidden when the
        // combination check fails.
        v.setVisibility(isConditionSatisfied() ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        final View label = createLabel("地址");
        label.setLayoutParams(lp);
        v.addView(label);

        LinearLayout c = createRow();
        c.setPadding(0, 0, 0, 0);
        c.setOrientation(LinearLayout.VERTICAL);
        v.addView(c);

        final LinearLayout controls = createRow();
        controls.setPadding(0, 0, 0, 0);
        c.addView(controls);

        String parcel = listing.getZipcode();
        // When the check fails on the zipcode, both titles stay null, so neither city nor area is
        // preselected.
        String[] p = StringUtils.isEmpty(parcel) ? new String[2] : AreaRepository.searchNames(parcel);
        String cityTit = p[0];
        String areaTit = p[1];

        final String street  = listing.getRoad();
        String formattedAddr  = listing.getAddressText();

        String alley         = listing.getLane();
        String alleyNum      = listing.getAlley();
        String houseNumber   = listing.getAddrNum();

        boolean addr_enabled = listing.isEditAddrAllowed();
        AreaRepository.SearchOption[] cts = AreaRepository.getSearchOptions().toArray(new AreaRepository.SearchOption[0]);
        AreaRepository.ChoiceOption[] areas = AreaRepository.getChoicesFor(null).toArray(new AreaRepository.ChoiceOption[0]);

        // kept in locals as well, since the callbacks below work on these very spinners
        final Spinner roadChoice = new Spinner(context);
        roadSpinner = roadChoice;

        final Spinner areaChoice = new Spinner(context);
        areaSpinner = areaChoice;
        lp = ViewFactory.wrapParams();
        final int weight = 3;
        setupSpinner(areaChoice, areas, lp, new AdapterView.OnItemSelectedListener() {
                    public final boolean initialized = true;

                    public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                        // Any area change invalidates the cached community names, so the next
                        // community request goes back to the listener.
                        commNames = null;
                        AreaRepository.BaseOption item = (AreaRepository.ChoiceOption) parent.getItemAtPosition(pos);
                        LOG.debug(String.format("area: %s, %s", item.getId(), item.getTit()));

                        // Interning makes this reference comparison behave like equals(). An id of
                        // "-1" is the placeholder entry, so it neither clears roads nor notifies
                        // the listener.
                        boolean valid = item.getId().intern() != "-1" ? true : false;
                        if (!valid)
                            return;
                        if (listing.isUsecodeFive()) {
                            LOG.debug("there is no road choosing when land.");
                            return;
                        }
                        // A disabled area spinner still receives the selection made from the city
                        // callback. Returning here keeps the stored road when address editing is
                        // not allowed.
                        if (!areaChoice.isEnabled())
                            return;

                        // Drop the previous area's roads so a road that belongs to the old area
                        // cannot stay selected.
                        ArrayAdapter<String> ada = (ArrayAdapter<String>) roadChoice.getAdapter();
                        if ((ada != null) && (ada.getCount() > 0)) {
                            LOG.debug("clear data");
                            roadChoice.setAdapter(null);
                        }

                        if (listener != null) {
                            // The stored street is passed only until the user first touches the
                            // area spinner (areaTouched is set at 280). After that, null is passed
                            // so a road from the earlier area is not preselected in a new one.
                            listener.onAreaSelected(parent, item.getId(), item.getTit(), areaTouched ? null : street);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }, weight);

        lp = ViewFactory.wrapParams();
        lp.setMargins(0, 0, marginPx, 0);
        // Captured by the city callback, so every city selection tries to reselect this same
        // stored area title in the new list.
        final String fixedAreaTit = areaTit;
        citySpinner = createSpinner(cts, lp, new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                        AreaRepository.BaseOption item = (AreaRepository.SearchOption) parent.getItemAtPosition(pos);
                        LOG.debug(String.format("city: %s, %s", item.getId(), item.getTit()));
                        String code = item.getId();
                        if (code.equals("-1"))
                            return;

                        AreaRepository.ChoiceOption[] arr = AreaRepository.getChoicesFor(code).toArray(new AreaRepository.ChoiceOption[0]);
                        ArrayAdapter<AreaRepository.ChoiceOption> b = createAdapter(arr);
                        areaChoice.setAdapter(b);

                        int idx;
                        if (fixedAreaTit != null) {
                            idx = indexOfTitle(arr, fixedAreaTit);
                            areaChoice.setSelection(idx);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }, 2);
        // The city listener is attached before the selection is set, so selecting the stored city
        // fills the area spinner and then selects the stored area title.
        citySpinner.setEnabled(addr_enabled);
        int idx;
        if (cityTit != null) {
            idx = indexOfTitle(cts, cityTit);
            citySpinner.setSelection(idx);
        }
        controls.addView(citySpinner);

        areaChoice.setEnabled(addr_enabled);
        // Returning false leaves normal spinner handling intact. This only records that the user,
        // not code, changed the area.
        areaChoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                areaTouched = true;
                return false;
            }
        });
        controls.addView(areaChoice);

        // Land mode uses one free-text address instead of road, lane, alley and number and returns
        // early. roadSpinner exists but is never added, and the lane, alley and number fields stay
        // null.
        if (listing.isUsecodeFive()) {
            LinearLayout c3 = createRow();
            c3.setPadding(0, 0, 0, 0);
            c.addView(c3);

            addressEdit = createFormEditText(formattedAddr,
                    "請輸入路名、街道名稱",
                    new InputFilter[] {
                            new InputFilter.LengthFilter(30),
                            ViewFactory.createSymbolFilter(),
                    },
                    new Validator[] {
                            // check required
                            new EmptyValidator("輸入不能為空"),
                    },
                    ViewFactory.matchWrapParams(),
                    true,
                    null,
                    2 // weight
            );
            addressEdit.setEnabled(addr_enabled);

            if (!addr_enabled)
                ViewFactory.setGrayTextColor(addressEdit);
            c3.addView(addressEdit);


            c3 = createColoredSection("請在下方輸入正確地段，以更新原土地刊登地號");
            c.addView(c3);

            // Nothing after this point is built in land mode.
            return;
        }


        // ----- road -----

        LinearLayout c2 = createRow();
        c2.setPadding(0, 0, 0, 0);
        c.addView(c2);

        lp = ViewFactory.matchWrapParams();
        String[] roads;
        // Editable addresses start with one empty road that is filled later through the dialog.
        // Read-only ones show the stored street, or an empty entry if it fails the check.
        if (addr_enabled) {
            roads = new String[]{""};
        } else {
            if (!StringUtils.isEmpty(street)) {
                roads = new String[]{street};
            } else {
                roads = new String[]{""};
            }
        }
        setupSpinner(roadChoice, roads, lp, null, 2);

        // re-measure the road spinner once it is on screen
        Looper mainLooper = context.getMainLooper();
        new Handler(mainLooper).postDelayed(() -> roadChoice.requestLayout(), 500L);
        roadChoice.setEnabled(addr_enabled);
        roadChoice.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (districtNames == null) {
                        showToastNear(areaSpinner, "請選擇地址");
                    } else {
                        showRoadsDialog(districtNames);
                    }
                }
                // Every touch is consumed, so the spinner's own dropdown never opens. A road is
                // picked only through showRoadsDialog, and only after districtNames has been
                // filled for an area.
                return true;
            }
        });
        c2.addView(roadChoice);


        // ----- lane -----

        c2 = createRow();
        c2.setPadding(0, 0, 0, 0);
        c.addView(c2);

        // Generated ids chain keyboard focus: lane to alley (id1) to house number (id2).
        int id1 = nextViewId();
        int id2 = nextViewId();

        lp = ViewFactory.wrapParams();
        lp.setMargins(0, 0, marginPx, 0);

        laneEdit = createFormEditText(alley,
                null,
                new InputFilter[] {
                        new InputFilter.LengthFilter(8),
                },
                null,
                lp,
                true,
                null,
                1
        );
        laneEdit.setMinimumWidth(minWidthPx);
        laneEdit.setEnabled(addr_enabled);
        laneEdit.setNextFocusDownId(id1);
        c2.addView(laneEdit);


        TextView textView = ViewFactory.createTextView(context);
        // The label shares lp with the fields in this row, so each one gets the same right margin
        // of marginPx.
        textView.setLayoutParams(lp);
        textView.setText("巷");
        if (!addr_enabled) {
            ViewFactory.setGrayTextColor(laneEdit);
            ViewFactory.setGrayTextColor(textView);
        }
        ViewFactory.setBackgroundByIndex(textView, 2);
        c2.addView(textView);


        // ----- alley -----

        alleyEdit = createFormEditText(alleyNum,
                null,
                new InputFilter[] {
                        new InputFilter.LengthFilter(12),
                },
                null,
                lp,
                true,
                null,
                1
        );
        alleyEdit.setId(id1);
        alleyEdit.setMinimumWidth(minWidthPx);

        alleyEdit.setEnabled(addr_enabled);
        alleyEdit.setNextFocusDownId(id2);
        c2.addView(alleyEdit);


        textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(lp);
        textView.setText("弄");
        if (!addr_enabled) {
            ViewFactory.setGrayTextColor(alleyEdit);
            ViewFactory.setGrayTextColor(textView);
        }
        ViewFactory.setBackgroundByIndex(textView, 2);
        c2.addView(textView);

        // ----- address number -----

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(7),
                ViewFactory.createSymbolFilter(),
        };
        EmptyValidator inputNotEmpty = new EmptyValidator("輸入不能為空");
        // The number must be non-empty, must not be exactly "0", and must match the house-number
        // pattern. For example "12" and "12-3" fit the last pattern.
        RegexpValidator numberRegex = new RegexpValidator(null, "^0$");
        Validator[] validators = new Validator[] {
                inputNotEmpty,
                new NotValidator("地址的「號」必須大於0", numberRegex),
                new RegexpValidator("請輸入門號", "^(?:(?!0)\\d+)-(?:(?!0)\\d+)|(?:(?!0)\\d+)$"),
        };
        addrNumEdit = createFormEditText(houseNumber,
                null,
                filters,
                new Validator[] { new AndValidator(validators) },
                lp,
                true,
                6,
                1
        );
        addrNumEdit.setId(id2);
        addrNumEdit.setMinimumWidth(minWidthPx);
        addrNumEdit.setEnabled(addr_enabled);
        c2.addView(addrNumEdit);


        textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(lp);
        textView.setText("號");
        if (!addr_enabled) {
            ViewFactory.setGrayTextColor(addrNumEdit);
            ViewFactory.setGrayTextColor(textView);
        }
        ViewFactory.setBackgroundByIndex(textView, 2);
        c2.addView(textView);


        String imp_tips = "縣市、行政區、街道為必填選項，僅用於地圖定位，讓買家了解物件位置；如為預售屋尚無確切地址，請輸入附近門牌號碼供地圖定位";
        LinearLayout c3 = createColoredSection(imp_tips);
        c.addView(c3);
    }

    public void setupAgetype(ViewGroup wrapper) {
        ViewGroup c = createColumn();
        wrapper.addView(c);


        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        final View label = createLabel("房屋分類");
        label.setLayoutParams(lp);
        c.addView(label);

        LinearLayout c2 = createRow();
        c2.setLayoutParams(ViewFactory.matchWrapParams());
        c.addView(c2);


        String aget = listing.getAgetype();

        final AreaRepository.AgeTypeOption[] ct = AreaRepository.getAgeTypes().toArray(new AreaRepository.AgeTypeOption[0]);
        lp = ViewFactory.wrapParams();
        buildingSpinner = createSpinner(AreaRepository.getAgeTypes().toArray(new AreaRepository.AgeTypeOption[0]), lp, new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                AreaRepository.BaseOption item = (AreaRepository.AgeTypeOption) parent.getItemAtPosition(pos);
                LOG.debug(String.format("agetype: %s", item.getId()));
                if (findateRow != null) {
                    // Agetype "P" hides the date row. Every other agetype shows it. Nothing
                    // happens when the row has not been built.
                    findateRow.setVisibility(item.getId().equals("P") ? View.GONE : View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        }, 2);
        if (aget != null) {
            String ageId = aget.intern() == "O" ? "O" : aget;
            int idx = indexOfId(ct, ageId);
            buildingSpinner.setSelection(idx);
        }
        c2.addView(buildingSpinner);
    }

    public void setupBasesize(ViewGroup wrapper) {
        ViewGroup c = createColumn();
        wrapper.addView(c);


        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();

        View label = null;
        if (listing.isSaleFive()) {
            label = createLabel("土地面積");
        } else {
            label = createSectionLayout(listing.isUsecodeFive() ? "坪數" : "土地登記");
        }
        label.setLayoutParams(lp);
        c.addView(label);

        LinearLayout c2 = createRow();
        c2.setLayoutParams(ViewFactory.matchWrapParams());
        c.addView(c2);


        Double size = listing.getBasesize();
        // A missing or zero size leaves the field empty so the hint shows instead of "0".
        String txt  = (size == null || size == 0) ? null : formatNumber(size);
        String hint = !listing.isUsecodeFive() ? "(非必填欄位)" : null;

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(7),
                new ViewUtils.DecimalInputFilter(3),
        };
        Validator[] validators = new Validator[] {
                // check required
                new EmptyValidator("輸入不能為空"),
                // check regex
                new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$"),
        };
        baseSizeField = createFormEditText(txt,
                hint,
                filters,
                new Validator[] { new AndValidator(validators) },
                lp,
                true,
                null,
                2
        );
        baseSizeField.setMinimumWidth(minWidthPx);
        // Numeric keyboard that also allows a decimal point, matching the
        // digits-with-optional-fraction pattern.
        baseSizeField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        c2.addView(baseSizeField);


        lp = ViewFactory.wrapParams();
        lp.leftMargin = marginPx;
        TextView textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(lp);
        textView.setText("坪");
        ViewFactory.setBackgroundByIndex(textView, 3);
        c2.addView(textView);
    }

    public void setupCommunity(ViewGroup wrapper) {
        ViewGroup c = createColumn();
        wrapper.addView(c);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();

        View label = createLabel("是否為社區");
        label.setLayoutParams(lp);
        c.addView(label);

        LinearLayout c0 = createRow();
        c0.setPadding(0, 0, 0, 0);
        c0.setOrientation(LinearLayout.VERTICAL);
        c.addView(c0);


        LinearLayout controls = createRow();
        controls.setPadding(0, 0, 0, 0);
        c0.addView(controls);

        lp = ViewFactory.wrapParams();
        lp.setMargins(0, 0, marginPx, 0);
        TextView noLabel = ViewFactory.createTextView(context);
        noLabel.setLayoutParams(lp);
        noLabel.setText("否");
        controls.addView(noLabel);


        String comm = listing.getCommunity();
        Integer flag = listing.getIsCommunityVerified();
        // Verified only when the flag is exactly 0 and the name passes the check. A null flag
        // counts as unverified.
        boolean valid = (flag != null) && (flag == 0) && !StringUtils.isEmpty(comm);
        FormEditText editText = ViewFactory.createEditText(context);

        SwitchCompat switchCompat = new SwitchCompat(context);
        // The switch starts off only when unverified and the name fails the check. In every other
        // case the name is shown and the switch starts on.
        if ((!valid) && StringUtils.isEmpty(comm)) {
            switchCompat.setChecked(false);
        } else {
            editText.setText(String.format("%s", comm));
            switchCompat.setChecked(true);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
                // INVISIBLE rather than GONE keeps the field's space, so the row does not shift
                // when the switch flips.
                editText.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
                if (checked) {
                    LOG.debug("show dialog");
                    // Names already fetched for this area are shown directly. Otherwise the
                    // listener is asked to load them, keyed by area id and the selected road.
                    if (commNames == null) {
                        AreaRepository.BaseOption areaItem = (AreaRepository.ChoiceOption) areaSpinner.getSelectedItem();
                        if (listener != null)
                            listener.onCommunityClick(switchCompat, areaItem.getId(), (String) roadSpinner.getSelectedItem());
                    } else {
                        showCommunityDialog(commNames);
                    }
                }
            }
        });
        // Turning the switch on is blocked while the area is the "-1" placeholder. Turning it off
        // is always allowed. Returning false lets the switch toggle normally.
        switchCompat.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AreaRepository.ChoiceOption areaItem = (AreaRepository.ChoiceOption) areaSpinner.getSelectedItem();
                boolean enable = areaItem.getId().equals("-1") ? false : true;
                if (!enable && !switchCompat.isChecked()) {
                    showToastNear(areaSpinner, "請先選擇區域");
                    return true;
                }
                return false;
            }
        });
        controls.addView(switchCompat);
        communitySwitch = switchCompat;

        TextView textView = ViewFactory.createTextView(context);
        textView.setLayoutParams(lp);
        textView.setText("是");
        controls.addView(textView);

        editText.setLayoutParams(ViewFactory.matchWrapParams());

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);
        editText.setVisibility(valid || !StringUtils.isEmpty(comm) ? View.VISIBLE : View.INVISIBLE);
        editText.setHint("輸入社區名稱");
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(60),
                ViewFactory.createSymbolFilter(),
        });
        // No keyboard and no focus: the community name can be set only through the click handler's
        // dialog.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AreaRepository.BaseOption areaItem = (AreaRepository.ChoiceOption) areaSpinner.getSelectedItem();
                if (areaItem.getId().equals("-1")) {
                    showToastNear(areaSpinner, "請先選擇區域");
                    return;
                }

                if (commNames == null) {
                    if (listener != null)
                        listener.onCommunityClick(switchCompat, areaItem.getId(), (String) roadSpinner.getSelectedItem());
                } else {
                    showCommunityDialog(commNames);
                }
            }
        });
        ViewFactory.setBackgroundByIndex(editText, 3);
        controls.addView(editText);
        communityInput = editText;
    }

    public void setupCon(ViewGroup wrapper) {
        LOG.debug("setup content");

        int pad = dpToPx(16);

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(ViewFactory.createRelativeMatchWrapParams());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(ViewFactory.matchWrapParams());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        contentGroup = linearLayout;
        relativeLayout.addView(linearLayout);
        wrapper.addView(relativeLayout);

        // Sale listings get sections 1 to 4, other listings get section 0. Non-special rentals
        // also get section -1, added last.
        if (listing.isSale()) {
            buildSection(linearLayout, pad, 1);
            buildSection(linearLayout, pad, 2);
            buildSection(linearLayout, pad, 3);
            buildSection(linearLayout, pad, 4);
        } else {
            buildSection(linearLayout, pad, 0);
        }
        if (listing.isRentalNonSpecial()) {
            buildSection(linearLayout, pad, -1);
        }
    }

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
        AreaRepository.RentCookOption[] cookArr = AreaRepository.getRentCooks().toArray(new AreaRepository.RentCookOption[0]);
        this.cookSpinner = createSpinner(cookArr, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LOG.debug("onItemSelected callback");
                AreaRepository.BaseOption selected = (AreaRepository.RentCookOption) parent.getItemAtPosition(position);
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
        AreaRepository.RentDepositOption[] arr = AreaRepository.getRentDeposits().toArray(new AreaRepository.RentDepositOption[0]);
        this.depositMonthSpinner = createSpinner(arr, params2, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.RentDepositOption selected = (AreaRepository.RentDepositOption) parent.getItemAtPosition(position);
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

        AreaRepository.DirectionOption[] arr = AreaRepository.getDirections().toArray(new AreaRepository.DirectionOption[0]);
        ageSpinner = createSpinner(arr, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LOG.debug("onItemSelected callback");
                AreaRepository.BaseOption selected = (AreaRepository.DirectionOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("click : %s", selected.getId()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* no-op */ }
        },2);

        viewRes.addView(ageSpinner);

        String direction = listing.getDirection();
        if (direction != null) {
            ageSpinner.setSelection(indexOfId(arr, direction));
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
        List<AreaRepository.RentEquipmentOption> equiments = AreaRepository.getRentEquipments();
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
            AreaRepository.RentEquipmentOption item = equiments.get(i);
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
                new Validator[]{new EmptyValidator("\u8f38\u5165\u4e0d\u80fd\u70ba\u7a7a") },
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
        AreaRepository.MonthOption[] arr = AreaRepository.getFindateMonths().toArray(new AreaRepository.MonthOption[0]);
        this.findateMonthSpinner = ageMonthSpinner;
        setupSpinner(monthSpinner, arr, params2, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected =  (AreaRepository.MonthOption) parent.getItemAtPosition(position);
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


        txtAgeNotice.setText(new StyledText("\u7cfb\u7d71\u5c07\u6309\u6240\u8f38\u5165\u65e5\u671f\u8a08\u7b97\u5c4b\u9f61").setTextColor("#098375").toSpanned());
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
        Validator[] validators = new Validator[]
                {
                        new EmptyValidator("輸入不能為空"),
                        new RegexpValidator("請輸入樓層",
                                "^(?:\\+(?:(?!0)\\d+))|(?:\\-(?:(?!0)\\d+))|(?:(?!0)\\d+)|0$")
                };

        // 樓層 (first floor of the range when multi-floor)
        FormEditText etA = createFormEditText(floors,
                "樓層", inputFilter, new Validator[]{new AndValidator(validators)},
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
        validators = new Validator[]
                {
                        new EmptyValidator("輸入不能為空"),
                        new RegexpValidator("請輸入樓層",
                                "^(?:\\+(?:(?!0)\\d+))|(?:\\-(?:(?!0)\\d+))|(?:(?!0)\\d+)$")
                };
        configureInput(etC,
                floorsMax, "樓層", inputFilters,
                new Validator[]{new AndValidator(validators)},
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
        validators = new Validator[]
                {
                        new EmptyValidator("輸入不能為空"),
                        new NumericValidator("請輸入總樓層")
                };
        FormEditText etD = createFormEditText(depth,
                "總樓層", inputFilters, new Validator[]{new AndValidator(validators)},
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

        Validator[] validators =
            new Validator[]
            {
                new EmptyValidator("輸入不能為空")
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

        final AreaRepository.RentIdentityOption[] li = AreaRepository.getRentIdentities()
                .toArray(new AreaRepository.RentIdentityOption[0]);

        LinearLayout.LayoutParams lp = ViewFactory.wrapParams();
        LinearLayout identityRow = createRow();

        Spinner sp = createSpinner(li, lp, new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                final AreaRepository.RentIdentityOption e = (AreaRepository.RentIdentityOption)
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
        List<AreaRepository.BedroomOption> bedrooms1 = AreaRepository.getBedrooms();
        final AreaRepository.BedroomOption[] bedroomItems = bedrooms1.toArray(new AreaRepository.BedroomOption[0]);
        // The listener reads the field bedroomInput, which is assigned further down. It must be
        // non-null by the time a selection is delivered to the listener.
        typeSpinner = createSpinner(bedroomItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.BedroomOption) parent.getItemAtPosition(position);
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
        Validator[] ff = {
            new EmptyValidator("輸入不能為空"),
            new NumericValidator("請輸入數字")
        };
        bedroomInput = createFormEditText(text, null, filters,
                new Validator[]{new AndValidator(ff)},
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

        List<AreaRepository.LivingRoomOption> rooms = AreaRepository.getLivingRooms();
        final AreaRepository.LivingRoomOption[] livingroomItems = rooms.toArray(new AreaRepository.LivingRoomOption[0]);

        floorSpinner = createSpinner(livingroomItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.LivingRoomOption) parent.getItemAtPosition(position);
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
        Validator[] f2 = {
            new EmptyValidator("輸入不能為空"),
            new NumericValidator("請輸入數字")
        };
        areaInput2 = createFormEditText(_area2, null, filters2,
                new Validator[]{new AndValidator(f2)},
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

        final AreaRepository.BathroomOption[] bathrooms1 = AreaRepository.getBathrooms().toArray(new AreaRepository.BathroomOption[0]);
        bathroomSpinner = createSpinner(bathrooms1, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.BathroomOption) parent.getItemAtPosition(position);
                LOG.debug(String.format("bathroom: %s", selected.getId()));
                bathInput.setVisibility(selected.getId().intern() == "+"? VISIBLE:GONE);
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
        Validator[] f3 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        bathInput = createFormEditText(_area3, null, filters3,
                new Validator[]{new AndValidator(f3)},
                mlp3,  // set widget layout params
                null,
                null,
                null);
        bathInput.setVisibility(bathroomsHasAdditionalPlan? VISIBLE:GONE);
        bathInput.setMinWidth(minWidthPx);//個性化設置寬度
        bathInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        row3.addView(bathInput);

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

        final AreaRepository.ChamberOption[] chamberItems = AreaRepository.getChambers().toArray(new AreaRepository.ChamberOption[0]);
        chamberSpinner = createSpinner(chamberItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.ChamberOption) parent.getItemAtPosition(position);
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
        Validator[] f4 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        chamberEdit = createFormEditText(_area4, null, filters4,
                new Validator[]{new AndValidator(f4)},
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

        List<AreaRepository.BalconyOption> balconyOptionList = AreaRepository.getBalconies();
        final AreaRepository.BalconyOption[] balconyItems = balconyOptionList.toArray(new AreaRepository.BalconyOption[0]);

        balconySpinner = createSpinner(balconyItems, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.BalconyOption) parent.getItemAtPosition(position);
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
        Validator[] f5 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        balconyEdit = createFormEditText(_area5, null, filters5,
                new Validator[]{new AndValidator(f5)},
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

        List<AreaRepository.KitchenOption> rooms6 = AreaRepository.getKitchens();
        final AreaRepository.KitchenOption[] kitchens = rooms6.toArray(new AreaRepository.KitchenOption[0]);

        directionSpinner = createSpinner(kitchens, spinnerLayoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.BaseOption selected = (AreaRepository.KitchenOption) parent.getItemAtPosition(position);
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
        Validator[] f6 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入數字", "^\\d+(?:\\.\\d)?$")
        };
        baseField= createFormEditText(_area6, null, filters6,
                new Validator[]{new AndValidator(f6)},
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
        Validator[] f10 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入總價", "^\\d+(?:\\.\\d+)?$")
        };

        floorSizeField = createFormEditText(_floor, null, filters,
                new Validator[]{new AndValidator(f10)},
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
        Validator[] f10 = {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$")
        };


        buildAreaField = createFormEditText(_areaField, null, filters,
                new Validator[]{new AndValidator(f10)},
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

    /**
     * Builds the management section: a spinner of management options, plus fee and description
     * rows whose visibility depends on the selected option.
     */
    public void setupManage( ViewGroup parent ) {
        final ViewGroup main = createColumn();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createSectionLayout("管理方式");

        header.setLayoutParams(params);
        main.addView(header);

        final LinearLayout wrapper = createRow();
        wrapper.setPadding(0, 0, 0, 0);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        main.addView(wrapper);

        LinearLayout row = createRow();
        row.setPadding(0, 0, 0, 0);
        wrapper.addView(row);

        Integer manage = listing.getManage();
        String securityFee = listing.getSecurityFee();
        LinearLayout detail =  createRow();
        // The detail rows start hidden. The spinner listener decides their visibility once a
        // selection is reported.
        detail.setVisibility( View.GONE );

        // 管理方式
        final LinearLayout.LayoutParams params3 = ViewFactory.wrapParams();
        params3.setMargins(0, 0, this.marginPx, 0);
        AreaRepository.ManageOption[] options = AreaRepository.getManages().toArray( new AreaRepository.ManageOption[0] );
        final Spinner spn = createSpinner( options, params3, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.ManageOption item = (AreaRepository.ManageOption)parent.getItemAtPosition( position );

                LOG.trace( String.format( "manage: %s", item.getId() ) );

                // `intern()` returns the pooled instance, and string literals are pooled, so this
                // reference comparison holds exactly when the id's text is "1". Option "1" hides
                // the fee and description rows; every other option shows them.
                boolean custom = item.getId().intern() == "1";

                int flag =  custom ? View.GONE : View.VISIBLE;
                detail.setVisibility( flag );
                // 改为自定义
                if (custom) { // 不显示，清空金额
                    if ( manageFeeEdit != null ) {
                        manageFeeEdit.setText("");
                    }
                    if ( manageDescEdit != null ) {
                        manageDescEdit.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, 2 );
        manageSpinner = spn;
        // With no stored value, the spinner keeps its default position.
        if ( manage != null ) {
            spn.setSelection( this.indexOfId( options, String.valueOf( manage ) ) );
        }
        row.addView( spn );

        detail.setPadding( 0, 0, 0, 0);
        detail.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView( detail );

        row = createRow();

        row.setPadding(0,0,0,0);
        row.setGravity( Gravity.CENTER_VERTICAL );
        detail.addView( row );

        TextView tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( params3 );
        tv.setText("管理費");
        ViewFactory.setBackgroundByIndex( tv, 3 );
        row.addView(tv);

        // 管理费
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(20)
        };

        Validator[] customValidator = new Validator[] {
                new EmptyValidator("輸入不能為空"),
                new NumericValidator("請輸入管理費")
                };

        Validator[] fieldValidators = new Validator[] {
                new AndValidator(customValidator)
        };
        FormEditText fld = createFormEditText(
                securityFee,
                null,
                filters,
                fieldValidators,
                ViewFactory.matchWrapParams(),
                true,
                6,
                3 );

        // Shifting left by one doubles the minimum width: a `minWidthPx` of 120 gives 240.
        fld.setMinimumWidth( this.minWidthPx << 1 );
        manageFeeEdit = fld;

        row.addView( fld );

        final ViewGroup.MarginLayoutParams tvParams8 = ViewFactory.wrapParams();
        tvParams8.setMargins(0,0, this.marginPx, 0);

        row = createRow();
        row.setPadding(0,0,0,0);
        row.setGravity( Gravity.CENTER_VERTICAL );
        detail.addView( row );

        tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( tvParams8 );
        tv.setText( "1500元/月、每坪3000元...");
        tv.setTextSize(14);
        ViewFactory.setBackgroundByIndex( tv, 2 );

        row.addView( tv );

        String desc = listing.getManageDesc();

        row = createRow();
        row.setPadding(0,0,0,0);
        row.setGravity( Gravity.CENTER_VERTICAL );
        detail.addView( row );

        filters = new InputFilter[] {
                new InputFilter.LengthFilter(15)
        };
        fld = createFormEditText(
                desc,
                null,
                filters,
                null,
                ViewFactory.matchWrapParams(),
                true,
                6,
                3 );

        manageDescEdit = fld;
        fld.setMinimumWidth( this.minWidthPx << 1 );
        fld.setHint( "請輸入管理描述，限15個中文字" );
        row.addView( fld );

        // 换行

        row = createRow();
        row.setPadding(0,0,0,0);
        detail.addView( row );

        // A null description counts as 0 characters. For example, a 4-character description shows
        // "已輸入4個字, 還剩11個字". The 15 here must match the `LengthFilter` on the field above.
        int len = desc == null ? 0 : desc.length();

        tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( ViewFactory.wrapParams() );
        tv.setText( String.format( "已輸入%d個字, 還剩%d個字", len, 15 - len ) );
        tv.setTextSize(12);
        ViewFactory.setBackgroundByIndex( tv, 2 );

        row.addView(tv);

        // 统计变化
        final TextView updater = tv;
        fld.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is recomputed from the full text after every edit, so pasted or
                // deleted runs are counted correctly.
                int len = s.length();
                updater.setText( String.format( "已輸入%d個字, 還剩%d個字", len, 15 - len ) );
            }
        });
    }

    /**
     * Builds the open-layout switch between the labels "否" and "是". When on, it hides
     * `contentLayout` and resets the room-layout inputs.
     */
    public void setupOpenPattern( ViewGroup parent ) {

        final ViewGroup main = createColumn();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createLabel( "開放式格局" );

        header.setLayoutParams( params );
        main.addView(header);

        final LinearLayout wrapper = createRow();
        wrapper.setPadding(0, 0, 0, 0);
        wrapper.setOrientation(LinearLayout.VERTICAL);

        main.addView(wrapper);

        LinearLayout row = createRow();
        row.setPadding(0,0,0,0);
        wrapper.addView( row );

        final LinearLayout.LayoutParams params3 = ViewFactory.wrapParams();
        params3.setMargins(0, 0, this.marginPx, 0);

        TextView tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( params3 );
        tv.setText("否");
        row.addView(tv);

        SwitchCompat sw = new SwitchCompat( this.context );
        sw.setLayoutParams( params3 );

        final Integer openPattern = listing.getPropertyOpenPattern();
        // Only a stored value of exactly 1 counts as an open layout. Null or any other value
        // leaves the switch off.
        boolean checked = openPattern != null && openPattern == 1;
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These arrays are built on each toggle, not at setup, so they hold whatever views
                // the fields point to at that moment. Every entry is dereferenced, so all twelve
                // fields must be assigned before the switch is turned on.
                Spinner[] spinners = new Spinner[] {
                    typeSpinner, floorSpinner, bathroomSpinner, balconySpinner, directionSpinner, chamberSpinner
                };
                FormEditText[] fets = new FormEditText[] {
                    bedroomInput, areaInput2, bathInput, chamberEdit, balconyEdit, baseField
                };
                // Turning the switch on resets each listed spinner to its first item and locks it,
                // and clears and hides each listed text field. Turning it off only unlocks the
                // spinners.
                contentLayout.setVisibility( isChecked ? View.GONE : View.VISIBLE );
                if ( isChecked ) {
                    for (final Spinner item: spinners ) {
                        item.setSelection(0);
                        item.setEnabled(false);
                    }
                    for ( final FormEditText fet: fets ) {
                        fet.setText("");
                        fet.setVisibility(View.GONE);
                    }
                }
                else {
                    for (final Spinner item: spinners ) {
                        item.setEnabled(true);
                    }
                }
            }
        });
        // The listener is attached before the initial state is set. A stored value of 1 then flips
        // the switch and runs the listener, so the form starts collapsed. When the stored value is
        // not 1, the switch stays off, no change fires and the content stays visible.
        sw.setChecked( checked );
        row.addView( sw );
        this.openPatternSwitch = sw;

        tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( params3 );
        tv.setText("是");
        row.addView( tv );
    }

    /**
     * Builds the optional "其他" size field in 坪. The value accepts decimals.
     */
    public void setupOthersize( ViewGroup parent ) {
        final ViewGroup main = createColumn();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createSectionLayout( "其他" );

        header.setLayoutParams( params );
        main.addView(header);

        LinearLayout row = createRow();

        row.setLayoutParams( ViewFactory.matchWrapParams() );
        main.addView( row );

        Double value = listing.getOthersize();
        // A null or zero size is shown as empty, so the "(非必填欄位)" hint appears instead of a 0.
        String text = value == null || value == 0 ? null : formatNumber(value);

        final InputFilter[] filters1 = new InputFilter[] {
                new InputFilter.LengthFilter(7),
                new ViewUtils.DecimalInputFilter(3),
        };

        // The pattern accepts digits with an optional fractional part: "12" and "12.5" pass, while
        // ".5" and "12." fail.
        Validator[] customValidator = new Validator[] {
                new EmptyValidator("輸入不能為空"),
                new RegexpValidator("請輸入坪數","^\\d+(?:\\.\\d+)?$")
        };

        Validator[] fieldValidators = new Validator[] {
                new AndValidator( customValidator )
        };

        FormEditText fld = createFormEditText(
                text,
                "(非必填欄位)",
                filters1,
                fieldValidators,
                params,
                true,
                null,
                2 );
        gardenField = fld;
        fld.setMinimumWidth( this.minWidthPx  );
        fld.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        row.addView(fld);

        // 单位
        LinearLayout.LayoutParams units = ViewFactory.wrapParams();
        units.leftMargin = marginPx;
        TextView tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams( units );
        tv.setText("坪");
        ViewFactory.setBackgroundByIndex( tv, 3 );
        row.addView( tv );
    }

    /**
     * Builds the parking-kind section and stores it in `parkingsLayout` so other code can show or
     * hide it.
     */
    public void setupParkings( ViewGroup parent ) {
        final LinearLayout main = createColumn();
        parent.addView( main );

        this.parkingsLayout = main;

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createSectionLayout("車位類型");

        header.setLayoutParams(params);
        main.addView(header);

        final LinearLayout wrapper = createRow();
        wrapper.setPadding(0, 0, 0, 0);
        wrapper.setOrientation(LinearLayout.VERTICAL);

        main.addView(wrapper);

        listing.hasParkings();
        listing.getFindateMonths();

        Integer parkingsMode = listing.getParkingsKind();

        boolean closeOne = listing.isRental();

        View radioGroup = createParkingKindView( !closeOne );

        LinearLayout row = createColumn();
        row.setPadding( 0, 0, 0, 0);
        wrapper.addView(row);

        row.addView(radioGroup);
        // For rentals the method returns before any visibility rule is applied, so the section
        // keeps its default visibility.
        if ( closeOne ) {
            return;
        }
        // A stored parking kind always shows the section. Without one, visibility follows
        // `hasParkings()`.
        if ( parkingsMode != null ) {
            main.setVisibility( View.VISIBLE );
            return;
        }
        main.setVisibility( !listing.hasParkings() ? View.GONE : View.VISIBLE );
    }

    public void setupParkingsPrice(final ViewGroup parent) {
        addParkingPriceSection( parent, false );
    }

    public void setupParkingsPriceUnderListPice( final ViewGroup parent ) {
        addParkingPriceSection( parent, true );
        // The section is always added. The checkbox wiring is skipped when there is no parent or
        // the checkbox was not created.
        if ( parent == null || this.hasBalconyBox == null  ) {
            return;
        }
        this.hasBalconyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking this box forces the alley switch on and locks it. Unchecking it
                    // unlocks the switch only if the parking box is also unchecked, so the switch
                    // stays locked while either box is checked.
                    alleySwitch.setChecked(true);
                }
                if (isChecked)
                        alleySwitch.setEnabled(false == isChecked);
                else {
                    alleySwitch.setEnabled(!hasParkingBox.isChecked());
                }
                syncCheckedFields();
                if ( parkingPriceLayoutAlt != null ) {
                    parkingPriceLayoutAlt.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Builds the partition-material spinner and the description row that goes with it.
     */
    public void setupPartition( ViewGroup parent ) {
        final ViewGroup main = createColumn();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createLabel("隔間材質");

        header.setLayoutParams(params);
        main.addView(header);

        final LinearLayout wrapper = createRow();
        wrapper.setPadding(0, 0, 0, 0);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity( Gravity.CENTER_VERTICAL );

        main.addView(wrapper);

        // 隔间
        LinearLayout row = createRow();
        row.setPadding(0,0,0,0);
        row.setGravity( Gravity.CENTER_VERTICAL );
        wrapper.addView(row);

        // 详细描述
        LinearLayout row2 = createRow();
        row2.setVisibility( View.GONE );

        // 类型
        final LinearLayout.LayoutParams params3 = ViewFactory.wrapParams();
        params3.setMargins(0, 0, this.marginPx, 0);
        AreaRepository.PartitionOption[] options = AreaRepository.getPartitions().toArray( new AreaRepository.PartitionOption[0] );
        final Spinner spn = createSpinner( options, params3, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                AreaRepository.PartitionOption partition = (AreaRepository.PartitionOption) parent.getItemAtPosition(pos);
                LOG.trace( String.format( "prtn: %s", partition.getId() ) );
                // Same interned comparison as the manage spinner. Only option "5" shows the
                // free-text description row, which starts hidden.
                boolean custom = partition.getId().intern() == "5";

                int flag =  custom ? View.VISIBLE : View.GONE;
                row2.setVisibility( flag  );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, 2 );

        partitionSpinner = spn;

        Integer partition = listing.getPartition();
        String desc = listing.getPartitionDesc();
        if ( partition != null )
            spn.setSelection( indexOfId( options, String.valueOf(partition ) ) );

        row.addView( spn );

        row2.setGravity( Gravity.CENTER_VERTICAL );
        row2.setPadding( 0, 0, 0, 0);
        row2.setOrientation( LinearLayout.VERTICAL );
        wrapper.addView( row2 );

        row = createRow();
        row.setPadding(0, 0, 0, 0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row2.addView(row);

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(15)
        };

        Validator[] customValidator = new Validator[] {
                new EmptyValidator("輸入不能為空")
        };

        Validator[] fieldValidators = new Validator[] {
                new AndValidator( customValidator )
        };

        // The description is required whenever it is shown and is capped at 15 characters.
        FormEditText fld = createFormEditText(
                desc,
                "請具體描述隔間材質",
                filters,
                fieldValidators,
                ViewFactory.matchWrapParams(),
                true,
                6,
                3 );

        fld.setMinimumWidth( this.minWidthPx << 1 );
        emailField = fld;

        ViewFactory.setBackgroundByIndex( fld, 3 );
        row.addView( fld );
    }

    public void setupPet( ViewGroup parent ) {
        final ViewGroup main = createColumn();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createSectionLayout("飼養寵物");

        header.setLayoutParams(params);
        main.addView(header);

        LinearLayout row = createRow();

        row.setLayoutParams(ViewFactory.matchWrapParams());

        String pet = listing.getPet();

        AreaRepository.RentPetOption[] optionList = AreaRepository.getRentPets().toArray( new AreaRepository.RentPetOption[0] );

        Spinner spn = createSpinner( optionList, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.RentPetOption item = (AreaRepository.RentPetOption)parent.getItemAtPosition(position);
                LOG.trace( String.format( "pet: %s", item.getId() ) );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }, 2
        );
        petSpinner = spn;

        // The stored pet value is matched against option ids as-is. A null value keeps the
        // spinner's default position.
        if ( pet != null ) {
            int idx = this.indexOfId( optionList, pet );
            spn.setSelection( idx );
        }

        row.addView(spn);

        main.addView(row);


    }

    public void setupRegGaragesize( ViewGroup parent ) {
        addParkingCountSection( parent, false );
    }

    public void setupRegGaragesizeUnderTotalSize(ViewGroup parent) {
        addParkingCountSection( parent, true );
        if ( parent == null || this.hasParkingBox == null ) {
            return;
        }
        this.hasParkingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same locking rule as the balcony box: checking forces the alley switch on and
                // locks it. Unchecking clears the extra garage option and unlocks the switch only
                // when the balcony box is unchecked.
                if ( isChecked )
                    alleySwitch.setChecked(true);
                else parkingInPublicBoxAlt.setChecked(false);
                if (isChecked)
                    alleySwitch.setEnabled(false == isChecked);
                else {
                    alleySwitch.setEnabled(!hasBalconyBox.isChecked());
                }
                // The form is rebuilt before the front row's visibility is updated. `parkingAreaLayoutAlt`
                // may be absent, hence the null check.
                syncCheckedFields();
                if ( parkingAreaLayoutAlt != null )
                parkingAreaLayoutAlt.setVisibility( isChecked ? View.VISIBLE : View.GONE );
            }
        });
    }

    /**
     * Builds the feature-description editor, allowing up to 1500 characters.
     */
    public void setupRemark(ViewGroup parent) {

        final ViewGroup main = createColumn();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createSectionLayout("特色描述");

        header.setLayoutParams(params);
        main.addView(header);

        LinearLayout row = createRow();
        row.setLayoutParams(ViewFactory.matchWrapParams());
        main.addView(row);

        ViewGroup.MarginLayoutParams params2 = ViewFactory.wrapParams();
        params2.setMargins( this.marginPx, 0, this.marginPx, 0 );
        TextView tv = ViewFactory.createTextView( this.context );
        tv.setLayoutParams(params2);

        SpannableString content = new SpannableString( "編輯" );

        content.setSpan( new UnderlineSpan(), 0, content.length(), 0 );

        tv.setText( content );

        // 编辑
        tv.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ViewUtils.getThemedContext(context))
                        .setMessage("修改特色描述，字體及版型格式將重置。\n\n若欲調整文內容建議至電腦版編輯！\n\n確認繼續編輯>>")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming enables the description field, restores the normal
                                // text colour and hides the link itself. Cancelling leaves
                                // everything unchanged.
                                cityNameField.setEnabled( true );
                                cityNameField.setTextColor( Color.parseColor( "#333333" ) );
                                view.setVisibility( View.GONE );
                            }
                        });

                builder.show();
            }
        });

        ViewFactory.setBackgroundByIndex( tv, 1 );

        row.addView(tv);

        String desc = listing.getRemarkClean();

        // The edit link only makes sense when there is existing text to unlock, so it is hidden
        // for an empty or null description.
        if ( StringUtils.isEmpty( desc ) ) {
            tv.setVisibility( View.GONE );
        }

        // This wrapper is added to `parent`, not to `main`, so the text field sits below the
        // header section. The 28dp bottom padding separates it from whatever follows.
        LinearLayout wrapper = createRow();
        wrapper.setPadding( 0, 0, 0, dpToPx( 28 ) );
        parent.addView( wrapper );

        params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        params2.setMargins( 0, 0, 0, 0 );

        InputFilter[] filters1 = new InputFilter[] {
                new InputFilter.LengthFilter(1500)
        };

        FormEditText fld = createFormEditText(
                desc,
                "請填寫特色描述，勿填入電話號碼。",
                filters1,
                null,
                params2,
            false,
                null,
                1 );

        cityNameField = fld;
        fld.setGravity( Gravity.TOP);
        fld.setMinLines( 3 );
        fld.setMinimumHeight( dpToPx(44) );
        // With horizontal scrolling off and no line cap, long text wraps and the field grows
        // vertically from its three-line minimum.
        fld.setHorizontallyScrolling( false );
        fld.setMaxLines( Integer.MAX_VALUE );
        // An existing description starts read-only. It becomes editable only after the user
        // confirms the dialog behind the "編輯" link. When the listing `hasHid()`, the text is also
        // greyed out.
        if ( false == StringUtils.isEmpty( desc ) ) { // 初始化有值，使用编辑内容替换
            fld.setEnabled( false);
            if ( listing.hasHid() )
                fld.setTextColor( Color.parseColor( "#999999") );
        }

        wrapper.addView( fld );
    }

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
        boolean isInputOtherOption = StringUtils.isEmpty(includeEt);
        ViewGroup.MarginLayoutParams layoutParams1 = ViewFactory.wrapParams();
        layoutParams1.setMargins(0, 0, marginPx, 0);
        // The length filter caps rent at seven digits, so at most 9999999 per month.
        FormEditText formEditText = createFormEditText(rentAmount != null ? rentAmount.toString() : null, null, new InputFilter[] { new InputFilter.LengthFilter(7) }, new Validator[] {
                new AndValidator(new Validator[] { new EmptyValidator("輸入不能為空"), new RegexpValidator("請輸入租金", "^0|(?:(?!0)\\d+)$") })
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

        AreaRepository.RentSexOption[] sexes = AreaRepository.getRentSexes().toArray(new AreaRepository.RentSexOption[0]);
        Spinner spinner = createSpinner(sexes, layoutParams, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AreaRepository.RentSexOption item = (AreaRepository.RentSexOption) adapterView.getItemAtPosition(i);

                LOG.debug(String.format("sex: %s", item.getId()));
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
        Validator[] fieldValidators = new Validator[2];
        fieldValidators[0] = new EmptyValidator("輸入不能為空");
        fieldValidators[1] = new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        Validator validator = new AndValidator(fieldValidators);
        Boolean required = Boolean.TRUE;
        FormEditText field = this.createFormEditText(decimalString, "(非必填欄位)", inputFilters, new Validator[]{validator}, layoutParams,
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

        AreaRepository.StoreRentDayOption[] days = AreaRepository.getStoreRentDays().toArray(new AreaRepository.StoreRentDayOption[0]);
        Spinner rentDaySpinner = createSpinner(days, layoutParams2,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        AreaRepository.StoreRentDayOption item = (AreaRepository.StoreRentDayOption) adapterView.getItemAtPosition(i);
                        
                        LOG.debug(String.format("store_rent_day: %s", item.getId()));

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
        // indexOfId gives 0 on a miss, so without a "24" entry nothing is left out.
        if (i != j && "24".equals(days[j].getId())) {
            // If "24" sits before the saved day, the index moves down by one. For example, "24" at
            // 2 and the saved day at 5 gives i = 4.
            if (j < i) {
                i--;
            }
            AreaRepository.StoreRentDayOption[] newDays = new AreaRepository.StoreRentDayOption[days.length-1];
            for (int k = 0; k < days.length; k++) {
                if (j != k) {
                    int index = k < j ? k : k-1;
                    newDays[index] = days[k];
                }
            }
            rentDaySpinner.setAdapter(createAdapter(newDays));
        }

        monthP.addView(rentDaySpinner);

        doorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                LOG.debug(String.format("short_rent: %s", b));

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
        Validator[] fieldValidators = new Validator[3];
        fieldValidators[0] = new EmptyValidator("輸入不能為空");
        fieldValidators[1] = new NumericValidator("必須填寫短期租賃時間");
        fieldValidators[2] = new MonthInputValidator("短期租貸月數不得超過12個月", "輸入短期租賃時間");
        num.addValidator(new AndValidator(fieldValidators));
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
        ViewFactory.setBackgroundByIndex(tv3, 2);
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
        Validator[] validators = new Validator[2];
        validators[0] = new EmptyValidator("輸入不能為空");
        validators[1] = new RegexpValidator("請輸入單價", "^\\d+(?:\\.\\d+)?$");
        Validator validator = new AndValidator(validators);
        Boolean required = true;
        FormEditText field = createFormEditText(priceStr, null, inputFilters,
                new Validator[] { validator }, layoutParams1, required, EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_NUMBER);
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
        Validator[] validators = new Validator[2];
        validators[0] = new EmptyValidator("輸入不能為空");
        validators[1] = new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        Validator validator = new AndValidator(validators);
        Boolean required = true;
        FormEditText field = createFormEditText(floorPriceStr, "(非必填欄位)", inputFilters,
                new Validator[] { validator }, layoutParams, required, null, 2);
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
        Validator[] fieldValidators = new Validator[2];
        fieldValidators[0] = new EmptyValidator("請輸入坪數");
        fieldValidators[1] = new RegexpValidator("請輸入坪數", "^\\d+(?:\\.\\d+)?$");
        Validator validator = new AndValidator(fieldValidators);
        Boolean required = Boolean.TRUE;
        FormEditText field = this.createFormEditText(numStr, null, inputFilters, new Validator[] { validator },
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
            box.setChecked(this.isParkingIncluded());
            totalSize3RowP.addView(box);
            this.hasParkingBox = box;
        }
    }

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
        AreaRepository.PropUseOption[] legalUses = AreaRepository.getPropUseCodes().toArray(new AreaRepository.PropUseOption[0]);
        createAdapter(legalUses);
        LinearLayout.LayoutParams wrapParams = ViewFactory.wrapParams();
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AreaRepository.PropUseOption selected = (AreaRepository.PropUseOption) parent.getItemAtPosition(position);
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
        Validator[] validators = {
                new EmptyValidator("輸入不能為空")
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

        RadioGroup checkGroup = inflated.findViewById(R.id.groupElevatorSelector);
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
                parkingsLayout.setVisibility(visibility);
                parkingPriceLayout.setVisibility(visibility);
                parkingAreaLayout.setVisibility(visibility);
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

    public boolean isSectionEnabled(String key) {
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
                || listing.isSizeIncludingParkings() && listing.isParkingUsecode() || included;
    }

    public final boolean isParkingIncluded() {
        return listing.isSizeIncludingParkings() || listing.isPriceIncludingParkings();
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
     * The 基礎設施 check list of setupBasicInfraSectionTag; its checked ids are the selected tags.
     */
    public static class SelectionAdapter extends FormScrollView.OptionAdapter {

        public SelectionAdapter(Context context, List<AreaRepository.BaseOption> defaultItems, Set<String> selectedIds,
                                OptionListener listener) {
            super(context, defaultItems, selectedIds, listener);
        }

        public Set<String> getSelectedTags() {
            return getCheckedIds();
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
        public final List<AreaRepository.UrbanLandOption> items;
        public final PropertyFormView host;

        public ZonePicker(ViewGroup container, List<AreaRepository.UrbanLandOption> items, boolean showCategory, boolean showUrban, PropertyFormView host) {
            this.container = container;
            this.showUrban = showUrban;
            this.showCategory = showCategory;
            this.items = items;
            this.host = host;
        }

        /**
         * A match can be either by title or by id. An empty selection never matches.
         */
        public static boolean matchesSelection(String selectedType, AreaRepository.UrbanLandOption landInfo) {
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

        public final void addZoneGrid(final ViewGroup containerLayout, ZoneAdapter adapter, final List<AreaRepository.SubOption> zones) {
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

                    AreaRepository.SubOption zone = zones.get(pos);
                    List<AreaRepository.SubOption> subZones = zone.subs;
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
                final AreaRepository.UrbanLandOption landInfo = items.get(i);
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
            final List<AreaRepository.SubOption>[] zones = new List[]{null, null};
            for (int i = 0; i < items.size(); ++i) {
                AreaRepository.UrbanLandOption landInfo = items.get(i);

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
