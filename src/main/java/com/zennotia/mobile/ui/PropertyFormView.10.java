package com.zennotia.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import java.util.Map;

import app.browser.ViewUtils;
import kit.Logger;
import kit.LoggerFactory;
import textutil.StringUtils;
import validation.FieldValidator;
import validation.PresenceValidator;
import validation.RegexValidator;
import validation.RequiredValidator;
import validation.ValidatorChain;

/**
 * Scrollable property form. Each `setup…` method appends one labelled section to the given parent,
 * fills it from `listing` and keeps the created inputs in public fields so other sections and
 * listeners can reach them.
 */
public class PropertyFormView extends ScrollView {

    public static final Logger LOG = LoggerFactory.getLogger( PropertyFormView.class );

    public FormEditText balconyEdit;
    public Spinner manageSpinner;
    public Spinner roadSpinner;
    public FormEditText baseField;
    public FormEditText manageDescEdit;
    public Spinner sectionSpinner;
    public FormEditText cityNameField;
    public int manageDefaultIndex;
    public FormEditText areaInput;
    public int marginPx;
    public FormEditText floorInput;
    public Spinner partitionSpinner;
    public int minWidthPx;
    public Spinner kindSpinner;
    public FormEditText basicSizeField;
    public FormEditText communityInput;
    public LinearLayout frontLayout;
    public FormEditText addressEdit;
    public LinearLayout parkingPriceContainer;
    public FormEditText depthText;
    public LinearLayout parkingsLayout;
    // 房型
    public View immigrateDateRow;
    public FormEditText depthEdit;
    public SwitchCompat communitySwitch;
    public SwitchCompat openPatternSwitch;
    public SwitchCompat alleySwitch;
    public LinearLayout contentLayout;
    public Spinner petSpinner;
    public FormEditText faxField;
    public FormEditText gardenField;
    public CheckBox hasParkingBox;
    public CheckBox hasBalconyBox;
    public Context context;
    public CheckBox garageExtraCheck;
    public Map<String, Object> attributes;
    public PropertyListing listing;
    public SwitchCompat multiFloorSwitch;
    public Spinner typeSpinner;
    public AlertDialog alertDialog;
    public Spinner floorSpinner;
    public Spinner bathroomSpinner;
    public AlertDialog promptDialog;
    public Spinner balconySpinner;
    public Spinner directionSpinner;
    public Spinner chamberSpinner;
    public FormEditText manageFeeEdit;
    public Spinner categorySpinner;
    public FormEditText bedroomInput;
    public FormEditText formFieldP1;
    public FormEditText areaInput2;
    public FormEditText areaField;
    public FormEditText chamberEdit;
    public final String itemId;
    public final boolean editable;
    public final String categoryCode;
    public final String regionCode;
    public final String typeCode;
    public int paddingPx;
    public int spacingPx;
    public int rowHeightPx;
    public int frontMargin;

    /**
     * Builds the management section: a spinner of management options, plus fee and description
     * rows whose visibility depends on the selected option.
     */
    public void setupManage( ViewGroup parent ) {
        final ViewGroup main = createSection();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createGroupHeader("管理方式");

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
        CodeTableRegistry.ManageOption[] options = CodeTableRegistry.getManages().toArray( new CodeTableRegistry.ManageOption[0] );
        final Spinner spn = createSpinner( options, params3, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.ManageOption item = (CodeTableRegistry.ManageOption)parent.getItemAtPosition( position );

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

        FieldValidator[] customValidator = new FieldValidator[] {
                new RequiredValidator("輸入不能為空"),
                new PresenceValidator("請輸入管理費")
                };

        FieldValidator[] fieldValidators = new FieldValidator[] {
                new ValidatorChain(customValidator)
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

        final ViewGroup main = createSection();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createFieldHeader( "開放式格局" );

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
                    bedroomInput, areaInput2, areaField, chamberEdit, balconyEdit, baseField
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
        final ViewGroup main = createSection();

        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createGroupHeader( "其他" );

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
        FieldValidator[] customValidator = new FieldValidator[] {
                new RequiredValidator("輸入不能為空"),
                new RegexValidator("請輸入坪數","^\\d+(?:\\.\\d+)?$")
        };

        FieldValidator[] fieldValidators = new FieldValidator[] {
                new ValidatorChain( customValidator )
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
        final LinearLayout main = createSection();
        parent.addView( main );

        this.parkingsLayout = main;

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createGroupHeader("車位類型");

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

        LinearLayout row = createSection();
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
                if ( parkingPriceContainer != null ) {
                    parkingPriceContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Builds the partition-material spinner and the description row that goes with it.
     */
    public void setupPartition( ViewGroup parent ) {
        final ViewGroup main = createSection();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createFieldHeader("隔間材質");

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
        CodeTableRegistry.PartitionOption[] options = CodeTableRegistry.getPartitions().toArray( new CodeTableRegistry.PartitionOption[0] );
        final Spinner spn = createSpinner( options, params3, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                CodeTableRegistry.PartitionOption partition = (CodeTableRegistry.PartitionOption) parent.getItemAtPosition(pos);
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

        FieldValidator[] customValidator = new FieldValidator[] {
                new RequiredValidator("輸入不能為空")
        };

        FieldValidator[] fieldValidators = new FieldValidator[] {
                new ValidatorChain( customValidator )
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
        formFieldP1 = fld;

        ViewFactory.setBackgroundByIndex( fld, 3 );
        row.addView( fld );
    }

    public void setupPet( ViewGroup parent ) {
        final ViewGroup main = createSection();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createGroupHeader("飼養寵物");

        header.setLayoutParams(params);
        main.addView(header);

        LinearLayout row = createRow();

        row.setLayoutParams(ViewFactory.matchWrapParams());

        String pet = listing.getPet();

        CodeTableRegistry.RentPetOption[] optionList = CodeTableRegistry.getRentPets().toArray( new CodeTableRegistry.RentPetOption[0] );

        Spinner spn = createSpinner( optionList, params, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CodeTableRegistry.RentPetOption item = (CodeTableRegistry.RentPetOption)parent.getItemAtPosition(position);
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
                else garageExtraCheck.setChecked(false);
                if (isChecked)
                    alleySwitch.setEnabled(false == isChecked);
                else {
                    alleySwitch.setEnabled(!hasBalconyBox.isChecked());
                }
                // The form is rebuilt before the front row's visibility is updated. `frontLayout`
                // may be absent, hence the null check.
                rebuildForm( PropertyFormView.this );
                if ( frontLayout != null )
                frontLayout.setVisibility( isChecked ? View.VISIBLE : View.GONE );
            }
        });
    }

    /**
     * Builds the feature-description editor, allowing up to 1500 characters.
     */
    public void setupRemark(ViewGroup parent) {

        final ViewGroup main = createSection();
        parent.addView(main);

        final LinearLayout.LayoutParams params = ViewFactory.wrapParams();
        final View header = createGroupHeader("特色描述");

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

                AlertDialog.Builder builder = new AlertDialog.Builder(ViewUtils.themedContext(context))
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
}
