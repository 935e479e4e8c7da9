/*
 * Robolectric tests of FcmMsgService. push builds an FCM RECEIVE intent with the message fields,
 * starts the service with it, and waits up to 3 s for a notification whose text equals the message
 * with its "+" read as a space (第1則+通知 is looked for as 第1則 通知). check asserts a notification's
 * channel, big title and the screen its content intent opens, and callsDuring captures the stub
 * server's trace output to show which calls ran. The static counter sent, reset before each test,
 * makes each message's id, text and start id unique.
 */
package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.ItemAdvPushActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.ItemRecActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.NewsActivity;
import com.zennotia.mobile.activity.PrsnlNewsActivity;
import com.zennotia.mobile.activity.PubInStockItemListActivity;
import com.zennotia.mobile.activity.PushWvActivity;
import com.zennotia.mobile.activity.QuotActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellMktAnalyzeIntroActivity;
import com.zennotia.mobile.activity.StartActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.service.FcmMsgService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications: FcmMsgService started by the push service with a data message, as Android starts it;
 * the notification each type posts (channel, title, text, style), the screen its tap opens, the unread rows and
 * badges; a tap on one opens its screen and sends "app.notification.click"; a new token is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The number of pushes made so far in the current test; push and find build their texts from
     * it.
     */
    static int sent;

    @Before
    public void resetServer() {
        AppDriver.server();
        // Reset so the first push of each test is "n1", as the news check relies on.
        sent = 0;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push service hands FcmMsgService a data message; returns the notification it posted, or null. */
    static Notification push(String type, String value) {
        sent++;
        // Extras as the service reads them: sender, type, id "n"+sent, text, value as JSON or a
        // plain id, and the current time as created_at.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "zennotia").putExtra("message_type_rky", type).putExtra("message_id", "n" + sent)
                .putExtra("message", "第" + sent + "則+通知").putExtra("message_value", value)
                .putExtra("created_at", String.valueOf(System.currentTimeMillis()));
        // The service is created and then given the intent, with sent as its start id.
        Robolectric.buildService(FcmMsgService.class, message).create().startCommand(0, sent);
        // A one-slot array lets the lambda store the match. waitFor's result is ignored, so a push
        // that posts nothing within 3000 ms returns null.
        final Notification[] posted = new Notification[1];
        AppDriver.waitFor(() -> (posted[0] = find("第" + sent + "則 通知")) != null, 3000);
        return posted[0];
    }

    static Notification find(String text) {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // A notification with no text becomes the string "null" through String.valueOf and
            // never matches.
            if (text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The screen a tap on the notification opens (its content intent, sent). */
    static Intent tap(Notification n) throws Exception {
        // Sending the content intent starts its activity, which nextStarted catches within 2000
        // ms.
        n.contentIntent.send();
        return AppDriver.nextStarted(2000);
    }

    /** A notification the type posts: its channel, the big title, the screen it opens. */
    static Intent check(String type, String value, String channel, String title, Class<?> screen) throws Exception {
        Notification n = push(type, value);
        assertNotNull("type " + type + " posted nothing", n);
        assertEquals("type " + type, channel, n.getChannelId());
        assertEquals("type " + type, title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)));
        Intent opens = tap(n);
        assertEquals("type " + type, screen.getName(), opens.getComponent().getClassName());
        return opens;
    }

    /** The server calls made while running r (the server's trace lines). */
    static String callsDuring(Runnable r) {
        // System.out is replaced and the trace property is set only while r runs; the finally
        // block restores both even if r throws.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setProperty("stubserver.trace", "true");
        System.setOut(new PrintStream(seen, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.clearProperty("stubserver.trace");
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void eachPushPostsItsNotificationAndATapOpensItsScreen() throws Exception {
        MainPageActivity main = Session.mainPage();
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        AppDriver.settle(300);
        // The signed-in member is agent hua, so pushes meant for an agent are posted.
        Session.signIn("hua@agent.example", "hua56789");
        AppDriver.settle(2000);
        Session.home();

        // The first push of the test is "n1", and its nmsg_id carries that message id to
        // NewsActivity.
        assertEquals("n1", check("5", "{\"title\":\"官方快訊\"}", "news", "官方快訊", NewsActivity.class).getStringExtra("nmsg_id"));
        // When the value has no title, the big title falls back to 安居房訊; types 5, 15 and 8 show
        // the title given in their values.
        assertEquals("官方訊息", check("5", "{\"href\":\"https://news.example/holiday\"}", "news", "安居房訊",
                WvActivity.class).getStringExtra("tit"));
        assertEquals("adv_cus", check("6", "{\"href\":\"adv\"}", "default", "安居房訊",
                ItemAdvPushActivity.class).getStringExtra("funcK"));
        assertEquals("adv_cus_call", check("7", "{\"href\":\"adv\"}", "default", "安居房訊",
                ItemAdvPushActivity.class).getStringExtra("funcK"));
        // The type 6 notification is still present after the type 7 one is posted, so they do not
        // share a notification slot.
        assertNotNull("the type 7 push keeps the type 6 one", find("第3則 通知"));
        // This chat push is addressed to zn_2001_m, the signed-in agent, so it is posted and opens
        // room 7001.
        assertEquals("7001", check("9", "{\"chatroomId\":\"7001\",\"msgId\":\"100002\",\"toId\":\"zn_2001_m\",\"isBot\":\"0\"}",
                "default", "安居房訊", ChatActivity2.class).getStringExtra("chatroomId"));
        check("12", "{}", "default", "安居房訊", PrsnlNewsActivity.class);
        assertEquals(15, check("15", "{\"title\":\"推薦好屋\"}", "recomitem", "推薦好屋",
                IntelActivity.class).getIntExtra("type", 0));
        check("16", "{}", "recomnewitem", "安居房訊", IntelActivity.class);
        assertEquals("3005", check("17", "{\"hid\":\"3005\",\"fromType\":\"priceCut\",\"fromId\":\"1\"}", "recompricecut",
                "安居房訊", SellItemDetailActivity3.class).getStringExtra("hid"));
        check("20", "{\"hid\":\"3008\",\"objind\":\"R\"}", "other", "安居房訊", RentItemDetailActivity3.class);
        check("22", "{\"action\":\"quotation\"}", "other", "安居房訊", QuotActivity.class);
        check("26", "{\"communityName\":\"大安森林\",\"zipcode\":\"106\",\"city\":\"1\"}", "default", "安居房訊",
                SellItemListActivity3.class);
        check("31", "{\"conditionKey\":\"k1\",\"ehid\":\"3001\"}", "recomitem", "安居房訊", StartActivity.class);
        check("8", "{\"href\":\"https://x.example/rec\",\"title\":\"為您推薦\"}", "other", "為您推薦", ItemRecActivity.class);
        check("18", "{\"action\":\"customer_manage\"}", "default", "安居房訊", WvActivity.class);
        check("19", "{\"action\":\"customer_manage\"}", "other", "安居房訊", WvActivity.class);
        assertEquals("favls", check("21", "{\"action\":\"sell\",\"close\":\"1\"}", "other", "安居房訊",
                MainPageActivity.class).getStringExtra("act"));
        check("23", "{}", "other", "安居房訊", SellMktAnalyzeIntroActivity.class);
        check("24", "{}", "default", "安居房訊", PubInStockItemListActivity.class);
        check("25", "{\"ehid\":\"3001\"}", "default", "安居房訊", SellItemDetailActivity3.class);
        check("27", "{\"url\":\"https://x.example/realprice\"}", "default", "安居房訊", WvActivity.class);
        check("28", "{}", "default", "安居房訊", ItemMapSearchActivity.class);
        check("29", "{\"url\":\"https://x.example/event\",\"autoLogin\":\"1\"}", "default", "安居房訊", PushWvActivity.class);
        check("30", "{\"native\":\"overdue_onsale\"}", "default", "安居房訊", PushWvActivity.class);
        check("2", "2001", "default", "安居房訊", MemLoginActivity.class);
        // A type 32 push with an img address on the stub server posts a notification with the
        // BigPictureStyle template.
        Notification picture = push("32", "{\"conditionKey\":\"k2\",\"title\":\"新物件\",\"img\":\""
                + System.getProperty("zennotia.server") + "/img/banner.png\"}");
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        // The sorted-item text is built from sortedNums, so push's search for the numbered text
        // times out after 3 s; find then looks up 已成功更新3個物件 and expects no content intent.
        push("3", "{\"type\":\"sorted_item\",\"data\":{\"sortedNums\":\"3\"}}");
        assertNull("no screen to open", find("已成功更新3個物件").contentIntent);

        // Unread counts are read from InfoManager after all the pushes above.
        InfoManager.BadgeCounts unread = new InfoManager(main).getBadgeCounts();
        assertEquals(1, unread.getRmsgMsg());
        assertEquals(2, unread.getAdvCusts());
        assertEquals(3, unread.getRecomTotal());
        assertEquals(2, unread.getSearchSubscribe());
        assertEquals(1, unread.getQuot());

        // back in the app, the home badges show them; a tap on the news push opens the news with its receipt
        MainPageActivity back = (MainPageActivity) Session.reopen();
        // home stays null unless the reopened main page holds a HomeMenuFragment, and the badge
        // reads below depend on it.
        HomeMenuFragment home = null;
        for (Fragment f : back.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMenuFragment) {
                home = (HomeMenuFragment) f;
            }
        }
        AppDriver.settle(500);
        assertEquals("1", home.chat_badge.badge.getText().toString());
        assertEquals("3", home.host_badge.badge.getText().toString());
        // The intent from tapping the first news push is opened inside callsDuring, so its
        // app.notification.click call shows up in the trace.
        Intent news = tap(find("第1則 通知"));
        String calls = callsDuring(() -> Session.open(news));
        assertTrue(calls, calls.contains("app.notification.click -> 0"));
        Activity shown = Session.screens.peekLast().get();
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(shown).contains("新版地圖找房上線囉！"), 5000));
    }

    @Test
    public void pushesNotForThisMemberAreDropped() throws Exception {
        MainPageActivity main = Session.mainPage();
        // While signed out, a type 6 push posts nothing.
        assertNull("signed out: no reservation push", push("6", "{\"href\":\"adv\"}"));
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        AppDriver.settle(300);
        Session.signIn("ming@example.com", "ming1234");
        AppDriver.settle(2000);
        Session.home();

        // As member ming (1001), each of these pushes is dropped: a chat for zn_2001_m, type 2
        // with 2001, type 12 for a non-agent, type 3 without sorted_item, and an unknown type.
        // Each one waits the full 3 s.
        assertNull("another member's chat", push("9", "{\"chatroomId\":\"7001\",\"msgId\":\"1\",\"toId\":\"zn_2001_m\",\"isBot\":\"0\"}"));
        assertNull("another member's password", push("2", "2001"));
        assertNull("not an agent", push("12", "{}"));
        assertNull("not a sorted-item message", push("3", "{\"type\":\"other\"}"));
        assertNull("no type", push("x", "{}"));
        assertEquals(0, shadowOf(notifications()).size());
        // Nothing was posted and no unread row was stored.
        assertEquals(0, new InfoManager(main).countUnread());

        // The same msgId 100002 for zn_1001_m is pushed twice; both pushes post a notification,
        // but unread rows count it once.
        assertNotNull(push("9", "{\"chatroomId\":\"7001\",\"msgId\":\"100002\",\"toId\":\"zn_1001_m\",\"isBot\":\"0\"}"));
        assertNotNull(push("9", "{\"chatroomId\":\"7001\",\"msgId\":\"100002\",\"toId\":\"zn_1001_m\",\"isBot\":\"0\"}"));
        assertEquals("the same message is one unread row", 1, new InfoManager(main).countUnread());
    }

    @Test
    public void aNewTokenIsRegistered() {
        // A NEW_TOKEN intent delivers the token; the test waits until MemberManager has stored it
        // locally and expects the trace to show the app.user.initial call.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-2");
        String calls = callsDuring(() -> {
            Robolectric.buildService(FcmMsgService.class, token).create().startCommand(0, 1);
            AppDriver.waitFor(() -> "fcm-token-2".equals(
                    new MemberManager(RuntimeEnvironment.getApplication()).getLocalFcmToken()), 5000);
        });
        assertTrue(calls, calls.contains("app.user.initial -> 0"));
        assertEquals("fcm-token-2", new MemberManager(RuntimeEnvironment.getApplication()).getLocalFcmToken());
    }
}
