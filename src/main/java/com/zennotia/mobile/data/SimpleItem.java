/*
 * Serializable listing entry with many string and number fields, also Parcelable for passing
 * between Android components. Parceling carries only hid and hname, so every other field is lost
 * on that path but kept by Java serialization. The class has only a private constructor, so
 * outside code gets instances through CREATOR or by means that bypass constructors. eHid and ehid
 * hold one value under two spellings.
 */
package com.zennotia.mobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SimpleItem implements Parcelable, Serializable {
    /**
     * Android looks up this static CREATOR to rebuild parcelled instances; it goes through the
     * private Parcel constructor.
     */
    public static final Creator<SimpleItem> CREATOR = new Creator<SimpleItem>()
    {
        @Override
        public SimpleItem createFromParcel(Parcel source)
        {
            return new SimpleItem(source);
        }

        @Override
        public SimpleItem[] newArray(int size)
        {
            return new SimpleItem[size];
        }
    };
    private Long addTime;
    private String address;
    private String closedate;
    private String endTime;
    private String floor;
    private Long hid;
    private String hname;
    private String image;
    /**
     * Both flags default to 0 until a setter or deserializer sets them.
     */
    private int isBuyerFavorUp=0;
    private int popular=0;

    private int isPayAd;
    private String layout;
    private Long modTime;
    private String modTimeFmt;
    private String objind;
    private String price;
    private Integer remainManualSortableNumber;
    private String rental;
    private String sortTimeFmt;
    private String status;
    private String totalsize;
    private Double totalsizeraw;
    private String typecode;
    private String zipcode;
    /**
     * Defaults to "", so getIsExtend returns non-null unless it is explicitly set to null.
     */
    private String isExtend="";
    private String eHid;
    /**
     * Second spelling of eHid; geteHid falls back to it when eHid is null.
     */
    private String ehid;



    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents(){
        return 0;
    }

    public Long getAddTime(){
        return this.addTime;
    }

    public String getAddress(){
        return this.address;
    }

    public String getClosedate(){
        return this.closedate;
    }

    public String getEndTime(){
        return this.endTime;
    }

    public String getFloor(){
        return this.floor;
    }

    public Long getHid(){
        return this.hid;
    }

    public String getHname(){
        return this.hname;
    }

    public String getImage(){
        return this.image;
    }

    public int getIsBuyerFavorUp() {
        return isBuyerFavorUp;
    }

    public String getIsExtend() {
        return isExtend;
    }

    public int getIsPayAd(){
        return this.isPayAd;
    }

    public String getLayout(){
        return this.layout;
    }

    public Long getModTime(){
        return this.modTime;
    }

    public String getModTimeFmt(){
        return this.modTimeFmt;
    }

    public String getObjind(){
        return this.objind;
    }

    public int getPopular() {
        return popular;
    }

    public String getPrice(){
        return this.price;
    }

    public Integer getRemainManualSortableNumber(){
        return this.remainManualSortableNumber;
    }

    public String getRental(){
        return this.rental;
    }

    public String getSortTimeFmt(){
        return this.sortTimeFmt;
    }

    public String getStatus(){
        return this.status;
    }

    public String getTotalsize(){
        return this.totalsize;
    }

    public Double getTotalsizeraw(){
        return this.totalsizeraw;
    }

    public String getTypecode(){
        return this.typecode;
    }

    public String getZipcode(){
        return this.zipcode;
    }

    public void setAddTime(Long addTime){
        this.addTime=addTime;
    }

    public void setAddress(String address){
        this.address=address;
    }

    public void setClosedate(String closedate){
        this.closedate=closedate;
    }

    public void setEndTime(String endTime){
        this.endTime=endTime;
    }

    public void setFloor(String floor){
        this.floor=floor;
    }

    public void setHid(Long hid){
        this.hid=hid;
    }

    public void setHname(String hname){
        this.hname=hname;
    }

    public void setImage(String image){
        this.image=image;
    }

    public void setIsBuyerFavorUp(int isBuyerFavorUp) {
        this.isBuyerFavorUp = isBuyerFavorUp;
    }

    public void setIsExtend(String isExtend) {
        this.isExtend = isExtend;
    }

    public void setIsPayAd(int isPayAd){
        this.isPayAd=isPayAd;
    }

    public void setLayout(String layout){
        this.layout=layout;
    }

    public void setModTime(Long modTime){
        this.modTime=modTime;
    }

    public void setObjind(String objind){
        this.objind=objind;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public void setPrice(String price){
        this.price=price;
    }

    public void setRemainManualSortableNumber(Integer remainManualSortableNumber){
        this.remainManualSortableNumber=remainManualSortableNumber;
    }

    public void setRental(String rental){
        this.rental=rental;
    }

    public void setSortTimeFmt(String sortTimeFmt){
        this.sortTimeFmt=sortTimeFmt;
    }

    public void setStatus(String status){
        this.status=status;
    }

    public void setTotalsize(String totalsize){
        this.totalsize=totalsize;
    }

    public void setTotalsizeraw(Double totalsizeraw){
        this.totalsizeraw=totalsizeraw;
    }

    public void setTypecode(String typecode){
        this.typecode=typecode;
    }

    public void setZipcode(String zipcode){
        this.zipcode=zipcode;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags){
        // writeLong unboxes hid, so hid must be non-null before parceling. The write order here
        // must match the read order in the Parcel constructor.
        dest.writeLong(this.hid);
        dest.writeString(this.hname);
    }

    /**
     * Reads in the same order writeToParcel writes; all other fields keep their defaults, e.g.
     * isExtend "" and popular 0.
     */
    private SimpleItem(Parcel src){
        this.hid=src.readLong();
        this.hname=src.readString();
    }

    /**
     * Sets both spellings so either field holds the value.
     */
    public void seteHid(String eHid) {
        this.eHid = eHid;
        ehid=eHid;
    }

    /**
     * Covers the case where only ehid was populated, leaving eHid null.
     */
    public String geteHid() {
        if(eHid==null){
            return ehid;
        }
        return eHid;
    }
}
