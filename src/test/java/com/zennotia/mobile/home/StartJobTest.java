/*
 * Robolectric tests of the app's start sequence against the local test server. Each test starts
 * the app through AppDriver and reads the next Intent it starts, waiting up to a timeout, to learn
 * which screen followed. Afterwards the local state the start wrote is checked: the app state,
 * push token, search options, config and city rows. A second start in the same test shows the
 * first-run intro is not repeated. Advancing the server clock puts a service notice in force,
 * which holds the start behind a dialog that cannot be cancelled.
 */
package com.zennotia.mobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.data.CityCenter;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.SrchMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.DatabaseHelper;

/**
 * Start (splash, token registration, config sync, service notice) and the first-run intro.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void startServer() {
        // Called for its effect of having the test server ready before the app's start reaches it;
        // the returned handle is not kept.
        AppDriver.server();
    }

    /**
     * Class name the Intent targets, or null when nothing was started within the wait, so
     * assertEquals reports null instead of throwing.
     */
    private static String started(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startSyncsTheServerThenOpensTheIntroOnceAndLaterTheMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = AppDriver.startApp();
        // Fifteen seconds are allowed because the start makes its server calls before opening the
        // next screen.
        assertEquals(IntroActivity.class.getName(), started(AppDriver.nextStarted(15000)));
        assertTrue(start.isFinishing());

        // app.user.initial took the token, app.config.data filled the local tables
        assertEquals("startUsed", new FcmConfigManager(app).getAppState());
        assertNotNull(new MemberManager(app).getLocalFcmToken());
        assertTrue(new SrchMgr(app).hasSearchOptions());
        assertEquals(AppDriver.server().baseUrl() + "/upload", new AppDataManager(app).getConfig().getUploadUrl());
        // Two rows in the CityCenter table show the config data was written into the local
        // database.
        assertEquals(2, DatabaseHelper.getInstance(app).getDao(CityCenter.class).countOf());

        // the intro is shown once: the next start goes to the main page
        AppDriver.startApp();
        assertEquals(MainPageActivity.class.getName(), started(AppDriver.nextStarted(15000)));
    }

    @Test
    public void aServiceNoticeInForceStopsTheStartBehindItsDialog() throws Exception {
        // Moves the test server's clock forward so a service notice is in force when the app
        // starts.
        AppDriver.server().advanceClock(30.5);
        Activity start = AppDriver.startApp();
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).toString(),
                AppDriver.texts(dialog.getWindow().getDecorView()).contains("系統維護公告"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("系統將於維護時段暫停服務"));
        assertFalse(shadowOf(dialog).isCancelable());
        // nothing opens behind it
        assertNull(AppDriver.nextStarted(6000));
        // The start activity stays alive behind the dialog, unlike a normal start where it
        // finishes.
        assertFalse(start.isFinishing());
    }

    @Test
    public void theIntroPagesLeadToTheMainPage() {
        AppDriver.startApp();
        IntroActivity intro = AppDriver.launch(AppDriver.nextStarted(15000));
        Button next = (Button) intro.findViewById(R.id.intro_next);
        assertTrue(AppDriver.texts(intro).containsAll(java.util.Arrays.asList("買屋搜尋", "下一頁")));
        // Two clicks from the first page reach index 2; the settle lets the ViewPager finish its
        // page change before the index is read.
        next.performClick();
        next.performClick();
        AppDriver.settle(500);
        assertEquals(2, intro.viewPager.getCurrentItem());
        // back steps to the page before
        intro.onBackPressed();
        assertEquals(1, intro.viewPager.getCurrentItem());
        next.performClick();
        next.performClick();
        AppDriver.settle(500);
        // Back on the last page the next button reads 開始使用, and one more click leaves the intro
        // for the main page.
        assertEquals("開始使用", next.getText().toString());
        assertTrue(AppDriver.texts(intro).contains("互動訊息"));
        next.performClick();
        assertEquals(MainPageActivity.class.getName(), started(AppDriver.nextStarted(3000)));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aPublishingMemberGetsThePublishingIntroOnce() {
        AppDriver.startApp();
        assertEquals(IntroActivity.class.getName(), started(AppDriver.nextStarted(15000)));
        // Signing in an agent, a member who publishes, makes the next start open the intro at step
        // 1 instead of the main page.
        Journey.login(Journey.AGENT, Journey.AGENT_PASS);

        AppDriver.startApp();
        Intent next = AppDriver.nextStarted(15000);
        assertEquals("1", next.getStringExtra("step"));
        IntroActivity intro = AppDriver.launch(next);
        assertTrue(AppDriver.texts(intro).toString(), AppDriver.texts(intro).contains("物件刊登"));
        // Skipping marks the publishing intro as seen, so the third start goes straight to the
        // main page.
        intro.findViewById(R.id.intro_skip).performClick();
        assertEquals(MainPageActivity.class.getName(), started(AppDriver.nextStarted(3000)));

        AppDriver.startApp();
        assertEquals(MainPageActivity.class.getName(), started(AppDriver.nextStarted(15000)));
    }
}
