package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The backend's listing search (stands in for the item search service): searches by condition,
 * counts, map search, landmark search, near-me, group lists, item details, search history and
 * recommendations, all computed from the listings in the store.
 */
final class SearchApi {
    private final Store store;

    SearchApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, c -> search(c, "S"), "sellItem.search.recom", "sellItem.search.sort", "sellItem.search.web.params");
        Call.put(r, c -> search(c, "R"), "rentItem.search.new", "rentItem.search.sort", "rentItem.search.web.params");
        Call.put(r, this::count, "sellItem.search.count");
        Call.put(r, c -> near(c, "S"), "sellItem.search.near");
        Call.put(r, c -> near(c, "R"), "rentItem.search.near");
        Call.put(r, this::landmarks, "sellItem.search.landmark");
        Call.put(r, c -> map(c, "S"), "sellItem.mapSearch", "sellItem.search.map.new");
        Call.put(r, c -> map(c, "R"), "rentItem.search.map.new");
        Call.put(r, c -> group(c, "S"), "sellItem.search.map.groupList");
        Call.put(r, c -> group(c, "R"), "rentItem.search.map.groupList");
        Call.put(r, c -> group(c, null), "itemCache.listItemsForMap");
        Call.put(r, c -> detail(c, true), "itemCache.listDetail", "itemCache.listDetail2", "itemCache.listDetail3");
        Call.put(r, c -> detail(c, false), "itemContact.getItemContactInfo", "itemContact.getItemContactInfo2");
        Call.put(r, this::history, "item.search.his");
        Call.put(r, this::historyNew, "item.search.his.new");
        Call.put(r, c -> recommendations(c, "item"), "recom.item.list");
        Call.put(r, c -> recommendations(c, "new"), "recom.new.item.list");
        Call.put(r, c -> recommendations(c, "price"), "recom.item.price.list");
        Call.put(r, this::similar, "item.advance.recomItems", "item.phoneCall.recomItems");
    }

    // ---------------------------------------------------------------- searches

    /** The condition map of the call, with a deep link's "web" value turned into conditions. */
    static JsonObject conditionOf(Call c) {
        JsonObject cond = Store.condition(c.params).deepCopy();
        for (String web : J.list(cond, "web")) {
            String text;
            try {
                text = new String(Base64.getDecoder().decode(web.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Call.Failure(1, "web 參數無法解讀");
            }
            String query = text.contains("?") ? text.substring(text.indexOf('?') + 1) : text;
            for (Map.Entry<String, String> e : StubServer.query(query).entrySet()) {
                if (e.getValue().isEmpty()) continue;
                JsonArray vs = new JsonArray();
                for (String v : e.getKey().equals("keyword") || e.getKey().equals("landmark")
                        ? new String[]{e.getValue()} : e.getValue().split(",")) vs.add(v);
                if (e.getKey().equals("price") || e.getKey().equals("size")) {
                    vs = new JsonArray();
                    vs.add(e.getValue());
                }
                cond.add(e.getKey(), vs);
            }
            if ("community".equals(J.s(cond, "search")) && J.has(cond, "landmark") && J.has(cond, "city")
                    && !J.s(cond, "landmark").startsWith("community:")) {
                cond.add("landmark", J.a(java.util.Collections.singletonList(
                        "community:" + J.s(cond, "city") + ":" + J.s(cond, "landmark") + ":")));
            }
        }
        return cond;
    }

    private JsonElement search(Call c, String objind) {
        JsonObject cond = conditionOf(c);
        List<JsonObject> all = store.search(objind, cond);
        int page = Math.max(1, J.i(cond, "page", 1));
        if (c.member != null && page == 1 && !"1".equals(J.s(c.params, "historyDisable", "0")) && !Store.filters(cond).isEmpty()) {
            store.addHistory(c.uid(), objind, cond, store.now());
        }
        return result(objind, cond, c.member, all, page, J.i(cond, "offset", 8));
    }

    /** The app's ItemSearchResult for one page of matches. */
    JsonObject result(String objind, JsonObject cond, JsonObject viewer, List<JsonObject> all, int page, int size) {
        JsonArray items = new JsonArray();
        for (JsonObject l : Store.page(all, page, size)) items.add(itemWithDistance(l, cond, viewer));
        int fresh = 0;
        for (JsonObject l : all) if (store.now() - J.l(l, "added", 0) < 7 * Store.DAY) fresh++;
        boolean hasFilters = !Store.filters(cond).isEmpty();
        boolean subscribed = false;
        int subs = 0;
        if (viewer != null) {
            String key = Store.conditionKey(objind, cond);
            for (JsonObject s : store.subscriptions) {
                if (s.get("member").getAsLong() != viewer.get("id").getAsLong()) continue;
                subs++;
                if (key.equals(J.s(s, "conditionKey"))) subscribed = true;
            }
        }
        boolean limit = subs >= J.i(store.root, "subscriptionLimit", 5);
        List<String> texts = new ArrayList<>();
        for (String t : store.conditionText(objind, cond).split(" ")) if (!t.isEmpty()) texts.add(t);
        JsonObject r = J.o("total", all.size(), "numFound", all.size(), "items", items, "notifyItemTotal", fresh,
                "tag", J.s(cond, "keyword", J.s(cond, "BODY_mt", "")),
                "is_limit", limit, "can_subscribe", viewer != null && hasFilters && !subscribed,
                "is_subscribed", subscribed, "communityList", communities(cond, viewer),
                "gaDataLayer", J.o("objind", objind, "total", all.size()), "mainTitle", String.join(" ", texts),
                "typecode", String.join(",", J.list(cond, "typecode")), "date", J.time(store.now(), "yyyy/MM/dd"),
                "condition", texts);
        return r;
    }

    private JsonObject itemWithDistance(JsonObject l, JsonObject cond, JsonObject viewer) {
        JsonObject item = store.item(l, viewer);
        double best = -1;
        List<String> marks = new ArrayList<>(J.list(cond, "landmark"));
        for (String id : J.list(cond, "mrt_l")) marks.add("mrt:" + id);
        for (String id : J.list(cond, "sch_l")) marks.add("school:" + id);
        for (String v : marks) {
            double d = store.landmarkDistance(l, v);
            if (d >= 0 && (best < 0 || d < best)) best = d;
        }
        if (J.has(cond, "lat_d")) {
            best = J.meters(J.d(l, "lat", 0), J.d(l, "lng", 0), J.d(cond, "lat_d", 0), J.d(cond, "lng_d", 0));
        }
        if (best >= 0) {
            item.addProperty("landmarkDistance", Math.round(best) + "公尺");
            item.addProperty("distance", String.valueOf(Math.round(best)));
        }
        // the list's tags mark what the condition asked for: a price, a size, a distance
        Map<String, List<String>> f = Store.filters(cond);
        item.addProperty("priceTag", f.containsKey("price") || f.containsKey("price_s"));
        item.addProperty("sizeTag", f.containsKey("size") || f.containsKey("size_s") || f.containsKey("mainsize"));
        item.addProperty("distanceTag", best >= 0);
        item.addProperty("fclandTag", false);
        if (f.containsKey("mainsize") || f.containsKey("mainsize_s")) item.addProperty("sizeType", "主建");
        return item;
    }

    /** Communities the condition names (a community landmark, or a keyword in a community's name). */
    private JsonArray communities(JsonObject cond, JsonObject viewer) {
        JsonArray out = new JsonArray();
        List<String> kws = new ArrayList<>(J.list(cond, "keyword"));
        kws.addAll(J.list(cond, "BODY_mt"));
        for (JsonObject cm : store.communities.values()) {
            boolean named = false;
            for (String v : J.list(cond, "landmark")) {
                String[] p = v.split(":", -1);
                if (p[0].equals("community") && p.length > 2 && p[2].equals(J.s(cm, "name"))) named = true;
            }
            for (String k : kws) if (!k.trim().isEmpty() && J.s(cm, "name").contains(k.trim())) named = true;
            if (named) out.add(community(cm, viewer));
        }
        return out;
    }

    JsonObject community(JsonObject cm, JsonObject viewer) {
        long id = cm.get("id").getAsLong();
        int onSale = 0;
        List<String> rooms = new ArrayList<>();
        Map<Long, JsonObject> experts = new LinkedHashMap<>();
        for (JsonObject l : store.listings) {
            if (J.l(l, "community", 0) != id || !Store.isPublished(l)) continue;
            if (Store.isSale(l)) onSale++;
            String rm = J.i(l, "room", 0) + "房";
            if (!rooms.contains(rm)) rooms.add(rm);
            JsonObject o = store.owner(l);
            if (!"屋主".equals(J.s(o, "ident"))) {
                experts.put(J.l(o, "userId", 0), J.o("nick", J.s(o, "name"), "company", J.s(o, "companyName"),
                        "branch", J.s(o, "branchName"), "phone", J.s(o, "tel2"), "image", J.s(o, "image"), "id", J.l(o, "userId", 0)));
            }
        }
        JsonObject near = store.nearest(J.d(cm, "lat", 0), J.d(cm, "lng", 0), "mrt");
        return J.o("id", id, "community", J.s(cm, "name"), "detailUrl", store.base + "/web/community/" + id,
                "road", J.s(cm, "road"), "realpriceTitle", "近一年實價登錄", "realpriceUnit", "萬/坪",
                "realpriceUrl", store.base + "/web/realprice/community/" + id, "area_name", store.areaName(J.s(cm, "zipcode")),
                "zipcode", J.s(cm, "zipcode"), "price_info", unitPriceText(cm), "location_desc", J.s(cm, "address"),
                "near_poi", near == null ? "" : J.s(near, "name"), "on_hid", String.valueOf(onSale),
                "ageDesc", J.i(cm, "age", 0) + "年", "floor_desc", J.i(cm, "floors", 0) + "層", "rooms", String.join("、", rooms),
                "isNc", 0, "isFavorite", store.isFavorite(viewer, "community", String.valueOf(id)), "rankType", "", "rank", 0,
                "rankUrlParams", new JsonObject(), "image", store.base + "/img/community-" + id + ".png",
                "images", java.util.Collections.singletonList(store.base + "/img/community-" + id + ".png"),
                "listExpert", new ArrayList<>(experts.values()));
    }

    private static String unitPriceText(JsonObject cm) {
        double sum = 0;
        int n = 0;
        for (JsonElement e : J.arr(cm, "realprices")) {
            JsonObject p = e.getAsJsonObject();
            sum += J.d(p, "price", 0) / 10000.0 / Math.max(0.01, J.d(p, "size", 1));
            n++;
        }
        return n == 0 ? "" : J.trimNum(Math.round(sum / n * 10) / 10.0) + "萬/坪";
    }


    private JsonElement count(Call c) {
        JsonObject cond = conditionOf(c);
        List<JsonObject> all = store.search("S", cond);
        List<JsonObject> inBox = new ArrayList<>();
        for (JsonObject l : all) {
            if (Store.inBounds(l, J.obj(c.params, "sw"), J.obj(c.params, "ne"))) inBox.add(l);
        }
        Map<String, Integer> byZip = new TreeMap<>();
        for (JsonObject l : inBox) byZip.merge(J.s(l, "zipcode"), 1, Integer::sum);
        JsonArray totals = new JsonArray();
        for (Map.Entry<String, Integer> e : byZip.entrySet()) {
            totals.add(J.o("zipcode", e.getKey(), "name", store.areaName(e.getKey()), "total", e.getValue()));
        }
        return J.o("total", inBox.size(), "totals", totals);
    }

    private JsonElement near(Call c, String objind) {
        JsonObject cond = conditionOf(c);
        Double lat = c.lat, lng = c.lng;
        if (lat == null && J.has(cond, "lat_d")) {
            lat = J.d(cond, "lat_d", 0);
            lng = J.d(cond, "lng_d", 0);
        }
        if (lat == null || lng == null) throw new Call.Failure(1, "無法取得目前位置");
        cond.add("lat_d", J.a(java.util.Collections.singletonList(String.valueOf(lat))));
        cond.add("lng_d", J.a(java.util.Collections.singletonList(String.valueOf(lng))));
        return result(objind, cond, c.member, store.search(objind, cond), Math.max(1, J.i(cond, "page", 1)), J.i(cond, "offset", 8));
    }

    private JsonElement landmarks(Call c) {
        String kw = c.s("landmark", "").trim();
        String city = c.s("city", "");
        if (city.equals("0")) city = "";  // the sale form's "no city"
        Set<String> zips = new LinkedHashSet<>(c.list("zipcode"));
        JsonArray out = new JsonArray();
        if (!kw.isEmpty()) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject cm : store.communities.values()) {
                if (J.s(cm, "name").contains(kw)) {
                    found.add(landmark(J.s(cm, "name"), "community:" + J.s(cm, "city") + ":" + J.s(cm, "name") + ":", "community",
                            "社區", J.s(cm, "zipcode"), J.s(cm, "city")));
                }
            }
            for (JsonObject m : store.landmarks) {
                if (J.s(m, "name").contains(kw)) {
                    found.add(landmark(J.s(m, "name"), J.s(m, "type") + ":" + m.get("id").getAsLong(), J.s(m, "type"),
                            J.s(m, "typeName"), J.s(m, "zipcode"), J.s(m, "city")));
                }
            }
            Set<String> roads = new LinkedHashSet<>();
            for (JsonObject l : store.listings) {
                String key = J.s(l, "city") + ":" + J.s(l, "road");
                if (J.s(l, "road").contains(kw) && roads.add(key)) {
                    found.add(landmark(J.s(l, "road"), "road:" + key, "road", "路段", J.s(l, "zipcode"), J.s(l, "city")));
                }
            }
            for (JsonObject a : store.areas.values()) {
                if (J.s(a, "name").contains(kw)) {
                    found.add(landmark(J.s(a, "name"), "zipcode:" + J.s(a, "zipcode"), "zipcode", "行政區", J.s(a, "zipcode"), J.s(a, "city")));
                }
            }
            for (JsonObject f : found) {
                if (!city.isEmpty() && !city.equals(J.s(f, "cityId")) && !city.equals(J.s(f, "cityName"))) continue;
                if (!zips.isEmpty() && !zips.contains(J.s(f, "zipcode"))) continue;
                out.add(f);
            }
        }
        return J.o("found", out.size(), "landmarks", out);
    }

    private JsonObject landmark(String name, String value, String type, String typeName, String zip, String city) {
        int n = 0;
        for (JsonObject l : store.listings) {
            if (Store.isPublished(l) && Store.isSale(l) && store.matchesLandmark(l, value)) n++;
        }
        return J.o("name", name, "searchValue", value, "type", type, "typeName", typeName, "itemsCount", n,
                "zipcode", zip, "cityId", city, "cityName", store.cityName(city), "areaName", store.areaName(zip));
    }

    /** Map search: markers in the camera's box plus the matching items, the map centre and zoom. */
    private JsonElement map(Call c, String objind) {
        JsonObject cond = conditionOf(c);
        JsonObject sw = J.obj(c.params, "sw"), ne = J.obj(c.params, "ne");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject l : store.search(objind, cond)) if (Store.inBounds(l, sw, ne)) all.add(l);
        JsonArray markers = new JsonArray();
        for (JsonObject l : all) {
            markers.add(J.o("hid", String.valueOf(l.get("hid").getAsLong()), "lat", J.d(l, "lat", 0), "lng", J.d(l, "lng", 0),
                    "price", Store.priceText(l), "objind", J.s(l, "objind")));
        }
        JsonObject area = null;
        JsonObject cityRec = null;
        List<String> zips = J.list(cond, "zipcode");
        if (zips.size() == 1) area = store.areas.get(zips.get(0));
        List<String> cities = J.list(cond, "city");
        if (area == null && cities.size() == 1) cityRec = store.cities.get(cities.get(0));
        double lat, lng;
        JsonObject centre = J.obj(c.params, "center");
        if (area != null) {
            lat = J.d(area, "lat", 0);
            lng = J.d(area, "lng", 0);
        } else if (cityRec != null) {
            lat = J.d(cityRec, "lat", 0);
            lng = J.d(cityRec, "lng", 0);
        } else if (J.has(centre, "lat")) {
            lat = J.d(centre, "lat", 0);
            lng = J.d(centre, "lng", 0);
        } else if (J.has(sw, "lat") && J.has(ne, "lat")) {
            lat = (J.d(sw, "lat", 0) + J.d(ne, "lat", 0)) / 2;
            lng = (J.d(sw, "lng", 0) + J.d(ne, "lng", 0)) / 2;
        } else {
            JsonObject first = store.cities.values().iterator().next();
            lat = J.d(first, "lat", 0);
            lng = J.d(first, "lng", 0);
        }
        if (area == null) {
            double best = Double.MAX_VALUE;
            for (JsonObject a : store.areas.values()) {
                if (cityRec != null && !J.s(cityRec, "id").equals(J.s(a, "city"))) continue;
                double d = J.meters(lat, lng, J.d(a, "lat", 0), J.d(a, "lng", 0));
                if (d < best) {
                    best = d;
                    area = a;
                }
            }
        }
        String cityId = J.s(area, "city");
        int zoom = J.i(c.params, "zoom", 0);
        if (zoom <= 0) zoom = zips.isEmpty() ? 12 : 14;
        JsonObject result = result(objind, cond, c.member, all, 1, Math.max(1, all.size()));
        result.add("center", J.o("lat", lat, "lng", lng, "city", Integer.valueOf(cityId), "zipcode", Integer.valueOf(J.s(area, "zipcode")),
                "cityTitle", store.cityName(cityId), "zipcodeTitle", J.s(area, "name")));
        result.add("markerList", markers);
        result.addProperty("zoom", zoom);
        return result;
    }

    /** Items by hid (a map cluster's group), in the condition's sort. */
    private JsonElement group(Call c, String objind) {
        JsonObject cond = conditionOf(c);
        Set<String> hids = new LinkedHashSet<>(J.list(cond, "hid"));
        hids.addAll(J.list(c.params, "hidList"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject l : store.listings) {
            if (!Store.isPublished(l) || (objind != null && !objind.equals(J.s(l, "objind")))) continue;
            if (hids.contains(String.valueOf(l.get("hid").getAsLong()))) all.add(l);
        }
        all.sort(store.order(cond));
        int size = J.i(cond, "offset", Math.max(1, all.size()));
        return result(objind == null ? "S" : objind, new JsonObject(), c.member, all, Math.max(1, J.i(cond, "page", 1)), size);
    }

    // ---------------------------------------------------------------- details

    /**
     * A listing's detail page: item, contact, surroundings, community, real prices, near and other
     * lists (a view is counted for the itemCache.* calls, not for the contact calls).
     */
    JsonObject detail(Call c, boolean countView) {
        JsonObject l = store.listing(c.params);
        if (l == null) throw new Call.Failure(1, "查無此物件");
        boolean own = c.member != null && c.member.get("id").getAsLong() == l.get("owner").getAsLong();
        if (!Store.isPublished(l) && !own) throw new Call.Failure(1, "查無此物件");
        if (!own && countView) l.addProperty("views", J.l(l, "views", 0) + 1);
        JsonObject item = store.item(l, c.member);
        if (c.s("fromId") != null) item.addProperty("fromId", c.s("fromId"));
        if (c.s("fromType") != null) item.addProperty("fromType", c.s("fromType"));
        double lat = J.d(l, "lat", 0), lng = J.d(l, "lng", 0);
        JsonObject d = J.o("result", true, "item", item, "contact", store.contact(l));
        d.add("environmentInfo", environment(l));
        JsonObject cm = store.community(l);
        if (cm != null) {
            JsonObject near = store.nearest(J.d(cm, "lat", 0), J.d(cm, "lng", 0), "mrt");
            long minPrice = Long.MAX_VALUE;
            Map<Integer, List<JsonObject>> byRoom = new TreeMap<>();
            for (JsonObject x : store.listings) {
                if (J.l(x, "community", 0) != J.l(cm, "id", 0) || !Store.isPublished(x) || !Store.isSale(x)) continue;
                minPrice = Math.min(minPrice, J.l(x, "price", 0));
                byRoom.computeIfAbsent(J.i(x, "room", 0), k -> new ArrayList<>()).add(x);
            }
            // The community search (what fromConditionMap reads); each room card adds its room to it.
            JsonObject communitySearch = J.o("search", J.a(java.util.Collections.singletonList("community")),
                    "landmarkName", J.a(java.util.Collections.singletonList(J.s(cm, "name"))),
                    "city", J.a(java.util.Collections.singletonList(J.s(cm, "city"))),
                    "landmark", J.a(java.util.Collections.singletonList(communityValue(cm))),
                    "zipcode", J.a(java.util.Collections.singletonList(J.s(cm, "zipcode"))));
            JsonArray roomList = new JsonArray();
            int total = 0;
            for (Map.Entry<Integer, List<JsonObject>> e : byRoom.entrySet()) {
                List<JsonObject> xs = e.getValue();
                total += xs.size();
                JsonObject roomSearch = communitySearch.deepCopy();
                roomSearch.add("room", J.a(java.util.Collections.singletonList(String.valueOf(e.getKey()))));
                roomList.add(J.o("room", e.getKey(), "count", xs.size(),
                        "minPrice", J.trimNum(xs.stream().mapToLong(x -> J.l(x, "price", 0)).min().getAsLong() / 10000.0),
                        "maxPrice", J.trimNum(xs.stream().mapToLong(x -> J.l(x, "price", 0)).max().getAsLong() / 10000.0),
                        "minSize", J.trimNum(xs.stream().mapToDouble(x -> J.d(x, "totalsize", 0)).min().getAsDouble()),
                        "maxSize", J.trimNum(xs.stream().mapToDouble(x -> J.d(x, "totalsize", 0)).max().getAsDouble()),
                        "condition", roomSearch));
            }
            int views = 0, priceDown = 0;
            for (JsonObject x : store.listings) {
                if (J.l(x, "community", 0) != J.l(cm, "id", 0)) continue;
                views += J.i(x, "views", 0);
                if (Store.isPublished(x) && J.l(x, "previousPrice", 0) > J.l(x, "price", 0)) priceDown++;
            }
            d.add("communityInfo", J.o(
                    "community", J.o("name", J.s(cm, "name"), "title", J.s(cm, "name"), "address", J.s(cm, "address"),
                            "age", J.d(cm, "age", 0), "households", String.valueOf(J.i(cm, "households", 0)),
                            "image", store.base + "/img/community-" + J.l(cm, "id", 0) + ".png",
                            "communityDetailUrl", store.base + "/web/community/" + J.l(cm, "id", 0),
                            "nearPoiName", near == null ? "" : J.s(near, "name"), "nearPoiDistance", near == null ? 0 : J.i(near, "distance", 0),
                            "shareRatio", 30, "totalPriceMin", minPrice == Long.MAX_VALUE ? "" : J.trimNum(minPrice / 10000.0),
                            "isExpert", false, "isPlanImage", false),
                    "realprice", realPrice(l, java.util.Collections.singletonList(cm), J.s(cm, "road"),
                            store.base + "/web/realprice/community/" + J.l(cm, "id", 0)),
                    "samples", J.o("total", total, "roomList", roomList,
                            "totalCondition", communitySearch,
                            "market", J.o("priceDown", priceDown, "browse", views, "rank", 0, "rankType", ""))));
        }
        List<JsonObject> nearComms = new ArrayList<>();
        for (JsonObject x : store.communities.values()) if (J.s(x, "zipcode").equals(J.s(l, "zipcode"))) nearComms.add(x);
        d.add("nearRealPrice", realPrice(l, nearComms, J.s(l, "road"), store.base + "/web/realprice/zipcode/" + J.s(l, "zipcode")));
        JsonArray nearListArr = new JsonArray(), otherArr = new JsonArray();
        for (JsonObject x : store.listings) {
            if (x == l || !Store.isPublished(x) || !J.s(x, "objind").equals(J.s(l, "objind"))) continue;
            double dist = J.meters(lat, lng, J.d(x, "lat", 0), J.d(x, "lng", 0));
            JsonObject e = store.item(x, c.member);
            e.addProperty("hage", J.i(x, "age", 0) + "年");
            e.addProperty("unitprice", J.s(e, "unitPrice", ""));
            e.addProperty("parkings", J.i(x, "parkingsKind", 0) == 0 ? "無" : "有");
            e.addProperty("floor", J.s(e, "floor"));
            if (dist <= 3000) nearListArr.add(e);
            else if (J.s(x, "city").equals(J.s(l, "city"))) otherArr.add(e);
        }
        d.add("nearList", J.o("title", "附近物件", "list", nearListArr));
        d.add("otherRecommendList", J.o("title", "同區也在看", "list", otherArr));
        JsonObject sort = J.o("fiveTop", new JsonArray(), "solo", new JsonArray(), "itemAmount", new JsonArray(), "item", new JsonArray());
        JsonObject owner = store.members.get(l.get("owner").getAsLong());
        if (owner != null) {
            for (JsonElement g : J.arr(owner, "prioritySort")) {
                JsonObject grp = g.getAsJsonObject();
                for (JsonElement u : J.arr(grp, "used")) {
                    if (u.getAsLong() == l.get("hid").getAsLong()) {
                        sort.getAsJsonArray("solo").add(J.o("id", J.s(grp, "adNo"), "setTimeFmt", J.time(J.l(l, "modified", 0), "yyyy/MM/dd HH:mm")));
                    }
                }
            }
        }
        d.add("sortTime", sort);
        return d;
    }

    private static String communityValue(JsonObject cm) {
        return "community:" + J.s(cm, "city") + ":" + J.s(cm, "name") + ":";
    }

    /**
     * The app's ItemDetailRealPrice: the deals recorded in the communities, newest first, each with its
     * columns layout, floor, size (坪), unit price (萬/坪) and total (萬).
     */
    private JsonObject realPrice(JsonObject l, List<JsonObject> comms, String road, String url) {
        List<JsonObject> deals = new ArrayList<>();
        for (JsonObject cm : comms) for (JsonElement e : J.arr(cm, "realprices")) deals.add(e.getAsJsonObject());
        deals.sort(Comparator.comparingDouble(p -> J.d(p, "daysAgo", 0)));
        JsonArray samples = new JsonArray();
        boolean garage = false;
        for (JsonObject p : deals) {
            double price = J.d(p, "price", 0), size = J.d(p, "size", 0);
            boolean g = J.b(p, "garage", false);
            garage |= g;
            JsonArray datas = new JsonArray();
            datas.add(J.o("data", J.s(p, "layout", ""), "includeGarage", null));
            datas.add(J.o("data", J.s(p, "floor", ""), "includeGarage", null));
            datas.add(J.o("data", J.trimNum(size), "includeGarage", g));
            datas.add(J.o("data", J.trimNum(Math.round(price / 1000.0 / Math.max(0.01, size)) / 10.0), "includeGarage", g));
            datas.add(J.o("data", J.trimNum(price / 10000.0), "includeGarage", g));
            samples.add(J.o("closeDate", J.time(store.now0 - (long) (J.d(p, "daysAgo", 0) * Store.DAY), "yyyy/MM/dd"),
                    "addr", J.s(p, "addr", ""), "datas", datas));
        }
        return J.o("samples", samples, "total", deals.size(), "road", road, "typecode", J.s(l, "typecode"), "url", url,
                "showRealpriceNearby", !deals.isEmpty(), "parkingType", garage);
    }

    /** The app's EnvironmentInfo: MRT stations (transport) and schools within 1.5 km, nearest first, and a summary. */
    private JsonObject environment(JsonObject l) {
        double lat = J.d(l, "lat", 0), lng = J.d(l, "lng", 0);
        JsonObject o = J.o("itemLat", String.valueOf(lat), "itemLng", String.valueOf(lng), "itemRoad", J.s(l, "road"));
        JsonArray summary = new JsonArray();
        String[][] kinds = {{"mrt", "transport", "交通"}, {"school", "school", "學校"}};
        for (String[] k : kinds) {
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject m : store.landmarks) {
                if (!k[0].equals(J.s(m, "type"))) continue;
                long dist = Math.round(J.meters(lat, lng, J.d(m, "lat", 0), J.d(m, "lng", 0)));
                if (dist > 1500) continue;
                JsonObject x = m.deepCopy();
                x.addProperty("distance", dist);
                near.add(x);
            }
            near.sort(Comparator.comparingLong(x -> J.l(x, "distance", 0)));
            JsonArray pois = new JsonArray();
            for (JsonObject x : near) {
                pois.add(J.o("number", pois.size() + 1, "name", J.s(x, "name"), "distance", J.l(x, "distance", 0),
                        "lat", J.d(x, "lat", 0), "lng", J.d(x, "lng", 0)));
            }
            o.add(k[1], J.o("count", pois.size(), "poiList", near.isEmpty() ? new JsonArray()
                    : J.a(java.util.Collections.singletonList(J.o("category", k[0], "list", pois)))));
            if (!near.isEmpty()) {
                summary.add(J.o("title", k[2], "content", J.s(near.get(0), "name") + " " + J.l(near.get(0), "distance", 0) + "公尺"));
            }
        }
        o.add("simpleSummary", summary);
        return o;
    }


    // ---------------------------------------------------------------- search history

    private List<JsonObject> historyOf(long uid, String objind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : store.history) {
            if (h.get("member").getAsLong() == uid && (objind == null || objind.equals(J.s(h, "objind")))) out.add(h);
        }
        out.sort(Comparator.comparingLong((JsonObject h) -> -J.l(h, "time", 0)));
        return out;
    }

    /**
     * A history condition with the option keys in the form a screen reads: the older option names
     * ("city_s", the itemOptions keyNames) for item.search.his, the plain names for item.search.his.new.
     */
    private JsonObject keys(JsonObject data, boolean older) {
        Set<String> names = new java.util.HashSet<>();
        for (JsonElement e : J.arr(store.root, "options")) names.add(J.s(e.getAsJsonObject(), "keyName"));
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            String k = e.getKey().endsWith("_s") && names.contains(e.getKey().substring(0, e.getKey().length() - 2))
                    ? e.getKey().substring(0, e.getKey().length() - 2) : e.getKey();
            out.add(older && names.contains(k) ? k + "_s" : k, e.getValue());
        }
        return out;
    }

    /** item.search.his: {his:[SearchHistory{id, data (JSON text of key -> [values]), created}]}, paged. */
    private JsonElement history(Call c) {
        List<JsonObject> all = historyOf(c.uid(), c.s("objind", "S"));
        JsonArray his = new JsonArray();
        for (JsonObject h : Store.page(all, Math.max(1, c.i("page", 1)), c.i("offset", 10))) {
            his.add(J.o("id", h.get("id").getAsLong(), "data", keys(h.getAsJsonObject("data"), true).toString(),
                    "created", J.time(J.l(h, "time", 0), "yyyy/MM/dd HH:mm")));
        }
        return J.o("his", his, "total", all.size());
    }

    /** item.search.his.new: {his:[{id, objind, data, created, title, total}]}, paged by page/limit. */
    private JsonElement historyNew(Call c) {
        String objind = c.s("objind", "S");
        List<JsonObject> all = historyOf(c.uid(), objind);
        JsonArray his = new JsonArray();
        for (JsonObject h : Store.page(all, Math.max(1, c.i("page", 1)), c.i("limit", 20))) {
            JsonObject data = h.getAsJsonObject("data");
            his.add(J.o("id", h.get("id").getAsLong(), "objind", objind, "data", keys(data, false).toString(),
                    "created", J.time(J.l(h, "time", 0), "yyyy/MM/dd HH:mm"), "title", store.conditionText(objind, data),
                    "total", store.search(objind, data).size()));
        }
        return J.o("his", his, "total", all.size());
    }

    // ---------------------------------------------------------------- recommendations

    /**
     * Recommendation pages: one ItemSearchResult per saved search of the member (item), per day of new
     * listings matching the member's searches and subscriptions (new), or of listings whose price went
     * down (price). Five groups a page.
     */
    private JsonElement recommendations(Call c, String kind) {
        long uid = c.uid();
        List<JsonObject> groups = new ArrayList<>();
        List<JsonObject> conds = new ArrayList<>();
        List<String> objinds = new ArrayList<>();
        String hisid = c.s("hisid");
        for (JsonObject h : historyOf(uid, null)) {
            if (hisid != null && !hisid.isEmpty() && !hisid.equals(String.valueOf(h.get("id").getAsLong()))) continue;
            conds.add(h.getAsJsonObject("data"));
            objinds.add(J.s(h, "objind"));
        }
        for (JsonObject s : store.subscriptions) {
            if (s.get("member").getAsLong() == uid && (hisid == null || hisid.isEmpty())) {
                conds.add(s.getAsJsonObject("condition"));
                objinds.add(J.s(s, "objind"));
            }
        }
        if (kind.equals("item")) {
            for (int i = 0; i < conds.size(); i++) {
                List<JsonObject> xs = store.search(objinds.get(i), conds.get(i));
                xs.removeIf(l -> store.isFavorite(c.member, Store.favType(l), String.valueOf(l.get("hid").getAsLong())));
                if (xs.isEmpty()) continue;
                JsonObject r = result(objinds.get(i), conds.get(i), c.member, xs, 1, 8);
                r.addProperty("recomTitle", "依您的搜尋推薦");
                r.addProperty("recomText", store.conditionText(objinds.get(i), conds.get(i)));
                groups.add(r);
            }
        } else {
            Map<String, List<JsonObject>> byDay = new TreeMap<>(Comparator.reverseOrder());
            Map<String, String> objOfDay = new LinkedHashMap<>();
            for (JsonObject l : store.listings) {
                if (!Store.isPublished(l)) continue;
                boolean wanted = false;
                for (int i = 0; i < conds.size(); i++) {
                    if (objinds.get(i).equals(J.s(l, "objind")) && store.matches(l, conds.get(i))) wanted = true;
                }
                boolean hit = kind.equals("new") ? wanted && store.now() - J.l(l, "added", 0) < 14 * Store.DAY
                        : J.l(l, "previousPrice", 0) > J.l(l, "price", 0);
                if (!hit) continue;
                String day = J.time(kind.equals("new") ? J.l(l, "added", 0) : J.l(l, "modified", 0), "yyyy/MM/dd");
                byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(l);
                objOfDay.put(day, J.s(l, "objind"));
            }
            for (Map.Entry<String, List<JsonObject>> e : byDay.entrySet()) {
                JsonObject r = result(objOfDay.get(e.getKey()), new JsonObject(), c.member, e.getValue(), 1, e.getValue().size());
                r.addProperty("date", e.getKey());
                r.addProperty("recomTitle", kind.equals("new") ? "新上架物件" : "降價物件");
                r.addProperty("recomText", e.getValue().size() + "筆");
                groups.add(r);
            }
        }
        return J.a(Store.page(groups, Math.max(1, c.i("page", 1)), 5));
    }

    /** Listings like the one an inquiry (advanceNo) or a phone call (hid) was about. */
    private JsonElement similar(Call c) {
        JsonObject l = null;
        if (c.s("advanceNo") != null) {
            for (JsonObject q : store.inquiries) {
                if (c.s("advanceNo").equals(J.s(q, "advanceNo"))) l = store.listing(J.l(q, "hid", -1));
            }
            if (l == null) throw new Call.Failure(1, "查無此預約");
        } else {
            l = store.listing(c.params);
            if (l == null) throw new Call.Failure(1, "查無此物件");
        }
        final JsonObject base = l;
        JsonObject cond = J.o("city", J.a(java.util.Collections.singletonList(J.s(l, "city"))));
        List<JsonObject> xs = store.search(J.s(l, "objind"), cond);
        xs.removeIf(x -> x == base);
        xs.sort(Comparator.comparingLong(x -> Math.abs(J.l(x, "price", 0) - J.l(base, "price", 0))));
        JsonObject r = result(J.s(l, "objind"), cond, c.member, xs, Math.max(1, c.i("page", 1)), 8);
        r.addProperty("mainTitle", "與「" + J.s(l, "hname") + "」相似的物件");
        r.addProperty("recomTitle", "為您推薦");
        r.addProperty("recomText", store.cityName(J.s(l, "city")) + "價格相近物件");
        r.addProperty("typecode", J.s(l, "typecode"));
        return r;
    }
}
