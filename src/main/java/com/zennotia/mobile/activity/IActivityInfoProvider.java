package com.zennotia.mobile.activity;

import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.manager.SrchMgr;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Something that can describe the page it shows. AppBaseActivity.startActivityWithInfo adds that
 * description to the chain of pages carried by the started screen's intent, so a screen can tell
 * which page opened it (getPageInfo) and whether a page is already open below it (findPageInfo,
 * containsPageInfo).
 */
public interface IActivityInfoProvider {

    ActivityPageInfo getActivityPageInfo();

    /**
     * One page in the chain. Two infos are equal when they name the same kind of page showing the
     * same content.
     */
    abstract class ActivityPageInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public enum ActivityName {searchList, itemMapSearch, favorite, resvList, itemDetail, webView}

        public final ActivityName activityName;

        public ActivityPageInfo(ActivityName activityName) {
            this.activityName = activityName;
        }

        public ActivityName getActivityName() {
            return activityName;
        }
    }

    /**
     * A search result list: the item type, its condition and whether the list was opened from a
     * search URL. A tag marks a list opened from an item's feature tag.
     */
    class SearchListActivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        private final String objind;
        private final SrchMgr.ConditionData conditionData;
        private final Map<String, Set<String>> conditions;
        private final boolean listMode;
        private String tag;

        public SearchListActivityPageInfo(String objind, SrchMgr.ConditionData conditionData, boolean listMode) {
            super(ActivityName.searchList);
            this.objind = objind;
            this.conditionData = conditionData;
            this.conditions = normalize(conditionData == null ? null : conditionData.getConditions());
            this.listMode = listMode;
        }

        /**
         * A list known by the condition it searched with.
         */
        public SearchListActivityPageInfo(String objind, ItemSearchCondition condition, boolean listMode) {
            super(ActivityName.searchList);
            this.objind = objind;
            this.conditionData = null;
            this.conditions = normalize(condition == null ? null : condition.getCondition());
            this.listMode = listMode;
        }

        /**
         * The condition as key to a set of values, whatever collection the values came in.
         */
        private static Map<String, Set<String>> normalize(Map<?, ?> map) {
            if (map == null) {
                return null;
            }
            Map<String, Set<String>> result = new TreeMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Set<String> values = new TreeSet<>();
                if (e.getValue() instanceof Collection) {
                    for (Object v : (Collection<?>) e.getValue()) {
                        values.add(String.valueOf(v));
                    }
                } else if (e.getValue() != null) {
                    values.add(String.valueOf(e.getValue()));
                }
                result.put(String.valueOf(e.getKey()), values);
            }
            return result;
        }

        public String getObjind() {
            return objind;
        }

        public SrchMgr.ConditionData getConditionData() {
            return conditionData;
        }

        public boolean isListMode() {
            return listMode;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * A list narrowed by a feature tag is the secondary search list.
         */
        public boolean isSecondary() {
            return tag != null && !tag.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SearchListActivityPageInfo)) {
                return false;
            }
            SearchListActivityPageInfo other = (SearchListActivityPageInfo) o;
            return listMode == other.listMode
                    && Objects.equals(objind, other.objind)
                    && Objects.equals(conditions, other.conditions)
                    && Objects.equals(tag, other.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(objind, conditions, listMode, tag);
        }
    }

    /**
     * An item detail page, by item type and hid. pageName is the analytics page name the detail was
     * showing under.
     */
    class ItemDetailActivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        private final String objind;
        private final Long hid;
        private String pageName;

        public ItemDetailActivityPageInfo(String objind, Long hid) {
            super(ActivityName.itemDetail);
            this.objind = objind;
            this.hid = hid;
        }

        public String getObjind() {
            return objind;
        }

        public Long getHid() {
            return hid;
        }

        public String getPageName() {
            return pageName;
        }

        public ItemDetailActivityPageInfo setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ItemDetailActivityPageInfo)) {
                return false;
            }
            ItemDetailActivityPageInfo other = (ItemDetailActivityPageInfo) o;
            return Objects.equals(objind, other.objind) && Objects.equals(hid, other.hid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(objind, hid);
        }
    }

    /**
     * A web page, by URL.
     */
    class WebViewActivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        private final String url;

        public WebViewActivityPageInfo(String url) {
            super(ActivityName.webView);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof WebViewActivityPageInfo && Objects.equals(url, ((WebViewActivityPageInfo) o).url);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(url);
        }
    }

    /**
     * The favourites tab, by sheet index.
     */
    class FavoriteActivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        private final int sheet;

        public FavoriteActivityPageInfo(int sheet) {
            super(ActivityName.favorite);
            this.sheet = sheet;
        }

        public int getSheet() {
            return sheet;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FavoriteActivityPageInfo && sheet == ((FavoriteActivityPageInfo) o).sheet;
        }

        @Override
        public int hashCode() {
            return sheet;
        }
    }

    /**
     * The map search, by item type.
     */
    class ItemMapSearchActivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        private final String objind;

        public ItemMapSearchActivityPageInfo(String objind) {
            super(ActivityName.itemMapSearch);
            this.objind = objind;
        }

        public String getObjind() {
            return objind;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemMapSearchActivityPageInfo && Objects.equals(objind, ((ItemMapSearchActivityPageInfo) o).objind);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(objind);
        }
    }

    /**
     * The reservation recommendation list; there is only one.
     */
    class ResvListAcivityPageInfo extends ActivityPageInfo {

        private static final long serialVersionUID = 1L;

        public ResvListAcivityPageInfo() {
            super(ActivityName.resvList);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ResvListAcivityPageInfo;
        }

        @Override
        public int hashCode() {
            return ActivityName.resvList.hashCode();
        }
    }
}
