/*
 * Carries one page of search results as mapped by Gson: the item list with its total and numFound
 * counts, subscription and limit flags, an optional list of matching communities, and display text
 * such as a main title and a recommendation title and text. The nested Community and
 * CommunityExpert classes hold community details and each community's listed experts. Every class
 * here is plain state with accessors, none computes anything, and toString dumps all fields by
 * reflection.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ItemSearchResult implements Serializable {
	/**
	 * A fixed serialVersionUID keeps Java-serialized results readable across builds as long as
	 * field changes stay compatible.
	 */
	private static final long serialVersionUID = 1752668723952367153L;

    /**
     * total and numFound start at 0 and items at an empty list when built with the implicit
     * no-argument constructor, so callers see those values rather than null unless a setter or the
     * JSON supplies null.
     */
    private Long total = 0L;
    private Long numFound = 0L;
    private List<Item> items = new ArrayList<Item>();
	/**
	 * notifyItemTotal has no default, so it stays null when absent.
	 */
	private Integer notifyItemTotal;
    private String tag;
    /**
     * The annotation binds the snake_case JSON key is_limit to this field; can_subscribe and
     * is_subscribed below work the same way.
     */
    @SerializedName("is_limit")
    private Boolean isLimit;

    @SerializedName("can_subscribe")
    private Boolean canSubscribe;

    @SerializedName("is_subscribed")
    private Boolean isSubscribed;

    /**
     * Null rather than empty when no community data came back, since it has no initializer.
     */
    private List<Community> communityList;

    /**
     * Values are typed Object, so readers must cast each one.
     */
    private HashMap<String, Object> gaDataLayer;

	private String mainTitle;

	private String typecode;

    public Boolean getCanSubscribe() {
		return canSubscribe;
	}

    public List<Community> getCommunityList() {
		return communityList;
	}

	public List<String> getCondition() {
		return condition;
	}

	public String getDate() {
		return date;
	}

	public HashMap<String, Object> getGaDataLayer() {
		return gaDataLayer;
	}

	public Boolean getIsLimit() {
		return isLimit;
	}

	public List<Item> getItems() {
        return items;
    }

	public String getMainTitle() {
		return mainTitle;
	}

	public Integer getNotifyItemTotal() {
		return notifyItemTotal;
	}

	public Long getNumFound() {
        return numFound;
    }

	public String getRecomText() {
		return recomText;
	}

	public String getRecomTitle() {
		return recomTitle;
	}

	public String getTag() {
        return tag;
    }

	public Long getTotal() {
        return total;
    }

	public String getTypecode() {
		return typecode;
	}

	/**
	 * The getter is named isSubscribed while the setter is setSubscribed; both act on the field
	 * bound to is_subscribed, and the result may be null.
	 */
	public Boolean isSubscribed() {
		return isSubscribed;
	}

	public void setCanSubscribe(Boolean canSubscribe) {
		this.canSubscribe = canSubscribe;
	}

    public void setCondition(List<String> condition) {
		this.condition = condition;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setIsLimit(Boolean isLimit) {
		this.isLimit = isLimit;
	}

	public void setItems(List<Item> items) {
        this.items = items;
    }

	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}

	public void setNotifyItemTotal(Integer notifyItemTotal) {
		this.notifyItemTotal = notifyItemTotal;
	}

    public void setNumFound(Long numFound) {
        this.numFound = numFound;
    }

	public void setRecomText(String recomText) {
		this.recomText = recomText;
	}

	public void setRecomTitle(String recomTitle) {
		this.recomTitle = recomTitle;
	}

	public void setSubscribed(Boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
	}

	public void setTag(String tag) {
        this.tag = tag;
    }

	public void setTotal(Long total) {
        this.total = total;
    }

    /**
     * These four fields sit after the accessors, which Java allows; lacking SerializedName, their
     * JSON keys are the field names under Gson's default naming.
     */
    private String date;
    private List<String> condition;
    private String recomTitle;
    private String recomText;

    @Override
    public String toString() {
        // Reflection prints every field, including the full items and communityList contents
        // through the lists' own toString.
        return new ReflectionToStringBuilder(this).toString();
    }

    /**
     * One community entry; snake_case field names such as area_name and price_info match their
     * JSON keys under Gson's default naming, and id, isNc and rank are ints that default to 0 when
     * absent.
     */
    public static class Community implements Serializable {
    	private static final long serialVersionUID = 5838270414992895156L;

    	private String community;
        private String detailUrl;
    	private String road;
    	private String realpriceTitle;
    	private String realpriceUnit;
    	private String realpriceUrl;
    	private String area_name;
    	private String zipcode;
    	private String price_info;
        private String location_desc;
        private String near_poi;
        private String on_hid;
        private String ageDesc;
        private String floor_desc;
        private String rooms;
        private int id;
        private int isNc;
        /**
         * Boxed Boolean, so isFavorite() returns null when the JSON omits it, and unboxing that
         * result directly would throw.
         */
        private Boolean isFavorite;

        private String rankType;
        private int rank;
        /**
         * Maps string keys to string values; like the other reference fields, it is null when
         * absent.
         */
        private Map<String, String> rankUrlParams;

        /**
         * A single image string and an images list are held side by side, and either may be null
         * on its own.
         */
        private String image;
        private List<String> images;

        /**
         * Nested CommunityExpert entries, deserialized by Gson from a JSON array.
         */
        private List<CommunityExpert> listExpert;

		public String getAgeDesc() {
			return ageDesc;
		}

		public String getArea_name() {
			return area_name;
		}

		public String getCommunity() {
			return community;
		}

        public String getDetailUrl() {
            return detailUrl;
        }

		public String getFloor_desc() {
			return floor_desc;
		}

		public int getId() {
			return id;
		}

        public String getImage() {
            return image;
        }

        public List<String> getImages() {
            return images;
        }

        public int getIsNc() {
			return isNc;
		}

		public List<CommunityExpert> getListExpert() {
			return listExpert;
		}

		public String getLocation_desc() {
			return location_desc;
		}

		public String getNear_poi() {
			return near_poi;
		}

		public String getOn_hid() {
			return on_hid;
		}

		public String getPrice_info() {
			return price_info;
		}

		public int getRank() {
			return rank;
		}

		public String getRankType() {
			return rankType;
		}

		public Map<String, String> getRankUrlParams() {
			return rankUrlParams;
		}

		public String getRealpriceTitle() {
			return realpriceTitle;
		}

		public String getRealpriceUnit() {
			return realpriceUnit;
		}

		public String getRealpriceUrl() {
			return realpriceUrl;
		}

		public String getRoad() {
			return road;
		}

		public String getRooms() {
			return rooms;
		}

		public String getZipcode() {
			return zipcode;
		}

		public Boolean isFavorite() {
			return isFavorite;
		}

		public void setAgeDesc(String ageDesc) {
			this.ageDesc = ageDesc;
		}

		public void setArea_name(String area_name) {
			this.area_name = area_name;
		}

		public void setCommunity(String community) {
			this.community = community;
		}

        public void setDetailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
        }

		/**
		 * The setter is setFavorite while the getter is isFavorite; both act on the isFavorite
		 * field.
		 */
		public void setFavorite(Boolean isFavorite) {
			this.isFavorite = isFavorite;
		}

		public void setFloor_desc(String floor_desc) {
			this.floor_desc = floor_desc;
		}

		public void setId(int id) {
			this.id = id;
		}

        public void setImage(String image) {
            this.image = image;
        }

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setIsNc(int isNc) {
			this.isNc = isNc;
		}

		public void setListExpert(List<CommunityExpert> listExpert) {
			this.listExpert = listExpert;
		}

		public void setLocation_desc(String location_desc) {
			this.location_desc = location_desc;
		}

		public void setNear_poi(String near_poi) {
			this.near_poi = near_poi;
		}

		public void setOn_hid(String on_hid) {
			this.on_hid = on_hid;
		}

		public void setPrice_info(String price_info) {
			this.price_info = price_info;
		}

		public void setRank(int rank) {
			this.rank = rank;
		}

		public void setRankType(String rankType) {
			this.rankType = rankType;
		}

		public void setRankUrlParams(Map<String, String> rankUrlParams) {
			this.rankUrlParams = rankUrlParams;
		}

		public void setRealpriceTitle(String realpriceTitle) {
			this.realpriceTitle = realpriceTitle;
		}

		public void setRealpriceUnit(String realpriceUnit) {
			this.realpriceUnit = realpriceUnit;
		}

		public void setRealpriceUrl(String realpriceUrl) {
			this.realpriceUrl = realpriceUrl;
		}

		public void setRoad(String road) {
			this.road = road;
		}

		public void setRooms(String rooms) {
			this.rooms = rooms;
		}

		public void setZipcode(String zipcode) {
			this.zipcode = zipcode;
		}

		@Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }

    }

    /**
     * One expert attached to a community entry, holding nick, company, branch, phone and image
     * strings plus an int id that defaults to 0.
     */
    public static class CommunityExpert implements Serializable {
        private static final long serialVersionUID = 8249650306924284628L;

        private String nick;
		private String company;
		private String branch;
		private String phone;
		private String image;
        private int id;

		public String getBranch() {
			return branch;
		}

		public String getCompany() {
			return company;
		}

		public int getId() {
			return id;
		}

		public String getImage() {
			return image;
		}

		public String getNick() {
			return nick;
		}

		public String getPhone() {
			return phone;
		}

		public void setBranch(String branch) {
			this.branch = branch;
		}

		public void setCompany(String company) {
			this.company = company;
		}

        public void setId(int id) {
            this.id = id;
        }

        public void setImage(String image) {
			this.image = image;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

    	/**
    	 * Reflection dumps every field, phone included, so logging this prints that value.
    	 */
    	@Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }

    }

}
