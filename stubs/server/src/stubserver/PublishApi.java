/*
 * Maps seller-side call names to handlers that read and change the shared Store in place:
 * listings, member records, priority-sort groups and notices. Handlers that change a listing first
 * check that its owner equals the signed-in uid. Publishing, whether through publishMany, a batch
 * to published or webForm, checks remaining(), which is the product quota minus the member's
 * currently published listings. A listing is in one of four states: stock, published, off or
 * closed, and a batch close is stored as off. setState stamps added with the current time when an
 * unpublished listing goes up. Reports count inquiries and behaviors within a time range. Buyer
 * counts come from other members' history and subscriptions for the zipcode.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The backend's seller side (stands in for the publishing, agent and report services): a member's
 * own listings by state (published, in stock, taken off, closed), raw edit data, saving edits and
 * new listings, publishing against the member's quota, batch state changes, priority-sort slots,
 * feature tags, address helpers (roads, communities, land sections), effect reports and the
 * seller's market analysis. Every answer follows from the store.
 */
final class PublishApi {
    private final Store store;
    private final SearchApi search;

    PublishApi(Store store) {
        this.store = store;
        this.search = new SearchApi(store);
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::raw, "item.publish.get.sellitem.raw", "item.publish.get.rentitem.raw", "item.publish.get.apiitem.raw");
        Call.put(r, c -> edit(c, "S"), "item.publish.edit.sellitem");
        Call.put(r, c -> edit(c, "R"), "item.publish.edit.rentitem");
        Call.put(r, this::editFive, "item.publish.edit.item.five");
        Call.put(r, this::crawl, "item.publish.sellitem.crawl.item");
        Call.put(r, this::tags, "item.publish.sellitem.tags");
        Call.put(r, this::amount, "item.publish.get.amount");
        Call.put(r, this::publishMany, "item.publish.multi.item");
        Call.put(r, this::hnameValid, "item.publish.hname.validation");
        Call.put(r, this::quota, "item.publish.prioritySort.quota");
        Call.put(r, this::chooseList, "item.publish.prioritySort.chooseList");
        Call.put(r, this::chooseDo, "item.publish.prioritySort.chooseDo");
        Call.put(r, this::roads, "location.road");
        Call.put(r, this::communities, "location.community");
        Call.put(r, this::landSections, "location.land.section");
        Call.put(r, this::itemList, "item.publish.list", "item.publish.search");
        Call.put(r, c -> batch(c, "stock"), "item.publish.batch.stock");
        Call.put(r, c -> batch(c, "published"), "item.publish.batch.sale", "item.publish.sale");
        Call.put(r, c -> batch(c, "deleted"), "item.publish.batch.delete", "item.publish.delete");
        // closing (on sale or in stock) and taking off (on sale) both move a listing to the closed list
        // (關閉中, listType 2 / itemOff)
        Call.put(r, c -> batch(c, "close"), "item.publish.batch.close");
        Call.put(r, c -> batch(c, "off"), "item.publish.takeoff");
        Call.put(r, this::saleMode, "item.publish.sale.mode");
        Call.put(r, this::setAmount, "item.publish.set.amount");
        Call.put(r, this::update, "item.publish.update.items", "item.publish.update.all");
        Call.put(r, this::pubDetail, "/publish/sellitem/detail", "/publish/rentitem/detail");
        Call.put(r, this::subAccounts, "sellItem.account.sub.account");
        Call.put(r, this::accountReport, "sellItem.get.account.effect.report");
        Call.put(r, c -> itemReport(c, "S"), "sellItem.get.item.effect.report");
        Call.put(r, this::rentReport, "rentItem.get.effect.report");
        Call.put(r, this::areaList, "sellMarket.operate.area.list");
        Call.put(r, this::buyers, "sellMarket.get.potential.buyers");
        Call.put(r, this::analyze, "sellMarket.get.area.analyze");
    }

    // ---------------------------------------------------------------- own listings

    private List<JsonObject> own(long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : store.listings) if (l.get("owner").getAsLong() == uid) out.add(l);
        return out;
    }

    /** The signed-in member's own listing a hid param names, or a failure. */
    private JsonObject ownListing(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null || l.get("owner").getAsLong() != c.uid()) throw new Call.Failure(1, "查無此物件");
        return l;
    }

    private int published(long uid) {
        int n = 0;
        for (JsonObject l : own(uid)) if (Store.isPublished(l)) n++;
        return n;
    }

    private int remaining(JsonObject m) {
        return J.i(J.obj(m, "product"), "quota", 0) - published(m.get("id").getAsLong());
    }

    /** Raw edit data of an own listing (the PropertyListing edit map); st 0 when there is none. */
    private JsonElement raw(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null || c.member == null || l.get("owner").getAsLong() != c.uid()) return J.o("st", 0, "message", "查無此物件");
        JsonObject o = editMap(l);
        if (J.has(l, "company")) o.addProperty("company", J.s(l, "company"));
        o.addProperty("st", 1);
        return o;
    }

    /**
     * A listing as the backend's raw edit record (the flat keys PropertyListing.buildEditMap reads:
     * addr_road / addr_lane / addr_alley / addr_num, surface_image, layout_image, custom_tags as CSV of
     * feature names, the contact as contact_name / tel1_pre / tel1 / tel2 / email / mem_ident / line_url;
     * parkings_kind (sale) / parkings (rent), manage, partition, identity, furniture, equipment and
     * rental_include as the codes of editCodes, which are the ids of the app's posenu.xml).
     */
    private JsonObject editMap(JsonObject l) {
        boolean sale = Store.isSale(l);
        JsonObject cm = store.community(l);
        String[] so = Store.statusOnsale(l);
        List<String> tags = new ArrayList<>();
        for (String f : J.list(l, "features")) tags.add(store.code("feature", f));
        double total = J.d(l, "totalsize", 0), main = J.d(l, "mainsize", 0);
        long fee = J.l(l, "securityFee", 0);
        JsonObject o = J.o("hid", l.get("hid").getAsLong(), "ehid", String.valueOf(l.get("hid").getAsLong()), "objind", J.s(l, "objind"),
                "status", so[0], "onsale", so[1], "usecode", J.i(l, "usecode", 1), "typecode", J.s(l, "typecode"), "hname", J.s(l, "hname"),
                "city", J.s(l, "city"), "zipcode", J.s(l, "zipcode"), "area", store.areaName(J.s(l, "zipcode")),
                "addr_road", J.s(l, "road", ""), "addr_lane", "", "addr_alley", "", "addr_num", "", "addr1", J.s(l, "address", ""),
                "agetype", "", "direction", J.s(l, "direction", ""), "floors", String.valueOf(J.i(l, "floor", 0)),
                "floors_max", J.i(l, "floors", 0), "surfloors", J.i(l, "floors", 0), "community", cm == null ? "" : J.s(cm, "name"),
                "is_community_verified", cm == null ? 0 : 1, "bedrooms", J.i(l, "room", 0), "livingrooms", J.i(l, "living", 0),
                "bathrooms", J.d(l, "bath", 0), "balcony", 0, "kitchen", 0, "chamber", 0, "findateType", "0", "findate", J.d(l, "age", 0),
                "totalsize", total, "mainsize", main, "basesize", 0, "subsize", 0, "sharesize", Math.max(0, Math.round((total - main) * 100) / 100.0),
                "reg_garagesize", 0, "othersize", 0,
                "manage", J.i(l, "manage", 1), "securityfee", fee > 0 ? String.valueOf(fee) : "", "manageDesc", J.s(l, "manageDesc", ""),
                "remark", J.s(l, "remark", ""), "other_remark", J.s(l, "otherRemark", ""), "property_usecode", store.code("propertyUsecode", J.i(l, "usecode", 1)),
                "surface_image", store.photos(l), "layout_image", J.arr(l, "layoutImages"), "fiveAgent_image", J.arr(l, "fiveAgentImages"),
                "com_qua", 80, "sca_wid", 800, "sca_hei", 600, "youtube", J.s(l, "youtube", ""), "video", "",
                "custom_tags", String.join(",", tags), "editTime", J.time(J.l(l, "modified", 0)), "user_id", l.get("owner").getAsLong());
        int kind = J.i(l, "parkingsKind", 0);
        if (sale && kind > 0) o.addProperty("parkings_kind", kind);
        JsonObject m = store.members.get(l.get("owner").getAsLong());
        if (m != null) {
            String tel1 = J.s(m, "tel1", "");
            o.addProperty("contact_name", J.s(m, "fullname", ""));
            if (tel1.contains("-")) {
                o.addProperty("tel1_pre", tel1.substring(0, tel1.indexOf('-')));
                o.addProperty("tel1", tel1.substring(tel1.indexOf('-') + 1));
            }
            o.addProperty("tel2", J.s(m, "tel2", ""));
            o.addProperty("email", J.s(m, "email", ""));
            o.addProperty("mem_ident", J.s(m, "ident", "0"));
            o.addProperty("owner_agent_declare", 0);
            o.addProperty("itemHidePhone", 0);
            o.addProperty("line_url", J.s(m, "lineUrl", ""));
        }
        if (sale) {
            o.addProperty("listprice", J.l(l, "price", 0) / 10000.0);
            o.addProperty("single_price", total > 0 ? Math.round(J.l(l, "price", 0) / 100.0 / total) / 100.0 : 0);
        } else {
            JsonObject rent = J.obj(l, "rent");
            o.addProperty("rental", J.l(l, "price", 0));
            int months = J.i(rent, "deposit", 2);
            o.addProperty("deposit_m", months);
            o.addProperty("deposit", months > 0 ? J.l(l, "price", 0) * months : J.l(rent, "depositAmount", 0));
            o.addProperty("parkings", kind);
            for (String k : new String[]{"cook", "pet", "sex", "landlord"}) o.addProperty(k, J.s(rent, k, ""));
            if (J.i(rent, "partition", 0) > 0) o.addProperty("partition", J.i(rent, "partition", 0));
            o.addProperty("partitionDesc", J.s(rent, "partitionDesc", ""));
            o.addProperty("rental_include", J.l(rent, "rentalInclude", 0));
            o.addProperty("rental_include_etc", J.s(rent, "rentalIncludeEtc", ""));
            for (String k : new String[]{"identity", "furniture", "equipment"}) o.addProperty(k, J.l(rent, k, 0));
            o.addProperty("short_rent", J.s(rent, "shortRent", "N"));
            if ("Y".equals(J.s(rent, "shortRent", "N"))) o.addProperty("store_rent_day", J.s(rent, "storeRentDay", ""));
            o.addProperty("immigrate_date", J.s(rent, "immigrateDate", ""));
        }
        return o;
    }

    /** URLs out of a list of strings / objects ({url|uploadedUrl|src|path}), or a CSV string. */
    private static List<String> urls(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonPrimitive()) {
            for (String s : e.getAsString().split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
            return out;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive()) out.addAll(urls(x));
                else if (x.isJsonObject()) {
                    for (String k : new String[]{"url", "uploadedUrl", "src", "path"}) {
                        if (J.has(x.getAsJsonObject(), k)) {
                            out.add(J.s(x.getAsJsonObject(), k));
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * The images a save map keeps: image_keep's CSV when given, then the list under key (the app's save
     * map puts the newly uploaded there), plus the newly uploaded.
     */
    private static List<String> images(JsonObject p, String key, String keepKey, String keepField, String newKey) {
        Set<String> out = new LinkedHashSet<>();
        JsonObject keep = J.obj(p, keepKey);
        if (J.has(keep, keepField)) out.addAll(urls(keep.get(keepField)));
        out.addAll(urls(p.get(key)));
        out.addAll(urls(p.get(newKey)));
        out.removeIf(u -> !u.startsWith("http"));
        return new ArrayList<>(out);
    }

    /** Saves the edit form: changes an own listing, or adds a new one (in stock until published). */
    private JsonElement edit(Call c, String objind) {
        long uid = c.uid();
        JsonObject p = c.params;
        JsonObject l = null;
        if (c.l("hid", -1) > 0) {
            l = store.listing(c.l("hid", -1));
            if (l == null || l.get("owner").getAsLong() != uid) return J.o("status", "0", "message", "查無此物件");
        }
        String hname = J.s(p, "hname", l == null ? "" : J.s(l, "hname")).trim();
        String zip = J.s(p, "zipcode", l == null ? "" : J.s(l, "zipcode"));
        double price = "S".equals(objind) ? J.d(p, "listprice", l == null ? 0 : J.l(l, "price", 0) / 10000.0) * 10000
                : J.d(p, "rental", l == null ? 0 : J.l(l, "price", 0));
        if (hname.isEmpty()) return J.o("status", "0", "message", "請填寫物件名稱");
        if (!store.areas.containsKey(zip)) return J.o("status", "0", "message", "請選擇鄉鎮市區");
        if (price <= 0) return J.o("status", "0", "message", "S".equals(objind) ? "請填寫售價" : "請填寫租金");
        boolean created = l == null;
        if (created) {
            JsonObject area = store.areas.get(zip);
            l = J.o("hid", store.newId(), "objind", objind, "owner", uid, "state", "stock", "added", store.now(),
                    "lat", J.d(area, "lat", 0), "lng", J.d(area, "lng", 0), "score", 50, "views", 0, "community", 0);
            store.listings.add(l);
        }
        long old = J.l(l, "price", 0);
        if (!created && (long) price < old) l.addProperty("previousPrice", old);
        l.addProperty("price", (long) price);
        l.addProperty("hname", hname);
        l.addProperty("zipcode", zip);
        l.addProperty("city", J.s(store.areas.get(zip), "city"));
        String[][] fields = {{"direction", "direction"}, {"remark", "remark"}, {"youtube", "youtube"}, {"typecode", "typecode"}};
        for (String[] f : fields) if (J.has(p, f[0])) l.addProperty(f[1], J.s(p, f[0]));
        String[][] numbers = {{"totalsize", "totalsize"}, {"mainsize", "mainsize"}, {"bedrooms", "room"}, {"livingrooms", "living"},
                {"bathrooms", "bath"}, {"floors", "floor"}, {"floors_max", "floors"}, {"surfloors", "floors"}, {"findate", "age"},
                {"usecode", "usecode"}};
        for (String[] f : numbers) if (J.has(p, f[0]) && !Double.isNaN(J.d(p, f[0], Double.NaN))) l.addProperty(f[1], J.d(p, f[0], 0));
        // the parking kind (sale: parkings_kind, rent: parkings, 0 none) and manage are editCodes codes
        // (the app's posenu.xml ids), securityfee the monthly fee
        String parkingKey = "S".equals(objind) ? "parkings_kind" : "parkings";
        if (J.has(p, parkingKey)) l.addProperty("parkingsKind", J.i(p, parkingKey, 0));
        if (J.has(p, "manage")) l.addProperty("manage", J.i(p, "manage", 1));
        if (J.has(p, "securityfee")) l.addProperty("securityFee", J.l(p, "securityfee", 0));
        if (J.has(p, "manageDesc")) l.addProperty("manageDesc", J.s(p, "manageDesc"));
        if (J.has(p, "custom_tags")) {
            List<String> features = new ArrayList<>();
            for (String t : J.list(p, "custom_tags")) {
                for (String name : t.split(",")) {
                    for (Map.Entry<String, JsonElement> e : J.obj(J.obj(store.root, "codes"), "feature").entrySet()) {
                        if (e.getValue().getAsString().equals(name.trim()) && !features.contains(e.getKey())) features.add(e.getKey());
                    }
                }
            }
            l.add("features", J.a(features));
        }
        // the address: the save map's address {road, lane, alley, num}, or the raw keys
        JsonObject a = J.obj(p, "address");
        String road = J.s(a, "road", J.s(p, "road", J.s(p, "addr_road", J.s(l, "road", ""))));
        l.addProperty("road", road);
        StringBuilder addr = new StringBuilder(store.cityName(J.s(l, "city")) + store.areaName(zip) + road);
        if (!J.s(a, "lane", "").isEmpty()) addr.append(J.s(a, "lane")).append("巷");
        if (!J.s(a, "alley", "").isEmpty()) addr.append(J.s(a, "alley")).append("弄");
        if (!J.s(a, "num", "").isEmpty()) addr.append(J.s(a, "num")).append("號");
        l.addProperty("address", addr.toString());
        if (J.has(p, "community")) {
            for (JsonObject cm : store.communities.values()) if (J.s(cm, "name").equals(J.s(p, "community"))) l.addProperty("community", cm.get("id").getAsLong());
        }
        List<String> imgs = images(p, "images", "image_keep", "surface_image", "new_uploaded_images");
        if (J.has(p, "images") || J.has(p, "new_uploaded_images") || J.has(p, "image_keep")) {
            l.add("images", J.a(imgs));
            l.addProperty("photos", imgs.size());
        }
        if (J.has(p, "layout_images") || J.has(p, "new_layout_uploaded_images")) {
            l.add("layoutImages", J.a(images(p, "layout_images", "image_keep", "layout_image", "new_layout_uploaded_images")));
        }
        if (!"S".equals(objind)) {
            JsonObject rent = J.obj(l, "rent");
            if (J.has(p, "deposit_m")) rent.addProperty("deposit", J.i(p, "deposit_m", 2));
            if (J.has(p, "deposit")) rent.addProperty("depositAmount", J.l(p, "deposit", 0));
            for (String k : new String[]{"cook", "pet", "sex", "landlord", "partitionDesc"}) {
                if (J.has(p, k)) rent.addProperty(k, J.s(p, k));
            }
            // partition, rental_include (bits), identity (bits, 0 any), furniture and equipment (bits) are codes
            String[][] codes = {{"partition", "partition"}, {"rental_include", "rentalInclude"}, {"identity", "identity"},
                    {"furniture", "furniture"}, {"equipment", "equipment"}};
            for (String[] f : codes) if (J.has(p, f[0])) rent.addProperty(f[1], J.l(p, f[0], 0));
            if (J.has(p, "rental_include_etc")) rent.addProperty("rentalIncludeEtc", J.s(p, "rental_include_etc"));
            if (J.has(p, "short_rent")) rent.addProperty("shortRent", J.s(p, "short_rent"));
            if (J.has(p, "store_rent_day")) rent.addProperty("storeRentDay", J.s(p, "store_rent_day"));
            if (J.has(p, "immigrate_date")) rent.addProperty("immigrateDate", J.s(p, "immigrate_date"));
            l.add("rent", rent);
        }
        l.addProperty("modified", store.now());
        note(uid, created ? "您的物件「" + hname + "」已新增至庫存。" : "您的物件「" + hname + "」已更新。", "edit");
        return J.o("status", "1", "ehid", String.valueOf(l.get("hid").getAsLong()), "message", created ? "新增成功" : "儲存成功");
    }

    private void note(long uid, String text, String type) {
        store.activeMessages.add(J.o("member", uid, "message", text, "time", store.now(), "link", "", "type", type, "native", ""));
    }

    private JsonElement editFive(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null || l.get("owner").getAsLong() != c.uid()) return J.o("status", "0", "message", "查無此物件");
        // the kept photos (fiveAgent_image_keep's CSV) and the newly uploaded (fiveAgent_images); the agent's own
        // remark beside the partner's (the raw record's other_remark) when it changed
        l.add("fiveAgentImages", J.a(images(c.params, "fiveAgent_image", "fiveAgent_image_keep", "fiveAgent_image",
                "fiveAgent_images")));
        if (J.has(c.params, "remark")) l.addProperty("otherRemark", J.s(c.params, "remark"));
        l.addProperty("modified", store.now());
        return J.o("status", "1", "ehid", String.valueOf(l.get("hid").getAsLong()), "message", "儲存成功");
    }

    /** Copies a listing from its page URL (one of this server's listings); [] when the URL names none. */
    private JsonElement crawl(Call c) {
        String url = c.need("url");
        Map<String, String> q = StubServer.query(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "");
        JsonObject l = store.listing(J.o("hid", q.getOrDefault("ehid", q.getOrDefault("hid", url.replaceAll("^.*/(\\d+)/?$", "$1")))));
        if (l == null || !url.startsWith(store.base)) return new JsonArray();
        JsonObject o = editMap(l);
        for (String k : new String[]{"hid", "ehid", "status", "onsale", "user_id", "editTime", "contact_name", "tel1_pre", "tel1",
                "tel2", "email", "mem_ident", "owner_agent_declare", "itemHidePhone", "line_url"}) o.remove(k);
        o.add("images", o.remove("surface_image"));
        o.addProperty("remarkWithHtml", "<p>" + J.s(l, "remark", "") + "</p>");
        o.addProperty("crawlDate", J.time(store.now()));
        o.addProperty("crawlUrl", url);
        return o;
    }

    /** Feature tags to choose from, and those the remark text names. */
    private JsonElement tags(Call c) {
        String remark = c.s("remark", "");
        List<String> found = new ArrayList<>();
        for (JsonElement e : J.arr(store.root, "featureTags")) {
            for (String t : J.list(e.getAsJsonObject(), "tags")) if (remark.contains(t) && !found.contains(t)) found.add(t);
        }
        int max = J.i(store.root, "tagsMaxCount", 5);
        return J.o("availableTags", J.arr(store.root, "featureTags"), "keywordTags", found.subList(0, Math.min(max, found.size())),
                "TagsMaxCount", max);
    }

    private JsonElement amount(Call c) {
        JsonObject m = c.member();
        JsonObject product = J.obj(m, "product");
        return J.o("type", J.s(product, "type", "none"), "prods", J.o("name", J.s(product, "name", "尚無刊登方案"), "quota", Math.max(0, remaining(m))));
    }

    /** Publishes own in-stock listings while the quota lasts. */
    private JsonElement publishMany(Call c) {
        JsonObject m = c.member();
        List<String> hids = c.list("hids");
        if (hids.isEmpty()) return J.o("st", 0, "msg", "請選擇物件");
        if (remaining(m) < hids.size()) return J.o("st", 0, "msg", "刊登額度不足，剩餘 " + Math.max(0, remaining(m)) + " 筆");
        for (String h : hids) {
            JsonObject l = store.listing(Long.parseLong(h.replaceAll("\\D", "0")));
            if (l == null || l.get("owner").getAsLong() != c.uid() || Store.isPublished(l)) return J.o("st", 0, "msg", "物件 " + h + " 無法刊登");
        }
        for (String h : hids) setState(store.listing(Long.parseLong(h)), "published");
        note(c.uid(), "您已成功刊登 " + hids.size() + " 筆物件。", "publish");
        return J.o("st", 1, "msg", "刊登成功", "count", hids.size());
    }

    private void setState(JsonObject l, String state) {
        if ("published".equals(state) && !Store.isPublished(l)) l.addProperty("added", store.now());
        l.addProperty("state", state);
        l.addProperty("modified", store.now());
    }

    private JsonElement hnameValid(Call c) {
        String hname = c.s("hname", "").trim();
        if (hname.length() > 30) return J.o("result", false, "message", "物件名稱不可超過30字");
        long hid = c.l("hid", -1);
        if (c.member != null) {
            for (JsonObject l : own(c.uid())) {
                if (l.get("hid").getAsLong() != hid && hname.equals(J.s(l, "hname")) && J.s(l, "objind").equals(c.s("objind", "S"))) {
                    return J.o("result", false, "message", "已有相同名稱的物件");
                }
            }
        }
        return J.o("result", true, "message", "");
    }

    // ---------------------------------------------------------------- priority sort

    private JsonObject slot(JsonObject l) {
        List<String> photos = store.photos(l);
        return J.o("ehid", String.valueOf(l.get("hid").getAsLong()), "hname", J.s(l, "hname"), "price", Store.priceText(l),
                "address", J.s(l, "address"), "image", photos.isEmpty() ? "" : photos.get(0));
    }

    private JsonElement quota(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement g : J.arr(c.member(), "prioritySort")) {
            JsonObject grp = g.getAsJsonObject();
            JsonArray used = new JsonArray();
            for (JsonElement u : J.arr(grp, "used")) {
                JsonObject l = store.listing(u.getAsLong());
                if (l != null) used.add(slot(l));
            }
            int total = J.i(grp, "totalCount", 0);
            out.add(J.o("adNo", J.l(grp, "adNo", 0), "totalCount", total, "usedCount", used.size(), "remainingCount", total - used.size(),
                    "endTime", J.time(store.now0 + (long) (J.d(grp, "endDaysFromNow", 0) * Store.DAY), "yyyy/MM/dd"), "usedSlots", used));
        }
        return out;
    }

    private Set<Long> inSlots(JsonObject m) {
        Set<Long> out = new LinkedHashSet<>();
        for (JsonElement g : J.arr(m, "prioritySort")) for (JsonElement u : J.arr(g.getAsJsonObject(), "used")) out.add(u.getAsLong());
        return out;
    }

    static final int CHOOSE_PAGE = 40;

    private JsonElement chooseList(Call c) {
        JsonObject m = c.member();
        Set<Long> used = inSlots(m);
        String kw = c.s("keyword", "");
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject l : own(c.uid())) {
            if (Store.isPublished(l) && Store.isSale(l) && !used.contains(l.get("hid").getAsLong()) && store.keyword(l, kw)) xs.add(l);
        }
        JsonArray items = new JsonArray();
        for (JsonObject l : Store.page(xs, Math.max(1, c.i("page", 1)), CHOOSE_PAGE)) items.add(slot(l));
        return J.o("totalCount", xs.size(), "listItem", items);
    }

    /** Puts listings into a slot group (or replaces one): 1 per success. A bare 1/0 for one, {results, allOk} for several. */
    private JsonElement chooseDo(Call c) {
        JsonObject m = c.member();
        List<JsonObject> reqs = new ArrayList<>();
        if (J.has(c.params, "items")) for (JsonElement e : c.params.getAsJsonArray("items")) reqs.add(e.getAsJsonObject());
        else reqs.add(c.params);
        JsonArray results = new JsonArray();
        boolean all = true;
        for (JsonObject q : reqs) {
            int ok = choose(m, J.l(q, "adNo", -1), J.l(q, "targetHid", -1), J.l(q, "sourceHid", -1)) ? 1 : 0;
            all &= ok == 1;
            results.add(ok);
        }
        if (reqs.size() == 1 && !J.has(c.params, "items")) return results.get(0);
        return J.o("results", results, "allOk", all ? 1 : 0);
    }

    private boolean choose(JsonObject m, long adNo, long target, long source) {
        JsonObject l = store.listing(target);
        if (l == null || l.get("owner").getAsLong() != m.get("id").getAsLong() || !Store.isPublished(l)) return false;
        if (inSlots(m).contains(target)) return false;
        for (JsonElement g : J.arr(m, "prioritySort")) {
            JsonObject grp = g.getAsJsonObject();
            if (J.l(grp, "adNo", 0) != adNo) continue;
            JsonArray used = J.arr(grp, "used");
            if (source > 0) {
                for (int i = 0; i < used.size(); i++) {
                    if (used.get(i).getAsLong() == source) {
                        used.set(i, J.el(target));
                        l.addProperty("modified", store.now());
                        return true;
                    }
                }
                return false;
            }
            if (used.size() >= J.i(grp, "totalCount", 0)) return false;
            used.add(target);
            grp.add("used", used);
            l.addProperty("modified", store.now());
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- address helpers

    private JsonElement roads(Call c) {
        String zip = c.need("zipcode");
        if (!store.areas.containsKey(zip)) throw new Call.Failure(1, "請選擇鄉鎮市區");
        Set<String> roads = new java.util.TreeSet<>();
        for (JsonObject l : store.listings) if (zip.equals(J.s(l, "zipcode"))) roads.add(J.s(l, "road"));
        for (JsonObject cm : store.communities.values()) if (zip.equals(J.s(cm, "zipcode"))) roads.add(J.s(cm, "road"));
        return J.o("roads", new ArrayList<>(roads));
    }

    private JsonElement communities(Call c) {
        String zip = c.need("zipcode"), addr = c.s("address", "");
        if (!store.areas.containsKey(zip)) throw new Call.Failure(1, "請選擇鄉鎮市區");
        List<String> out = new ArrayList<>();
        for (JsonObject cm : store.communities.values()) {
            if (zip.equals(J.s(cm, "zipcode")) && (addr.isEmpty() || addr.contains(J.s(cm, "road")) || J.s(cm, "address").contains(addr))) {
                out.add(J.s(cm, "name"));
            }
        }
        return J.o("result", out);
    }

    private JsonElement landSections(Call c) {
        String zip = c.need("zipcode");
        if (!store.areas.containsKey(zip)) throw new Call.Failure(1, "請選擇鄉鎮市區");
        JsonArray out = new JsonArray();
        for (JsonElement e : J.arr(store.root, "landSections")) {
            JsonObject s = e.getAsJsonObject();
            if (zip.equals(J.s(s, "zipcode"))) {
                out.add(J.o("lat", String.valueOf(J.d(s, "lat", 0)), "lng", String.valueOf(J.d(s, "lng", 0)), "section_name", J.s(s, "name")));
            }
        }
        return J.o("landSectionList", out);
    }

    // ---------------------------------------------------------------- lists and batch actions

    /** listType: 0 / itemForSale = published, 1 / itemInStock = in stock, 2 / itemOff = taken off, 3 / itemReturn = closed. */
    static String stateOf(String listType) {
        switch (listType == null ? "" : listType) {
            case "1":
            case "itemInStock":
            case "stock":
                return "stock";
            case "2":
            case "itemOff":
            case "off":
                return "off";
            case "3":
            case "itemReturn":
            case "closed":
                return "closed";
            default:
                return "published";
        }
    }

    /** The app's SimpleItem of a listing. */
    private JsonObject simple(JsonObject l) {
        String[] so = Store.statusOnsale(l);
        List<String> photos = store.photos(l);
        long hid = l.get("hid").getAsLong();
        JsonObject m = store.members.get(l.get("owner").getAsLong());
        boolean slot = m != null && inSlots(m).contains(hid);
        long fav = store.favorites.stream().filter(f -> String.valueOf(hid).equals(J.s(f, "id"))).count();
        return J.o("hid", hid, "eHid", String.valueOf(hid), "ehid", String.valueOf(hid), "hname", J.s(l, "hname"),
                "address", J.s(l, "address"), "price", Store.isSale(l) ? Store.priceText(l) : "", "rental", Store.isSale(l) ? "" : Store.priceText(l),
                "layout", Store.layout(l), "floor", J.i(l, "floor", 0) + "/" + J.i(l, "floors", 0) + "樓",
                "totalsize", J.trimNum(J.d(l, "totalsize", 0)) + "坪", "totalsizeraw", J.d(l, "totalsize", 0),
                "image", photos.isEmpty() ? "" : photos.get(0), "objind", J.s(l, "objind"), "status", so[0], "typecode", J.s(l, "typecode"),
                "zipcode", J.s(l, "zipcode"), "modTime", J.l(l, "modified", 0) / 1000, "modTimeFmt", J.time(J.l(l, "modified", 0), "yyyy/MM/dd"),
                "sortTimeFmt", J.time(J.l(l, "modified", 0), "yyyy/MM/dd HH:mm"), "addTime", J.l(l, "added", 0) / 1000,
                "closedate", "closed".equals(Store.state(l)) ? J.time(J.l(l, "modified", 0), "yyyy/MM/dd") : "",
                "endTime", J.time("off".equals(Store.state(l)) ? J.l(l, "modified", 0) : ends(l), "yyyy/MM/dd"),
                "isExtend", Store.isPublished(l) && ends(l) - store.now() < 7 * Store.DAY ? "1" : "",
                "isPayAd", slot ? 1 : 0, "popular", buyersOf(l.get("owner").getAsLong(), J.s(l, "zipcode")).size(), "isBuyerFavorUp", fav > 0 ? 1 : 0,
                "remainManualSortableNumber", J.i(l, "updatesLeft", DAILY_UPDATES));
    }

    /** When a published listing's term ends: its "ends" (set by a renewal), else endsInDays of the data, else 90 days after it went up. */
    private long ends(JsonObject l) {
        if (J.has(l, "ends")) return J.l(l, "ends", 0);
        if (J.has(l, "endsInDays")) return store.now0 + (long) (J.d(l, "endsInDays", 0) * Store.DAY);
        return J.l(l, "added", 0) + 90 * Store.DAY;
    }

    /**
     * The web pages that stand in for the payment service (POST /web/pay/..., /web/item/status/...; the app opens them
     * signed in, so memberId / memberPass come with the form): pay/deduct_confirm {ehid, kind} publishes an own
     * in-stock listing against the member's quota, or (kind "extend") renews a published listing's term by 90 days;
     * item/status {ehid} puts an own closed or taken-off listing up again against the quota. The page the browser goes
     * on to (the success page), or a failure the page shows.
     */
    String webForm(String page, Map<String, String> form) {
        JsonObject m = store.memberByCredentials(form.get("memberId"), form.get("memberPass"));
        if (m == null) throw new Call.Failure(401, "請先登入會員");
        JsonObject l = store.listing(J.l(J.o("h", form.getOrDefault("ehid", "")), "h", -1));
        if (l == null || l.get("owner").getAsLong() != m.get("id").getAsLong()) throw new Call.Failure(1, "查無此物件");
        String hid = String.valueOf(l.get("hid").getAsLong());
        switch (page) {
            case "pay/deduct_confirm":
                if ("extend".equals(form.get("kind"))) {
                    if (!Store.isPublished(l)) throw new Call.Failure(1, "物件未在刊登中，無法續刊");
                    l.addProperty("ends", ends(l) + 90 * Store.DAY);
                    note(m.get("id").getAsLong(), "您的物件「" + J.s(l, "hname") + "」已續刊至 " + J.time(ends(l), "yyyy/MM/dd") + "。", "publish");
                } else {
                    if (!"stock".equals(Store.state(l))) throw new Call.Failure(1, "物件不在庫存中，無法刊登");
                    if (remaining(m) <= 0) throw new Call.Failure(1, "刊登額度不足，請先購買刊登方案");
                    setState(l, "published");
                    note(m.get("id").getAsLong(), "您已成功刊登物件「" + J.s(l, "hname") + "」。", "publish");
                }
                return store.base + "/web/pay/deduct_confirm/success?ehid=" + hid;
            case "item/status":
                if (!"closed".equals(Store.state(l)) && !"off".equals(Store.state(l))) throw new Call.Failure(1, "物件無需開啟");
                if (remaining(m) <= 0) throw new Call.Failure(1, "刊登額度不足，請先購買刊登方案");
                setState(l, "published");
                return store.base + "/web/item/status/open?ehid=" + hid;
            default:
                throw new Call.Failure(1, "no form " + page);
        }
    }

    private JsonElement itemList(Call c) {
        long uid = c.uid();
        String uidParam = c.s("uid", String.valueOf(uid));
        if (!uidParam.equals(String.valueOf(uid))) throw new Call.Failure(401, "帳號不符");
        String state = stateOf(c.s("listType"));
        String objind = c.s("objind", "S");
        String kw = c.s("keyword", "");
        boolean overdue = "1".equals(c.s("isOverdue"));
        // src: 2 the member's own listings, 1 those forwarded from a partner's system (a listing's src, 2 when not given)
        int src = c.i("src", 2);
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject l : own(uid)) {
            if (!state.equals(Store.state(l)) || !objind.equals(J.s(l, "objind")) || !store.keyword(l, kw)) continue;
            if ((src == 1) != (J.i(l, "src", 2) == 1)) continue;
            if (overdue && store.now() - J.l(l, "modified", 0) < 30 * Store.DAY) continue;
            xs.add(l);
        }
        String key = "modtime";
        boolean asc = false;
        for (String v : c.list("sort")) {
            if (v.equalsIgnoreCase("asc")) asc = true;
            else if (v.equalsIgnoreCase("desc")) asc = false;
            else key = v;
        }
        Comparator<JsonObject> by = key.equals("listprice") ? Comparator.comparingLong(l -> J.l(l, "price", 0))
                : Comparator.comparingLong(l -> J.l(l, "modified", 0));
        xs.sort(asc ? by : by.reversed());
        JsonArray items = new JsonArray();
        for (JsonObject l : Store.page(xs, Math.max(1, c.i("pageNum", 1)), c.i("pageOffset", 20))) items.add(simple(l));
        return J.o("total", xs.size(), "items", items);
    }

    /** Moves own listings to a state (deleted removes them): st 1 when any moved, hidStatus per hid. */
    private JsonElement batch(Call c, String state) {
        JsonObject m = c.member();
        List<String> hids = c.list("hid");
        if (hids.isEmpty()) return J.o("st", 0, "msg", "請選擇物件");
        JsonObject status = new JsonObject();
        List<String> failed = new ArrayList<>();
        for (String h : hids) {
            JsonObject l = store.listing(J.l(J.o("h", h), "h", -1));
            boolean ok = l != null && l.get("owner").getAsLong() == c.uid();
            if (ok && state.equals("published")) ok = !Store.isPublished(l) && remaining(m) > 0;
            if (ok && state.equals("stock")) ok = Store.isPublished(l) || "off".equals(Store.state(l));
            if (ok && state.equals("off")) ok = Store.isPublished(l);
            if (ok && state.equals("close")) ok = Store.isPublished(l) || "stock".equals(Store.state(l));
            if (ok) {
                if (state.equals("deleted")) store.listings.remove(l);
                else setState(l, state.equals("close") ? "off" : state);
                if (state.equals("close")) l.addProperty("closeReason", c.s("reason", ""));
            } else {
                failed.add(h);
            }
            status.addProperty(h, ok);
        }
        boolean all = failed.isEmpty();
        return J.o("st", failed.size() < hids.size() ? 1 : 0, "msg", all ? "已完成" : "以下物件無法處理：" + String.join("、", failed),
                "hidStatus", status);
    }

    private JsonElement saleMode(Call c) {
        JsonObject l = ownListing(c);
        l.addProperty("saleMode", c.i("mode", 0));
        l.addProperty("saleModeNote", c.s("note", ""));
        l.addProperty("modified", store.now());
        return J.o("st", 1);
    }

    private JsonElement setAmount(Call c) {
        JsonObject l = ownListing(c);
        l.add("itemAmount", J.arr(c.params, "itemAmount"));
        l.add("itemSlots", J.arr(c.params, "item"));
        l.addProperty("modified", store.now());
        return J.o("st", 1);
    }

    /** Manual updates a listing has a day, unless the data gives its updatesLeft. */
    static final int DAILY_UPDATES = 3;

    /**
     * "Update" own published listings (the sortHids, or all of them) that have updates left: their
     * sort time becomes now, one update fewer left.
     */
    private JsonElement update(Call c) {
        long uid = c.uid();
        List<String> hids = c.list("sortHids");
        String kw = c.s("keyword", "");
        String objind = c.s("objind", null);
        int n = 0;
        for (JsonObject l : own(uid)) {
            if (!Store.isPublished(l) || (objind != null && !objind.equals(J.s(l, "objind")))) continue;
            if (!hids.isEmpty() ? !hids.contains(String.valueOf(l.get("hid").getAsLong())) : !store.keyword(l, kw)) continue;
            int left = J.i(l, "updatesLeft", DAILY_UPDATES);
            if (left <= 0) continue;
            l.addProperty("updatesLeft", left - 1);
            l.addProperty("modified", store.now());
            n++;
        }
        return n > 0 ? J.o("st", 1, "count", n) : J.o("st", 0, "count", 0);
    }

    private JsonElement pubDetail(Call c) {
        ownListing(c);
        JsonObject d = search.detail(c, false);
        d.addProperty("st", 1);
        return d;
    }

    // ---------------------------------------------------------------- reports

    private JsonElement subAccounts(Call c) {
        JsonObject m = c.member();
        JsonArray subs = J.arr(m, "subAccounts");
        return J.o("status", Store.isAgent(m) && subs.size() > 0, "result", subs);
    }

    /** view / advance / advanceCall / phoneCall of the listings, base figures plus what calls recorded in [from, to]. */
    private JsonObject report(JsonObject m, List<JsonObject> ls, long from, long to, boolean withBase) {
        Set<Long> hids = new LinkedHashSet<>();
        int views = 0;
        for (JsonObject l : ls) {
            hids.add(l.get("hid").getAsLong());
            views += J.i(l, "views", 0);
        }
        JsonObject base = withBase ? J.obj(m, "effect") : new JsonObject();
        int advance = J.i(base, "advance", 0), advanceCall = J.i(base, "advanceCall", 0), phoneCall = J.i(base, "phoneCall", 0);
        for (JsonObject q : store.inquiries) {
            if (hids.contains(J.l(q, "hid", -1)) && J.l(q, "time", 0) >= from && J.l(q, "time", 0) <= to) advance++;
        }
        for (JsonObject b : store.behaviors) {
            if (!hids.contains(J.l(b, "hid", -1)) || J.l(b, "time", 0) < from || J.l(b, "time", 0) > to) continue;
            if ("call".equals(J.s(b, "type"))) phoneCall++;
            if ("line".equals(J.s(b, "type"))) advanceCall++;
        }
        return J.o("month", J.time(store.now(), "yyyy/MM"), "view", J.i(base, "view", 0) + views, "advance", advance,
                "advanceCall", advanceCall, "phoneCall", phoneCall);
    }

    private long date(String text, long def) {
        if (text == null || text.trim().isEmpty()) return def;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(text.contains("-") ? "yyyy-MM-dd" : "yyyy/MM/dd");
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
            return f.parse(text.trim()).getTime();
        } catch (java.text.ParseException e) {
            throw new Call.Failure(1, "日期格式錯誤: " + text);
        }
    }

    private List<JsonObject> reportListings(Call c, String objind) {
        long uid = c.uid();
        List<String> users = c.list("listUserId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : store.listings) {
            long owner = l.get("owner").getAsLong();
            boolean mine = users.isEmpty() ? owner == uid : users.contains(String.valueOf(owner)) && sub(c.member(), owner);
            if (mine && objind.equals(J.s(l, "objind")) && !"stock".equals(Store.state(l))) out.add(l);
        }
        return out;
    }

    private boolean sub(JsonObject m, long id) {
        if (m.get("id").getAsLong() == id) return true;
        for (JsonElement s : J.arr(m, "subAccounts")) if (J.l(s.getAsJsonObject(), "userId", -1) == id) return true;
        return false;
    }

    private JsonElement accountReport(Call c) {
        JsonObject m = c.member();
        if (!Store.isAgent(m)) return J.o("status", false, "result", new JsonObject(), "errorMessage", "僅限經紀人使用");
        long from = date(c.s("startDate"), 0), to = date(c.s("endDate"), Long.MAX_VALUE - Store.DAY) + Store.DAY - 1;
        List<JsonObject> ls = reportListings(c, "S");
        return J.o("status", true, "result", J.o("report", report(m, ls, from, to, true), "itemCount", ls.size()));
    }

    private JsonElement itemReport(Call c, String objind) {
        JsonObject m = c.member();
        if (!Store.isAgent(m)) return J.o("status", false, "result", new JsonObject(), "errorMessage", "僅限經紀人使用");
        long from = date(c.s("startDate"), 0), to = date(c.s("endDate"), Long.MAX_VALUE - Store.DAY) + Store.DAY - 1;
        String kw = c.s("keyword", ""), typecode = c.s("typecode", "all");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject l : reportListings(c, objind)) {
            if (!store.keyword(l, kw) || (!"all".equals(typecode) && !typecode.isEmpty() && !typecode.equals(J.s(l, "typecode")))) continue;
            JsonObject r = report(m, java.util.Collections.singletonList(l), from, to, false);
            List<String> photos = store.photos(l);
            long hid = l.get("hid").getAsLong();
            r.remove("month");
            r.addProperty("hid", hid);
            r.addProperty("ehid", String.valueOf(hid));
            r.addProperty("hname", J.s(l, "hname"));
            r.addProperty("image", photos.isEmpty() ? "" : photos.get(0));
            r.addProperty("price", Store.priceText(l));
            r.addProperty("address", J.s(l, "address"));
            r.addProperty("status", Store.statusOnsale(l)[0]);
            r.addProperty("favorite", store.favorites.stream().filter(f -> String.valueOf(hid).equals(J.s(f, "id"))).count());
            rows.add(r);
        }
        String key = c.s("sortType", "view");
        Comparator<JsonObject> by = Comparator.comparingDouble(r -> J.d(r, key, 0));
        rows.sort("asc".equalsIgnoreCase(c.s("sort", "desc")) ? by : by.reversed());
        return J.o("status", true, "result", J.o("count", rows.size(), "list", J.a(Store.page(rows, Math.max(1, c.i("page", 1)), 10))));
    }

    private JsonElement rentReport(Call c) {
        JsonObject m = c.member();
        List<JsonObject> ls = reportListings(c, "R");
        if (ls.isEmpty()) return J.o("status", false, "result", new JsonObject(), "errorMessage", "尚無出租物件");
        return J.o("status", true, "result", report(m, ls, 0, Long.MAX_VALUE, false));
    }

    // ---------------------------------------------------------------- seller's market analysis

    private JsonElement areaList(Call c) {
        JsonObject m = c.member();
        Map<String, Map<String, Integer>> byCity = new TreeMap<>();
        for (JsonObject l : own(c.uid())) {
            if (!Store.isSale(l) || "closed".equals(Store.state(l))) continue;
            byCity.computeIfAbsent(J.s(l, "city"), k -> new TreeMap<>()).merge(J.s(l, "zipcode"), 1, Integer::sum);
        }
        if (!Store.isAgent(m) || byCity.isEmpty()) {
            return J.o("status", false, "result", new JsonArray(), "alert", J.o("title", "尚無經營區域", "msg", "刊登出售物件後即可查看商圈分析"));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> e : byCity.entrySet()) {
            JsonArray areas = new JsonArray();
            for (Map.Entry<String, Integer> a : e.getValue().entrySet()) {
                areas.add(J.o("name", store.areaName(a.getKey()), "zipcode", a.getKey(), "cnt", a.getValue()));
            }
            out.add(J.o("city", store.cityName(e.getKey()), "cityId", Integer.parseInt(e.getKey()), "area", areas));
        }
        return J.o("status", true, "result", out);
    }

    /** Other members whose saved searches or subscriptions for sale take in the zipcode. */
    private JsonElement buyers(Call c) {
        return J.o("result", J.o("potentialBuyers", buyersOf(c.uid(), c.need("zipcode")).size()));
    }

    private Set<Long> buyersOf(long uid, String zip) {
        Set<Long> who = new LinkedHashSet<>();
        for (JsonObject h : store.history) {
            if (h.get("member").getAsLong() != uid && "S".equals(J.s(h, "objind")) && J.list(h.getAsJsonObject("data"), "zipcode").contains(zip)) {
                who.add(h.get("member").getAsLong());
            }
        }
        for (JsonObject s : store.subscriptions) {
            if (s.get("member").getAsLong() != uid && "S".equals(J.s(s, "objind")) && J.list(s.getAsJsonObject("condition"), "zipcode").contains(zip)) {
                who.add(s.get("member").getAsLong());
            }
        }
        return who;
    }

    /**
     * The area's rankings (ListingFormListener.AreaRankItem: key, title, type, ranks [{rank, name, value}]):
     * communities by real-price unit price, listings on sale by views, listing types by count. [] when
     * the area has neither listings nor deals.
     */
    private JsonElement analyze(Call c) {
        c.member();
        String zip = c.need("zipcode");
        List<JsonObject> ls = new ArrayList<>();
        for (JsonObject l : store.listings) if (Store.isPublished(l) && Store.isSale(l) && zip.equals(J.s(l, "zipcode"))) ls.add(l);
        Map<String, Double> unit = new LinkedHashMap<>();
        for (JsonObject cm : store.communities.values()) {
            if (!zip.equals(J.s(cm, "zipcode")) || J.arr(cm, "realprices").size() == 0) continue;
            double sum = 0;
            for (JsonElement e : J.arr(cm, "realprices")) {
                JsonObject p = e.getAsJsonObject();
                sum += J.d(p, "price", 0) / 10000.0 / Math.max(0.01, J.d(p, "size", 1));
            }
            unit.put(J.s(cm, "name"), Math.round(sum / J.arr(cm, "realprices").size() * 10) / 10.0);
        }
        JsonArray out = new JsonArray();
        if (!unit.isEmpty()) {
            List<Map.Entry<String, Double>> es = new ArrayList<>(unit.entrySet());
            es.sort(Map.Entry.<String, Double>comparingByValue().reversed());
            JsonArray ranks = new JsonArray();
            for (Map.Entry<String, Double> e : es) ranks.add(J.o("rank", ranks.size() + 1, "name", e.getKey(), "value", J.trimNum(e.getValue())));
            out.add(J.o("key", "communityUnitPrice", "title", "社區實價單價", "type", "萬/坪", "ranks", ranks));
        }
        if (!ls.isEmpty()) {
            List<JsonObject> byViews = new ArrayList<>(ls);
            byViews.sort(Comparator.comparingInt((JsonObject l) -> -J.i(l, "views", 0)));
            JsonArray ranks = new JsonArray();
            for (JsonObject l : byViews) ranks.add(J.o("rank", ranks.size() + 1, "name", J.s(l, "hname"), "value", String.valueOf(J.i(l, "views", 0))));
            out.add(J.o("key", "itemViews", "title", "熱門物件", "type", "瀏覽數", "ranks", ranks));
            Map<String, Integer> byType = new LinkedHashMap<>();
            for (JsonObject l : ls) byType.merge(store.code("typecode", J.s(l, "typecode")), 1, Integer::sum);
            List<Map.Entry<String, Integer>> ts = new ArrayList<>(byType.entrySet());
            ts.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            ranks = new JsonArray();
            for (Map.Entry<String, Integer> e : ts) ranks.add(J.o("rank", ranks.size() + 1, "name", e.getKey(), "value", String.valueOf(e.getValue())));
            out.add(J.o("key", "itemTypes", "title", "在售物件型態", "type", "筆數", "ranks", ranks));
        }
        return J.o("result", out);
    }
}
