/*
 * Drives the in-app web screens under Robolectric against AppDriver's local server. Each test
 * opens a page through a banner, a push relay, a named-page intent or the map panel, then checks
 * the URL loaded into its web view. It then feeds link URLs to the view's WebViewClient through
 * follow and reads which activity or implicit intent the app started. Expected URLs are built on
 * base, so startServer must run before every test.
 */
package com.zennotia.mobile.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.PushWvActivity;
import com.zennotia.mobile.activity.QuotActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.UserNeedsActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.util.InputRule;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * In-app web pages: the URL each page loads (config, extras, named pages) and the links a page's web
 * view turns into native screens (WvActivity, InputRule).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Root URL of the server started for each test; expected loaded URLs and followed links are
     * all built on it.
     */
    private String base;

    @Before
    public void startServer() {
        base = AppDriver.server().baseUrl();
    }

    /** A link tapped in the page: what the web view asks its client, and what the app started. */
    private static Intent follow(WebView view, String url, boolean[] handled) {
        // Settling first lets starts caused by opening the page reach the queue, and the loop then
        // drains Robolectric's started-activity queue, since each getNextStartedActivity call
        // removes one entry; without it nextStarted could return an earlier start instead of this
        // link's. handled is a one-element array so the caller also gets the client's boolean, and
        // the tests expect null back when the link starts nothing.
        AppDriver.settle(700);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop earlier starts
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        handled[0] = client.shouldOverrideUrlLoading(view, url);
        return AppDriver.nextStarted(1000);
    }

    private static String target(Intent intent) {
        // Names where an intent goes: null when none was started, the action for an implicit
        // intent such as the browser's ACTION_VIEW, otherwise the target class name.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void theBannersPageTurnsItsLinksIntoScreens() {
        MainPageActivity main = Journey.toMainPage();
        HomeMenuFragment home = Journey.fragment(main, HomeMenuFragment.class);
        assertTrue(AppDriver.waitFor(() -> home.bannerImage.getVisibility() == View.VISIBLE, 10000));
        WvActivity page = AppDriver.launch(Journey.tap(home.bannerImage));
        assertEquals(base + "/web/ad/spring", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.toolbar != null && AppDriver.texts(page).contains("Zennotia"));

        boolean[] handled = new boolean[1];
        // The query maps to extras: ehid=3002 becomes hid "3002", from=banner becomes fromType
        // "banner", and from_id=7 becomes fromId "7".
        Intent detail = follow(page.webView, base + "/sell_item/info?ehid=3002&from=banner&from_id=7", handled);
        assertEquals(SellItemDetailActivity3.class.getName(), target(detail));
        assertEquals("3002", detail.getStringExtra("hid"));
        assertEquals("banner", detail.getStringExtra("fromType"));
        assertEquals("7", detail.getStringExtra("fromId"));
        Intent rent = follow(page.webView, base + "/rent_item?ehid=3009", handled);
        assertEquals(RentItemDetailActivity3.class.getName(), target(rent));
        // The rent link's intent also carries objind "R".
        assertEquals("R", rent.getStringExtra("objind"));
        assertEquals(RentSearchActivity2.class.getName(), target(follow(page.webView, base + "/search/rent_search", handled)));
        Intent search = follow(page.webView, base + "/sell/result?city=1&keyword=%E6%8D%B7%E9%81%8B", handled);
        assertEquals(SellSearchActivity3.class.getName(), target(search));
        // The whole link, encoded keyword included, is handed to the form unchanged in the data
        // extra.
        assertEquals(base + "/sell/result?city=1&keyword=%E6%8D%B7%E9%81%8B", search.getStringExtra("data"));
        // a search page that is no community search fills the form, and the form stays in sight
        SellSearchActivity3 form = AppDriver.launch(search);
        AppDriver.settle(700);
        assertEquals(View.VISIBLE, form.contentLayout.getVisibility());
        assertEquals(View.VISIBLE, form.tableLayout.getVisibility());
        // another page of the site loads in place; a foreign site goes to the browser; a phone number to the dialler
        assertNull(follow(page.webView, base + "/web/ad/spring-terms", handled));
        assertEquals(base + "/web/ad/spring-terms", shadowOf(page.webView).getLastLoadedUrl());
        Intent browser = follow(page.webView, "https://www.elsewhere.example/news", handled);
        assertEquals(Intent.ACTION_VIEW, target(browser));
        assertEquals("https://www.elsewhere.example/news", browser.getDataString());
        assertEquals("tel:02-27001234", follow(page.webView, "tel:02-27001234", handled).getDataString());
        // the page's close link closes it
        assertNull(follow(page.webView, base + "/mobile-web/close", handled));
        // For the close link the client reports the URL as handled and finishes the activity
        // instead of starting another.
        assertTrue(handled[0]);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pushPagesOpenSignedInInTheAppOrInTheBrowser() {
        Journey.login(Journey.PLAIN, Journey.PLAIN_PASS);
        Journey.toMainPage();
        // Launched with these options, the relay finishes and starts a web page whose URL carries
        // the signed-in member's id and password; only the prefix up to memberPass= is checked.
        Intent push = PushWvActivity.createIntentWithOptions(RuntimeEnvironment.getApplication(), base + "/web/event/open-house", 1, 0, 1);
        PushWvActivity relay = AppDriver.launch(push);
        Intent web = AppDriver.nextStarted(2000);
        assertTrue(relay.isFinishing());
        WvActivity page = AppDriver.launch(web);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith(base + "/web/event/open-house?memberId=1001&memberPass="));
        assertFalse(page.isNavEnabled());

        // With these other options the relay starts the browser on the push URL instead of an
        // in-app page.
        AppDriver.launch(PushWvActivity.createIntentWithOptions(RuntimeEnvironment.getApplication(), base + "/web/event/outside", 0, 1, 0));
        Intent browser = AppDriver.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/web/event/outside", browser.getDataString());
    }

    @Test
    public void pageRulesNamedPagesLoginAndTheMainPageRelay() {
        // a guest's push page goes to the main page, which asks for the login first
        Journey.toMainPage();
        AppDriver.launch(PushWvActivity.createIntentWithOptions(RuntimeEnvironment.getApplication(), base + "/web/event/guest", 0, 0, 0));
        Intent relay = AppDriver.nextStarted(2000);
        assertEquals(MainPageActivity.class.getName(), target(relay));
        AppDriver.launch(relay);
        // For a guest the main page starts no further screen and instead shows a dialog asking for
        // login first.
        assertNull(AppDriver.nextStarted(2000));
        assertTrue(AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("請先登入"));

        // a page named by act and ext (push 18, 19, 22)
        Intent named = new Intent(RuntimeEnvironment.getApplication(), QuotActivity.class);
        // With an empty loc, the page URL is built from act and ext: base, then
        // /web/quotation/detail, then ?no=Q-77.
        named.putExtra("loc", "");
        named.putExtra("act", "quotation/detail");
        HashMap<String, String> ext = new HashMap<>();
        ext.put("no", "Q-77");
        named.putExtra("ext", ext);
        QuotActivity quot = AppDriver.launch(named);
        assertEquals(base + "/web/quotation/detail?no=Q-77", shadowOf(quot.webView).getLastLoadedUrl());
        assertFalse(quot.isNavEnabled());

        // no page to load: the screen closes; a members' page asks a guest to log in
        WvActivity none = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), WvActivity.class));
        // A WvActivity launched without any URL extras finishes at once.
        assertTrue(none.isFinishing());
        UserNeedsActivity needs = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), UserNeedsActivity.class)
                .putExtra("loc", base + "/web/user_needs"));
        // A guest opening the members' page gets the login screen started, and the page itself
        // finishes.
        assertEquals(MemLoginActivity.class.getName(), target(AppDriver.nextStarted(2000)));
        assertTrue(needs.isFinishing());
    }

    @Test
    public void theMapsEventPageTurnsItsLinksIntoScreens() {
        MainPageActivity main = Journey.toMainPage();
        Intent mapIntent = ItemMapSearchActivity.newDefaultIntent(main, true);
        ItemMapSearchActivity map = AppDriver.launch(mapIntent);
        // The panel's expand button loads the event page; follow accepts that page, so InputRule
        // is a WebView.
        ItemMapSearchActivity.FoodMapPanel panel = ItemMapSearchActivity.getListHolder(map);
        panel.expandButton.performClick();
        InputRule eventPage = panel.webPage;
        assertEquals(base + "/web/foodmap_url_with_hash", shadowOf(eventPage).getLastLoadedUrl());
        boolean[] handled = new boolean[1];
        Intent detail = follow(eventPage, base + "/sell_item/info?ehid=3005", handled);
        assertEquals(SellItemDetailActivity3.class.getName(), target(detail));
        assertEquals("3005", detail.getStringExtra("hid"));
        assertEquals(SellSearchActivity3.class.getName(), target(follow(eventPage, base + "/sell/result", handled)));
        assertEquals(Intent.ACTION_VIEW, target(follow(eventPage, "https://maps.elsewhere.example/", handled)));
        // As on the banners page, a same-site page link starts nothing and loads in place.
        assertNull(follow(eventPage, base + "/web/foodmap/2", handled));
        assertEquals(base + "/web/foodmap/2", shadowOf(eventPage).getLastLoadedUrl());
    }
}
