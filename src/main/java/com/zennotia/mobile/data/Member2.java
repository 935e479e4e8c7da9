package com.zennotia.mobile.data;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The member table of database versions 14 and 15, one column per member field. Version 16 reads
 * its first row, drops the table and stores the row as a Member (uid plus the encoded toJson()).
 * The field names are the Member JSON keys, so Gson carries every value over.
 */
@DatabaseTable(tableName = "member")
public class Member2 implements Serializable {

    @DatabaseField(id = true, columnName = "uid")
    private Long id;
    @DatabaseField(index = true)
    private String email;
    @DatabaseField
    private String encPass;
    @DatabaseField
    private String status;
    @DatabaseField
    private String fullname;
    @DatabaseField
    private String nick;
    @DatabaseField
    private Integer sex;
    @DatabaseField
    private String tel1;
    @DatabaseField
    private String tel2;
    @DatabaseField
    private String ident;
    @DatabaseField
    private String regIdent;
    @DatabaseField
    private Integer parentIdent;
    @DatabaseField
    private Long parentUid;
    @DatabaseField
    private Integer isMainMember;
    @DatabaseField
    private String addr;
    @DatabaseField
    private String area;
    @DatabaseField
    private String city;
    @DatabaseField
    private String zipcode;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String branch;
    @DatabaseField
    private String branchAddr;
    @DatabaseField
    private String franchiseName;
    @DatabaseField
    private String franchiseType;
    @DatabaseField
    private Integer hasSmsVer;
    @DatabaseField
    private Integer hasEmaVer;
    @DatabaseField
    private Integer hasSalVer;
    @DatabaseField
    private Integer hasAgtVer;
    @DatabaseField
    private Integer isLack;
    @DatabaseField
    private Integer isPrtdphone;
    @DatabaseField
    private Integer hidePhone;

    public Long getId() {
        return id;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
