/*
 * Robolectric tests of logging out from the More tab and from the member menu. Before each test
 * the agent is signed in with 0922000222, and the test waits until the application's RmsgService
 * holds a connection, so that a later empty connection list shows the logout closed it. Each
 * logout starts a new main page with FLAG_ACTIVITY_CLEAR_TOP. restarted() checks that intent,
 * destroys the old controller and replaces the shared main field with one built from it.
 */
package com.zennotia.mobile.member;

import static com.zennotia.mobile.member.MemberSteps.find;
import static com.zennotia.mobile.member.MemberSteps.latestAlert;
import static com.zennotia.mobile.member.MemberSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.application.HostedZennotiaApplication;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.service.RmsgService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Log out, from the More tab and from the member menu: the server's logout, the member's local data cleared,
 * the realtime connection closed, the screens back to signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * The controller of the main page now on screen; restarted() replaces it after each logout.
     */
    private ActivityController<MainPageActivity> main;

    @Before
    public void signInTheAgent() {
        AppDriver.server();
        main = MemberSteps.openMainPage();
        main.pause().stop();
        // This number signs in member 2001, the agent, as the menu test checks after its cancelled
        // logout.
        AppDriver.signIn(main.get(), "0922000222");
        MemberSteps.backTo(main);
        // Waiting here makes the emptiness check after logout meaningful: the connection existed
        // before it.
        assertTrue("the realtime connection", AppDriver.waitFor(() -> !realtime().connections.isEmpty(), 10000));
    }

    private static RmsgService realtime() {
        // The realtime service is read from the rmsg field of the application, cast to
        // HostedZennotiaApplication.
        return ((HostedZennotiaApplication) RuntimeEnvironment.getApplication()).rmsg;
    }

    /** The main page the logout starts again (clear top: the old one goes, a new one opens). */
    private MainPageActivity restarted() {
        Intent intent = AppDriver.nextStarted(5000);
        assertEquals(MainPageActivity.class.getName(), intent.getComponent().getClassName());
        // The clear-top bit must be set in the intent's flags.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The old page is destroyed as clear top would do. setup() then takes the new one through
        // create, start and resume.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
        AppDriver.settle(1500);
        return main.get();
    }

    /**
     * More tab: after the confirmation, the new main page finds no member, no stored rows and no
     * realtime connection, and shows the signed-out screens.
     */
    @Test
    public void moreTabLogsOutAndClearsTheMember() throws Exception {
        MainPageActivity home = main.get();
        home.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
        tap(home.findViewById(R.id.logout_link));
        AlertDialog ask = latestAlert();
        assertNotNull(ask);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home = restarted();

        MemberManager members = new MemberManager(home);
        assertNull(members.getMember());
        // A count of zero shows the stored row itself was deleted, not only the cached member.
        assertEquals(0, members.getDbHelper().getDao(Member.class).countOf());
        assertTrue(realtime().connections.isEmpty());
        View screen = home.getWindow().getDecorView();
        // The signed-out home shows 我的預約 again and no agent button.
        assertNotNull(find(screen, "我的預約"));
        assertNull(find(screen, "成效追蹤"));
        home.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
        assertEquals(View.GONE, home.findViewById(R.id.delete_account_link).getVisibility());
    }

    /**
     * The member menu asks before logging out: cancelling keeps member 2001, and confirming signs
     * out and hides the menu icon. Signed out, More's logout link raises no new dialog.
     */
    @Test
    public void memberMenuAsksFirstAndAGuestHasNothingToLogOut() {
        MainPageActivity home = main.get();
        tap(home.findViewById(R.id.right));
        tap(home.rightMenu, "登出");
        // The negative button cancels, so the member is still signed in.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(500);
        assertEquals(2001L, new MemberManager(home).getMember().getId().longValue());

        tap(home.findViewById(R.id.right));
        tap(home.rightMenu, "登出");
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home = restarted();
        assertNull(new MemberManager(home).getMember());
        assertEquals(View.GONE, home.findViewById(R.id.right).getVisibility());

        // Signed out, More's 登出 asks nothing.
        home.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
        AlertDialog before = latestAlert();
        tap(home.findViewById(R.id.logout_link));
        // The same dialog (or null both times) before and after the tap means the link opened no
        // new alert.
        assertEquals(before, latestAlert());
    }
}
