package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The backend's smaller services (stands in for the news, message-centre, tracking, inquiry and
 * error-log services): official notices, the member's own messages, behaviour receipts, listing
 * reports, contact / question inquiries, expert contacts, error logs, banners and push receipts.
 */
final class MiscApi {
    static final int MSG_PAGE = 10;

    private final Store store;

    MiscApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::notices, "official.notice.list");
        Call.put(r, this::messages, "active.msg.list");
        Call.put(r, c -> behavior(c, "line"), "item.behavior.line");
        Call.put(r, c -> behavior(c, "share"), "item.behavior.share");
        Call.put(r, c -> behavior(c, "call"), "item.behavior.call");
        Call.put(r, this::inform, "item.inform.add");
        Call.put(r, this::contact, "item.advance.contact");
        Call.put(r, this::question, "item.advance.question");
        Call.put(r, this::expert, "item.community.expert.contact");
        Call.put(r, this::faults, "server.fault.save");
        Call.put(r, this::ad, "ad.index");
        Call.put(r, this::receipt, "app.notification.click", "app.rating");
    }

    /** [{msg, ts (epoch seconds), href}], newest first. */
    private JsonElement notices(Call c) {
        List<JsonObject> xs = new ArrayList<>();
        for (JsonElement e : J.arr(store.root, "notices")) {
            JsonObject n = e.getAsJsonObject();
            xs.add(J.o("msg", J.s(n, "msg"), "ts", (store.now0 - (long) (J.d(n, "daysAgo", 0) * Store.DAY)) / 1000, "href", J.s(n, "href", "")));
        }
        xs.sort(Comparator.comparingLong(n -> -J.l(n, "ts", 0)));
        return J.a(xs);
    }

    /** The member's messages (data, and those publishing and edits left), newest first, page from 0. */
    private JsonElement messages(Call c) {
        long uid = c.uid();
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject m : store.activeMessages) if (J.l(m, "member", -1) == uid) xs.add(m);
        xs.sort(Comparator.comparingLong(m -> -J.l(m, "time", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject m : Store.page(xs, c.i("page", 0) + 1, MSG_PAGE)) {
            out.add(J.o("message", J.s(m, "message"), "createTime", J.time(J.l(m, "time", 0)), "link", J.s(m, "link", ""),
                    "type", J.s(m, "type", ""), "native", J.s(m, "native", "")));
        }
        return out;
    }

    private JsonElement behavior(Call c, String type) {
        JsonObject l = store.listing(c.params);
        if (l == null) throw new Call.Failure(1, "查無此物件");
        store.behaviors.add(J.o("type", type, "hid", l.get("hid").getAsLong(), "member", c.member == null ? 0 : c.uid(),
                "fromId", c.s("fromId", ""), "fromType", c.s("fromType", ""), "time", store.now()));
        boolean recom = false;
        for (JsonObject x : store.listings) {
            if (x != l && Store.isPublished(x) && J.s(x, "objind").equals(J.s(l, "objind")) && J.s(x, "city").equals(J.s(l, "city"))) recom = true;
        }
        return J.o("result", true, "isRecom", recom);
    }

    private JsonElement inform(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null) return J.o("result", false, "message", "查無此物件");
        if (c.s("reason", "").isEmpty()) return J.o("result", false, "message", "請選擇檢舉原因");
        store.behaviors.add(J.o("type", "inform", "hid", l.get("hid").getAsLong(), "reason", c.s("reason"), "content", c.s("content", ""),
                "name", c.s("name", ""), "mobile", c.s("mobile", ""), "time", store.now()));
        return J.o("result", true);
    }

    /** A contact / viewing request for a listing: recorded, with an advanceNo the owner's messages and reports count. */
    private JsonElement contact(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null) return J.o("result", J.o("success", false, "message", "查無此物件"));
        String name = c.s("name", "").trim(), tel = c.s("tel", "").trim();
        if (name.isEmpty() || tel.isEmpty()) return J.o("result", J.o("success", false, "message", "請填寫姓名與電話"));
        String advanceNo = String.valueOf(190000000L + store.newId());
        long hid = l.get("hid").getAsLong();
        store.inquiries.add(J.o("advanceNo", advanceNo, "hid", hid, "name", name, "tel", tel, "email", c.s("email", ""),
                "message", c.s("message", ""), "isAdvance", c.s("isAdvance", ""), "member", c.member == null ? 0 : c.uid(), "time", store.now()));
        long owner = l.get("owner").getAsLong();
        if (store.members.containsKey(owner)) {
            store.activeMessages.add(J.o("member", owner, "message", name + " 想了解您的物件「" + J.s(l, "hname") + "」", "time", store.now(),
                    "link", "", "type", "advance", "native", "advance"));
        }
        JsonObject o = store.owner(l);
        boolean recom = false;
        for (JsonObject x : store.listings) {
            if (x != l && Store.isPublished(x) && J.s(x, "objind").equals(J.s(l, "objind")) && J.s(x, "city").equals(J.s(l, "city"))) recom = true;
        }
        String brand = J.s(o, "franchiseName", "");
        return J.o("result", J.o("success", true, "message", "已通知" + J.s(o, "name") + "與您聯繫", "advanceNo", advanceNo,
                "itemBrand", brand.isEmpty() ? J.s(o, "ident", "") : brand, "isRecom", recom));
    }

    private JsonElement question(Call c) {
        JsonObject l = store.listing(c.params);
        if (l == null) return J.o("result", false, "message", "查無此物件");
        String func = c.s("func", "question");
        if (!func.equals("question") && !func.equals("imageAsk") && !func.equals("landAsk")) {
            return J.o("result", false, "message", "未知的詢問類型");
        }
        String flowNo = "Q" + store.newId();
        store.inquiries.add(J.o("flowNo", flowNo, "hid", l.get("hid").getAsLong(), "func", func, "name", c.s("name", ""),
                "tel", c.s("tel", ""), "message", c.s("message", ""), "time", store.now()));
        return J.o("result", true, "flowNo", flowNo);
    }

    private JsonElement expert(Call c) {
        JsonObject cm = store.communities.get(c.l("communityId", -1));
        if (cm == null) return J.o("result", false, "message", "查無此社區");
        store.behaviors.add(J.o("type", "expert", "community", cm.get("id").getAsLong(), "userId", c.l("userId", 0), "time", store.now()));
        return J.o("result", true);
    }

    /** Stores the app's error logs; the answer is the bare literal true (false when there were none). */
    private JsonElement faults(Call c) {
        JsonArray records = J.arr(c.params, "records");
        for (JsonElement e : records) if (e.isJsonObject()) store.faults.add(e.getAsJsonObject());
        return new JsonPrimitive(records.size() > 0);
    }

    /** The home banner: the first ad in the data, {img, link, action, nav_bar, title}. */
    private JsonElement ad(Call c) {
        JsonArray ads = J.arr(store.root, "ads");
        return ads.size() == 0 ? J.o("img", "", "link", "", "action", "", "nav_bar", "0") : ads.get(0);
    }

    private JsonElement receipt(Call c) {
        store.behaviors.add(J.o("type", c.method, "params", c.params, "time", store.now()));
        return J.o("result", true);
    }
}
