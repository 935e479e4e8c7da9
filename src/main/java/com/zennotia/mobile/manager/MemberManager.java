/*
 * Keeps the signed-in member and a set of per-device settings: the member row in the local ORMLite
 * database, config-table values read and written through FcmConfigManager, and server calls for
 * login, SMS codes, social login, logout and ad data. Each stored value is loaded lazily into a
 * static cache with a loaded flag, guarded by one shared lock, so every MemberManager instance
 * sees the same cached values. Login methods only parse the server reply and pass a Member whose
 * status is "Y" to a callback. Storing that member is done by saveMember or updateMember. Logout
 * and clearLocalData wipe the member row, notification logs, several config keys, the FCM token,
 * notifications and WebView cookies and storage.
 */
package com.zennotia.mobile.manager;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.DatabaseConnection;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.MemberWaitLogin;

import app.browser.StringCodec;
import app.browser.ViewUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extends DbManagerBase for getContext and getDbHelper, which every database and config method
 * here uses.
 */
public class MemberManager extends DbManagerBase {
    public static final Logger log = LoggerFactory.getLogger(MemberManager.class);

    /**
     * Each cached value below has a matching loaded flag. Once the flag is true, its getter
     * returns the cache without taking the lock. Setting a flag back to false, as clearLocalData
     * does for the member, makes the next read go to storage again.
     */
    public volatile static Member cachedMember;
    public static boolean memberLoaded = false;
    public volatile static Map<String, Object> cachedFormData;
    public static boolean formDataLoaded = false;
    public volatile static String introEverValue;
    public static boolean introEverLoaded = false;
    public volatile static Boolean trackPolicyValue;
    public static boolean trackPolicyLoaded = false;
    public volatile static Map<String, Object> cachedAnalyzeInfo;
    public static boolean analyzeInfoLoaded = false;
    public volatile static Map<String, Map<String, String>> cachedInstockFuncData;
    public static boolean instockFuncLoaded = false;
    public volatile static String localFcmToken;
    public static boolean localFcmTokenLoaded = false;
    public volatile static String cachedDelActQuestions;
    public static boolean delActQuestionsLoaded = false;
    /**
     * Shared monitor for every lazy loader and for saveInstockFunc. Java monitors are reentrant,
     * so the nested synchronized blocks on it in the getters do not deadlock.
     */
    public static final Object lock = new Object();
    public MemberManager(Context context){ super(context); }

    /**
     * Cookie clearing for releases below API 22. CookieSyncManager must be created before its
     * getInstance works, and it is synced afterwards so the removal reaches storage.
     */
    @SuppressWarnings("deprecation")
    public static void clearWebCookies(Context context){
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * API 22+ path: removes all cookies asynchronously with no result callback, then flushes the
     * cookie store.
     */
    public static void removeAllCookies(){
        CookieManager m = CookieManager.getInstance();
        m.removeAllCookies(null);
        m.flush();
    }

    public static void clearWebData(Context context){
        try{
            // LOLLIPOP_MR1 is API 22. Older releases lack removeAllCookies(ValueCallback) and
            // flush, so they take the CookieSyncManager path. Any exception is swallowed so the
            // caller's cleanup continues.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                removeAllCookies();
            else clearWebCookies(context);
            WebStorage.getInstance().deleteAllData();
        } catch(Exception e){}
    }

    /**
     * Reads the JSON map stored under instockFuncData. A missing value gives an empty
     * insertion-ordered map. A storage or parse failure is logged and leaves the previous cache,
     * which may be null.
     */
    public Map<String, Map<String, String>> getInstockFuncData(){
        if(instockFuncLoaded) return cachedInstockFuncData;
        synchronized(lock){
            boolean loadedSnapshot = instockFuncLoaded;
            synchronized(lock){
                if(loadedSnapshot) return cachedInstockFuncData;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    String raw = manager.getConfigValue("instockFuncData");
                    Type t = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
                    cachedInstockFuncData = raw == null ? new LinkedHashMap<>() : new Gson().fromJson(raw, t);
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return cachedInstockFuncData;
    }

    /**
     * Looks up one entry by the buildInstockKey key and returns null when none exists. It needs
     * getInstockFuncData to return a non-null map.
     */
    public Map<String, String> getInstockFunc(Class<?> cls, String name){
        Map<String, Map<String, String>> data = getInstockFuncData();
        String key = buildInstockKey(cls, name);
        return data.containsKey(key) ? data.get(key) : null;
    }

    /**
     * Joins the class's simple name and the given name with an underscore. For example, a class
     * SearchActivity with name "notify" gives "SearchActivity_notify". Classes in different
     * packages with the same simple name share keys.
     */
    public final String buildInstockKey(Class<?> cls, String name){
        return String.format("%s_%s", cls.getSimpleName(), name);
    }

    /**
     * Each call builds a new store that fetches its own DAO.
     */
    public MemberWaitLoginStore createWaitLoginStore(){ return new MemberWaitLoginStore(); }

    /**
     * True when the member table has at least one row. A database error is logged and reported as
     * false.
     */
    public boolean hasMember(){
        try{
            Dao<Member, Long> dao = getDbHelper().getDao(Member.class);
            return dao.countOf() > 0;
        } catch(Exception e){ log.error(e.getMessage()); }
        return false;
    }

    /**
     * Counts notiflog rows whose messageType is "2" and whose messageValue equals the first member
     * row's uid cast to text. The Member DAO is only used to run the raw query. Errors give false.
     */
    public boolean hasPushLog(){
        try{
            Dao<Member, Long> dao = getDbHelper().getDao(Member.class);
            return dao.queryRawValue(
                ("select count(*) from notiflog where messageType=?" +
                    " and messageValue = (select cast(uid as varchar) uid from member limit 1)"),
                String.valueOf(2)
            ) > 0;
        } catch(Exception e){ log.error(e.getMessage()); }
        return false;
    }

    /**
     * With no saved member, the user counts as generic.
     */
    public boolean isGenericMember(){
        Member m = getMember();
        return m == null || m.isGeneric();
    }

    public boolean isPublishable(){
        Member m = getMember();
        if(m == null) return false;
        return m.isPublishable();
    }

    public boolean isSalesIdent(){
        Member m = getMember();
        if(m == null) return false;
        return m.isSalesIdent();
    }

    /**
     * memberId must be non-null because it is unboxed. With no saved member the answer is false.
     */
    public boolean isCurrentMemberId(Long memberId){
        Member m = getMember();
        if(m == null) return false;
        return m.getId().longValue() == memberId.longValue();
    }

    /**
     * Returns true when the stored trackPol value is "1", false for any other stored value, and
     * null when none is stored. The loaded flag is set only when a value exists, so until a choice
     * is saved each call reads the config again.
     */
    public Boolean getTrackPolicy(){
        if(trackPolicyLoaded) return trackPolicyValue;
        synchronized(lock){
            boolean loadedSnapshot = trackPolicyLoaded;
            synchronized(lock){
                if(loadedSnapshot) return trackPolicyValue;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    String raw = manager.getConfigValue("trackPol");
                    if(raw != null){
                        trackPolicyValue = raw.equals("1");
                        trackPolicyLoaded = true;
                    }
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return trackPolicyValue;
    }

    /**
     * Replaces the entry for this class and name with two string values, then writes the whole map
     * back as JSON. For example, src 3 and accType 1 store {"src":"3","accType":"1"}. Holding the
     * lock keeps the read, change and write from interleaving with other lock holders. The map
     * from getInstockFuncData is changed in place.
     */
    public void saveInstockFunc(Class<?> cls, String name, int src, int accType){
        synchronized(lock){
            FcmConfigManager manager = new FcmConfigManager(getContext());
            String key = buildInstockKey(cls, name);
            Map<String, Map<String, String>> data = getInstockFuncData();
            data.remove(key);
            Map<String, String> item = new HashMap<>();
            item.put("src", String.valueOf(src));
            item.put("accType", String.valueOf(accType));
            data.put(key, item);
            Gson gson = new Gson();
            cachedInstockFuncData = data;
            manager.saveConfig("instockFuncData", gson.toJson(data));
        }
    }

    /**
     * Logs in again with the saved member's e-mail and encPass against app.member.login. A
     * 32-character lowercase hex encPass is sent unchanged by requestLogin. With no saved member,
     * the callback gets "data not found".
     */
    public void loginWithSavedData(LoginCallback cb){
        Member m = getMember();
        if(m == null){
            if(cb != null) cb.onResult(null, "data not found");
            return;
        }
        login(m.getEmail(), m.getEncPass(), null, false, null, cb);
    }

    /**
     * Entry point for the login endpoint. token becomes the ident parameter and flow becomes
     * fromFlow when present.
     */
    public void login(String account, String password, String token, boolean isTel, String flow, LoginCallback cb){
        requestLogin(account, password, token, isTel, flow, cb, true);
    }

    /**
     * Parses a member JSON string and accepts it only when status is "Y". Inactive members and
     * parse failures both give a null member with no error text. cb must not be null.
     */
    public void loadMemberFromJson(String json, LoginCallback cb){
        try{
            Member member = new Gson().fromJson(json, Member.class);
            if(!member.getStatus().equals("Y")) cb.onResult(null, null);
            else cb.onResult(member, null);
        } catch(Exception e){
            cb.onResult(null, null);
        }
    }

    /**
     * Exchanges an app-link token for a member. Every rejection gives a null member and null
     * error: empty token, non-empty errMsg, result false, no member field, or a status other than
     * "Y". Callers cannot tell these cases apart.
     */
    public void loginByAppLinkToken(String token, LoginCallback cb){
        if(StringUtils.isEmpty(token)){
            cb.onResult(null, null);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(cb == null) return;
                String body = response.getJsonData();
                JsonElement el = new JsonParser().parse(body);
                JsonObject obj = el.getAsJsonObject();
                boolean result = obj.getAsJsonPrimitive("result").getAsBoolean();
                String errMsg = obj.getAsJsonPrimitive("errMsg").getAsString();
                if(!StringUtils.isEmpty(errMsg)) {
                    cb.onResult(null, null);
                    return;
                }
                if(!result) {
                    cb.onResult(null, null);
                    return;
                }
                if(!obj.has("member")) {
                    cb.onResult(null, null);
                    return;
                }
                Member member = new Gson().fromJson(obj.get("member"), Member.class);
                if(!member.getStatus().equals("Y")) cb.onResult(null, null);
                else cb.onResult(member, null);
            }

            @Override public void onRequestFailed(ApiResponse response){ cb.onResult(null, null); }
        }, "app.member.applink.token", params).start();
    }

    /**
     * Shared by login (isLogin true, app.member.login) and loginWithCredentials (isLogin false,
     * app.member.getdata). For phone logins the password is the SMS code and is sent as "code".
     * For e-mail it is sent as "encPass" and must not be null, since it is matched against a
     * regex. A 32-character lowercase hex value is sent as is; anything else, for example
     * "abc123", is hashed first.
     */
    public final void requestLogin(String account, String password, String token, boolean isTel, String flow, LoginCallback cb, boolean isLogin){
        // Plain e-mail passwords are sent as an MD5 hex digest
        if(!isTel && !password.matches("^[0-9a-f]{32}$")) password = md5(password);
        Map<String, Object> params = new LinkedHashMap<>();
        String accountField = isTel ? "tel" : "email";
        String authField = isTel ? "code" : "encPass";
        params.put(accountField, account);
        params.put(authField, password);
        // A token of "user" counts as no token, so ident is sent only for other non-empty values.
        if((!StringUtils.isEmpty(token)) && !token.equals("user")) params.put("ident", token);
        if(!StringUtils.isEmpty(flow)) params.put("fromFlow", flow);
        Map<String, String> headers = new HashMap<>();
        // The possibly hashed password also goes out as an encPass header, alongside the form
        // parameter.
        headers.put("encPass", password);
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(cb == null) return;
                // Checks run in order: HTTP status, a literal false body, an empty response, then
                // the JSON fields errMsg, result and member. The first failing check sets the
                // error text passed to the callback.
                if(!response.scOk()){
                    cb.onResult(null, "incorrect status code");
                    return;
                }
                String body = response.getJsonData();
                if(body.equals("false")){
                    cb.onResult(null, "failed");
                    return;
                }
                if(response.empty()){
                    cb.onResult(null, "incorrect data");
                    return;
                }
                JsonElement el = new JsonParser().parse(response.getJsonData());
                JsonObject obj = el.getAsJsonObject();
                boolean result = obj.getAsJsonPrimitive("result").getAsBoolean();
                String errMsg = obj.getAsJsonPrimitive("errMsg").getAsString();
                if(!StringUtils.isEmpty(errMsg)) {
                    cb.onResult(null, errMsg);
                    return;
                }
                if(!result) {
                    cb.onResult(null, "result is false");
                    return;
                }
                if(!obj.has("member")) {
                    cb.onResult(null, "member is empty");
                    return;
                }
                Member member = new Gson().fromJson(obj.get("member"), Member.class);
                // Only a member with status "Y" is delivered. Any other status is reported as
                // "forbidden".
                if(!member.getStatus().equals("Y")) cb.onResult(null, "forbidden");
                else cb.onResult(member, null);
            }

            // A message starting with "Unable to resolve host " followed by a host name, or one
            // containing "timeout", is replaced by the localized network message. Other failure
            // messages pass through unchanged.
            @Override public void onRequestFailed(ApiResponse response){
                if(cb == null) return;
                String msg = response.getMessage();
                cb.onResult(
                    null, msg.matches("^Unable\\sto\\sresolve\\shost.+|.*timeout.*") ? getContext().getString(R.string.network_connect_message) : response.getMessage()
                );
            }
        }, isLogin ? "app.member.login" : "app.member.getdata", params, headers).execute();
    }

    /**
     * Local data is cleared in every outcome: an empty reply, result false, or a network failure.
     * After clearLocalData has run, the callback gets null on success or the error text.
     */
    public void logout(LogoutCallback cb){
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(response.empty()){
                    finish("logout failed");
                    return;
                }
                String body = response.getJsonData();
                JsonElement el = new JsonParser().parse(body);
                JsonObject obj = el.getAsJsonObject();
                boolean result = obj.get("result").getAsBoolean();
                finish(result ? null : "logout failed");
            }

            @Override public void onRequestFailed(ApiResponse response){ finish(response.getMessage()); }

            public void finish(String error){
                if(error != null) log.error(error);
                clearLocalData();
                if(cb == null) return;
                cb.onResult(error);
            }
        }, "app.member.logout", null).setTimeout(0).start();
    }

    /**
     * Sets intro to 1 in the cached analyze-info map, changing it in place, and saves the whole
     * map as JSON. getAnalyzeInfo must have returned a map.
     */
    public void saveIntroShown(){
        FcmConfigManager manager = new FcmConfigManager(getContext());
        Map<String, Object> info = getAnalyzeInfo();
        info.put("intro", 1);
        Gson gson = new Gson();
        cachedAnalyzeInfo = info;
        manager.saveConfig("analyzeInfo", gson.toJson(info));
    }

    /**
     * Loads the first member row and rebuilds the Member from its data column, decoded with
     * StringCodec and parsed as JSON. The row's other columns are not read. The loaded flag is set
     * even when the table is empty, so null stays cached until replaceMember sets a member or
     * clearLocalData resets the flag.
     */
    public Member getMember(){
        if(memberLoaded) return cachedMember;
        synchronized(lock){
            // The flag is read again under the lock. A thread that waited here while another
            // finished loading returns that result instead of querying again.
            boolean loadedSnapshot = memberLoaded;
            synchronized(lock){
                if(loadedSnapshot) return cachedMember;
                try{
                    Dao<Member, Long> dao = getDbHelper().getDao(Member.class);
                    Member member = dao.queryForFirst(dao.queryBuilder().prepare());
                    if(member != null) cachedMember = new Gson().fromJson(StringCodec.decode(member.getData()), Member.class);
                    memberLoaded = true;
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return cachedMember;
    }

    /**
     * Uses the same saved credentials as loginWithSavedData, but sends them to app.member.getdata
     * through loginWithCredentials.
     */
    public void loginWithSavedAccount(AbstractLoginCallback cb){
        Member member = getMember();
        if(member == null){
            if(cb != null) cb.onResult(null, "data not found");
            return;
        }
        loginWithCredentials(member.getEmail(), member.getEncPass(), cb);
    }

    /**
     * Always treats the account as an e-mail and sends no ident or fromFlow.
     */
    public void loginWithCredentials(String account, String password, AbstractLoginCallback cb){ requestLogin(account, password, null, false, null, cb, false); }

    /**
     * Drops the pending and locally saved tokens first. Then it asks Firebase to delete the
     * current token and, whether or not that succeeded, fetches a new one and registers it with
     * FcmConfigManager.updateFcmToken. The application context is captured up front for the nested
     * listeners, which run later.
     */
    public final void clearFcmToken(){
        Context appContext = getContext().getApplicationContext();
        FcmConfigManager.clearPendingToken();
        try{
            // Saving null also deletes the localFcmtoken row through deleteFcmTokenConfig. A
            // failure here is logged so the Firebase steps still run.
            saveLocalFcmToken(null);
        } catch(Exception e){ log.error(e.getMessage()); }
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            if(!task.isSuccessful()){
                Throwable e = task.getException();
                log.warn("delete fcm token after logout failed: {}", e == null ? "" : e.getMessage());
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                if(!tokenTask.isSuccessful()){
                    Throwable e = tokenTask.getException();
                    log.warn("get fcm token after logout failed: {}", e == null ? "" : e.getMessage());
                    return;
                }
                String token = tokenTask.getResult();
                // An empty new token is logged and not registered.
                if(StringUtils.isEmpty(token)){
                    log.error("empty fcm token after logout");
                    return;
                }
                log.info("fcm token refreshed after logout");
                new FcmConfigManager(appContext).updateFcmToken(token, null);
            });
        });
    }

    /**
     * Stores the form data as StringCodec-encoded JSON, matching what getFormData decodes. The
     * cache is set only after the save call returns.
     */
    public void saveFormData(Map<String, Object> data){
        new FcmConfigManager(getContext()).saveConfig(Config.RESV_FORM_DATA, StringCodec.encode((new Gson()).toJson(data)));
        cachedFormData = data;
    }

    // Opens and commits its own connection when no dao is passed in
    public void deleteConfigByKey(Dao<Member, Long> dao, String key){
        // externalConnection is true when dao is null, and only then does this method own a
        // transaction. With a caller's dao, the delete joins the caller's transaction and the
        // caller commits or rolls back.
        boolean externalConnection = dao == null;
        DatabaseConnection connection = null;
        try{
            if(externalConnection) dao = getDbHelper().getDao(Member.class);
            connection = externalConnection ? dao.startThreadConnection() : null;
            if(externalConnection) dao.setAutoCommit(connection, false);
            dao.updateRaw("delete from config where key = ? ", key);
            if(externalConnection) dao.commit(connection);
        }
        catch(Exception e){
            log.error(e.getMessage());
            // Rollback and close failures are ignored, so the error logged is the original one.
            if(connection != null) try{ dao.rollBack(connection); } catch(Exception ignored){}
        }
        finally{ if(connection != null) try{ dao.endThreadConnection(connection); } catch(Exception ignored){} }
    }
    /**
     * Removes the delActQuestions row. Pass null to run it in its own transaction.
     */
    public void deleteActQuestionsConfig(Dao<Member, Long> dao){ deleteConfigByKey(dao, "delActQuestions"); }
    /**
     * Follows the same transaction rules as deleteConfigByKey for the localFcmtoken key.
     * Afterwards it always clears FcmConfigManager's pending token, even when the delete failed.
     */
    public void deleteFcmTokenConfig(Dao<Member, Long> dao){
        boolean externalConnection = dao == null;
        DatabaseConnection connection = null;
        try{
            if(externalConnection) dao = getDbHelper().getDao(Member.class);
            connection = externalConnection ? dao.startThreadConnection() : null;
            if(externalConnection) dao.setAutoCommit(connection, false);
            dao.updateRaw("delete from config where key = ? ", "localFcmtoken");
            if(externalConnection) dao.commit(connection);
        }
        catch(Exception e){
            log.error(e.getMessage());
            if(connection != null) try{ dao.rollBack(connection); } catch(Exception ignored){}
        }
        finally{ if(connection != null) try{ dao.endThreadConnection(connection); } catch(Exception ignored){} }
        FcmConfigManager.clearPendingToken();
    }
    /**
     * Used for a fresh login: the new member replaces the old one and per-member local data is
     * wiped. updateMember keeps that data.
     */
    public void saveMember(Member member){ replaceMember(member, false); }
    /**
     * Runs in one transaction. It deletes every member row and stores the member with its JSON
     * encoded into data. Unless keepLocalData is set, it also clears type "2" notiflog rows,
     * search history, four config keys and the saved FCM token, all through the same DAO. On any
     * error it rolls back and the cache keeps its old value.
     */
    public void replaceMember(Member member, boolean keepLocalData){
        try{
            Dao<Member, Long> dao = getDbHelper().getDao(Member.class);
            DatabaseConnection connection = dao.startThreadConnection();
            try{
                dao.setAutoCommit(connection, false);
                dao.deleteBuilder().delete();
                member.setData(StringCodec.encode(member.toJson()));
                dao.create(member);
                if(!keepLocalData){
                    dao.updateRaw("delete from notiflog where messageType=?", String.valueOf(2));
                    dao.updateRaw("delete from itemsearchhist");
                    dao.updateRaw("delete from config where key = ? ", "analyzeInfo");
                    dao.updateRaw("delete from config where key = ? ", "instockPopupInfo");
                    dao.updateRaw("delete from config where key = ? ", "itemListSubscribeTooltipShown");
                    dao.updateRaw("delete from config where key = ? ", "itemListSubscribeSuccessSheetShown");
                    deleteFcmTokenConfig(dao);
                }
                dao.commit(connection);
                // The cache is updated only after commit. memberLoaded is not touched, so if it
                // was still false the next getMember reloads from the database.
                cachedMember = member;
            } catch(Exception e){
                log.error(e.getMessage());
                dao.rollBack(connection);
            }
            finally{ dao.endThreadConnection(connection); }
            // Cancels the notification with id 2, the same value used as the messageType above.
            // This runs outside the transaction, even after a rollback.
            if(!keepLocalData) ((NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        } catch(Exception e){ log.error(e.getMessage()); }
    }

    public String getAccount(){
        Member m = getMember();
        if(m == null) return null;
        return m.getAccount();
    }

    /**
     * A missing analyzeInfo value gives an empty ordered map. Gson parses numbers in a Map<String,
     * Object> as Double, so the intro value 1 written by saveIntroShown reads back as 1.0.
     */
    public Map<String, Object> getAnalyzeInfo(){
        if(analyzeInfoLoaded) return cachedAnalyzeInfo;
        synchronized(lock){
            boolean loadedSnapshot = analyzeInfoLoaded;
            synchronized(lock){
                if(loadedSnapshot) return cachedAnalyzeInfo;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    String raw = manager.getConfigValue("analyzeInfo");
                    Type t = new TypeToken<Map<String, Object>>(){}.getType();
                    cachedAnalyzeInfo = raw == null ? new LinkedHashMap<>() : new Gson().fromJson(raw, t);
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return cachedAnalyzeInfo;
    }

    /**
     * Caches the analyzeIntroEver value, which is null when none is stored; markIntroEverShown
     * depends on that null.
     */
    public String getIntroEver(){
        if(introEverLoaded) return introEverValue;
        synchronized(lock){
            boolean loadedSnapshot = introEverLoaded;
            synchronized(lock){
                if(loadedSnapshot) return introEverValue;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    introEverValue = manager.getConfigValue("analyzeIntroEver");
                    introEverLoaded = true;
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return introEverValue;
    }

    /**
     * Queries the Config table directly for the RESV_FORM_DATA key and decodes the value with
     * StringCodec before parsing. With no row the cache stays as it was, which is null on a fresh
     * start.
     */
    public Map<String, Object> getFormData(){
        if(formDataLoaded) return cachedFormData;
        synchronized(lock){
            boolean loadedSnapshot = formDataLoaded;
            synchronized(lock){
                if(loadedSnapshot) return cachedFormData;
                try{
                    Dao<Config, Long> dao = getDbHelper().getDao(Config.class);
                    Config result = dao.queryForFirst(dao.queryBuilder().where().in("key", Config.RESV_FORM_DATA).prepare());
                    if(result != null) cachedFormData = new Gson().fromJson(StringCodec.decode(result.getValue()), new TypeToken<Map<String, Object>>(){}.getType());
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return cachedFormData;
    }

    /**
     * A missing value is cached as an empty string, so callers get "" rather than null unless
     * loading failed.
     */
    public String getDelActQuestions(){
        if(delActQuestionsLoaded) return cachedDelActQuestions;
        synchronized(lock){
            boolean loadedSnapshot = delActQuestionsLoaded;
            synchronized(lock){
                if(loadedSnapshot) return cachedDelActQuestions;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    String raw = manager.getConfigValue("delActQuestions");
                    cachedDelActQuestions = raw == null ? "" : raw;
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return cachedDelActQuestions;
    }

    /**
     * Same rule as getDelActQuestions, for the localFcmtoken key: a missing value becomes "".
     */
    public String getLocalFcmToken(){
        if(localFcmTokenLoaded) return localFcmToken;
        synchronized(lock){
            boolean loadedSnapshot = localFcmTokenLoaded;
            synchronized(lock){
                if(loadedSnapshot) return localFcmToken;
                try{
                    FcmConfigManager manager = new FcmConfigManager(getContext());
                    String raw = manager.getConfigValue("localFcmtoken");
                    localFcmToken = raw == null ? "" : raw;
                } catch(Exception e){ log.error(e.getMessage()); }
            }
        }
        return localFcmToken;
    }

    /**
     * Updates the cache and config first. An empty or null json then also deletes the
     * delActQuestions row in its own transaction. Errors are logged at info level and not
     * rethrown.
     */
    public void saveDelActQuestions(String json){
        try{
            FcmConfigManager manager = new FcmConfigManager(getContext());
            cachedDelActQuestions = json;
            manager.saveConfig("delActQuestions", json);
            if(StringUtils.isEmpty(json)){
                deleteActQuestionsConfig(null);
                return;
            }
        }
        catch(Exception e){ log.info(String.format("==>e.getMessage(): %s", e.getMessage())); }
    }

    /**
     * Sets the cache before saving. A null or empty token also deletes the config row and clears
     * the pending token through deleteFcmTokenConfig.
     */
    public void saveLocalFcmToken(String token){
        FcmConfigManager manager = new FcmConfigManager(getContext());
        localFcmToken = token;
        manager.saveConfig("localFcmtoken", token);
        if(StringUtils.isEmpty(token)) deleteFcmTokenConfig(null);
    }

    /**
     * ident is sent whenever it is non-null, even when empty, while flow must be non-empty to be
     * sent.
     */
    public void requestSmsCode(String tel, String ident, String flow, SmsCallback cb){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("tel", tel);
        if(ident != null) params.put("ident", ident);
        if(!StringUtils.isEmpty(flow)) params.put("fromFlow", flow);
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(response.empty()){
                    cb.onResult(null, "incorrect data");
                    return;
                }
                String body = response.getJsonData();
                JsonElement el = new JsonParser().parse(body);
                JsonObject obj = el.getAsJsonObject();
                boolean result = obj.getAsJsonPrimitive("result").getAsBoolean();
                String msg = obj.getAsJsonPrimitive("message").getAsString();
                // A reply counts as success when result is true, or when the message is characters
                // that are neither digits nor '+' followed by trailing digits, for example "retry
                // in 60". Such a message reaches the callback as data. Any other message goes to
                // fail.
                if(result || msg.matches("^[^\\d+]+\\d+$")){
                    cb.onResult(msg, null);
                    return;
                }
                fail(msg);
            }

            @Override public void onRequestFailed(ApiResponse response){ fail(response.getMessage()); }

            // Failure path; a null callback is skipped here.
            public void fail(String error){
                if(cb == null) return;
                cb.onResult(null, error);
            }
        }, "app.member.login.sendsms", params).execute();
    }

    /**
     * Clears the cached policy so the next getTrackPolicy reads the newly saved value.
     */
    public void savePolicyAgreement(boolean allow){
        trackPolicyLoaded = false;
        trackPolicyValue = null;
        new FcmConfigManager(getContext()).setTrackingPolicy(allow);
    }

    /**
     * Shows a non-cancelable consent dialog. Either choice saves the policy, starts analytics
     * through the application, then runs after if one was given. application must be the app's own
     * Application subclass, because it is cast before initAnalytics is called.
     */
    public void showPolicyDialog(Runnable after, Application application){
        Context context = getContext();
        Runnable finish = () -> {
            if(after != null) after.run();
        };
        MemberManager self = this;
        AlertDialog dialog = ViewUtils.createTitledMessageDialog(
            context, "資料使用聲明", "我們會蒐集應用事件資料以改善服務。是否同意？"
        ).setCancelable(false).setPositiveButton("不同意", new DialogInterface.OnClickListener(){
            // The positive button records refusal (false); the negative button below records
            // consent (true).
            @Override public void onClick(DialogInterface d, int which){
                self.savePolicyAgreement(false);
                ((ZennotiaApplication)application).initAnalytics();
                finish.run();
            }
        }).setNegativeButton("同意", new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface d, int which){
                self.savePolicyAgreement(true);
                ((ZennotiaApplication)application).initAnalytics();
                finish.run();
            }
        }).create();
        ViewUtils.showDialog(context, dialog);
        dialog.show();
    }

    /**
     * Requests ad.index with no parameters and parses the body as a string-to-string map. An empty
     * response gives null data and a null error.
     */
    public void fetchAdIndex(AdCallback cb){
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(response.empty()){
                    cb.onResult(null, null);
                    return;
                }
                String body = response.getJsonData();
                Map<String, String> result = StringUtils.isEmpty(body) ? null : (new Gson()).fromJson(body, new TypeToken<Map<String, String>>(){}.getType());
                cb.onResult(result, null);
            }

            @Override public void onRequestFailed(ApiResponse response){ fail(response.getMessage()); }

            public void fail(String error){
                if(cb == null) return;
                cb.onResult(null, error);
            }
        }, "ad.index", new HashMap<>()).execute();
    }

    /**
     * Stores a changed member without wiping per-member local data.
     */
    public void updateMember(Member member){ replaceMember(member, true); }

    /**
     * Sends the provider type and the social profile, as a nested map, to member.social.auth. The
     * reply is checked with the same ordered rules, error texts, status "Y" check and
     * network-message mapping as requestLogin.
     */
    public void socialLogin(String provider, SocialLoginInfo data, MemberCallback cb){
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("type", provider);
        params.put("data", data.toMap());
        new ApiRequest(new ApiRequest.ApiCallback(getContext()){
            @Override public void onRequestSuccess(ApiResponse response){
                if(cb == null) return;
                if(!response.scOk()){
                    cb.onResult(null, "incorrect status code");
                    return;
                }
                String body = response.getJsonData();
                if(body.equals("false")){
                    cb.onResult(null, "failed");
                    return;
                }
                if(response.empty()){
                    cb.onResult(null, "incorrect data");
                    return;
                }
                JsonElement el = new JsonParser().parse(response.getJsonData());
                JsonObject obj = el.getAsJsonObject();
                boolean result = obj.getAsJsonPrimitive("result").getAsBoolean();
                String errMsg = obj.getAsJsonPrimitive("errMsg").getAsString();
                if(!StringUtils.isEmpty(errMsg)) {
                    cb.onResult(null, errMsg);
                    return;
                }
                if(!result) {
                    cb.onResult(null, "result is false");
                    return;
                }
                if(!obj.has("member")) {
                    cb.onResult(null, "member is empty");
                    return;
                }
                Member member = new Gson().fromJson(obj.get("member"), Member.class);
                if(!member.getStatus().equals("Y")) cb.onResult(null, "forbidden");
                else cb.onResult(member, null);
            }

            @Override public void onRequestFailed(ApiResponse response){
                if(cb == null) return;
                String msg = response.getMessage();
                cb.onResult(
                    null, msg.matches("^Unable\\sto\\sresolve\\shost.+|.*timeout.*") ? getContext().getString(R.string.network_connect_message) : response.getMessage()
                );
            }
        }, "member.social.auth", params).execute();
    }

    /**
     * Returns true only on the first call, because the check also records intro in analyze info.
     */
    public boolean shouldShowIntro(){ return checkIntro(true); }
    /**
     * True when analyze info has no intro key. With saveIfMissing the key is written, so later
     * calls return false.
     */
    public boolean checkIntro(boolean saveIfMissing){
        Map<String, Object> info = getAnalyzeInfo();
        if(info != null && info.containsKey("intro")) return false;
        if(saveIfMissing) saveIntroShown();
        return true;
    }
    /**
     * Returns false on the first call and stores "1" under analyzeIntroEver, then returns true
     * from then on. The cache is set directly so this process sees the change at once.
     */
    public boolean markIntroEverShown(){
        String ever = getIntroEver();
        if(ever == null){
            FcmConfigManager manager = new FcmConfigManager(getContext());
            introEverValue = "1";
            manager.saveConfig("analyzeIntroEver", "1");
            return false;
        }
        return true;
    }
    /**
     * Runs action at once when any policy value is stored, consent or refusal. Only when none is
     * stored does it show the dialog, which runs action after the user chooses.
     */
    public void runIfPolicyAccepted(Runnable action, Application application){
        if(getTrackPolicy() == null){
            showPolicyDialog(action, application);
            return;
        }
        if(action != null) action.run();
    }

    /**
     * Does nothing. It is called inside clearLocalData's transaction, after rmsgInfo is removed.
     */
    public final void onClearLocalExtra(){}

    /**
     * One transaction deletes the member row, every notiflog row, rmsgInfo, search history and the
     * same config keys as replaceMember, and sets appState back to "initApp". On success it resets
     * the member cache and RmsgManager's cache. The later steps run even after a rollback: FCM
     * token reset, all notifications cancelled, WebView data cleared and the wait-login store
     * emptied.
     */
    public void clearLocalData(){
        try{
            Dao<Member, Long> dao = getDbHelper().getDao(Member.class);
            DatabaseConnection connection = dao.startThreadConnection();
            try{
                dao.setAutoCommit(connection, false);
                dao.deleteBuilder().delete();
                dao.updateRaw("delete from notiflog");
                dao.updateRaw(
                    "delete from config where key=?",
                    "rmsgInfo"
                );
                onClearLocalExtra();
                dao.updateRaw(
                    "update config set value=? where key=?",
                    "initApp", "appState"
                );
                dao.updateRaw("delete from itemsearchhist");
                dao.updateRaw("delete from config where key = ? ", "analyzeInfo");
                dao.updateRaw("delete from config where key = ? ", "instockPopupInfo");
                dao.updateRaw("delete from config where key = ? ", "itemListSubscribeTooltipShown");
                dao.updateRaw("delete from config where key = ? ", "itemListSubscribeSuccessSheetShown");
                dao.commit(connection);
                cachedMember = null;
                memberLoaded = false;
                new RmsgManager(getContext()).resetCache();
            } catch(Exception e){
                log.error(e.getMessage());
                dao.rollBack(connection);
            }
            finally{ dao.endThreadConnection(connection); }
            clearFcmToken();
            ((NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            clearWebData(getContext());
            createWaitLoginStore().clear();
        } catch(Exception e){ log.error(e.getMessage()); }
    }

    /**
     * Hashes the default-charset bytes of input and formats them as lowercase hex padded to twice
     * the digest length, which is 32 characters for MD5. The padding keeps the leading "0" of a
     * first byte such as 0x0a, which BigInteger would drop. Returns null if hashing fails.
     */
    public String md5(String input){
        try{
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes());
            byte[] digest = m.digest();
            BigInteger bi = new BigInteger(1, digest);
            return String.format(
                "%0" + (digest.length << 1) + "x", bi
            );
        } catch(Exception e){ e.printStackTrace(); }
        return null;
    }

    /**
     * Carries the social profile sent by socialLogin. Its field names become the JSON keys the
     * server receives.
     */
    public static class SocialLoginInfo{
        String social_uid;
        String email;
        String name;
        String given_name;
        String family_name;
        String picture_url;
        String token;
        String fromFlow;

        public SocialLoginInfo(String uid, String email, String name, String ln, String fn, String picUrl, String token, String flow){
            this.social_uid = uid;
            this.email = email;
            this.name = name;
            this.given_name = ln;
            this.family_name = fn;
            this.picture_url = picUrl;
            this.token = token;
            this.fromFlow = flow;
        }

        /**
         * Round-trips through Gson to turn the fields into a map keyed by field name, such as
         * social_uid and picture_url. Gson omits null fields by default, so unset values are left
         * out.
         */
        public Map<String, Object> toMap(){
            Gson gson = new Gson();
            return gson.fromJson(
                gson.toJson(this), new TypeToken<Map<String, Object>>(){}.getType()
            );
        }
    }

    /**
     * Inner class that uses the outer manager's database helper. The wait-login table holds at
     * most one row after save, because save deletes all rows before inserting.
     */
    public class MemberWaitLoginStore{
        public Dao<MemberWaitLogin, Long> dao;

        public MemberWaitLoginStore(){
            try{
                this.dao = getDbHelper().getDao(MemberWaitLogin.class);
            } catch(Exception e){ log.error(e.getMessage()); }
        }

        /**
         * Replaces any stored row with data in one transaction. Its JSON is encoded with
         * StringCodec into the data column.
         */
        public void save(MemberWaitLogin data){
            try{
                DatabaseConnection connection = dao.startThreadConnection();
                try{
                    dao.setAutoCommit(connection, false);
                    dao.deleteBuilder().delete();
                    data.setData(StringCodec.encode(data.toJson()));
                    dao.create(data);
                    dao.commit(connection);
                } catch(Exception e){
                    log.error(e.getMessage());
                    dao.rollBack(connection);
                }
                finally{ dao.endThreadConnection(connection); }
            } catch(Exception e){ log.error(e.getMessage()); }
        }

        public void clear(){
            try{
                DatabaseConnection connection = dao.startThreadConnection();
                try{
                    dao.setAutoCommit(connection, false);
                    dao.deleteBuilder().delete();
                    dao.commit(connection);
                } catch(Exception e){
                    log.error(e.getMessage());
                    dao.rollBack(connection);
                }
                finally{ dao.endThreadConnection(connection); }
            } catch(Exception e){ log.error(e.getMessage()); }
        }

        /**
         * Decodes the first row's data column into a Member, not a MemberWaitLogin. An empty table
         * or bad data ends in the catch block, which rolls back, and the method returns null.
         */
        public Member load(){
            try{
                DatabaseConnection connection = dao.startThreadConnection();
                try{
                    MemberWaitLogin member = dao.queryBuilder().queryForFirst();
                    return new Gson().fromJson(StringCodec.decode(member.getData()), Member.class);
                } catch(Exception e){
                    log.error(e.getMessage());
                    dao.rollBack(connection);
                }
                finally{ dao.endThreadConnection(connection); }
            } catch(Exception e){ log.error(e.getMessage()); }
            return null;
        }
    }

    /**
     * Gets either a member or an error text; several paths pass null for both.
     */
    public interface LoginCallback{ void onResult(Member data, String error); }
    /**
     * Adapter that forwards onResult to onLoginResult. loginWithSavedAccount and
     * loginWithCredentials take this type.
     */
    public static abstract class AbstractLoginCallback implements LoginCallback{
        @Override
        public void onResult(Member data, String error){ onLoginResult(data, error); }
        public abstract void onLoginResult(Member data, String error);
    }
    /**
     * error is null when logout succeeded; local data has been cleared either way.
     */
    public interface LogoutCallback{ void onResult(String error); }
    /**
     * data is the server message on success.
     */
    public interface SmsCallback{ void onResult(String data, String error); }
    public interface AdCallback{ void onResult(Map<String, String> data, String error); }
    public interface MemberCallback{ void onResult(Member data, String error); }
}
