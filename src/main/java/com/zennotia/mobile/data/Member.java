package com.zennotia.mobile.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * The logged-in member. The server's member JSON maps onto the plain fields; the member table keeps
 * only uid and data, where data is the StringCodec-encoded toJson() of this object (MemberManager
 * decodes it back with Gson).
 *
 * ident codes: "0" generic member, "1" owner, "2" agent, "4" sales agent, "3" and "5" members whose
 * listings come in through an API feed ("5" the feed of the partner brokerage that publishes on its
 * own). Flags (hasSmsVer, isLack, isMainMember, ...) are 1 for yes and 0 for no, as the publish
 * forms send them on.
 */
public class Member implements Serializable {

    private static final String IDENT_GENERIC = "0";
    private static final String IDENT_OWNER = "1";
    private static final String IDENT_AGENT = "2";
    private static final String IDENT_API = "3";
    private static final String IDENT_SALES = "4";
    private static final String IDENT_API_PARTNER = "5";

    private static final List<String> PUBLISH_IDENTS = Arrays.asList(IDENT_OWNER, IDENT_AGENT, IDENT_SALES);
    private static final List<String> SALES_IDENTS = Arrays.asList(IDENT_AGENT, IDENT_SALES);
    private static final List<String> API_IDENTS = Arrays.asList(IDENT_API, IDENT_API_PARTNER);

    @DatabaseField(id = true, columnName = "uid")
    private Long id;
    /**
     * Stored form of the whole member; left out of toJson().
     */
    @DatabaseField
    private String data;

    private String account;
    private String email;
    private String encPass;
    private String status;
    private String fullname;
    private String nick;
    private int sex;
    private String tel1;
    private String tel2;
    private String ident;
    private String identName;
    private String regIdent;
    private String parentIdent;
    private Integer isMainMember;
    private String companyName;
    private String franchiseName;
    private String franchiseType;
    private Integer hasSmsVer;
    private Integer hasEmaVer;
    private Integer hasSalVer;
    private Integer hasAgtVer;
    private Integer isLack;
    private Integer isPrtdphone;
    private Integer hidePhone;
    private String lineUrl;
    private String smsVerifyUrl;

    public Member() {
    }

    public Member(Long id, String data) {
        this.id = id;
        this.data = data;
    }

    private static boolean isSet(Integer flag) {
        return flag != null && flag == 1;
    }

    public Long getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAccount() {
        // Members who log in by e-mail have no separate account name.
        return StringUtils.isEmpty(account) ? email : account;
    }

    public String getEmail() {
        return email;
    }

    public String getEncPass() {
        return encPass;
    }

    public String getStatus() {
        return status;
    }

    public String getFullname() {
        return fullname;
    }

    public String getNick() {
        return nick;
    }

    /**
     * 0 male, 1 female.
     */
    public int getSex() {
        return sex;
    }

    public String getTel1() {
        return tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public String getIdent() {
        return ident;
    }

    public String getIdentName() {
        return identName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getFranchiseName() {
        return franchiseName;
    }

    public String getFranchiseType() {
        return franchiseType;
    }

    public Integer getHasSmsVer() {
        return hasSmsVer;
    }

    public Integer getHasEmaVer() {
        return hasEmaVer;
    }

    public Integer getHasSalVer() {
        return hasSalVer;
    }

    public Integer getHasAgtVer() {
        return hasAgtVer;
    }

    public Integer getIsPrtdphone() {
        return isPrtdphone;
    }

    public Integer getHidePhone() {
        return hidePhone;
    }

    /**
     * 1 for a main account, 0 for a sub-account.
     */
    public int getIsMainMember() {
        return isMainMember == null ? 0 : isMainMember;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    public String getSmsVerifyUrl() {
        return smsVerifyUrl;
    }

    public boolean isGeneric() {
        return StringUtils.isEmpty(ident) || IDENT_GENERIC.equals(ident);
    }

    public boolean isOwnerIdent() {
        return IDENT_OWNER.equals(ident);
    }

    public boolean isSalesIdent() {
        return SALES_IDENTS.contains(ident);
    }

    public boolean isPublishable() {
        return PUBLISH_IDENTS.contains(ident);
    }

    /**
     * A main sales account, which can hold sub-accounts.
     */
    public boolean hasAddonIdent() {
        return isSalesIdent() && isSet(isMainMember);
    }

    public boolean isApiIdent() {
        return API_IDENTS.contains(ident);
    }

    /**
     * This account or, for a sub-account, its parent account publishes through an API feed.
     */
    public boolean isApiIdents() {
        return isApiIdent() || API_IDENTS.contains(parentIdent);
    }

    /**
     * The partner brokerage, which publishes its feed listings itself.
     */
    public boolean isSinyi() {
        return IDENT_API_PARTNER.equals(ident) || IDENT_API_PARTNER.equals(parentIdent);
    }

    /**
     * The ident is still the one the member registered with.
     */
    public boolean isSameIdents() {
        return StringUtils.isEmpty(regIdent) || regIdent.equals(ident);
    }

    public boolean hasVerifiedSms() {
        return isSet(hasSmsVer);
    }

    public boolean isLack() {
        return isSet(isLack);
    }

    public boolean canAccessSellPrioritySortMenu() {
        return isSalesIdent();
    }

    public String toJson() {
        JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
        json.remove("data");
        return json.toString();
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).setExcludeFieldNames("data", "encPass").toString();
    }
}
