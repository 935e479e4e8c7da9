/*
 * Keeps app settings as key/value rows in a local config table and registers the device's push
 * token with the server. Reads take the first row whose key matches, and writes use one
 * insert-or-replace statement that reuses an existing key's row id. Tokens reach sendFcmToken
 * directly from updateFcmToken or refreshFcmToken, or, when no local token is stored, through
 * MainThreadRunner and then TaskResultHandler and dispatchSend. A successful app.user.initial call
 * sets appState to startUsed and stores the token; a failure resets appState to initApp and passes
 * null to the local token store. The static pendingToken is shared by all instances and lets
 * updateFcmToken drop a repeat of the token last sent.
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcmConfigManager extends DbManagerBase {

        public final Logger logger = LoggerFactory.getLogger(FcmConfigManager.class);

        // token of the latest registration request, cleared again when it fails
        public static volatile String pendingToken = null;

        public FcmConfigManager(Context context) {
                super(context);
        }

        /**
         * Static entry used by TaskResultHandler to pass a token from a completed Play services
         * task, with its callback, into sendFcmToken.
         */
        public static void dispatchSend(FcmConfigManager manager, String token, TokenCallback callback) {
                manager.sendFcmToken(token, callback);
        }

        /**
         * After this, the next updateFcmToken call sends even a token equal to the previous one.
         */
        public static void clearPendingToken() {
                pendingToken = null;
        }

        /**
         * Writes only when no "fcm" row exists, so after one successful run later calls do
         * nothing. Exceptions are logged, not thrown.
         */
        public void migrateFcmConfig() {
                try {
                        Dao<Config, Integer> dao = this.getDbHelper().getDao(Config.class);
                        Config config = dao.queryForFirst(dao
                                .queryBuilder()
                                .where()
                                .in("key", "fcm")
                                .prepare());
                        if (config == null) {
                                DatabaseConnection conn = dao.startThreadConnection();
                                try {
                                        // Autocommit is off on this thread-bound connection so
                                        // both inserts commit together or are rolled back
                                        // together. Without it a failure could leave fcm written
                                        // without appState.
                                        dao.setAutoCommit(conn, false);
                                        dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)", "fcm", "fcm", "1");
                                        dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)", "appState", "appState", "initApp");
                                        dao.commit(conn);
                                        this.logger.debug("migrates to fcm token");
                                } catch (Exception e) {
                                        this.logger.warn(e.getMessage());
                                        dao.rollBack(conn);
                                } finally {
                                        dao.endThreadConnection(conn);
                                }
                        }
                } catch (Exception e) {
                        this.logger.warn(e.getMessage());
                }
        }

        /**
         * A missing appState row is created with initApp and that value is returned. If the query
         * throws, the warning is logged and null is returned.
         */
        public String getAppState() {
                String state = null;
                try {
                        Dao<Config, Integer> dao = this.getDbHelper().getDao(Config.class);
                        Config config = dao.queryForFirst(dao
                                .queryBuilder()
                                .where()
                                .in("key", "appState")
                                .prepare());
                        if (config == null) {
                                state = "initApp";
                                this.setAppState("initApp");
                        } else {
                                state = config.getValue();
                        }
                } catch (Exception e) {
                        this.logger.warn(e.getMessage());
                }
                return state;
        }

        /**
         * Returns null when there is no introStep row or the query fails.
         */
        public String getIntroStep() {
                try {
                        Dao<Config, Integer> dao = this.getDbHelper().getDao(Config.class);
                        Config config = dao.queryForFirst(dao
                                .queryBuilder()
                                .where()
                                .in("key", "introStep")
                                .prepare());
                        if (config != null) {
                                return config.getValue();
                        }
                } catch (Exception e) {
                        this.logger.warn(e.getMessage());
                }
                return null;
        }

        /**
         * Only the exact value "1", as written by acceptPrivacyPolicy, counts as accepted; a
         * missing row or any other value gives false.
         */
        public boolean isPrivacyPolicyAccepted() {
                String value = this.getConfigValue("privPol");
                if (value == null) {
                        return false;
                }

                return value.equals("1");
        }

        public void setAppState(final String value) {
                this.saveConfig("appState", value);
        }

        /**
         * The subquery supplies the id of the row already holding this key, so the replace
         * overwrites that row. For example, saving introStep=2 over an existing introStep row
         * keeps its id and changes only its value. For a new key the subquery gives null. Errors
         * are only logged.
         */
        public void saveConfig(String key, String value) {
                try {
                        Dao<Config, Integer> dao = this.getDbHelper().getDao(Config.class);
                        dao.updateRaw("insert or replace into config (id, key, value) values ((select id from config where key = ?), ?, ?)", key, key, value);
                } catch (Exception e) {
                        this.logger.warn(e.getMessage());
                }
        }

        public void setIntroStep(final String value) {
                this.saveConfig("introStep", value);
        }

        /**
         * pendingToken is set when a request starts, not when it succeeds. So a second call with
         * the same token is dropped even while the first request is still running. A null token
         * never matches and is always sent.
         */
        public void updateFcmToken(final String token, TokenCallback callback) {
                if (pendingToken != null
                        && pendingToken.equals(token)) {
                        this.logger.debug("same fcm token, drop");
                } else {
                        this.sendFcmToken(token, callback);
                }
        }

        /**
         * With a stored token the request goes out at once. Otherwise a worker thread runs
         * MainThreadRunner and the token arrives later, so the callback is not called before this
         * returns.
         */
        public void refreshFcmToken(TokenCallback callback) {
                MemberManager manager = new MemberManager(this.getContext());
                String localToken = manager.getLocalFcmToken();
                if (StringUtils.isEmpty(localToken)) {
                        Thread thread = new Thread(new MainThreadRunner(this, callback));
                        thread.start();
                } else {
                        this.sendFcmToken(localToken, callback);
                }
        }

        /**
         * The lock is this instance's monitor, while pendingToken is static and shared. The
         * callback gets (token, null) on success and (token, message) on every failure path.
         */
        public final synchronized void sendFcmToken(String token, TokenCallback callback) {
                MemberManager member = new MemberManager(this.getContext());
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                pendingToken = token;
                params.put("service_token", token);
                new ApiRequest(new ApiRequest.ApiCallback(this.context) {

                        @Override
                        public void onRequestSuccess(ApiResponse response) {
                                // An empty response takes the same path as a server-side false
                                // result.
                                if (response.empty()) {
                                        this.onFailure(token, "empty data, drop");
                                } else {
                                        String json = response.getJsonData();
                                        JsonObject result = new JsonParser().parse(json).getAsJsonObject();
                                        if (result.get("result").getAsBoolean()) {
                                                FcmConfigManager.this.setAppState("startUsed");

                                                member.saveLocalFcmToken(token);
                                                // The callback runs before the questionnaire is
                                                // stored.
                                                if (callback != null) {
                                                        callback.onComplete(token, null);
                                                }

                                                String apiData = null;
                                                // The questionnaire is passed on as raw JSON text
                                                // when present; otherwise null is passed.
                                                if (result.has("deleteAccountQuestionnaire")) {
                                                        apiData = result.get("deleteAccountQuestionnaire").toString();
                                                }
                                                member.saveDelActQuestions(apiData);
                                        } else {
                                                this.onFailure(token, "send fcm id result is false");
                                        }
                                }
                        }

                        @Override
                        public void onRequestFailed(ApiResponse response) {
                                this.onFailure(token, String.format("send gcm id failed: %s", response.getMessage()));
                        }

                        // Reverses the success path. It clears pendingToken so the same token can
                        // be sent again, passes null as the local token, resets appState to
                        // initApp, reports the message, and passes null questionnaire data.
                        public void onFailure(final String token, final String message) {
                                FcmConfigManager.this.logger.warn(message);
                                pendingToken = null;
                                member.saveLocalFcmToken(null);

                                FcmConfigManager.this.setAppState("initApp");

                                if (callback != null) {
                                        callback.onComplete(token, message);
                                }

                                member.saveDelActQuestions(null);
                        }
                }, "app.user.initial", params).execute(new Void[0]);
        }

        public void acceptPrivacyPolicy() {
                this.saveConfig("privPol", "1");
        }

        /**
         * Stored as the string "1" or "0" under trackPol; getConfigValue("trackPol") returns that
         * string.
         */
        public void setTrackingPolicy(boolean value) {
                this.saveConfig("trackPol", value ? "1" : "0");
        }

        /**
         * Generic read: the value of the first row whose key equals the argument (an IN with one
         * value), or null if none matches or the query throws.
         */
        public String getConfigValue(String key) {
                try {
                        Dao<Config, Integer> dao = this.getDbHelper().getDao(Config.class);
                        Config config = dao.queryForFirst(dao
                                .queryBuilder()
                                .where()
                                .in("key", key)
                                .prepare());
                        if (config != null) {
                                return config.getValue();
                        }
                } catch (Exception e) {
                        this.logger.warn(e.getMessage());
                }
                return null;
        }

        /**
         * The message is null on success and set on failure. The token is null when it could not
         * be obtained, as in TaskResultHandler.
         */
        public static interface TokenCallback {

                void onComplete(String token, String message);
        }
}
