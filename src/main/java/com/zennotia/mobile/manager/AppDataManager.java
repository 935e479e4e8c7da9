/*
 * Fetches app data from the server and stores it in the local ORMLite database: an upgrade check,
 * a config sync whose request sends the stored data version, and save methods that ConfigSyncTask
 * calls on a background thread to replace the option, city, zipcode and config tables. Image
 * config rows are read back into one AppConfigValues snapshot kept in a static volatile field, so
 * every instance shares it, and saveConfigData rebuilds it with reloadConfig after a commit.
 * getDataVersion and hasConfig read the same config table the save methods write, so a fresh
 * install reports version "0" until options and config have been stored.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.support.DatabaseConnection;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.data.CityCenter;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.ItemSearchOption;
import com.zennotia.mobile.data.ItemSearchOption2;
import com.zennotia.mobile.data.ItemSearchOptionDetail;
import com.zennotia.mobile.data.ItemSearchOptionDetail2;
import com.zennotia.mobile.data.MapEventData;
import com.zennotia.mobile.data.ZipcodeCenter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDataManager extends DbManagerBase{
    public final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Guards the one-time build of the shared config snapshot in getConfig; static so all
     * instances use the same lock.
     */
    public static final Object lock = new Object();
    /**
     * Volatile so the unlocked first check in getConfig sees a snapshot fully built by another
     * thread; null means not loaded yet.
     */
    public static volatile AppConfigValues config;

    public AppDataManager(Context context) {
        super(context);
    }

    public interface UpgradeCheckCallback {
        /**
         * @param upgrade 是否有新版本
         * @param message 訊息內容
         * @param error   錯誤訊息
         */
        void onUpgradeResult(boolean upgrade, String message, String error);
    }

    /**
     * Posts the upgrade check with no parameters; the callback may be null, in which case both
     * outcomes are ignored.
     */
    public void checkAppUpgrade(UpgradeCheckCallback callback) {
        Map<String, String> params = new HashMap<>();
        new ApiRequest(new ApiRequest.ApiCallback(getContext()) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (callback == null) return;
                // A reply with a non-OK status is reported as an error with upgrade false, without
                // reading the body.
                if (!response.scOk()) {
                    callback.onUpgradeResult(false, null, "status code incorrect");
                    return;
                }

                Map<String, Object> data =
                        new Gson().fromJson(response.getJsonData(), new TypeToken<Map<String, Object>>(){}.getType());

                // A missing "upgrade" key counts as no upgrade; a present value is cast to
                // Boolean, so the JSON must hold true or false there.
                boolean upgrade = data.get("upgrade") != null && (Boolean)data.get("upgrade");
                String message = (String) data.get("message");

                callback.onUpgradeResult(upgrade, message, null);
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                if (callback == null) return;
                callback.onUpgradeResult(false, null, response.getMessage());
            }
        }, "app.version.check.upgrade", params).execute();
    }

    public interface SyncResultCallback{
        void onSyncResult(String mesg);
    }

    /**
     * Sends no request when AppBaseActivity.isActive() returns true; otherwise sends the stored
     * version as the "data" parameter and lets ConfigSyncCallback handle the reply.
     */
    public void syncConfigData(SyncResultCallback callback) {
        if (AppBaseActivity.isActive()) return;
        String version = getDataVersion();
        try {
            // If the city count cannot be read, the error is dropped and the version from
            // getDataVersion is sent unchanged.
            Dao<CityCenter, ?> cityDao = getDbHelper().getDao(CityCenter.class);
            long count = cityDao.queryBuilder().countOf();
            if (count == 0) {
                version = ""; //trigger sync logic, update city list
            }
        } catch (Exception e) {
            // skip error
        }

        Map<String, String> params = new HashMap<>();
        params.put("data", version);

        new ApiRequest(new ConfigSyncCallback(this, getContext(), callback), "app.config.data", params).execute();
    }

    /**
     * Returns "0" when there are no search options or no config marker row, so the request reports
     * a device without data; otherwise returns the value of the "dataVersion" row.
     */
    public String getDataVersion() {
        SrchMgr sm = new SrchMgr(getContext());
        if (!sm.hasSearchOptions() || !hasConfig()) {
            return "0";
        }
        try {
            Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
            Config cfg = dao.queryForFirst(dao.queryBuilder().where().eq("key", "dataVersion").prepare());
            // queryForFirst returns null when no "dataVersion" row exists; the resulting exception
            // is caught below and also yields "0".
            return cfg.getValue();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return "0";
        }
    }

    /**
     * Uses the image max width row as the marker that saveConfigData has stored config at least
     * once; a query failure is logged and treated as no config.
     */
    public boolean hasConfig() {
        try {
            Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
            long count = dao.queryBuilder().where().eq("key", Config.IMG_MAX_WIDTH).countOf();
            return (count > 0);
        } catch (Exception e) {
            logger.error("",e);
        }
        return false;
    }

    /**
     * Read-only view of config key/value pairs; an inner class so getIntValue can log through the
     * enclosing manager's logger.
     */
    public class AppConfigValues {
        public Map<String, String> values = new LinkedHashMap<>();

        public AppConfigValues(Map<String, String> values) {
            this.values = values;
        }

        /**
         * Defaults apply when a key is absent or not an integer: width 800, height 600, quality
         * 80, avatar 160 by 185.
         */
        public int getMaxWidth() {
            return getIntValue(Config.IMG_MAX_WIDTH, 800);
        }

        public int getMaxHeight() {
            return getIntValue(Config.IMG_MAX_HEIGHT, 600);
        }

        public int getCompQuality() {
            return getIntValue(Config.IMG_COMP_QUALITY, 80);
        }

        public int getAvatarMaxWidth() {
            return getIntValue(Config.IMG_AVATOR_MAX_WIDTH, 160);
        }

        public int getAvatarMaxHeight() {
            return getIntValue(Config.IMG_AVATOR_MAX_HEIGHT, 185);
        }

        public String getUploadUrl() {
            return values.get(Config.IMG_UPLOAD_URL);
        }

        /**
         * Parses the stored string; for example "1024" gives 1024, while "abc" or "12.5" logs a
         * warning and returns defValue, as does a null map or a missing key.
         */
        public int getIntValue(String key, int defValue) {
            if (values != null) {
                String value = values.get(key);
                if (value != null) {
                    try {
                        return Integer.parseInt(value);
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        return defValue;
                    }
                }
            }
            return defValue;
        }

        @Override
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }
    }

    /**
     * Double-checked lazy load: the first caller builds a map of every config row in query order,
     * and later callers return the cached snapshot without locking.
     */
    public AppConfigValues getConfig() {
        if (config != null) return config;
        synchronized (lock) {
            if (config != null) return config;
            try {
                Map<String, String> map = new LinkedHashMap<>();
                Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
                List<Config> configs = dao.queryForAll();
                for (Config cfg : configs) {
                    map.put(cfg.getKey(), cfg.getValue());
                }
                config = new AppConfigValues(map);
            } catch (Exception e) {
                // On a database failure an empty snapshot is cached, so every getter returns its
                // default until reloadConfig is called.
                logger.warn(e.getMessage());
                config = new AppConfigValues(new LinkedHashMap<String, String>());
            }
        }
        return config;
    }

    /**
     * Clearing and reloading are not done under the lock, so a getConfig call between the two
     * lines may rebuild the snapshot itself; either way the result reflects the current table.
     */
    public void reloadConfig() {
        config = null;
        getConfig();
    }

    /**
     * Replaces every city row with the array contents, one create per element, outside a
     * transaction; any failure is swallowed, leaving the table as far as it got and the map cache
     * uncleared.
     */
    public void saveCityCenters(JsonArray array) {
        try {
            Dao<CityCenter, ?> dao = getDbHelper().getDao(CityCenter.class);
            dao.deleteBuilder().delete(); // remove all records
            Gson gson = new Gson();
            for (int i = 0; i < array.size(); i++) {
                JsonElement elm = array.get(i);
                CityCenter center = gson.fromJson(elm, new TypeToken<CityCenter>(){}.getType());
                dao.create(center);
            }

            // clear map repository
            MapRegionCache mapCache = new MapRegionCache(getContext());
            mapCache.clearCities();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Upserts seven image config keys in one transaction; each key must be present in configData,
     * since a missing one throws, rolls back all seven and skips the reload.
     */
    public void saveConfigData(JsonObject root) {
        try {
            if (!root.has("configData")) return;

            JsonObject config = root.get("configData").getAsJsonObject();

            Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
            DatabaseConnection dbConn = dao.startThreadConnection();

            try {
                dao.setAutoCommit(dbConn, false);

                String key1 = Config.IMG_MAX_WIDTH;
                // The subselect reuses the existing row's id for this key, so insert or replace
                // overwrites that row instead of adding a second row with the same key.
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key1, key1, config.get(key1).getAsString());

                String key2 = Config.IMG_MAX_HEIGHT;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key2, key2, config.get(key2).getAsString());

                String key3 = Config.IMG_COMP_QUALITY;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key3, key3, config.get(key3).getAsString());

                String key4 = Config.IMG_MAX_SIZE;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key4, key4, config.get(key4).getAsString());

                String key5 = Config.IMG_AVATOR_MAX_WIDTH;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key5, key5, config.get(key5).getAsString());

                String key6 = Config.IMG_AVATOR_MAX_HEIGHT;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key6, key6, config.get(key6).getAsString());

                String key7 = Config.IMG_UPLOAD_URL;
                dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)",
                        key7, key7, config.get(key7).getAsString());

                dao.commit(dbConn);

                // Rebuilds the shared snapshot after the commit so getConfig callers see the new
                // values.
                this.reloadConfig();
            } catch (Exception e) {
                logger.warn(e.getMessage());
                // Rolling back here, and ending the thread connection in finally, releases the
                // connection whether or not the writes succeeded.
                dao.rollBack(dbConn);
            } finally {
                dao.endThreadConnection(dbConn);
            }
        } catch (Exception e) {
            logger.warn("", e);
        }
    }

    /**
     * Only updates an existing "dataVersion" row, so if none exists nothing changes; a missing or
     * non-string dataVersion throws and is logged.
     */
    public void saveDataVersion(JsonObject root) {
        try {
            String dataVersion = root.get("dataVersion").getAsString();
            Dao<Config, ?> dao = getDbHelper().getDao(Config.class);
            dao.updateRaw("update config set value=? where key=?", dataVersion, "dataVersion");
            logger.debug(String.format("data ver has updated to %s ", dataVersion));
        }catch(Exception e){
            logger.warn(e.getMessage());
        }
    }

    /**
     * Stores a map campaign through MapEventManager; parse or save errors are dropped so they
     * never reach the sync result.
     */
    public void handleMapCampaign(JsonObject json){
        try {
            MapEventData data = new Gson().fromJson(json, new TypeToken<MapEventData>(){}.getType());
            new MapEventManager(getContext()).saveEvent(data);
        }catch(Exception e){
            // ignore map campaign error
        }
    }

    /**
     * Replaces both option tables inside one batch transaction from the "itemOptions" array; any
     * exception aborts the batch and is logged at error level.
     */
    public void saveItemOptions(JsonObject root) {
        try {
            final Dao<ItemSearchOption, ?> itemSearchOptiondao =
                    getDbHelper().getDao(ItemSearchOption.class);
            final Dao<ItemSearchOptionDetail, ?> itemSearchOptionDetaildao =
                    getDbHelper().getDao(ItemSearchOptionDetail.class);

            // All of the database operation which need to be executed during the Callable.call needs to occur in
            // transaction.
            itemSearchOptiondao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    itemSearchOptiondao.deleteBuilder().delete(); // remove all records
                    itemSearchOptionDetaildao.deleteBuilder().delete(); // remove all records

                    JsonArray itemOptions = root.getAsJsonArray("itemOptions");
                    Gson gson = new Gson();

                    for (int i = 0; i < itemOptions.size(); i++) {
                        JsonElement elm = itemOptions.get(i);
                        ItemSearchOption option = gson.fromJson(elm, ItemSearchOption.class);
                        // The empty foreign collection is attached before create, and the option
                        // is created before its details so it has an id; adding a detail to this
                        // collection inserts the detail row.
                        ForeignCollection<ItemSearchOptionDetail> details = itemSearchOptiondao
                                .getEmptyForeignCollection("itemSearchOptionDetails");
                        option.setItemSearchOptionDetails(details);
                        itemSearchOptiondao.create(option);

                        JsonObject options = elm.getAsJsonObject();
                        // Each option object must carry an "itemOptionDetails" array; a missing
                        // one throws and aborts the whole batch.
                        JsonArray optionDetails = options.get("itemOptionDetails").getAsJsonArray();

                        for (int j = 0; j < optionDetails.size(); j++) {
                            JsonElement optionDetailElm = optionDetails.get(j);
                            ItemSearchOptionDetail detail = gson.fromJson(optionDetailElm, ItemSearchOptionDetail.class);
                            detail.setItemSearchOption(option);
                            details.add(detail);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Same replace-all flow as saveItemOptions but for the "options" array and the second pair of
     * option tables; the search cache is cleared only after the batch finishes without error.
     */
    public void saveItemOptions2(JsonObject root) {
        try {
            final Dao<ItemSearchOption2, ?> dao = getDbHelper().getDao(ItemSearchOption2.class);
            final Dao<ItemSearchOptionDetail2, ?> detail = getDbHelper().getDao(ItemSearchOptionDetail2.class);
            // All of the database operation which need to be executed during the Callable.call needs to occur in transaction.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    dao.deleteBuilder().delete(); // remove all records
                    detail.deleteBuilder().delete(); // remove all records

                    JsonArray options = root.getAsJsonArray("options");
                    Gson gson = new Gson();

                    for (int i = 0; i < options.size(); i++) {
                        JsonElement elm = options.get(i);
                        ItemSearchOption2 option = gson.fromJson(elm, ItemSearchOption2.class);
                        ForeignCollection<ItemSearchOptionDetail2> details = dao
                                .getEmptyForeignCollection("details");
                        option.setDetails(details);
                        dao.create(option);

                        JsonObject optionObject = elm.getAsJsonObject();
                        // Details are still read from "itemOptionDetails" on each option object.
                        JsonArray optionDetails = optionObject.get("itemOptionDetails").getAsJsonArray();

                        for (int j = 0; j < optionDetails.size(); j++) {
                            JsonElement optionDetailElm = optionDetails.get(j);
                            ItemSearchOptionDetail2 optionDetailItem = gson.fromJson(optionDetailElm, ItemSearchOptionDetail2.class);
                            optionDetailItem.setItemSearchOption(option);
                            details.add(optionDetailItem);
                        }
                    }
                    return null;
                }
            });

            SrchMgr mgr = new SrchMgr(getContext());
            mgr.clearCache();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Mirrors saveCityCenters for zipcode centers, clearing the area entries of the map cache
     * after the rows are recreated.
     */
    public void saveZipcodeCenters(JsonArray array) {
        try {
            Dao<ZipcodeCenter, ?> dao = getDbHelper().getDao(ZipcodeCenter.class);
            dao.deleteBuilder().delete(); // remove all records
            Gson gson = new Gson();
            for (int i = 0; i < array.size(); i++) {
                JsonElement elm = array.get(i);
                ZipcodeCenter area = gson.fromJson(elm, new TypeToken<ZipcodeCenter>(){}.getType());
                dao.create(area);
            }

            // clear map repository
            MapRegionCache mapCache = new MapRegionCache(getContext());
            mapCache.clearAreas();
        } catch (Exception e) {
            // ignore
        }
    }
}
