package com.zennotia.mobile.map;

import static com.zennotia.mobile.map.MapScreens.hids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellItemListActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.data.Item;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Map search (ItemMapSearchActivity): the home page's 地圖找屋 opens it at the user's location; the camera's
 * box is searched ("sellItem.mapSearch"), pins and clusters show the answer, a pin lists its listings
 * ("sellItem.search.map.groupList") and a row opens the listing; the condition is kept for the next search.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    long twoRooms;
    long studio;

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    @Before
    public void fresh() {
        AppDriver.server();
        // the agent adds two listings for sale in 大安區 (the server places them at the district's centre, by 3001)
        twoRooms = Listings.publish("S", "106", "大安新上架兩房", 1500);
        studio = Listings.publish("S", "106", "大安新上架套房", 900);
    }

    static ItemMapSearchActivity openFromHome(MainPageActivity main) {
        MapScreens.tap(main, "地圖找屋");
        ItemMapSearchActivity map = MapScreens.open(ItemMapSearchActivity.class, 5000);
        assertTrue("pins", AppDriver.waitFor(() -> !map.mapController.googleMap.getMarkers().isEmpty(), 10000));
        AppDriver.settle(500);
        return map;
    }

    /** The listings a pin stands for (a cluster's or a single one's). */
    static MapScreens.Ids ids(ItemMapSearchActivity map) {
        return marker -> {
            Set<Long> out = new TreeSet<>();
            for (String id : map.mapController.getItemIdsOfMarker(marker)) {
                out.add(Long.valueOf(id));
            }
            return out;
        };
    }

    static Set<Long> listed(ItemMapSearchActivity map) {
        Set<Long> out = new TreeSet<>();
        for (Item item : map.detailViewHolder.adapter.getItems2()) {
            out.add(item.getHid());
        }
        return out;
    }

    @Test
    public void homeMapSearchClustersTheAnswerListsAPinOpensAListingAndKeepsTheArea() {
        MapScreens.deviceAt(25.026, 121.554);
        MainPageActivity main = MapScreens.mainPage();
        ItemMapSearchActivity map = openFromHome(main);
        GoogleMap google = map.mapController.googleMap;
        // the campaign's panel pops up once with its page
        assertTrue(AppDriver.waitFor(() -> map.listHolder.sheetDialog.isShowing(), 3000));
        assertTrue(AppDriver.texts(map.listHolder.sheetDialog.getWindow().getDecorView()).contains("今日不再顯示"));
        assertTrue(shadowOf(map.listHolder.webPage).getLastLoadedUrl().endsWith("/web/foodmap_url"));
        map.listHolder.sheetDialog.dismiss();
        // the box around the user: 3001 and the two new listings share a grid cell; 3002 (信義區) stands alone
        assertEquals(new HashSet<>(Arrays.asList(hids(3001L, twoRooms, studio), hids(3002L))), MapScreens.pins(google, ids(map)));
        assertEquals(14F, google.getCameraPosition().zoom, 0.01F);

        google.clickMarker(MapScreens.pin(google, ids(map), 3));
        assertTrue(AppDriver.waitFor(() -> "共 3 筆".contentEquals(map.detailViewHolder.countText.getText()), 10000));
        assertEquals(hids(3001L, twoRooms, studio), listed(map));
        assertTrue(MapScreens.shows(map, "大安森林公園景觀三房"));

        long first = map.detailViewHolder.adapter.getItem(0).getHid();
        map.detailViewHolder.listView.getChildAt(0).performClick();
        SellItemDetailActivity3 detail = MapScreens.open(SellItemDetailActivity3.class, 5000);
        assertEquals(String.valueOf(first), detail.getIntent().getStringExtra("hid"));

        // back folds the list first, then leaves; the district the search settled in (大安區) is kept as the last search
        map.onBackPressed();
        AppDriver.settle(300);
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
        AppDriver.settle(1000);

        ItemMapSearchActivity again = openFromHome(main);
        GoogleMap google2 = again.mapController.googleMap;
        assertEquals(new HashSet<>(Arrays.asList("1")), again.filterView.condition.getCondition().get("city"));
        assertEquals(new HashSet<>(Arrays.asList("106")), again.filterView.condition.getCondition().get("zipcode"));
        // the map goes to the district at pin level, with its listings only
        assertEquals(14F, google2.getCameraPosition().zoom, 0.01F);
        assertEquals(25.0264, google2.getCameraPosition().target.latitude, 1e-6);
        assertEquals(new HashSet<>(Arrays.asList(hids(3001L, twoRooms, studio))), MapScreens.pins(google2, ids(again)));
        // the campaign's button opens its panel with the page's other address
        again.listHolder.sheetDialog.dismiss();
        MapScreens.tap(again, "美食地圖");
        assertTrue(again.listHolder.sheetDialog.isShowing());
        assertTrue(shadowOf(again.listHolder.webPage).getLastLoadedUrl().endsWith("/web/foodmap_url_with_hash"));
    }

    @Test
    public void filterNarrowsThePinsAndAPriceNoListingReachesEmptiesTheMap() {
        MapScreens.deviceAt(25.026, 121.554);
        ItemMapSearchActivity map = openFromHome(MapScreens.mainPage());
        GoogleMap google = map.mapController.googleMap;

        MapScreens.tap(map, "總價 ▼");
        MapScreens.tap(map, "1000萬以下");
        // the count asks the server with the picks in the district the map settled in (大安區)
        assertTrue(AppDriver.waitFor(() -> MapScreens.shows(map, "查看 1 筆物件"), 5000));
        MapScreens.tap(map, "查看 1 筆物件");
        AppDriver.settle(2000);
        assertEquals(new HashSet<>(Arrays.asList(hids(studio))), MapScreens.pins(google, ids(map)));

        // a lower bound typed and cleared again: an empty range is 不限, so the three count again
        MapScreens.tap(map, "總價 ▼");
        EditText min = shownInput(map.getWindow().getDecorView());
        min.requestFocus();
        min.setText("5000");
        assertTrue(AppDriver.waitFor(() -> MapScreens.shows(map, "查看 0 筆物件"), 5000));
        min.setText("");
        assertTrue(AppDriver.waitFor(() -> MapScreens.shows(map, "查看 3 筆物件"), 5000));

        // 5000萬 and up finds nothing: the map is emptied and tells that the filter is applied
        min.setText("5000");
        assertTrue(AppDriver.waitFor(() -> MapScreens.shows(map, "查看 0 筆物件"), 5000));
        MapScreens.tap(map, "查看 0 筆物件");
        AppDriver.settle(2000);
        assertTrue(google.getMarkers().isEmpty());
        assertTrue(MapScreens.shows(map, "已套用地圖篩選條件"));
    }

    @Test
    public void rentMapSearchShowsRentalsAndOpensTheRentDetail() {
        long small = Listings.publish("R", "106", "大安電梯套房", 15000);
        long family = Listings.publish("R", "106", "大安家庭三房", 42000);
        MapScreens.deviceAt(25.026, 121.554);
        MainPageActivity main = MapScreens.mainPage();
        main.startActivity(ItemMapSearchActivity.newIntent(main, "R", null, false, true));
        ItemMapSearchActivity map = MapScreens.open(ItemMapSearchActivity.class, 5000);
        GoogleMap google = map.mapController.googleMap;
        assertTrue(AppDriver.waitFor(() -> !google.getMarkers().isEmpty(), 10000));
        AppDriver.settle(500);
        // the rent search: the two new rentals, none of the sale listings in the same box (3001, 3002)
        assertEquals(new HashSet<>(Arrays.asList(hids(small, family))), MapScreens.pins(google, ids(map)));

        google.clickMarker(MapScreens.pin(google, ids(map), 2));
        assertTrue(AppDriver.waitFor(() -> "共 2 筆".contentEquals(map.detailViewHolder.countText.getText()), 10000));
        assertEquals(hids(small, family), listed(map));
        long first = map.detailViewHolder.adapter.getItem(0).getHid();
        map.detailViewHolder.listView.getChildAt(0).performClick();
        RentItemDetailActivity3 detail = MapScreens.open(RentItemDetailActivity3.class, 5000);
        assertEquals(String.valueOf(first), detail.getIntent().getStringExtra("hid"));
        assertEquals("R", detail.getIntent().getStringExtra("objind"));
    }

    @Test
    public void fromTheResultListTheMapHandsItsConditionBackToTheSearch() {
        MapScreens.deviceAt(25.026, 121.554);
        MainPageActivity main = MapScreens.mainPage();
        MapScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = MapScreens.open(SellSearchActivity3.class, 3000);
        MapScreens.tap(form, "縣市");
        MapScreens.tap(form, "台北市");
        MapScreens.tap(form, "鄉鎮市區");
        MapScreens.tap(form, "大安區");
        assertTrue(AppDriver.waitFor(() -> "搜尋 共 3 筆".contentEquals(form.searchButton.getText()), 5000));
        form.searchButton.performClick();
        SellItemListActivity3 list = MapScreens.open(SellItemListActivity3.class, 5000);

        list.findViewById(R.id.menu_btn).performClick();
        ItemMapSearchActivity map = MapScreens.open(ItemMapSearchActivity.class, 5000);
        GoogleMap google = map.mapController.googleMap;
        assertTrue(AppDriver.waitFor(() -> !google.getMarkers().isEmpty(), 10000));
        AppDriver.settle(500);
        // the list's condition (大安區): the map goes to the district at pin level
        assertEquals(new HashSet<>(Arrays.asList(hids(3001L, twoRooms, studio))), MapScreens.pins(google, ids(map)));
        assertEquals(14F, google.getCameraPosition().zoom, 0.01F);

        MapScreens.tap(map, "總價 ▼");
        MapScreens.tap(map, "1000萬以下");
        assertTrue(AppDriver.waitFor(() -> MapScreens.shows(map, "查看 1 筆物件"), 5000));
        MapScreens.tap(map, "查看 1 筆物件");
        AppDriver.settle(1500);
        map.onBackPressed();
        assertTrue(map.isFinishing());
        AppDriver.nextStarted(500); // the main page (the launcher's screen is still on the host's stack)
        shadowOf(list).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        AppDriver.settle(500);
        assertTrue(list.isFinishing());
        shadowOf(form).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the search screen searches again with the map's condition: 大安區 and 1000萬以下
        SellItemListActivity3 again = MapScreens.open(SellItemListActivity3.class, 5000);
        assertTrue(MapScreens.shows(again, "台北市、大安區、1000萬以下"));
        assertTrue(MapScreens.shows(again, "共 1 筆"));
        assertTrue(MapScreens.shows(again, "大安新上架套房"));
    }

    static EditText shownInput(View view) {
        if (view.getId() == R.id.number_input_first && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = shownInput(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
