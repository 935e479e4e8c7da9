/*
 * Records one past search as an ORMLite row: an indexed timestamp, an indexed objind string, and
 * the search data held as a single string. desc and ldmk have no DatabaseField, so they are set in
 * memory only and come back null from a query.
 */
package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemSearchHist implements Serializable {
    @DatabaseField(generatedId = true)
	Long id;
	@DatabaseField(index = true)
    Date ts;
	@DatabaseField(index = true)
	String objind;
	@DatabaseField
	String data;
	
	String desc;
	Landmark ldmk;

    public String getData() {
		return data;
	}

	public String getDesc() {
		return desc;
	}

	public Long getId() {
		return id;
	}

	public Landmark getLdmk() {
		return ldmk;
	}

	public String getObjind() {
		return objind;
	}

	public Date getTs() {
		return ts;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setLdmk(Landmark ldmk) {
		this.ldmk = ldmk;
	}

	public void setObjind(String objind) {
		this.objind = objind;
	}

	public void setTs(Date ts) {
		this.ts = ts;
	}

	@Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }

	public ItemSearchHist() {
    }
	
	public ItemSearchHist(Long id){
        this.id = id;
    }
	
    /**
     * Stamps ts with the current time, so rows made this way order by creation when sorted on the
     * indexed ts column.
     */
    public ItemSearchHist(String objind, String data) {
        this.data = data;
        ts = new Date();
        this.objind = objind;
    }
}
