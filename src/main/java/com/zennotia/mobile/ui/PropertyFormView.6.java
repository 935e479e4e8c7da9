package com.zennotia.mobile.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import m4.i_2;
import m4.m_2;
import m4.u_2;
import m4.v_2;
import java.util.List;
import java.util.Map;

public class PropertyFormView extends ScrollView {
    public static final kk.c_2 LOG = kk.e_2.k(PropertyFormView.class);

    /**
     * A land section name with coordinates kept as strings. lat and lng stay null until set.
     */
    public static class LandSection {

        private String section_name;
        private String lat;
        private String lng;

        public LandSection(String section_name) {
            this.section_name = section_name;
        }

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

        /**
         * ArrayAdapter shows items by toString, so spinners list a LandSection by its name.
         */
        @Override
        public String toString() {
            // this function is for get the LandSection's section_name
            return getSection_name();
        }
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

    public AddressListener listener;

    public Context context;

    public HouseEditModel listing;

    public androidx.appcompat.app.a_2 dialog;

    public final String            keyA;
    public final String            keyC;
    public final String            keyD;
    public final String            keyE;
    public final String            keyF;
    public final String            keyG;

    public final boolean editable;
    public boolean addressEnabled;
    public boolean areaTouched;

    public int spacing;
    public int marginPx;
    public int minWidthPx;

    public ViewGroup contentGroup;

    public LinearLayout baseSizeLayout;
    public LinearLayout findateRow;
    public View ageDetailRow;
    public LinearLayout dateDetailRow;

    public Spinner roadSpinner;
    public Spinner areaSpinner;
    public Spinner citySpinner;
    public Spinner categorySpinner;
    public Spinner partitionSpinner;
    public Spinner typeSpinner;
    public Spinner buildingSpinner;
    public Spinner sectionSpinner;

    public FormEditText addrNumEdit;
    public FormEditText laneEdit;
    public FormEditText baseField;
    public FormEditText basementSizeField;
    public FormEditText areaInput;
    public FormEditText floorInput;
    public FormEditText alleyEdit;
    public FormEditText chamberEdit;
    public FormEditText addressEdit;
    public FormEditText addressInput;
    public FormEditText baseSizeField;
    public FormEditText communityInput;
    public FormEditText depthText;

    public SwitchCompat alleySwitch;
    public SwitchCompat openPatternSwitch;
    public SwitchCompat shortRentSwitch;
    public SwitchCompat communitySwitch;


    public List<String> commNames;
    public List<String> districtNames;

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
        v.setVisibility(isValidCombination() ? View.VISIBLE : View.GONE);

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
        String[] p = xj.c_2.b(parcel) ? new String[2] : AreaRepository.searchNames(parcel);
        String cityTit = p[0];
        String areaTit = p[1];

        final String street  = listing.getRoad();
        String formattedAddr  = listing.getFullAddress();

        String alley         = listing.getLane();
        String alleyNum      = listing.getAlley();
        String houseNumber   = listing.getAddrNum();

        boolean addr_enabled = listing.isEditAddrAllowed();
        AreaRepository.CityItem[] cts = AreaRepository.getSearchOptions().toArray(new AreaRepository.CityItem[0]);
        AreaRepository.AreaItem[] areas = AreaRepository.getChoicesFor(null).toArray(new AreaRepository.AreaItem[0]);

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
                        AreaRepository.OptionItem item = (AreaRepository.AreaItem) parent.getItemAtPosition(pos);
                        LOG.t(String.format("area: %s, %s", item.getId(), item.getTit()));

                        // Interning makes this reference comparison behave like equals(). An id of
                        // "-1" is the placeholder entry, so it neither clears roads nor notifies
                        // the listener.
                        boolean valid = item.getId().intern() != "-1" ? true : false;
                        if (!valid)
                            return;
                        if (listing.isUsecodeFive()) {
                            LOG.t("there is no road choosing when land.");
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
                            LOG.t("clear data");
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
                        AreaRepository.OptionItem item = (AreaRepository.CityItem) parent.getItemAtPosition(pos);
                        LOG.t(String.format("city: %s, %s", item.getId(), item.getTit()));
                        String code = item.getId();
                        if (code.equals("-1"))
                            return;

                        AreaRepository.AreaItem[] arr = AreaRepository.getChoicesFor(code).toArray(new AreaRepository.AreaItem[0]);
                        ArrayAdapter<AreaRepository.AreaItem> b = createAdapter(arr);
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
                    new v_2[] {
                            // check required
                            new i_2("輸入不能為空"),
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
            if (!xj.c_2.b(street)) {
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
        i_2 inputNotEmpty = new i_2("輸入不能為空");
        // The number must be non-empty, must not be exactly "0", and must match the house-number
        // pattern. For example "12" and "12-3" fit the last pattern.
        u_2 numberRegex = new u_2(null, "^0$");
        v_2[] validators = new v_2[] {
                inputNotEmpty,
                new m_2("地址的「號」必須大於0", numberRegex),
                new u_2("請輸入門號", "^(?:(?!0)\\d+)-(?:(?!0)\\d+)|(?:(?!0)\\d+)$"),
        };
        addrNumEdit = createFormEditText(houseNumber,
                null,
                filters,
                new v_2[] { new m4.c_2(validators) },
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

        final AreaRepository.CategoryOption[] ct = AreaRepository.getAgeTypes().toArray(new AreaRepository.CategoryOption[0]);
        lp = ViewFactory.wrapParams();
        buildingSpinner = createSpinner(AreaRepository.getAgeTypes().toArray(new AreaRepository.CategoryOption[0]), lp, new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
                AreaRepository.OptionItem item = (AreaRepository.CategoryOption) parent.getItemAtPosition(pos);
                LOG.t(String.format("agetype: %s", item.getId()));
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
                new qf.m_2.f_2(3),
        };
        v_2[] validators = new v_2[] {
                // check required
                new i_2("輸入不能為空"),
                // check regex
                new u_2("請輸入坪數", "^\\d+(?:\\.\\d+)?$"),
        };
        baseSizeField = createFormEditText(txt,
                hint,
                filters,
                new v_2[] { new m4.c_2(validators) },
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
        boolean valid = (flag != null) && (flag == 0) && !xj.c_2.b(comm);
        FormEditText editText = ViewFactory.createEditText(context);

        SwitchCompat switchCompat = new SwitchCompat(context);
        // The switch starts off only when unverified and the name fails the check. In every other
        // case the name is shown and the switch starts on.
        if ((!valid) && xj.c_2.b(comm)) {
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
                    LOG.t("show dialog");
                    // Names already fetched for this area are shown directly. Otherwise the
                    // listener is asked to load them, keyed by area id and the selected road.
                    if (commNames == null) {
                        AreaRepository.OptionItem areaItem = (AreaRepository.AreaItem) areaSpinner.getSelectedItem();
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
                AreaRepository.AreaItem areaItem = (AreaRepository.AreaItem) areaSpinner.getSelectedItem();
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
        editText.setVisibility(valid || !xj.c_2.b(comm) ? View.VISIBLE : View.INVISIBLE);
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
                AreaRepository.OptionItem areaItem = (AreaRepository.AreaItem) areaSpinner.getSelectedItem();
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
        LOG.t("setup content");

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
}
