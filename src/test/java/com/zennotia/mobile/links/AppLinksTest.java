/*
 * Robolectric tests of how links open the app. open builds a browsable VIEW intent, lets the
 * package manager choose the activity the manifest's filters match, and launches it. The next
 * started Intent then shows where the link led. Applink paths land on MainPageActivity, which
 * starts an item detail or the map search or switches to the favourites tab. Other site paths open
 * a detail or list screen directly. Redirect links go through RedirectActivity, which opens pages
 * of the test server and starts nothing for another host or an empty url. A token from the test
 * server's outbox endpoint lets a link sign member 1001 in before a chat opens.
 */
package com.zennotia.mobile.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.JsonParser;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ItemDetailActivity;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RedirectActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.fragment.FavFragmentView;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.manager.MemberManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opening the app from a link: the manifest routes each link shape to its screen, the main page's link
 * handlers (through ActivityAdapter) open the item, chat, favourites or map, and the redirect link opens an
 * allowed page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {

    /**
     * Host of the site's links; the manifest's filters must match it for open to find a screen.
     */
    private static final String SITE = "https://www.property-portal.example";
    private String base;

    @Before
    public void startServer() {
        base = AppDriver.server().baseUrl();
    }

    /** The link as the system hands it to the app: the activity the manifest's filters pick, launched. */
    private static <T extends Activity> T open(String link) {
        // BROWSABLE is added as a browser does when handing a link to an app, and web link filters
        // require it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("no screen for " + link, info);
        // Setting the class makes the Intent explicit, as the system does once it has chosen the
        // activity.
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return AppDriver.launch(view);
    }

    private static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Reads the token the test server issues for a member id; the \A delimiter makes Scanner
     * return the whole body as one token, which is parsed as JSON for its token field.
     */
    private String token(long member) throws Exception {
        try (InputStream in = new URL(base + "/outbox/token?member=" + member).openStream()) {
            String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return JsonParser.parseString(json).getAsJsonObject().get("token").getAsString();
        }
    }

    @Test
    public void appLinksOpenTheirScreens() {
        Journey.login(Journey.PLAIN, Journey.PLAIN_PASS);
        Journey.toMainPage();

        // The applink opens MainPageActivity, which then starts the sale detail with the listing
        // id as hid and S as objind.
        assertTrue(open(SITE + "/applink/item/sell?ehid=3002") instanceof MainPageActivity);
        Intent sell = AppDriver.nextStarted(4000);
        assertEquals(SellItemDetailActivity3.class.getName(), target(sell));
        assertEquals("3002", sell.getStringExtra("hid"));
        assertEquals("S", sell.getStringExtra("objind"));

        // rent-chat leads to the rent detail with func set to open the chat room.
        open(SITE + "/applink/item/rent-chat?ehid=3008");
        Intent chat = AppDriver.nextStarted(4000);
        assertEquals(RentItemDetailActivity3.class.getName(), target(chat));
        assertEquals(ItemDetailActivity.Func.chatroom, chat.getSerializableExtra("func"));

        open(SITE + "/applink/mapsearch/sell");
        assertEquals(ItemMapSearchActivity.class.getName(), target(AppDriver.nextStarted(2000)));

        MainPageActivity fav = open(SITE + "/applink/favorite/list/rent");
        // Favourites show as the main page's tab index 1; the wait allows for the switch happening
        // after launch.
        assertTrue(AppDriver.waitFor(() -> fav.tabController.getCurrentTabIndex() == 1, 5000));
        assertNotNull(Journey.fragment(fav, FavFragmentView.class));

        // a listing link of the site opens the detail itself, which loads that listing
        Activity detail = open(SITE + "/sell_item/info?ehid=3006");
        assertTrue(detail instanceof SellItemDetailActivity3);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains("西區美村透天"), 10000));
    }

    @Test
    public void linksThatNameNothingOpenNothing() {
        Journey.toMainPage();
        // A non-numeric id, a zero id, the rent map search and an unknown favourites kind each
        // start nothing within three seconds.
        open(SITE + "/applink/item/sell?ehid=abc");
        open(SITE + "/applink/item/rent?ehid=0");
        open(SITE + "/applink/mapsearch/rent");
        open(SITE + "/applink/favorite/list/shops");
        assertNull(AppDriver.nextStarted(3000));
        // a guest's favourites link asks for the login
        open(SITE + "/applink/favorite/list/sell");
        AppDriver.settle(1000);
        assertTrue(AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("追蹤物件"));
    }

    @Test
    public void aLinksLoginTokenSignsTheMemberInFirst() throws Exception {
        Journey.toMainPage();
        // The eight-second wait covers the sign-in with member 1001's token before the chat opens.
        open(SITE + "/applink/item/sell-chat?ehid=3001&loginToken=" + token(1001));
        Intent chat = AppDriver.nextStarted(8000);
        assertEquals(SellItemDetailActivity3.class.getName(), target(chat));
        assertEquals(ItemDetailActivity.Func.chatroom, chat.getSerializableExtra("func"));
        Member member = new MemberManager(RuntimeEnvironment.getApplication()).getMember();
        // The stored member is 1001 afterwards, so the token signed him in and did not just open
        // the chat.
        assertEquals(Long.valueOf(1001), member.getId());
    }

    @Test
    public void redirectLinksOpenTheServicesPagesOnly() {
        // the app not running yet: the page opens over the main page
        String page = base + "/web/news/map";
        // Uri.encode escapes the page address so it travels whole as the url parameter.
        Activity redirect = open(SITE + "/redirect?url=" + Uri.encode(page));
        assertTrue(redirect instanceof RedirectActivity);
        assertTrue(redirect.isFinishing());
        Intent main = AppDriver.nextStarted(2000);
        assertEquals(MainPageActivity.class.getName(), target(main));
        // Launching the main page lets it start the web page the redirect asked for.
        AppDriver.launch(main);
        Intent web = AppDriver.nextStarted(3000);
        assertEquals(WvActivity.class.getName(), target(web));
        assertEquals(page, web.getStringExtra("loc"));
        AppDriver.launch(web).finish();

        // with the main page running, a member's page opens at once, signed in
        Journey.login(Journey.PLAIN, Journey.PLAIN_PASS);
        open(SITE + "/redirect?url=" + Uri.encode(base + "/web/news/holiday"));
        Intent signed = AppDriver.nextStarted(2000);
        assertEquals(WvActivity.class.getName(), target(signed));
        // Once signed in, the redirect appends the member's id to the page address.
        assertTrue(signed.getStringExtra("loc"), signed.getStringExtra("loc").startsWith(base + "/web/news/holiday?memberId=1001"));

        // a page of another site, or none, is not opened
        assertTrue(open(SITE + "/redirect?url=" + Uri.encode("https://phish.elsewhere.example/login")).isFinishing());
        assertTrue(open(SITE + "/redirect?url=").isFinishing());
        assertNull(AppDriver.nextStarted(1500));

        // a list link of the site: the search it names
        assertTrue(open(SITE + "/sell/taipei?city=1&room=3") instanceof SellItemListActivity3);
    }
}
