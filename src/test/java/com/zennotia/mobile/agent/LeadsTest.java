package com.zennotia.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemAdvPushActivity;
import com.zennotia.mobile.activity.ItemRecActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.home.Journey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The agent's customer leads: 預約客戶 on the home page, the reservation / call-back pushes (6 / 7) and
 * the recommendation push (8), each opening its page signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

    private String base;

    @Before
    public void resetServer() {
        base = AppDriver.server().baseUrl();
    }

    /** The agent signed in; then frames come with the clock, as a display paces them (the lead badge's
     *  endless wobble takes no frames while the looper only idles). */
    static MainPageActivity agent() {
        MainPageActivity main = AgentSteps.agentHome();
        ShadowChoreographer.setPaused(true);
        return main;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push of type with its message_value; the notification it posted, or null. */
    static Notification push(String type, String value) {
        notifications().cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("message_type_rky", type);
        data.put("message_id", "m" + type + value.hashCode());
        data.put("message", "新的客戶");
        data.put("message_value", value);
        data.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
        Journey.push(data);
        AppDriver.settle(300);
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The notification tapped: the screen it opens, launched. */
    static <T extends WvActivity> T open(Notification n, Class<T> screen) throws Exception {
        assertNotNull("no notification", n);
        n.contentIntent.send();
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    static String loaded(WvActivity page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /**
     * 預約客戶 opens the reservations page signed in; a call-back push (page named adv_cus_call) the
     * call-backs; a recommendation push its page under its title, or 推薦物件 when it has none.
     */
    @Test
    public void leadPagesFromHomeAndPushes() throws Exception {
        MainPageActivity main = agent();
        String signedIn = "?memberId=2001&memberPass=" + new com.zennotia.mobile.manager.MemberManager(main).getMember().getEncPass();
        Intent intent = AgentSteps.tapHome(main, "預約客戶");
        ItemAdvPushActivity reservations = AppDriver.launch(intent);
        assertEquals(base + "/web/adv_cus" + signedIn, loaded(reservations));
        assertTrue(AppDriver.texts(reservations).contains("預約客戶"));

        ItemAdvPushActivity callBacks = open(push("7", "{\"href\":\"adv_cus_call\"}"), ItemAdvPushActivity.class);
        assertEquals(base + "/web/adv_cus_call" + signedIn, loaded(callBacks));
        assertTrue(AppDriver.texts(callBacks).contains("回電客戶"));

        ItemRecActivity rec = open(push("8", "{\"href\":\"" + base + "/web/rec/3001\",\"title\":\"為您推薦\"}"), ItemRecActivity.class);
        assertEquals(base + "/web/rec/3001", loaded(rec));
        assertTrue(AppDriver.texts(rec).contains("為您推薦"));
        rec = open(push("8", "{\"href\":\"" + base + "/web/rec/3002\"}"), ItemRecActivity.class);
        assertEquals(base + "/web/rec/3002", loaded(rec));
        assertTrue(AppDriver.texts(rec).contains("推薦物件"));
    }

    /**
     * A lead push names its page by URL as well; one tapped after the agent logged out asks for the login
     * and shows nothing; signed out, lead pushes are dropped.
     */
    @Test
    public void leadPushesNeedTheAgent() throws Exception {
        MainPageActivity main = agent();
        ItemAdvPushActivity page = open(push("6", "{\"href\":\"" + base + "/web/adv_cus/7\"}"), ItemAdvPushActivity.class);
        assertTrue(loaded(page), loaded(page).startsWith(base + "/web/adv_cus/7?memberId=2001&memberPass="));
        assertTrue(AppDriver.texts(page).contains("預約客戶"));

        Notification later = push("7", "{\"href\":\"adv_cus_call\"}");
        main.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
        AgentSteps.tap(main.findViewById(R.id.logout_link));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(1500);
        AppDriver.nextStarted(2000); // the main page again, signed out
        later.contentIntent.send();
        Intent intent = AppDriver.nextStarted(2000);
        ItemAdvPushActivity signedOut = AppDriver.launch(intent);
        assertTrue(signedOut.isFinishing());
        assertEquals(MemLoginActivity.class.getName(), AppDriver.nextStarted(2000).getComponent().getClassName());
        assertEquals(null, loaded(signedOut));
        assertEquals("signed out, no lead push", null, push("6", "{\"href\":\"adv_cus\"}"));
    }
}
