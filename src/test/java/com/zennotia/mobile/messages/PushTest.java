package com.zennotia.mobile.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.service.FcmMsgService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostAsAndroid.class)
public class PushTest {

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    static void push(String... kv) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        Robolectric.buildService(FcmMsgService.class, intent).create().startCommand(0, 1);
        AppDriver.settle(1500);
    }

    @Test
    public void explore() throws Exception {
        MainPageActivity main = Session.mainPage();
        Session.tappable(main.getWindow().getDecorView(), "互動訊息").performClick();
        AppDriver.settle(300);
        main = (MainPageActivity) Session.signIn("hua@agent.example", "hua56789");
        AppDriver.settle(2000);
        Session.home();
        String[][] msgs = {
            {"2", "2001"},
            {"3", "{\"type\":\"sorted_item\",\"data\":{\"sortedNums\":\"3\"}}"},
            {"5", "{\"title\":\"官方快訊\"}"},
            {"5", "{\"href\":\"http://x.example/web/news/map\"}"},
            {"6", "{\"href\":\"adv\"}"},
            {"7", "{\"href\":\"advcall\"}"},
            {"8", "{\"href\":\"http://x/rec\",\"title\":\"推薦\"}"},
            {"9", "{\"chatroomId\":\"7001\",\"msgId\":\"100002\",\"toId\":\"zn_2001_m\",\"isBot\":\"0\"}"},
            {"12", "{}"},
            {"15", "{}"},
            {"16", "{}"},
            {"17", "{\"hid\":\"3005\",\"fromType\":\"priceCut\",\"fromId\":\"1\"}"},
            {"18", "{\"action\":\"customer_manage\"}"},
            {"19", "{\"action\":\"customer_manage\"}"},
            {"20", "{\"hid\":\"3008\",\"objind\":\"R\"}"},
            {"21", "{\"action\":\"sell\",\"close\":\"1\"}"},
            {"22", "{\"action\":\"quotation\"}"},
            {"23", "{}"},
            {"24", "{}"},
            {"25", "{\"ehid\":\"3001\"}"},
            {"26", "{\"communityName\":\"大安森林\",\"zipcode\":\"106\",\"city\":\"1\"}"},
            {"27", "{\"url\":\"http://x/web/realprice\"}"},
            {"28", "{}"},
            {"29", "{\"url\":\"http://x/web/event\",\"autoLogin\":\"1\"}"},
            {"30", "{\"native\":\"overdue_onsale\"}"},
            {"31", "{\"conditionKey\":\"k1\",\"ehid\":\"3001\"}"},
            {"32", "{\"conditionKey\":\"k2\",\"img\":\"" + System.getProperty("zennotia.server") + "/img/banner.png\"}"},
        };
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int n = 0;
        for (String[] m : msgs) {
            n++;
            int before = shadowOf(nm).getAllNotifications().size();
            push("message_type_rky", m[0], "message_id", "m" + n, "message", "第" + n + "則+通知", "message_value", m[1], "created_at", String.valueOf(System.currentTimeMillis()));
            System.out.println("type " + m[0] + " notifications " + before + " -> " + shadowOf(nm).getAllNotifications().size());
        }
        for (Notification no : shadowOf(nm).getAllNotifications()) {
            PendingIntent pi = no.contentIntent;
            Intent target = pi == null ? null : shadowOf(pi).getSavedIntent();
            System.out.println("  " + no.getChannelId() + " title=" + no.extras.getCharSequence(Notification.EXTRA_TITLE) + " big=" + no.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
                + " text=" + no.extras.getCharSequence(Notification.EXTRA_TEXT) + " style=" + no.extras.getString(Notification.EXTRA_TEMPLATE)
                + " -> " + (target == null ? null : target.getComponent().getShortClassName() + " " + target.getExtras()));
        }
        System.out.println("badges " + new InfoManager(main).getBadgeCounts());
    }
}
