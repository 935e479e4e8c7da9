/*
 * Robolectric tests of chat. rooms() goes from the main page through sign-in to ChatListActivity2
 * and waits for its rows, openFirstRoom opens the first room's ChatActivity2 and waits for its
 * messages, and messages() and last() read the room's chat adapter. agentSays posts into room 7001
 * as agent 2001 through Session.callAs, which lets a test put messages on the server before the
 * app loads them or while a room is open. The w411dp-h2000dp qualifiers give a tall screen;
 * ListView.getChildAt only reaches rows that are laid out, so row lookups depend on that height.
 */
package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.activity.ExplorerActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.data.ChatMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat: home 互動訊息 → (sign in) → the member's rooms (ChatListActivity2) → a room (ChatActivity2):
 * its messages page by page, text and picture messages sent, the other member's message arriving through
 * the broker while the room is open, the bell muting the room. Member 1001 chats with agent 2001 in room 7001.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ChatTest {

    /**
     * The member id agentSays signs in with; the class comment names it as the agent in room 7001.
     */
    static final long AGENT = 2001;

    @Before
    public void resetServer() {
        AppDriver.server();
        // Location permissions are granted through the shadow application before each test, so
        // permission checks report them as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The agent, on his own phone, writes in room 7001. */
    static void agentSays(String text) {
        // callAs makes the interactive.msg.send call as the agent, and the test fails unless the
        // reply's status is true.
        assertTrue(Session.callAs(AGENT, "hua56789", "interactive.msg.send",
                "{\"chatroomId\":7001,\"content\":\"" + text + "\"}").get("status").getAsBoolean());
    }

    /** The app from its start: 互動訊息 asks to sign in; signed in, 互動訊息 opens the rooms. */
    static ChatListActivity2 rooms() {
        MainPageActivity main = Session.mainPage();
        // The first tap, made while signed out, leads to sign-in; signIn returns the main page,
        // and a second tap on 互動訊息 opens the rooms.
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        AppDriver.settle(300);
        main = (MainPageActivity) Session.signIn("ming@example.com", "ming1234");
        AppDriver.settle(700);
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        ChatListActivity2 list = Session.openNext(ChatListActivity2.class);
        assertTrue("the rooms", AppDriver.waitFor(() -> list.listView.getChildCount() > 0, 10000));
        return list;
    }

    static ChatActivity2 openFirstRoom(ChatListActivity2 list) {
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        ChatActivity2 chat = Session.openNext(ChatActivity2.class);
        assertTrue("the messages", AppDriver.waitFor(() -> !chat.chatAdapter.isEmpty(), 10000));
        return chat;
    }

    static List<String> messages(ChatActivity2 chat) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < chat.chatAdapter.getCount(); i++) {
            ChatMessage m = (ChatMessage) chat.chatAdapter.getItem(i);
            // Outgoing messages get "> " and incoming ones (isComming) get "< ", so the expected
            // lists read as a conversation.
            out.add((m.isComming() ? "< " : "> ") + m.getMessage());
        }
        return out;
    }

    static ChatMessage last(ChatActivity2 chat) {
        // The adapter must not be empty; openFirstRoom already waits for that.
        return (ChatMessage) chat.chatAdapter.getItem(chat.chatAdapter.getCount() - 1);
    }

    /**
     * The list pulled down at its top: the pull view's listener, as the view calls it when the finger is
     * released (Robolectric lays its pull header out with no height, so a drawn gesture never gets there).
     */
    static void pullDown(ChatActivity2 chat) {
        chat.listView.getOnRefreshListener().onRefresh(chat.listView);
    }

    @Test
    public void aRoomShowsItsMessagesSendsAndHearsTheOtherMember() {
        // The agent writes before the app loads the room, so this becomes both the room row's
        // latest text and the fourth of the room's messages.
        agentSays("請問您方便幾點到？");
        ChatListActivity2 list = rooms();
        List<String> row = AppDriver.texts(list.listView.getChildAt(0));
        assertTrue(row.toString(), row.containsAll(Arrays.asList("大安森林公園景觀三房", "陳大華", "請問您方便幾點到？")));

        ChatActivity2 chat = openFirstRoom(list);
        AppDriver.print(chat);
        assertEquals("大安森林公園景觀三房", ((android.widget.TextView) chat.findViewById(R.id.page_title)).getText().toString());
        assertEquals("2880萬", chat.priceText.getText().toString());
        // The room's three seeded messages come first, then the agent's message from the start of
        // the test.
        assertEquals(Arrays.asList("> 您好，請問這間還可以看屋嗎？", "< 可以的，這週末都有空檔。", "> 那週六下午兩點可以嗎？",
                "< 請問您方便幾點到？"), messages(chat));

        chat.inputEdit.setText("週六下午兩點見");
        chat.sendButton.performClick();
        // The count reaches 5 only after the sent text comes back from the broker, and the input
        // box is cleared by then.
        assertTrue("my message, back from the broker", AppDriver.waitFor(() -> chat.chatAdapter.getCount() == 5, 10000));
        assertEquals("> 週六下午兩點見", messages(chat).get(4));
        assertEquals("", chat.inputEdit.getText().toString());

        // While the room is open, the agent's next message must arrive without a reload, making
        // the count 6.
        agentSays("好的，到時見");
        assertTrue("the agent's answer, while the room is open",
                AppDriver.waitFor(() -> chat.chatAdapter.getCount() == 6, 10000));
        assertEquals("< 好的，到時見", messages(chat).get(5));
        assertTrue(AppDriver.texts(chat).contains("好的，到時見"));

        // Back on the list, the first row now shows the newest message.
        Session.back();
        assertTrue(AppDriver.texts(list.listView.getChildAt(0)).contains("好的，到時見"));
    }

    @Test
    public void olderMessagesPageInAnEmptyMessageIsRefusedAndTheBellMutes() {
        // 22 agent messages plus the 3 seeded make 25; the room loads the latest 20, so the first
        // shown is 第3則 and a pull fetches the 5 older ones: the 3 seeded, then 第1則 and 第2則.
        for (int i = 1; i <= 22; i++) {
            agentSays("第" + i + "則");
        }
        ChatListActivity2 list = rooms();
        ChatActivity2 chat = openFirstRoom(list);
        List<String> shown = messages(chat);
        assertEquals(20, shown.size());
        assertEquals("< 第3則", shown.get(0));
        assertEquals("< 第22則", shown.get(19));

        pullDown(chat);
        assertTrue("the 5 older ones", AppDriver.waitFor(() -> chat.chatAdapter.getCount() == 25, 10000));
        assertEquals("> 您好，請問這間還可以看屋嗎？", messages(chat).get(0));
        // Nothing older is left, so the room removes its refresh listener and shows the all-loaded
        // toast.
        pullDown(chat);
        assertTrue("no more", AppDriver.waitFor(() -> chat.listView.getOnRefreshListener() == null, 10000));
        assertEquals("您所有的對話記錄均已載入完畢！", ShadowToast.getTextOfLatestToast());

        AppDriver.settle(700);
        // Input of only spaces is refused with 請輸入訊息, and the count stays at 25.
        chat.inputEdit.setText("   ");
        chat.sendButton.performClick();
        AppDriver.settle(1000);
        assertEquals("請輸入訊息", ShadowToast.getTextOfLatestToast());
        assertEquals(25, chat.chatAdapter.getCount());
        chat.inputEdit.setText("車位 <B2> & B3\n到時見");
        chat.sendButton.performClick();
        assertTrue("a line break and markup-like signs, shown as written", AppDriver.waitFor(
                () -> AppDriver.texts(chat).contains("車位 <B2> & B3\n到時見"), 10000));

        ImageView bell = chat.findViewById(R.id.arrow_image);
        // Before the tap the bell shows btn_circle_bell_silent; after the dialog is confirmed,
        // chat.mute turns true and the drawable becomes btn_circle_bell_active.
        assertEquals(R.drawable.btn_circle_bell_silent, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // The tap goes to the bell's tappable parent, which opens the confirmation dialog.
        Session.tappableParent(bell).performClick();
        AppDriver.settle(300);
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("你是否確定要關閉提醒？"));
        Session.dialogButton("確定");
        assertTrue("muted", AppDriver.waitFor(() -> chat.mute, 10000));
        assertEquals(R.drawable.btn_circle_bell_active, shadowOf(bell.getDrawable()).getCreatedFromResId());

        // After going back, the room's row on the list shows its mute icon.
        Session.back();
        assertTrue("the room's row shows it muted", AppDriver.waitFor(
                () -> list.listView.getChildAt(0).findViewById(R.id.mute_icon).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void aPickedPictureIsSentAsAPictureMessage() throws Exception {
        // Camera and storage permissions are granted, so the image button goes straight to the
        // ExplorerActivity picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity2 chat = openFirstRoom(rooms());
        AppDriver.settle(700);
        chat.imageButton.performClick();
        Intent picker = AppDriver.nextStarted(3000);
        assertEquals(ExplorerActivity.class.getName(), picker.getComponent().getClassName());

        // A 120×80 PNG is written to the cache directory and returned as the picker's single URI
        // in EXTRA_RESULT_URIS.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "door.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picked = new Intent().putParcelableArrayListExtra(ExplorerActivity.EXTRA_RESULT_URIS,
                new ArrayList<>(Arrays.asList(Uri.fromFile(photo))));
        shadowOf((Activity) chat).receiveResult(picker, Activity.RESULT_OK, picked);

        // The room's 3 seeded messages plus the picture make 4 once the broker echoes it back.
        assertTrue("the picture, back from the broker", AppDriver.waitFor(() -> chat.chatAdapter.getCount() == 4, 10000));
        ChatMessage sent = last(chat);
        assertFalse(sent.isComming());
        assertEquals("image", sent.getMessageType());
        // The picked PNG arrives as a base64 JPEG data URL with message type "image".
        assertTrue(sent.getMessage(), sent.getMessage().startsWith("data:image/jpeg;base64,"));
        // Row 3 is read from the wrapped list inside the pull-to-refresh view; in a picture row,
        // the image view is visible and the text view is gone.
        View row = chat.listView.getRefreshableView().getWrappedList().getChildAt(3);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_message).getVisibility());
    }
}
