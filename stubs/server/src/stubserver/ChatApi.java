package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The backend's chat (stands in for the interactive-message service): broker credentials with a
 * persistent session opened for the app's client, chat rooms between a member and a listing's
 * owner, messages (stored, and published over MQTT to both members' topics), mute and read.
 */
final class ChatApi {
    static final int PAGE = 20;

    private final Store store;
    private final Broker broker;

    ChatApi(Store store, Broker broker) {
        this.store = store;
        this.broker = broker;
    }

    void register(Map<String, Call.Api> r) {
        Call.put(r, this::connect, "interactive.mqtt.connect");
        Call.put(r, this::init, "interactive.chat.init");
        Call.put(r, this::data, "interactive.chat.data");
        Call.put(r, this::rooms, "interactive.chat.list");
        Call.put(r, this::list, "interactive.msg.list");
        Call.put(r, this::mute, "interactive.chat.mute");
        Call.put(r, this::send, "interactive.msg.send");
        Call.put(r, this::read, "interactive.msg.read");
    }

    /**
     * Credentials for the broker: a new clientId zn_<member>_<random>, the member's broker account
     * (username zn_<member>_m, checksum = its password) and the broker's address. The clientId's
     * persistent session is opened and subscribed to the member's topic before the answer goes out.
     */
    private JsonElement connect(Call c) {
        long uid = c.uid();
        String clientId = "zn_" + uid + "_" + store.token(4);
        String user = Store.rmsgUser(uid), password = store.rmsgPasswords.get(uid);
        try {
            broker.openSession(clientId, user, password, Store.topic(uid));
        } catch (Exception e) {
            throw new Call.Failure(503, "訊息伺服器忙碌中: " + e.getMessage());
        }
        return J.o("clientId", clientId, "username", user, "checksum", password, "topic", Store.topic(uid),
                "mqttServer", J.o("host", "https://127.0.0.1", "port", String.valueOf(broker.port)));
    }

    /** The signed-in member, who must be the one a clientId param names (when given). */
    private long me(Call c) {
        long uid = c.uid();
        String clientId = c.s("clientId");
        if (clientId != null && !clientId.isEmpty() && Store.uidOfRmsgId(clientId) != uid) {
            throw new Call.Failure(401, "未獲授權連接");
        }
        return uid;
    }

    private JsonObject room(Call c, long uid) {
        JsonObject room = store.room(c.l("chatroomId", -1));
        if (room == null || !Store.inRoom(room, uid)) throw new Call.Failure(1, "查無此聊天室");
        return room;
    }

    private long other(JsonObject room, long uid) {
        for (JsonElement m : room.getAsJsonArray("members")) if (m.getAsLong() != uid) return m.getAsLong();
        return -1;
    }

    /** Opens (or finds) the room between the member and the owner of a listing. */
    private JsonElement init(Call c) {
        long uid = c.uid();
        JsonObject l = store.listing(c.params);
        if (l == null) throw new Call.Failure(1, "查無此物件");
        long owner = l.get("owner").getAsLong();
        if (owner == uid) throw new Call.Failure(1, "無法與自己對話");
        JsonObject room = null;
        for (JsonObject r : store.rooms) {
            if (r.get("hid").getAsLong() == l.get("hid").getAsLong() && Store.inRoom(r, uid) && Store.inRoom(r, owner)) room = r;
        }
        if (room == null) {
            room = J.o("id", store.newId(), "hid", l.get("hid").getAsLong(), "members", J.a(java.util.Arrays.asList(uid, owner)),
                    "mute", new JsonObject(), "messages", new JsonArray());
            store.rooms.add(room);
        }
        JsonObject o = store.owner(l);
        return J.o("result", true, "chatroomId", String.valueOf(room.get("id").getAsLong()), "toId", Store.rmsgUser(owner),
                "nickName", J.s(o, "name"), "avatar", J.s(o, "image"), "hname", J.s(l, "hname"),
                "hid", String.valueOf(l.get("hid").getAsLong()), "objind", J.s(l, "objind"), "isBot", false);
    }

    private JsonObject person(long id) {
        JsonObject m = store.members.get(id);
        if (m != null) return J.o("name", J.s(m, "fullname"), "avatar", store.avatar(m), "id", Store.rmsgUser(id));
        JsonObject ct = store.contacts.get(id);
        return J.o("name", ct == null ? "" : J.s(ct, "name"), "avatar", store.base + "/img/avatar-" + id + ".png", "id", Store.rmsgUser(id));
    }

    private JsonElement data(Call c) {
        long uid = me(c);
        JsonObject room = room(c, uid);
        JsonObject result = J.o("otherPerson", person(other(room, uid)),
                "isMute", J.b(J.obj(room, "mute"), String.valueOf(uid), false));
        JsonObject l = store.listing(room.get("hid").getAsLong());
        if (l != null) {
            List<String> photos = store.photos(l);
            result.add("item", J.o("hname", J.s(l, "hname"), "hid", String.valueOf(l.get("hid").getAsLong()),
                    "objind", J.s(l, "objind"), "price", Store.priceText(l), "address", J.s(l, "address"),
                    "image", photos.isEmpty() ? "" : photos.get(0)));
        }
        return J.o("result", result);
    }

    /**
     * The member's rooms that hold a message, newest last message first: each as its last message
     * (thread, messageId, message, messageType "text" or "image" (message = the image URL), sendedAt,
     * from and its sender's fromName) with the room's hname, itemImgUrl (the listing's first photo,
     * "0" when none), roomType 0, the member's mute, hid and objind.
     */
    private JsonElement rooms(Call c) {
        long uid = me(c);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject room : store.rooms) {
            JsonArray messages = room.getAsJsonArray("messages");
            if (!Store.inRoom(room, uid) || messages.size() == 0) continue;
            JsonObject m = messages.get(messages.size() - 1).getAsJsonObject();
            String message = J.s(m, "content", ""), type = "text";
            if (message.trim().startsWith("{")) {
                try {
                    JsonObject x = JsonParser.parseString(message).getAsJsonObject();
                    if ("image".equals(J.s(x, "type"))) type = "image";
                    message = J.s(x, "url", "");
                } catch (RuntimeException e) {
                    // plain text that starts with a brace
                }
            }
            long from = m.get("from").getAsLong();
            long hid = room.get("hid").getAsLong();
            JsonObject l = store.listing(hid);
            List<String> photos = l == null ? new ArrayList<String>() : store.photos(l);
            out.add(J.o("thread", String.valueOf(room.get("id").getAsLong()), "messageId", String.valueOf(m.get("msgId").getAsLong()),
                    "message", message, "messageType", type, "sendedAt", J.l(m, "time", 0), "from", Store.rmsgUser(from),
                    "fromName", J.s(person(from), "name", ""), "hname", l == null ? "" : J.s(l, "hname", ""),
                    "itemImgUrl", photos.isEmpty() ? "0" : photos.get(0), "roomType", 0,
                    "mute", J.b(J.obj(room, "mute"), String.valueOf(uid), false),
                    "hid", String.valueOf(hid), "objind", l == null ? "" : J.s(l, "objind", "")));
        }
        out.sort((a, b) -> Long.compare(b.get("sendedAt").getAsLong(), a.get("sendedAt").getAsLong()));
        return J.o("result", J.a(out));
    }

    /** Up to 20 messages, oldest first: the latest, or those before oldestMsgId. */
    private JsonElement list(Call c) {
        long uid = me(c);
        JsonObject room = room(c, uid);
        long before = c.l("oldestMsgId", Long.MAX_VALUE);
        List<JsonObject> older = new ArrayList<>();
        for (JsonElement e : room.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("msgId").getAsLong() < before) older.add(m);
        }
        JsonArray out = new JsonArray();
        for (JsonObject m : older.subList(Math.max(0, older.size() - PAGE), older.size())) out.add(Store.messageJson(room, m));
        return J.o("result", out);
    }

    private JsonElement mute(Call c) {
        long uid = me(c);
        JsonObject room = room(c, uid);
        room.getAsJsonObject("mute").addProperty(String.valueOf(uid), c.b("isMute", false));
        return J.o("result", true);
    }

    /**
     * Stores the message (an image message's JSON array [{"data":url,"type":"image"}] becomes one
     * {"type":"image","url":url} message per image) and publishes each to both members' topics.
     */
    private JsonElement send(Call c) {
        long uid = me(c);
        JsonObject room = room(c, uid);
        String content = c.s("content", "");
        if (content.trim().isEmpty()) throw new Call.Failure(1, "訊息不可空白");
        List<String> contents = new ArrayList<>();
        if (content.trim().startsWith("[")) {
            try {
                for (JsonElement e : JsonParser.parseString(content).getAsJsonArray()) {
                    JsonObject x = e.getAsJsonObject();
                    contents.add(J.o("type", J.s(x, "type", "image"), "url", J.s(x, "data", J.s(x, "url", ""))).toString());
                }
            } catch (RuntimeException e) {
                contents.add(content);
            }
        } else {
            contents.add(content);
        }
        long to = other(room, uid);
        JsonArray sent = new JsonArray();
        for (String text : contents) {
            JsonObject m = store.addMessage(room, uid, text, store.now(), false);
            JsonObject payload = Store.messageJson(room, m);
            sent.add(payload);
            // to the other member and back to the sender (whose open room shows it from there)
            for (long member : new long[] {to, uid}) {
                if (!store.members.containsKey(member)) continue;
                try {
                    broker.publish(Store.topic(member), payload.toString());
                } catch (Exception e) {
                    // stored; the members read it through interactive.msg.list
                }
            }
        }
        return J.o("result", true, "messages", sent);
    }

    private JsonElement read(Call c) {
        long uid = me(c);
        long msgId = c.l("msgId", -1);
        for (JsonObject room : store.rooms) {
            if (!Store.inRoom(room, uid)) continue;
            for (JsonElement e : room.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("msgId").getAsLong() == msgId && m.get("to").getAsLong() == uid) {
                    m.addProperty("read", true);
                    return J.o("result", true);
                }
            }
        }
        return J.o("result", false, "message", "查無此訊息");
    }
}
