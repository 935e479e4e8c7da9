/*
 * Walks the app from its launch to the home tab through AppDriver, where each screen is launched
 * by hand from the intent the one before it started, so a broken hand-off fails at that step's
 * assertion. The shared replacement server is reset to its data file once, before the test runs.
 */
package com.zennotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.StartActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android runs it: the Application, then the launcher StartActivity (splash, notice
 * check, config sync), its hand-off to the first-run intro, then the main page. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    @Test
    public void startReachesTheMainPage() {
        Activity start = AppDriver.startApp();
        assertEquals(StartActivity.class, start.getClass());
        AppDriver.print(start);

        // nextStarted only reads back the intent StartActivity sent, and the test launches it
        // itself, since Robolectric records started activities without starting them.
        Intent next = AppDriver.nextStarted(15000);
        assertNotNull("StartActivity opened nothing", next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        Activity intro = AppDriver.launch(next);
        AppDriver.print(intro);

        // Tapping skip must start MainPageActivity, whose intent is again read back and launched
        // by hand.
        intro.findViewById(R.id.intro_skip).performClick();
        next = AppDriver.nextStarted(5000);
        assertNotNull("the intro opened nothing", next);
        assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
        MainPageActivity main = AppDriver.launch(next);
        HomeMenuFragment home = null;
        // If several HomeMenuFragments are listed, the last one wins; home stays null only when
        // the main page added none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMenuFragment) {
                home = (HomeMenuFragment) f;
            }
        }
        assertNotNull("the home tab", home);
        // Copied into a final local because the lambda below cannot capture home, which the loop
        // reassigns.
        final HomeMenuFragment shown = home;
        // The banner shows only once "ad.index" answered with one.
        assertTrue("the server's banner", AppDriver.waitFor(
                () -> shown.bannerImage != null && shown.bannerImage.getVisibility() == View.VISIBLE, 10000));
        AppDriver.print(main);
        // texts collects only visible text views, so the tab labels and search buttons must be
        // shown, not just inflated; containsAll ignores their order and any extra texts.
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("首頁", "追蹤", "歷史", "更多", "買屋搜尋", "租屋搜尋")));
    }
}
