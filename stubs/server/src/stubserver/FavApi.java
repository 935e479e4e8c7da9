package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend's favourites (stands in for the favourites service): the signed-in member's
 * favourite sale and rent listings, new-construction projects and communities, with tags; counts,
 * up/down lists (listings still on the market or not), details, deletes, toggles, community reminders.
 */
final class FavApi {
    static final String[] TYPES = {"sell", "rent", "nc", "community"};

    private final Store store;
    private final SearchApi search;

    FavApi(Store store) {
        this.store = store;
        this.search = new SearchApi(store);
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::count, "favorite.list.count");
        Call.put(r, this::all, "favorite.list.all");
        Call.put(r, this::tags, "favorite.list.all.tags");
        Call.put(r, this::delete, "favorite.list.delete");
        Call.put(r, this::remind, "favorite.list.detail.up.community.remind");
        Call.put(r, this::toggleItem, "item.favorite.toggle");
        Call.put(r, c -> community(c, false), "community.favorite.toggle");
        Call.put(r, c -> community(c, true), "community.favorite.add");
        Call.put(r, this::updateTags, "favorite.tags.update");
        for (String t : TYPES) {
            Call.put(r, c -> details(c, t), "favorite.list.detail.up." + t, "favorite.list.detail.down." + t);
        }
    }

    private List<JsonObject> favs(long uid, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : store.favorites) {
            if (f.get("member").getAsLong() == uid && type.equals(J.s(f, "type"))) out.add(f);
        }
        return out;
    }

    private boolean isUp(JsonObject f) {
        if (!"sell".equals(J.s(f, "type")) && !"rent".equals(J.s(f, "type"))) return true;
        JsonObject l = store.listing(J.l(f, "id", -1));
        return l != null && Store.isPublished(l);
    }

    private JsonElement count(Call c) {
        JsonArray out = new JsonArray();
        for (String t : TYPES) out.add(J.o("type", t, "total", favs(c.uid(), t).size()));
        return J.o("result", true, "count", out);
    }

    /** The favourites of a type, filtered by tags and sorted, split into hids up and down. */
    private JsonElement all(Call c) {
        String type = c.need("type");
        List<String> wanted = c.list("tags");
        List<JsonObject> fs = favs(c.uid(), type);
        Set<String> tags = new LinkedHashSet<>();
        for (JsonObject f : fs) tags.addAll(J.list(f, "tags"));
        fs.removeIf(f -> !wanted.isEmpty() && J.list(f, "tags").stream().noneMatch(wanted::contains));
        String sort = c.s("sort", "time").toLowerCase();
        Comparator<JsonObject> order = Comparator.comparingLong(f -> -J.l(f, "time", 0));
        if (sort.contains("price") || sort.contains("size")) {
            String field = sort.contains("price") ? "price" : "totalsize";
            Comparator<JsonObject> by = Comparator.comparingDouble(f -> {
                JsonObject l = store.listing(J.l(f, "id", -1));
                return l == null ? Double.MAX_VALUE : J.d(l, field, 0);
            });
            order = sort.contains("desc") ? by.reversed() : by;
        }
        fs.sort(order);
        List<String> up = new ArrayList<>(), down = new ArrayList<>();
        for (JsonObject f : fs) (isUp(f) ? up : down).add(J.s(f, "id"));
        return J.o("result", true, "tags", new ArrayList<>(tags), "upHidList", up, "downHidList", down,
                "total", fs.size(), "isTagFuncOn", true);
    }

    private JsonElement tags(Call c) {
        Set<String> tags = new LinkedHashSet<>();
        for (JsonObject f : favs(c.uid(), c.need("type"))) tags.addAll(J.list(f, "tags"));
        return J.o("result", true, "tags", new ArrayList<>(tags));
    }

    /** Details of the favourites hidList names (FavSellItem / FavRentItem / FavNcItem / FavCommunityItem). */
    private JsonElement details(Call c, String type) {
        long uid = c.uid();
        JsonArray data = new JsonArray();
        for (String id : c.list("hidList")) {
            JsonObject fav = null;
            for (JsonObject f : favs(uid, type)) if (id.equals(J.s(f, "id"))) fav = f;
            if (fav == null) continue;
            JsonObject o;
            if (type.equals("community")) {
                JsonObject cm = store.communities.get(J.l(fav, "id", -1));
                if (cm == null) continue;
                o = search.community(cm, c.member);
                o.addProperty("eid", id);
                o.addProperty("city", J.s(cm, "city"));
                o.addProperty("cityName", store.cityName(J.s(cm, "city")));
                o.addProperty("communityName", J.s(cm, "name"));
                o.addProperty("areaName", store.areaName(J.s(cm, "zipcode")));
                o.addProperty("age", J.i(cm, "age", 0) + "年");
                o.addProperty("households", String.valueOf(J.i(cm, "households", 0)));
                Set<String> types = new LinkedHashSet<>();
                for (JsonObject l : store.listings) {
                    if (J.l(l, "community", 0) == J.l(cm, "id", 0)) types.add(store.code("typecode", J.s(l, "typecode")));
                }
                o.addProperty("typecode", String.join("、", types));
            } else {
                JsonObject l = store.listing(J.l(fav, "id", -1));
                if (l == null) continue;
                o = store.item(l, c.member);
                long hid = l.get("hid").getAsLong();
                boolean asked = false;
                for (JsonObject q : store.inquiries) if (J.l(q, "hid", -1) == hid && J.l(q, "member", 0) == uid) asked = true;
                o.addProperty("advance", asked);
                JsonObject like = Store.isPublished(l) ? null : alike(l);
                if (like != null) o.add("recommendItem", store.item(like, c.member));
                if (type.equals("sell")) {
                    // The sale sheet's rows add the unit ("萬") to the price themselves.
                    o.addProperty("price", J.trimNum(J.l(l, "price", 0) / 10000.0));
                    if (like != null) o.getAsJsonObject("recommendItem").addProperty("price", J.trimNum(J.l(like, "price", 0) / 10000.0));
                }
            }
            o.add("tags", J.arr(fav, "tags"));
            o.addProperty("favTime", J.time(J.l(fav, "time", 0)));
            data.add(o);
        }
        return J.o("result", true, "data", data);
    }

    /** For a listing off the market: the published one of the same kind in its city nearest in price. */
    private JsonObject alike(JsonObject l) {
        JsonObject best = null;
        for (JsonObject x : store.listings) {
            if (x == l || !Store.isPublished(x) || !J.s(x, "objind").equals(J.s(l, "objind")) || !J.s(x, "city").equals(J.s(l, "city"))) continue;
            if (best == null || Math.abs(J.l(x, "price", 0) - J.l(l, "price", 0)) < Math.abs(J.l(best, "price", 0) - J.l(l, "price", 0))) best = x;
        }
        return best;
    }

    private JsonElement delete(Call c) {
        long uid = c.uid();
        String type = c.need("type");
        List<String> ids = c.list("deleteHidList");
        int before = store.favorites.size();
        store.favorites.removeIf(f -> f.get("member").getAsLong() == uid && type.equals(J.s(f, "type")) && ids.contains(J.s(f, "id")));
        return J.o("result", true, "deleted", before - store.favorites.size());
    }

    private JsonElement remind(Call c) {
        long uid = c.uid();
        String name = c.s("communityName", "");
        JsonObject cm = null;
        for (JsonObject x : store.communities.values()) if (J.s(x, "name").equals(name)) cm = x;
        if (cm == null) throw new Call.Failure(1, "查無此社區");
        long since = store.now();
        for (JsonObject f : favs(uid, "community")) if (J.l(f, "id", -1) == J.l(cm, "id", 0)) since = J.l(f, "time", since);
        int newItems = 0, prices = 0;
        for (JsonObject l : store.listings) {
            if (J.l(l, "community", 0) == J.l(cm, "id", 0) && Store.isPublished(l) && Store.isSale(l) && J.l(l, "added", 0) >= since) newItems++;
        }
        for (JsonElement e : J.arr(cm, "realprices")) {
            if (store.now0 - (long) (J.d(e.getAsJsonObject(), "daysAgo", 0) * Store.DAY) >= since) prices++;
        }
        return J.o("result", true, "newUpSellItemCount", newItems, "realpriceCount", prices);
    }

    private boolean toggle(long uid, String type, String id, boolean onlyAdd) {
        for (JsonObject f : favs(uid, type)) {
            if (id.equals(J.s(f, "id"))) {
                if (!onlyAdd) store.favorites.remove(f);
                return onlyAdd;
            }
        }
        store.favorites.add(J.o("member", uid, "type", type, "id", id, "tags", new JsonArray(), "time", store.now()));
        return true;
    }

    private JsonElement toggleItem(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null) throw new Call.Failure(1, "查無此物件");
        String hid = String.valueOf(l.get("hid").getAsLong());
        boolean fav = toggle(c.uid(), Store.favType(l), hid, false);
        return J.o("result", true, "isFav", fav, "hid", hid, "objind", J.s(l, "objind"));
    }

    private JsonElement community(Call c, boolean onlyAdd) {
        JsonObject cm = store.communities.get(c.l("communityId", -1));
        if (cm == null) throw new Call.Failure(1, "查無此社區");
        boolean fav = toggle(c.uid(), "community", String.valueOf(cm.get("id").getAsLong()), onlyAdd);
        return J.o("result", true, "isFav", fav, "communityName", J.s(cm, "name"));
    }

    private JsonElement updateTags(Call c) {
        String type = c.need("type"), id = c.s("hid", c.s("id", ""));
        for (JsonObject f : favs(c.uid(), type)) {
            if (id.equals(J.s(f, "id"))) {
                f.add("tags", J.a(new ArrayList<>(new LinkedHashSet<>(c.list("tags")))));
                return J.o("result", true, "tags", f.get("tags"));
            }
        }
        throw new Call.Failure(1, "此物件不在收藏中");
    }
}
