/*
 * Shows the member's chat rooms, ordered by the time of their last message. onResume and received
 * broadcasts call loadRooms, which registers an RmsgManager callback. Once that callback reports a
 * client id, the interactive.chat.list request is sent, and onRequestSuccess passes the result
 * array to showRooms. showRooms rebuilds rooms and roomData together, keyed by thread, so openRoom
 * can pass hid and objind to ChatActivity2 along with the row's own fields. onActivityResult
 * patches the matching row with the returned last message and re-sorts the list without a new
 * request.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.ChatMessage;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.ui.ChatMessageAdapter;
import com.zennotia.mobile.ui.ToolbarController;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 互動訊息: the member's chat rooms (interactive.chat.list), newest message first. Each row is the
 * room's last message; a tap opens the room in ChatActivity2, whose result updates the row.
 */
public class ChatListActivity2 extends AppBaseActivity {

    /**
     * Compared in onActivityResult to pick out results from ChatActivity2.
     */
    public static final int REQUEST_CHAT = 1;

    /**
     * Room type of an ordinary chat between two members. Any other type (1: the assistant bot) is
     * a special room: it shows a fixed icon and the sender's name, and takes no input.
     */
    public static final int ROOM_TYPE_NORMAL = 0;

    public ToolbarController toolbar;
    public ListView listView;
    public View emptyView;
    public ChatMessageAdapter<ChatMessage> adapter;
    /**
     * Cleared and refilled in place rather than reassigned, because this list was given to the
     * adapter when it was created.
     */
    public final List<ChatMessage> rooms = Collections.synchronizedList(new ArrayList<ChatMessage>());
    /**
     * The room JSON of each row by chatroom id, for what ChatMessage does not hold (hid, objind).
     */
    public final Map<String, JsonObject> roomData = new HashMap<String, JsonObject>();

    /**
     * Returns true for every type except 0.
     */
    public static boolean isSpecialRoom(int roomType) {
        return roomType != ROOM_TYPE_NORMAL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        toolbar = new ToolbarController(this).setTitle(getString(R.string.chat_login_title));

        listView = (ListView) findViewById(R.id.chat_room_list);
        emptyView = findViewById(R.id.chat_room_empty);
        adapter = new ChatMessageAdapter<ChatMessage>(this, R.layout.item_chat_room, rooms);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRoom((ChatMessage) adapter.getItem(position));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a member, only the login prompt is shown and the rows stay as they were.
        if (getCurrentMember() == null) {
            askLogin(getString(R.string.chat_login_title), getString(R.string.chat_login_message));
            return;
        }
        loadRooms();
    }

    /**
     * A new message arrived (the view-state broadcast): the rooms are read again.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        // Broadcasts are ignored while no member is logged in.
        if (getCurrentMember() != null) {
            loadRooms();
        }
    }

    public void loadRooms() {
        // The progress dialog appears only while the list is empty; a refresh keeps the current
        // rows on screen with no dialog.
        if (rooms.isEmpty()) {
            showProgress("訊息載入中");
        }
        // The request is sent only from this callback; on an error it dismisses the progress
        // dialog that may have been shown above.
        setCallback(new RmsgManager.ConnectCallback() {
            @Override
            public void onResult(String info, String err) {
                if (err != null) {
                    LOG.error(err);
                    dismissProgress();
                    showToast(getString(R.string.err_network));
                    return;
                }
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                // The client id is parsed from the info string the callback received.
                params.put("clientId", RmsgManager.parseClientId(info));
                new ApiRequest(ChatListActivity2.this, "interactive.chat.list", params).execute();
            }
        });
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        dismissProgress();
        // Shows the server's message when there is one, otherwise a generic data error, and leaves
        // the list unchanged.
        if (!response.getStatus() || response.empty()) {
            showToast(StringUtils.isEmpty(response.getMessage()) ? getString(R.string.txt_data_error) : response.getMessage());
            return;
        }
        try {
            JsonObject data = new JsonParser().parse(response.getJsonData()).getAsJsonObject();
            // A missing or non-array result is treated as an empty list, so the empty view shows
            // instead of an error.
            JsonArray result = data.has("result") && data.get("result").isJsonArray()
                    ? data.getAsJsonArray("result") : new JsonArray();
            showRooms(result);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            showErrorToast();
        }
    }

    /**
     * Each room element carries the ChatMessage fields of its last message: thread (the chatroom
     * id), messageId, message, messageType, sendedAt, from, fromName, hname, itemImgUrl, roomType,
     * mute; and hid and objind of its item.
     */
    public void showRooms(JsonArray result) {
        Gson gson = new Gson();
        List<ChatMessage> loaded = new ArrayList<ChatMessage>();
        roomData.clear();
        // An element that is not an object throws, and the exception is caught in onRequestSuccess
        // before rooms is touched.
        for (JsonElement element : result) {
            JsonObject room = element.getAsJsonObject();
            ChatMessage row = gson.fromJson(room, ChatMessage.class);
            // Rows without a thread are skipped, since there would be no key for roomData and no
            // room to open.
            if (row.getThread() == null) {
                continue;
            }
            // A null time becomes 0, so the comparator can unbox it, and such rows sort last.
            if (row.getSendedAt() == null) {
                row.setSendedAt(0L);
            }
            // When two elements share a thread, both rows are listed, but roomData keeps only the
            // later element.
            roomData.put(row.getThread(), room);
            loaded.add(row);
        }
        sortRooms(loaded);
        rooms.clear();
        rooms.addAll(loaded);
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the list is visible.
        emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(rooms.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void sortRooms(List<ChatMessage> list) {
        Collections.sort(list, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                // Sorts newest first: rows sent at 100 and 200 come out as 200, then 100.
                return Long.compare(b.getSendedAt(), a.getSendedAt());
            }
        });
    }

    public void openRoom(ChatMessage row) {
        if (row == null || isRepeatTap()) return;
        JsonObject room = roomData.get(row.getThread());
        Intent intent = new Intent(this, ChatActivity2.class);
        intent.putExtra("chatroomId", row.getThread());
        intent.putExtra("roomType", row.getRoomType());
        intent.putExtra("hname", row.getHname());
        intent.putExtra("nickName", row.getFromName());
        intent.putExtra("avatar", row.getItemImgUrl());
        // hid and objind are passed only when present and not JSON null; getAsString turns a
        // numeric JSON value into a string as well.
        if (room != null && room.has("hid") && !room.get("hid").isJsonNull()) {
            intent.putExtra("hid", room.get("hid").getAsString());
        }
        if (room != null && room.has("objind") && !room.get("objind").isJsonNull()) {
            intent.putExtra("objind", room.get("objind").getAsString());
        }
        startActivityForResult(intent, REQUEST_CHAT);
    }

    /**
     * The room's last message comes back from ChatActivity2 and is shown at once; the next load
     * brings the rest (its mute state).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry data update a row.
        if (requestCode != REQUEST_CHAT || resultCode != RESULT_OK || data == null) return;
        String chatroomId = data.getStringExtra("chatroomId");
        // Without lastmsg the row is left unchanged until the next load.
        if (chatroomId == null || !data.hasExtra("lastmsg")) return;
        for (ChatMessage row : rooms) {
            if (chatroomId.equals(row.getThread())) {
                row.setMessage(data.getStringExtra("lastmsg"));
                row.setMessageType("text");
                // A missing lastmsgts keeps the row's current time.
                row.setSendedAt(data.getLongExtra("lastmsgts", row.getSendedAt()));
                break;
            }
        }
        // Re-sorting moves the updated room to its new place, normally the top.
        sortRooms(rooms);
        adapter.notifyDataSetChanged();
    }
}
