/*
 * Robolectric tests of the notification settings screen, NtSetActivity, for a signed-in member and
 * for a guest. The member test opens it from the gear on IntelActivity, using IntelTest's sign-in
 * and tap helpers. It flips two of the four switches, checks the stored state on the server
 * through MemberApi, then reopens the screen from the main page's fourth tab to see the switches
 * loaded back. The guest test expects every switch hidden and the network error toast shown.
 */
package com.zennotia.mobile.intel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntelActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.NtSetActivity;
import com.zennotia.mobile.favourites.MemberApi;
import com.zennotia.mobile.favourites.MemberLogin;
import com.zennotia.mobile.favourites.RealTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * 通知設定 (NtSetActivity), reached from 好屋來找你's gear and from 更多 → 設定.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NotificationSettingsTest {

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    // Checks the Intent targets NtSetActivity before launching it, then waits a second for the
    // screen's request for switch states to return.
    static NtSetActivity open(Intent intent) {
        assertNotNull("nothing opened", intent);
        assertEquals(NtSetActivity.class.getName(), intent.getComponent().getClassName());
        NtSetActivity settings = AppDriver.launch(intent);
        AppDriver.settle(1000);
        return settings;
    }

    static SwitchCompat sw(NtSetActivity settings, int id) {
        return settings.findViewById(id);
    }

    /** Member 1001's switches, as the server holds them. */
    static JsonObject server() {
        // Each call asks the server afresh, so every assert reads the state after the latest
        // switch change.
        return MemberApi.call("recom.notify.get.list", "{}").getAsJsonObject();
    }

    @Test
    public void switchesShowAndSetTheServersState() {
        IntelActivity intel = IntelTest.signedInIntel();
        assertTrue("the gear", intel.findViewById(R.id.next_btn).isShown());
        // The layout around the gear is the view clicked to open the settings.
        intel.findViewById(R.id.relative_layout_next_btn).performClick();
        NtSetActivity settings = open(AppDriver.nextStarted(3000));
        for (int id : new int[]{R.id.alsta, R.id.alnew, R.id.alpri, R.id.alsubscribe}) {
            assertEquals(View.VISIBLE, sw(settings, id).getVisibility());
            assertTrue(sw(settings, id).isShown());
            assertTrue(sw(settings, id).isChecked());
        }
        // The adv section stays hidden for this member.
        assertFalse("advance is for members who publish", settings.findViewById(R.id.adv).isShown());

        // 新上架物件通知 and 訂閱條件通知 off.
        sw(settings, R.id.alnew).performClick();
        sw(settings, R.id.alsubscribe).performClick();
        AppDriver.settle(1000);
        assertFalse(server().get("newItem").getAsBoolean());
        assertFalse(server().get("searchSubscribe").getAsBoolean());
        assertTrue(server().get("item").getAsBoolean());
        assertTrue(server().get("itemPrice").getAsBoolean());

        // 更多 → 通知設定 shows them as set.
        settings.finish();
        intel.finish();
        AppDriver.settle(300);
        // A new main page is launched after both screens finish; its fourth tab holds the 通知設定
        // entry.
        MainPageActivity main = AppDriver.launch(new Intent(settings, MainPageActivity.class));
        main.tabController.setCurrentTab(3);
        AppDriver.settle(500);
        IntelTest.tap(main.getWindow().getDecorView(), "通知設定");
        NtSetActivity again = open(AppDriver.nextStarted(3000));
        assertTrue(sw(again, R.id.alsta).isChecked());
        assertFalse(sw(again, R.id.alnew).isChecked());
        assertTrue(sw(again, R.id.alpri).isChecked());
        assertFalse(sw(again, R.id.alsubscribe).isChecked());
    }

    /** A guest's 通知設定: the server refuses, the switches stay hidden. */
    @Test
    public void guestGetsNoSwitches() {
        MainPageActivity main = MemberLogin.startToMainPage();
        main.tabController.setCurrentTab(3);
        AppDriver.settle(500);
        IntelTest.tap(main.getWindow().getDecorView(), "通知設定");
        NtSetActivity guest = open(AppDriver.nextStarted(3000));
        for (int id : new int[]{R.id.alsta, R.id.alnew, R.id.alpri, R.id.alsubscribe}) {
            // isShown is checked rather than visibility, since a switch under a hidden parent
            // reports not shown.
            assertFalse(sw(guest, id).isShown());
        }
        // The server's refusal for a guest appears as the generic network error toast.
        assertEquals("網路連線異常，請稍後再試", ShadowToast.getTextOfLatestToast());
    }
}
