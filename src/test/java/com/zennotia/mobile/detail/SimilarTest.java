package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A detail's feature tags, 找相似物件 and its community's listings opening results. */
@RunWith(RobolectricTestRunner.class)
public class SimilarTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void tagSearches() {
        // From the results list, a tag's search goes back to that list as its new condition.
        SellItemDetailActivity3 fromList = Detail.open("3001");
        Detail.tap(fromList, "#近捷運");
        assertTrue(AppDriver.waitFor(fromList::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(fromList).getResultCode());
        assertTrue(shadowOf(fromList).getResultIntent().getStringExtra("data").contains("近捷運"));

        // Opened from a recommendation, a tag opens a results list of its own: listings with
        // the tag near this one's price, district and type.
        SellItemDetailActivity3 base = Detail.open("3001");
        Detail.tap(base, "信義區捷運兩房");
        SellItemDetailActivity3 recommended = Detail.loaded(Detail.started(base));
        Detail.tap(recommended, "#近學校");
        Intent results = AppDriver.nextStarted(5000);
        assertEquals(SellItemListActivity3.class.getName(), results.getComponent().getClassName());
        assertEquals("近學校", results.getStringExtra("item_list_feature_tag"));
        assertEquals("1", results.getStringExtra("total"));
    }

    @Test
    public void similarListingsFromTheBookingForm() {
        // From the results list, the booking form's 找相似物件: the list shows the listings of
        // this one's district, use and type, and their count.
        Activity list = Detail.resultsList();
        SellItemDetailActivity3 detail = Detail.openFromList(list, "七期豪景四房車位");
        Detail.tap(detail, "預約看屋");
        Detail.tap(detail, "送出預約");
        Detail.tap(Detail.dialog(), "找相似物件");
        assertTrue(AppDriver.waitFor(detail::isFinishing, 5000));
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppDriver.settle(500);
        assertTrue(AppDriver.texts(list).toString(),
                AppDriver.texts(list).containsAll(List.of("西屯區、住宅、電梯大樓", "共 1 筆", "七期豪景四房車位")));
    }

    @Test
    public void communityListings() {
        // The community block's 共1筆 > and its 5房 card: the search form searches 西區花園 (the
        // card with five rooms) and lists its listings.
        SellItemDetailActivity3 detail = Detail.openFromList(Detail.resultsList(), "西區美村透天");
        for (String card : List.of("共1筆 >", "5房")) {
            Detail.tap(detail, card);
            AppDriver.launch(Detail.started(detail));
            Intent results = AppDriver.nextStarted(8000);
            assertNotNull(card + ": no results list", results);
            String searched = results.getStringExtra("cond");
            assertTrue(searched, searched.contains("西區花園") && searched.contains("\"room\":[\"5\"]") == card.equals("5房"));
            Activity list = AppDriver.launch(results);
            assertTrue(card, AppDriver.waitFor(() -> AppDriver.texts(list).contains("西區美村透天"), 5000));
            assertTrue(AppDriver.texts(list).contains("西區花園"));
        }
    }
}
