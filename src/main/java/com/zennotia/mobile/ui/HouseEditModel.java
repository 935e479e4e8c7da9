/*
 * Holds one property listing, for sale or for rent, while it is edited and shown. The constructor
 * takes the listing's key-value map, and loadFromMap turns its entries into typed public fields.
 * The many get...Text, get...Map and is... methods then build display text from those fields,
 * using AreaRepository option lists. The static buildEditMap reshapes a raw listing map into the
 * key layout that loadFromMap reads. toSubmitMap and toExtendedMap go the other way: each starts
 * from a copy of the same data map and lays field values over it, so data is shared state that
 * setCustomTags also writes to. Land fields come from a nested property map, or from flat keys
 * when landMode is on and the map carries landCity.
 */
package com.zennotia.mobile.ui;

import android.content.Context;

import com.zennotia.mobile.manager.SrchMgr;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is public and mutable. loadFromMap overwrites each field it reads without a
 * containsKey guard, so a value set by hand is lost if loadFromMap or withLandMode runs
 * afterwards.
 */
@SuppressWarnings(value = { "unchecked", "rawtypes" })
public class HouseEditModel {
    public static final Logger LOG = LoggerFactory.getLogger(HouseEditModel.class);
    // Zone names that can also appear in a doubled "name-name" form. normalizeZones folds that
    // form back to the plain name and toSuffixedZones does the reverse, for these two entries
    // only.
    public static final List<String> ZONE_NAMES = Arrays.asList(
            "住宅區", "商業區");

    // The listing map given to the constructor is kept as it is, not copied. loadFromMap reads it,
    // setCustomTags writes into it, and toSubmitMap and toExtendedMap start from a copy of it.
    // Keys that no field reads therefore reach those outputs unless something removes them.
    public Map<String, Object> data;
    public Context context;
    // Together with a landCity key in data, chooses whether land fields are read from flat
    // top-level keys or from the nested property map; see loadLandFields.
    public boolean landMode;

    // Most of these are read from data with a plain String cast, so a number stored under such a
    // key throws ClassCastException in loadFromMap. usecodeTitle and typecodeTitle are filled by
    // loadTitles instead.
    public String status, hid, objind, hname, typecode, usecodeTitle, typecodeTitle,
            agetype, direction, zipcode, city, area,
            road, lane, alley, addrNum, addr1, buildDate, landDepth;

    // When scaWid, scaHei or comQua is missing or zero, loadFromMap falls back to 640, 480 or 80.
    // A null editAddr counts as editable in isEditAddrAllowed.
    public Integer editAddr, usecode, surfloors, propertyOpenPattern,
            scaWid, scaHei, comQua;

    public String community;

    // getPriceDisplay rounds listprice to a whole number. getPriceText treats singlePrice null and
    // singlePrice 0 as different cases.
    public Double listprice, singlePrice;

    // The land location fields here are filled either from the property map or from flat keys.
    // isHideLandLotNumber and isExclusiveContract count as set only when they equal "1".
    public String entrustDueDate, landSection, contactName, contactTel1,
            contactTel2, contactEmail,
            landSectionLng, landSectionLat, landLotNumber, isHideLandLotNumber, isExclusiveContract;

    // Read from property.usecode, not from the top-level usecode. toSubmitMap sends it back as
    // property_usecode, and getUsecodeText maps it to a title.
    public String usecodeProperty;
    public List<String> landTypecodes; // 地型
    public String isFcType; // 是否為法拍屋
    public String urbanLandType; // 都市土地 - 地型
    // In flat land mode this can hold urbanLandZones and urbanLandZonesComplex combined.
    // toSubmitMap passes it through normalizeZones before sending.
    public List<String> urbanLandZones; // 都市土地 - 使用分區
    public List<String> nonUrbanLandZones; // 非都市土地 - 使用區分
    public List<String> nonUrbanLandCategories; // 非都市土地 - 種類
    public String coverageRatio; // 建蔽率
    // Tri-state. null means the source had no flag, and toSubmitMap then leaves is_coverageRatio
    // out instead of sending "0".
    public Boolean isBuildingCoverageRatioRefer; // 是/否參考建蔽率
    // Flat land loading sets this to true when the reference flag key is present and the ratio is
    // blank or "0". Flat loading never sets it to false.
    public Boolean isEmptyCoverageRatio;
    public String areaRatio; // 容積率
    public Boolean isFloorAreaRatio; // 是/否參考容積率
    public Boolean isEmptyAreaRatio;
    public String isLandReadjusted; // 重劃區
    public String landOwnership; // 持分
    public String landRoadWidth; // 建築路寬度
    // Paired with landRoadWidth. A road width of "0" sets this to true and blanks the width, and
    // toSubmitMap turns a blank width back into "0".
    public Boolean noRoadAccess;
    public String landFrontage; // 土地臨路寬度
    public String landCurrentStatus; // 現況
    // Set together with clearing landCurrentStatus. toSubmitMap sends an empty status back as 空地.
    public Boolean isEmptyLand;
    public String isLandSeparable; // 是否可分割
    public String isLandLot;
    public List<String> basicInfra; // 基礎設施
    public List<String> landSuitableUses; // 土地適用用途
    public Integer industryType;

    // identity is a bit mask of rental identity option ids, decoded by getIdentityIds and
    // getIdentityText. findateType falls back to 0 when the source value cannot be parsed.
    public Integer findateType, identity, bedrooms, livingrooms;
    // A findate of 0 makes getDetailInfoMap show findateMonths instead of years. bathrooms is a
    // Double, so a value such as 1.5 is kept.
    public Double findate, bathrooms;
    public Integer findateMonths, balcony, kitchen, chamber;
    public String findateUnknow;
    public Double totalsize, sharesize, basesize, subsize, othersize, mainsize,
            regGaragesize;

    // The matching is... methods compare these flags against "Y"; any other value, or null, reads
    // as false.
    public String isSizeIncludingParkings, isSharesizeIncludingParkings, isPriceIncludingParkings;
    // Floor text is "0", "-N", "+N" or a plain number, and getFloorsText decodes it.
    public String floors;
    public String floorsMax;

    // parkings is a parking-name option id, read by getParkingTypeText. parkingsKind is a
    // parking-kind option id, read by getParkingKindText.
    public Integer parkings, parkingsKind;
    public Double parkingsPrice;

    // manage is a management option id. Option 1 makes both getManageType and getManageFeeText
    // show "-".
    public Integer manage, isCommunityVerified;
    public String securityFee, manageDesc;

    public String remark, remarkWithHtml;
    public String otherRemark, otherRemarkWithHtml, rentalIncludeEtc, propertyRight;

    // loadFromMap casts rental and deposit directly, so data must hold them as Long. rentalInclude
    // is a bit mask of rent-include option ids.
    public Long rental, deposit;
    public Integer rentalInclude, depositM, storeRentDayO;
    public String shortRent, storeRentDay, immigrateDate;
    public Integer partition;
    public String partitionDesc;

    public String cook, pet, sex, landlord;
    // Bit masks of rent option ids, decoded by getFurnitureIds, getEquipmentIds and their text
    // methods.
    public Integer furniture, equipment;

    // The drop... and new... lists are carried from data as given. Only the uploaded lists
    // (newLayoutUploadedImages and newUploadedImages, plus newFiveAgentUploadedImages in
    // toExtendedMap) are sent as image lists.
    public List<String> layoutImages, images, fiveAgentImage;
    public List<String> dropLayoutImages, dropImages, dropFiveAgentImage;
    public List<String> newLayoutImages, newImages, newLayoutUploadedImages,
            newUploadedImages, newFiveAgentImage, newFiveAgentUploadedImages;

    // itemHidePhone is only loaded here. buildEditMap decodes the raw itemHidePhone key into the
    // two tel hide flags.
    public Integer itemHidePhone, serviceFee;
    public List<String> customTags;
    // Starts at 0. loadFromMap resets it to data's value, or to 0 when the key is absent.
    public Integer isCustomEditFeatureTag = 0;
    public String youtube, video, editTime;
    // Capitalised field read from the lowercase lifts key. getLiftsFlag treats null and -1 as
    // unknown.
    public Integer Lifts;

    public String memberTel1, memberTel2;
    // Hide flags in which 1 means hidden. getDisplayTel1/2 and isContactTel1/2Public read the two
    // flags together.
    public Integer contactTel1Hide, contactTel2Hide, contactIdent, ownerAgentDeclare, isPrtdphone;
    public String contactLineUrl;
    public String contactCompanyName, contactBranch, contactFranchiseName;
    public Integer contactFranchiseType;
    public Integer hasEmaVer, hasSmsVer, hasAgtVer, hasSalVer, hidePhone;

    // landMode defaults to false, so land fields come from the nested property map.
    public HouseEditModel(Context context, Map<String, Object> data) {
        this(context, data, false);
    }

    // Loads the fields at once. data must be non-null. context is used by loadTitles during this
    // load when objind is set, and later by getDepositText and getAddressText.
    public HouseEditModel(Context context, Map<String, Object> data, boolean landMode) {
        this.context = context;
        this.data = data;
        this.landMode = landMode;
        this.loadFromMap();
    }

    // Updates both the field and data. The tags therefore survive a later loadFromMap and reach
    // toSubmitMap, which reads custom_tags from its copy of data, not from the field.
    public void setCustomTags(List<String> customTags) {
        this.customTags = customTags;
        this.data.put("custom_tags", customTags);
    }

    // Runs the whole load again with the new mode. Fields that are filled only under a containsKey
    // check keep their earlier values when the source lacks those keys.
    public HouseEditModel withLandMode(boolean landMode) {
        this.landMode = landMode;
        this.loadFromMap();
        return this;
    }

    // Copies data into fields in a fixed order: plain top-level keys, then the property map, then
    // land fields, then the rest, then contact, and titles last. The order matters because
    // loadLandFields can replace zipcode and city read just before it, and loadLandFieldsFlat
    // reads agetype. Direct casts throw ClassCastException on a value of the wrong type, while the
    // toInteger and toStringValue helpers log and fall back instead.
    public final void loadFromMap() {
        this.status = (String) data.get("status");
        this.hid = (String) data.get("hid");

        // usecode must already be an Integer here. buildEditMap's putIntField turns numeric text
        // into an Integer for this key.
        this.usecode = (Integer) data.get("usecode");
        this.typecode = (String) data.get("typecode");
        this.objind = (String) data.get("objind");
        this.hname = (String) data.get("hname");
        this.agetype = (String) data.get("agetype");
        this.direction = (String) data.get("direction");
        this.zipcode = (String) data.get("zipcode");
        this.city = (String) data.get("city");
        this.area = (String) data.get("area");
        this.road = (String) data.get("road");
        this.lane = (String) data.get("lane");
        this.alley = (String) data.get("alley");
        this.addrNum = (String) data.get("addr_num");
        this.addr1 = (String) data.get("addr1");
        this.editAddr = (Integer) data.get("edit_addr");

        // basic
        this.entrustDueDate = this.toStringValue(data.get("entrustDueDate"));

        // Replaced only when the key exists, so a reload from a map without the key keeps the
        // earlier value.
        if (data.containsKey("is_exclusive_contract")) {
            this.isExclusiveContract = this.toStringValue(data.get("is_exclusive_contract"));
        }
        // property
        Map property = (Map) data.get("property");
        // Without a property map, usecodeProperty and industryType keep their previous values.
        if (property != null) {
            this.usecodeProperty = (String) property.get("usecode");
            this.industryType = (Integer) property.get("industryType");
        }

        // land 土地
        this.loadLandFields(data);

        // layout
        this.floors = this.toStringValue(data.get("floors"));
        this.floorsMax = this.toStringValue(data.get("floors_max"));
        this.surfloors = this.toInteger(data.get("surfloors"));

        // building
        this.isCommunityVerified = this.toInteger(data.get("is_community_verified"));
        this.community = this.toStringValue(data.get("community"));
        this.propertyOpenPattern = this.toInteger(data.get("property_open_pattern"));
        this.bedrooms = this.toInteger(data.get("bedrooms"));
        this.livingrooms = this.toInteger(data.get("livingrooms"));
        // bathrooms is cast to Double directly. buildEditMap stores it as a Double, through
        // putDoubleField and through bathrooms_plus.
        this.bathrooms = (Double) data.get("bathrooms");
        this.balcony = this.toInteger(data.get("balcony"));
        this.kitchen = this.toInteger(data.get("kitchen"));
        this.chamber = this.toInteger(data.get("chamber"));
        // findateType arrives as a String. A null, a non-String or a non-numeric value all fall
        // into the catch and give 0; for example, null makes parseInt throw NumberFormatException.
        try {
            this.findateType = Integer.parseInt((String) data.get("findateType"));
        } catch (Exception ex) {
            this.findateType = 0;
        }
        this.findate = (Double) data.get("findate");

        this.findateMonths = (Integer) data.get("findate_months");

        // A Boolean true or false becomes "1" or "0". Any other value must be a String or null.
        Object findateUnknowObj = data.get("findateUnknow");
        if (findateUnknowObj instanceof Boolean) {
            this.findateUnknow = ((Boolean) findateUnknowObj) ? "1" : "0";
        } else {
            this.findateUnknow = (String) findateUnknowObj;
        }

        this.buildDate = this.toStringValue(data.get("buildDate"));
        // landsize
        this.totalsize = (Double) data.get("totalsize");
        this.isSizeIncludingParkings = this.toStringValue(data.get("is_size_including_parkings"));
        this.mainsize = (Double) data.get("mainsize");
        this.regGaragesize = (Double) data.get("reg_garagesize");
        this.basesize = (Double) data.get("basesize");
        this.subsize = (Double) data.get("subsize");
        this.sharesize = (Double) data.get("sharesize");
        this.othersize = (Double) data.get("othersize");

        // price
        this.listprice = (Double) data.get("listprice");
        this.isPriceIncludingParkings =
                this.toStringValue(data.get("is_price_including_parkings"));
        this.isSharesizeIncludingParkings =
                this.toStringValue(data.get("is_sharesize_including_parkings"));
        this.singlePrice = (Double) data.get("single_price");
        this.parkingsPrice = (Double) data.get("parkings_price");

        // parking
        this.parkings = this.toInteger(data.get("parkings"));
        this.parkingsKind = this.toInteger(data.get("parkings_kind"));
        this.manage = this.toInteger(data.get("manage"));
        // securityfee may arrive as a Long and is kept as text, so 1500L becomes "1500". Any other
        // non-String type throws at the cast.
        boolean securityFeeIsLong = data.get("securityfee") instanceof Long;
        this.securityFee = securityFeeIsLong
                ? String.valueOf(data.get("securityfee")) : (String) data.get("securityfee");

        this.manageDesc = this.toStringValue(data.get("manageDesc"));
        // remark
        this.remark = this.toStringValue(data.get("remark"));
        this.otherRemark = this.toStringValue(data.get("other_remark"));
        this.remarkWithHtml = this.toStringValue(data.get("remarkWithHtml"));
        this.otherRemarkWithHtml = this.toStringValue(data.get("otherRemarkWithHtml"));

        this.rental = (Long) data.get("rental");
        this.rentalInclude = this.toInteger(data.get("rental_include"));
        this.rentalIncludeEtc = this.toStringValue(data.get("rental_include_etc"));
        this.propertyRight = this.toStringValue(data.get("property_right"));
        this.depositM = this.toInteger(data.get("deposit_m"));
        this.deposit = (Long) data.get("deposit");
        this.shortRent = this.toStringValue(data.get("short_rent"));
        this.storeRentDay = this.toStringValue(data.get("store_rent_day"));
        this.storeRentDayO = this.toInteger(data.get("store_rent_day_o"));
        this.immigrateDate = this.toStringValue(data.get("immigrate_date"));
        this.partition = this.toInteger(data.get("partition"));
        this.partitionDesc = this.toStringValue(data.get("partitionDesc"));

        this.cook = this.toStringValue(data.get("cook"));
        this.pet = this.toStringValue(data.get("pet"));
        this.sex = this.toStringValue(data.get("sex"));
        this.identity = this.toInteger(data.get("identity"));
        this.landlord = this.toStringValue(data.get("landlord"));
        this.furniture = this.toInteger(data.get("furniture"));

        this.equipment = this.toInteger(data.get("equipment"));
        // images
        this.layoutImages = (List) data.get("layout_images");
        this.images = (List) data.get("images");
        this.fiveAgentImage = (List) data.get("fiveAgent_image");
        this.dropLayoutImages = (List) data.get("drop_layout_images");
        this.dropImages = (List) data.get("drop_images");
        this.dropFiveAgentImage = (List) data.get("drop_fiveAgent_image");
        this.newLayoutImages = (List) data.get("new_layout_images");
        this.newImages = (List) data.get("new_images");
        this.newLayoutUploadedImages = (List) data.get("new_layout_uploaded_images");
        this.newUploadedImages = (List) data.get("new_uploaded_images");
        this.newFiveAgentImage = (List) data.get("new_fiveAgent_image");
        this.newFiveAgentUploadedImages = (List) data.get("new_fiveAgent_uploaded_images");

        this.comQua = this.toInteger(data.get("com_qua"));
        this.scaHei = this.toInteger(data.get("sca_hei"));
        this.scaWid = this.toInteger(data.get("sca_wid"));
        // Image scaling values fall back when null or 0. For example, sca_wid "0" parses to 0 and
        // becomes 640.
        this.comQua = this.comQua != null && this.comQua != 0 ? this.comQua : 80;
        this.scaWid = this.scaWid != null && this.scaWid != 0 ? this.scaWid : 640;
        this.scaHei = this.scaHei != null && this.scaHei != 0 ? this.scaHei : 480;
        this.itemHidePhone = this.toInteger(data.get("item_hide_phone"));
        this.serviceFee = this.toInteger(data.get("service_fee"));
        // custom_tags must be a List here, and buildEditMap produces one from comma text. When the
        // key is absent, customTags is null.
        this.customTags = data.containsKey("custom_tags") ? (List<String>) data.get("custom_tags")
                : null;
        // The value must be an Integer. A key that is present but holds null leaves the field
        // null, and toSubmitMap sends that as 0.
        this.isCustomEditFeatureTag = data.containsKey("isCustomEditFeatureTag")
                ? (Integer) data.get("isCustomEditFeatureTag")
                : 0;
        // A missing key gives "", but a key that holds null gives null.
        this.youtube = data.containsKey("youtube") ? (String) data.get("youtube") : "";
        this.video = data.containsKey("video") ? (String) data.get("video") : "";
        this.editTime = data.containsKey("editTime") ? (String) data.get("editTime") : "";
        this.Lifts = data.containsKey("lifts") ? this.toInteger(data.get("lifts")) : null;
        //contact
        Map contact = (Map) data.get("contact");
        // When data has no contact map, every contact field keeps its previous value.
        if (contact != null) {
            this.contactName = this.toStringValue(contact.get("name"));
            this.contactTel1 = this.toStringValue(contact.get("tel1"));
            this.contactTel1Hide = this.toInteger(contact.get("tel1_hide"));
            this.contactTel2 = this.toStringValue(contact.get("tel2"));
            this.contactTel2Hide = this.toInteger(contact.get("tel2_hide"));
            this.contactEmail = this.toStringValue(contact.get("email"));
            this.contactIdent = this.toInteger(contact.get("ident"));
            this.ownerAgentDeclare = this.toInteger(contact.get("owner_agent_declare"));
            this.isPrtdphone = this.toInteger(contact.get("is_prtdphone"));
            this.contactLineUrl = this.toStringValue(contact.get("line_url"));

            this.contactCompanyName = this.toStringValue(contact.get("company_name"));
            this.contactBranch = this.toStringValue(contact.get("branch"));
            this.contactFranchiseName = this.toStringValue(contact.get("franchise_name"));
            this.contactFranchiseType = this.toInteger(contact.get("franchise_type"));
            this.hasEmaVer = this.toInteger(contact.get("has_ema_ver"));
            this.hasSmsVer = this.toInteger(contact.get("has_sms_ver"));
            this.hasAgtVer = this.toInteger(contact.get("has_agt_ver"));
            this.hasSalVer = this.toInteger(contact.get("has_sal_ver"));
            this.hidePhone = this.toInteger(contact.get("hide_phone"));
            this.memberTel1 = this.toStringValue(contact.get("mem_tel1"));
            this.memberTel2 = this.toStringValue(contact.get("mem_tel2"));
        }

        // Titles depend on objind, usecode and typecode read above, so this call must come last.
        // Without objind, the titles keep their previous values.
        if (this.objind != null) {
            this.loadTitles();
        }
    }

    // Picks one of two source layouts. Flat keys are used when landMode is on and the map has
    // landCity; otherwise the nested property map is used, and each field is set only if its key
    // exists. Without a property map nothing changes, so values from a previous load stay. The
    // nested keys use many of the names that toSubmitMap writes back, such as is_coverageRatio and
    // urban_land_zones.
    public final void loadLandFields(Map<String, Object> data) {
        boolean isLandHouseData = data.containsKey("landCity");
        if (this.landMode && isLandHouseData) {
            // 土地物件資料為平面欄位
            this.loadLandFieldsFlat(data);
            return;
        }
        Map property = (Map) data.get("property");
        if (property == null) {
            return;
        }
        if (property.containsKey("is_fcType")) {
            this.isFcType = this.toStringValue(property.get("is_fcType"));
        }
        if (property.containsKey("urban_land_type")) {
            this.urbanLandType = this.toStringValue(property.get("urban_land_type"));
        }
        if (property.containsKey("urban_land_zones")) {
            this.urbanLandZones = (List<String>) property.get("urban_land_zones");
        }

        if (property.containsKey("non_urban_land_zones")) {
            this.nonUrbanLandZones = (List<String>) property.get("non_urban_land_zones");
        }

        if (property.containsKey("non_urban_land_categories")) {
            this.nonUrbanLandCategories = (List<String>) property.get("non_urban_land_categories");
        }

        // The property map's zipcode overrides the top-level zipcode read earlier in loadFromMap.
        if (property.containsKey("zipcode")) {
            this.zipcode = this.toStringValue(property.get("zipcode"));
        }
        if (property.containsKey("landSection")) {
            this.landSection = this.toStringValue(property.get("landSection"));
        }
        if (property.containsKey("landSectionLng")) {
            this.landSectionLng = this.toStringValue(property.get("landSectionLng"));
        }
        if (property.containsKey("landSectionLat")) {
            this.landSectionLat = this.toStringValue(property.get("landSectionLat"));
        }
        if (property.containsKey("land_lot_number")) {
            this.landLotNumber = this.toStringValue(property.get("land_lot_number"));
        }
        if (property.containsKey("is_hide_land_lot_number")) {
            this.isHideLandLotNumber = this.toStringValue(property.get("is_hide_land_lot_number"));
        }
        if (property.containsKey("coverageRatio")) {
            this.coverageRatio = this.toStringValue(property.get("coverageRatio"));
        }
        if (property.containsKey("is_coverageRatio")) {
            // toBoolean gives true only for the String "1", false for any other non-empty value,
            // and null for a null or empty value, so a missing flag stays null.
            this.isBuildingCoverageRatioRefer = this.toBoolean(property.get("is_coverageRatio"));
        }

        if (property.containsKey("is_empty_coverageRatio")) {
            this.isEmptyCoverageRatio = this.toBoolean(property.get("is_empty_coverageRatio"));
        }
        if (property.containsKey("areaRatio")) {
            this.areaRatio = this.toStringValue(property.get("areaRatio"));
        }
        if (property.containsKey("is_areaRatio")) {
            this.isFloorAreaRatio = this.toBoolean(property.get("is_areaRatio"));
        }

        if (property.containsKey("is_empty_areaRatio")) {
            this.isEmptyAreaRatio = this.toBoolean(property.get("is_empty_areaRatio"));
        }
        if (property.containsKey("is_land_readjusted")) {
            this.isLandReadjusted = this.toStringValue(property.get("is_land_readjusted"));
        }
        if (property.containsKey("land_ownership")) {
            this.landOwnership = this.toStringValue(property.get("land_ownership"));
        }
        if (property.containsKey("land_road_width")) {
            this.landRoadWidth = this.toStringValue(property.get("land_road_width"));
        }
        if (property.containsKey("land_frontage")) {
            this.landFrontage = this.toStringValue(property.get("land_frontage"));
        }

        if (property.containsKey("land_depth")) {
            this.landDepth = this.toStringValue(property.get("land_depth"));
        }

        if (property.containsKey("land_current_status")) {
            this.landCurrentStatus = this.toStringValue(property.get("land_current_status"));
        }
        if (property.containsKey("land_typecode")) {
            this.landTypecodes = (List<String>) property.get("land_typecode");
        }
        if (property.containsKey("basicInfra")) {
            this.basicInfra = (List<String>) property.get("basicInfra");
        }
        if (property.containsKey("is_land_separable")) {
            this.isLandSeparable = this.toStringValue(property.get("is_land_separable"));
        }
        if (property.containsKey("land_suitable_uses")) {
            this.landSuitableUses = (List<String>) property.get("land_suitable_uses");
        }
    }

    // Fills the same fields as the nested branch, from flat keys, and applies display conventions
    // on the way in. A zero road width, frontage or depth becomes "". A 空地 condition becomes an
    // empty status with isEmptyLand set. isFcType is derived from agetype "F". Later keys can
    // override earlier ones: an isEmptyLand or noRoadAccess key wins over the value inferred from
    // landCondition or land_road_width.
    public final void loadLandFieldsFlat(Map<String, Object> data) {
        // agetype "F", in any case, gives isFcType "1", and any other agetype gives "0". A null
        // agetype leaves isFcType as it was.
        if (this.agetype != null) {
            this.isFcType = this.agetype.equalsIgnoreCase("F") ? "1" : "0";
        }

        // landCity and landZipcode replace the top-level city and zipcode read earlier.
        if (data.containsKey("landCity")) {
            this.city = this.toStringValue(data.get("landCity"));
        }

        if (data.containsKey("landZipcode")) {
            this.zipcode = this.toStringValue(data.get("landZipcode"));
        }

        if (data.containsKey("landSection")) {
            this.landSection = this.toStringValue(data.get("landSection"));
        }

        if (data.containsKey("landSectionLat")) {
            this.landSectionLat = this.toStringValue(data.get("landSectionLat"));
        }

        if (data.containsKey("landSectionLng")) {
            this.landSectionLng = this.toStringValue(data.get("landSectionLng"));
        }

        if (data.containsKey("land_lot_number")) {
            this.landLotNumber = this.toStringValue(data.get("land_lot_number"));
        }

        if (data.containsKey("is_hide_land_lot_number")) {
            this.isHideLandLotNumber = this.toStringValue(data.get("is_hide_land_lot_number"));
        }

        if (data.containsKey("is_land_lot")) {
            this.isLandLot = this.toStringValue(data.get("is_land_lot"));
        }

        if (data.containsKey("land_typecode")) {
            this.landTypecodes = (List<String>) data.get("land_typecode");
        }

        if (data.containsKey("urbanLandType")) {
            this.urbanLandType = this.toStringValue(data.get("urbanLandType"));
        }

        // Both zone keys append to one list, so urbanLandZones ["A"] and urbanLandZonesComplex
        // ["B"] give ["A", "B"]. A list that is already held is extended in place.
        if (data.containsKey("urbanLandZones")) {
            List<String> zones = this.urbanLandZones != null ? this.urbanLandZones :
                    new ArrayList();
            zones.addAll((List) data.get("urbanLandZones"));
            this.urbanLandZones = zones;
        }

        if (data.containsKey("urbanLandZonesComplex")) {
            List<String> zones = this.urbanLandZones != null ? this.urbanLandZones :
                    new ArrayList();
            zones.addAll((List) data.get("urbanLandZonesComplex"));
            this.urbanLandZones = zones;
        }

        if (data.containsKey("nonUrbanLandZones")) {
            this.nonUrbanLandZones = (List) data.get("nonUrbanLandZones");
        }

        if (data.containsKey("nonUrbanLandCategories")) {
            this.nonUrbanLandCategories = (List) data.get("nonUrbanLandCategories");
        }

        if (data.containsKey("building_coverage_ratio")) {
            this.coverageRatio = this.toStringValue(data.get("building_coverage_ratio"));
        }

        // building_coverage_ratio is read first, so this check sees it. A blank or "0" ratio sets
        // isEmptyCoverageRatio to true; "12", for example, leaves it untouched.
        if (data.containsKey("is_building_coverage_ratio_refer")) {
            this.isBuildingCoverageRatioRefer =
                    this.toBoolean(data.get("is_building_coverage_ratio_refer"));
            if (StringUtils.isEmpty(this.coverageRatio) || "0".equals(this.coverageRatio)) {
                this.isEmptyCoverageRatio = true;
            }
        }

        if (data.containsKey("floor_area_ratio")) {
            this.areaRatio = this.toStringValue(data.get("floor_area_ratio"));
        }

        if (data.containsKey("is_floor_area_ratio")) {
            this.isFloorAreaRatio = this.toBoolean(data.get("is_floor_area_ratio"));
            if (StringUtils.isEmpty(this.areaRatio) || "0".equals(this.areaRatio)) {
                this.isEmptyAreaRatio = true;
            }
        }

        // The 空地 condition is stored as an empty status plus the isEmptyLand flag; toSubmitMap
        // reverses this.
        if (data.containsKey("landCondition")) {
            this.landCurrentStatus = this.toStringValue(data.get("landCondition"));
            if ("空地".equals(this.landCurrentStatus)) {
                this.landCurrentStatus = "";
                this.isEmptyLand = true;
            }
        }

        // An explicit isEmptyLand overrides the value inferred above. It must be a Boolean or
        // null, and true clears the status.
        if (data.containsKey("isEmptyLand")) {
            this.isEmptyLand = (Boolean) data.get("isEmptyLand");
            if (this.isEmptyLand != null && this.isEmptyLand == true) {
                this.landCurrentStatus = "";
            }
        }

        // A width of "0", after trimming, means no road access: the width is blanked and
        // noRoadAccess is set. toSubmitMap reverses this by sending "0" for a blank width.
        if (data.containsKey("land_road_width")) {
            this.landRoadWidth = this.toStringValue(data.get("land_road_width"));
            if ("0".equals(this.landRoadWidth.trim())) {
                this.landRoadWidth = "";
                this.noRoadAccess = true;
            }
        }

        if (data.containsKey("noRoadAccess")) {
            this.noRoadAccess = (Boolean) data.get("noRoadAccess");
            if (this.noRoadAccess != null && this.noRoadAccess == true) {
                this.landRoadWidth = "";
            }
        }

        // The flat key land_infrastructure feeds the same basicInfra field as the nested
        // basicInfra key.
        if (data.containsKey("land_infrastructure")) {
            this.basicInfra = (List<String>) data.get("land_infrastructure");
        }

        if (data.containsKey("land_suitable_uses")) {
            this.landSuitableUses = (List<String>) data.get("land_suitable_uses");
        }

        // Zero frontage or depth is shown as blank. Only the exact text "0" is blanked, so "0.0"
        // is kept.
        if (data.containsKey("land_frontage")) {
            this.landFrontage = this.toStringValue(data.get("land_frontage"));
            this.landFrontage = "0".equals(this.landFrontage) ? "" : this.landFrontage;
        }

        if (data.containsKey("land_depth")) {
            this.landDepth = this.toStringValue(data.get("land_depth"));
            this.landDepth = "0".equals(this.landDepth) ? "" : this.landDepth;
        }

        if (data.containsKey("is_land_separable")) {
            this.isLandSeparable = this.toStringValue(data.get("is_land_separable"));
        }

        if (data.containsKey("is_land_readjusted")) {
            this.isLandReadjusted = this.toStringValue(data.get("is_land_readjusted"));
        }

        if (data.containsKey("land_ownership")) {
            this.landOwnership = this.toStringValue(data.get("land_ownership"));
        }
    }

    // Looks up display titles for usecode and typecode in AreaRepository's use-code table for this
    // objind. usecode is compared as text, so a null usecode becomes "null" and matches nothing.
    // If a use code matches but none of its type codes does, the scan continues through later
    // entries. If no type title is found anywhere, the default use code's type list is searched.
    // Titles are not cleared first, so a miss keeps earlier values.
    public void loadTitles() {
        // set title to usecode
        String usecode = String.valueOf(this.usecode);
        // initialize must run before the lookups below, and it takes the context given to the
        // constructor.
        AreaRepository.initialize(this.context);

        useCodeLoop:
        for (AreaRepository.UseCodeEntry useCodeEntry : AreaRepository.getUseCodesFor(this.objind)) {
            if (!useCodeEntry.getId().equals(usecode)) {
                continue;
            }

            this.usecodeTitle = useCodeEntry.getTit();
            // set title to typecode
            for (AreaRepository.TypeCodeEntry typeCodeEntry : useCodeEntry.getTyc()) {
                if (!typeCodeEntry.getId().equals(this.typecode)) {
                    continue;
                }

                this.typecodeTitle = typeCodeEntry.getTit();
                // Leaves both loops as soon as the type title is found.
                break useCodeLoop;
            }
        }

        // set title to typecode
        if (this.typecodeTitle == null) {
            // Falls back to the default use code's types, for example when this objind's table has
            // no entry for the listing's usecode.
            for (AreaRepository.TypeCodeEntry typeCodeEntry : AreaRepository
                    .getDefaultUseCode().getTyc()) {
                if (!typeCodeEntry.getId().equals(this.typecode)) {
                    continue;
                }

                this.typecodeTitle = typeCodeEntry.getTit();

                break;
            }
        }
    }

    // binarySearch needs a sorted array, hence the sort. Membership is exact, case-sensitive text:
    // "B2" is in the group and "b2" is not.
    public boolean isTypecodeInGroupOne() {
        String[] groupOneTypecodes = {"B1", "B2"};
        Arrays.sort(groupOneTypecodes);
        return Arrays.binarySearch(groupOneTypecodes, this.typecode) >= 0;
    }

    // Same test as isTypecodeInGroupOne, with B6 added to the group.
    public boolean isTypecodeInGroupTwo() {
        String[] groupTwoTypecodes = {"B1", "B2", "B6"};
        Arrays.sort(groupTwoTypecodes);
        return Arrays.binarySearch(groupTwoTypecodes, this.typecode) >= 0;
    }

    // A hid of only spaces counts as absent. getPageTitle and isConditionRequired use this to tell
    // a saved listing from a new one.
    public boolean hasHid() {
        return this.hid != null && !this.hid.trim().isEmpty();
    }

    // Integer and Double become decimal text: 3 gives "3" and 2.5 gives "2.5". A String or null
    // passes through. Any other type, such as Long or Boolean, fails the cast, is logged, and
    // gives "".
    public final String toStringValue(Object target) {
        try {
            if (target instanceof Integer) {
                return String.valueOf(target);
            }

            if (target instanceof Double) {
                return String.valueOf(target);
            }

            return (String) target;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            return "";
        }
    }

    // Returns null when the input is null, empty or of a type that toStringValue turns into "".
    // Otherwise returns true only when the input equals the String "1": "1" gives true, and "0" or
    // "Y" give false.
    public final Boolean toBoolean(Object input) {
        try {
            if (!StringUtils.isEmpty(toStringValue(input))) {
                return "1".equals(input);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    // A numeric String is parsed, so "12" gives 12. An Integer or null passes through. A
    // non-numeric String or any other type is logged and gives 0, so both "abc" and 2.0 become 0.
    public final Integer toInteger(Object input) {
        try {
            if (input instanceof String) {
                return Integer.valueOf((String) input);
            }
            return (Integer) input;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            return 0;
        }
    }

    // Drops a zero fraction: 3.0 gives "3", while 2.5 gives "2.5".
    public String formatNumber(double value) {
        long valueIntPart = (long) value;
        if (value == valueIntPart) {
            return String.valueOf(valueIntPart);
        }

        return String.valueOf(value);
    }

    // "X" gives "X-X". Null or empty input is returned unchanged.
    public static String duplicateWithDash(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        return String.format("%s-%s", input, input);
    }

    // Turns the doubled form of each ZONE_NAMES entry back into the plain name, drops repeats
    // while keeping first order, and removes 工業區. The first loop changes the list passed in, and
    // each remove takes out only the first doubled occurrence. For example, ["住宅區-住宅區", "商業區",
    // "商業區"] becomes ["商業區", "住宅區"], because the plain 住宅區 is appended at the end. A null input
    // gives an empty list.
    public static List<String> normalizeZones(List<String> zoneNames) {
        if (zoneNames != null && !zoneNames.isEmpty()) {
            for (String name : ZONE_NAMES) {
                String duplicate = duplicateWithDash(name);
                if (zoneNames.remove(duplicate)) {
                    if (!zoneNames.contains(name)) {
                        zoneNames.add(name);
                    }
                }
            }
        }

        List<String> uniqued = zoneNames != null ? new ArrayList<>(new LinkedHashSet<>(zoneNames)) : new ArrayList<String>();
        uniqued.remove("工業區");

        return identityList(uniqued);
    }

    // The inverse of normalizeZones for ZONE_NAMES. The first plain occurrence is removed and the
    // doubled form is appended, so ["住宅區", "X"] becomes ["X", "住宅區-住宅區"]. The list is changed in
    // place and the same instance is returned; null stays null.
    public static List<String> toSuffixedZones(List<String> zoneNames) {
        if (zoneNames != null && !zoneNames.isEmpty()) {
            for (String name : ZONE_NAMES) {
                if (zoneNames.remove(name)) {
                    String duplicate = duplicateWithDash(name);
                    if (!zoneNames.contains(duplicate)) {
                        zoneNames.add(duplicate);
                    }
                }
            }
        }

        return zoneNames;
    }

    // Returns the very list it was given, so normalizeZones hands back the list it built.
    public static List<String> identityList(List<String> input) {
        return input;
    }

    // Accepts a single String, a List or null, and returns a list. A blank String or null gives an
    // empty list. A List is used as it is and changed in place. Each http or https entry whose
    // file name ends in _m before the extension is switched to _b, so a name ending a_m.jpg
    // becomes a_b.jpg; other entries are left alone. Entries must be non-null Strings.
    public static List<String> toImageList(Object images) {
        List<String> imageList = null;

        if (images instanceof String) {
            imageList = new ArrayList();
            if (!StringUtils.isEmpty((String) images)) {
                imageList.add((String) images);
            }
        } else {
            imageList = (List) images;
        }

        if (imageList == null) {
            imageList = new ArrayList();
        }

        for (int i = 0; i < imageList.size(); i++) {
            String image = imageList.get(i);
            // The match requires "_m." somewhere after the scheme. replaceFirst then changes only
            // an _m that sits just before a final extension with no slash after it.
            if (image.matches("https?://.+?_m\\..+$")) {
                image = image.replaceFirst("_m(\\.[^/]+)$", "_b$1");
                imageList.set(i, image);
            }
        }

        return imageList;
    }

    // Reshapes a raw listing map into the key layout that loadFromMap reads. It copies everything
    // into a sorted TreeMap, deletes keys the editor does not use, and rebuilds the address keys.
    // It parses numeric text into Integer, Long or Double, folds contact and property values into
    // nested maps, and splits comma-separated custom_tags into a list. Values are read from the
    // input map even after their key was deleted from the copy. The input's custom_tags entry is
    // removed.
    public static Map<String, Object> buildEditMap(Map<String, Object> map) {
        Map<String, Object> item = new TreeMap<>();
        item.putAll(map);

        String[] removeKeys = new String[]{
                "add_membercontact", "addr_alley", "addr_lane",
                "addr_num", "addr_road", "addr_show", "bathrooms_plus", "bedrooms_plus",
                "community_new", "elementary", "full_addr", "imgpath", "is_fcType",
                "itemHidePhone", "livingrooms_plus", "market", "mem_ident", "park",
                "property_usecode", "real_addr", "s_addr1", "sharerate",
                "shop_front_kind", "shop_front_type",
                "surface_image", "transport", "vital_function",
                "is_prtdphone", "property_usecode",
                "layout_image", "community_new", "contact_name", "isOwnerContact", "is_community",
                "layout_image_show", "surface_image_show", "garage",
                "st", "def_is_prtdphone", "has_garden", "has_windows", "ifcorner", "is_add",
                "edit_addr", "edit_community",
                };

        // removeKeys lists some names twice; the second remove simply finds nothing.
        for (int i = 0, keylen = removeKeys.length; i < keylen; i++) {
            item.remove(removeKeys[i]);
        }

        // addr1 falls back to s_addr1 when missing. s_addr1 was removed from the copy above, so
        // the fallback reads the input map.
        item.put("addr1", map.get("addr1"));

        if (map.get("addr1") == null) {
            item.put("addr1", map.get("s_addr1"));
        }

        // For usecode 5, the road comes from s_addr1 instead of addr_road. usecode is compared as
        // text, so both Integer 5 and "5" match.
        String predictRoad = (String) map.get("addr_road");
        if (String.valueOf(map.get("usecode")).equals("5")) {
            predictRoad = (String) map.get("s_addr1");
        }

        item.put("road", predictRoad);
        item.put("lane", map.get("addr_lane"));
        item.put("alley", map.get("addr_alley"));
        item.put("addr_num", map.get("addr_num"));

        // edit_addr was removed above and is set back to 1 unconditionally, so an edit map reports
        // its address as editable.
        item.put("edit_addr", 1);
        //other_remark
        if (map.containsKey("other_remark")) {
            item.put("other_remark", map.get("other_remark"));
        }

        // surface_image takes priority over images. Either may be a single String or a list, and
        // toImageList normalises both.
        Object _surfaceImage = map.get("surface_image");
        if (_surfaceImage == null && map.containsKey("images")) {
            _surfaceImage = map.get("images");
        }

        Object _layoutImage = map.get("layout_image");
        Object _fiveAgentImage = map.get("fiveAgent_image");

        List<String> surfaceImage = toImageList(_surfaceImage);
        List<String> layoutImage = toImageList(_layoutImage);
        List<String> fiveAgentImage = toImageList(_fiveAgentImage);

        item.put("images", surfaceImage);
        item.put("layout_images", layoutImage);
        item.put("fiveAgent_image", fiveAgentImage);
        // put int
        putIntField(item, map, "usecode");
        putIntField(item, map, "surfloors");
        // put double
        putDoubleField(item, map, "listprice");
        putDoubleField(item, map, "single_price");

        // numbers as strings
        copyNumberString(item, map, "hid");
        copyNumberString(item, map, "city");

        putIntField(item, map, "bedrooms");
        putIntField(item, map, "livingrooms");
        putDoubleField(item, map, "bathrooms");
        putIntField(item, map, "balcony");
        putIntField(item, map, "kitchen");

        // age and sizes
        putDoubleField(item, map, "findate");
        putIntField(item, map, "findate_months");
        putDoubleField(item, map, "totalsize");
        putDoubleField(item, map, "mainsize");
        putDoubleField(item, map, "reg_garagesize");
        putDoubleField(item, map, "basesize");
        putDoubleField(item, map, "subsize");
        putDoubleField(item, map, "othersize");
        putDoubleField(item, map, "sharesize");

        // For usecode 3, a positive mainsize_parking replaces reg_garagesize; "8.5", for example,
        // is parsed to 8.5 and copied. A zero, negative or missing value keeps the existing
        // reg_garagesize. mainsize_parking is then dropped from the copy for every usecode.
        if (String.valueOf(map.get("usecode")).equals("3")) {
            putDoubleField(item, map, "mainsize_parking");
            Double ms = (Double) item.get("mainsize_parking");
            if (ms != null && ms > 0) {
                item.put("reg_garagesize", item.get("mainsize_parking"));
            }
        }

        item.remove("mainsize_parking");

        // parking
        putDoubleField(item, map, "parkings_price");
        putIntField(item, map, "parkings");
        putIntField(item, map, "parkings_kind");
        putIntField(item, map, "manage");
        putIntField(item, map, "service_fee");
        putIntField(item, map, "is_community_verified");

        // A Long security fee is stored as text, matching what loadFromMap expects. A missing fee
        // leaves the copied entry alone.
        Object securityFeeLong = map.get("securityfee");

        if (securityFeeLong != null) {
            item.put("securityfee", securityFeeLong instanceof Long
                    ? String.valueOf(map.get("securityfee")) : map.get("securityfee"));
        }

        // Each *_plus value that is present and non-empty overrides the count parsed above.
        // String.valueOf turns a missing value into "null", which is why the null test comes
        // first. A non-numeric value throws NumberFormatException at valueOf.
        String bedrooms_plus = String.valueOf(map.get("bedrooms_plus"));
        if (map.get("bedrooms_plus") != null && !StringUtils.isEmpty(bedrooms_plus)) {
            item.put("bedrooms", Integer.valueOf(bedrooms_plus));
        }

        String livingrooms_plus = String.valueOf(map.get("livingrooms_plus"));
        if (map.get("livingrooms_plus") != null && !StringUtils.isEmpty(livingrooms_plus)) {
            item.put("livingrooms", Integer.valueOf(livingrooms_plus));
        }

        String bathrooms_plus = String.valueOf(map.get("bathrooms_plus"));
        if (map.get("bathrooms_plus") != null && !StringUtils.isEmpty(bathrooms_plus)) {
            item.put("bathrooms", Double.valueOf(bathrooms_plus));
        }

        String balcony_plus = String.valueOf(map.get("balcony_plus"));
        if (map.get("balcony_plus") != null && !StringUtils.isEmpty(balcony_plus)) {
            item.put("balcony", Integer.valueOf(balcony_plus));
        }

        String chamber_map = String.valueOf(map.get("chamber_plus"));
        if (map.get("chamber_plus") != null && !StringUtils.isEmpty(chamber_map)) {
            item.put("chamber", Integer.valueOf(chamber_map));
        }

        String kitchen_plus = String.valueOf(map.get("kitchen_plus"));
        if (map.get("kitchen_plus") != null && !StringUtils.isEmpty(kitchen_plus)) {
            item.put("kitchen", Integer.valueOf(kitchen_plus));
        }

        LOG.debug("---- kitchen_plus: " + kitchen_plus);
        LOG.debug("---- kitchen_plus: " + item.get("kitchen"));

        // A community of "0", after trimming, is removed. Integer 0 also matches, because the
        // value is turned into text first.
        String communityNew = String.valueOf(map.get("community"));
        if (!StringUtils.isEmpty(communityNew) && communityNew.trim().equals("0")) {
            item.remove("community");
        }

        // contact
        int hidePhone = 0;
        int tel1Hide = 0, tel2Hide = 0;
        // itemHidePhone chooses which phones to hide: 3 hides both, 1 hides only tel1, 2 hides
        // only tel2, and any other number, including 0, hides neither. hide_phone keeps the raw
        // number.
        if (map.get("itemHidePhone") != null) {
            hidePhone = Integer.valueOf(String.valueOf(map.get("itemHidePhone")));
            if (hidePhone == 3) {
                tel1Hide = 1;
                tel2Hide = 1;
            } else if (hidePhone == 1) {
                tel1Hide = 1;
                tel2Hide = 0;
            } else if (hidePhone == 2) {
                tel1Hide = 0;
                tel2Hide = 1;
            }
        }

        // tel1 is stored as "prefix-number" only when both parts are present, so "A" and "B" give
        // "A-B". Otherwise contact gets no tel1.
        String tel1 = (String) map.get("tel1");
        String tel1Pre = (String) map.get("tel1_pre");
        String lineId = (String) map.get("line_url");
        lineId = StringUtils.isEmpty(lineId) ? "" : lineId;

        Map<String, Object> contact = new TreeMap<>();
        contact.put("name", map.get("contact_name"));
        if (tel1 != null && tel1Pre != null) {
            contact.put("tel1", String.format("%s-%s", tel1Pre, tel1));
        }

        contact.put("tel1_hide", tel1Hide);
        contact.put("tel2", map.get("tel2"));
        contact.put("tel2_hide", tel2Hide);
        contact.put("email", map.get("email"));
        // mem_ident and owner_agent_declare enter contact only as parsed numeric text. A value of
        // any other type is not copied, because contact starts empty.
        putIntField(contact, map, "mem_ident");
        putIntField(contact, map, "owner_agent_declare");
        contact.put("hide_phone", Integer.valueOf(String.valueOf(hidePhone)));
        contact.put("line_url", lineId);
        item.put("contact", contact);

        // property
        Map<String, Object> property = new TreeMap<>();
        property.put("usecode", map.get("property_usecode"));
        // industryType is written to the top level of item and also to the property map, where
        // loadFromMap reads it.
        putIntField(item, map, "industryType");
        property.put("industryType", map.get("industryType"));
        putIntField(property, map, "industryType");
        item.put("property", property);

        //rental
        putIntField(item, map, "partition");
        putLongField(item, map, "rental");
        putIntField(item, map, "deposit_m");
        putLongField(item, map, "deposit");
        putIntField(item, map, "rental_include");
        putIntField(item, map, "equipment");
        putIntField(item, map, "furniture");
        putIntField(item, map, "identity");

        // A store_rent_day that matches none of the store-rent-day option ids is replaced by "-",
        // and its number moves to store_rent_day_o. For example, "5" with no option "5" gives "-"
        // and 5. A non-numeric value that matches no option throws NumberFormatException.
        String store_rent_day = (String) item.get("store_rent_day");
        if (!StringUtils.isEmpty(store_rent_day)) {
            int index = indexOfId(AreaRepository.getStoreRentDays().toArray(
                    new AreaRepository.StoreRentDayOption[0]), store_rent_day);
            if (index == -1) {
                item.put("store_rent_day", "-");
                item.put("store_rent_day_o", Integer.parseInt(store_rent_day));
            }
        }

        //customTag
        {
            // custom_tags must be comma-separated text or absent, and it is removed from the input
            // map. The split keeps empty parts between commas, so "a,,b" gives ["a", "", "b"]. The
            // list from Arrays.asList has a fixed size.
            List<String> customTagList = new ArrayList<>();
            String customTags = (String) map.remove("custom_tags");
            if (!StringUtils.isEmpty(customTags)) {
                String[] customTagsArray = customTags.split(",");
                customTagList = Arrays.asList(customTagsArray);
            }

            item.put("custom_tags", customTagList);
        }

        return item;
    }

    // Writes the value's text only for Number values, so Integer 7 becomes "7". A String or null
    // leaves dest untouched, so the value copied earlier stays.
    public static void copyNumberString(Map<String, Object> dest, Map<String, Object> src,
                                        String field) {
        Object value = src.get(field);
        if (value != null && value instanceof Number) {
            dest.put(field, value.toString());
        }
    }

    // A String of digits or a signed decimal, such as "-3" or "12.5", becomes a Double. An empty
    // or other String removes the field from dest. An Integer becomes a Double, so 5 gives 5.0. A
    // Double or any other type is left as already copied.
    public static void putDoubleField(Map<String, Object> dest, Map<String, Object> src,
                                      String field) {
        Object value = src.get(field);
        if (value instanceof String) {
            String number = (String) value;
            if (!StringUtils.isEmpty(number)) {
                if (StringUtils.isNumeric(number)
                        || number.matches("^-?\\d+(:?\\.\\d+)?$")) {

                    dest.put(field, Double.valueOf(number));
                    return;
                }
            }
            dest.remove(field);
        } else if (value instanceof Integer) {
            dest.put(field, new Double((Integer) value));
        }
    }

    // Only String values are handled. Text made only of digits becomes an Integer, so "12" gives
    // 12. Anything else, including "-1" or "1.5", removes the field, because StringUtils.isNumeric
    // accepts digits only. Non-String values stay in dest as they were.
    public static void putIntField(Map<String, Object> dest, Map<String, Object> src,
                                   String field) {
        Object value = src.get(field);
        if (value instanceof String) {
            String number = (String) value;
            if (!StringUtils.isEmpty(number) && StringUtils.isNumeric(number)) {
                dest.put(field, Integer.valueOf(number));
            } else {
                dest.remove(field);
            }
        }
    }

    // Works like putIntField but produces a Long, and also widens an Integer, so 30000 gives
    // 30000L.
    public static void putLongField(Map<String, Object> dest, Map<String, Object> src, String field) {
        Object value = src.get(field);
        if (value instanceof String) {
            String number = (String) value;
            if (!StringUtils.isEmpty(number) && StringUtils.isNumeric(number)) {
                dest.put(field, Long.valueOf(number));
            } else {
                dest.remove(field);
            }
        } else if (value instanceof Integer) {
            dest.put(field, Long.valueOf((int) value));
        }
    }

    // Both sides are interned, so the reference comparison matches equal text. Returns the first
    // matching index, or -1. id must be non-null.
    public static <T extends AreaRepository.BaseOption> int indexOfId(T[] array,
                                                                      String id) {
        id = id.intern();

        for (int i = 0; i < array.length; i++) {
            if (array[i].getId().intern() == id) {
                return i;
            }
        }

        return -1;
    }

    // Builds the outgoing map from a copy of data, then lays field values over it under renamed
    // keys. Land fields go to the top level, findate becomes findate_years, and road parts move
    // into a nested address map. Hide and verification entries leave the contact map, only newly
    // uploaded images are sent, and rental bit masks become lists of option ids. Fields that are
    // null are mostly skipped, so any copied data value under the output key stays. Removals act
    // on the copy.
    public Map<String, Object> toSubmitMap() {
        Map<String, Object> map = new TreeMap<>();
        map.putAll(this.data);
        // The nested property map is dropped. Its usecode and industryType are sent again below as
        // property_usecode and industry_type.
        map.remove("property");
        // Runs before other_remark is removed. remark survives only when remarkDirtied is true.
        removeUnchangedRemark(map);
        map.remove("other_remark");
        String partitionDescValue = (String) map.get("partitionDesc");

        if (this.usecodeProperty != null) {
            LOG.debug("switch property[usecode] to property_usecode");
            map.put("property_usecode", this.usecodeProperty);
        }
        if (this.industryType != null) {
            LOG.debug("switch property[industry_type] to industry_type");
            map.put("industry_type", this.industryType);
        }
        if (this.landTypecodes != null) {
            map.put("land_typecode", this.landTypecodes);
        }
        if (this.isFcType != null) {
            map.put("is_fcType", this.isFcType);
        }
        if (this.urbanLandType != null) {
            map.put("urban_land_type", this.urbanLandType);
        }
        if (this.entrustDueDate != null) {
            map.put("entrustDueDate", this.entrustDueDate);
        }
        if (this.isExclusiveContract != null) {
            map.put("is_exclusive_contract", this.isExclusiveContract);
        }
        if (this.landSection != null) {
            map.put("landSection", this.landSection);
        }
        if (this.landSectionLng != null) {
            map.put("landSectionLng", this.landSectionLng);
        }
        if (this.landSectionLat != null) {
            map.put("landSectionLat", this.landSectionLat);
        }
        if (this.landLotNumber != null) {
            map.put("land_lot_number", this.landLotNumber);
        }
        if (this.isHideLandLotNumber != null) {
            map.put("is_hide_land_lot_number", this.isHideLandLotNumber);
        }
        if (this.coverageRatio != null) {
            map.put("coverageRatio", this.coverageRatio);
        }
        if (this.isBuildingCoverageRatioRefer != null) {
            map.put("is_coverageRatio", this.isBuildingCoverageRatioRefer ? "1" : "0");
        }
        if (this.isEmptyCoverageRatio != null) {
            map.put("is_empty_coverageRatio", this.isEmptyCoverageRatio ? "1" : "0");
        }
        if (this.areaRatio != null) {
            map.put("areaRatio", this.areaRatio);
        }
        if (this.isFloorAreaRatio != null) {
            map.put("is_areaRatio", this.isFloorAreaRatio ? "1" : "0");
        }
        if (this.isEmptyAreaRatio != null) {
            map.put("is_empty_areaRatio", this.isEmptyAreaRatio ? "1" : "0");
        }
        if (this.isLandReadjusted != null) {
            map.put("is_land_readjusted", this.isLandReadjusted);
        }
        if (this.landOwnership != null) {
            map.put("land_ownership", this.landOwnership);
        }
        // A blank width is sent as "0", undoing the blanking done when flat land data was loaded.
        if (this.landRoadWidth != null) {
            map.put("land_road_width", !StringUtils.isEmpty(this.landRoadWidth) ? this.landRoadWidth : "0");
        }
        if (this.landFrontage != null) {
            map.put("land_frontage", this.landFrontage);
        }
        if (this.landDepth != null) {
            map.put("land_depth", this.landDepth);
        }
        // An empty status is sent as 空地, the reverse of what loadLandFieldsFlat does.
        if (this.landCurrentStatus != null) {
            map.put("land_current_status", StringUtils.isEmpty(this.landCurrentStatus) ? "空地" : this.landCurrentStatus);
        }
        if (this.isLandSeparable != null) {
            map.put("is_land_separable", this.isLandSeparable);
        }
        if (this.urbanLandZones != null) {
            map.put("urban_land_zones", normalizeZones(this.urbanLandZones));
        }
        if (this.nonUrbanLandZones != null) {
            map.put("non_urban_land_zones", this.nonUrbanLandZones);
        }
        if (this.nonUrbanLandCategories != null) {
            map.put("non_urban_land_categories", this.nonUrbanLandCategories);
        }
        if (this.basicInfra != null) {
            map.put("basicInfra", this.basicInfra);
        }
        if (this.landSuitableUses != null) {
            map.put("land_suitable_uses", this.landSuitableUses);
        }

        // The age is sent under findate_years, and the original findate key is removed.
        if (this.findate != null) {
            LOG.debug("switch findate_years to findate");
            map.put("findate_years", this.findate);
            map.remove("findate");
        }

        // For agetype "P", when this objind and usecode have no findat option, the age is forced
        // to 0 years and months are dropped.
        List<String> options = AreaRepository.getOptionLabels(this.objind, String.valueOf(this.usecode));
        String agetypeValue = (String) map.get("agetype");
        if (!options.contains("findat") && agetypeValue != null && agetypeValue.equals("P")) {
            map.remove("findate_years");
            map.remove("findate_months");
            map.put("findate_years", 0);
        }

        // For a listing that is not a sale, an unset age (findateType 1, or findate null or 0)
        // with no months blanks all three age keys, overriding the 0 set above. For example, a
        // rental with findate 0.0 and findateMonths 0 sends "" for findateUnknow, findate_months
        // and findate_years.
        if (!this.isSale() && (this.isFindateTypeOne() || this.findate == null || this.findate == 0.0)) {
            if (this.findateMonths == null || this.findateMonths == 0) {
                map.put("findateUnknow", "");
                map.put("findate_months", "");
                map.put("findate_years", "");
            }
        }

        // The contact map is copied before entries are removed, so the contact map inside data
        // keeps them.
        Map contact = (Map) map.get("contact");
        if (contact != null) {
            contact = new LinkedHashMap(contact);
            map.put("contact", contact);
            LOG.debug("remove contact[tel1_hide, tel2_hide]");
            contact.remove("has_ema_ver");
            contact.remove("has_sms_ver");
            contact.remove("has_agt_ver");
            contact.remove("has_sal_ver");
            contact.remove("tel1_hide");
            contact.remove("tel2_hide");
            contact.remove("company_name");
            contact.remove("branch");
            contact.remove("franchise_name");
            contact.remove("franchise_type");
            contact.remove("is_prtdphone");
            contact.remove("hide_phone");
        }

        if (this.isPrtdphone != null) {
            LOG.debug("swtich contact[is_prtdphone] to is_prtdphone");
            map.put("is_prtdphone", this.isPrtdphone);
        }
        // line_url is written every time, as null when the contact had none.
        map.put("line_url", this.contactLineUrl);

        if (this.isSale() && this.listprice != null) {
            map.put("listprice", this.listprice);
        }

        LOG.debug("swtich road, lane, alley, num to address[...]");
        // Road parts move into a nested address map. For usecode 5, addr1 takes the road slot,
        // replacing road. The flat keys are then removed.
        Map<String, Object> address = new TreeMap<>();
        if (this.road != null) {
            address.put("road", this.road);
        }
        if (this.lane != null) {
            address.put("lane", this.lane);
        }
        if (this.alley != null) {
            address.put("alley", this.alley);
        }
        if (this.addrNum != null) {
            address.put("num", this.addrNum);
        }
        if (this.isUsecodeFive()) {
            address.put("road", this.addr1);
        }
        map.put("address", address);
        map.remove("road");
        map.remove("lane");
        map.remove("alley");
        map.remove("num");
        map.remove("addr_num");
        map.remove("addr1");

        // For sales, totalsize carries the size the listing type is measured by: reg_garagesize
        // for usecode 3 and basesize for usecode 5, matching getSizeText. A null field sends
        // totalsize as null.
        if (this.isSale()) {
            if (this.isParkingUsecode()) {
                LOG.debug("switch reg_garagesize to totalsize");
                map.put("totalsize", this.regGaragesize);
                map.remove("reg_garagesize");
            }
            if (this.isUsecodeFive()) {
                LOG.debug("switch basesize to totalsize");
                map.put("totalsize", this.basesize);
                map.remove("basesize");
            }
        }

        map.remove("tel1_hide");
        map.remove("tel2_hide");
        // lay and img are always sent empty. layout_images and images are replaced by only the
        // newly uploaded lists, or by empty lists.
        map.put("lay", new ArrayList<>());
        map.put("img", new ArrayList<>());
        map.remove("layout_images");
        map.remove("images");
        map.put("layout_images", this.newLayoutUploadedImages == null ? new ArrayList<>() : this.newLayoutUploadedImages);
        map.put("images", this.newUploadedImages == null ? new ArrayList<>() : this.newUploadedImages);
        map.remove("new_layout_images");
        map.remove("new_images");
        map.remove("new_layout_uploaded_images");
        map.remove("new_uploaded_images");
        map.remove("sca_wid");
        map.remove("sca_hei");
        map.remove("com_qua");
        map.remove("is_community_verified");
        map.remove("edit_addr");

        // For sales, the tag list is joined with commas, so ["a", "b"] gives "a,b", and a missing
        // list sends "". Listings that are not sales keep whatever custom_tags value data holds.
        if (this.isSale()) {
            String customTagsText = "";
            List customTagList = (List) map.remove("custom_tags");
            if (customTagList != null) {
                Iterator iterator = customTagList.iterator();
                while (iterator.hasNext()) {
                    customTagsText = customTagsText + (String) iterator.next() + ",";
                }
                if (!StringUtils.isEmpty(customTagsText)) {
                    customTagsText = customTagsText.substring(0, customTagsText.lastIndexOf(","));
                }
            }
            map.put("custom_tags", customTagsText);
            Integer customEditFlag = this.isCustomEditFeatureTag;
            map.put("isCustomEditFeatureTag", customEditFlag != null ? customEditFlag : 0);
        }

        // Rentals send store_rent_day as store_rent_month. Each non-null bit mask is sent as the
        // list of option ids it contains.
        if (this.isRental()) {
            map.put("store_rent_month", this.storeRentDay);
            List<Integer> rentalIncludeIds = this.getRentalIncludeIds();
            if (rentalIncludeIds != null) {
                LOG.debug("switch rental_include to array");
                map.put("rental_include", rentalIncludeIds);
            }
            List<Integer> identityIds = this.getIdentityIds();
            if (identityIds != null) {
                LOG.debug("switch identity to array");
                map.put("identity", identityIds);
            }
            List<Integer> equipmentIds = this.getEquipmentIds();
            if (equipmentIds != null) {
                LOG.debug("switch equipment to array");
                map.put("equipment", equipmentIds);
            }
            List<Integer> furnitureIds = this.getFurnitureIds();
            if (furnitureIds != null) {
                LOG.debug("switch furniture to array");
                map.put("furniture", furnitureIds);
            }
            map.remove("store_rent_day");
        }

        // Runs last, so blank sizes are written even after the sale branch removed basesize or
        // reg_garagesize.
        this.blankMissingSizes(map);
        return map;
    }

    // Builds a reduced map holding only hid, objind, remark (when dirtied), fiveAgent_images,
    // fvagt_img, and fiveAgent_image_keep if data has it. fiveAgent_images carries only the newly
    // uploaded images. Removals act on the copy.
    public Map<String, Object> toExtendedMap() {
        Map<String, Object> item = new TreeMap<>();
        item.putAll(this.data);

        // 描述未變時不上傳
        removeUnchangedRemark(item);

        item.put("fvagt_img", new ArrayList<String>());
        item.put("fiveAgent_images",
                this.newFiveAgentUploadedImages != null ?
                        this.newFiveAgentUploadedImages
                        : new ArrayList<String>());

        item.remove("new_fiveAgent_image");
        item.remove("new_fiveAgent_uploaded_images");
        item.remove("fiveAgent_image");
        item.remove("sca_wid");
        item.remove("sca_hei");
        item.remove("com_qua");

        String[] writeKeys = new String[]{
                "hid", "fiveAgent_images", "fvagt_img",
                "fiveAgent_image_keep", "remark", "objind"
        };

        // binarySearch needs the sorted array. keys is a snapshot, so removing from item inside
        // the loop does not disturb the iteration.
        Arrays.sort(writeKeys);

        String[] keys = item.keySet().toArray(new String[0]);

        for (int i = 0, len = keys.length; i < len; i++) {
            if (Arrays.binarySearch(writeKeys, keys[i]) > -1) {
                continue;
            } else {
                item.remove(keys[i]);
            }
        }

        return item;
    }

    // remark is kept only when remarkDirtied is Boolean true; a missing or false marker drops it.
    // The marker itself is always removed, so it never reaches the output. A marker that is not a
    // Boolean throws ClassCastException.
    public void removeUnchangedRemark(Map<String, Object> item) {
        // 沒有變更描述時，不需要存在 item 裡
        if (item.get("remarkDirtied") == null || !(Boolean) item.get("remarkDirtied")) {
            item.remove("remark");
        }
        item.remove("remarkDirtied");
    }

    // sizes without a value are sent as empty strings
    public final void blankMissingSizes(Map<String, Object> map) {
        // Tests the model's fields, not the map, so a size present in the map but null in the
        // field is overwritten with "".
        if (this.getSubsize() == null) {
            map.put("subsize", "");
        }
        if (this.getSharesize() == null) {
            map.put("sharesize", "");
        }
        if (this.getOthersize() == null) {
            map.put("othersize", "");
        }
        if (this.getBasesize() == null) {
            map.put("basesize", "");
        }
        if (this.getRegGaragesize() == null) {
            map.put("reg_garagesize", "");
        }
    }

    // Returns memberTel1 only when both hide flags are 1. In every other case, including either
    // flag being null, it returns contactTel1; for example, tel1Hide 1 and tel2Hide 0 give
    // contactTel1.
    public String getDisplayTel1() {
        if (this.contactTel1Hide != null
                && this.contactTel2Hide != null) {
            if (this.contactTel1Hide == 1) {
                return this.contactTel2Hide == 1 ? this.memberTel1
                        : this.contactTel1;
            }
        }

        return this.contactTel1;
    }

    // Mirrors getDisplayTel1 for the second number, giving memberTel2 only when both flags are 1.
    public String getDisplayTel2() {
        if (this.contactTel1Hide != null
                && this.contactTel2Hide != null) {
            if (this.contactTel1Hide == 1) {
                return this.contactTel2Hide == 1 ? this.memberTel2
                        : this.contactTel2;
            }
        }

        return this.contactTel2;
    }

    // True only when both flags are set, they are not both 1, and tel1Hide is 1; that is, tel1Hide
    // 1 with tel2Hide not 1. For example, (1, 0) gives true, while (1, 1) and (0, 1) give false.
    public boolean isContactTel1Public() {
        return this.contactTel1Hide != null
                && this.contactTel2Hide != null
                && (this.contactTel1Hide != 1
                || this.contactTel2Hide != 1)
                && this.contactTel1Hide == 1;
    }

    // Same rule for the second flag: (0, 1) gives true, while (1, 1) and (1, 0) give false.
    public boolean isContactTel2Public() {
        return this.contactTel1Hide != null
                && this.contactTel2Hide != null
                && (this.contactTel1Hide != 1
                || this.contactTel2Hide != 1)
                && this.contactTel2Hide == 1;
    }

    // Returns 含車位價 only for the exact flag "Y".
    public String getPriceIncludingParkingsText() {
        new DecimalFormat("#,##0.#");
        String value = this.isPriceIncludingParkings;
        if (value != null && value.equals("Y")) {
            return "含車位價";
        }
        return "";
    }

    // Applies only when the options include parsiz and the listing is not usecode 3. A missing
    // reg_garagesize gives 不含車位坪數. Otherwise the size is shown when is_size_including_parkings is
    // "Y", so 8.0 gives 含車位8坪. Every other case returns "".
    public String getParkingSizeIncludedText() {
        List<String> options = AreaRepository.getOptionLabels(this.objind, String.valueOf(this.usecode));
        if (this.regGaragesize == null && options.contains("parsiz") && !this.isParkingUsecode()) {
            return "不含車位坪數";
        }
        if (options.contains("parsiz") && !this.isParkingUsecode() && this.isSizeIncludingParkings()) {
            Double size = this.regGaragesize;
            if (size == null) {
                return "不含車位坪數";
            }
            return String.format("含車位%s坪", this.formatNumber(size));
        }
        return "";
    }

    //租金內含
    public List<Integer> getRentalIncludeIds() {
        // Decodes the rentalInclude bit mask against the rent-include option ids, taking each id
        // as a flag value. With options 1, 2 and 4, a mask of 5 yields [1, 4]. A null mask returns
        // null, which tells toSubmitMap to leave the key as it is.
        if (this.rentalInclude == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (AreaRepository.RentIncludeOption option : AreaRepository
                .getRentIncludes()) {
            int value = Integer.parseInt(option.getId());
            if ((this.rentalInclude & value) == value) {
                list.add(value);
            }
        }

        return list;
    }

    // Joins the titles of matching options with "/" and appends rentalIncludeEtc. When no option
    // matches, the leading slash is stripped, so mask 0 with extra text "X" gives "X". When there
    // is nothing at all, the result is "-".
    public String getRentalIncludeText() {
        if (this.rentalInclude == null) {
            return "-";
        }
        String text = "";

        for (AreaRepository.RentIncludeOption option : AreaRepository.getRentIncludes()) {
            int value = Integer.parseInt(option.getId());
            if ((this.rentalInclude & value) == value) {
                text += String.format("%s/", option.getTit());
            }
        }

        String result = text.trim().replaceAll("/$", "");
        if (!StringUtils.isEmpty(this.rentalIncludeEtc)) {
            result = String.format("%s/%s", result, this.rentalIncludeEtc).replaceAll("^/", "");
        }

        if (result.isEmpty()) {
            return "-";
        }

        return result;
    }

    // contactIdent 2 or 4 selects the agent text in getContactRoleText. contactIdent must be
    // non-null here.
    public boolean isAgentIdent() {
        return this.contactIdent == 2 || this.contactIdent == 4;
    }

    // Appends lane, alley and number with their 巷, 弄 and 號 suffixes and skips empty parts. For
    // example, an empty road, lane "5", no alley and number "10" give "5巷10號".
    public String getRoadText() {
        String text = this.road;
        if (text == null) {
            text = "";
        }
        String laneValue = this.getLane();
        if (laneValue != null && !laneValue.isEmpty()) {
            text = text + String.format("%s巷", laneValue);
        }
        String alleyValue = this.getAlley();
        if (alleyValue != null && !alleyValue.isEmpty()) {
            text = text + String.format("%s弄", alleyValue);
        }
        String numValue = this.getAddrNum();
        if (numValue != null && !numValue.isEmpty()) {
            return text + String.format("%s號", numValue);
        }
        return text;
    }

    public String getCookText() {
        if (this.cook == null) {
            return "";
        }

        for (AreaRepository.RentCookOption option : AreaRepository.getRentCooks()) {
            if (option.getId().equals(this.cook)) {
                return option.getTit();
            }
        }

        return "";
    }

    // Sale listings with usecode 5 never allow editing. Otherwise a null edit_addr, or 1, allows
    // it, while 0 blocks it.
    public boolean isEditAddrAllowed() {
        if (this.isSaleFive()) {
            return false;
        }

        Integer editAddr = this.editAddr;
        return editAddr == null || editAddr == 1;
    }

    // The address rows are conditional only for a listing already saved (it has a hid): they show
    // while its address may still be edited (edit_addr) and a zipcode is on file. A new listing
    // always shows them.
    public boolean isConditionRequired() {
        return this.hasHid();
    }

    public boolean isPrimaryConditionMet() {
        return this.isEditAddrAllowed();
    }

    // A zipcode of only spaces counts as present, because isEmpty does not trim.
    public boolean isSecondaryConditionMet() {
        return !StringUtils.isEmpty(this.zipcode);
    }

    public String getSexText() {
        if (this.sex == null) {
            return "";
        }

        for (AreaRepository.RentSexOption option : AreaRepository.getRentSexes()) {
            if (option.getId().equals(this.sex)) {
                return option.getTit();
            }
        }

        return "";
    }

    // Null or 0 gives 無坪數. Otherwise the result is the size plus whether it includes parking, so
    // 12.5 with flag "Y" gives "12.5坪 (含車位)".
    public String getSharesizeText() {
        Double size = this.getSharesize();
        return size == null || size == 0 ? "無坪數"
                : String.format("%s坪 (%s)", this.formatNumber(size), this.isSharesizeIncluding() ? "含車位" : "不含車位");
    }

    // Unlike the other size texts, 0 is shown as "0坪"; only null gives 無坪數.
    public String getMainSizeText() {
        Double mainsize = this.getMainsize();
        return mainsize == null ? "無坪數" : String.format("%s坪",
                this.formatNumber(mainsize));
    }

    // Always holds the address. The layout row 格局 is added unless one of these holds: the listing
    // is usecode 11; it is usecode 2 with typecode B1, B2 or B6; it is usecode 6 with B1 or B2; or
    // this objind and usecode have no pat option. Rows keep insertion order.
    public Map<String, String> getInfoMap() {
        Integer _usecode = this.usecode;
        String useCode = String.valueOf(_usecode);
        List<String> options = AreaRepository.getOptionLabels(this.objind, useCode);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("地址", this.getAddressText());
        if (this.isUsecodeEleven()
                || (this.isUsecodeTwo() && this.isTypecodeInGroupTwo())
                || (this.isUsecodeSix() && this.isTypecodeInGroupOne())
                || !options.contains("pat")) {

        } else {
            map.put("格局", this.getRoomText());
        }

        return map;
    }

    // A depositM of 0 shows the fixed deposit in 元, so deposit 30000 gives "30000元". Any other
    // value is looked up among the deposit option ids, and no match gives "". depositM must be
    // non-null.
    public String getDepositText() {
        AreaRepository.initialize(this.context);

        List<AreaRepository.RentDepositOption> depositOptions = AreaRepository.getRentDeposits();
        int deposit = this.depositM;

        if (deposit == 0) {
            return String.format("%s元", this.getDeposit());
        }

        for (AreaRepository.RentDepositOption option : depositOptions) {
            int value = Integer.parseInt(option.getId());
            if (value == deposit) {
                return option.getTit();
            }
        }

        return "";
    }

    // binarySearch needs the sort, which orders by text as "12", "3", "5". usecode is compared as
    // text, so a null usecode becomes "null" and is not special.
    public boolean isUsecodeSpecial() {
        String[] specialUseCodes = {"3", "5", "12"};
        Arrays.sort(specialUseCodes);

        return Arrays.binarySearch(specialUseCodes, String.valueOf(this.usecode)) >= 0;
    }

    //管理費
    public String getManageType() {
        AreaRepository.BaseOption selected = null;
        for (AreaRepository.ManageOption option : AreaRepository.getManages()) {
            if (option != null && manage != null && Integer.parseInt(option.getId()) == this.manage) {
                selected = option;
            }
        }

        if (selected == null) {
            return "-";
        }
        if (Integer.parseInt(selected.getId()) == 1) {
            return "-";
        }

        return selected.getTit();
    }

    // Shows securityFee as it is only when manage is set and is not 1; otherwise "-", matching how
    // getManageType treats option 1.
    public String getManageFeeText() {
        if (manage != null && manage != 1) {
            if (securityFee != null) {
                return String.format("%s", securityFee);
            }
        }
        return "-";
    }

    public boolean isFindateTypeOne() {
        Integer findateType = this.getFindateType();
        return findateType != null && findateType == 1;
    }

    // Picks the size the listing type is measured by, the same choice toSubmitMap makes for
    // totalsize: reg_garagesize for a sale with usecode 3, basesize for a sale with usecode 5,
    // otherwise totalsize. For example, totalsize 30.0 gives "30坪".
    public String getSizeText() {
        Double size = null;
        if (this.isSale() && this.isParkingUsecode()) {
            size = this.regGaragesize;
        } else if (this.isSale() && this.isUsecodeFive()) {
            size = this.basesize;
        } else {
            size = this.totalsize;
        }

        if (size == null) {
            return "無坪數";
        }

        return String.format("%s坪", this.formatNumber(size));
    }

    public String getDirectionText() {
        if (this.direction == null) {
            return "-";
        }

        for (AreaRepository.DirectionOption option : AreaRepository.getDirections()) {
            if (option.getId().equals(this.direction)) {
                return option.getTit();
            }
        }

        return "-";
    }

    //設備
    public List<Integer> getEquipmentIds() {
        // Same bit-mask decoding as getRentalIncludeIds, over the rent-equipment options; a null
        // mask gives null.
        if (this.equipment == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();

        for (AreaRepository.RentEquipmentOption option : AreaRepository.getRentEquipments()) {
            int value = Integer.parseInt(option.getId());
            if ((this.equipment & value) == value) {
                list.add(value);
            }
        }

        return list;
    }

    // Titles of the set bits joined by "/", or "-" when the mask is null or nothing matches.
    public String getEquipmentText() {
        if (this.equipment == null) {
            return "-";
        }
        String text = "";

        for (AreaRepository.RentEquipmentOption option : AreaRepository.getRentEquipments()) {
            int value = Integer.parseInt(option.getId());
            if ((this.equipment & value) == value) {
                text += String.format("%s/", option.getTit());
            }
        }

        text = text.replaceAll("/$", "");

        if (text.isEmpty()) {
            return "-";
        }

        return text;
    }

    // Tri-state: null when unknown, true only for "1".
    public Boolean isLandReadjusted() {
        if (this.isLandReadjusted == null) {
            return null;
        }
        return "1".equals(this.isLandReadjusted);
    }

    public String getOthersizeText() {
        Double othersize = this.getOthersize();
        return othersize == null || othersize == 0 ? "無坪數"
                : String.format("%s坪", this.formatNumber(othersize));
    }

    // The parking-name option id as text, or null when no parking type is stored.
    public String getParkingType() {
        return this.parkings == null ? null : String.valueOf(this.parkings);
    }

    // A parking type is stored and it is not option 0, the rental list's 無車位.
    public boolean hasParkings() {
        return this.parkings != null && this.parkings != 0;
    }

    // Sales, and any listing that is not a rental, use the sale parking-name list; rentals use the
    // rental list. The first option whose numeric id equals parkings wins. parkings must be
    // non-null, and no match gives "".
    public String getParkingTypeText() {
        AreaRepository.BaseOption selected = null;

        Iterator<AreaRepository.ParkingNameOption> iterator = this.isSale() || !this.isRental()
                ? AreaRepository.getParkingNames().iterator()
                : AreaRepository.getRentParkingNames().iterator();

        while (iterator.hasNext()) {
            AreaRepository.ParkingNameOption option = iterator.next();
            if (Integer.parseInt(option.getId()) == this.parkings) {
                selected = option;
                break;
            }
        }

        if (selected != null) {
            return selected.getTit();
        }

        return "";
    }

    public String getSubsizeText() {
        Double subsize = this.getSubsize();
        return subsize == null || subsize == 0 ? "無坪數"
                : String.format("%s坪", this.formatNumber(subsize));
    }

    // Removes the first parenthesised part of the option title, so "A(B)" gives "A".
    public String getAgetypeText() {
        if (StringUtils.isEmpty(this.agetype)) {
            return "";
        }

        for (AreaRepository.AgeTypeOption option : AreaRepository.getAgeTypes()) {
            if (option.getId().equals(this.agetype)) {
                return option.getTit().replaceFirst("\\([^)]+\\)", "");
            }
        }

        return "";
    }

    // Compares the tag-stripped otherRemark with the trimmed argument, which must be non-null. The
    // stored text is not trimmed, so spaces around it count as a change.
    public boolean isRemarkChanged(String remark) {
        return !this.getOtherRemarkClean().equals(remark.trim());
    }

    public String getParkingKindText() {
        if (this.parkingsKind == null) {
            return "-";
        }
        AreaRepository.BaseOption selectedOption = null;

        for (AreaRepository.ParkingKindOption option : AreaRepository.getParkingKinds()) {
            if (Integer.parseInt(option.getId()) == this.parkingsKind) {
                selectedOption = option;
                break;
            }
        }

        if (selectedOption != null) {
            return selectedOption.getTit();
        }

        return "";
    }

    // Builds ordered label-to-text rows for the detail view. Size rows appear only for sales other
    // than usecode 5, and the building rows among them are left out for usecode 3. Most other rows
    // appear only when the options for this objind and usecode include the matching code: flo,
    // findat, agetyp, com, par, mng, prtn or dir. 用途 and 型式 are added every time.
    public Map<String, String> getDetailInfoMap() {
        Integer _usecode = this.usecode;
        String useCode = String.valueOf(_usecode);
        List<String> options = AreaRepository.getOptionLabels(this.objind, useCode);

        Map<String, String> map = new LinkedHashMap<>();
        if (this.isSale() && !this.isUsecodeFive()) {
            if (!this.isParkingUsecode()) {
                map.put("建物登記", this.getSizeText());
                map.put("主建物", this.getMainSizeText());
                map.put("附屬建物", this.getSubsizeText());
                map.put("公設", this.getSharesizeText());
                map.put("其他", this.getOthersizeText());
            }

            map.put("土地登記", this.getBasesizeText());
        }

        if (options.contains("flo")) {
            map.put("樓層", this.getFloorsText());
        }

        if (options.contains("findat")) {
            // A findate of 0 shows months, so findateMonths 6 gives "6個月". Otherwise years are
            // shown through formatNumber, so 12.0 gives "12年".
            map.put("屋齡", this.findate == null ? "-"
                    : (this.findate == 0
                    ? String.format("%s個月", this.findateMonths)
                    : String.format("%s年", this.formatNumber(this.findate))));
        }

        //用途
        map.put("用途", this.getUsecodeText());

        if (options.contains("agetyp")) {
            map.put("分類", this.getAgetypeText());
        }

        map.put("型式", this.getTypeName());

        if (!this.isUsecodeTwelve() && !this.isParkingUsecode()) {
            map.put("類型", this.getTypeText());
        }
        if (options.contains("com")) {
            map.put("社區", StringUtils.isEmpty(community) ? "-" : community);
        }

        if (options.contains("par")) {
            // Sales and listings that are not rentals show the parking kind; rentals show the
            // parking name. The sale price and size rows are skipped for usecode 3 and 5.
            map.put("車位類型", this.isSale() || !this.isRental() ? this.getParkingKindText() : this.getParkingTypeText());

            if (this.isSale() && !this.isParkingUsecode() && !this.isUsecodeFive()) {
                map.put("車位價格", this.getParkingsPriceText());
                map.put("車位坪數", this.getRegGaragesizeText());
            }
        }

        if (options.contains("mng")) {
            map.put("管理方式", this.getManageType());
            map.put("管理費", this.getManageFeeText());
        }

        if (options.contains("prtn")) {
            map.put("隔間材質", this.getPartitionText());
        }

        if (this.isRental()) {
            map.put("產權登記", this.getPropertyRightText());
        }

        if (options.contains("dir")) {
            map.put("朝向", this.getDirectionText());
        }

        // Only a lifts value of 1 adds the row. Unknown values, and any other value, leave it out.
        if (this.getLiftsFlag() != null && this.Lifts == 1) {
            map.put("電梯", "有");
        }
        return map;
    }

    // Prefixes addr1 with the first two location names that SrchMgr returns for the zipcode. A
    // null result returns addr1 alone. The list must hold at least two names.
    public String getAddressText() {
        SrchMgr srchMgr = new SrchMgr(this.context);
        List chineseNames = srchMgr.getLocationNames(this.zipcode);

        if (chineseNames == null) {
            return this.addr1;
        }

        return String.format("%s%s%s",
                chineseNames.get(0),
                chineseNames.get(1),
                this.addr1);
    }

    // Same comparison as isRemarkChanged, but against the tag-stripped remark.
    public boolean isRemarkDifferent(String remarkOrOtherRemark) {
        return !this.getRemarkClean().equals(remarkOrOtherRemark.trim());
    }

    public String getParkingsPriceText() {
        Double parkingsPrice = this.getParkingsPrice();
        return parkingsPrice == null || parkingsPrice == 0 ? "-" : String.format("%s萬",
                this.formatNumber(parkingsPrice));
    }

    // Looks typecode up in AreaRepository's full type-code list, unlike loadTitles, which searches
    // the use code's own types.
    public String getTypeText() {
        List<AreaRepository.TypeCodeEntry> list = AreaRepository.getTypeCodes();

        if (typecode == null) {
            return "";
        }

        for (AreaRepository.TypeCodeEntry option : list) {
            if (option.getId().equals(typecode)) {
                return option.getTit();
            }
        }

        return "";
    }

    // "0" is the whole building 整棟, "-2" becomes B2, "+3" becomes 頂樓加蓋3樓, and anything else
    // becomes "N樓". A non-empty floorsMax adds a range and surfloors adds the total, so floors
    // "3", floorsMax "5" and surfloors 12 give "3樓~5樓/12樓". floors must be non-null.
    public String getFloorsText() {
        String floors = this.floors;
        String title = "";
        if (floors.equals("0")) {
            title = "整棟";
        } else if (floors.matches("-\\d+")) {
            title = String.format("B%s", floors.replace("-", ""));
        } else if (floors.matches("[+]\\d+")) {
            title = String.format("頂樓加蓋%s樓", floors.replace("+", ""));
        } else {
            title = String.format("%s樓", floors);
        }

        if (!StringUtils.isEmpty(this.floorsMax)) {
            if (this.floorsMax.matches("[+]\\d+")) {
                title += String.format("~頂樓加蓋%s樓", this.floorsMax.replace("+", ""));
            } else {
                title += String.format("~%s樓", this.floorsMax);
            }
        }

        title += String.format("/%s樓", this.surfloors);

        return title;
    }

    public String getBasesizeText() {
        Double basesize = this.getBasesize();
        return basesize == null || basesize == 0 ? "無坪數" : String.format("%s坪",
                this.formatNumber(basesize));
    }

    // An open plan (propertyOpenPattern 1) replaces the counts. Otherwise non-zero bedroom, living
    // room and bathroom counts come first, then balcony, kitchen and chamber counts after a dash;
    // 3, 2, 1.5 and balcony 1 give "3房2廳1.5衛-1陽台". bedrooms, livingrooms and bathrooms must be
    // non-null.
    public String getRoomText() {
        if (this.propertyOpenPattern != null && this.propertyOpenPattern == 1) {
            return "開放式空間";
        }

        String text = "";

        if (this.bedrooms != 0) {
            text += String.format("%s房", this.bedrooms);
        }

        if (this.livingrooms != 0) {
            text += String.format("%s廳", this.livingrooms);
        }

        if (this.bathrooms != 0) {
            text += String.format("%s衛", this.formatNumber(this.bathrooms));
        }

        if ((this.balcony != null && this.balcony != 0)
                || (this.kitchen != null && this.kitchen != 0)
                || (this.chamber != null && this.chamber != 0)) {
            if (text.length() > 0) {
                text += "-";
            }
            if (this.balcony != null && this.balcony != 0) {
                text += String.format("%s陽台", this.balcony);
            }
            if (this.kitchen != null && this.kitchen != 0) {
                text += String.format("%s廚房", this.kitchen);
            }
            if (this.chamber != null && this.chamber != 0) {
                text += String.format("%s室", this.formatNumber(this.chamber));
            }
        }

        return text;
    }

    // The last option whose id equals partition is chosen. Option 5 shows the free-text
    // partitionDesc instead of its title, or "-" when that text is empty.
    public String getPartitionText() {
        if (this.partition == null) {
            return "-";
        }

        AreaRepository.BaseOption selected = null;
        for (AreaRepository.PartitionOption option : AreaRepository.getPartitions()) {
            if (Integer.parseInt(option.getId()) == this.partition) {
                selected = option;
            }
        }

        if (selected == null) {
            return "-";
        }

        if (Integer.parseInt(selected.getId()) == 5) {
            if (StringUtils.isEmpty(this.partitionDesc)) {
                return "-";
            }
            return this.partitionDesc;
        }

        return selected.getTit();
    }

    // null shows 系統計算 and 0 shows 無單價. Other values use up to two decimals with comma grouping, so
    // 1234.5 gives "1,234.5萬/坪".
    public String getPriceText() {
        if (this.singlePrice == null) {
            return "系統計算";
        }

        if (this.singlePrice == 0) {
            return "無單價";
        }

        DecimalFormat groupByComma = new DecimalFormat("#,###.##");

        return String.format("%s萬/坪", groupByComma.format(this.singlePrice));
    }

    // A null shortRent gives "" and "N" gives 不可以. A storeRentDay that matches an option id gives
    // that option's title. Any other value is shown as a count of months, so "5" gives "5個月".
    public String getStoreRentText() {
        if (this.shortRent == null) {
            return "";
        }

        if (this.shortRent.equals("N")) {
            return "不可以";
        }

        for (AreaRepository.StoreRentDayOption option : AreaRepository
                .getStoreRentDays()) {
            if (option.getId().equals(this.storeRentDay)) {
                return option.getTit();
            }
        }

        return String.format("%s個月", this.storeRentDay);
    }

    //家具
    public List<Integer> getFurnitureIds() {
        // Same bit-mask decoding over the rent-furniture options; a null mask gives null.
        if (this.furniture == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();

        for (AreaRepository.RentFurnitureOption option : AreaRepository.getRentFurniture()) {
            int value = Integer.parseInt(option.getId());
            if ((this.furniture & value) == value) {
                list.add(value);
            }
        }

        return list;
    }

    public String getFurnitureText() {
        if (this.furniture == null) {
            return "-";
        }
        String text = "";

        for (AreaRepository.RentFurnitureOption option : AreaRepository.getRentFurniture()) {
            int value = Integer.parseInt(option.getId());
            if ((this.furniture & value) == value) {
                text += String.format("%s/", option.getTit());
            }
        }

        text = text.replaceAll("/$", "");

        if (text.isEmpty()) {
            return "-";
        }

        return text;
    }

    public String getPetText() {
        if (this.pet == null) {
            return "";
        }

        for (AreaRepository.RentPetOption option : AreaRepository.getRentPets()) {
            if (option.getId().equals(this.pet)) {
                return option.getTit();
            }
        }

        return "";
    }

    // Rentals show rent in 元 up to 99999 and in whole 萬 above that, the long division dropping the
    // remainder: 125000 gives "12萬" and 25000 gives "25,000元". Sales show listprice rounded to a
    // whole number in 萬, so 1288.6 gives "1,289萬". The value used must be non-null.
    public String getPriceDisplay() {
        NumberFormat groupByComma = new DecimalFormat("#,##0.#");

        if (this.objind.intern() == "R") {
            long priceRental = this.rental;
            if (priceRental > 99999) {
                return String.format("%s萬", groupByComma.format(priceRental / 10000));
            } else {
                return String.format("%s元", groupByComma.format(priceRental));
            }
        }

        double priceSale = Math.round(this.getListprice());
        return String.format("%s萬", groupByComma.format(priceSale));
    }

    // Returns the title of the entry in this objind's use-code table whose numeric id equals
    // usecode. usecode must be non-null.
    public String getTypeName() {
        for (AreaRepository.UseCodeEntry entry : AreaRepository.getUseCodesFor(this.objind)) {
            if (Integer.parseInt(entry.getId()) == this.usecode) {
                return entry.getTit();
            }
        }
        return "";
    }

    // Joins 修改 or 刊登, chosen by whether a hid exists, with the sale or rental label; a new rental
    // gives "刊登出租物件".
    public String getPageTitle() {
        boolean sale = this.isSale();
        return String.format("%s%s", this.hasHid() ? "修改" : "刊登",
                sale ? "出售廣告" : "出租物件");
    }

    // The interned comparison matches equal text, and the first match wins. An unknown right gives
    // "-".
    public String getPropertyRightText() {
        if (this.propertyRight == null) {
            return "-";
        }

        AreaRepository.BaseOption selected = null;
        for (AreaRepository.PropRightOption option : AreaRepository.getPropRights()) {
            if (option.getId().intern() == this.propertyRight.intern()) {
                selected = option;
                break;
            }
        }

        if (selected == null) {
            return "-";
        }

        return selected.getTit();
    }

    // With no usecodeProperty the result is "". When no option matches, the raw code is returned.
    public String getUsecodeText() {
        String usecodeProperty = this.usecodeProperty;
        if (usecodeProperty == null) {
            return "";
        }

        for (AreaRepository.PropUseOption option : AreaRepository.getPropUseCodes()) {
            if (option.getId().equals(usecodeProperty)) {
                return option.getTit();
            }
        }

        return usecodeProperty;
    }

    // Builds company/category+franchise/branch, then collapses "//" and blanks a lone "/".
    // Franchise type 1 gives [直營] and type 2 gives [加盟]. Company "A" and branch "B" with no
    // franchise give "A//B" and then "A/B". With all parts empty, "//" becomes "/" and then "".
    public String getContactLine() {
        String separator = "/";

        String companyName = this.contactCompanyName != null ? this.contactCompanyName : "";
        String category = (this.contactFranchiseType != null) ? (this.contactFranchiseType == 1 ? "[直營]" : (this.contactFranchiseType == 2 ? "[加盟]" : ""))
                : "";
        String franchiseName = this.contactFranchiseName != null ? contactFranchiseName : "";
        String branch = this.contactBranch != null ? this.contactBranch : "";
        String lines = String.format("%s%s%s%s%s%s", companyName, separator, category, franchiseName, separator, branch)
                .replaceAll("//", "/").replaceAll("^/$", "");

        return lines;
    }

    // The category tag for franchise type 1 or 2, followed by the franchise name, so type 2 with
    // name "X" gives "[加盟]X".
    public String getFranchiseText() {
        String category = (this.contactFranchiseType != null) ? (this.contactFranchiseType == 1 ? "[直營]" : (this.contactFranchiseType == 2 ? "[加盟]" : ""))
                : "";
        String franchiseName = this.contactFranchiseName != null ? contactFranchiseName : "";
        String lines = String.format("%s%s", category, franchiseName).replaceAll("//", "/");
        return lines;
    }

    // The SMS text comes first. The occupation suffix is added when hasAgtVer is 1 or, failing
    // that, when hasSalVer is 1. Without SMS verification the result starts with the separator: "
    // / 職業認證已完成".
    public String getVerifiedText() {
        String suffix = "";
        String text = this.hasSmsVer != null && this.hasSmsVer == 1 ? "簡訊已認證" : "";
        StringBuilder builder = new StringBuilder().append(text);
        if (this.hasAgtVer == null || this.hasAgtVer != 1) {
            if (this.hasSalVer != null && this.hasSalVer == 1) {
                suffix = " / 職業認證已完成";
            }
        } else {
            suffix = " / 職業認證已完成";
        }
        return builder.append(suffix).toString();
    }

    // null when unknown, -1 also counts as unknown
    public Boolean getLiftsFlag() {
        Integer lifts = this.Lifts;
        if (lifts == null) {
            return null;
        }
        int value = lifts;
        if (value == -1) {
            return null;
        }
        // Any value other than 1 or -1, such as 0 or 2, gives false.
        return value == 1;
    }

    public String getRegGaragesizeText() {
        Double regGaragesize = this.getRegGaragesize();
        return regGaragesize == null || regGaragesize == 0 ? "無坪數" :
                String.format("%s坪", this.formatNumber(regGaragesize));
    }

    // Agent identity wins over objind. When the contact is not an agent, objind must be non-null.
    public String getContactRoleText() {
        if (this.isAgentIdent()) {
            return "專業代理人";
        }
        if (this.objind.equals("S")) {
            return "屋主自售";
        }
        if (this.objind.equals("R")) {
            return "屋主自租";
        }
        return "屋主";
    }

    // Strips bracketed tags such as "[b]" and "[/b]", so "[b]hi[/b]" gives "hi"; null gives "".
    // The three methods below apply the same pattern to the other remark fields.
    public String getRemarkClean() {
        if (remark == null) {
            return "";
        }

        String remark = this.remark.replaceAll("[\\[\\/\\!]*?[^\\[\\]]*?]", "");
        return remark;
    }

    public String getOtherRemarkClean() {
        if (otherRemark == null) {
            return "";
        }

        String otherRemark = this.otherRemark.replaceAll("[\\[\\/\\!]*?[^\\[\\]]*?]", "");
        return otherRemark;
    }

    public String getRemarkWithHtmlClean() {
        if (remarkWithHtml == null) {
            return "";
        }

        String remark = this.remarkWithHtml.replaceAll("[\\[\\/\\!]*?[^\\[\\]]*?]", "");
        return remark;
    }

    public String getOtherRemarkWithHtmlClean() {
        if (otherRemarkWithHtml == null) {
            return "";
        }

        String otherRemark = this.otherRemarkWithHtml.replaceAll("[\\[\\/\\!]*?[^\\[\\]]*?]", "");
        return otherRemark;
    }

    // Same bit-mask decoding over the rental identity options; a null mask gives null.
    public List<Integer> getIdentityIds() {
        if (this.identity == null) {
            return null;
        }
        List<Integer> list = new ArrayList<>();

        for (AreaRepository.RentIdentity2Option option : AreaRepository.getRentIdentities2()) {
            int value = Integer.parseInt(option.getId());
            if ((this.identity & value) == value) {
                list.add(value);
            }
        }

        return list;
    }

    // 0 means no requirement (不限). Otherwise the titles of the set bits are joined by "/", and a
    // mask with no matching bits gives "".
    public String getIdentityText() {
        if (this.identity == null) {
            return "-";
        }

        if (this.identity == 0) {
            return "不限";
        }

        String text = "";

        for (AreaRepository.RentIdentity2Option option : AreaRepository.getRentIdentities2()) {
            int value = Integer.parseInt(option.getId());
            if ((this.identity & value) == value) {
                text += String.format("%s/", option.getTit());
            }
        }

        return text.replaceAll("/$", "");
    }

    // Returns a new HashSet on each call, so order is lost and changes to the set do not reach
    // basicInfra.
    public Set<String> getBasicInfraSet() {
        Set<String> basicInfraSet = new HashSet<>();

        if (this.basicInfra != null && this.basicInfra.size() > 0) {
            basicInfraSet.addAll(this.basicInfra);
        }
        return basicInfraSet;
    }

    // When no option matches, the raw landlord value is shown; when the value is null, "-" is
    // shown.
    public String getLandlordText() {
        if (this.landlord == null) {
            return "-";
        }

        for (AreaRepository.LandlordOption option : AreaRepository.getRentLandlords()) {
            if (option.getId().equals(this.landlord)) {
                return option.getTit();
            }
        }

        return this.landlord;
    }

    public String getServiceFeeText() {
        if (serviceFee == null) {
            return "";
        }

        AreaRepository.BaseOption selected = null;
        for (AreaRepository.ServiceFeeOption option : AreaRepository.getServiceFees()) {
            if (Integer.parseInt(option.getId()) == serviceFee) {
                selected = option;
                break;
            }
        }

        if (selected == null) {
            return "";
        }
        return selected.getTit();
    }

    // Identity and landlord rows appear only for rentals outside usecodes 3, 5 and 12 that are
    // also not usecode 2, 6 or 11. Equipment and furniture rows appear for rentals outside 3, 5
    // and 12. 租金內含 is added every time.
    public Map<String, String> getRentRequirementMap() {
        Map<String, String> map = new LinkedHashMap<>();
        if (this.isRentalNonSpecial() && !this.isUsecodeSix() && !this.isUsecodeEleven() && !this.isUsecodeTwo()) {
            map.put("身份要求", this.getIdentityText());
        }
        map.put("租金內含", this.getRentalIncludeText());
        if (this.isRentalNonSpecial()) {
            if (!this.isUsecodeSix() && !this.isUsecodeEleven() && !this.isUsecodeTwo()) {
                map.put("房東同住", this.getLandlordText());
            }
            map.put("提供設備", this.getEquipmentText());
            map.put("提供傢俱", this.getFurnitureText());
        }
        return map;
    }

    // Short-term rent and move-in rows are added every time. Cooking, pet and sex rows follow the
    // same usecode rule as the identity row in getRentRequirementMap.
    public Map<String, String> getRentConditionMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("短期租賃", this.getStoreRentText());
        map.put("可遷入日", this.getImmigrateText());
        if (this.isRentalNonSpecial() && !this.isUsecodeSix() && !this.isUsecodeEleven() && !this.isUsecodeTwo()) {
            map.put("開伙", this.getCookText());
            map.put("養寵物", this.getPetText());
            map.put("性別要求", this.getSexText());
        }
        return map;
    }

    // Cover images first, then layout images, in a new list; null lists are skipped.
    public List<String> getAllImages() {
        List<String> images = this.getImages();
        List<String> layoutImages = this.getLayoutImages();
        List<String> allImages = new ArrayList<>();
        if (images != null) {
            allImages.addAll(images);
        }
        if (layoutImages != null) {
            allImages.addAll(layoutImages);
        }
        return allImages;
    }

    // Reformats a yyyy-MM-dd date into the 年月日 form. Text that does not parse is logged and
    // returned unchanged.
    public String getImmigrateText() {
        if (this.immigrateDate == null) {
            return "";
        }
        try {
            return new SimpleDateFormat("yyyy年MM月dd日")
                    .format(new SimpleDateFormat("yyyy-MM-dd").parse(this.immigrateDate));
        } catch (ParseException ex) {
            LOG.error("", ex);
            return this.immigrateDate;
        }
    }

    // The usecode predicates below unbox usecode, so it must be non-null when they are called.
    public boolean isUsecodeFive() {
        return this.usecode == 5;
    }

    public boolean isParkingUsecode() {
        return this.usecode == 3;
    }

    public boolean isUsecodeTwo() {
        return this.usecode == 2;
    }

    public boolean isUsecodeEleven() {
        return this.usecode == 11;
    }

    public boolean isUsecodeTwelve() {
        return this.usecode == 12;
    }

    public boolean isUsecodeSix() {
        return this.usecode == 6;
    }

    // True for sales with usecode 1, 2, 4, 6 or 12, compared as text.
    public boolean isUsecodeInSet() {
        return this.isSale() && Arrays.asList("1", "2", "6", "12", "4").contains(String.valueOf(this.usecode));
    }

    // objind is interned and compared by reference, which matches equal text. objind must be
    // non-null.
    public boolean isRental() {
        return this.objind.intern() == "R";
    }

    public boolean isSale() {
        return this.objind.intern() == "S";
    }

    public boolean isRentalNonSpecial() {
        return this.isRental() && !this.isUsecodeSpecial();
    }

    public boolean isSaleAndTwelve() {
        return this.isSale() && this.isUsecodeTwelve();
    }

    public boolean isSaleFive() {
        return this.isUsecodeFive() && this.isSale();
    }

    public boolean isFcType() {
        return "1".equals(this.isFcType);
    }

    public boolean isNoRoadAccess() {
        return noRoadAccess != null && noRoadAccess == true;
    }

    public boolean isHideLandLotNumber() {
        return "1".equals(this.isHideLandLotNumber);
    }

    public boolean isExclusiveContract() {
        return "1".equals(this.isExclusiveContract);
    }

    // True for null and for any value other than "1".
    public boolean isNotLandLot() {
        return !"1".equals(this.isLandLot);
    }

    // These flags count as set only for the exact text "Y"; null reads as false.
    public boolean isPriceIncludingParkings() {
        return this.isPriceIncludingParkings != null ?
                this.isPriceIncludingParkings.intern() == "Y" : false;
    }

    public boolean isEmptyLand() {
        return this.isEmptyLand != null && this.isEmptyLand;
    }

    public boolean isSizeIncludingParkings() {
        return this.isSizeIncludingParkings != null ?
                this.isSizeIncludingParkings.intern() == "Y" : false;
    }

    public boolean isSharesizeIncluding() {
        return this.isSharesizeIncludingParkings != null ?
                this.isSharesizeIncludingParkings.intern() == "Y" : false;
    }

    public String getContactTel1() {
        return contactTel1;
    }

    public String getContactTel2() {
        return contactTel2;
    }

    public Integer getContactTel1Hide() {
        return contactTel1Hide;
    }

    public Integer getContactTel2Hide() {
        return contactTel2Hide;
    }

    public String getLandLotNumber() {
        return landLotNumber;
    }

    public String getLandOwnership() {
        return landOwnership;
    }

    public String getLandRoadWidth() {
        return landRoadWidth;
    }

    public String getRentalIncludeEtc() {
        return rentalIncludeEtc;
    }

    public String getLandSection() {
        return this.landSection;
    }

    public String getRoad() {
        return this.road;
    }

    // A null field gives a new empty list that is not stored, so adding to it does not change the
    // model. The other land list getters below behave the same way.
    public List<String> getLandSuitableUses() {
        return this.landSuitableUses == null ? new ArrayList<>()
                : this.landSuitableUses;
    }

    public String getSecurityFee() {
        return securityFee;
    }

    public List<String> getLandTypecodes() {
        if (this.landTypecodes == null) {
            return new ArrayList<>();
        } else {
            return this.landTypecodes;
        }
    }

    public String getLandlord() {
        return landlord;
    }

    public Integer getServiceFee() {
        return serviceFee;
    }

    public Integer getIsCommunityVerified() {
        return isCommunityVerified;
    }

    public String getCook() {
        return cook;
    }

    public String getLane() {
        return this.lane;
    }

    public List<String> getLayoutImages() {
        return layoutImages;
    }

    public String getSex() {
        return sex;
    }

    public Double getListprice() {
        return listprice;
    }

    public Boolean getIsEmptyAreaRatio() {
        return isEmptyAreaRatio;
    }

    public Integer getLivingrooms() {
        return livingrooms;
    }

    public Double getSharesize() {
        return sharesize;
    }

    public Boolean getIsEmptyCoverageRatio() {
        return isEmptyCoverageRatio;
    }

    public Double getMainsize() {
        return mainsize;
    }

    public Long getDeposit() {
        return deposit;
    }

    public String getShortRent() {
        return this.shortRent;
    }

    public Integer getDepositM() {
        return depositM;
    }

    public Integer getManage() {
        return manage;
    }

    public Double getSinglePrice() {
        return singlePrice;
    }

    public String getDirection() {
        return this.direction;
    }

    public String getManageDesc() {
        return manageDesc;
    }

    public List<String> getNonUrbanLandCategories() {
        return this.nonUrbanLandCategories != null ? this.nonUrbanLandCategories : new ArrayList();
    }

    public String getEntrustDueDate() {
        return entrustDueDate;
    }

    public List<String> getNonUrbanLandZones() {
        List<String> newList = this.nonUrbanLandZones != null ? this.nonUrbanLandZones : new ArrayList();
        return newList;
    }

    public Integer getEquipment() {
        return this.equipment;
    }

    public Boolean getIsFloorAreaRatio() {
        return isFloorAreaRatio;
    }

    public String getObjind() {
        return objind;
    }

    public String getStoreRentDay() {
        return this.storeRentDay;
    }

    public Boolean getIsCoverageRatioRefer() {
        return isBuildingCoverageRatioRefer;
    }

    public Integer getPropertyOpenPattern() {
        return propertyOpenPattern;
    }

    public Integer getStoreRentDayO() {
        return this.storeRentDayO;
    }

    public Double getOthersize() {
        return othersize;
    }

    public Double getFindate() {
        return findate;
    }

    public String getIsLandSeparable() {
        return isLandSeparable;
    }

    public String getAddrNum() {
        return this.addrNum;
    }

    public Integer getFindateMonths() {
        return findateMonths;
    }

    public Integer getParkings() {
        return parkings;
    }

    public Double getSubsize() {
        return subsize;
    }

    public String getAgetype() {
        return this.agetype;
    }

    public Integer getFindateType() {
        return this.findateType;
    }

    public String getFindateUnknow() {
        return findateUnknow;
    }

    public Integer getParkingsKind() {
        return parkingsKind;
    }

    public Integer getSurfloors() {
        return surfloors;
    }

    public String getAlley() {
        return this.alley;
    }

    public String getFloors() {
        return floors;
    }

    public String getIsPriceIncludingParkings() {
        return isPriceIncludingParkings;
    }

    public Double getTotalsize() {
        return totalsize;
    }

    public String getFloorsMax() {
        return floorsMax;
    }

    public Double getParkingsPrice() {
        return parkingsPrice;
    }

    public Integer getBalcony() {
        return balcony;
    }

    public Double getBasesize() {
        return basesize;
    }

    public Integer getPartition() {
        return partition;
    }

    public String getTypecodeTitle() {
        return typecodeTitle;
    }

    public Double getBathrooms() {
        return bathrooms;
    }

    public String getPartitionDesc() {
        return partitionDesc;
    }

    public String getUrbanLandType() {
        return urbanLandType;
    }

    public Integer getBedrooms() {
        return bedrooms;
    }

    public Integer getFurniture() {
        return furniture;
    }

    public String getPet() {
        return pet;
    }

    public List<String> getUrbanLandZones() {
        return this.urbanLandZones != null ? this.urbanLandZones : new ArrayList();
    }

    public String getBuildDate() {
        return buildDate;
    }

    public Integer getUsecode() {
        return usecode;
    }

    public Integer getChamber() {
        return chamber;
    }

    public String getCommunity() {
        return this.community;
    }

    public String getIsSharesizeIncludingParkings() {
        return isSharesizeIncludingParkings;
    }

    public String getPropertyRight() {
        return propertyRight;
    }

    public String getUsecodeTitle() {
        return usecodeTitle;
    }

    public String getContactBranch() {
        return contactBranch;
    }

    public String getVideo() {
        return video;
    }

    public String getContactCompanyName() {
        return contactCompanyName;
    }

    public String getUsecodeProperty() {
        return this.usecodeProperty;
    }

    public String getYoutube() {
        return youtube;
    }

    public Integer getIsCustomEditFeatureTag() {
        return isCustomEditFeatureTag;
    }

    public String getIsSizeIncludingParkings() {
        return isSizeIncludingParkings;
    }

    public String getZipcode() {
        return zipcode;
    }

    public Double getRegGaragesize() {
        return regGaragesize;
    }

    public Integer getContactIdent() {
        return contactIdent;
    }

    public String getHname() {
        return this.hname;
    }

    public Integer getIdentity() {
        return identity;
    }

    public Integer getKitchen() {
        return kitchen;
    }

    public Integer getIsPrtdphone() {
        return isPrtdphone;
    }

    public String getAreaRatio() {
        return areaRatio;
    }

    public String getContactLineUrl() {
        return contactLineUrl;
    }

    public String getContactName() {
        return contactName;
    }

    public List<String> getImages() {
        return images;
    }

    public String getCoverageRatio() {
        return coverageRatio;
    }

    public Integer getOwnerAgentDeclare() {
        return ownerAgentDeclare;
    }

    public String getLandCurrentStatus() {
        return landCurrentStatus;
    }

    public String getImmigrateDate() {
        return this.immigrateDate;
    }

    public String getLandDepth() {
        return landDepth;
    }

    public Long getRental() {
        return rental;
    }

    public String getLandFrontage() {
        return landFrontage;
    }

    public Integer getRentalInclude() {
        return rentalInclude;
    }
}
