package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The backend's search subscriptions and notification switches (stands in for the subscription
 * and push-settings services): subscribe a search condition, its state, the list (read / unread
 * by the listings that meet it since last read), cancel, the listings pushed for it, and the
 * member's notification switches.
 */
final class SubscribeApi {
    static final int PAGE = 10;
    static final int BATCHES = 3;

    private final Store store;

    SubscribeApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::create, "subscribe.condition.create");
        Call.put(r, this::state, "subscribe.condition.state");
        Call.put(r, this::list, "subscribe.condition.list");
        Call.put(r, this::cancel, "subscribe.condition.cancel");
        Call.put(r, this::results, "subscribe.condition.result.list");
        Call.put(r, this::read, "subscribe.condition.read");
        Call.put(r, this::switches, "recom.notify.get.list");
        Call.put(r, this::setSwitch, "recom.notify.set.open");
    }

    /** The objind of a condition call: the ItemSearchCondition's type, or an objind key, else S. */
    private static String objind(Call c) {
        String t = c.s("type", J.s(Store.condition(c.params), "objind", "S"));
        return "R".equals(t) ? "R" : "S";
    }

    private List<JsonObject> mine(long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : store.subscriptions) if (s.get("member").getAsLong() == uid) out.add(s);
        out.sort(Comparator.comparingLong((JsonObject s) -> -J.l(s, "created", 0)));
        return out;
    }

    private boolean limited(long uid) {
        return mine(uid).size() >= J.i(store.root, "subscriptionLimit", 5);
    }

    private JsonObject find(long uid, String key) {
        for (JsonObject s : mine(uid)) if (key.equals(J.s(s, "conditionKey"))) return s;
        return null;
    }

    private JsonElement create(Call c) {
        long uid = c.uid();
        String objind = objind(c);
        JsonObject cond = SearchApi.conditionOf(c);
        if (Store.filters(cond).isEmpty()) return J.o("result", false, "message", "請先設定搜尋條件");
        if (find(uid, Store.conditionKey(objind, cond)) != null) return J.o("result", false, "message", "此條件已訂閱");
        if (limited(uid)) return J.o("result", false, "message", "訂閱條件已達上限");
        JsonObject s = store.addSubscription(uid, objind, cond, store.now());
        return J.o("result", true, "message", "訂閱成功", "conditionKey", J.s(s, "conditionKey"));
    }

    private JsonElement state(Call c) {
        long uid = c.uid();
        JsonObject cond = SearchApi.conditionOf(c);
        boolean subscribed = find(uid, Store.conditionKey(objind(c), cond)) != null;
        boolean limit = limited(uid);
        return J.o("result", true, "data", J.o("can_subscribe", !subscribed && !Store.filters(cond).isEmpty(),
                "is_limit", limit, "is_subscribed", subscribed));
    }

    /** Listings that meet a subscription, newest first. */
    private List<JsonObject> hits(JsonObject s) {
        List<JsonObject> xs = store.search(J.s(s, "objind"), s.getAsJsonObject("condition"));
        xs.sort(Comparator.comparingLong((JsonObject l) -> -J.l(l, "added", 0)));
        return xs;
    }

    private JsonElement list(Call c) {
        long uid = c.uid();
        List<JsonObject> all = mine(uid);
        String last = c.s("lastConditionKey", "");
        int from = 0;
        if (!last.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) if (last.equals(J.s(all.get(i), "conditionKey"))) from = i + 1;
        }
        JsonArray out = new JsonArray();
        for (JsonObject s : all.subList(from, Math.min(all.size(), from + PAGE))) {
            JsonObject cond = s.getAsJsonObject("condition");
            long updated = J.l(s, "created", 0);
            for (JsonObject l : hits(s)) updated = Math.max(updated, J.l(l, "added", 0));
            JsonObject rest = cond.deepCopy();
            rest.remove("city");
            rest.remove("zipcode");
            List<String> zips = new ArrayList<>();
            for (String z : J.list(cond, "zipcode")) zips.add(store.areaName(z));
            out.add(J.o("city", store.cityName(J.s(cond, "city", "")), "zipcode", String.join("、", zips),
                    "condition", store.conditionText(J.s(s, "objind"), rest), "conditionKey", J.s(s, "conditionKey"),
                    "createTime", J.time(J.l(s, "created", 0)), "updateTime", J.time(updated),
                    "isRead", updated <= J.l(s, "readTime", 0)));
        }
        return J.o("result", true, "message", "", "is_limit", limited(uid), "subscriptionList", out);
    }

    private JsonElement cancel(Call c) {
        long uid = c.uid();
        JsonObject s = find(uid, c.need("conditionKey"));
        if (s == null) return J.o("result", false, "message", "查無此訂閱條件");
        store.subscriptions.remove(s);
        return J.o("result", true, "message", "已取消訂閱");
    }

    private JsonElement read(Call c) {
        JsonObject s = find(c.uid(), c.need("conditionKey"));
        if (s == null) return J.o("result", false, "message", "查無此訂閱條件");
        s.addProperty("readTime", store.now());
        return J.o("result", true);
    }

    /** The listings a subscription brought, in batches by the day they came (cursor = batch index). */
    private JsonElement results(Call c) {
        JsonObject s = find(c.uid(), c.need("conditionKey"));
        if (s == null) throw new Call.Failure(1, "查無此訂閱條件");
        Map<String, List<JsonObject>> byDay = new TreeMap<>(Comparator.reverseOrder());
        for (JsonObject l : hits(s)) byDay.computeIfAbsent(J.time(J.l(l, "added", 0), "yyyy-MM-dd"), k -> new ArrayList<>()).add(l);
        List<String> days = new ArrayList<>(byDay.keySet());
        int from = (int) J.l(J.o("c", c.s("nextCursor", "")), "c", 0);
        JsonArray batches = new JsonArray();
        for (String day : days.subList(Math.min(from, days.size()), Math.min(days.size(), from + BATCHES))) {
            JsonArray entries = new JsonArray();
            for (JsonObject l : byDay.get(day)) {
                boolean dropped = J.l(l, "previousPrice", 0) > J.l(l, "price", 0);
                entries.add(J.o("notifyType", dropped ? "price" : "new", "item", store.item(l, c.member)));
            }
            batches.add(J.o("pushedAt", day, "itemList", entries));
        }
        boolean more = from + BATCHES < days.size();
        JsonObject cond = s.getAsJsonObject("condition");
        return J.o("result", true, "message", "", "condition", cond.toString(), "conditionKey", J.s(s, "conditionKey"),
                "conditionText", store.conditionText(J.s(s, "objind"), cond), "hasMore", more,
                "nextCursor", more ? String.valueOf(from + BATCHES) : "", "batchList", batches);
    }

    static final String[][] SWITCHES = {{"item_recommend", "item"}, {"item_new", "newItem"}, {"item_price", "itemPrice"},
            {"advance", "advance"}, {"search_subscribe", "searchSubscribe"}};

    private JsonObject settings(long uid) {
        return store.notifySettings.computeIfAbsent(uid, k -> J.o("item", true, "newItem", true, "itemPrice", true,
                "advance", true, "searchSubscribe", true));
    }

    private JsonElement switches(Call c) {
        return settings(c.uid()).deepCopy();
    }

    private JsonElement setSwitch(Call c) {
        String func = c.need("func");
        for (String[] s : SWITCHES) {
            if (s[0].equals(func)) {
                settings(c.uid()).addProperty(s[1], c.b("isOpen", false));
                return J.o("result", true);
            }
        }
        return J.o("result", false, "message", "未知的通知項目 " + func);
    }
}
