/*
 * Robolectric tests that sign a plain member in against the local test server from AppDriver, open
 * the main page's fourth tab and check each entry of the More fragment. All checks start from that
 * fragment's view. Switch clicks are read back through MemberManager's stored consent. Link taps
 * yield the Intent they start, which is either inspected or launched so the screen's texts and the
 * URL its WebView last loaded can be checked. The server base URL, taken before each test,
 * prefixes every expected web address.
 */
package com.zennotia.mobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AboutZennotiaActivity;
import com.zennotia.mobile.activity.LineAddActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.NtSetActivity;
import com.zennotia.mobile.activity.PrivPolActivity;
import com.zennotia.mobile.activity.ProposalActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.MoreFragment;
import com.zennotia.mobile.manager.MemberManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab: analytics consent, about and privacy, feedback, LINE, hosting and notification settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /**
     * Base URL of the running test server, read before each test so expected page addresses are
     * built from it.
     */
    private String base;

    @Before
    public void startServer() {
        base = AppDriver.server().baseUrl();
    }

    /**
     * Reads the URL the activity's WebView last loaded through Robolectric's shadow, so page loads
     * are compared without a real network.
     */
    private static String loaded(WvActivity page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void theMoreTabsSettingsAndInfoScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Journey.login(Journey.PLAIN, Journey.PLAIN_PASS);
        MainPageActivity main = Journey.toMainPage();
        // Index 3 is the fourth tab, the one hosting MoreFragment; the settle gives the fragment
        // time to attach before its view is read.
        main.selectTab(3);
        AppDriver.settle(300);
        View more = Journey.fragment(main, MoreFragment.class).getView();
        assertTrue(AppDriver.texts(more).containsAll(Arrays.asList("意見回饋", "加入LINE好友", "關於我們", "同意追蹤政策", "刪除帳號")));

        // the consent switch starts off (nothing agreed yet) and keeps what the member chooses
        SwitchCompat consent = more.findViewById(R.id.track_policy_switch);
        assertFalse(consent.isChecked());
        // Each click toggles the switch, and a fresh MemberManager reads the choice back, so it
        // must reach storage and not just the view.
        consent.performClick();
        assertEquals(Boolean.TRUE, new MemberManager(app).getTrackPolicy());
        consent.performClick();
        assertEquals(Boolean.FALSE, new MemberManager(app).getTrackPolicy());

        // about: the version, and the privacy statement page
        AboutZennotiaActivity about = AppDriver.launch(Journey.tap(more.findViewById(R.id.about_link)));
        assertTrue(AppDriver.texts(about).toString(), AppDriver.texts(about).containsAll(Arrays.asList("關於Zennotia", "版本 1.0")));
        // The tapped link's Intent is checked for its target class before it is launched.
        Intent privacy = Journey.tap(about.findViewById(R.id.about_privacy_link));
        assertEquals(PrivPolActivity.class.getName(), privacy.getComponent().getClassName());
        PrivPolActivity privPol = AppDriver.launch(privacy);
        assertTrue(AppDriver.texts(privPol).contains("隱私權聲明"));
        assertEquals(base + "/web/privacy", loaded(privPol));

        // feedback: the proposal page, signed in as the member
        ProposalActivity proposal = AppDriver.launch(Journey.tap(more.findViewById(R.id.proposal_link)));
        assertTrue(AppDriver.texts(proposal).contains("意見回饋"));
        // Only the prefix is compared: 1001 is the plain member's id, and the password value that
        // follows is not fixed by this test.
        assertTrue(loaded(proposal), loaded(proposal).startsWith(base + "/web/proposal?memberId=1001&memberPass="));

        // LINE: a plain member is offered the guests' account
        Intent line = Journey.tap(more.findViewById(R.id.line_link));
        assertEquals(LineAddActivity.class.getName(), line.getComponent().getClassName());
        Activity lineAdd = AppDriver.launch(line);
        // The button is picked by its label among every Button in the window, since the test
        // reaches it by text rather than by id.
        Button add = Journey.views(lineAdd.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> "加入樂屋".contentEquals(b.getText())).findFirst().get();
        Intent friend = Journey.tap(add);
        assertEquals(Intent.ACTION_VIEW, friend.getAction());
        // %40 is the URL-encoded @; only the start of the link is checked, which names the account
        // offered to a plain member.
        assertTrue(friend.getDataString(), friend.getDataString().startsWith("https://line.me/R/ti/p/%40example_g"));

        // The hosting link's Intent carries its page address in the loc extra; it is read without
        // launching anything.
        assertEquals(base + "/web/hosting", Journey.tap(more.findViewById(R.id.hosting_link)).getStringExtra("loc"));
        assertEquals(NtSetActivity.class.getName(), Journey.tap(more.findViewById(R.id.set_link)).getComponent().getClassName());
    }
}
