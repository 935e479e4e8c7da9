/*
 * Keeps the app's search state in the local database: option lists cached per objind, search
 * history rows, and the last search id stored in config. It also turns search URLs and condition
 * maps into ConditionData. Every option lookup goes through loadOptions, which fills the static
 * optionCache once per objind and returns copies, so all readers see the same list until
 * clearCache empties it. saveConfig, saveHistory and saveLandmarkHistory write on new background
 * threads and only log failures, while deletes, trims and reads run on the caller's thread.
 * buildCondition chains searches by pairing a fresh id with the id that saveCondition last stored
 * for the same search type.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.util.UrlUtils;

import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits getDbHelper, which supplies the ORMLite DAOs that every database method here uses.
 */
public class SrchMgr extends DbManagerBase {

	public static Logger logger = LoggerFactory.getLogger(SrchMgr.class);

	/**
	 * Used both as the sell search type in searchCodeKey and as the objind for every option lookup
	 * in this class.
	 */
	public static final String SEARCH_SELL = "S";
	public static final String OBJ_LANDMARK = "landmark";
	public static final String OBJ_CITY = "city";
	public static final String OBJ_LANDMARK_NAME = "landmarkName";
	
	/**
	 * Guards the cache fill in loadOptions, so that only one thread at a time queries the database
	 * for an objind that is missing from the cache.
	 */
	public static final Object lock = new Object();
	/**
	 * Static, so the cache is shared by all SrchMgr instances; it maps an objind to its option
	 * rows sorted by the sort column.
	 */
	public static Map<String, List<ItemSearchOption2>> optionCache = new ConcurrentHashMap<String, List<ItemSearchOption2>>();

	public SrchMgr(Context context) {
		super(context);
	}

	public void saveConfig(final String searchType, final String uniqueId) {
		// The write is not awaited, so a lastUniqueId call made right after this may still read
		// the previous value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String key = searchCodeKey(searchType);
					// The subselect fills in the id of the row that already holds this key, so the
					// replace overwrites that row instead of adding a second row for the same key.
					getDbHelper().getDao(Config.class).updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)", key, key, uniqueId);
				} catch (Exception e) {
					logger.warn(e.getMessage());
				}
			}
		}).start();
	}

	public String searchCodeKey(String searchType) {
		// Any value other than "S" maps to the rent key; for example, "S" gives "sellSearchCode"
		// and "R" gives "rentSearchCode". A null searchType throws a NullPointerException.
		return searchType.equals(SEARCH_SELL) ? "sellSearchCode" : "rentSearchCode";
	}

	/**
	 * Looks only in the first zipcode option's details and returns {city: groupId, zipcode: value}
	 * in that order. If there is no zipcode option or no matching detail, it returns an empty map.
	 */
	public Map<String, Set<String>> zipcodeCondition(String zipcode) {
		List<ItemSearchOption2> options = getOptionsByKeys(SEARCH_SELL, "zipcode");
		if (options.isEmpty()) return new HashMap<String, Set<String>>();

		ItemSearchOptionDetail2 found = null;
		for (ItemSearchOptionDetail2 detail : options.get(0).getDetails()) {
			if (detail.getValue().equals(zipcode)) {
				found = detail;
				break;
			}
		}

		if (found == null) return new HashMap<String, Set<String>>();
		logger.debug(found.toString());
		Map<String, Set<String>> condition = new LinkedHashMap<String, Set<String>>();
		condition.put("city", new HashSet<String>(Collections.singletonList(found.getGroupId())));
		condition.put("zipcode", new HashSet<String>(Collections.singletonList(found.getValue())));
		return condition;
	}

	public void saveHistory(final String objind, final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ItemSearchHist hist = new ItemSearchHist(objind, data);
					getDbHelper().getDao(ItemSearchHist.class).create(hist);
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}).start();
	}

	public void clearCache() {
		optionCache.clear();
	}

	public void saveLandmarkHistory(final String objind, final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For example, objind "S" is stored as "s_ldmk", which keeps landmark history
					// apart from the plain history rows kept under "S".
					String o2 = String.format("%s_ldmk", objind.toLowerCase());
					ItemSearchHist hist = new ItemSearchHist(o2, data);
					getDbHelper().getDao(ItemSearchHist.class).create(hist);
				} catch (SQLException e) {
					logger.error(e.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * Removes every history row for objind at once, with no limit. An SQL failure is logged and
	 * nothing is rethrown.
	 */
	public void deleteHistory(String objind) {
		try {
			DeleteBuilder<ItemSearchHist, ?> db = getDbHelper().getDao(ItemSearchHist.class).deleteBuilder();
			db.where().eq("objind", objind);
			db.delete();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
	
	public void deleteLandmarkHistory(String objind) {
		try {
			// The key must be derived exactly as in saveLandmarkHistory, or nothing matches.
			String o2 = String.format("%s_ldmk", objind.toLowerCase());
			DeleteBuilder<ItemSearchHist, ?> db = getDbHelper().getDao(ItemSearchHist.class).deleteBuilder();
			db.where().eq("objind", o2);
			db.delete();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Checks only the sell options. As a side effect it fills optionCache for "S".
	 */
	public boolean hasSearchOptions() {
		String objind = SEARCH_SELL;
		List<ItemSearchOption2> options = loadOptions(objind);

		if (options == null || options.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when there is no config row, when the stored value is empty, or when any
	 * exception occurs.
	 */
	public String lastUniqueId(String searchType) {
		try {
			String key = searchCodeKey(searchType);
			Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
			Config config = dao.queryForFirst(dao.queryBuilder().where().eq("key", key).prepare());
			if (config == null) return null;
			String value = config.getValue();
			if (!StringUtils.isEmpty(value)) return value;
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		return null;
	}

	/**
	 * Returns [cityName, zipName]: the zipcode detail's groupId is matched against the value of a
	 * city detail. Returns null when there is no zipcode option or no match is found.
	 */
	public List<String> getLocationNames(String zipcode) {
		String objind = SEARCH_SELL;
		List<ItemSearchOption2> options = getOptionsByKeys(objind, "zipcode");

		if (options.isEmpty()) return null;
		for (ItemSearchOption2 t : options) {
			for (ItemSearchOptionDetail2 zip : t.getDetails()) {
				if (zip.getValue().equals(zipcode)) {
					String cityCode = zip.getGroupId();

					// Reassigning options does not disturb the outer loop, because its iterator
					// was taken from the zipcode list before this point.
					options = getOptionsByKeys(objind, "city");
					for (ItemSearchOptionDetail2 city : options.get(0).getDetails()) {
						if (city.getValue().equals(cityCode)) {
							List<String> result = new ArrayList<String>();
							result.add(city.getName());
							result.add(zip.getName());
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	public ItemSearchCondition createCondition(String searchType, Map<String, Set<String>> conditionMap) {
		return buildCondition(searchType, conditionMap, false);
	}

	/**
	 * prevUniqueId is null on the first search of a type, since lastUniqueId finds nothing stored
	 * yet.
	 */
	public ItemSearchCondition buildCondition(String searchType, Map<String, Set<String>> conditionMap, boolean isHistoryDisable) {
		ItemSearchCondition condition = new ItemSearchCondition();
		condition.setUniqueId(newUniqueId());
		condition.setPrevUniqueId(lastUniqueId(searchType));
		condition.setCondition(conditionMap);
		condition.setHistoryDisable(isHistoryDisable);
		return condition;
	}

	public String newUniqueId() {
		// Produces 32 lowercase hex characters, because the UUID's four hyphens are removed.
		return UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");
	}

	/**
	 * Maps each city value to its name, in the stored detail order.
	 */
	public Map<String, String> cityNames() {
		String searchType = SEARCH_SELL;
		List<ItemSearchOption2> options = getOptionsByKeys(searchType, "city");

		Map<String, String> map = new LinkedHashMap<String, String>();
		if (!options.isEmpty()) {
			List<ItemSearchOptionDetail2> cities = new ArrayList<>(options.get(0).getDetails());
			for (ItemSearchOptionDetail2 city : cities) {
				map.put(city.getValue(), city.getName());
			}
		}

		return map;
	}

	/**
	 * Delete older history items, keeping the three latest.
	 */
	public List<ItemSearchHist> trimHistory(String objind) {
		// The ids of up to three newest rows with distinct data are the ones that survive the
		// delete below.
		List<ItemSearchHist> histories = queryHistory(objind, 3);
		// With no rows, or after a failed query, nothing is deleted.
		if (histories.isEmpty()) return histories;
		try {
			Object[] ids = new Object[histories.size()];
			for (int i = 0; i < histories.size(); i++) ids[i] = histories.get(i).getId();

			DeleteBuilder<ItemSearchHist, ?> dbu = getDbHelper().getDao(ItemSearchHist.class).deleteBuilder();
			// Removes every other row of this objind, including older duplicates of the data
			// values that are kept.
			dbu.where().notIn("id", ids).and().eq("objind", objind);
			dbu.delete();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		return histories;
	}
	
	public List<ItemSearchHist> trimLandmarkHistory(String objind) {
		String o2 = String.format("%s_ldmk", objind.toLowerCase());
		// Landmark history keeps five rows, not three.
		List<ItemSearchHist> histories = queryHistory(o2, 5);
		if (histories.isEmpty()) return histories;
		try {
			Object[] ids = new Object[histories.size()];
			for (int i = 0; i < histories.size(); i++) ids[i] = histories.get(i).getId();

			DeleteBuilder<ItemSearchHist, ?> dbu = getDbHelper().getDao(ItemSearchHist.class).deleteBuilder();
			dbu.where().notIn("id", ids).and().eq("objind", o2);
			dbu.delete();
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		return histories;
	}

	public List<ItemSearchHist> queryHistory(String objind, int limit) {
		try {
			// only the newest row for each data value, newest first
			StringBuilder buffer = new StringBuilder();
			buffer.append("select a.* from (select * from itemsearchhist a where objind=? order by data desc, ts desc) a ");
			// For example, rows (data "a", ts 1), ("a", ts 5) and ("b", ts 3) leave ("a", 5) and
			// ("b", 3). Two rows with the same data and equal ts are both kept.
			buffer.append("where (select count(id) from itemsearchhist b where b.objind=a.objind and b.ts>a.ts and b.data=a.data)=0 ");
			// The limit is bound as a string argument to the raw query.
			buffer.append("order by ts desc limit ?");
			Dao<ItemSearchHist, ?> dao = getDbHelper().getDao(ItemSearchHist.class);
			return dao.queryRaw(buffer.toString(), dao.getRawRowMapper(), objind, String.valueOf(limit)).getResults();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		// Returned on any failure, so callers never receive null.
		return new ArrayList<ItemSearchHist>();
	}

	/**
	 * Holds parsed search conditions together with the search type and a serializable copy of the
	 * landmark.
	 */
	public static class ConditionData implements Serializable {

		public enum SearchType {community, keyword}

		private final Map<String, Set<String>> datas;
		private final SearchType searchType;
		private final Landmark landmark;
		private final String landmarkName;

		public ConditionData(Map<String, Set<String>> datas, SearchType searchType, com.zennotia.mobile.data.Landmark landmark, String landmarkName) {
			this.datas = datas;
			this.searchType = searchType;
			// Copies the fields into the nested Landmark. A null landmark throws a
			// NullPointerException there, so both factory methods always pass a non-null object.
			this.landmark = new Landmark(landmark);
			this.landmarkName = landmarkName;
		}

		public Map<String, Set<String>> getConditions() {
			return datas;
		}
		
		public Landmark getLandmark() {
			return this.landmark;
		}
		
		public String getLandmarkName() {
			return this.landmarkName;
		}

		public SearchType getSearchType() {
			return searchType;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
		
		/**
		 * This is an inner, non-static class, so each copy also holds a reference to its enclosing
		 * ConditionData.
		 */
		public class Landmark extends com.zennotia.mobile.data.Landmark implements Serializable {

			public Landmark(com.zennotia.mobile.data.Landmark landmark) {
				super();
				this.setItemsCount(landmark.getItemsCount());
				this.setName(landmark.getName());
				this.setSearchValue(landmark.getSearchValue());
				this.setType(landmark.getType());
				this.setTypeName(landmark.getTypeName());
				this.setZipcode(landmark.getZipcode());
				this.setCityId(landmark.getCityId());
				this.setCityName(landmark.getCityName());
				this.setAreaName(landmark.getAreaName());
			}
		}
	}

	/**
	 * Returns null only for a null or non-http(s) URL. A foreign host or a parse failure still
	 * yields a ConditionData, with a null search type and whatever conditions were collected.
	 */
	public static ConditionData fromUrl(String searchURL) {
		if (searchURL == null) return null;
		if (!searchURL.startsWith("http://") && !searchURL.startsWith("https://")) return null;

		Map<String, Set<String>> conditions = new HashMap<String, Set<String>>();
		Map<String, String> tmp = new HashMap<String, String>();
		String type = "";
		String landmarkName = "";
		ConditionData.SearchType searchType = null;
		com.zennotia.mobile.data.Landmark l = new com.zennotia.mobile.data.Landmark(); 
		try {
			URL url = new URL(searchURL);
			if (UrlUtils.isOwnHost(url.getHost())) {
				tmp = UrlUtils.parseQuery(url.getQuery());

				// Each query parameter that is present is copied as a one-element set.
				String[] names = new String[]{"city", "zipcode", "room", "keyword", "search"};
				for (String name : Arrays.asList(names)) {
					copyIfPresent(conditions, tmp, name);
				}

				Set<String> keys = tmp.keySet();
				if (keys.contains("search")) {
					type = tmp.get("search");
					if ("community".equals(type) && keys.contains("landmark") && keys.contains("city")) {
						// For example, search=community&city=5&landmark=Park gives
						// "community:5:Park:", trailing colon included.
						String landmarkStr = String.format("%s:%s:%s:", type, tmp.get(OBJ_CITY), tmp.get(OBJ_LANDMARK));
						conditions.put(OBJ_LANDMARK, new HashSet<String>(Collections.singletonList(landmarkStr)));
					}
				}
				// When type is "community", the search parameter itself was copied, so conditions
				// is non-empty.
				if (!conditions.isEmpty() && "community".equals(type)) {
					searchType = ConditionData.SearchType.community;
					// Here the landmark name comes from the raw landmark parameter, while
					// fromConditionMap reads the landmarkName key instead.
					landmarkName = tmp.get(OBJ_LANDMARK);
					l.setName(landmarkName);
					l.setCityId(tmp.get(OBJ_CITY));
					l.setSearchValue(firstValue(conditions, OBJ_LANDMARK));
					l.setType(type);
					l.setZipcode(tmp.get("zipcode"));
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return new ConditionData(conditions, searchType, l, landmarkName);
	}

	/**
	 * Returns null for an empty map, a non-community search, or an exception. Otherwise srchAry
	 * itself becomes the conditions.
	 */
	public static ConditionData fromConditionMap(Map<String, Set<String>> srchAry) {
		if (srchAry.isEmpty()) return null;
		String landmarkName = "";
		com.zennotia.mobile.data.Landmark l = new com.zennotia.mobile.data.Landmark();
		try {
			ConditionData.SearchType searchType = null;
			if (srchAry.containsKey("search")) {
				String type = firstValue(srchAry, "search");
				if ("community".equals(type)) {
					searchType = ConditionData.SearchType.community;
					landmarkName = firstValue(srchAry, OBJ_LANDMARK_NAME);
					l.setName(landmarkName);
					l.setCityId(firstValue(srchAry, OBJ_CITY));
					l.setSearchValue(firstValue(srchAry, OBJ_LANDMARK));
					l.setType(type);
					l.setZipcode(firstValue(srchAry, "zipcode"));
				}
			}
			// Only community searches produce a result, because searchType is set on that path
			// alone.
			return searchType == null ? null : new ConditionData(srchAry, searchType, l, landmarkName);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A search URL the search form opens with (fromUrl reads its conditions): the sale search
	 * result page, or the community sale list, with its conditions in the query, on the app's own
	 * host. Any other page, and a foreign host, is no search URL.
	 */
	public static boolean isValidSearchUrl(String searchUrl) {
		// The pattern requires at least one character after the question mark, so a URL with an
		// empty query fails.
		if (StringUtils.isEmpty(searchUrl) || !searchUrl.matches("https?://.+?/(sell/result|community/sell-list)\\?.+")) return false;
		try {
			return UrlUtils.isOwnHost(new URL(searchUrl).getHost());
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isCommunitySearchUrl(String searchUrl) {
		if (StringUtils.isEmpty(searchUrl)) return false;
		if (searchUrl.matches("https?://.+?/sell/result\\?.*&?search=community.*")
				|| searchUrl.matches("https?://.+?/community/sell-list\\?.*&?search=community.*")) {
			logger.debug(String.format("==>searchUrl: %s, searchUrl.matches: >>>%s<<<", searchUrl, "true"));
			try {
				return UrlUtils.isOwnHost(new URL(searchUrl).getHost());
			} catch (Exception e) {
				// a malformed URL counts as no match
			}
		}
		logger.debug(String.format("==>searchUrl: %s, searchUrl.matches: >>>%s<<<", searchUrl, "false"));
		return false;
	}

	/**
	 * Overwrites any existing set for the key with a one-element set holding the raw value.
	 */
	public static void copyIfPresent(Map<String, Set<String>> dest, Map<String, String> tmp, String key) {
		if (tmp.containsKey(key)) {
			dest.put(key, new HashSet<String>(Collections.singletonList(tmp.get(key))));
		}
	}

	/**
	 * Returns null when the map, key or set is missing or empty. For a set with several elements,
	 * which element comes first depends on the set's iteration order.
	 */
	public static String firstValue(Map<String, Set<String>> srchAry, String key) {
		if (srchAry == null || srchAry.isEmpty() || !srchAry.containsKey(key)) return null;
		Set<String> set = srchAry.get(key);
		if (set == null || set.isEmpty()) return null;
		return set.iterator().next();
	}

	public List<ItemSearchOption2> loadOptions(String objind) {
		// The first lookup needs no lock, because the map is a ConcurrentHashMap.
		List<ItemSearchOption2> options = optionCache.get(objind);
		if (null != options) return new ArrayList<ItemSearchOption2>(options);
		synchronized (lock) {
			// Checks again under the lock, since another thread may have filled this objind while
			// this one waited.
			options = optionCache.get(objind);
			if (options != null) return new ArrayList<ItemSearchOption2>(options);

			try {
				Dao<ItemSearchOption2, ?> dao = getDbHelper().getDao(ItemSearchOption2.class);
				options = dao.query(dao.queryBuilder().orderBy("sort", true).where().eq("objind", objind).prepare());
				// The list is cached only after a successful query, so a failed query is retried
				// on the next call.
				optionCache.put(objind, options);
				return new ArrayList<ItemSearchOption2>(options);
			} catch (SQLException e) {
				logger.error(e.getMessage());
			}
			return new ArrayList<ItemSearchOption2>();
		}
	}

	/**
	 * For each key in turn, takes the first option whose keyName matches. Keys with no match are
	 * skipped, so the result can be shorter than keys.
	 */
	public List<ItemSearchOption2> getOptionsByKeys(String objind, String... keys) {
		List<ItemSearchOption2> found = new ArrayList<ItemSearchOption2>();
		if (keys == null) return found;
		List<ItemSearchOption2> options = loadOptions(objind);
		for (String key : keys) {
			for (ItemSearchOption2 opt : options) {
				if (key.equals(opt.getKeyName())) {
					found.add(opt);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Maps zipcode value to name for the details whose groupId equals id, in stored order.
	 */
	public Map<String, String> getZipcodesByGroup(String id) {
		String searchType = SEARCH_SELL;
		List<ItemSearchOption2> options = getOptionsByKeys(searchType, "zipcode");
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (!options.isEmpty()) {
			List<ItemSearchOptionDetail2> zipcode = new ArrayList<>(options.get(0).getDetails());
			for (ItemSearchOptionDetail2 zip : zipcode) {
				if (zip.getGroupId().equals(id)) {
					if (zip.getValue().equals("0")) continue;
					map.put(zip.getValue(), zip.getName());
				}
			}
		}
		return map;
	}

	public void saveCondition(String searchType, ItemSearchCondition condition) {
		// Only the condition's uniqueId is stored, on a background thread, under the search type's
		// config key.
		this.saveConfig(searchType, condition.getUniqueId());
	}
}
