/*
 * Opens listing details in two ways: through the app's own path to the results list
 * (Detail.resultsList then openFromList), and through intents built directly, including a VIEW
 * link to the rent detail. The first test checks the shown texts, the photo pager and the
 * community tab. It then drives the embedded YouTube player by hand: it fires the shadow
 * ConnectivityManager's network callbacks, then calls the player bridge's ready methods so the
 * player asks for the video. The second test checks that a rent link binds a detail with type code
 * R and no video view. It also checks that two listings, one absent and one off sale, finish with
 * a toast.
 */
package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemDetailActivity3;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A listing's detail, reached from the results list or a link. */
@RunWith(RobolectricTestRunner.class)
public class ViewListingTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void listingFromTheResultsList() {
        SellItemDetailActivity3 detail = Detail.openFromList(Detail.resultsList(), "信義區捷運兩房");
        List<String> texts = AppDriver.texts(detail);
        // Price, sections, community, nearby listings and the community's real prices.
        for (String shown : new String[]{"信義區捷運兩房", "1980 萬", "信義之星", "市政府站 796公尺", "附近物件",
                "大安森林公園景觀三房", "實價登錄", "詳細", "社區"}) {
            // The message carries every shown text, so a failure shows what was there instead.
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // The pager adapter's count is the number of photos bound.
        assertEquals("two photos", 2, detail.imagePager.getAdapter().getCount());
        assertTrue(detail.sectionTabs.communityTab.available);

        // The listing's video: the player page, then the player asked to load the listing's id.
        assertNotNull("no video view", detail.videoView);
        // The player must be initialised before the network callbacks fire.
        assertTrue(AppDriver.waitFor(() -> detail.videoPlayer.isInitialized(), 5000));
        // The player page loads once the host says the network is there.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Robolectric does not report the network on its own, so each registered callback is
        // invoked with the active network and the player page starts loading.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        AppDriver.settle(500);
        WebView player = Detail.first(detail.videoView, WebView.class);
        // The bridge is the JavaScript interface the player page calls. Calling its two methods
        // here plays the page's part, first the API being ready and then the player.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(player).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        AppDriver.settle(500);
        // The id may reach the WebView in a loaded URL or in evaluated JavaScript, so both are
        // joined and searched.
        String loaded = shadowOf(player).getLastLoadedUrl() + " " + shadowOf(player).getLastEvaluatedJavascript();
        assertTrue(loaded, loaded.contains("dQw4w9WgXcQ"));
    }

    @Test
    public void linksToARentListingAndToNone() {
        String base = System.getProperty("zennotia.server");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/item/rent?ehid=3008"))
                .setClass(RuntimeEnvironment.getApplication(), RentItemDetailActivity3.class);
        // Detail.loaded returns SellItemDetailActivity3, so the rent activity is used as that
        // type.
        SellItemDetailActivity3 rent = Detail.loaded(link);
        assertEquals("R", rent.getItemTypeCode());
        assertTrue(AppDriver.texts(rent).contains("大安區電梯兩房出租"));
        assertEquals(null, rent.videoView);

        // A listing the server does not have, and one not on sale, close with a message.
        for (String hid : new String[]{"9999", "3003"}) {
            Intent none = new Intent(RuntimeEnvironment.getApplication(), SellItemDetailActivity3.class)
                    .putExtra("hid", hid).putExtra("objind", "S");
            Activity gone = AppDriver.launch(none);
            assertTrue(hid, AppDriver.waitFor(gone::isFinishing, 5000));
            assertNotNull(Detail.toast());
        }
    }
}
