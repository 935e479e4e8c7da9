/*
 * Keeps the MQTT credentials record for the app in the config table and talks to the server API
 * about it. connect returns the stored JSON when it already has a clientId; otherwise it requests
 * new credentials from the interactive.mqtt.connect endpoint and saves them. loadCachedInfo,
 * saveInfo and deleteInfo read, replace and remove the row whose key is rmsgInfo, passing its
 * value through StringCodec. The static parse methods pull clientId, username, checksum and the
 * broker URL out of that JSON. The cache fields and LOCK are static, so every instance shares one
 * cached copy, including the short-lived ones RmsgService creates per call.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.DatabaseConnection;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.StringCodec;

public class RmsgManager extends DbManagerBase {
    public final Logger log = LoggerFactory.getLogger(RmsgManager.class);

    /**
     * True once a database read has finished, even when no row was found, so later calls skip the
     * query; resetCache sets it back to false.
     */
    public static boolean infoLoaded = false;
    /**
     * Decoded JSON text of the rmsgInfo row, or null when none is stored; written by
     * loadCachedInfo and saveInfo.
     */
    public static volatile String cachedInfo = null;
    /**
     * Static monitor guarding changes to the rmsgInfo row together with the two cache fields.
     */
    public static final Object LOCK = new Object();

    public RmsgManager(Context context) {
        super(context);
    }

    /**
     * Parses info as a JSON object and returns the named member as a string, or null when info is
     * null or the member is absent.
     */
    public static String parseField(String info, String key) {
        if (info == null) { return null; }

        JsonObject obj = new JsonParser().parse(info).getAsJsonObject();

        if (obj.has(key)) {
            return obj.get(key).getAsString();
        }

        return null;
    }

    /**
     * Builds the broker URL from the host and port of the mqttServer object.
     */
    public static String parseMqttUrl(String info) {
        if (info == null) { return null; }

        JsonObject obj = new JsonParser().parse(info).getAsJsonObject();
        JsonObject mqttServer = obj.get("mqttServer").getAsJsonObject();

        // http/https in the host is turned into the ssl scheme
        String host = mqttServer.get("host").getAsString().replaceAll("https?", "ssl");
        String port = mqttServer.get("port").getAsString();

        return String.format("%s:%s", host, port);
    }

    public static String parseClientId(String info) {
        return parseField(info, "clientId");
    }

    public static String parseUsername(String info) {
        return parseField(info, "username");
    }

    /**
     * The checksum field is what RmsgService passes as the MQTT password.
     */
    public static String parseChecksum(String info) {
        return parseField(info, "checksum");
    }

    /**
     * Removes the stored credentials and clears the cache; errors are only logged.
     */
    public void deleteInfo() {
        try {
            Dao<Config, Integer> configDao = getDbHelper().getDao(Config.class);

            // Deleting and resetting under LOCK means a loadCachedInfo waiting on LOCK re-reads
            // the table after the row is gone instead of restoring the old value.
            synchronized (LOCK) {
                configDao.updateRaw("delete from config where key=?", new String[] {"rmsgInfo"});
                resetCache();
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    public void resetCache() {
        infoLoaded = false;
        cachedInfo = null;
    }

    public String getClientId() {
        String info = loadCachedInfo();

        return parseClientId(info);
    }

    public String getUsername() {
        String info = loadCachedInfo();

        return parseUsername(info);
    }

    /**
     * Returns the stored credentials JSON, reading the database at most once until resetCache
     * runs.
     */
    public String loadCachedInfo() {
        // Fast path without locking once a load has completed.
        if (infoLoaded) { return cachedInfo; }

        synchronized (LOCK) {
            // Checked again under the lock so threads that waited here do not repeat the query
            // another thread just finished.
            if (infoLoaded) { return cachedInfo; }

            try {
                Dao<Config, Integer> configDao = getDbHelper().getDao(Config.class);

                Config config = configDao.queryForFirst(configDao.queryBuilder()
                        .where().eq("key", "rmsgInfo").prepare());

                if (!(config == null)) {
                    // 有使用過，取回來
                    cachedInfo = StringCodec.decode(config.getValue());
                }
                // Set after a successful query whether or not a row exists, so a missing record is
                // cached as null; if the query throws, the flag stays false and the next call
                // tries again.
                infoLoaded = true;
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }

        return cachedInfo;
    }

    /**
     * 確認訊息發送者與登入者為同一使用者
     *
     * @param raw 訊息內容
     */
    public boolean isFromSelf(String raw) {
        // Compares a code taken from the stored clientId with one from the message's fromId and
        // returns false when no clientId is stored. The regex keeps the second
        // underscore-separated segment when there are three or more, as app_abc_123 becomes abc,
        // and the first when there are two, as abc_123 becomes abc; a value with no underscore is
        // left whole.
        String clientId = getClientId();
        if (clientId == null) {
            log.warn(String.format("rmsg clientId not found"));
            return false;
        }

        String clientCode = clientId.replaceAll("^(.+?_)?(.+?)_.+$", "$2").intern();
        // raw must be a JSON object with a fromId member; other input makes the parse calls throw.
        String fromCode = new JsonParser()
                .parse(raw)
                .getAsJsonObject()
                .get("fromId")
                .getAsString()
                .replaceAll("^(.+?_)?(.+?)_.+$", "$2").intern();

        // Both codes are interned, so == compares their text.
        return clientCode == fromCode;
    }

    /**
     * 已讀回執
     */
    public void markRead(final String msgId) {
        // Sends the read receipt only when credentials are stored; the outcome only reaches the
        // log.
        String clientId = getClientId();

        if (clientId == null) {
            log.info("rmsg clientId not found");

            return;
        }

        // LinkedHashMap iterates clientId before msgId.
        Map<String, String> parameters = new LinkedHashMap<>();

        parameters.put("clientId", clientId);
        parameters.put("msgId", msgId);

        ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override
            public void onRequestFailed(ApiResponse response) {
                log.warn(String.format("connection error: %s", response.getMessage()));
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (response.empty()) {
                    log.warn("on replyReadRec response a error format");
                } else {
                    log.info(String.format("replyReadRec id: %s data: %s", msgId, response.getJsonData()));
                }
            }
        }, "interactive.msg.read", parameters);

        request.send();
    }

    /**
     * Writes the credentials as the rmsgInfo row inside one transaction and updates the in-memory
     * copy after the commit.
     */
    public void saveInfo(String info) {
        try {
            Dao<Config, Integer> configDao = getDbHelper().getDao(Config.class);

            synchronized (LOCK) {
                DatabaseConnection conn = configDao.startThreadConnection();
                try {
                    configDao.setAutoCommit(conn, false);

                    // The subselect reuses the existing row's id, so insert or replace overwrites
                    // that row; when no rmsgInfo row exists it yields a null id. The key is bound
                    // twice, once for the subselect and once as the inserted key.
                    String sql = "insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)";

                    // Stored encoded; loadCachedInfo decodes it again.
                    configDao.updateRaw(sql, new String[] { "rmsgInfo", "rmsgInfo", StringCodec.encode(info) });

                    configDao.commit(conn);

                    // Assigned only after the commit, so a failed write leaves the cache at its
                    // previous value.
                    cachedInfo = info;
                } catch (Exception e) {
                    log.warn(e.getMessage());
                    configDao.rollBack(conn);
                } finally {
                    configDao.endThreadConnection(conn);
                }
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Receives either the credentials JSON with a null error, or a null info with an error text.
     */
    public interface ConnectCallback {
        void onResult(String info, String errorMessage);
    }

    public String getUser() {
        return getUsername();
    }

    /**
     * Delivers credentials to callback: at once from the store when they contain a clientId,
     * otherwise after the interactive.mqtt.connect request completes. A null callback is allowed.
     */
    public void connect(final ConnectCallback callback) {
        String info = loadCachedInfo();

        if (!(info == null) && !(parseClientId(info) == null)) {
            if (!(callback == null)) {
                callback.onResult(info, null);
            }

            return;
        }

        ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                if (!(callback == null)) {
                    callback.onResult(null, response.getMessage());
                }
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                if (response.empty()) {
                    if (!(callback == null)) {
                        callback.onResult(null, "empty");
                    }
                    return;
                }

                String info = response.getJsonData();

                // A response without clientId is reported as an error and is not saved.
                if (parseClientId(info) == null) {
                    log.warn("clientId not found");
                    if (!(callback == null)) {
                        callback.onResult(null, "clientId not found");
                    }
                    return;
                }

                // Saved before the callback runs, so the callback and later calls find the new
                // record already stored.
                saveInfo(info);

                if (!(callback == null)) {
                    callback.onResult(info, null);
                }
            }
        }, "interactive.mqtt.connect", null);

        request.execute();
    }
}
