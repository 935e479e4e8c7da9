/*
 * Opens listing 3001's detail through Detail, taps 周邊設施, and launches the map activity from the
 * intent that tap started. titles() collects the titles of the markers on the map's googleMap. The
 * test checks the category tabs, the markers each category shows, the directions intent and the
 * nearby real-price link.
 */
package com.zennotia.mobile.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.model.Marker;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.activity.ItemNearLsMapActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The places around 大安森林公園景觀三房 on the map, directions to it, and the real prices near it. */
@RunWith(RobolectricTestRunner.class)
public class AreaTest {

    @Before
    public void fresh() {
        Detail.fresh();
    }

    static List<String> titles(ItemNearLsMapActivity map) {
        List<String> out = new ArrayList<>();
        // The assertions depend on the order getMarkers returns, with the listing's own marker
        // first.
        for (Marker m : map.googleMap.getMarkers()) {
            out.add(m.getTitle());
        }
        return out;
    }

    @Test
    public void placesAroundDirectionsAndRealPrices() {
        SellItemDetailActivity3 detail = Detail.open("3001");
        Detail.tap(detail, "周邊設施");
        Intent open = Detail.started(detail);
        assertEquals(ItemNearLsMapActivity.class.getName(), open.getComponent().getClassName());
        ItemNearLsMapActivity map = AppDriver.launch(open);
        // googleMap is set asynchronously, so it is awaited before markers or texts are read.
        assertTrue(AppDriver.waitFor(() -> map.googleMap != null, 5000));
        assertTrue(AppDriver.texts(map).toString(), AppDriver.texts(map).containsAll(List.of("交通 (1)", "學校 (1)")));
        // The listing and the first category's places (MRT stations), then the schools.
        assertEquals(List.of("大安森林公園景觀三房", "大安森林公園站"), titles(map));
        Detail.tap(map, "學校 (1)");
        // Switching category replaces the place markers, while the listing marker stays first.
        assertEquals(List.of("大安森林公園景觀三房", "大安國小"), titles(map));

        Detail.tap(map, "導航");
        Intent directions = Detail.started(map);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent is ACTION_VIEW, and its data string must contain 25.0286.
        assertTrue(directions.getDataString(), directions.getDataString().contains("25.0286"));

        // The real prices near the listing, from the detail's nearby real-price block.
        Detail.tap(detail, "找屋管家為您分析此物件鄰近實價交易");
        Intent prices = Detail.started(detail);
        // The loc extra must end with the nearby real-price path carrying ehid=3001.
        assertTrue(prices.getStringExtra("loc"), prices.getStringExtra("loc").endsWith("/web/realprice_nearby?ehid=3001"));
    }
}
