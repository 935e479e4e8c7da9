package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The backend's member and app services (stands in for the account service and the app-config
 * service): e-mail / SMS / social / app-link logins checked against the members and the codes the
 * server sent, profile, account deletion, push-token registration, the reference data and config
 * ("app.config.data"), version check and the city of a location.
 */
final class MemberApi {
    private final Store store;

    MemberApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::login, "app.member.login", "app.member.getdata");
        Call.put(r, this::social, "member.social.auth");
        Call.put(r, this::appLinkToken, "app.member.applink.token");
        Call.put(r, this::installCode, "app.member.applink.installcode");
        Call.put(r, c -> J.o("result", true), "app.member.logout");
        Call.put(r, this::sendSms, "app.member.login.sendsms");
        Call.put(r, this::verifySend, "app.member.verify.send");
        Call.put(r, this::verifyLogin, "app.member.verify.login");
        Call.put(r, this::delete, "app.member.delete");
        Call.put(r, this::profile, "app.member.profile");
        Call.put(r, this::profileUpload, "app.member.profile.upload");
        Call.put(r, this::lineUrl, "member.lineUrl.validation");
        Call.put(r, this::userInitial, "app.user.initial");
        Call.put(r, this::config, "app.config.data");
        Call.put(r, this::version, "app.version.check.upgrade");
        Call.put(r, this::city, "location.city");
    }

    private JsonObject ok(JsonObject m) {
        return J.o("result", true, "errMsg", "", "member", store.memberJson(m));
    }

    private static JsonObject refused(String why) {
        return J.o("result", false, "errMsg", why);
    }

    /** E-mail + password (MD5 hex, or plain) or phone + the SMS code last sent to it. */
    private JsonElement login(Call c) {
        String email = c.s("email"), tel = c.s("tel");
        if (email != null && !email.isEmpty()) {
            JsonObject m = store.memberByAccount(email.trim());
            String pass = c.s("encPass", "");
            if (m == null) return refused("查無此帳號");
            String given = pass.length() < 32 ? J.md5(pass) : pass;
            return Store.encPass(m).equalsIgnoreCase(given) ? ok(m) : refused("帳號或密碼錯誤");
        }
        if (tel != null && !tel.isEmpty()) {
            JsonObject m = store.memberByAccount(tel.trim());
            if (m == null) return refused("此手機號碼尚未註冊");
            return useCode(tel.trim(), c.s("code", "")) ? ok(m) : refused("驗證碼錯誤或已過期");
        }
        // app.member.getdata with the signed-in member's credentials (the X-Member-* headers)
        if (c.member != null) return ok(c.member);
        return refused("請輸入帳號");
    }

    private boolean useCode(String tel, String code) {
        String sent = store.smsCodes.get(tel);
        if (sent == null || !sent.equals(code.trim())) return false;
        store.smsCodes.remove(tel);
        return true;
    }

    private JsonElement social(Call c) {
        JsonObject data = J.obj(c.params, "data");
        String email = J.s(data, "email", "");
        JsonObject m = email.isEmpty() ? null : store.memberByAccount(email);
        return m == null ? refused("此" + c.s("type", "社群") + "帳號尚未綁定會員") : ok(m);
    }

    private JsonElement appLinkToken(Call c) {
        JsonObject t = store.tokens.remove(c.s("token", ""));
        JsonObject m = t == null ? null : store.members.get(J.l(t, "member", -1));
        return m == null ? refused("登入連結無效或已使用") : ok(m);
    }

    private JsonElement installCode(Call c) {
        JsonObject t = store.tokens.remove(c.s("installCode", ""));
        JsonObject m = t == null ? null : store.members.get(J.l(t, "member", -1));
        if (m == null) return J.o("result", false, "errMsg", "無效的安裝碼");
        JsonObject o = ok(m);
        o.addProperty("referLink", J.s(t, "referLink", ""));
        o.add("params", J.obj(t, "params"));
        return o;
    }

    private String sendCode(String tel) {
        String code = String.format("%06d", store.random.nextInt(1000000));
        store.smsCodes.put(tel, code);
        store.smsOutbox.computeIfAbsent(tel, k -> new ArrayList<>()).add("您的登入驗證碼為 " + code);
        store.smsSends.merge(tel, 1, Integer::sum);
        return code;
    }

    private static String masked(String tel) {
        return tel.length() < 7 ? tel : tel.substring(0, 4) + "***" + tel.substring(tel.length() - 3);
    }

    private JsonElement sendSms(Call c) {
        String tel = c.need("tel");
        if (store.memberByAccount(tel) == null) return J.o("result", false, "message", "此手機號碼尚未註冊");
        sendCode(tel);
        return J.o("result", true, "message", "驗證碼已傳送至 " + masked(tel));
    }

    static final int SMS_LIMIT = 5;

    private JsonElement verifySend(Call c) {
        String tel = c.need("tel");
        if (store.memberByAccount(tel) == null) throw new Call.Failure(1, "此手機號碼尚未註冊");
        int sent = store.smsSends.getOrDefault(tel, 0);
        if (sent >= SMS_LIMIT) return J.o("message", "今日驗證碼發送次數已達上限", "lifetime", 0, "allowTimes", 0);
        sendCode(tel);
        return J.o("message", "驗證碼已傳送至 " + masked(tel), "lifetime", 60, "allowTimes", SMS_LIMIT - sent - 1);
    }

    private JsonElement verifyLogin(Call c) {
        String tel = c.need("tel");
        JsonObject m = store.memberByAccount(tel);
        if (m != null && useCode(tel, c.s("code", ""))) return ok(m);
        JsonObject o = refused(m == null ? "此手機號碼尚未註冊" : "驗證碼錯誤或已過期");
        o.add("member", new JsonArray());
        return o;
    }

    /**
     * The member web pages' forms (stand-in for the account service's sign-up and verification pages): the
     * URL the browser goes on to, or a Failure with what is wrong.
     * member/sendsms {tel}: an SMS code to the number (outbox), back to the page it was sent from (back);
     * member/signup {email, password, fullname, tel, code}: a new plain member with that verified number;
     * member/sms-verify {memberId, memberPass, tel, code}: the member's number verified;
     * both then member/complete?t=(a one-time login token of the member, as app.member.applink.token takes);
     * member/social {type google|fb}: the provider's sign-in page.
     */
    String webForm(String page, Map<String, String> form) {
        switch (page) {
            case "member/sendsms": {
                String tel = form.getOrDefault("tel", "").trim();
                if (!tel.matches("09\\d{8}")) throw new Call.Failure(1, "請填寫正確的手機號碼");
                sendCode(tel);
                return store.base + "/web/" + form.getOrDefault("back", "member/signup") + "?tel=" + tel;
            }
            case "member/signup": {
                String email = field(form, "email"), password = field(form, "password"), name = field(form, "fullname");
                String tel = field(form, "tel");
                if (store.memberByAccount(email) != null || store.memberByAccount(tel) != null) throw new Call.Failure(1, "此帳號已註冊");
                if (!useCode(tel, form.getOrDefault("code", ""))) throw new Call.Failure(1, "驗證碼錯誤或已過期");
                long id = store.newId();
                store.members.put(id, J.o("id", id, "account", email, "email", email, "password", password, "fullname", name,
                        "nick", name, "sex", "0", "tel1", "", "tel2", tel, "ident", "0", "identName", "一般會員", "companyName", "",
                        "branch", "", "franchiseName", "", "franchiseType", "0", "lineUrl", "", "point", 0,
                        "amountInfoDesc", J.a(java.util.Collections.singletonList("目前沒有刊登方案"))));
                return complete(id);
            }
            case "member/sms-verify": {
                JsonObject m = store.memberByCredentials(form.get("memberId"), form.get("memberPass"));
                if (m == null) throw new Call.Failure(401, "請先登入會員");
                String tel = field(form, "tel");
                JsonObject holder = store.memberByAccount(tel);
                if (holder != null && holder != m) throw new Call.Failure(1, "此手機號碼已被使用");
                if (!useCode(tel, form.getOrDefault("code", ""))) throw new Call.Failure(1, "驗證碼錯誤或已過期");
                m.addProperty("tel2", tel);
                return complete(m.get("id").getAsLong());
            }
            case "member/social":
                return "fb".equals(form.get("type")) ? "https://www.facebook.com/login.php?api_key=zennotia&skip_api_login=1"
                        : "https://accounts.google.com/o/oauth2/v2/auth?client_id=zennotia&response_type=code";
            default:
                throw new Call.Failure(404, "not found");
        }
    }

    private static String field(Map<String, String> form, String k) {
        String v = form.getOrDefault(k, "").trim();
        if (v.isEmpty()) throw new Call.Failure(1, "缺少欄位 " + k);
        return v;
    }

    private String complete(long member) {
        String token = store.token(16);
        store.tokens.put(token, J.o("member", member, "referLink", "", "params", new JsonObject()));
        return store.base + "/web/member/complete?t=" + token;
    }

    /** Deletes the signed-in member and what is stored for it. */
    private JsonElement delete(Call c) {
        long uid = c.uid();
        store.members.remove(uid);
        store.favorites.removeIf(f -> f.get("member").getAsLong() == uid);
        store.subscriptions.removeIf(s -> s.get("member").getAsLong() == uid);
        store.history.removeIf(h -> h.get("member").getAsLong() == uid);
        store.fcmTokens.values().removeIf(v -> v == uid);
        return J.o("result", true, "message", "帳號已刪除", "choices", J.a(c.list("choices")));
    }

    private JsonElement profile(Call c) {
        JsonObject m = c.member();
        JsonObject p = J.o("userPoint", String.valueOf(J.l(m, "point", 0)), "image", store.avatar(m),
                "nick", J.s(m, "nick", ""), "fullname", J.s(m, "fullname", ""), "intro", J.s(m, "intro", ""));
        if (J.has(m, "license")) p.add("license", m.get("license"));
        return J.o("myprofile", p, "amountInfoDesc", J.arr(m, "amountInfoDesc"));
    }

    /** Sets (an uploaded file's URL, or base64 image data) or removes the member's avatar; no avatar changes nothing. */
    private JsonElement profileUpload(Call c) {
        JsonObject m = c.member();
        if (c.b("removeAvatar", false)) {
            m.remove("avatar");
            return J.o("result", true, "message", "刪除成功");
        }
        String avatar = c.s("avatar", "");
        // The app sends its 儲存 also when the avatar was left as it was.
        if (avatar.isEmpty()) return J.o("result", true, "message", "未變更", "image", store.avatar(m));
        if (!avatar.startsWith("http")) {
            String b64 = avatar.contains(",") ? avatar.substring(avatar.indexOf(',') + 1) : avatar;
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(b64);
            } catch (IllegalArgumentException e) {
                throw new Call.Failure(1, "無法解讀的圖片");
            }
            String name = "avatar-" + store.token(6) + ".jpg";
            try {
                Files.write(store.files.resolve(name), bytes);
            } catch (java.io.IOException e) {
                throw new Call.Failure(503, "無法儲存圖片");
            }
            avatar = store.base + "/files/" + name;
        }
        m.addProperty("avatar", avatar);
        return J.o("result", true, "message", "上傳成功", "image", avatar);
    }

    private JsonElement lineUrl(Call c) {
        String url = c.s("lineUrl", "").trim();
        boolean ok = url.matches("^https://(line\\.me/(R/)?ti/p/|lin\\.ee/)[A-Za-z0-9@~%._-]+$");
        return ok ? J.o("result", true) : J.o("result", false, "message", "LINE 網址格式不正確");
    }

    private JsonElement userInitial(Call c) {
        String token = c.need("service_token");
        store.fcmTokens.put(token, c.member == null ? 0L : c.uid());
        return J.o("result", true, "deleteAccountQuestionnaire", J.obj(store.root, "deleteAccountQuestionnaire"));
    }

    /** Options, centres, config and map campaign; only the version when the app already has this one. */
    private JsonElement config(Call c) {
        String version = J.s(store.root, "dataVersion", "1");
        JsonObject out = J.o("dataVersion", version);
        JsonObject campaign = J.obj(store.root, "mapCampaign");
        out.add("mapCampaign", J.o("icon", J.s(campaign, "icon", ""),
                "startTime", J.time(store.now0 - (long) (J.d(campaign, "startDaysAgo", 0) * Store.DAY)),
                "endTime", J.time(store.now0 + (long) (J.d(campaign, "endDaysFromNow", 0) * Store.DAY))));
        if (version.equals(c.s("data", ""))) {
            out.add("data", new JsonObject());
            return out;
        }
        JsonArray options = new JsonArray(), v1 = new JsonArray();
        for (JsonElement e : J.arr(store.root, "options")) {
            JsonObject def = e.getAsJsonObject();
            for (String objind : J.list(def, "objinds")) {
                JsonArray details = details(def, objind);
                JsonObject o = J.o("objind", objind, "keyName", J.s(def, "keyName"), "value", J.s(def, "value"),
                        "multiple", J.b(def, "multiple", false), "maxSelect", J.i(def, "maxSelect", 1), "sort", J.i(def, "sort", 0),
                        "parentOption", J.s(def, "parentOption", ""), "itemOptionDetails", details);
                options.add(o);
                JsonObject old = o.deepCopy();
                old.addProperty("keyName", J.s(def, "keyName") + "_s");
                old.remove("parentOption");
                v1.add(old);
            }
        }
        JsonArray cityCenters = new JsonArray(), zipCenters = new JsonArray();
        for (JsonObject city : store.cities.values()) {
            cityCenters.add(J.o("cityId", J.s(city, "id"), "name", J.s(city, "name"), "lat", J.d(city, "lat", 0), "lng", J.d(city, "lng", 0)));
        }
        for (JsonObject a : store.areas.values()) {
            zipCenters.add(J.o("zipcode", J.s(a, "zipcode"), "name", J.s(a, "name"), "cityId", J.s(a, "city"),
                    "lat", J.d(a, "lat", 0), "lng", J.d(a, "lng", 0)));
        }
        out.add("data", J.o("itemOptions", v1, "options", options, "cityCenterList", cityCenters, "zipcodeCenterList", zipCenters));
        out.add("configData", J.obj(store.root, "configData"));
        return out;
    }

    /**
     * An option's details: listed in the data, or built from the cities, zipcodes, the usecode -> typecodes
     * lists of the objind (usecodeTypes, as the app's posenu.xml has them; groupId the usecode) or a code table
     * (with perUsecode, once with groupId "" for no usecode and once per usecode of the objind).
     */
    private JsonArray details(JsonObject def, String objind) {
        JsonArray out = new JsonArray();
        JsonElement d = def.get("details");
        int sort = 0;
        if (d.isJsonArray()) {
            for (JsonElement e : d.getAsJsonArray()) {
                JsonObject x = e.getAsJsonObject();
                out.add(J.o("groupId", J.s(x, "groupId", ""), "name", J.s(x, "name"), "value", J.s(x, "value"), "sort", ++sort));
            }
        } else if (d.getAsString().equals("cities")) {
            for (JsonObject c : store.cities.values()) out.add(J.o("groupId", "", "name", J.s(c, "name"), "value", J.s(c, "id"), "sort", ++sort));
        } else if (d.getAsString().equals("zipcodes")) {
            for (JsonObject a : store.areas.values()) {
                out.add(J.o("groupId", J.s(a, "city"), "name", J.s(a, "name"), "value", J.s(a, "zipcode"), "sort", ++sort));
            }
        } else if (d.getAsString().equals("usecodeTypes")) {
            JsonObject types = J.obj(J.obj(store.root, "usecodeTypes"), objind);
            for (String usecode : types.keySet()) {
                for (String t : J.list(types, usecode)) {
                    out.add(J.o("groupId", usecode, "name", store.code("typecode", t), "value", t, "sort", ++sort));
                }
            }
        } else {
            List<String> groups = new ArrayList<>();
            groups.add("");
            if (J.b(def, "perUsecode", false)) groups.addAll(J.obj(J.obj(store.root, "usecodeTypes"), objind).keySet());
            for (String g : groups) {
                for (Map.Entry<String, JsonElement> e : J.obj(J.obj(store.root, "codes"), d.getAsString()).entrySet()) {
                    out.add(J.o("groupId", g, "name", e.getValue().getAsString(), "value", e.getKey(), "sort", ++sort));
                }
            }
        }
        return out;
    }

    private JsonElement version(Call c) {
        JsonObject v = J.obj(store.root, "appVersion");
        String have = c.s("version", c.s("appVersion", ""));
        boolean upgrade = !have.isEmpty() && compare(have, J.s(v, "latest", "0")) < 0;
        return J.o("upgrade", upgrade, "message", upgrade ? J.s(v, "message", "") : "");
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The city nearest to the caller's location (X-Lat / X-Lng), within 50 km. */
    private JsonElement city(Call c) {
        if (c.lat == null || c.lng == null) return J.o("status", false, "cityId", -1);
        String best = null;
        double bd = 50000;
        for (JsonObject a : store.areas.values()) {
            double d = J.meters(c.lat, c.lng, J.d(a, "lat", 0), J.d(a, "lng", 0));
            if (d < bd) {
                bd = d;
                best = J.s(a, "city");
            }
        }
        return best == null ? J.o("status", false, "cityId", -1) : J.o("status", true, "cityId", Integer.parseInt(best), "cityName", store.cityName(best));
    }
}
