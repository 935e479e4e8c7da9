package com.zennotia.mobile.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andreabaccega.widget.FormEditText;
import com.zennotia.mobile.util.DateDiffUtil;

import kit.Logger;
import kit.LoggerFactory;
import textutil.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * ScrollView holding one listing form. Any widget field may be null when the current layout omits
 * it, and each section of submitForm checks for that.
 */
public class PropertyFormView extends ScrollView {
    public static final Logger LOG = LoggerFactory.getLogger(PropertyFormView.class);
    public Spinner areaSpinner;
    public FormEditText balconyEdit;
    public Spinner manageSpinner;
    public Spinner roadSpinner;
    public FormEditText baseField;
    public FormEditText manageDescEdit;
    public Spinner sectionSpinner;
    public FormEditText addressEditText;
    public FormEditText cityNameField;
    public Spinner districtSpinner;
    public FormEditText completionYearEdit;
    public FormEditText districtNameField;
    public Spinner categorySpinner;
    public FormEditText completionMonthEdit;
    public FormEditText includeNoteField;
    public FormEditText areaInput;
    public List<CheckBox> checkBoxes;
    public FormEditText entrustYearEdit;
    public FormEditText depositAmountInput;
    public FormEditText basementSizeField;
    public Spinner depositMonthSpinner;
    public FormEditText basicSizeField;
    public FormEditText addressInput;
    public Spinner partitionSpinner;
    public FormEditText alleyEdit;
    public SwitchCompat shortRentSwitch;
    public FormEditText addrNumEdit;
    public Spinner ageTypeSpinner;
    public RadioGroup ownershipGroup;
    public FormEditText addressEdit;
    public RadioGroup landReadjustGroup;
    public CheckBox auctionLandCheckBox;
    public FormEditText landLotEdit;
    public LinearLayout garageLayout;
    public RadioGroup landOwnershipGroup;
    public CheckBox exclusiveCheck;
    public FormEditText floorInput;
    public LinearLayout frontageLayout;
    public RadioGroup separableGroup;
    public ZonePicker sectionNameAdapter;
    public FormEditText depthEdit;
    public LinearLayout basicInfoLayout;
    public Spinner rentDaySpinner;
    public LimitedCheckAdapter adapter;
    public FormEditText bathInput;
    public LinearLayout parkingPriceContainer;
    public FormEditText rentMonthsInput;
    public RecyclerView facilityRecyclerView;
    public FormEditText ageInput;
    public FormEditText immigrateDateEdit;
    public FormEditText roofFloorsInput;
    public LinearLayout findateRow;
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
    public FormEditText garageSizeEdit;
    public Spinner identitySpinner;
    public FormEditText garageSize2Edit;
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
    public FormEditText managementInput;
    public CheckBox hasParkingBox;
    public CheckBox hasBalconyBox;
    public CheckBox hasTerraceBox;
    public CheckBox ageCheck;
    public AddressListener listener;
    public CheckBox hasElevatorBox;
    public Map<String, Object> attributes;
    public CheckBox buildingRatioBox;
    public CheckBox areaRatioCheck;
    public PropertyListing listing;
    public SwitchCompat communitySwitch;
    public CheckBox balconyCheck;
    public Spinner typeSpinner;
    public CheckBox hasShedBox;
    public Spinner floorSpinner;
    public Spinner bathroomSpinner;
    public FormEditText floorSizeField;
    public Spinner balconySpinner;
    public FormEditText extraPriceInput;
    public FormEditText houseNameInput;
    public Spinner directionSpinner;
    public FormEditText contactField;
    public FormEditText useCodeOtherInput;
    public Spinner chamberSpinner;
    public FormEditText faxField;
    public Spinner categorySpinner2;
    public FormEditText bedroomInput;
    public FormEditText emailField;
    public Spinner buildingSpinner;
    public FormEditText areaInput2;
    public FormEditText depositField;
    public Spinner ageSpinner;
    public FormEditText areaField;
    public FormEditText chamberEdit;
    public boolean addressEnabled;
    /**
     * The placeholder section whose name means "no land section chosen".
     */
    public final LandSection defaultSection;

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
                // The "other" use code is replaced by the text typed in useCodeOtherInput.
                if (catId.intern() == "other") {
                    if (useCodeOtherInput.testValidity()) {
                        catId = useCodeOtherInput.getText().toString().trim();
                    } else {
                        useCodeOtherInput.requestFocus();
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
                List<String> selectedCodes = adapter.getSelectedCodes();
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
                String zoneType = sectionNameAdapter.getUrbanType();

                // Three zone types are recognised. "empty_urban" skips all checks but is still
                // sent as urban_land_type.
                boolean isEmpty = "empty_urban".equals(zoneType);
                boolean isUrban = "urban".equals(zoneType);
                boolean isNonUrban = "non_urban".equals(zoneType);

                if (!isEmpty) {
                    zones = sectionNameAdapter.getSelectedZones();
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
                        categories = sectionNameAdapter.getSelectedCategories();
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

            if (houseNameInput != null) {
                if (houseNameInput.testValidity()) {
                    params.put("hname", houseNameInput.getText().toString());
                } else {
                    houseNameInput.requestFocus();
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
                    String lane = basicSizeField.getText().toString();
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
                AreaRepository.Option choice = (AreaRepository.SearchOption) sectionSpinner.getSelectedItem();
                AreaRepository.Option subChoice = (AreaRepository.ChoiceOption) districtSpinner.getSelectedItem();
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
            if (managementInput != null && hasShedBox != null) {
                // When hasShedBox is checked, the width is not validated and is sent as "0".
                boolean hasShed = hasShedBox.isChecked();
                if (!hasShed && !managementInput.testValidity()) {
                    managementInput.requestFocus();
                    return;
                }

                if (!hasShed) {
                    propertyMap.put("land_road_width", managementInput.getText().toString());
                } else {
                    propertyMap.put("land_road_width", "0");
                }
            }

            if (floorInput != null) {
                propertyMap.put("land_frontage", floorInput.getText().toString());
            }

            if (depthEdit != null) {
                propertyMap.put("land_depth", depthEdit.getText().toString());
            }
            // 使用現狀
            if (bathInput != null && balconyCheck != null) {
                // A checked balconyCheck sends "空地" instead of the typed status.
                boolean isNone = balconyCheck.isChecked();
                if (!isNone && !bathInput.testValidity()) {
                    requestChildFocus(bathInput, bathInput);
                    bathInput.requestFocus();
                    return;
                }

                if (!isNone) {
                    propertyMap.put("land_current_status", bathInput.getText().toString());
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
                    if (!roofFloorsInput.testValidity()) {
                        roofFloorsInput.requestFocus();
                        return;
                    }
                    // Floor 0 is rejected when several floors are offered.
                    if (!floors.matches("\\+\\d+") && Integer.parseInt(floors) == 0) {
                        ageInput.setError("整棟不適用於多層出售");
                        ageInput.requestFocus();
                        return;
                    }
                    String floors_max = roofFloorsInput.getText().toString();
                    if (floors_max.matches("\\+\\d+") && !floors_max.matches("\\+[123]$")) {
                        roofFloorsInput.setError("頂樓加蓋最多3層");
                        roofFloorsInput.requestFocus();
                        return;
                    }
                    if (floors_max.matches("\\-\\d{2,}$")) {
                        roofFloorsInput.setError("地下最多9層");
                        roofFloorsInput.requestFocus();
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
                        if (areaField.testValidity()) {
                            bathrooms = areaField.getText().toString();
                            if (Integer.parseInt(bathrooms) <= 10) {
                                areaField.setError(String.format("請輸入10以上"));
                                areaField.requestFocus();
                                return;
                            }
                        } else {
                            areaField.requestFocus();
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

            if (addressEditText != null
                    && (findateRow.getVisibility() == View.VISIBLE || addressEnabled)) {

                // findateType 1 means a completion date is entered, and 0 means an age in years is
                // entered.
                params.put("findateType", addressEnabled ? 1 : 0);
                if (addressEnabled) {
                    String buildDate;
                    try {
                        buildDate = joinTextValues(completionYearEdit, completionMonthEdit, areaInput, "<=");
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // For sale listings even the "-1" case is an error. For rentals "-1"
                        // leaves buildDate empty and the age is computed from that.
                        if (!message.equals("-1") || listing.isSale()) {
                            List<FormEditText> errors = new ArrayList<>();
                            for (FormEditText et : new FormEditText[]{completionYearEdit, completionMonthEdit, areaInput}) {
                                if (!et.testValidity()) {
                                    errors.add(et);
                                }
                            }
                            if (errors.isEmpty()) {
                                areaInput.requestFocus();
                                showToastNear(areaInput, "建築完工日期填寫錯誤，請重新填寫");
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
                        areaInput.setError("屋齡不可超過110年");
                        areaInput.requestFocus();
                        return;
                    } else if (isAgeTypeNew && numBuildDate > 3) {
                        areaInput.setError("新屋屋齡不能超過三年");
                        areaInput.requestFocus();
                        return;
                    }
                } else {
                    if (ageCheck != null && ageCheck.isChecked()) {
                        params.put("findateUnknow", "1");
                    } else {
                        // An empty age is only rejected for sales. A rental with no age goes on
                        // without findate.
                        if (StringUtils.isEmpty(addressEditText.getText())) {
                            if (listing.isSale()) {
                                addressEditText.requestFocus();
                                showToastNear(addressEditText, "請輸入屋齡");
                                return;
                            }
                        } else if (addressEditText.testValidity()) {
                            double findate = 0;
                            // Text that cannot be parsed leaves findate at 0, which routes to the
                            // months spinner below.
                            try {
                                findate = Double.parseDouble(addressEditText.getText().toString());
                            } catch (Exception e) {
                                LOG.error(e.getMessage());
                            }
                            // An age of 0 years means the house is under a year old. The number of
                            // months then has to be chosen, and findate is still sent as 0.
                            if (findate == 0) {
                                String id = ((AreaRepository.MonthOption) ageTypeSpinner.getSelectedItem()).getId();
                                if (StringUtils.isEmpty(id)) {
                                    showToastNear(ageTypeSpinner, "請選擇屋齡");
                                    return;
                                } else {
                                    params.put("findate_months", Integer.valueOf(id));
                                }
                            } else {
                                if (findate > 110) {
                                    addressEditText.setError("屋齡不可超過110年");
                                    addressEditText.requestFocus();
                                    return;
                                } else if (isAgeTypeNew && findate > 3) {
                                    addressEditText.setError("新屋屋齡不能超過三年");
                                    addressEditText.requestFocus();
                                    return;
                                }
                            }
                            params.put("findate", findate);
                        } else {
                            addressEditText.requestFocus();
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
            if (hasTerraceBox != null) {
                params.put("is_sharesize_including_parkings", hasTerraceBox.isChecked() ? "Y" : "N");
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
            if (garageSizeEdit != null && (listing.isSale() && listing.isParkingUsecode()
                            || garageSizeEdit.length() > 0)
                    && (garageLayout != null && garageLayout.getVisibility() == View.VISIBLE)) {
                etRegGarageSize = garageSizeEdit;
            } else if (garageSize2Edit != null && (listing.isSale() && listing.isParkingUsecode()
                    || garageSize2Edit.length() > 0)
                    && (frontageLayout != null && frontageLayout.getVisibility() == View.VISIBLE)) {
                etRegGarageSize = garageSize2Edit;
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
            if (balconyField != null && ((listing.isSale() && listing.isUsecodeFive())
                            || balconyField.length() > 0
                )) {
                if (balconyField.testValidity()) {
                    double basesize = Double.valueOf(balconyField.getText().toString());
                    if (basesize >= 1000000) {
                        balconyField.setError("坪數不可超過1000000坪");
                        balconyField.requestFocus();
                        return;
                    }
                    params.put("basesize", basesize);
                } else {
                    balconyField.requestFocus();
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
            // is checked against the total price below. When basicInfoLayout is null, the result
            // is just the visibility of parkingPriceContainer.
            if (basicInfoLayout == null) {
                Boolean visible = parkingPriceContainer == null ?
                        null :
                        parkingPriceContainer.getVisibility() == View.VISIBLE;
                equipmentHidden = visible;
            } else {
                equipmentHidden = basicInfoLayout.getVisibility() == View.VISIBLE
                        || (parkingPriceContainer != null && parkingPriceContainer.getVisibility() == View.VISIBLE);
            }

            // Uses extraPriceInput when it has text and basicInfoLayout is visible. Otherwise it
            // uses contactField when it has text and parkingPriceContainer is visible. If neither
            // holds, no parking price is sent.
            FormEditText rental1EditText1 = extraPriceInput != null && extraPriceInput.length() > 0 && basicInfoLayout != null
                    && basicInfoLayout.getVisibility() == View.VISIBLE ? extraPriceInput
                    :
                    ((contactField != null && contactField.length() > 0 && parkingPriceContainer != null
                            && parkingPriceContainer.getVisibility() == View.VISIBLE ? contactField : null)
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
            if (depositField != null && depositField.getVisibility() == View.VISIBLE) {
                if (depositField.testValidity()) {
                    double single_price = Double.valueOf(depositField.getText().toString());
                    // Rounds to two decimals, half up, before comparing with the total price. For
                    // example, 33.336 becomes 33.34. The BigDecimal is built from the exact binary
                    // value of the double, so an input that sits just under a half in binary
                    // rounds down.
                    BigDecimal b = new BigDecimal(single_price);
                    single_price = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
                    Double rental = (Double) params.get("listprice");
                    if (rental != null && single_price > rental) {
                        depositField.setError("單價不得大於總價");
                        depositField.requestFocus();
                        return;
                    }

                    params.put("single_price", single_price);
                } else {
                    depositField.requestFocus();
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
                    String securityfee = faxField.getText().toString();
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
                        if (rentMonthsInput.testValidity()) {
                            day = rentMonthsInput.getText().toString().trim();
                        } else {
                            rentMonthsInput.requestFocus();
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

    /**
     * A land section name with optional coordinates, which stay null until set.
     */
    public static class LandSection {

        private String lat;
        private String lng;
        private String section_name;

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
         * Returns the name so an adapter can show it directly as the spinner text.
         */
        @Override
        public String toString() {
            return getSection_name();
        }
    }
}
