/*
 * Drives the app under Robolectric against the test server and checks its realtime messaging end
 * to end. Helpers read the interactive-message connection from the application's RmsgService, and
 * HTTP calls made as another member stand in for messages sent from elsewhere. The main test signs
 * in through the app and checks the broker connection against the cached connect answer. It then
 * follows one message into the unread store, the home badge and the chat list, and forces a
 * takeover by a second client with the same id to check the reconnect. Finally it logs out and
 * checks that the connection, the cache and later messages are all gone.
 */
package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.application.HostedZennotiaApplication;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.rules.Steps;
import com.zennotia.mobile.service.RmsgService;

import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The realtime connection: the Application binds RmsgService; signed in, the main page (and the chat
 * screens) log the service in, which fetches "interactive.mqtt.connect" and connects to the broker (TLS) with
 * the answer's credentials; a message another member sends arrives as an unread row, the home badge and the
 * broadcast the chat list reloads on; a dropped connection comes back; logging out closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    static void agentSays(String text) {
        // Sent over HTTP as member 2001, not through the app, so the signed-in member 1001 gets it
        // as a message from someone else; room 7001 is the key the unread map is checked against
        // below, and a false status fails the test at once.
        assertTrue(Session.callAs(2001, "hua56789", "interactive.msg.send",
                "{\"chatroomId\":7001,\"content\":\"" + text + "\"}").get("status").getAsBoolean());
    }

    static RmsgService.ConnectionInfo connection() {
        // Returns null while the service holds no entry for interactive messages, which is how the
        // test recognises a guest or a logged-out app.
        RmsgService rmsg = ((HostedZennotiaApplication) RuntimeEnvironment.getApplication()).rmsg;
        return rmsg.connections.get(RmsgService.INTERACTIVE_MESSAGE);
    }

    static boolean connected() {
        RmsgService.ConnectionInfo info = connection();
        // Needs both the entry and the live state of the underlying Paho client, because an entry
        // can still be present after its socket has dropped, as the takeover check below relies
        // on.
        return info != null && info.client.getClient().isConnected();
    }

    /**
     * Connected, and still connected once the reconnects that overlapping logins start have run (two
     * screens logging in at once connect the same client id twice; the broker drops one, which reconnects).
     */
    static boolean settledConnection() {
        // The middle wait polls a condition that never holds, so it only lets about four seconds
        // pass for the duplicate-login drop and its reconnect; comparing it with false keeps the
        // chain going, and the last wait then requires the connection to be up again.
        return AppDriver.waitFor(RealtimeTest::connected, 15000) && AppDriver.waitFor(() -> false, 4000) == false
                && AppDriver.waitFor(RealtimeTest::connected, 15000);
    }

    static HomeMenuFragment home(MainPageActivity main) {
        // Scans the main page's current fragments for the home tab; a missing tab throws an
        // AssertionError instead of returning null, so the test fails right here.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMenuFragment) {
                return (HomeMenuFragment) f;
            }
        }
        throw new AssertionError("no home tab");
    }

    @Test
    public void aLocationKnownAtStartGivesTheCity() {
        // the device last seen in Taichung: the first screen after the intro asks the server for its city
        Steps.mainPage(24.179, 120.620);
        // Polls the static city id for up to five seconds, because the lookup answers after the
        // main page has opened.
        assertTrue("city " + ZennotiaApplication.cityId, AppDriver.waitFor(() -> ZennotiaApplication.cityId == 2, 5000));
    }

    @Test
    public void signedInTheAppHearsMessagesReconnectsAndClosesOnLogOut() throws Exception {
        MainPageActivity main = Session.mainPage();
        // Before sign-in the service holds no connection entry at all.
        assertNull("no member, no connection", connection());
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        // Gives the sign-in prompt time to show, since signIn starts by tapping its 登入 button.
        AppDriver.settle(300);
        // The cast holds because signIn returns the screen below the login screen, which here is
        // the recreated main page.
        MainPageActivity signedIn = (MainPageActivity) Session.signIn("ming@example.com", "ming1234");

        assertTrue("connected to the broker", AppDriver.waitFor(RealtimeTest::connected, 15000));
        String info = new RmsgManager(signedIn).loadCachedInfo();
        // The cached connect answer is compared field by field with the live connection; its
        // client id carries member 1001.
        assertTrue(info, RmsgManager.parseClientId(info).startsWith("zn_1001_"));
        assertEquals("zn_1001_m", connection().username);
        assertEquals(RmsgManager.parseChecksum(info), connection().password);
        assertEquals(RmsgManager.parseMqttUrl(info), connection().url);
        // The broker runs on the loopback address over TLS.
        assertTrue(connection().url, connection().url.startsWith("ssl://127.0.0.1:"));

        agentSays("新的開價是2800萬");
        InfoManager unread = new InfoManager(signedIn);
        // One message gives one unread row, and the map below ties that count to room 7001.
        assertTrue("an unread row", AppDriver.waitFor(() -> unread.countUnread() == 1, 10000));
        assertEquals(Collections.singletonMap(7001L, 1), unread.getUnreadRmsgCounts());
        HomeMenuFragment home = home(signedIn);
        assertTrue("the home badge", AppDriver.waitFor(() -> home.chat_badge.badge.getVisibility() == View.VISIBLE, 5000));
        // The badge shows the unread count as its text.
        assertEquals("1", home.chat_badge.badge.getText().toString());

        Session.tappable(signedIn.getWindow().getDecorView(), "互動訊息").performClick();
        // Now that the member is signed in, the same tap opens the chat list instead of asking to
        // sign in.
        ChatListActivity2 list = Session.openNext(ChatListActivity2.class);
        assertTrue(AppDriver.waitFor(() -> list.listView.getChildCount() == 1
                && AppDriver.texts(list.listView.getChildAt(0)).contains("新的開價是2800萬"), 10000));
        // Opening the list pauses the main page and the list logs the service in again, so the
        // test waits for the connection before it sends the next message.
        assertTrue("connected again for the chat list", AppDriver.waitFor(RealtimeTest::connected, 15000));
        agentSays("要不要約週日？");
        // The first row's text changes only if the list reloads on the new-message broadcast.
        assertTrue("the list hears the broadcast", AppDriver.waitFor(
                () -> AppDriver.texts(list.listView.getChildAt(0)).contains("要不要約週日？"), 10000));

        // the broker drops the app's connection (another client takes its session over)
        assertTrue(settledConnection());
        // Kept so the replaced connection can be told apart from the new one.
        RmsgService.ConnectionInfo before = connection();
        // Uses the app's URL, client id and credentials, so the broker gives this client the
        // session and disconnects the app's client.
        MqttAsyncClient intruder = new MqttAsyncClient(connection().url, RmsgManager.parseClientId(info), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName(connection().username);
        options.setPassword(connection().password.toCharArray());
        options.setSocketFactory(SSLContext.getDefault().getSocketFactory());
        intruder.connect(options).waitForCompletion(10000);
        assertTrue("dropped", AppDriver.waitFor(() -> !before.client.getClient().isConnected(), 10000));
        // The service puts a new ConnectionInfo into the map rather than reviving the old one, so
        // the test waits for a different entry that is connected.
        assertTrue("back", AppDriver.waitFor(() -> connection() != before && connected(), 15000));
        assertNotSame(before.client.getClient(), connection().client.getClient());
        // Force-closes the second client so it stops holding the client id before the next message
        // is sent.
        intruder.close(true);
        agentSays("週日下午三點");
        // A third message proves the new connection still delivers to the list.
        assertTrue("heard after reconnecting", AppDriver.waitFor(
                () -> AppDriver.texts(list.listView.getChildAt(0)).contains("週日下午三點"), 10000));

        // Held so its client can still be checked after the entry has been removed.
        RmsgService.ConnectionInfo open = connection();
        // Closes the chat list; the main page resumes, and its right menu holds 登出.
        MainPageActivity back = (MainPageActivity) Session.back();
        Session.tappable(back.rightMenu, "登出").performClick();
        AppDriver.settle(300);
        // Confirms the logout dialog.
        Session.dialogButton("登出");
        // Logging out starts a fresh main page.
        MainPageActivity loggedOut = Session.openNext(MainPageActivity.class);
        assertTrue("closed", AppDriver.waitFor(() -> connection() == null, 10000));
        assertFalse(open.client.getClient().isConnected());
        // The cached connect answer is cleared as well, so no old credentials remain for the next
        // login.
        assertNull(new RmsgManager(loggedOut).loadCachedInfo());
        agentSays("還在嗎？");
        // Two seconds in which a connection that was still open would have stored the message as
        // unread.
        AppDriver.settle(2000);
        assertEquals(0, new InfoManager(loggedOut).countUnread());
    }
}
