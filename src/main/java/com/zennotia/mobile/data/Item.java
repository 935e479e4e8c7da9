/*
 * Holds one listing as a mutable bean, filled by Gson (the @SerializedName annotations map
 * alternate JSON keys) or by its setters, and read through getters by list, detail and map code.
 * As a ClusterItem it gives map clustering a position built from lat and lng, and a title and
 * snippet that both come from hname. Several values come in two spellings (eHid and ehid,
 * sort_score and sortScore, mainSize and mainsize, maxPrice and maxprice), and a few getters
 * choose between a pair with a fixed preference. Flag getters turn "1" strings, status letters and
 * nullable Booleans into plain answers. Custom Java serialization writes the JsonObject otherData
 * as JSON text after the default fields, and reads it back in the same order.
 */
package com.zennotia.mobile.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

import com.google.maps.android.clustering.ClusterItem;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Default serialization writes every non-static, non-transient field except otherData, so any
 * object placed in a field such as itemContact, itemCommunity or the collection fields must itself
 * be serializable or writeObject fails with NotSerializableException.
 */
public class Item implements Serializable,ClusterItem {


    /**
     * Streams written earlier carry this number, and readObject rejects them with
     * InvalidClassException if it changes, so keep it fixed as long as old streams must stay
     * readable.
     */
    public static final long serialVersionUID = 2055599642261046976L;

    /**
     * Both spellings of this id are kept: geteHid prefers eHid and falls back to ehid, seteHid
     * writes both, and setEhid writes only ehid.
     */
    private String eHid = "";
    private String ehid = "";
    /**
     * getTitle and getSnippet both return this value, so the map clustering library shows it for a
     * marker.
     */
    private String hname = "";
    private String objind = "";
    private String name;
    private String cover;
    /**
     * Fields with a "" initializer hold the empty string until replaced when the object comes from
     * the no-arg constructor, while fields without one, such as name, cover and road, start null;
     * getters return whatever is stored.
     */
    private String price = "";
    private String disPrice = "";
    private String address = "";
    private String road;
    /**
     * Boxed on purpose so absence is null, but getPosition unboxes lat and lng, so a marker cannot
     * be built until both are set.
     */
    private Double lat;
    private Double lng;
    private String image;
    private String[] images;
    private String[] fiveAgentImages;
    private String totalSize = "";
    private String totalSizeAndParking = "";
    private String unitPrice = "";
    private String parkingsPrice = "";
    private String parkingsPriceIncluded = "";
    private String parkingsKind;
    private String parkingsRental;
    private String layout = "";
    private String floor = "";
    private String floors = "";
    private String propertyUsecode = "";
    private String baseSize = "";
    private String mainSize = "";
    private String mainsize = "";
    private String subSize = "";
    private String shareSize = "";
    private String regGarageSize = "";
    private String otherSize = "";
    private String usecodeName = "";
    private String industryType = "";
    private String typecodeName = "";
    private String itemUseType = "";
    private String houseAge = "";
    private String management = "";
    private String securityFee = "";
    private String community = "";
    private String communityRealName = "";
    private String remark = "";
    private String otherRemark = "";
    private String zipcode = "";
    private String city = "";
    private String zipcodeId = "";
    private String cityId = "";
    private String area = "";
    private String status = "";
    private String onsale = "";
    private String layoutImage = "";
    public String commEndDateFmt = "";
    private String parking = "";
    private String direction = "";
    private String garage = "";
    private String manageDesc = "";
    private String layoutAdditionDesc = "";
    private String nearSchool = "";
    private String nearMarket = "";
    private String nearPark = "";
    private String transport = "";
    private String nearMrt = "";
    private String nearSports = "";
    private String nearOther = "";
    private String nearMotor = "";
    private String company = "";
    private String video;
    private String youtube;
    /**
     * Starts at 0 rather than null, so getRemainManualSortableNumber returns 0 unless a setter or
     * deserializer stores another value, including null.
     */
    private Long remainManualSortableNumber = 0L;
    /**
     * Not transient, yet never written by defaultWriteObject: writeObject nulls it around that
     * call and then writes its JSON text separately.
     */
    private JsonObject otherData;
    private String closedate = "";
    private String isClose = "";
    private String isDown = "";
    private String isEdit = "";
    private String isSort = "";
    private String isOpen = "";
    private String isDel = "";
    private String isExtend = "";
    private String isOnsale = "";
    private String isShare = "";
    private String isVisitedAt = "";
    /**
     * maxPrice and maxprice are separate fields with separate getters; no method reconciles them,
     * so callers must read the spelling their source filled.
     */
    private String maxPrice;
    private String maxprice;
    private String nearPoiTitle = "";
    private String nearPoiName = "";
    private String nearPoiDistance = "";
    private List<String> keywordTags;
    private List<String> question;
    private String lifts = "";
    private String findate;
    private String loanPrice;
    private String loanCalcPrice;
    private String singleprice = "";
    private String loanCalcUrl;
    private String sizeType = "";
    private String addressNumber = "";
    private String coverageRatio = "";
    private String areaRatio = "";
    /**
     * Written by both setIsRatio and setRatio; starts false instead of null, so getIsRatio returns
     * false until one of them stores something else.
     */
    private Boolean isRatio = false;
    private String ownership = "";
    private String propertyRight;
    private String readjusted = "";
    private String landRoadWidth = "";
    private String landFrontage = "";
    private String landDepth = "";
    private String landCurrentStatus = "";
    private String landInfrastructure = "";
    private String isLandSeparable = "";
    private String landArea = "";
    private String landAreaData = "";
    private String landUseType = "";
    private String landSuitableUses = "";
    private final Logger kLog = LoggerFactory.getLogger(Item.class);
    private String shortLayout;
    private String totalsize;
    private String typecode;
    private String lift;
    /**
     * Raw key/value map read only through getLandQuestion, which copies the eight known keys into
     * a LandQuestion on each call.
     */
    private Map<String, String> landQuestion;
    /**
     * These three start as empty collections so getters return non-null containers by default, but
     * their setters accept any reference, null included.
     */
    private List<Map<String, String>> keywordTagList = new ArrayList<>();
    private LinkedHashMap<String, Object> gaDataLayer = new LinkedHashMap<>();
    private LinkedHashMap<String, Object> gaDataLayer4CallToAction = new LinkedHashMap<>();
    /**
     * Two spellings of the same score; getSortScore returns sort_score when non-null, otherwise
     * sortScore, otherwise 0.0.
     */
    public Double sort_score;
    public Double sortScore;
    /**
     * Gson reads this from either the "fromId" or the "from_id" key and writes it as "fromId";
     * fromType below works the same way.
     */
    @SerializedName(alternate = "from_id", value = "fromId")
    private String fromId;
    @SerializedName(alternate = "from_type", value = "fromType")
    private String fromType;
    /**
     * isnew, isNew and isNewItem are three independent fields with separate accessors; none of
     * them is derived from another.
     */
    public Integer isnew;
    private Integer adv;
    String agetypeName;
    String group;
    private String userId;
    private String staticMapImage;
    private Long hid;
    private Long rawPrice;
    public Long rentalraw;
    public Double modtimeraw;
    public Long priceraw;
    public Double totalsizeraw;
    public Double singlepriceraw;
    /**
     * Package-private nullable flags; the getters of isFc, isRecom and is_prior_spec map null to
     * false, while getDistanceTag, getSizeTag, getPriceTag and getFclandTag return the raw value,
     * null included.
     */
    Boolean distanceTag;
    Boolean sizeTag;
    Boolean priceTag;
    Boolean is_prior_spec;
    Boolean isRecom;
    Integer score;
    Boolean isFc;
    Boolean fclandTag;
    String landmarkDistance;
    /**
     * Nullable, and isAdv() treats null as true, unlike the other Boolean flags; it is separate
     * from the Integer adv.
     */
    private Boolean isAdv;
    private Boolean isNewRecom;
    String distance;
    /**
     * isLand() also answers true when this code equals 5, even if the isLand flag is false.
     */
    Integer usecode;
    /**
     * Only ever handed out as a copy by getListInformReason, so callers cannot change the stored
     * map through the getter.
     */
    Map<String, String> listInformReason;
    private boolean isFactory;
    private boolean isHotSell;
    public boolean isNewItem;
    private ItemContact itemContact;
    private ItemCommunity itemCommunity;
    private boolean isLowerPrice;
    private boolean isPrtdphone;
    private boolean isShopGold;
    private boolean isLand;
    private boolean isAgentShop;
    private boolean isFavorite;
    private boolean unitPriceExcludeGarage;
    private boolean isSystemSinglePrice;
    private boolean isAILoan;
    private boolean isNew;
    /**
     * Read by isPriceTag(); the separate priceTag field is read by getPriceTag(), so each pair of
     * setter and getter must be used together.
     */
    private Boolean isPriceTag;
    private boolean isNearMrt;
    private boolean isNearGym;
    private boolean isNearPark;
    private Map<String, String> favorExponent;
    private List<Map<String, ?>> favorPersonalize;


    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public Integer getAdv() {
        return adv;
    }

    /**
     * ClusterItem snippet; returns the same hname as getTitle.
     */
    @Override
    public String getSnippet() {
        return hname;
    }

    public boolean isAgentShop() {
        return isAgentShop;
    }

    public String getAgetypeName() {
        return agetypeName;
    }

    public String getArea() {
        return area;
    }

    public String getAreaRatio() {
        return areaRatio;
    }

    public String getBaseSize() {
        return baseSize;
    }

    public String getCity() {
        return city;
    }

    public String getCityId() {
        return cityId;
    }

    public String getCommEndDateFmt() {
        return commEndDateFmt;
    }

    public String getCommunity() {
        return community;
    }

    public String getCommunityRealName() {
        return communityRealName;
    }

    public String getCompany() {
        return company;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverageRatio() {
        return coverageRatio;
    }

    public String getDirection() {
        return direction;
    }

    public String getDisPrice() {
        return disPrice;
    }

    public String getDistance() {
        return distance;
    }

    public Boolean getDistanceTag() {
        return distanceTag;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public Map<String, String> getFavorExponent() {
        return favorExponent;
    }

    public List<Map<String, ?>> getFavorPersonalize() {
        return favorPersonalize;
    }

    public Boolean getFclandTag() {
        return fclandTag;
    }

    public String getFindate() {
        return findate;
    }

    public String[] getFiveAgentImages() {
        return fiveAgentImages;
    }

    public String getFloor() {
        return floor;
    }

    public String getFloors() {
        return floors;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromType() {
        return fromType;
    }

    public LinkedHashMap<String, Object> getGaDataLayer() {
        return gaDataLayer;
    }

    public LinkedHashMap<String, Object> getGaDataLayer4CallToAction() {
        return gaDataLayer4CallToAction;
    }

    public String getGarage() {
        return garage;
    }

    public String getGroup() {
        return group;
    }

    public String getHname() {
        return hname;
    }

    public String getHouseAge() {
        return houseAge;
    }

    public Long getHid() {
        return hid;
    }

    public String getImage() {
        return image;
    }

    public String[] getImages() {
        return images;
    }

    public String getIndustryType() {
        return industryType;
    }

    public String getIsLandSeparable() {
        return isLandSeparable;
    }

    public Boolean getIsRatio() {
        return isRatio;
    }

    public String getIsSort() {
        return isSort;
    }

    public String getIsVisitedAt() {
        return isVisitedAt;
    }

    public Integer getIsnew() {
        return isnew;
    }

    public ItemCommunity getItemCommunity() {
        return itemCommunity;
    }

    public ItemContact getItemContact() {
        return itemContact;
    }

    public String getItemUseType() {
        return itemUseType;
    }

    public List<Map<String, String>> getKeywordTagList() {
        return keywordTagList;
    }

    public List<String> getKeywordTags() {
        return keywordTags;
    }

    public String getLandArea() {
        return landArea;
    }

    public String getLandAreaData() {
        return landAreaData;
    }

    public String getLandCurrentStatus() {
        return landCurrentStatus;
    }

    public String getLandDepth() {
        return landDepth;
    }

    public String getLandFrontage() {
        return landFrontage;
    }

    public String getLandInfrastructure() {
        return landInfrastructure;
    }

    /**
     * Builds a fresh LandQuestion from the current landQuestion map each time, so later changes to
     * that map show up on the next call but not in objects already returned; a null map yields a
     * LandQuestion whose getters all return null.
     */
    public LandQuestion getLandQuestion() {
        return new LandQuestion(landQuestion);
    }

    public String getLandRoadWidth() {
        return landRoadWidth;
    }

    public String getLandSuitableUses() {
        return landSuitableUses;
    }

    public String getLandUseType() {
        return landUseType;
    }

    public String getLandmarkDistance() {
        return landmarkDistance;
    }

    public Double getLat() {
        return lat;
    }

    public String getLayout() {
        return layout;
    }

    public String getLayoutAdditionDesc() {
        return layoutAdditionDesc;
    }

    public String getLayoutImage() {
        return layoutImage;
    }

    public String getLift() {
        return lift;
    }

    public String getLifts() {
        return lifts;
    }

    /**
     * Returns a new LinkedHashMap copy each call, keeping insertion order for LinkedHashMap
     * sources; with no map set it returns an empty map rather than null, so callers can iterate
     * without a null check.
     */
    public Map<String, String> getListInformReason() {
        if (listInformReason == null) return new LinkedHashMap<>();
        return new LinkedHashMap<>(listInformReason);
    }

    public Double getLng() {
        return lng;
    }

    public String getLoanCalcPrice() {
        return loanCalcPrice;
    }

    public String getLoanCalcUrl() {
        return loanCalcUrl;
    }

    public String getLoanPrice() {
        return loanPrice;
    }

    public String getMainSize() {
        return mainSize;
    }

    public String getMainsize() {
        return mainsize;
    }

    public String getManageDesc() {
        return manageDesc;
    }

    public String getManagement() {
        return management;
    }

    public String getMaxPrice() {
        return maxPrice;
    }

    public String getMaxprice() {
        return maxprice;
    }

    public Double getModtimeraw() {
        return modtimeraw;
    }

    public String getName() {
        return name;
    }

    public String getNearMarket() {
        return nearMarket;
    }

    public String getNearMotor() {
        return nearMotor;
    }

    public String getNearMrt() {
        return nearMrt;
    }

    public String getNearOther() {
        return nearOther;
    }

    public String getNearPark() {
        return nearPark;
    }

    public String getNearPoiDistance() {
        return nearPoiDistance;
    }

    public String getNearPoiName() {
        return nearPoiName;
    }

    public String getNearPoiTitle() {
        return nearPoiTitle;
    }

    public String getNearSchool() {
        return nearSchool;
    }

    public String getNearSports() {
        return nearSports;
    }

    public Boolean getNewRecom() {
        return isNewRecom;
    }

    public String getObjind() {
        return objind;
    }

    public String getOnsale() {
        return onsale;
    }

    public JsonObject getOtherData() {
        return otherData;
    }

    public String getOtherRemark() {
        return otherRemark;
    }

    public String getOtherSize() {
        return otherSize;
    }

    public String getOwnership() {
        return ownership;
    }

    public String getParking() {
        return parking;
    }

    public String getParkingsKind() {
        return parkingsKind;
    }

    public String getParkingsPrice() {
        return parkingsPrice;
    }

    public String getParkingsPriceIncluded() {
        return parkingsPriceIncluded;
    }

    public String getParkingsRental() {
        return parkingsRental;
    }

    public String getPrice() {
        return price;
    }

    public Boolean getPriceTag() {
        return priceTag;
    }

    public Long getPriceraw() {
        return priceraw;
    }

    public String getPropertyRight() {
        return propertyRight;
    }

    public String getPropertyUsecode() {
        return propertyUsecode;
    }

    public List<String> getQuestion() {
        return question;
    }

    public Long getRawPrice() {
        return rawPrice;
    }

    public String getReadjusted() {
        return readjusted;
    }

    public String getRegGarageSize() {
        return regGarageSize;
    }

    public Long getRemainManualSortableNumber() {
        return remainManualSortableNumber;
    }

    public String getRemark() {
        return remark;
    }

    public Long getRentalraw() {
        return rentalraw;
    }

    public String getRoad() {
        return road;
    }

    public Integer getScore() {
        return score;
    }

    public String getSecurityFee() {
        return securityFee;
    }

    public String getShareSize() {
        return shareSize;
    }

    public String getShortLayout() {
        return shortLayout;
    }

    public String getSingleprice() {
        return singleprice;
    }

    public Double getSinglepriceraw() {
        return singlepriceraw;
    }

    public Boolean getSizeTag() {
        return sizeTag;
    }

    public String getSizeType() {
        return sizeType;
    }

    /**
     * Prefers sort_score and falls back to sortScore, then to 0.0, so the result is never null.
     * Example: sort_score = null and sortScore = 3.5 returns 3.5; sort_score = 0.0 and sortScore =
     * 2.0 returns 0.0, since only null triggers the fallback.
     */
    public Double getSortScore() {
        if (sort_score != null) {
            return sort_score;
        } else if (sortScore != null) {
            return sortScore;
        }
        return 0.0;
    }

    /**
     * Raw accessor without fallback; unlike getSortScore it can return null.
     */
    public Double getSort_score() {
        return sort_score;
    }

    public String getStaticMapImage() {
        return staticMapImage;
    }

    public String getStatus() {
        return status;
    }

    public String getSubSize() {
        return subSize;
    }

    /**
     * ClusterItem title; returns hname, the same value getSnippet returns.
     */
    @Override
    public String getTitle() {
        return hname;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getTotalSizeAndParking() {
        return totalSizeAndParking;
    }

    public String getTotalsize() {
        return totalsize;
    }

    public Double getTotalsizeraw() {
        return totalsizeraw;
    }

    public String getTransport() {
        return transport;
    }

    public String getTypecode() {
        return typecode;
    }

    public String getTypecodeName() {
        return typecodeName;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public Integer getUsecode() {
        return usecode;
    }

    public String getUsecodeName() {
        return usecodeName;
    }

    public String getUserId() {
        return userId;
    }

    public String getVideo() {
        return video;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getZipcodeId() {
        return zipcodeId;
    }

    /**
     * StringUtils.isNotEmpty is false for both null and "", so either of those in eHid falls back
     * to ehid, which may itself be null. Example: eHid = null and ehid = "abc" returns "abc".
     */
    public String geteHid() {
        if (StringUtils.isNotEmpty(eHid)) {
            return eHid;
        }
        return ehid;
    }

    /**
     * Uses isEmpty rather than isBlank, so a whitespace-only youtube value still counts as
     * present; the boxed result is never null.
     */
    public Boolean hasYoutube() {
        return !StringUtils.isEmpty(youtube);
    }

    public boolean isAILoan() {
        return isAILoan;
    }

    /**
     * Null counts as true here, so an item whose isAdv was never set reports true; only an
     * explicit false gives false.
     */
    public Boolean isAdv() {
        return isAdv == null || isAdv;
    }

    /**
     * True only for the exact string "1"; null, "", "0", "true" or " 1" all give false. The null
     * check keeps equals from throwing, and the same rule holds for the other String-backed flag
     * getters below.
     */
    public boolean isDeletable() {
        return isDel != null && isDel.equals("1");
    }

    /**
     * Reads isDown with the same exact-"1" rule.
     */
    public boolean isDownable() {
        return isDown != null && isDown.equals("1");
    }

    /**
     * Reads isEdit with the exact-"1" rule.
     */
    public boolean isEdiable() {
        return isEdit != null && isEdit.equals("1");
    }

    public boolean isFactory() {
        return isFactory;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Maps a null isFc to false, so callers get a definite answer from the boxed result.
     */
    public Boolean isFc() {
        return isFc != null && isFc;
    }

    /**
     * Case-sensitive match of status against "L"; with the default "" status both isForSale and
     * isInStock return false.
     */
    public boolean isForSale() {
        return status != null && status.equals("L");
    }

    public boolean isHotSell() {
        return isHotSell;
    }

    /**
     * Case-sensitive match of status against "N"; since status holds one value, isForSale and
     * isInStock are never both true.
     */
    public boolean isInStock() {
        return status != null && status.equals("N");
    }

    public boolean isLand() {
        // True if either the isLand flag is set or usecode equals 5. The null check comes first
        // because comparing an Integer with an int literal unboxes it; without the check a null
        // usecode would throw.
        if (isLand || (usecode != null && usecode == 5)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLowerPrice() {
        return isLowerPrice;
    }

    public boolean isNearGym() {
        return isNearGym;
    }

    public boolean isNearMrt() {
        return isNearMrt;
    }

    public boolean isNearPark() {
        return isNearPark;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isNewItem() {
        return isNewItem;
    }

    /**
     * Reads isOnsale, not onsale; only the exact string "1" gives true.
     */
    public boolean isOnSale() {
        return isOnsale != null && isOnsale.equals("1");
    }

    /**
     * Reads isOpen with the exact-"1" rule.
     */
    public boolean isOpenable() {
        return isOpen != null && isOpen.equals("1");
    }

    /**
     * Reads the isPriceTag field, mapping null to false; it does not look at priceTag.
     */
    public Boolean isPriceTag() {
        return isPriceTag != null && isPriceTag;
    }

    /**
     * Reads is_prior_spec, mapping null to false; its setter is setIs_prior_spec.
     */
    public Boolean isPriorSpec() {
        return is_prior_spec != null && is_prior_spec;
    }

    public boolean isPrtdphone() {
        return isPrtdphone;
    }

    /**
     * Maps a null isRecom to false; both setIsRecom and setRecom write the field read here.
     */
    public Boolean isRecom() {
        return isRecom != null && isRecom;
    }

    /**
     * Reads isClose with the exact-"1" rule.
     */
    public boolean isReturnable() {
        return isClose != null && isClose.equals("1");
    }

    /**
     * Reads isShare with the exact-"1" rule.
     */
    public boolean isShareable() {
        return isShare != null && isShare.equals("1");
    }

    public boolean isShopGold() {
        return isShopGold;
    }

    public boolean isSystemSinglePrice() {
        return isSystemSinglePrice;
    }

    public boolean isUnitPriceExcludeGarage() {
        return unitPriceExcludeGarage;
    }

    public void setAILoan(boolean AILoan) {
        isAILoan = AILoan;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    /**
     * Overloaded with setAdv(Boolean), which writes isAdv instead; a bare null argument matches
     * both, so a caller passing null must cast it to pick one.
     */
    public void setAdv(Integer adv) {
        this.adv = adv;
    }

    public void setAgentShop(boolean agentShop) {
        isAgentShop = agentShop;
    }

    public void setAgetypeName(String agetypeName) {
        this.agetypeName = agetypeName;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAreaRatio(String areaRatio) {
        this.areaRatio = areaRatio;
    }

    public void setBaseSize(String baseSize) {
        this.baseSize = baseSize;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setClosedate(String closedate) {
        this.closedate = closedate;
    }

    public void setCommEndDateFmt(String commEndDateFmt) {
        this.commEndDateFmt = commEndDateFmt;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setCommunityRealName(String communityRealName) {
        this.communityRealName = communityRealName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverageRatio(String coverageRatio) {
        this.coverageRatio = coverageRatio;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setDisPrice(String disPrice) {
        this.disPrice = disPrice;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setDistanceTag(Boolean distanceTag) {
        this.distanceTag = distanceTag;
    }

    /**
     * Writes only ehid, so geteHid keeps returning eHid whenever eHid is non-empty; use seteHid to
     * change the value geteHid returns.
     */
    public void setEhid(String ehid) {
        this.ehid = ehid;
    }

    public void setFactory(boolean factory) {
        isFactory = factory;
    }

    public void setFavorExponent(Map<String, String> favorExponent) {
        this.favorExponent = favorExponent;
    }

    public void setFavorPersonalize(List<Map<String, ?>> favorPersonalize) {
        this.favorPersonalize = favorPersonalize;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public void setFc(Boolean fc) {
        isFc = fc;
    }

    public void setFclandTag(Boolean fclandTag) {
        this.fclandTag = fclandTag;
    }

    public void setFindate(String findate) {
        this.findate = findate;
    }

    public void setFiveAgentImages(String[] fiveAgentImages) {
        this.fiveAgentImages = fiveAgentImages;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setFloors(String floors) {
        this.floors = floors;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public void setGaDataLayer(LinkedHashMap<String, Object> gaDataLayer) {
        this.gaDataLayer = gaDataLayer;
    }

    public void setGaDataLayer4CallToAction(LinkedHashMap<String, Object> gaDataLayer4CallToAction) {
        this.gaDataLayer4CallToAction = gaDataLayer4CallToAction;
    }

    public void setGarage(String garage) {
        this.garage = garage;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setHid(Long hid) {
        this.hid = hid;
    }

    public void setHname(String hname) {
        this.hname = hname;
    }

    public void setHotSell(boolean hotSell) {
        isHotSell = hotSell;
    }

    public void setHouseAge(String houseAge) {
        this.houseAge = houseAge;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setIndustryType(String industryType) {
        this.industryType = industryType;
    }

    public void setIsClose(String isClose) {
        this.isClose = isClose;
    }

    public void setIsDel(String isDel) {
        this.isDel = isDel;
    }

    public void setIsDown(String isDown) {
        this.isDown = isDown;
    }

    public void setIsEdit(String isEdit) {
        this.isEdit = isEdit;
    }

    public void setIsExtend(String isExtend) {
        this.isExtend = isExtend;
    }

    public void setIsLandSeparable(String isLandSeparable) {
        this.isLandSeparable = isLandSeparable;
    }

    public void setIsOnsale(String isOnsale) {
        this.isOnsale = isOnsale;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    /**
     * Same field as setRatio; the two differ only in name.
     */
    public void setIsRatio(Boolean ratio) {
        isRatio = ratio;
    }

    /**
     * Same field as setRecom; the two differ only in name.
     */
    public void setIsRecom(Boolean recom) {
        isRecom = recom;
    }

    public void setIsShare(String isShare) {
        this.isShare = isShare;
    }

    public void setIsSort(String isSort) {
        this.isSort = isSort;
    }

    public void setIsVisitedAt(String isVisitedAt) {
        this.isVisitedAt = isVisitedAt;
    }

    public void setIs_prior_spec(Boolean is_prior_spec) {
        this.is_prior_spec = is_prior_spec;
    }

    public void setIsnew(Integer isnew) {
        this.isnew = isnew;
    }

    public void setItemCommunity(ItemCommunity itemCommunity) {
        this.itemCommunity = itemCommunity;
    }

    public void setItemContact(ItemContact itemContact) {
        this.itemContact = itemContact;
    }

    public void setItemUseType(String itemUseType) {
        this.itemUseType = itemUseType;
    }

    public void setKeywordTagList(List<Map<String, String>> keywordTagList) {
        this.keywordTagList = keywordTagList;
    }

    public void setKeywordTags(List<String> keywordTags) {
        this.keywordTags = keywordTags;
    }

    public void setLand(boolean land) {
        isLand = land;
    }

    public void setLandArea(String landArea) {
        this.landArea = landArea;
    }

    public void setLandAreaData(String landAreaData) {
        this.landAreaData = landAreaData;
    }

    public void setLandCurrentStatus(String landCurrentStatus) {
        this.landCurrentStatus = landCurrentStatus;
    }

    public void setLandDepth(String landDepth) {
        this.landDepth = landDepth;
    }

    public void setLandFrontage(String landFrontage) {
        this.landFrontage = landFrontage;
    }

    public void setLandInfrastructure(String landInfrastructure) {
        this.landInfrastructure = landInfrastructure;
    }

    /**
     * Keeps the caller's map reference without copying, so later changes to that map show up in
     * the next getLandQuestion call.
     */
    public void setLandQuestion(Map<String, String> landQuestion) {
        this.landQuestion = landQuestion;
    }

    public void setLandRoadWidth(String landRoadWidth) {
        this.landRoadWidth = landRoadWidth;
    }

    public void setLandSuitableUses(String landSuitableUses) {
        this.landSuitableUses = landSuitableUses;
    }

    public void setLandUseType(String landUseType) {
        this.landUseType = landUseType;
    }

    public void setLandmarkDistance(String landmarkDistance) {
        this.landmarkDistance = landmarkDistance;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setLayoutAdditionDesc(String layoutAdditionDesc) {
        this.layoutAdditionDesc = layoutAdditionDesc;
    }

    public void setLayoutImage(String layoutImage) {
        this.layoutImage = layoutImage;
    }

    public void setLift(String lift) {
        this.lift = lift;
    }

    public void setLifts(String lifts) {
        this.lifts = lifts;
    }

    /**
     * Stores the reference as given; the getter copies on read, and null is allowed because the
     * getter turns it into an empty map.
     */
    public void setListInformReason(Map<String, String> listInformReason) {
        this.listInformReason = listInformReason;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setLoanCalcPrice(String loanCalcPrice) {
        this.loanCalcPrice = loanCalcPrice;
    }

    public void setLoanCalcUrl(String loanCalcUrl) {
        this.loanCalcUrl = loanCalcUrl;
    }

    public void setLoanPrice(String loanPrice) {
        this.loanPrice = loanPrice;
    }

    public void setLowerPrice(boolean lowerPrice) {
        isLowerPrice = lowerPrice;
    }

    public void setMainSize(String mainSize) {
        this.mainSize = mainSize;
    }

    public void setMainsize(String mainsize) {
        this.mainsize = mainsize;
    }

    public void setManageDesc(String manageDesc) {
        this.manageDesc = manageDesc;
    }

    public void setManagement(String management) {
        this.management = management;
    }

    public void setMaxPrice(String maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setMaxprice(String maxprice) {
        this.maxprice = maxprice;
    }

    public void setModtimeraw(Double modtimeraw) {
        this.modtimeraw = modtimeraw;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNearGym(boolean nearGym) {
        isNearGym = nearGym;
    }

    public void setNearMarket(String nearMarket) {
        this.nearMarket = nearMarket;
    }

    public void setNearMotor(String nearMotor) {
        this.nearMotor = nearMotor;
    }

    /**
     * Writes the boolean isNearMrt read by isNearMrt(); the String overload setNearMrt(String)
     * writes the text field nearMrt instead, and the argument type alone picks which one runs.
     */
    public void setNearMrt(boolean nearMrt) {
        isNearMrt = nearMrt;
    }

    public void setNearOther(String nearOther) {
        this.nearOther = nearOther;
    }

    /**
     * Writes the boolean isNearPark; the setNearPark(String) overload writes the text field
     * nearPark read by getNearPark.
     */
    public void setNearPark(boolean nearPark) {
        isNearPark = nearPark;
    }

    public void setNearPoiDistance(String nearPoiDistance) {
        this.nearPoiDistance = nearPoiDistance;
    }

    public void setNearPoiName(String nearPoiName) {
        this.nearPoiName = nearPoiName;
    }

    public void setNearPoiTitle(String nearPoiTitle) {
        this.nearPoiTitle = nearPoiTitle;
    }

    public void setNearSchool(String nearSchool) {
        this.nearSchool = nearSchool;
    }

    public void setNearSports(String nearSports) {
        this.nearSports = nearSports;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNewItem(boolean newItem) {
        isNewItem = newItem;
    }

    public void setNewRecom(Boolean newRecom) {
        isNewRecom = newRecom;
    }

    public void setObjind(String objind) {
        this.objind = objind;
    }

    public void setOnsale(String onsale) {
        this.onsale = onsale;
    }

    public void setOtherData(JsonObject otherData) {
        this.otherData = otherData;
    }

    public void setOtherRemark(String otherRemark) {
        this.otherRemark = otherRemark;
    }

    public void setOtherSize(String otherSize) {
        this.otherSize = otherSize;
    }

    public void setOwnership(String ownership) {
        this.ownership = ownership;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setParkingsKind(String parkingsKind) {
        this.parkingsKind = parkingsKind;
    }

    public void setParkingsPrice(String parkingsPrice) {
        this.parkingsPrice = parkingsPrice;
    }

    public void setParkingsPriceIncluded(String parkingsPriceIncluded) {
        this.parkingsPriceIncluded = parkingsPriceIncluded;
    }

    public void setParkingsRental(String parkingsRental) {
        this.parkingsRental = parkingsRental;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceTag(Boolean priceTag) {
        this.priceTag = priceTag;
    }

    public void setPriceraw(Long priceraw) {
        this.priceraw = priceraw;
    }

    public void setPropertyRight(String propertyRight) {
        this.propertyRight = propertyRight;
    }

    public void setPropertyUsecode(String propertyUsecode) {
        this.propertyUsecode = propertyUsecode;
    }

    public void setPrtdphone(boolean prtdphone) {
        isPrtdphone = prtdphone;
    }

    public void setQuestion(List<String> question) {
        this.question = question;
    }

    /**
     * Same field as setIsRatio.
     */
    public void setRatio(Boolean ratio) {
        isRatio = ratio;
    }

    public void setRawPrice(Long rawPrice) {
        this.rawPrice = rawPrice;
    }

    public void setReadjusted(String readjusted) {
        this.readjusted = readjusted;
    }

    /**
     * Same field as setIsRecom.
     */
    public void setRecom(Boolean recom) {
        isRecom = recom;
    }

    public void setRegGarageSize(String regGarageSize) {
        this.regGarageSize = regGarageSize;
    }

    public void setRemainManualSortableNumber(Long remainManualSortableNumber) {
        this.remainManualSortableNumber = remainManualSortableNumber;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRentalraw(Long rentalraw) {
        this.rentalraw = rentalraw;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setSecurityFee(String securityFee) {
        this.securityFee = securityFee;
    }

    public void setShareSize(String shareSize) {
        this.shareSize = shareSize;
    }

    public void setShopGold(boolean shopGold) {
        isShopGold = shopGold;
    }

    public void setShortLayout(String shortLayout) {
        this.shortLayout = shortLayout;
    }

    public void setSingleprice(String singleprice) {
        this.singleprice = singleprice;
    }

    public void setSinglepriceraw(Double singlepriceraw) {
        this.singlepriceraw = singlepriceraw;
    }

    public void setSizeTag(Boolean sizeTag) {
        this.sizeTag = sizeTag;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    /**
     * Writes sortScore, but getSortScore reads it only while sort_score is null. Example: with
     * sort_score = 1.0, setSortScore(9.0) leaves getSortScore at 1.0.
     */
    public void setSortScore(Double sortScore) {
        this.sortScore = sortScore;
    }

    /**
     * Takes priority in getSortScore; setting it to null lets sortScore show through.
     */
    public void setSort_score(Double sort_score) {
        this.sort_score = sort_score;
    }

    public void setStaticMapImage(String staticMapImage) {
        this.staticMapImage = staticMapImage;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubSize(String subSize) {
        this.subSize = subSize;
    }

    public void setSystemSinglePrice(boolean systemSinglePrice) {
        isSystemSinglePrice = systemSinglePrice;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public void setTotalSizeAndParking(String totalSizeAndParking) {
        this.totalSizeAndParking = totalSizeAndParking;
    }

    public void setTotalsize(String totalsize) {
        this.totalsize = totalsize;
    }

    public void setTotalsizeraw(Double totalsizeraw) {
        this.totalsizeraw = totalsizeraw;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public void setTypecode(String typecode) {
        this.typecode = typecode;
    }

    public void setTypecodeName(String typecodeName) {
        this.typecodeName = typecodeName;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setUnitPriceExcludeGarage(boolean unitPriceExcludeGarage) {
        this.unitPriceExcludeGarage = unitPriceExcludeGarage;
    }

    public void setUsecode(Integer usecode) {
        this.usecode = usecode;
    }

    public void setUsecodeName(String usecodeName) {
        this.usecodeName = usecodeName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setZipcodeId(String zipcodeId) {
        this.zipcodeId = zipcodeId;
    }

    /**
     * Writes both spellings so geteHid returns this value whichever field it consults. Example:
     * seteHid("x") makes geteHid return "x"; seteHid(null) leaves both null and geteHid returns
     * null.
     */
    public void seteHid(String eHid) {
        this.eHid = eHid;
        this.ehid = eHid;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the Item that built it; fields
     * are filled once in the constructor and never change.
     */
    public class LandQuestion {

        private String addressNumber;
        private String propertyUsecode;
        private String zoneCategory;
        private String coverageRatio;
        private String landRoadWidth;
        private String landFrontageAndDepth;
        private String landInfrastructure;
        private String suitableUses;

        /**
         * Copies eight fixed keys from the map; missing keys, or a null map, leave the matching
         * fields null, and keys not listed here are ignored.
         */
        public LandQuestion(Map<String, String> landQuestion) {
            if (landQuestion != null) {
                addressNumber = landQuestion.get("addressNumber");
                propertyUsecode = landQuestion.get("propertyUsecode");
                zoneCategory = landQuestion.get("zoneCategory");
                coverageRatio = landQuestion.get("coverageRatio");
                landRoadWidth = landQuestion.get("landRoadWidth");
                landFrontageAndDepth = landQuestion.get("landFrontageAndDepth");
                landInfrastructure = landQuestion.get("landInfrastructure");
                suitableUses = landQuestion.get("suitableUses");
            }
        }

        public String getAddressNumber() {
            return addressNumber;
        }

        public String getCoverageRatio() {
            return coverageRatio;
        }

        public String getLandFrontageAndDepth() {
            return landFrontageAndDepth;
        }

        public String getLandInfrastructure() {
            return landInfrastructure;
        }

        public String getLandRoadWidth() {
            return landRoadWidth;
        }

        public String getPropertyUsecode() {
            return propertyUsecode;
        }

        public String getSuitableUses() {
            return suitableUses;
        }

        public String getZoneCategory() {
            return zoneCategory;
        }
    }

    @Override
    public String toString() {
        // Lists every instance field by reflection, private ones included, calling toString on
        // nested values such as otherData, itemContact and the collections.
        return new ReflectionToStringBuilder(this).toString();
    }

    /**
     * Default fields must be written before the JSON text, because readObject calls
     * defaultReadObject first and then reads one more object; changing this order breaks reading
     * in both directions.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // otherData is written as JSON text after the default fields.
        JsonObject data = otherData;
        // Clearing the field keeps defaultWriteObject from serializing the JsonObject itself, and
        // the finally block restores it even if that write throws, so the live object keeps its
        // data.
        otherData = null;
        try {
            out.defaultWriteObject();
        } finally {
            otherData = data;
        }
        // Writes a null reference when otherData is absent; readObject then sees something that is
        // not a String and leaves otherData null.
        out.writeObject(data == null ? null : data.toString());
    }

    /**
     * Must read in the same order writeObject wrote: default fields first, then the optional JSON
     * text.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores all default fields; otherData comes back null here because writeObject cleared
        // it before the default write.
        in.defaultReadObject();
        try {
            // For streams with no trailing object, this read throws OptionalDataException, which
            // the catch below absorbs so the rest of the item still loads.
            Object data = in.readObject();
            if (data instanceof String) {
                // Text written by writeObject always comes from a JsonObject, so a round trip
                // parses back to an object; malformed text or a non-object JSON value makes parse
                // or getAsJsonObject throw, and that exception leaves this method.
                otherData = new JsonParser().parse((String) data).getAsJsonObject();
            }
        } catch (OptionalDataException e) {
            // Streams written without the JSON text leave otherData null.
        }
    }

    /**
     * Writes the nullable isAdv read by isAdv(), not the Integer adv; since isAdv() treats null as
     * true, setAdv((Boolean) null) also makes it report true.
     */
    public void setAdv(Boolean hasAdv) {
        isAdv = hasAdv;
    }

    /**
     * Writes the String nearMrt read by getNearMrt; the boolean overload writes isNearMrt instead.
     */
    public void setNearMrt(String nearMrt) {
        this.nearMrt = nearMrt;
    }

    /**
     * Writes the String nearPark read by getNearPark; the boolean overload writes isNearPark
     * instead.
     */
    public void setNearPark(String nearPark) {
        this.nearPark = nearPark;
    }
}
