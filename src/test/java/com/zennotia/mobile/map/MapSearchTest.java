package com.zennotia.mobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.data.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J17 map search (ItemMapSearchActivity), reached from the home page's 地圖找屋 button.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    long newTwoRoom;
    long newStudio;

    @Before
    public void setUp() {
        AppDriver.server();
        // two more listings for sale in 大安區 (placed at the district's centre, next to 3001)
        newTwoRoom = Listings.publish("S", "106", "大安新上架兩房", 1500);
        newStudio = Listings.publish("S", "106", "大安新上架套房", 900);
    }

    @Test
    public void homeMapSearchShowsPinsListsAClusterAndOpensAnItem() {
        MainPageActivity main = mainPageAt(25.026, 121.554);
        ItemMapSearchActivity map = openMapFromHome(main);
        // the search ran at the user's location: 3001 and the two new ones share a grid cell, 3002 (信義區) stands alone
        assertEquals(new HashSet<>(Arrays.asList(hidSet(3001L, newTwoRoom, newStudio), hidSet(3002L))), pins(map));
        assertEquals(14F, map.mapController.googleMap.getCameraPosition().zoom, 0.01F);

        map.mapController.googleMap.clickMarker(pin(map, 3));
        assertTrue(AppDriver.waitFor(() -> "共 3 筆".contentEquals(map.detailViewHolder.countText.getText()), 10000));
        List<String> texts = AppDriver.texts(map);
        assertTrue(texts.toString(), texts.contains("大安森林公園景觀三房"));
        assertEquals(hidSet(3001L, newTwoRoom, newStudio), hids(map));

        View row = map.detailViewHolder.listView.getChildAt(0);
        long first = map.detailViewHolder.adapter.getItem(0).getHid();
        row.performClick();
        Intent detail = AppDriver.nextStarted(5000);
        assertEquals(SellItemDetailActivity3.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(first), detail.getStringExtra("hid"));

        // back: the condition (the district the search settled in) is kept as the last search
        map.onBackPressed();
        AppDriver.settle(300);
        System.out.println("AFTER BACK1 finishing=" + map.isFinishing() + " state=" + map.detailViewHolder.bottomSheet.getState());
        map.onBackPressed();
        assertTrue(map.isFinishing());
        AppDriver.settle(1000);
        ItemMapSearchActivity again = openMapFromHome(main);
        System.out.println("EXTRAS " + again.getIntent().getExtras() + " cam " + again.mapController.googleMap.getCameraPosition() + " pins " + pins(again));
    }

    @Test
    public void explorePriceFilter() {
        MainPageActivity main = mainPageAt(25.026, 121.554);
        ItemMapSearchActivity map = openMapFromHome(main);
        View root = map.getWindow().getDecorView();
        viewWithText(root, "總價 ▼").performClick();
        AppDriver.settle(1000);
        AppDriver.print(map);
        viewWithText(root, "1000萬以下").performClick();
        AppDriver.settle(1500);
        AppDriver.print(map);
        View count = viewWithText(root, "查看 1 筆物件");
        System.out.println("COUNTBTN " + count);
        count.performClick();
        AppDriver.settle(3000);
        System.out.println("AFTER cam " + map.mapController.googleMap.getCameraPosition() + " pins " + pins(map) + " cond " + new com.google.gson.Gson().toJson(map.filterView.condition));
        AppDriver.print(map);
        viewWithText(root, "總價 ▼").performClick();
        AppDriver.settle(1000);
        viewWithText(root, "3000萬以上").performClick();
        AppDriver.settle(1500);
        AppDriver.print(map);
        viewWithText(root, "查看 0 筆物件").performClick();
        AppDriver.settle(3000);
        System.out.println("AFTER2 cam " + map.mapController.googleMap.getCameraPosition() + " pins " + pins(map) + " cond " + new com.google.gson.Gson().toJson(map.filterView.condition));
        AppDriver.print(map);
    }

    // ---- helpers

    static MainPageActivity mainPageAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        AppDriver.startApp();
        Activity intro = AppDriver.launch(AppDriver.nextStarted(15000));
        intro.findViewById(R.id.intro_skip).performClick();
        MainPageActivity main = AppDriver.launch(AppDriver.nextStarted(5000));
        AppDriver.settle(1000);
        return main;
    }

    static ItemMapSearchActivity openMapFromHome(Activity main) {
        View button = viewWithText(main.getWindow().getDecorView(), "地圖找屋");
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Intent intent = AppDriver.nextStarted(5000);
        assertEquals(ItemMapSearchActivity.class.getName(), intent.getComponent().getClassName());
        ItemMapSearchActivity map = AppDriver.launch(intent);
        AppDriver.waitFor(() -> !map.mapController.googleMap.getMarkers().isEmpty(), 10000);
        System.out.println("EXTRAS " + map.getIntent().getExtras() + " cam " + map.mapController.googleMap.getCameraPosition() + " pins " + pins(map) + " cond " + new com.google.gson.Gson().toJson(map.filterView.condition));
        AppDriver.settle(500);
        return map;
    }

    static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pins on the map, each as the sorted hids it stands for. */
    static Set<Set<Long>> pins(ItemMapSearchActivity map) {
        Set<Set<Long>> out = new HashSet<>();
        for (Marker m : map.mapController.googleMap.getMarkers()) {
            Set<Long> ids = new TreeSet<>();
            for (String id : map.mapController.getItemIdsOfMarker(m)) {
                ids.add(Long.valueOf(id));
            }
            out.add(ids);
        }
        return out;
    }

    static Set<Long> hidSet(Long... hids) {
        return new TreeSet<>(Arrays.asList(hids));
    }

    static Marker pin(ItemMapSearchActivity map, int size) {
        for (Marker m : map.mapController.googleMap.getMarkers()) {
            if (map.mapController.getItemIdsOfMarker(m).size() == size) {
                return m;
            }
        }
        throw new AssertionError("no pin of " + size + " in " + pins(map));
    }

    static Set<Long> hids(ItemMapSearchActivity map) {
        Set<Long> out = new TreeSet<>();
        for (Item item : map.detailViewHolder.adapter.getItems2()) {
            out.add(item.getHid());
        }
        return out;
    }
}
