package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The backend's database, standing in for the real service's storage: loaded from the data file
 * /stubserver/data.json (classpath; stubs/server/data), then changed by the calls the app makes
 * (favourites, subscriptions, messages, edits, publishes, logins, search history). Also the shared
 * computations: a listing as the app's Item, search-condition matching and sorting.
 */
final class Store {
    static final String DATA = "/stubserver/data.json";
    static final long DAY = 24L * 3600 * 1000;

    final String base;
    /** When the data was (re)loaded: the data's relative times count from here. */
    long now0;
    /** How far the server's clock was moved ahead of the real one (POST /test/clock); load() clears it. */
    long clockShift;
    JsonObject root;
    final SecureRandom random = new SecureRandom();

    final List<JsonObject> listings = new ArrayList<>();
    final Map<Long, JsonObject> members = new LinkedHashMap<>();
    final Map<Long, JsonObject> contacts = new LinkedHashMap<>();
    final Map<Long, JsonObject> communities = new LinkedHashMap<>();
    final List<JsonObject> landmarks = new ArrayList<>();
    final Map<String, JsonObject> cities = new LinkedHashMap<>();
    final Map<String, JsonObject> areas = new LinkedHashMap<>();
    final List<JsonObject> favorites = new ArrayList<>();
    final List<JsonObject> subscriptions = new ArrayList<>();
    final List<JsonObject> history = new ArrayList<>();
    final List<JsonObject> rooms = new ArrayList<>();
    final List<JsonObject> activeMessages = new ArrayList<>();
    final Map<Long, JsonObject> notifySettings = new HashMap<>();
    /** Codes sent by SMS, by phone number, and every SMS text sent (the SMS outbox). */
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, List<String>> smsOutbox = new HashMap<>();
    final Map<String, Integer> smsSends = new HashMap<>();
    /** One-time login tokens (app links, install codes): token -> {member, referLink, params}. */
    final Map<String, JsonObject> tokens = new HashMap<>();
    /** Broker password of each member's MQTT account (username zn_<id>_m). */
    final Map<Long, String> rmsgPasswords = new HashMap<>();
    final Map<String, Long> fcmTokens = new HashMap<>();
    final List<JsonObject> faults = new ArrayList<>();
    final List<JsonObject> behaviors = new ArrayList<>();
    final List<JsonObject> inquiries = new ArrayList<>();
    /** Where uploaded files are kept (served as {base}/files/<name>). */
    java.nio.file.Path files;
    long nextId;

    Store(String base) {
        this.base = base;
        load();
    }

    /**
     * (Re)loads the data file: forgets everything earlier calls stored (listings' edits, members'
     * changes, favourites, subscriptions, history, chats, messages, SMS codes, tokens, FCM tokens,
     * logs, inquiries) and starts the data's relative times from now. The members' broker passwords
     * stay, since the broker's password file holds them.
     */
    void load() {
        now0 = System.currentTimeMillis();
        clockShift = 0;
        nextId = 100000;
        root = JsonParser.parseString(read(DATA).replace("{base}", base)).getAsJsonObject();
        cities.clear();
        areas.clear();
        listings.clear();
        members.clear();
        contacts.clear();
        communities.clear();
        landmarks.clear();
        favorites.clear();
        subscriptions.clear();
        history.clear();
        rooms.clear();
        activeMessages.clear();
        notifySettings.clear();
        smsCodes.clear();
        smsOutbox.clear();
        smsSends.clear();
        tokens.clear();
        fcmTokens.clear();
        faults.clear();
        behaviors.clear();
        inquiries.clear();
        for (JsonElement e : root.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            cities.put(c.get("id").getAsString(), c);
            for (JsonElement a : c.getAsJsonArray("areas")) {
                JsonObject area = a.getAsJsonObject();
                area.addProperty("city", c.get("id").getAsString());
                areas.put(area.get("zipcode").getAsString(), area);
            }
        }
        for (JsonElement e : root.getAsJsonArray("listings")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("added", now0 - (long) (J.d(l, "addedDaysAgo", 0) * DAY));
            l.addProperty("modified", now0 - (long) (J.d(l, "modifiedDaysAgo", 0) * DAY));
            JsonObject rent = J.obj(l, "rent");
            if (J.has(rent, "immigrateDaysFromNow")) {
                rent.addProperty("immigrateDate", J.time(now0 + (long) (J.d(rent, "immigrateDaysFromNow", 0) * DAY), "yyyy-MM-dd"));
            }
            listings.add(l);
        }
        for (JsonElement e : root.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            long id = m.get("id").getAsLong();
            members.put(id, m);
            if (!rmsgPasswords.containsKey(id)) rmsgPasswords.put(id, token(12));
        }
        for (JsonElement e : root.getAsJsonArray("contacts")) {
            contacts.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("communities")) {
            communities.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("landmarks")) landmarks.add(e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("favorites")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("time", now0 - (long) (J.d(f, "daysAgo", 0) * DAY));
            favorites.add(f);
        }
        for (JsonElement e : root.getAsJsonArray("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            addSubscription(s.get("member").getAsLong(), s.get("objind").getAsString(), s.getAsJsonObject("condition"),
                    now0 - (long) (J.d(s, "createdDaysAgo", 0) * DAY));
        }
        for (JsonElement e : root.getAsJsonArray("searchHistory")) {
            JsonObject h = e.getAsJsonObject();
            addHistory(h.get("member").getAsLong(), h.get("objind").getAsString(), h.getAsJsonObject("data"),
                    now0 - (long) (J.d(h, "daysAgo", 0) * DAY));
        }
        for (JsonElement e : root.getAsJsonArray("chatRooms")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject room = J.o("id", r.get("id").getAsLong(), "hid", r.get("hid").getAsLong(), "members", r.get("members"),
                    "mute", new JsonObject(), "messages", new JsonArray());
            for (JsonElement me : r.getAsJsonArray("messages")) {
                JsonObject m = me.getAsJsonObject();
                long from = m.get("from").getAsLong();
                addMessage(room, from, m.get("content").getAsString(), now0 - J.l(m, "minutesAgo", 0) * 60000L,
                        J.b(m, "read", false));
            }
            rooms.add(room);
        }
        for (JsonElement e : root.getAsJsonArray("activeMessages")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("time", now0 - (long) (J.d(m, "daysAgo", 0) * DAY));
            activeMessages.add(m);
        }
    }

    static String read(String resource) {
        try (InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("missing classpath resource " + resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    long now() {
        return System.currentTimeMillis() + clockShift;
    }

    /** The data's service notice is in force (between its start and end, counted from now0). */
    boolean noticeInForce() {
        JsonObject n = J.obj(root, "serviceNotice");
        long now = now();
        return now >= now0 + (long) (J.d(n, "startDaysFromNow", 0) * DAY) && now < now0 + (long) (J.d(n, "endDaysFromNow", 0) * DAY);
    }

    long newId() {
        return ++nextId;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---------------------------------------------------------------- members

    /** The member the credentials name, when the password (MD5 hex, or plain) matches. */
    JsonObject memberByCredentials(String id, String pass) {
        if (id == null || pass == null) return null;
        try {
            JsonObject m = members.get(Long.valueOf(id.trim()));
            return m != null && encPass(m).equalsIgnoreCase(pass.trim()) ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String encPass(JsonObject m) {
        return J.md5(m.get("password").getAsString());
    }

    JsonObject memberByAccount(String account) {
        if (account == null) return null;
        for (JsonObject m : members.values()) {
            if (account.equalsIgnoreCase(J.s(m, "account", "")) || account.equalsIgnoreCase(J.s(m, "email", ""))
                    || account.equals(J.s(m, "tel2", ""))) return m;
        }
        return null;
    }

    static boolean isAgent(JsonObject m) {
        return m != null && !"0".equals(J.s(m, "ident", "0"));
    }

    /** The member as the app stores it (data.Member): the record without its password, plus encPass. */
    JsonObject memberJson(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.remove("password");
        o.remove("product");
        o.remove("prioritySort");
        o.remove("subAccounts");
        o.remove("effect");
        o.remove("point");
        o.remove("amountInfoDesc");
        o.remove("license");
        o.remove("avatar");
        o.addProperty("encPass", encPass(m));
        o.addProperty("status", "Y");
        o.addProperty("uid", m.get("id").getAsLong());
        // flags are 1 / 0; franchiseType is the numeric code (codes.franchiseType names it)
        o.addProperty("franchiseType", J.s(m, "franchiseType", "0"));
        o.addProperty("hasSmsVer", J.s(m, "tel2", "").isEmpty() ? 0 : 1);
        o.addProperty("hasEmaVer", 1);
        o.addProperty("hasAgtVer", isAgent(m) ? 1 : 0);
        o.addProperty("hasSalVer", isAgent(m) ? 1 : 0);
        o.addProperty("isMainMember", 1);
        o.addProperty("isLack", J.s(m, "fullname", "").isEmpty() || J.s(m, "tel2", "").isEmpty() ? 1 : 0);
        o.addProperty("isPrtdphone", 0);
        o.addProperty("hidePhone", 0);
        o.addProperty("regIdent", J.s(m, "ident", "0"));
        o.addProperty("parentIdent", J.s(m, "ident", "0"));
        o.addProperty("smsVerifyUrl", base + "/web/member/sms-verify");
        return o;
    }

    String avatar(JsonObject m) {
        return J.s(m, "avatar", base + "/img/avatar-" + m.get("id").getAsLong() + ".png");
    }

    /** Chat / MQTT identity of a member: zn_<id>_m (its middle segment is the member id). */
    static String rmsgUser(long uid) {
        return "zn_" + uid + "_m";
    }

    static long uidOfRmsgId(String id) {
        if (id == null) return -1;
        String code = id.replaceAll("^(.+?_)?(.+?)_.+$", "$2");
        try {
            return Long.parseLong(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String topic(long uid) {
        return "interactiveMessage/" + rmsgUser(uid);
    }

    /** Name, avatar and contact fields of a listing's owner (a member or a data contact). */
    JsonObject owner(JsonObject l) {
        long id = l.get("owner").getAsLong();
        JsonObject m = members.get(id);
        if (m != null) {
            return J.o("userId", id, "name", J.s(m, "fullname"), "image", avatar(m), "ident", J.s(m, "identName"),
                    "companyName", J.s(m, "companyName", ""), "branchName", J.s(m, "branch", ""),
                    "franchiseName", J.s(m, "franchiseName", ""), "franchiseType", code("franchiseType", J.s(m, "franchiseType", "0")),
                    "tel1", J.s(m, "tel1", ""), "tel2", J.s(m, "tel2", ""), "lineUrl", J.s(m, "lineUrl", ""),
                    "isInteractiveChat", 1, "isMember", true);
        }
        JsonObject c = contacts.get(id);
        JsonObject o = c == null ? J.o("name", "", "ident", "") : c.deepCopy();
        o.addProperty("userId", id);
        o.remove("id");
        o.addProperty("image", base + "/img/avatar-" + id + ".png");
        o.addProperty("isInteractiveChat", 0);
        o.addProperty("isMember", false);
        return o;
    }

    /** The landmark of a type (null: any) nearest to a point, with its distance in metres; null when there is none. */
    JsonObject nearest(double lat, double lng, String type) {
        JsonObject best = null;
        double bd = Double.MAX_VALUE;
        for (JsonObject m : landmarks) {
            if (type != null && !type.equals(J.s(m, "type"))) continue;
            double d = J.meters(lat, lng, J.d(m, "lat", 0), J.d(m, "lng", 0));
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        if (best == null) return null;
        JsonObject o = best.deepCopy();
        o.addProperty("distance", Math.round(bd));
        return o;
    }

    /** The app's ItemContact of a listing's owner (the detail's contact and every Item's itemContact). */
    JsonObject contact(JsonObject l) {
        JsonObject o = owner(l);
        JsonObject comm = community(l);
        boolean member = J.b(o, "isMember", false);
        o.addProperty("isOnline", member ? 1 : 0);
        o.addProperty("highResponse", member);
        o.addProperty("licenseVerify", member && isAgent(members.get(J.l(o, "userId", 0))));
        o.addProperty("isPrtdphone", false);
        o.addProperty("itemMemo", "");
        o.addProperty("community", comm == null ? "" : J.s(comm, "name"));
        o.addProperty("serviceFee", isSale(l) ? "4%" : "半個月租金");
        o.addProperty("verifyText", "");
        o.addProperty("vipTitle", "");
        o.addProperty("taxId", "");
        o.addProperty("ownerAgentDeclare", "");
        List<String> phones = new ArrayList<>();
        for (String k : new String[]{"tel2", "tel1"}) if (!J.s(o, k, "").isEmpty()) phones.add(J.s(o, k));
        o.add("phoneNums", J.a(phones));
        o.remove("isMember");
        return o;
    }

    // ---------------------------------------------------------------- listings

    JsonObject listing(long hid) {
        for (JsonObject l : listings) if (l.get("hid").getAsLong() == hid) return l;
        return null;
    }

    /** The listing a hid / ehid / id param names. */
    JsonObject listing(JsonObject params) {
        for (String k : new String[]{"hid", "ehid", "eHid", "id"}) {
            long v = J.l(params, k, -1);
            if (v > 0 && listing(v) != null) return listing(v);
        }
        return null;
    }

    static String state(JsonObject l) {
        return J.s(l, "state", "published");
    }

    static boolean isPublished(JsonObject l) {
        return "published".equals(state(l));
    }

    static boolean isSale(JsonObject l) {
        return "S".equals(J.s(l, "objind"));
    }

    /** Status / onsale pair of PubItemListActivity.PublListType for the listing's state. */
    static String[] statusOnsale(JsonObject l) {
        switch (state(l)) {
            case "published":
                return new String[]{"L", isSale(l) ? "Y" : ""};
            case "stock":
                return new String[]{"N", isSale(l) ? "Y" : ""};
            default:
                return new String[]{"N", isSale(l) ? "N" : ""};
        }
    }

    String cityName(String id) {
        JsonObject c = cities.get(id);
        return c == null ? "" : c.get("name").getAsString();
    }

    String areaName(String zip) {
        JsonObject a = areas.get(zip);
        return a == null ? "" : a.get("name").getAsString();
    }

    String code(String kind, Object value) {
        JsonObject codes = J.obj(J.obj(root, "codes"), kind);
        return J.s(codes, String.valueOf(value), "");
    }

    /** The label of a code in the data's editCodes table (the app's posenu.xml ids), or "". */
    String editLabel(String table, Object code) {
        return J.s(J.obj(J.obj(root, "editCodes"), table), String.valueOf(code), "");
    }

    /** The labels of the bits set in a bit-set code of an editCodes table, joined by "/" ("" when none). */
    String bitLabels(String table, long bits) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : J.obj(J.obj(root, "editCodes"), table).entrySet()) {
            long bit = Long.parseLong(e.getKey());
            if ((bits & bit) == bit) out.add(e.getValue().getAsString());
        }
        return String.join("/", out);
    }

    /** The 管理費 text of a listing: "3,200元/月", or "" when it has no management (code 1) or no fee. */
    static String securityFee(JsonObject l) {
        long fee = J.l(l, "securityFee", 0);
        return J.i(l, "manage", 1) == 1 || fee <= 0 ? "" : J.group(fee) + "元/月";
    }

    JsonObject community(JsonObject l) {
        return communities.get(J.l(l, "community", 0));
    }

    List<String> photos(JsonObject l) {
        List<String> out = new ArrayList<>();
        if (J.has(l, "images")) {
            out.addAll(J.list(l, "images"));
            return out;
        }
        int n = J.i(l, "photos", 1);
        for (int i = 1; i <= n; i++) out.add(base + "/img/" + l.get("hid").getAsLong() + "-" + i + ".png");
        return out;
    }

    static String priceText(JsonObject l) {
        long p = J.l(l, "price", 0);
        if (isSale(l)) return J.trimNum(p / 10000.0) + "萬";
        return J.group(p) + "元/月";
    }

    static String layout(JsonObject l) {
        int room = J.i(l, "room", 0);
        if (room == 0) return "開放格局";
        return room + "房" + J.i(l, "living", 0) + "廳" + J.i(l, "bath", 0) + "衛";
    }

    boolean isFavorite(JsonObject member, String type, String id) {
        if (member == null) return false;
        long uid = member.get("id").getAsLong();
        for (JsonObject f : favorites) {
            if (f.get("member").getAsLong() == uid && type.equals(J.s(f, "type")) && id.equals(J.s(f, "id"))) return true;
        }
        return false;
    }

    static String favType(JsonObject l) {
        return isSale(l) ? "sell" : "rent";
    }

    /** A listing as the app's data.Item (list and detail fields). */
    JsonObject item(JsonObject l, JsonObject viewer) {
        long hid = l.get("hid").getAsLong();
        boolean sale = isSale(l);
        long price = J.l(l, "price", 0);
        double size = J.d(l, "totalsize", 0), main = J.d(l, "mainsize", 0);
        String city = J.s(l, "city"), zip = J.s(l, "zipcode");
        List<String> photos = photos(l);
        JsonObject comm = community(l);
        String[] so = statusOnsale(l);
        long added = J.l(l, "added", now0), modified = J.l(l, "modified", now0);
        List<String> tags = new ArrayList<>();
        for (String f : J.list(l, "features")) tags.add(code("feature", f));
        String parking = editLabel("parkings_kind", J.i(l, "parkingsKind", 0));
        JsonObject o = J.o("hid", hid, "eHid", String.valueOf(hid), "ehid", String.valueOf(hid), "objind", J.s(l, "objind"),
                "hname", J.s(l, "hname"), "name", J.s(l, "hname"), "price", priceText(l), "rawPrice", price,
                "address", J.s(l, "address"), "road", J.s(l, "road"), "lat", J.d(l, "lat", 0), "lng", J.d(l, "lng", 0),
                "cover", photos.isEmpty() ? "" : photos.get(0), "image", photos.isEmpty() ? "" : photos.get(0), "images", photos,
                "totalSize", J.trimNum(size) + "坪", "totalsize", J.trimNum(size), "totalsizeraw", size,
                "mainSize", J.trimNum(main) + "坪", "mainsize", J.trimNum(main),
                "layout", layout(l), "shortLayout", layout(l), "floor", J.i(l, "floor", 0) + "/" + J.i(l, "floors", 0) + "樓",
                "floors", String.valueOf(J.i(l, "floors", 0)), "houseAge", J.i(l, "age", 0) + "年", "findate", J.i(l, "age", 0) + "年",
                "usecode", J.i(l, "usecode", 1), "usecodeName", code("usecode", J.i(l, "usecode", 1)),
                "typecode", J.s(l, "typecode"), "typecodeName", code("typecode", J.s(l, "typecode")),
                "zipcode", zip, "zipcodeId", zip, "city", cityName(city), "cityId", city, "area", areaName(zip),
                "status", so[0], "onsale", so[1], "isClose", "closed".equals(state(l)) ? "1" : "0",
                "isOpen", "closed".equals(state(l)) || "off".equals(state(l)) ? "1" : "0",
                "direction", J.s(l, "direction", ""), "parking", parking, "garage", parking,
                "management", editLabel("manage", J.i(l, "manage", 1)), "manageDesc", J.s(l, "manageDesc", ""),
                "community", comm == null ? "" : J.s(comm, "name"), "communityRealName", comm == null ? "" : J.s(comm, "name"),
                "remark", J.s(l, "remark", ""), "keywordTags", tags, "video", "", "youtube", J.s(l, "youtube", ""),
                "score", J.i(l, "score", 0), "sort_score", J.d(l, "score", 0), "sortScore", J.d(l, "score", 0),
                "modtimeraw", modified / 1000.0, "isNewItem", now() - added < 7 * DAY, "isNew", now() - added < 7 * DAY,
                "isnew", now() - added < 7 * DAY ? 1 : 0, "isAdv", J.b(l, "adv", false), "adv", J.b(l, "adv", false) ? 1 : 0,
                "isFavorite", isFavorite(viewer, favType(l), String.valueOf(hid)),
                "isNearMrt", J.list(l, "features").contains("mrt"), "userId", String.valueOf(J.l(l, "owner", 0)),
                "gaDataLayer", J.o("hid", hid, "objind", J.s(l, "objind")),
                "gaDataLayer4CallToAction", J.o("hid", hid, "objind", J.s(l, "objind"), "city", cityName(city), "area", areaName(zip)),
                "layoutImage", base + "/img/" + hid + "-layout.png", "staticMapImage", base + "/img/" + hid + "-map.png",
                "commEndDateFmt", "", "sizeType", "總建", "propertyUsecode", code("propertyUsecode", J.i(l, "usecode", 1)),
                "securityFee", securityFee(l), "parkingsKind", parking,
                "lift", "2".equals(J.s(l, "typecode")) ? "有" : "無",
                "shareSize", size > main ? J.trimNum(Math.round((size - main) * 100) / 100.0) + "坪" : "",
                "question", J.arr(root, "itemQuestions"), "listInformReason", root.get("informReasons"));
        JsonArray tagList = new JsonArray();
        for (String t : tags) tagList.add(J.o("keyword", "#" + t, "fromType", "tag", "fromId", String.valueOf(hid)));
        o.add("keywordTagList", tagList);
        long before = J.l(l, "previousPrice", 0);
        boolean lower = before > price;
        JsonObject was = l.deepCopy();
        was.addProperty("price", before);
        o.addProperty("isLowerPrice", lower);
        o.addProperty("maxPrice", lower ? priceText(was) : "");
        o.addProperty("maxprice", lower ? priceText(was) : "");
        o.addProperty("disPrice", lower ? priceText(was) : "0");
        JsonObject mrt = nearest(J.d(l, "lat", 0), J.d(l, "lng", 0), "mrt");
        JsonObject school = nearest(J.d(l, "lat", 0), J.d(l, "lng", 0), "school");
        if (mrt != null && J.l(mrt, "distance", 0) <= 1500) {
            o.addProperty("nearMrt", J.s(mrt, "name") + " " + J.l(mrt, "distance", 0) + "公尺");
            o.addProperty("nearPoiTitle", J.s(mrt, "typeName"));
            o.addProperty("nearPoiName", J.s(mrt, "name"));
            o.addProperty("nearPoiDistance", J.l(mrt, "distance", 0) + "公尺");
        }
        if (school != null && J.l(school, "distance", 0) <= 1500) {
            o.addProperty("nearSchool", J.s(school, "name") + " " + J.l(school, "distance", 0) + "公尺");
        }
        o.add("itemContact", contact(l));
        if (comm != null) {
            o.add("itemCommunity", J.o("name", J.s(comm, "name"), "zipcode", J.s(comm, "zipcode"), "rank", "0", "rankType", ""));
        }
        if (sale) {
            o.addProperty("loanCalcUrl", base + "/web/loan?price=" + price);
            o.addProperty("priceraw", price);
            double unit = size > 0 ? price / 10000.0 / size : 0;
            o.addProperty("unitPrice", J.trimNum(unit) + "萬/坪");
            o.addProperty("singleprice", J.trimNum(unit) + "萬/坪");
            o.addProperty("singlepriceraw", Math.round(unit * 100) / 100.0);
        } else {
            o.addProperty("rentalraw", price);
            o.addProperty("priceraw", price);
            o.addProperty("singlepriceraw", size > 0 ? Math.round(price / size) : 0);
            o.addProperty("unitPrice", size > 0 ? J.group(Math.round(price / size)) + "元/坪" : "");
            JsonObject rent = J.obj(l, "rent");
            int months = J.i(rent, "deposit", 2);
            o.addProperty("deposit", months > 0 ? months + "個月" : J.group(J.l(rent, "depositAmount", 0)) + "元");
            // the labels of the rent codes (editCodes, the app's posenu.xml ids), as RentItem shows them
            List<String> included = new ArrayList<>();
            if (J.l(rent, "rentalInclude", 0) > 0) included.add(bitLabels("rental_include", J.l(rent, "rentalInclude", 0)));
            if (!J.s(rent, "rentalIncludeEtc", "").isEmpty()) included.add(J.s(rent, "rentalIncludeEtc"));
            o.addProperty("rentIncluded", String.join("/", included));
            o.addProperty("allowCook", J.s(rent, "cook", ""));
            o.addProperty("allowPet", J.s(rent, "pet", ""));
            o.addProperty("sex", J.s(rent, "sex", ""));
            long identity = J.l(rent, "identity", 0);
            o.addProperty("identity", identity == 0 ? "不限" : bitLabels("identity", identity));
            o.addProperty("furniture", bitLabels("furniture", J.l(rent, "furniture", 0)));
            o.addProperty("equipment", bitLabels("equipment", J.l(rent, "equipment", 0)));
            String shortest = J.s(rent, "storeRentDay", "");
            String shortestLabel = editLabel("store_rent_day", shortest);
            o.addProperty("allowShortRent", !"Y".equals(J.s(rent, "shortRent", "N")) ? "不可以"
                    : shortestLabel.isEmpty() ? shortest + "個月" : shortestLabel);
            o.addProperty("immigrateDate", J.s(rent, "immigrateDate", "").isEmpty() ? "隨時" : J.s(rent, "immigrateDate"));
            o.addProperty("landlord", J.s(rent, "landlord", ""));
            o.addProperty("partition", editLabel("partition", J.i(rent, "partition", 0)));
            o.addProperty("partitionDesc", J.s(rent, "partitionDesc", ""));
        }
        return o;
    }

    // ---------------------------------------------------------------- conditions

    static final List<String> NOT_FILTERS = java.util.Arrays.asList("page", "offset", "limit", "sort", "sortList",
            "fromId", "fromType", "from_id", "from_type", "objind", "search", "web", "uniqueId", "prevUniqueId",
            "historyDisable", "type", "status", "statusSet");

    /** The condition map of a call: params.condition for an ItemSearchCondition, else the params. */
    static JsonObject condition(JsonObject params) {
        JsonObject cond = params.has("condition") && params.get("condition").isJsonObject()
                ? params.getAsJsonObject("condition") : params;
        return cond;
    }

    /**
     * The filter part of a condition: keys with values, without paging/sort/tracking keys, values sorted.
     * "0" is 不限 (no limit), the value a filter panel holds for a function left unpicked.
     */
    static TreeMap<String, List<String>> filters(JsonObject cond) {
        TreeMap<String, List<String>> out = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : cond.entrySet()) {
            if (NOT_FILTERS.contains(e.getKey())) continue;
            List<String> v = J.list(cond, e.getKey());
            v.removeIf(x -> x == null || x.trim().isEmpty() || x.trim().equals("0"));
            if (v.isEmpty()) continue;
            Collections.sort(v);
            out.put(e.getKey(), v);
        }
        return out;
    }

    static String conditionKey(String objind, JsonObject cond) {
        return J.md5(objind + ":" + J.a(new ArrayList<>(filters(cond).entrySet()).stream()
                .map(e -> e.getKey() + "=" + String.join("|", e.getValue())).collect(java.util.stream.Collectors.toList())));
    }

    /** Human text of a condition, e.g. "台北市 大安區 2000-3000萬 3房". */
    String conditionText(String objind, JsonObject cond) {
        List<String> parts = new ArrayList<>();
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(filters(cond).entrySet());
        List<String> first = java.util.Arrays.asList("city", "zipcode", "landmark", "keyword", "BODY_mt", "price", "size", "room");
        entries.sort(Comparator.comparingInt(e -> {
            int i = first.indexOf(e.getKey().replaceAll("_s$", ""));
            return i < 0 ? first.size() : i;
        }));
        for (Map.Entry<String, List<String>> e : entries) {
            for (String v : e.getValue()) {
                String k = e.getKey().replaceAll("_s$", "");
                if (k.equals("city")) parts.add(cityName(v));
                else if (k.equals("zipcode")) parts.add(areaName(v));
                else if (k.equals("price")) parts.add(rangeText(v, "S".equals(objind) ? "萬" : "元"));
                else if (k.equals("size") || k.equals("mainsize")) parts.add(rangeText(v, "坪"));
                else if (k.equals("age")) parts.add(rangeText(v, "年"));
                else if (k.equals("room")) parts.add(rangeText(v, "房"));
                else if (k.equals("usecode") || k.equals("typecode") || k.equals("feature")) parts.add(code(k, v));
                else if (k.equals("landmark")) parts.add(v.replaceAll("^[a-z]+:(\\d+:)?", "").replaceAll(":$", ""));
                else parts.add(v);
            }
        }
        return String.join(" ", parts);
    }

    static String rangeText(String v, String unit) {
        if (!v.contains(",")) return v + unit;
        String[] p = v.split(",", -1);
        if (p[0].isEmpty()) return p[1] + unit + "以下";
        if (p[1].isEmpty()) return p[0] + unit + "以上";
        return p[0] + "-" + p[1] + unit;
    }

    static boolean inRange(double x, String v) {
        if (!v.contains(",")) {
            try {
                return Math.abs(x - Double.parseDouble(v.trim())) < 1e-9;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        String[] p = v.split(",", -1);
        try {
            if (!p[0].trim().isEmpty() && x < Double.parseDouble(p[0].trim())) return false;
            if (p.length > 1 && !p[1].trim().isEmpty() && x > Double.parseDouble(p[1].trim())) return false;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    JsonObject landmark(long id) {
        for (JsonObject m : landmarks) if (m.get("id").getAsLong() == id) return m;
        return null;
    }

    static final double NEAR_M = 1000;

    /** Distance in metres from the listing to the place a landmark condition value names, or -1 when it names none. */
    double landmarkDistance(JsonObject l, String value) {
        String[] p = value.split(":", -1);
        if ((p[0].equals("mrt") || p[0].equals("school")) && p.length > 1) {
            JsonObject m = landmark(Long.parseLong(p[1].replaceAll("\\D", "0")));
            return m == null ? -1 : J.meters(J.d(l, "lat", 0), J.d(l, "lng", 0), J.d(m, "lat", 0), J.d(m, "lng", 0));
        }
        return -1;
    }

    boolean matchesLandmark(JsonObject l, String value) {
        String[] p = value.split(":", -1);
        switch (p[0]) {
            case "community": {
                JsonObject c = community(l);
                if (c == null || p.length < 3) return false;
                return (p[1].isEmpty() || p[1].equals(J.s(c, "city")) || p[1].equals(cityName(J.s(c, "city"))))
                        && J.s(c, "name").equals(p[2]);
            }
            case "mrt":
            case "school": {
                double d = landmarkDistance(l, value);
                return d >= 0 && d <= NEAR_M;
            }
            case "road":
                return p.length >= 3 && (p[1].isEmpty() || p[1].equals(J.s(l, "city"))) && J.s(l, "road").equals(p[2]);
            case "zipcode":
                return p.length >= 2 && p[1].equals(J.s(l, "zipcode"));
            default:
                return keyword(l, value);
        }
    }

    boolean keyword(JsonObject l, String kw) {
        kw = kw.trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) return true;
        JsonObject c = community(l);
        String text = (J.s(l, "hname") + " " + J.s(l, "address") + " " + J.s(l, "road") + " " + J.s(l, "remark") + " "
                + (c == null ? "" : J.s(c, "name")) + " " + cityName(J.s(l, "city")) + areaName(J.s(l, "zipcode")) + " "
                + l.get("hid").getAsLong()).toLowerCase(Locale.ROOT);
        // The feature tags a detail shows (近捷運, 有車位, …) are searched as keywords too.
        for (String f : J.list(l, "features")) text += " " + code("feature", f);
        for (String w : kw.split("\\s+")) if (!text.contains(w)) return false;
        return true;
    }

    /** Whether a listing meets every filter of a condition. */
    boolean matches(JsonObject l, JsonObject cond) {
        Map<String, List<String>> f = filters(cond);
        boolean hasGeoIds = f.containsKey("mrt_l") || f.containsKey("sch_l");
        for (Map.Entry<String, List<String>> e : f.entrySet()) {
            String key = e.getKey();
            List<String> vs = e.getValue();
            String k = key.endsWith("_s") ? key.substring(0, key.length() - 2) : key;
            boolean ok;
            switch (k) {
                case "city":
                    ok = vs.contains(J.s(l, "city")) || vs.contains(cityName(J.s(l, "city")));
                    break;
                case "zipcode":
                    ok = vs.contains(J.s(l, "zipcode"));
                    break;
                case "price": {
                    double x = isSale(l) ? J.l(l, "price", 0) / 10000.0 : J.l(l, "price", 0);
                    ok = vs.stream().anyMatch(v -> inRange(x, v));
                    break;
                }
                case "size":
                case "totalsize":
                    ok = vs.stream().anyMatch(v -> inRange(J.d(l, "totalsize", 0), v));
                    break;
                case "mainsize":
                case "age":
                case "floor":
                case "room": {
                    double x = J.d(l, k, 0);
                    ok = vs.stream().anyMatch(v -> inRange(x, v.endsWith("+") ? v.replace("+", ",") : v));
                    break;
                }
                case "usecode":
                case "typecode":
                    ok = vs.contains(J.s(l, k));
                    break;
                case "feature":
                case "other":
                    ok = J.list(l, "features").containsAll(vs);
                    break;
                case "keyword":
                case "BODY_mt":
                    ok = vs.stream().allMatch(v -> keyword(l, v));
                    break;
                case "landmark":
                    ok = vs.stream().anyMatch(v -> matchesLandmark(l, v));
                    break;
                case "mrt_l":
                case "sch_l":
                    ok = vs.stream().anyMatch(v -> matchesLandmark(l, (k.equals("mrt_l") ? "mrt:" : "school:") + v));
                    break;
                case "geo_ranges":
                    ok = hasGeoIds || vs.stream().anyMatch(v -> nearPoint(l, v));
                    break;
                case "lat_d":
                    ok = nearPoint(l, vs.get(0) + "," + J.s(cond, "lng_d", "0") + ",3000");
                    break;
                case "lng_d":
                    ok = true;
                    break;
                case "hid":
                case "ehid":
                    ok = vs.contains(String.valueOf(l.get("hid").getAsLong()));
                    break;
                default:
                    // a filter on a listing field of the same name
                    ok = !J.has(l, k) || vs.stream().anyMatch(v -> v.equals(J.s(l, k))
                            || (v.contains(",") && inRange(J.d(l, k, Double.NaN), v)));
            }
            if (!ok) return false;
        }
        return true;
    }

    /** "lat,lng[,radius m]" (radius 1000 by default). */
    static boolean nearPoint(JsonObject l, String v) {
        String[] p = v.split(",");
        try {
            double r = p.length > 2 ? Double.parseDouble(p[2]) : NEAR_M;
            return J.meters(J.d(l, "lat", 0), J.d(l, "lng", 0), Double.parseDouble(p[0]), Double.parseDouble(p[1])) <= r;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean inBounds(JsonObject l, JsonObject sw, JsonObject ne) {
        if (sw == null || ne == null || !J.has(sw, "lat") || !J.has(ne, "lat")) return true;
        double lat = J.d(l, "lat", 0), lng = J.d(l, "lng", 0);
        return lat >= J.d(sw, "lat", -90) && lat <= J.d(ne, "lat", 90) && lng >= J.d(sw, "lng", -180) && lng <= J.d(ne, "lng", 180);
    }

    /** Published listings of objind meeting the condition, in the order the condition's sort asks. */
    List<JsonObject> search(String objind, JsonObject cond) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : listings) {
            if (!isPublished(l) || (objind != null && !objind.equals(J.s(l, "objind")))) continue;
            if (matches(l, cond)) out.add(l);
        }
        out.sort(order(cond));
        return out;
    }

    /** The sort of a condition: "sort" holds a key and asc/desc (in any order, as the app's Set gives them). */
    Comparator<JsonObject> order(JsonObject cond) {
        String key = null;
        boolean asc = false;
        for (String v : J.list(cond, "sort")) {
            if (v.equalsIgnoreCase("asc")) asc = true;
            else if (v.equalsIgnoreCase("desc")) asc = false;
            else key = v;
        }
        Comparator<JsonObject> byScore = Comparator.comparingDouble((JsonObject l) -> -J.d(l, "score", 0))
                .thenComparingLong(l -> l.get("hid").getAsLong());
        if (J.has(cond, "lat_d") && key == null) {
            double lat = J.d(cond, "lat_d", 0), lng = J.d(cond, "lng_d", 0);
            return Comparator.comparingDouble(l -> J.meters(J.d(l, "lat", 0), J.d(l, "lng", 0), lat, lng));
        }
        if (key == null) return byScore;
        Comparator<JsonObject> c;
        switch (key) {
            case "listprice":
            case "price":
            case "rental":
                c = Comparator.comparingLong(l -> J.l(l, "price", 0));
                break;
            case "totalsize":
            case "size":
                c = Comparator.comparingDouble(l -> J.d(l, "totalsize", 0));
                break;
            case "sort_time":
            case "modtime":
            case "sorttime":
                c = Comparator.comparingLong(l -> J.l(l, "modified", 0));
                break;
            case "communityFavoriteItemNotify":
            case "date":
                c = Comparator.comparingLong(l -> J.l(l, "added", 0));
                break;
            case "youtube":
            case "video":
                c = Comparator.comparingInt(l -> J.s(l, "youtube", "").isEmpty() ? 0 : 1);
                break;
            case "unitprice":
                c = Comparator.comparingDouble(l -> J.l(l, "price", 0) / Math.max(0.01, J.d(l, "totalsize", 1)));
                break;
            default:
                c = Comparator.comparingDouble(l -> J.d(l, "score", 0));
        }
        return (asc ? c : c.reversed()).thenComparing(byScore);
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        if (size <= 0) size = 8;
        int from = Math.max(0, (page - 1) * size);
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---------------------------------------------------------------- stored records

    JsonObject addSubscription(long uid, String objind, JsonObject cond, long time) {
        JsonObject clean = new JsonObject();
        for (Map.Entry<String, List<String>> e : filters(cond).entrySet()) clean.add(e.getKey(), J.a(e.getValue()));
        JsonObject s = J.o("member", uid, "objind", objind, "condition", clean, "conditionKey", conditionKey(objind, clean),
                "created", time, "updated", time, "readTime", time);
        subscriptions.add(s);
        return s;
    }

    JsonObject addHistory(long uid, String objind, JsonObject data, long time) {
        JsonObject clean = new JsonObject();
        for (Map.Entry<String, List<String>> e : filters(data).entrySet()) clean.add(e.getKey(), J.a(e.getValue()));
        history.removeIf(h -> h.get("member").getAsLong() == uid && objind.equals(J.s(h, "objind"))
                && h.get("data").equals(clean));
        JsonObject h = J.o("id", newId(), "member", uid, "objind", objind, "data", clean, "time", time);
        history.add(h);
        return h;
    }

    JsonObject addMessage(JsonObject room, long from, String content, long time, boolean read) {
        long to = -1;
        for (JsonElement m : room.getAsJsonArray("members")) if (m.getAsLong() != from) to = m.getAsLong();
        JsonObject msg = J.o("msgId", newId(), "from", from, "to", to, "content", content, "time", time, "read", read);
        room.getAsJsonArray("messages").add(msg);
        return msg;
    }

    /** A chat message as interactive.msg.list and the MQTT payload carry it. */
    static JsonObject messageJson(JsonObject room, JsonObject m) {
        return J.o("msgId", m.get("msgId").getAsLong(), "content", J.s(m, "content"), "isRead", J.b(m, "read", false),
                "createTime", J.time(J.l(m, "time", 0)), "fromId", rmsgUser(m.get("from").getAsLong()),
                "toId", rmsgUser(m.get("to").getAsLong()), "chatroomId", String.valueOf(room.get("id").getAsLong()));
    }

    JsonObject room(long id) {
        for (JsonObject r : rooms) if (r.get("id").getAsLong() == id) return r;
        return null;
    }

    static boolean inRoom(JsonObject room, long uid) {
        for (JsonElement m : room.getAsJsonArray("members")) if (m.getAsLong() == uid) return true;
        return false;
    }
}
