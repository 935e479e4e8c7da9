/*
 * Builds a scrollable contact form inside a RelativeLayout, fills it from a map of stored values,
 * and turns what the user enters back into a parameter map for a listener. setDat() wraps the map
 * in a HouseEditModel, copies its values into fields, and calls setupContent(). setupContent()
 * adds a ScrollView holding the contact rows and the Line URL block, plus a bottom button row that
 * the ScrollView is laid out above. The setup methods read the cached fields to preselect spinners
 * and switches, and keep the widgets they create in fields; collectFormData() later reads those
 * widgets, validates them, and returns a sorted map or null. Clicks reach the caller through the
 * ContactFormListener stored by setHan().
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.R;

import app.browser.ViewUtils;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.AndValidator;

/**
 * Provide various views for contact information form.
 */
public class ContactFormView extends RelativeLayout
{
    /**
     * Static logger shared by every instance; this class writes only trace-level messages to it.
     */
    public static final Logger LOG = LoggerFactory.getLogger(ContactFormView.class);
    /**
     * Class-wide counter; each constructor call takes two consecutive values and advances it by 2,
     * so the first view gets ids 1 and 2, the second gets 3 and 4, and so on.
     */
    public static int instanceCounter = 1;    // using even/odd numbers
    /**
     * Must be an Activity, because the touch listener installed by initView() casts it to Activity
     * to reach the focused view and the input method service.
     */
    public Context context;
    /**
     * Created by setDat(); setupFrm() and setupSav() query it to decide which rows and buttons to
     * build, so it is null until setDat() runs.
     */
    public HouseEditModel contactModel;
    /**
     * Set in initView() from 16 dp and 8 dp, converted to pixels. largeGap pads the form block and
     * the button row, and smallGap is the right margin after labels.
     */
    public int largeGap;
    public int smallGap;

    // view ids
    public final int instanceId;
    /**
     * Always instanceId + 1, because of how the constructor draws from instanceCounter.
     */
    public final int siblingId;
    public int anchorId;    // set by setupContent()

    // form inputs
    public Spinner tel1PrefixSpinner;
    /**
     * Created by setupTel1(), setupTel2() and setupCtt() or setupAgc(); all are null until
     * setupContent() has built the form.
     */
    public FormEditText tel1Input;
    public FormEditText tel2Input;
    public FormEditText nameInput;
    /**
     * Built only for agent models by setupSvcfee(), so it stays null otherwise; collectFormData()
     * checks this before reading it.
     */
    public Spinner serviceFeeSpinner;
    public Spinner hidePhoneSpinner;
    /**
     * Read by collectFormData() as 1 when checked and 0 otherwise; the cancel button of its
     * confirmation dialog flips it back.
     */
    public SwitchCompat protectPhoneSwitch;
    /**
     * Built only when formType is 1, so it stays null otherwise; collectFormData() then leaves out
     * the "owner_agent_declare" key.
     */
    public SwitchCompat dndSwitch;

    // hidden field (value use setDat() to set)
    public Integer formType;
    /**
     * Prefills the name input in setupCtt() or setupAgc() when not null.
     */
    public String contactName;
    /**
     * Read from the model's getContactLine() and shown read-only by setupComp(); collectFormData()
     * never sends it back.
     */
    public String companyName;
    public String tel1Number;
    public String tel2Number;
    /**
     * Id of the stored fee option; setupSvcfee() turns it into a string to find the matching
     * spinner index.
     */
    public Integer serviceFeeId;
    /**
     * Together with tel2HideFlag, setupHph() turns this into one spinner code: both 1 gives 3,
     * only tel1 gives 1, only tel2 gives 2.
     */
    public Integer tel1HideFlag;
    public Integer tel2HideFlag;
    public Integer protectPhoneFlag;
    public Integer dndFlag;
    /**
     * Taken from contactModel.hasHid(); setupSav() uses it to choose the button labels, colours
     * and which submit flag each button sends.
     */
    public boolean editable;
    /**
     * Kept in step with the Line URL input by a TextWatcher, so collectFormData() can read it
     * without touching the widget.
     */
    public String lineUrl;

    // other utilities
    public ScrollView scrollView;
    /**
     * Set by setHan(). The submit buttons and the protected-phone hint check for null, but the
     * Line convert and help links call it directly, so it must be set before those are tapped.
     */
    public ContactFormListener listener;
    /**
     * Kept so the protect-phone switch listener can tell whether a confirmation is already on
     * screen and not open a second one.
     */
    public AlertDialog confirmDialog;

    // labels are padded to this many characters
    public final int maxRows = 5;


    /**
     * Callbacks from the form's buttons and hint links, each given the clicked view as its source.
     */
    public interface ContactFormListener
    {
        /**
         * Event callback on completing contact data editting.
         *
         * @param view    The source view
         * @param params  updated contact data
         * @param online  action flag of the submitting button, or null
         */
        void onSubmit(View view, Map<String,Object> params, Boolean online);
        /**
         * Event callback on Line URL conversion.
         *
         * @param view The source view
         */
        void onConvertClicked(View view);

        /**
         * Event callback on Line convert help hint.
         *
         * @param view The source view
         */
        void onHelpClicked(View view);

        /**
         * Event callback on protected phone hint.
         *
         * @param view The source view
         */
        void onDescriptionClicked(View view);
    }



    /**
     * Takes two fresh ids from the shared counter before building, then prepares gaps and keyboard
     * handling; the form content itself is only built later by setDat().
     */
    public ContactFormView(Context context)
    {
        super(context);
        // With the counter at 5, this view gets instanceId 5 and siblingId 6, and the next view
        // starts at 7.
        instanceId = instanceCounter;
        siblingId = instanceCounter + 1;
        instanceCounter += 2;
        initView(context);
    }


    /**
     * Initiate basic settings.
     */
    public void initView(Context context)
    {
        // Keeps the context for later widget creation, works out the pixel gaps, and enables
        // layout transitions so rows added later animate.
        this.context = context;
        smallGap = ViewFactory.dpToPx(context, 8.f);
        largeGap = ViewFactory.dpToPx(context, 16.f);
        ViewFactory.enableLayoutTransition(this);

        // hide the soft keyboard on touch while an EditText has focus
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only the first touch of a gesture is handled, so one tap hides the keyboard once
                // rather than on every move event.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Activity activity = (Activity)ContactFormView.this.context;
                    View focusView = activity.getCurrentFocus();
                    // Only an EditText holding focus has a keyboard worth hiding; any other
                    // focused view, or none, is left alone.
                    if(focusView != null && focusView instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }
                }
                // Returning false leaves the touch unconsumed, so child views still receive their
                // normal clicks and scrolling.
                return false;
            }
        });
    }


    /**
     * Collect valid data from form.
     *
     * @return contact data in mapping or null on any error.
     */
    public final Map<String,Object> collectFormData()
    {
        LOG.trace("onClick callback");
        // Both spinners must already exist, so this is valid only after setupContent(); the casts
        // depend on the adapters built from AreaRepository option arrays.
        AreaRepository.BaseOption selOption = (AreaRepository.Tel1AreaOption)tel1PrefixSpinner.getSelectedItem();
        AreaRepository.BaseOption selHidePhoneOption = (AreaRepository.HidePhoneOption)hidePhoneSpinner.getSelectedItem();
        // The interned id can be compared by reference to the literal "-1", because string
        // literals are interned as well.
        String selId = selOption.getId().intern();    // interning is faster for comparing string instance
        Integer isPrtdphone = protectPhoneSwitch.isChecked()? 1: 0;
        int hidePhoneId;
        Integer tel1Hide, tel2Hide;
        tel1Hide = tel2Hide = 0;
        // The hide option id is parsed as an int; a non-numeric id would throw
        // NumberFormatException here.
        hidePhoneId = Integer.parseInt(selHidePhoneOption.getId());
        // Turns the one display code into two per-number flags: 3 hides both, 1 hides tel1, 2
        // hides tel2, and any other code, such as 0, hides neither. These are the same codes
        // setupHph() derives from the stored flags, so a saved choice reloads unchanged.
        if(hidePhoneId == 3) {
            tel1Hide = tel2Hide = 1;
        } else if(hidePhoneId == 1) {
            tel1Hide = 1;    // tel2Hide value is 0
        } else if(hidePhoneId == 2) {
            tel2Hide = 1;    // tel1Hide value is 0
        }

        // check for user input error
        boolean invalidWarning = false;
        // Fields are checked in screen order of importance: name, then mobile, then landline. Only
        // the first failing field gets focus and its validator message, and the method stops
        // there.
        if(nameInput != null && ! nameInput.testValidity()) {
            invalidWarning = true;
            nameInput.requestFocus();
        } else if(! tel2Input.testValidity()) {
            invalidWarning = true;
            tel2Input.requestFocus();
        } else if(selId != "-1" && ! tel1Input.testValidity()) {
            invalidWarning = true;
            tel1Input.requestFocus();
        }
        if(invalidWarning) {
            return null;
        }

        // A TreeMap keeps the keys sorted, so the logged string and anything the listener iterates
        // over come out in a stable order.
        Map<String,Object> params = new TreeMap<>();
        params.put("is_prtdphone", isPrtdphone);
        params.put("tel1_hide", tel1Hide);
        params.put("tel2_hide", tel2Hide);
        params.put("item_hide_phone", hidePhoneId);
        // Values are trimmed; tel2 has already passed its 10-digit check, so trimming changes
        // nothing for valid input.
        params.put("tel2", tel2Input.getText().toString().trim());
        // Taken from the field rather than the input view; the TextWatcher has already trimmed it.
        params.put("line_url", lineUrl);
        if(dndSwitch != null) {
            params.put("owner_agent_declare", dndSwitch.isChecked()? 1: 0);
        }

        // Stays empty when the landline box is empty, which after the validation above can only
        // happen when the prefix is "-1".
        String tel1 = "";
        if(! StringUtils.isEmpty(tel1Input.getText().toString())) {
            // The "-1" prefix skipped validation above, so a typed number with no area chosen is
            // caught here: the spinner is scrolled into view, a toast is shown, and nothing is
            // returned.
            if(selId == "-1") {    // selected empty area no
                showErrorAt(tel1PrefixSpinner, "請選擇市內電話");
                return null;
            }
            // Joins prefix and number with a dash: prefix "07" and input "1234567" become
            // "07-1234567", the form setupTel1() later splits apart.
            tel1 = String.format("%s-%s", selId, tel1Input.getText().toString().trim());
        }
        params.put("tel1", tel1);
        if(nameInput != null) {
            params.put("name", nameInput.getText().toString().trim());
        }
        // Present only for agent models; the option id string is converted to an Integer for the
        // map.
        if(serviceFeeSpinner != null) {
            AreaRepository.ServiceFeeOption feeOption = (AreaRepository.ServiceFeeOption)serviceFeeSpinner.getSelectedItem();
            params.put("service_fee", Integer.valueOf(feeOption.getId()));
        }
        LOG.trace(params.toString());
        return params;
    }

    /**
     * Pads short labels on the right with full-width spaces up to maxRows characters, then always
     * adds one full-width space in front. A 2-character label becomes 1 + 2 + 3 = 6 characters; a
     * label of 8 characters only gains the leading space and becomes 9.
     */
    public final String padLabel(String label)
    {
        int count;
        int diff;
        int i;
        count = label.length();
        if(count >= maxRows) {    // limit label display area
            label = "　" + label;
        } else {
            // diff is always at least 1 here, because count is below maxRows.
            diff = maxRows - count;
            for(i = 0; i < diff; i ++) {
                label += "　";
            }
            label = "　" + label;
        }
        return label;
    }

    /**
     * Indicate the error message on invalid input.
     */
    public void showErrorAt(View anchor, String msg)
    {
        // scroll to the anchor position
        Point scrollOffset = new Point();
        // Sums the anchor's left and top offsets up its parent chain, giving its position relative
        // to this view.
        accumulateOffset(anchor, scrollOffset);
        int scrollMax;
        Rect visibleRect = new Rect();
        getDrawingRect(visibleRect);
        // For a View, getDrawingRect() sets bottom to scrollY + height, so this difference is this
        // layout's own vertical scroll offset.
        scrollMax = visibleRect.bottom - getHeight();    // offset to top on scrolling
        // The ScrollView scrolls only when the anchor's offset lies above that value; otherwise
        // the toast is shown without scrolling.
        if(scrollOffset.y < scrollMax) {    // Y position has reached at high enough
            scrollView.smoothScrollTo(0, scrollOffset.y);
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Collect the view's position in relative to receiver (finish at receiver).
     */
    public final void accumulateOffset(View view, Point point)
    {
        // Recursion ends only on reaching this view, so the argument must be one of its
        // descendants; each step adds the view's position inside its parent.
        if(view == this) {
            return;
        }
        point.x += view.getLeft();
        point.y += view.getTop();
        // The parent is cast to View; a parent chain that does not pass through this view would
        // reach a non-View parent and fail here.
        accumulateOffset((View)view.getParent(), point);
    }

    /**
     * Linear layout with title label and given view.
     */
    public void addTitledRow(ViewGroup group, String label, View view)
    {
        // Adds a horizontal row holding a bold dark label with 4 dp margins above and below,
        // followed by the given view stretched to match_parent; a null view gives a label-only
        // row.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(ViewFactory.matchWrapParams());
        group.addView(row);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        labelLp.topMargin = labelLp.bottomMargin = ViewFactory.dpToPx(context, 4.f);
        TextView labelView = ViewFactory.createDarkTextView(context);
        labelView.setLayoutParams(labelLp);
        labelView.setGravity(Gravity.LEFT);
        labelView.setText(label);
        labelView.setTypeface(null, Typeface.BOLD);
        row.addView(labelView);

        if(view != null) {
            view.setLayoutParams(ViewFactory.matchParams());
            row.addView(view);
        }
    }

    /**
     * Setup input views with predefined data.
     */
    public void setDat(Map<String,Object> params)
    {
        // Builds the model from the raw map and copies what the builders need into fields before
        // any view exists, so every setup method reads these cached values. Each call adds a new
        // set of views.
        contactModel = new HouseEditModel(context, params);

        // cache contact info
        formType = contactModel.getContactIdent();
        contactName = contactModel.getContactName();
        companyName = contactModel.getContactLine();
        tel1Number = contactModel.getContactTel1();
        tel2HideFlag = contactModel.getContactTel2Hide();
        tel2Number = contactModel.getContactTel2();
        tel1HideFlag = contactModel.getContactTel1Hide();
        serviceFeeId = contactModel.getServiceFee();
        protectPhoneFlag = contactModel.getIsPrtdphone();
        dndFlag = contactModel.getOwnerAgentDeclare();
        lineUrl = contactModel.getContactLineUrl();
        editable = contactModel.hasHid();

        // Builds the whole layout into this view after the fields are set, because the builders
        // use them for preselection.
        setupContent(this);
    }

    /**
     * Set the ContactFormListener instance for click callbacks.
     *
     * @param listener ContactFormListener instance.
     */
    public void setHan(ContactFormListener listener)
    {
        this.listener = listener;
    }

    /**
     * Display the Line URL.
     */
    public void setLineCodelink(String url)
    {
        // lineUrlInput must already be inflated, so this works only after
        // setupLineCodeLinkViewBlock(), which also calls it to show the initial value.
        lineUrl = url;
        lineUrlInput.setText(lineUrl);
    }

    /**
     * Linear search comparing interned ids by reference. For options with ids "0", "1", "2", "3",
     * looking up "2" returns 2.
     */
    public <T extends AreaRepository.BaseOption> int indexOfId(T[] items, String id)
    {
        int i;
        String interned = id.intern();
        for(i = 0; i < items.length; i ++) {
            if(items[i].getId().intern() == interned) {
                return i;
            }
        }
        // An unknown id selects the first option, so a stored value missing from the list silently
        // shows the default.
        return 0;    // not found, default to first item
    }


    //-- Input fields

    public void setupAgc(ViewGroup group)
    {
        // Agent name row: a padded label and a name input limited to 20 characters with the symbol
        // filter. Unlike setupCtt(), it adds no validator to the input.
        LinearLayout row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(row, 0);
        group.addView(row);

        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        labelLp.setMargins(0, 0, smallGap, 0);
        TextView cttView = ViewFactory.createTextView(context);
        cttView.setLayoutParams(labelLp);
        cttView.setText(padLabel("專業代理人"));
        ViewFactory.setBackgroundByIndex(cttView, 1);
        row.addView(cttView);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        FormEditText nameInput = ViewFactory.createPlainEditText(context);
        nameInput.setLayoutParams(adaptLp);
        nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20), ViewFactory.createSymbolFilter()});
        if(contactName != null) {
            nameInput.setText(contactName);
        }
        ViewFactory.setBackgroundByIndex(nameInput, 2);
        row.addView(nameInput);
        // Replaces the field that collectFormData() validates and reads, so only the last built
        // name row counts.
        this.nameInput = nameInput;
    }

    /**
     * Non-agent name row: the label row beside a single-line input limited to 20 characters and
     * prefilled from contactName.
     */
    public void setupCtt(ViewGroup group)
    {
        LinearLayout row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(row, 0);
        group.addView(row);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout cttView = createLabelRow("聯絡人");
        cttView.setLayoutParams(labelLp);
        row.addView(cttView);

        LinearLayout cttRow = createRowLayout();
        cttRow.setLayoutParams(ViewFactory.matchWrapParams());
        row.addView(cttRow);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        FormEditText nameInput = ViewFactory.createPlainEditText(context);
        nameInput.setLayoutParams(adaptLp);
        nameInput.setSingleLine(true);
        nameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20), ViewFactory.createSymbolFilter()});
        nameInput.setHint("聯絡人名稱");
        if(contactName != null) {
            nameInput.setText(contactName);
        }
        // Rejects an empty name, which makes collectFormData() return null and focus this field.
        nameInput.addValidator(new EmptyValidator(null));
        ViewFactory.setBackgroundByIndex(nameInput, 2);
        cttRow.addView(nameInput);
        this.nameInput = nameInput;
    }

    /**
     * Company row: a divider, then a padded label and a read-only TextView nested in two row
     * layouts, showing companyName when present.
     */
    public void setupComp(ViewGroup group)
    {
        addDivider(group);

        ViewGroup cpnRow = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(cpnRow, 0);
        group.addView(cpnRow);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout cpnView = createLabelRow(padLabel("公司"));
        cpnView.setLayoutParams(labelLp);
        cpnRow.addView(cpnView);

        LinearLayout.LayoutParams cttLp = ViewFactory.matchWrapParams();
        LinearLayout cttSubRow = ViewFactory.createRowLayout(context);
        cttSubRow.setPadding(0, 0, 0, 0);
        cttSubRow.setOrientation(LinearLayout.VERTICAL);
        cttSubRow.setLayoutParams(cttLp);
        cpnRow.addView(cttSubRow);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        LinearLayout cttRow = createRowLayout();
        cttRow.setPadding(0, 0, 0, 0);
        cttRow.setLayoutParams(adaptLp);
        cttSubRow.addView(cttRow);

        adaptLp = ViewFactory.matchWrapParams();
        TextView cpnText = ViewFactory.createTextView(context);
        cpnText.setLayoutParams(adaptLp);
        if(companyName != null) {
            cpnText.setText(companyName);
        }
        ViewFactory.setBackgroundByIndex(cpnText, 2);
        cttRow.addView(cpnText);
    }

    /**
     * Landline row: the label, then an area-prefix spinner, a dash and the number input. The
     * prefix and number are split out of tel1Number so they can be edited apart.
     */
    public void setupTel1(ViewGroup group)
    {
        addDivider(group);

        LinearLayout tel1Row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(tel1Row, 0);
        group.addView(tel1Row);

        tel1Row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        labelLp.setMargins(0, 0, smallGap, 0);
        TextView tel1View = ViewFactory.createTextView(context);
        tel1View.setLayoutParams(labelLp);
        tel1View.setText(padLabel("市內電話"));
        ViewFactory.setBackgroundByIndex(tel1View, 1);
        tel1Row.addView(tel1View);

        LinearLayout.LayoutParams adaptLp = ViewFactory.wrapParams();
        LinearLayout tel1SubRow = createRowLayout();
        tel1SubRow.setLayoutParams(adaptLp);
        tel1Row.addView(tel1SubRow);

        adaptLp = ViewFactory.wrapParams();
        Spinner tel1Prefix = new Spinner(context);
        tel1Prefix.setLayoutParams(adaptLp);
        // The array backs both the adapter and indexOfId(), so spinner positions and ids stay
        // aligned.
        AreaRepository.Tel1AreaOption[] tel1PrefixOptions = AreaRepository.getTel1AreaNos().toArray(new AreaRepository.Tel1AreaOption[0]);
        tel1Prefix.setAdapter(ViewFactory.createSpinnerAdapter(context, tel1PrefixOptions));
        ViewFactory.setBackgroundByIndex(tel1Prefix, 2);
        tel1Prefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                AreaRepository.BaseOption option = (AreaRepository.Tel1AreaOption)parent.getItemAtPosition(pos);
                LOG.trace(String.format("tel1 prefix: %s", option.getId()));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        if(! StringUtils.isEmpty(tel1Number)) {
            // Removing every dash and the text after it leaves the prefix: "07-1234567#12" gives
            // "07". A value without a dash is kept whole and, if no option has that id, index 0 is
            // chosen.
            tel1Prefix.setSelection(indexOfId(tel1PrefixOptions, tel1Number.replaceAll("-[^-]+", "")));
        }
        tel1SubRow.addView(tel1Prefix);
        tel1PrefixSpinner = tel1Prefix;

        TextView dashView = ViewFactory.createTextView(context);
        dashView.setLayoutParams(adaptLp);
        dashView.setText("-");
        ViewFactory.setBackgroundByIndex(dashView, 3);
        tel1SubRow.addView(dashView);

        FormEditText tel1Input = ViewFactory.createPlainEditText(context);
        tel1Input.setLayoutParams(adaptLp);
        tel1Input.setSingleLine(true);
        tel1Input.setInputType(InputType.TYPE_CLASS_NUMBER);
        tel1Input.setHint("請輸入市內電話");
        // Both checks must pass: not empty, and 5 to 8 digits only.
        Validator[] tel1Validators = {
            new EmptyValidator(null),
            new RegexpValidator("市內電話輸入不正確，請重新輸入", "^\\d{5,8}$")
        };
        tel1Input.addValidator(new AndValidator(tel1Validators));
        // The 8-character cap matches the longest length the pattern allows.
        tel1Input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        // Prefills only values shaped like digits, one dash, and text with no further dash. It
        // strips the prefix and dash, then a trailing "#..." part, so "07-1234567#12" shows
        // "1234567".
        if(tel1Number != null && tel1Number.matches("^\\d+?-[^-]+$")) {
            tel1Input.setText(tel1Number.replaceAll("^\\d+?-", "").replaceAll("#[^#]+$", ""));
        }
        ViewFactory.setBackgroundByIndex(tel1Input, 2);
        tel1SubRow.addView(tel1Input);
        this.tel1Input = tel1Input;
    }

    /**
     * Mobile row: a divider, the label row and a numeric single-line input prefilled from
     * tel2Number, with exactly 10 digits required.
     */
    public void setupTel2(ViewGroup group)
    {
        addDivider(group);

        LinearLayout tel1Row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(tel1Row, 0);
        group.addView(tel1Row);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout tel2View = createLabelRow(padLabel("行動電話"));
        tel2View.setLayoutParams(labelLp);
        tel1Row.addView(tel2View);

        LinearLayout tel2SubRow = createRowLayout();
        tel2SubRow.setLayoutParams(ViewFactory.matchWrapParams());
        tel1Row.addView(tel2SubRow);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        FormEditText tel2Input = ViewFactory.createPlainEditText(context);
        tel2Input.setLayoutParams(adaptLp);
        tel2Input.setSingleLine(true);
        tel2Input.setInputType(InputType.TYPE_CLASS_NUMBER);
        tel2Input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        tel2Input.setHint("請輸入手機號碼");
        if(tel2Number != null) {
            tel2Input.setText(tel2Number);
        }
        // Not empty and exactly ten digits; the length filter above caps input at the same 10
        // characters.
        Validator[] tel2Validators = {
            new EmptyValidator(null),
            new RegexpValidator("手機號碼輸入不正確，請重新輸入", "^\\d{10}$")
        };
        tel2Input.addValidator(new AndValidator(tel2Validators));
        ViewFactory.setBackgroundByIndex(tel2Input, 2);
        tel2SubRow.addView(tel2Input);
        this.tel2Input = tel2Input;
    }

    /**
     * Protected-phone row: no/yes labels around a switch, plus a tappable hint that calls
     * onDescriptionClicked(). Each toggle asks for confirmation, and cancelling puts the switch
     * back.
     */
    public void setupPph(ViewGroup group)
    {
        addDivider(group);

        ViewGroup phoneHideRow = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(phoneHideRow, 0);
        group.addView(phoneHideRow);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout phoneHideView = createLabelRow(padLabel("是否設為保護電話"));
        phoneHideView.setLayoutParams(labelLp);
        phoneHideRow.addView(phoneHideView);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        LinearLayout subRow = createRowLayout();
        subRow.setLayoutParams(adaptLp);
        phoneHideRow.addView(subRow);

        boolean isOn;
        adaptLp = ViewFactory.wrapParams();
        TextView noView = ViewFactory.createTextView(context);
        noView.setLayoutParams(adaptLp);
        noView.setText("否");
        subRow.addView(noView);

        isOn = false;
        // Only a stored value of exactly 1 turns the switch on; null or any other value leaves it
        // off.
        if(protectPhoneFlag != null && protectPhoneFlag == 1) {
            isOn = true;
        }
        SwitchCompat switchCtrl = new SwitchCompat(context);
        switchCtrl.setChecked(isOn);
        switchCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LOG.trace(String.format("is_prtdphone: %s", isChecked));
                // While the dialog's button callback runs, the dialog is still showing, so the
                // cancel button's revert of the switch returns here instead of opening another
                // dialog.
                if(confirmDialog != null && confirmDialog.isShowing()) {
                    return;
                }
                // Captured so the dialog buttons know which direction this toggle went.
                final boolean finalIsChecked = isChecked;
                confirmDialog = (new AlertDialog.Builder(context))
                    .setMessage("將套用在所有物件上")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(finalIsChecked) {
                                Toast.makeText(context, "全部物件電話將設成保護電話", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Undoes the toggle by setting the opposite state; the resulting
                            // callback is absorbed by the guard above.
                            protectPhoneSwitch.setChecked(! finalIsChecked);
                        }
                    }).create();
                confirmDialog.show();
            }
        });
        subRow.addView(switchCtrl);
        protectPhoneSwitch = switchCtrl;

        adaptLp = ViewFactory.wrapParams();
        adaptLp.rightMargin = smallGap;
        TextView yesView = ViewFactory.createTextView(context);
        yesView.setLayoutParams(adaptLp);
        yesView.setText("是");
        subRow.addView(yesView);

        // the same layout params are shared with the "是" label
        adaptLp.weight = 1.f;
        TextView descView = ViewFactory.createTextView(context);
        descView.setLayoutParams(adaptLp);
        int padding = ViewUtils.dpToPx(context, 15.f);
        descView.setPadding(padding, 0, padding, 0);
        descView.setText("說明");
        descView.setTextColor(Color.parseColor("#1271d4"));
        descView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint is ignored when no listener has been set.
                if(listener == null) {
                    return;
                }
                listener.onDescriptionClicked(v);
            }
        });
        subRow.addView(descView);
    }

    /**
     * Display-mode spinner whose option ids are the 0 to 3 codes that collectFormData() splits
     * back into the two hide flags.
     */
    public void setupHph(ViewGroup group)
    {
        addDivider(group);

        ViewGroup phoneHideRow = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(phoneHideRow, 0);
        group.addView(phoneHideRow);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout phoneHideView = createLabelRow(padLabel("電話顯示方式"));
        phoneHideView.setLayoutParams(labelLp);
        phoneHideRow.addView(phoneHideView);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        LinearLayout spinnerRow = createRowLayout();
        spinnerRow.setLayoutParams(adaptLp);
        phoneHideRow.addView(spinnerRow);

        adaptLp = ViewFactory.wrapParams();
        Spinner spinner = new Spinner(context);
        spinner.setLayoutParams(adaptLp);
        AreaRepository.HidePhoneOption[] options = AreaRepository.getHidePhones().toArray(new AreaRepository.HidePhoneOption[0]);
        spinner.setAdapter(ViewFactory.createSpinnerAdapter(context, options));
        ViewFactory.setBackgroundByIndex(spinner, 2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                AreaRepository.BaseOption option = (AreaRepository.HidePhoneOption)parent.getItemAtPosition(pos);
                LOG.trace(String.format("tel1 & tel2 hide: %s", option.getId()));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // set selection
        int selection = 0;    // 0 for null
        // Both flags must be present; if either is null the selection stays code 0.
        if(tel1HideFlag != null && tel2HideFlag != null) {
            if(tel1HideFlag == 1 && tel2HideFlag == 1) {
                selection = 3;
            } else if(tel1HideFlag == 1) {
                selection = 1;
            } else if(tel2HideFlag == 1) {
                selection = 2;
            }
        }
        // The code is matched as a string option id, so code 3 selects whichever option has id
        // "3", or index 0 if none does.
        spinner.setSelection(indexOfId(options, String.valueOf(selection)));
        spinnerRow.addView(spinner);
        hidePhoneSpinner = spinner;
    }

    /**
     * Fee spinner, built only for agent models, with the stored fee option preselected.
     */
    public void setupSvcfee(ViewGroup group)
    {
        addDivider(group);

        ViewGroup serviceFeeRow = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(serviceFeeRow, 0);
        group.addView(serviceFeeRow);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout serviceFeeView = createLabelRow(padLabel("服務費"));
        serviceFeeView.setLayoutParams(labelLp);
        serviceFeeRow.addView(serviceFeeView);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        LinearLayout spinnerRow = createRowLayout();
        spinnerRow.setLayoutParams(adaptLp);
        serviceFeeRow.addView(spinnerRow);

        adaptLp = ViewFactory.wrapParams();
        Spinner spinner = new Spinner(context);
        spinner.setLayoutParams(adaptLp);
        AreaRepository.ServiceFeeOption[] options = AreaRepository.getServiceFees().toArray(new AreaRepository.ServiceFeeOption[0]);
        spinner.setAdapter(ViewFactory.createSpinnerAdapter(context, options));
        ViewFactory.setBackgroundByIndex(spinner, 2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                AreaRepository.BaseOption option = (AreaRepository.ServiceFeeOption)parent.getItemAtPosition(pos);
                LOG.trace(String.format("service_fee: %s", option.getId()));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // A stored id selects its option, or index 0 if that id is not in the list; with no stored
        // id and formType 2, the first option is chosen.
        if(serviceFeeId != null) {
            spinner.setSelection(indexOfId(options, String.valueOf(serviceFeeId)));
        } else if(formType != null && formType == 2) {    // default value
            spinner.setSelection(0);
        }
        spinnerRow.addView(spinner);
        serviceFeeSpinner = spinner;
    }

    /**
     * Owner-declaration row with an off/on switch; collectFormData() reads its state. Its hint
     * text is present but kept invisible.
     */
    public void setupDnd(ViewGroup group)
    {
        addDivider(group);

        ViewGroup dndRow = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(dndRow, 0);
        group.addView(dndRow);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        LinearLayout dndView = createLabelRow(padLabel("屋主聲明，仲介勿擾"));
        dndView.setLayoutParams(labelLp);
        dndRow.addView(dndView);

        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        LinearLayout row = createRowLayout();
        row.setLayoutParams(adaptLp);
        dndRow.addView(row);

        // With weight 1 this text takes the free width of the row, pushing the no/yes labels and
        // switch to the right edge.
        adaptLp = ViewFactory.weightedWrapParams();
        adaptLp.weight = 1.0f;
        TextView descView = ViewFactory.createTextView(context);
        descView.setLayoutParams(adaptLp);
        descView.setText("說明");
        descView.setTextColor(Color.parseColor("#1271d4"));
        descView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if(ContactFormView.this.listener == null) {
                    return;
                }
            }
        });
        // INVISIBLE rather than GONE, so the hint still takes its space and keeps the switch
        // aligned to the right.
        descView.setVisibility(INVISIBLE);
        row.addView(descView);

        labelLp = ViewFactory.wrapParams();
        TextView noView = ViewFactory.createTextView(context);
        noView.setLayoutParams(labelLp);
        noView.setText("否");
        row.addView(noView);

        boolean onState = false;
        // The switch starts on only when the stored flag is exactly 1.
        if(dndFlag != null && dndFlag == 1) {
            onState = true;
        }
        SwitchCompat buttonCtrl = new SwitchCompat(context);
        buttonCtrl.setChecked(onState);
        buttonCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LOG.trace(String.format("don't disturb: %s", isChecked));
            }
        });
        row.addView(buttonCtrl);
        dndSwitch = buttonCtrl;

        labelLp = ViewFactory.wrapParams();
        labelLp.rightMargin = smallGap;
        TextView yesView = ViewFactory.createTextView(context);
        yesView.setLayoutParams(labelLp);
        yesView.setText("是");
        row.addView(yesView);
    }

    /**
     * UI builder of input fields. Depending on the model, either setupAgc() and
     * setupComp() or setupCtt() build the name rows, followed by the phone rows.
     */
    public void setupFrm(ViewGroup scrollContent)
    {
        // Adds a vertical container with the input background and fills it in a fixed order: name
        // rows, then mobile, landline, display mode and protected phone, then the optional
        // declaration and fee rows.
        LinearLayout formContainer = new LinearLayout(context);
        formContainer.setLayoutParams(ViewFactory.matchWrapParams());
        formContainer.setOrientation(LinearLayout.VERTICAL);
        scrollContent.addView(formContainer);

        //-- Input fields

        LinearLayout cttGroup = new LinearLayout(context);
        cttGroup.setLayoutParams(ViewFactory.matchWrapParams());
        cttGroup.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.setBackgroundDrawable(cttGroup, getResources().getDrawable(R.drawable.input_default));
        formContainer.addView(cttGroup);

        // Agent models get the agent name row plus the read-only company row; others get the
        // validated contact name row.
        if(contactModel.isAgentIdent()) {
            setupAgc(cttGroup);
            setupComp(cttGroup);
        } else {
            setupCtt(cttGroup);
        }
        setupTel2(cttGroup);            // 行動電話
        setupTel1(cttGroup);            // 市內電話
        setupHph(cttGroup);             // 電話顯示方式
        setupPph(cttGroup);             // 保護電話
        // formType is unboxed here, so it must not be null when the form is built.
        if(formType == 1) {
            setupDnd(cttGroup);
        }
        if(contactModel.isAgentIdent()) {
            setupSvcfee(cttGroup);                // 服務費
        }
    }

    /**
     * Assigned from the inflated layout in setupLineCodeLinkViewBlock(); setLineCodelink() writes
     * into it.
     */
    public EditText lineUrlInput;

    /**
     * A block of Line code link layout and widgets.
     */
    private void setupLineCodeLinkViewBlock(ViewGroup scrollContent)
    {
        // Line URL block: a titled header, a hint, the inflated input and convert button, a help
        // link and a divider. The input and lineUrl are kept in step both ways.
        LinearLayout content = new LinearLayout(context);
        content.setLayoutParams(ViewFactory.matchWrapParams());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollContent.addView(content);

        // paragraph title
        LayoutInflater inflater = LayoutInflater.from(context);
        View title = inflater.inflate(R.layout.view_linecode_title, null);
        addTitledRow(content, "Line連結", title);

        // content body
        LinearLayout.LayoutParams lpWM = ViewFactory.matchWrapParams();
        LinearLayout explain = createHintRow("範例平台會將您的圖片直接轉譯為網址");
        content.addView(explain);

        LinearLayout inputGroupView = new LinearLayout(context);
        inputGroupView.setLayoutParams(ViewFactory.matchWrapParams());
        inputGroupView.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.setBackgroundDrawable(inputGroupView, getResources().getDrawable(R.drawable.input_default));
        content.addView(inputGroupView);

        // input row with Line link View
        inflater.inflate(R.layout.app_linecodelink_view, inputGroupView);
        // The input id comes from the inflated layout; the field must be set before the next line,
        // which writes into it.
        lineUrlInput = (EditText)inputGroupView.findViewById(R.id.linedaShowUrlInput);
        // Shows whatever lineUrl held from setDat().
        setLineCodelink(lineUrl);

        lineUrlInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Each edit updates the cached value, trimmed, so collectFormData() sends the
                // latest text.
                lineUrl = editable.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });

        View btn = inputGroupView.findViewById(R.id.convertBtn);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the tap on without a null check, so a listener must be set before the
                // user can tap.
                listener.onConvertClicked(v);
            }
        });

        TextView linecodeHelp = new TextView(context);
        LinearLayout.LayoutParams adaptLp = ViewFactory.matchWrapParams();
        int padding = ViewFactory.dpToPx(context, 8.f);
        linecodeHelp.setPadding(0, padding, 0, padding);
        linecodeHelp.setLayoutParams(adaptLp);
        linecodeHelp.setText(R.string.view_linecode_help_hint);
        linecodeHelp.setTextColor(Color.BLUE);
        linecodeHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Also relies on the listener having been set through setHan().
                listener.onHelpClicked(v);
            }
        });
        content.addView(linecodeHelp);

        View divider = inflater.inflate(R.layout.app_divider, null);
        divider.setLayoutParams(adaptLp);
        content.addView(divider);
    }

    /**
     * Bottom button row, pinned to the bottom of the given RelativeLayout. Sale models get two
     * half-width buttons; other models get only the second button at full width. editable decides
     * the labels and the submit flag each button sends.
     */
    public void setupSav(ViewGroup content)
    {
        // build button row
        boolean isSalesType = contactModel.isSale();
        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        // Gives the row the id that setupContent() placed the ScrollView above, which makes that
        // rule take effect.
        buttonsRow.setId(anchorId);    // referred by the scroll view

        buttonsRow.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams subAdaptLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With a weight sum of 2, the two buttons of weight 1 share the row equally.
        if(isSalesType) {
            buttonsRow.setWeightSum(2);    // make button's layout_weight has effect
        }
        subAdaptLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonsRow.setLayoutParams(subAdaptLp);
        buttonsRow.setPadding(largeGap, largeGap, largeGap, largeGap);
        content.addView(buttonsRow);

        TextView saveButton = new TextView(context);
        TextView onlineButton = new TextView(context);
        getResources().getColor(R.color.linkFont);
        int onlineTxColor = getResources().getColor(R.color.linkFont);
        int txColor;
        String saveLabel, onlineLabel;
        int resId;
        View.OnClickListener saveLsner, onlineLsner;
        // In the editable branch the first button passes online as null, and the second passes
        // true.
        if(editable) {
            saveLabel = "取消";
            onlineLabel = "儲存";
            txColor = getResources().getColor(R.color.app_default_red);
            saveLsner = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Unlike the other buttons, this one calls the listener even when validation
                    // failed, so onSubmit() can receive null params.
                    Map<String,Object> params = collectFormData();
                    if(listener != null) {
                        listener.onSubmit(view, params, null);
                    }
                }
            };
            onlineLsner = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Submits only when collectFormData() returned a map, so a validation error
                    // leaves the listener untouched.
                    Map<String,Object> params = collectFormData();
                    boolean isValid = params != null;
                    if(listener != null && isValid) {
                        listener.onSubmit(view, params, true);
                    }
                }
            };
            resId = R.drawable.selector_save;
        } else {
            saveLabel = "庫存";
            onlineLabel = "上架";
            txColor = Color.parseColor("#FE7021");
            // In the non-editable branch the first button submits with online true and the second
            // with false, each only after validation passes.
            saveLsner = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Map<String,Object> params = collectFormData();
                    boolean isValid = params != null;
                    if(listener != null && isValid) {
                        listener.onSubmit(view, params, true);
                    }
                }
            };
            onlineLsner = new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    Map<String,Object> params = collectFormData();
                    boolean isValid = params != null;
                    if(listener != null && isValid) {
                        listener.onSubmit(view, params, false);
                    }
                }
            };
            resId = R.drawable.selector_online;
        }

        // The first button exists only for sale models, and only it uses the branch's colour and
        // background.
        if(isSalesType) {
            addActionButton(buttonsRow, saveButton, saveLabel, txColor, resId, saveLsner, true);
        }
        // The second button always uses the link colour and the cancel background. Its isFirst is
        // null when it stands alone, so it fills the row; otherwise false, so it sits on the
        // right.
        addActionButton(buttonsRow, onlineButton, onlineLabel, onlineTxColor, R.drawable.selector_cancel, onlineLsner, isSalesType? false: null);
    }

    /**
     * isFirst picks the layout: null means one button at full width, true means a weighted left
     * button with an 8 dp right margin, false means a weighted right button with an 8 dp left
     * margin.
     */
    public final void addActionButton(LinearLayout saveRow, TextView button, String label, int txColor, int resId, View.OnClickListener clkLsner, Boolean isFirst)
    {
        LinearLayout.LayoutParams buttonLp;
        // A null Boolean marks the single-button case; it is never unboxed because of the check
        // below.
        boolean isSingle = null == isFirst;    // not multi buttons
        if(isSingle) {
            buttonLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
            buttonLp = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        }
        // Weighted buttons get zero width and weight 1, so their share comes from the row's weight
        // sum.
        if(! isSingle) {
            int pad8dp = ViewUtils.dpToPx(context, 8.f);
            if(isFirst) {
                buttonLp.rightMargin = pad8dp;
            } else {
                buttonLp.leftMargin = pad8dp;
            }
        }

        // set button attributes
        button.setLayoutParams(buttonLp);
        button.setGravity(Gravity.CENTER);
        int pad10dp = ViewUtils.dpToPx(context, 10.f);
        button.setPadding(0, pad10dp, 0, pad10dp);
        button.setText(label);
        button.setTextColor(txColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ViewUtils.setBackgroundDrawable(button, getResources().getDrawable(resId));
        button.setOnClickListener(clkLsner);
        saveRow.addView(button);
    }

    /**
     * Set up content view of entire layout.
     */
    public void setupContent(ViewGroup view)
    {
        // Builds the full layout into the given group, which setDat() passes as this view.
        LOG.trace("setup content");
        scrollView = new ScrollView(context);
        RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The id is made before any child exists, so the ScrollView's ABOVE rule can refer to the
        // button row that setupSav() adds last.
        anchorId = ViewUtils.newViewId();
        scrollLp.addRule(RelativeLayout.ABOVE, anchorId);    // keep above the button row
        scrollView.setLayoutParams(scrollLp);
        // The ScrollView fills the parent but ends above the button row, so the buttons stay
        // visible while the form scrolls.
        view.addView(scrollView);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setLayoutParams(ViewFactory.matchWrapParams());
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);

        // A. contact title
        ViewFactory.addSection(scrollContent, "聯絡方式");

        LinearLayout formBlock = new LinearLayout(context);
        formBlock.setLayoutParams(ViewFactory.matchWrapParams());
        formBlock.setOrientation(LinearLayout.VERTICAL);
        formBlock.setPadding(largeGap, largeGap, largeGap, largeGap);
        scrollContent.addView(formBlock);

        LinearLayout lineBlock = new LinearLayout(context);
        lineBlock.setLayoutParams(ViewFactory.matchWrapParams());
        lineBlock.setOrientation(LinearLayout.VERTICAL);
        lineBlock.setPadding(largeGap, 0, largeGap, 0);
        // The blocks are added to the scroll content before they are filled, so they appear in
        // order: section title, form, then Line block. The buttons go into the outer group, not
        // into the ScrollView.
        scrollContent.addView(lineBlock);

        // B. contact input form block
        setupFrm(formBlock);

        // C. Line Codelink block
        setupLineCodeLinkViewBlock(lineBlock);

        // D. saveRow button block
        setupSav(view);
    }

    /**
     * Returns an unpadded row holding one label with a right margin of smallGap; the caller sets
     * its layout params.
     */
    public LinearLayout createLabelRow(String label)
    {
        LinearLayout row = createRowLayout();
        row.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        labelLp.setMargins(0, 0, smallGap, 0);
        TextView cttView = ViewFactory.createTextView(context);
        cttView.setLayoutParams(labelLp);
        cttView.setText(label);
        ViewFactory.setBackgroundByIndex(cttView, 1);
        row.addView(cttView);
        return row;
    }

    /**
     * Like createLabelRow(), but with 13 sp grey text for explanatory hints.
     */
    public LinearLayout createHintRow(String label)
    {
        LinearLayout row = createRowLayout();
        row.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams labelLp = ViewFactory.wrapParams();
        labelLp.setMargins(0, 0, smallGap, 0);
        TextView hintView = ViewFactory.createTextView(context);
        hintView.setLayoutParams(labelLp);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.f);
        hintView.setText(label);
        hintView.setTextColor(Color.parseColor("#606166"));
        ViewFactory.setBackgroundByIndex(hintView, 1);
        row.addView(hintView);
        return row;
    }

    /**
     * Shared row builder: vertically centred, with layout transitions enabled so later changes
     * inside the row animate.
     */
    public LinearLayout createRowLayout()
    {
        LinearLayout row = ViewFactory.createRowLayout(context);
        ViewFactory.setBackgroundByIndex(row, 0);
        ViewFactory.enableLayoutTransition(row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Adds a divider before each row except the first in its group, so rows stay separated.
     */
    public final void addDivider(ViewGroup group)
    {
        group.addView(ViewFactory.createDvider2(context));
    }
}
