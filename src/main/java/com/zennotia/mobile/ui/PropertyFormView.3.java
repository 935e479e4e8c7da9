package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.andreabaccega.widget.FormEditText;
import app.browser.ViewUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kit.Logger;
import kit.LoggerFactory;
import lombok.SneakyThrows;
import text.StringUtils;

public class PropertyFormView extends ScrollView {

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
         * ArrayAdapter displays each item through toString, so the spinner lists the section name.
         */
        @Override
        public String toString() {
            return getSection_name();
        }
    }

    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);
    public final boolean editable;
    public String houseId;
    public String objind;
    public Context context;
    public PropertyListing listing;
    public boolean addressEnabled;

    public List<String> cityNames;
    public List<String> districtNames;
    public List<String> commNames;
    public List<LandSection> sectionItems;


    public Spinner typeSpinner;
    public Spinner directionSpinner;
    public Spinner roadSpinner;
    public FormEditText buildingRatioInput;
    public Spinner ageSpinner;
    public Spinner ageTypeSpinner;
    public Spinner categorySpinner;


    public Spinner sectionSpinner;
    public Spinner floorSpinner;
    public FormEditText areaInput;
    public FormEditText entrustYearEdit;
    public FormEditText communityInput;
    public FormEditText addressInput;
    public FormEditText managementInput;
    public FormEditText contactField;
    public FormEditText bathInput;
    public FormEditText floorInput;
    public FormEditText garageSizeEdit;
    public FormEditText garageSize2Edit;
    public FormEditText extraPriceInput;
    public FormEditText basicSizeField;

    public FormEditText areaField;
    public FormEditText balconyField;
    public FormEditText ageField;
    public FormEditText basementField;
    public FormEditText basementSizeField;

    public Spinner districtSpinner;
    public FormEditText landLotEdit;
    public FormEditText addrNumEdit;
    public FormEditText auxiliaryInput;
    public FormEditText secondaryInput;

    public FormEditText alleyEdit;
    public FormEditText floorSizeField;
    public FormEditText addressEdit;
    public FormEditText depthEdit;
    public FormEditText supplementInput;
    public androidx.appcompat.app.a_2 dialog;
    public androidx.appcompat.app.a_2 dialog2;
    public TextView dialogMessageText;

    public CheckBox hasParkingBox;
    public CheckBox hasBalconyBox;
    public CheckBox hasTerraceBox;
    public CheckBox garageExtraCheck;

    public LinearLayout garageLayout;
    public LinearLayout basicInfoLayout;
    public LinearLayout parkingPriceContainer;
    public LinearLayout dateDetailRow;
    public LinearLayout ageRow;

    public TextView ageLabel;

    public Map<String, Object> attributes;

    public SwitchCompat communitySwitch;
    public SwitchCompat alleySwitch;

    public final List<Toast> pendingToasts;

    public ViewGroup contentGroup;
    public androidx.appcompat.app.a_2 confirmDialog;
    public LinearLayout frontageLayout;

    public ListingFormListener listener;

    public List<String> loadOptions() {
        // 依 objind 與 usecode 取出對應的選單項目
        Integer uc = listing.getUsecode();
        String obj = getObjind();
        LOG.debug(String.format("objind: %s, usecode: %s", obj, uc));
        // A null usecode is passed to the lookup as the text "null", because String.valueOf on an
        // Integer object does that.
        List<String> opt = CodeTableRegistry.getOptionLabels(obj, String.valueOf(uc));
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
        row.addView(ViewFactory.createDivider(context));
    }

    public void setSectionItems(List<LandSection> items, String selectSection) {
        if (categorySpinner != null) {
            // sectionItems is replaced only while categorySpinner exists.
            sectionItems = ensureDefaultSection(items);
            Integer finalSectionIndex = null;
            if (selectSection != null) {
                finalSectionIndex = indexOfSection(selectSection);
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
        // Does nothing while ageTypeSpinner is null, and districtNames keeps its old value in that
        // case.
        if (ageTypeSpinner != null) {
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
            ageTypeSpinner.setAdapter(adapter);

            if (selectSection != null && finalSectionIndex != null) {
                ageTypeSpinner.setSelection(finalSectionIndex);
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
            labelView = createMarkedSectionLayout(label);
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
        final View basicInfo = this.basicInfoLayout;
        if (basicInfo == null) {
            return;
        }
        final View parking = this.parkingPriceContainer;
        if (parking != null) {
            final FormEditText edit = this.extraPriceInput;
            final FormEditText contact = this.contactField;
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
                        // and the price typed in extraPriceInput is carried into contactField.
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
            final String usecode2 = this.listing.getUsecode2();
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
            final View visibilitySource = this.frontageLayout;
            if (visibilitySource == null) {
                return;
            }
            final View layout = this.garageLayout;
            if (layout == null) {
                return;
            }
            final FormEditText edit = this.garageSizeEdit;
            final FormEditText contact = this.garageSize2Edit;
            final CheckBox parking = this.hasTerraceBox;
            final CheckBox parking2 = this.garageExtraCheck;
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
                        if (needsZoneInput()) {
                            layout.setVisibility(VISIBLE);
                            edit.setText(contact.getText());
                            parking.setChecked(parking2.isChecked());
                        }
                    }
                }
            });

            // Mirrors one way only: ticking garageExtraCheck updates hasTerraceBox, not the
            // reverse.
            parking2.setOnCheckedChangeListener((button, b) -> {
                parking.setChecked(b);
            });
            // Visibility is set last, after the listener is attached, so the resulting layout pass
            // runs the listener.
            visibilitySource.setVisibility(hasElevatorOrParking() ? VISIBLE : GONE);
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
                containerOf(PropertyFormView.this).addView(spacer);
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
        extraPriceInput.setText(contactField.getText());
        garageSizeEdit.setText(garageSize2Edit.getText());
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
                addDivider(PropertyFormView.this, col);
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
                    if (listing.isSaleFive()) {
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
                if (!listing.isSaleFive()) {
                    return;
                }
                setupListprice(col);
            }
        };

        final Runnable listingSellParkingPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isSaleFive()) {
                    return;
                }
                setupParkingsPriceUnderListPice(col);
            }
        };

        final Runnable listingParkingPrice = new Runnable() {
            @Override
            public void run() {
                if (!listing.isSaleFive()) {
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
                applyEntrustDueDate(PropertyFormView.this, col);
            }
        };

        final Runnable setSLFCType = new Runnable() {
            @Override
            public void run() {
                applySLFCType(PropertyFormView.this, col);
            }
        };

        final Runnable setSLTypecode = new Runnable() {
            @Override
            public void run() {
                applySLTypecode(PropertyFormView.this, col);
            }
        };

        final Runnable setSLUrban = new Runnable() {
            @Override
            public void run() {
                applySLUrban(PropertyFormView.this, col);
            }
        };

        final Runnable setIsExclusiveContract = new Runnable() {
            @Override
            public void run() {
                applyIsExclusiveContract(PropertyFormView.this, col);
            }
        };

        final Runnable setLandAddr = new Runnable() {
            @Override
            public void run() {
                applyLandAddr(PropertyFormView.this, col);
            }
        };

        final Runnable setLandLotnum = new Runnable() {
            @Override
            public void run() {
                applyLandLotNum(PropertyFormView.this, col);
            }
        };

        final Runnable setLandCoverageRatioTag = new Runnable() {
            @Override
            public void run() {
                applyLandCoverageRatioTag(PropertyFormView.this, col);
            }
        };

        final Runnable setLandAreaRatioTag = new Runnable() {
            @Override
            public void run() {
                applyLandAreaRatioTag(PropertyFormView.this, col);
            }
        };

        final Runnable setReAdjustedTag = new Runnable() {
            @Override
            public void run() {
                applyReAdjustedTag(PropertyFormView.this, col);
            }
        };

        final Runnable setLandOwnership = new Runnable() {
            @Override
            public void run() {
                applyLandOwnerShip(PropertyFormView.this, col);
            }
        };

        final Runnable setLandRoadWidth = new Runnable() {
            @Override
            public void run() {
                PropertyFormView.applyLandRoadWidth(PropertyFormView.this, col);
            }
        };

        final Runnable setLandFrontage = new Runnable() {
            @Override
            public void run() {
                PropertyFormView.applyLandFrontage(PropertyFormView.this, col);
            }
        };

        final Runnable setLandDepth = new Runnable() {
            @Override
            public void run() {
                PropertyFormView.applyLandDepth(PropertyFormView.this, col);
            }
        };

        final Runnable setLandCurrentStatusTag = new Runnable() {
            @Override
            public void run() {
                PropertyFormView.applyLandCurrentStatusTag(PropertyFormView.this, col);
            }
        };

        final Runnable setBasicInfraSectionTag = new Runnable() {
            @Override
            public void run() {
                PropertyFormView.runBasicInfraSectionTag(PropertyFormView.this, col);
            }
        };

        final Runnable setLandIsLandSeparateTag = new Runnable() {
            @Override
            public void run() {
                runLandIsLandSeparateTag(PropertyFormView.this, col);
            }
        };

        final Runnable setMemoList = new Runnable() {
            @Override
            public void run() {
                runSellPostMemoList(PropertyFormView.this, col);
            }
        };


        final boolean landListing = listing.isLandListing();
        final Runnable[] steps;
        // Sale listings are split over pages 1 to 4. Every other listing builds a single page and
        // ignores page.
        if (listing.isSaleFive()) {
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
                            !listing.isParkingUsecode() && !listing.isFloorlessUsecode() ? divider : null,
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
                    // The land-separate tag appears only for land listings. setupParking already
                    // adds the registered garage size for non-parking usecodes, ahead of
                    // setupEgemry.
                    steps = new Runnable[] {
                            listingSellPrice,
                            listingSellParkingPrice,
                            listingParkingPrice,
                            landListing ? setLandIsLandSeparateTag : null,
                            setupParking,
                            listing.isParkingUsecode() ? null : setupEgemry,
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
}
