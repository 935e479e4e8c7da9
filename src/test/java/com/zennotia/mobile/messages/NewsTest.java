/*
 * One Robolectric test that follows the More tab's 官方訊息 to NewsActivity, checks its two notices
 * with their dates and order, checks that asking for more adds nothing, and checks that tapping
 * the first notice opens WvActivity at the server's /web/news/map address.
 */
package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.NewsActivity;
import com.zennotia.mobile.activity.WvActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Official news: the More tab's 官方訊息 opens NewsActivity, which lists "official.notice.list" (newest
 * first, each with its date) once, and opens a notice's page on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Before
    public void resetServer() {
        AppDriver.server();
    }

    @Test
    public void theMoreTabListsTheNoticesOnceAndOpensOne() {
        MainPageActivity main = Session.mainPage();
        Session.tappable(main.getWindow().getDecorView(), "更多").performClick();
        AppDriver.settle(500);
        Session.tappable(main.getWindow().getDecorView(), "官方訊息").performClick();
        NewsActivity news = Session.openNext(NewsActivity.class);
        ListView list = news.noticeList.listView;
        assertTrue("the notices", AppDriver.waitFor(() -> list.getChildCount() >= 2, 10000));
        AppDriver.print(news);

        // The expected dates are now minus 3 days and minus 30 days, formatted as yyyy/MM/dd in
        // the default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        List<String> texts = AppDriver.texts(news);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("官方訊息", "新版地圖找房上線囉！",
                day.format(new Date(System.currentTimeMillis() - 3 * DAY)), "春節期間客服時間調整公告",
                day.format(new Date(System.currentTimeMillis() - 30 * DAY)))));
        // Newer first: the notice from 3 days back must come before the one from 30 days back in
        // the screen's text order.
        assertTrue(texts.indexOf("新版地圖找房上線囉！") < texts.indexOf("春節期間客服時間調整公告"));
        assertEquals(View.GONE, news.emptyView.getVisibility());

        news.noticeList.requestMore(); // scrolled to the end: the one page is all there is
        AppDriver.settle(1500);
        // After the extra request, the list still holds exactly the 2 notices.
        assertEquals(2, news.noticeList.items.size());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent page = AppDriver.nextStarted(3000);
        assertEquals(WvActivity.class.getName(), page.getComponent().getClassName());
        // The expected address is the zennotia.server system property followed by /web/news/map.
        assertEquals(System.getProperty("zennotia.server") + "/web/news/map", page.getStringExtra("loc"));
    }
}
