package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The contact of a listing (owner or agent): name, avatar, ident ("屋主", "經紀人", ...), company,
 * phones and the flags of the detail screen's contact block.
 */
public class ItemContact implements Serializable {

    private Long userId;
    private String name;
    private String image;
    private String ident;
    private String companyName;
    private String branchName;
    private String franchiseName;
    private String franchiseType;
    private String taxId;
    private String tel1;
    private String tel2;
    private List<String> phoneNums;
    private boolean isPrtdphone;
    private String lineUrl;
    private int isInteractiveChat;
    private Integer isOnline;
    private Boolean licenseVerify;
    private Boolean highResponse;
    private String community;
    private String itemMemo;
    private String serviceFee;
    private String verifyText;
    private String vipTitle;
    private String ownerAgentDeclare;

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getIdent() {
        return ident;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getFranchiseName() {
        return franchiseName;
    }

    public String getFranchiseType() {
        return franchiseType;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getTel1() {
        return tel1;
    }

    public String getTel2() {
        return tel2;
    }

    /**
     * The numbers to offer for a call.
     */
    public List<String> getPhoneNums() {
        return phoneNums;
    }

    public boolean hasTel() {
        return StringUtils.isNotEmpty(tel1) || StringUtils.isNotEmpty(tel2)
                || (phoneNums != null && !phoneNums.isEmpty());
    }

    /**
     * Protected phone: the real numbers are hidden behind a relay number (tel1).
     */
    public boolean isPrtdphone() {
        return isPrtdphone;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    /**
     * 1 when the contact takes in-app chat.
     */
    public int getIsInteractiveChat() {
        return isInteractiveChat;
    }

    /**
     * 1 when the contact is online now.
     */
    public Integer getIsOnline() {
        return isOnline;
    }

    public Boolean getLicenseVerify() {
        return licenseVerify;
    }

    public Boolean getHighResponse() {
        return highResponse;
    }

    /**
     * The community the agent knows well.
     */
    public String getCommunity() {
        return community;
    }

    public String getItemMemo() {
        return itemMemo;
    }

    public String getServiceFee() {
        return serviceFee;
    }

    public String getVerifyText() {
        return verifyText;
    }

    public String getVipTitle() {
        return vipTitle;
    }

    public String getOwnerAgentDeclare() {
        return ownerAgentDeclare;
    }
}
