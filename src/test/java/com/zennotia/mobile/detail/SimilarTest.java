package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: a detail's feature tags and similar links opening results or a prefilled search. */
@RunWith(RobolectricTestRunner.class)
public class SimilarTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    @Test
    public void tagsAndSimilarSearches() {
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

        // The community's listings, and the booking form's 找相似物件: the search form, prefilled.
        Detail.tap(base, "共1筆 >");
        Intent community = Detail.started(base);
        assertEquals(SellSearchActivity3.class.getName(), community.getComponent().getClassName());
        assertEquals("[community:1:大安森林華廈:]", String.valueOf(((Map<?, ?>) community.getSerializableExtra("condition")).get("landmark")));
        Detail.tap(base, "立即預約");
        Detail.tap(Detail.dialog(), "找相似物件");
        Intent similar = Detail.started(base);
        Map<?, ?> cond = (Map<?, ?>) similar.getSerializableExtra("condition");
        assertEquals("[110]", String.valueOf(cond.get("zipcode")));
        assertEquals("[2]", String.valueOf(cond.get("typecode")));
    }
}
