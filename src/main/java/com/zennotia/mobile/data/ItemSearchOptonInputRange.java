/*
 * Holds a numeric range filter keyed by field name and mapped to JSON through Gson. It turns the
 * raw start and end strings into a readable desc and a "start,end" value string. name2unit picks
 * the unit suffix from the key, and unknown keys get an empty suffix.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class ItemSearchOptonInputRange implements Serializable{

	@SerializedName("keyName")
	private String keyName;

	@SerializedName("startValue")
	private String startValue;

	@SerializedName("endValue")
	private String endValue;

    @SerializedName("value")
    private String value;
    
    @SerializedName("desc")
    private String desc;

	public ItemSearchOptonInputRange(String keyName) {
		this.keyName = keyName;
	}

    /**
     * key must be non-null, because each comparison calls equals on it.
     */
    static public String name2unit(String key) {
		String unit = "";
		if (key.equals("listprice_l")) {
			unit = "萬";
		} else if (key.equals("rental_l")) {
			unit = "元";
        } else if (key.equals("findate_l"))
        {
            unit = "年";
        } else if (key.equals("bedrooms_i"))
        {
            unit = "房";
        } else if (key.equals("totalsize_d"))
        {
            unit = "坪";
        } else if (key.equals("floor_l"))
        {
            unit = "樓";
		}
		return unit;
	}

	/**
	 * startValue and endValue must be non-null because their lengths are read. Example under
	 * listprice_l: start "1000" with end "" gives "1000萬以上". Under bedrooms_i, start "" with end
	 * "3" gives "3房以下". When both are set the result is start~end, and when both are empty it is
	 * "-".
	 */
	public void generateDesc() {
		String start, end, linker;
		
		String unit = name2unit(keyName);

		if (getStartValue().length() != 0 && getEndValue().length() == 0) {
			start = getStartValue() + unit;
			end = "";
			linker ="以上";
		} else if (getStartValue().length() == 0 && getEndValue().length() != 0) {
			start = getEndValue() + unit;
			end = "";
			linker = "以下";
		} else if (getStartValue().length() != 0 && getEndValue().length() != 0) {
			start = getStartValue() + unit;
			end = getEndValue() + unit;
			linker ="~";
		} else {
			start = "";
			end = "";
			linker = "-";
		}

		desc = start + linker + end;

	}

	/**
	 * An empty side becomes a single space so the comma always has text on both sides; for
	 * example, start "" and end "500" give " ,500".
	 */
	public void generateValue() {
		String start = getStartValue().isEmpty() ? " " : getStartValue();
		String end = getEndValue().isEmpty() ? " " : getEndValue();
		value = start + "," + end;
	}

	public String getDesc() {
		return desc;
	}

	public String getEndValue() {
		return endValue;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getStartValue() {
		return startValue;
	}

	public String getValue() {
		return value;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEndValue(String endValue) {
		this.endValue = endValue;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setStartValue(String startValue) {
		this.startValue = startValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
