/*
 * Holds one search's criteria: a free-form condition map plus identifiers, a type and a history
 * flag, all marked as ORMLite columns. Alongside them sit a map viewport of south-west, north-east
 * and center points and a zoom level, none of which are columns. Coordinates go in and out as
 * LatLng but are held as small lat/lng maps, converted by the two private convertLatLngData
 * overloads. clone gives each copy its own condition map, so editing a copy's Set values leaves
 * the original's unchanged.
 */
package com.zennotia.mobile.data;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemSearchCondition implements Serializable, Cloneable {
	
	/**
	 * Left null until ORMLite assigns the generated key on insert.
	 */
	@DatabaseField(generatedId = true)
	private Long id;
	@DatabaseField
    private Long createTime;
	
	@DatabaseField
	private Map condition = new HashMap();
	
	@DatabaseField
	private String uniqueId;
	
	@DatabaseField
	private String prevUniqueId;


	/**
	 * 是否略過歷史紀錄，如果是 "0" 就要產生歷史紀錄；"1" 則不儲存歷史資訊
	 */
	@DatabaseField
	private String historyDisable = "0";

	@DatabaseField
	private String type;
	
	/**
	 * Viewport corners and center are kept as maps with keys "lat" and "lng" rather than as
	 * LatLng; having no DatabaseField, they are not stored as columns.
	 */
	private Map<String, Double> sw;
	private Map<String, Double> ne;
	private Map<String, Double> center;
	private int zoom;

    
    /**
     * Example: a LatLng of (25.0, 121.5) becomes {lat=25.0, lng=121.5}; a null LatLng maps to
     * null, so a corner can be cleared.
     */
    private Map<String, Double> convertLatLngData(LatLng latLng) {
        if (latLng == null) {
            return null;
        } else {
            Map<String, Double> data = new HashMap<String, Double>();
            data.put("lat", latLng.latitude);
            data.put("lng", latLng.longitude);
            return data;
        }
    }

	// copies the condition map, giving each Set value its own copy
	@Override
	@SneakyThrows
	public Object clone() {
		// super.clone copies fields one by one, so without the rebuild below both objects would
		// share one condition map; the sw, ne and center maps stay shared, and the setters here
		// replace those maps rather than edit them.
		ItemSearchCondition copy = (ItemSearchCondition) super.clone();
		Map map = new HashMap();
		// condition must not be null here, or the loop throws.
		for (Object key : copy.condition.keySet()){
		  Object value = copy.condition.get(key);
		  if (value instanceof Set) {
			  // Only Set values get fresh copies; lists, maps or other mutable values stay shared
			  // between the original and the copy.
			  map.put(key, new HashSet((Set)value));
		  } else {
			  map.put(key, value);
		  }
		}
		copy.condition = map;
		return copy;
	}
	
	public Map getCondition() {
		return condition;
	}

	public Long getCreateTime() {
        return createTime;
    }

    public String getHistoryDisable() {
		return historyDisable;
	}
	
	public Long getId() {
		return id;
	}
	
	public LatLng getLatLngCenter() {
        return convertLatLngData(center);
    }

    public LatLng getLatLngNe() {
        return convertLatLngData(ne);
    }

    public LatLng getLatLngSw() {
        return convertLatLngData(sw);
    }

    public String getPrevUniqueId() {
		return prevUniqueId;
	}

	public String getType() {
		return type;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public int getZoom() {
		return zoom;
	}

	public void setCondition(Map condition) {
		this.condition = condition;
	}
	
	public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * Stored as "1" when disabled and "0" otherwise, the string values the field comment defines.
     */
    public void setHistoryDisable(boolean disable) {
		this.historyDisable = disable ? "1" : "0";
	}
	
	public void setId(Long id) {
		this.id = id;
	}

    public void setLatLngCenter(LatLng latLng) {
        center = convertLatLngData(latLng);
    }

    public void setLatLngNe(LatLng latLng) {
        ne = convertLatLngData(latLng);
    }

    public void setLatLngSw(LatLng latLng) {
        sw = convertLatLngData(latLng);
    }

    public void setPrevUniqueId(String prevUniqueId) {
		this.prevUniqueId = prevUniqueId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		// Prints just the identifiers and the condition map; toString2 reflects every field,
		// including coordinates and zoom.
		return "ItemSearchCondition [uniqueId=" + uniqueId + ", prevUniqueId="
				+ prevUniqueId + ", condition=" + condition + "]";
	}

	public String toString2() {
        return new ReflectionToStringBuilder(this).toString();
    }
	
	/**
	 * get returns a boxed Double, so a missing "lat" or "lng" key fails while unboxing into the
	 * LatLng constructor; the catch turns that failure into null.
	 */
	private LatLng convertLatLngData(Map<String, Double> latlng) {
        if (latlng == null) {
            return null;
        }
        try {
            return new LatLng(latlng.get("lat"), latlng.get("lng"));
        } catch (Exception ex) {
            return null;
        }
    }
}
