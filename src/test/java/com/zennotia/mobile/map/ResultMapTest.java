/*
 * Drives the rent result maps against the test server. Each test publishes two rentals in zipcode
 * 106, reaches a map screen through the search form and checks which listings each marker stands
 * for. It also checks the camera, the sorted sheet a cluster opens and the detail screen a row
 * starts. ids maps a marker to its listing ids through the activity's cluster and single maps, for
 * MapScreens.pins and pin to compare. The last test starts the single-listing map straight from an
 * intent.
 */
package com.zennotia.mobile.map;

import static com.zennotia.mobile.map.MapScreens.hids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentGroupItemMapActivity;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.RentItemListActivity;
import com.zennotia.mobile.activity.RentLocationGroupItemMapActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellSingleItemMapActivity;
import com.zennotia.mobile.data.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Result maps: a search's listings as clustered markers (RentGroupItemMapActivity from the rent list's map
 * button, RentLocationGroupItemMapActivity from 附近租屋), a tapped marker's list in a sheet, a listing's detail;
 * and SellSingleItemMapActivity, one listing's marker (no screen opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class ResultMapTest {
    /**
     * Ids of the two rentals published before each test; they share one spot, so the maps show
     * them as one two-item cluster.
     */
    long small;
    long family;

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    @Before
    public void fresh() {
        // Runs before each test, ahead of the two publish calls that the tests' expected ids rely
        // on.
        AppDriver.server();
        // the agent adds two rentals in 大安區 (the server places them at the district's centre)
        small = Listings.publish("R", "106", "大安電梯套房", 15000);
        // Published second with the higher rent (42000 against 15000) and the larger derived size
        // (30 against 26); both sheet sorts below rest on these pairs.
        family = Listings.publish("R", "106", "大安家庭三房", 42000);
    }

    /** The pins of a result map, as the listings each stands for. */
    static MapScreens.Ids ids(Map<Marker, ? extends Cluster<Item>> clusters, Map<Marker, Item> singles) {
        // A marker found in the cluster map yields all its items' ids. Otherwise it must be in the
        // singles map; if not, get returns null and the lookup fails with NullPointerException.
        return marker -> {
            Set<Long> out = new TreeSet<>();
            if (clusters.containsKey(marker)) {
                for (Item item : clusters.get(marker).getItems()) {
                    out.add(item.getHid());
                }
            } else {
                out.add(singles.get(marker).getHid());
            }
            return out;
        };
    }

    /**
     * Names in adapter order, so a sort shows as a change of this list.
     */
    static List<String> rows(ArrayAdapter<?> adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((Item) adapter.getItem(i)).getHname());
        }
        return out;
    }

    /**
     * Passes through the intro to the main page and taps the rent search entry; the form must open
     * within 3 s.
     */
    static RentSearchActivity2 rentForm() {
        MainPageActivity main = MapScreens.mainPage();
        MapScreens.tap(main, "租屋搜尋");
        return MapScreens.open(RentSearchActivity2.class, 3000);
    }

    @Test
    public void rentListMapClustersTheResultsAndItsSheetSortsAndOpensARental() {
        RentSearchActivity2 form = rentForm();
        // City and district are each picked through a list dialog and confirmed with its button
        // before the search runs.
        ListView options = form.findViewById(R.id.left_drawer_list_prd);
        MapScreens.listRow(options, "縣市");
        MapScreens.dialogItem("台北市");
        MapScreens.dialogButton("確定");
        MapScreens.listRow(options, "鄉鎮市區");
        MapScreens.dialogItem("大安區");
        MapScreens.dialogButton("確定");
        form.searchButton.performClick();
        RentItemListActivity list = MapScreens.open(RentItemListActivity.class, 5000);
        // Three matches: the two new rentals plus fixture listing 3008.
        assertTrue(MapScreens.shows(list, "符合條件的物件共有 3 筆"));

        list.findViewById(R.id.menu_btn).performClick();
        RentGroupItemMapActivity map = MapScreens.open(RentGroupItemMapActivity.class, 5000);
        GoogleMap google = map.googleMap;
        assertTrue(AppDriver.waitFor(() -> !google.getMarkers().isEmpty(), 5000));
        // The activity keeps clusters and single listings in separate marker maps, so both are
        // passed.
        MapScreens.Ids ids = ids(map.clusterItemsByMarker, map.itemsByMarker);
        // the search's three rentals: 3008 alone, the two new ones (at one spot) as a cluster; all in view
        assertEquals(new HashSet<>(Arrays.asList(hids(3008L), hids(small, family))), MapScreens.pins(google, ids));
        // Every marker must lie inside the visible bounds, so the camera has been fitted to all
        // results.
        LatLngBounds view = google.getProjection().getVisibleRegion().latLngBounds;
        for (Marker m : google.getMarkers()) {
            assertTrue(view.contains(m.getPosition()));
        }

        google.clickMarker(MapScreens.pin(google, ids, 2));
        // The adapter stays null until the tapped cluster's list is built, so its appearance shows
        // the sheet is ready.
        assertTrue(AppDriver.waitFor(() -> map.adapter != null, 5000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View sheetRoot = sheet.getWindow().getDecorView();
        // The first tap sorts by rent ascending, putting 15000 before 42000, with a toast telling
        // the order.
        MapScreens.tap(sheetRoot, "租金");
        assertEquals(Arrays.asList("大安電梯套房", "大安家庭三房"), rows(map.adapter));
        assertEquals("租金由低到高排序", ShadowToast.getTextOfLatestToast());
        // A second tap on the same header reverses the order.
        MapScreens.tap(sheetRoot, "租金");
        assertEquals(Arrays.asList("大安家庭三房", "大安電梯套房"), rows(map.adapter));

        // The sheet's list here has id m_item_map_group_list; the nearby map's sheet uses
        // listItem.
        MapScreens.listRow((AbsListView) sheet.findViewById(R.id.m_item_map_group_list), "大安電梯套房");
        RentItemDetailActivity3 detail = MapScreens.open(RentItemDetailActivity3.class, 5000);
        assertEquals(String.valueOf(small), detail.getIntent().getStringExtra("hid"));
        assertEquals("R", detail.getIntent().getStringExtra("objind"));
    }

    @Test
    public void nearbyRentalsMapShowsThemAroundTheUserAndListsAPin() {
        // The user stands close to the two rentals' spot, so they fall within the nearby search.
        MapScreens.deviceAt(25.0290, 121.5440);
        RentSearchActivity2 form = rentForm();
        MapScreens.listRow((AbsListView) form.findViewById(R.id.gridView1), "附近租屋");
        RentLocationGroupItemMapActivity map = MapScreens.open(RentLocationGroupItemMapActivity.class, 5000);
        GoogleMap google = map.googleMap;
        assertTrue(AppDriver.waitFor(() -> !google.getMarkers().isEmpty(), 5000));
        // the rentals within 3 km of the user, the camera on the user
        assertEquals(new HashSet<>(Arrays.asList(hids(3008L), hids(small, family))),
                MapScreens.pins(google, ids(map.groupMarkers, map.itemMarkers)));
        // The camera is centred on the user's own latitude at zoom 16.
        assertEquals(25.0290, google.getCameraPosition().target.latitude, 1e-6);
        assertEquals(16F, google.getCameraPosition().zoom, 0.01F);

        google.clickMarker(MapScreens.pin(google, ids(map.groupMarkers, map.itemMarkers), 2));
        assertTrue(AppDriver.waitFor(() -> map.adapter != null, 5000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The size sort uses the derived sizes 26 and 30, so the first tap puts the smaller rental
        // first. A second tap puts the larger first and shows a toast for the descending order.
        MapScreens.tap(sheet.getWindow().getDecorView(), "坪數");
        assertEquals(Arrays.asList("大安電梯套房", "大安家庭三房"), rows(map.adapter));
        MapScreens.tap(sheet.getWindow().getDecorView(), "坪數");
        assertEquals(Arrays.asList("大安家庭三房", "大安電梯套房"), rows(map.adapter));
        assertEquals("坪數由大到小排序", ShadowToast.getTextOfLatestToast());
        MapScreens.listRow((AbsListView) sheet.findViewById(R.id.listItem), "大安家庭三房");
        RentItemDetailActivity3 detail = MapScreens.open(RentItemDetailActivity3.class, 5000);
        assertEquals(String.valueOf(family), detail.getIntent().getStringExtra("hid"));
    }

    /**
     * No screen opens this activity, so it is launched from a hand-built intent; lat and lng go as
     * string extras.
     */
    @Test
    public void singleListingMapShowsItsMarkerAndClosesWithoutCoordinates() {
        MainPageActivity main = MapScreens.mainPage();
        Intent intent = new Intent(main, SellSingleItemMapActivity.class)
                .putExtra("lat", "25.0286").putExtra("lng", "121.5437").putExtra("hName", "大安森林公園景觀三房");
        SellSingleItemMapActivity map = AppDriver.launch(intent);
        Marker marker = map.map.getMarkers().get(0);
        assertEquals("大安森林公園景觀三房", marker.getTitle());
        // The marker's info window is already open when the screen starts.
        assertTrue(marker.isInfoWindowShown());
        assertEquals(25.0286, map.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17F, map.map.getCameraPosition().zoom, 0.01F);
        // Tapping the info window closes the screen.
        map.map.clickInfoWindow(marker);
        assertTrue(map.isFinishing());

        // no coordinates: the screen says so and closes after 3 s
        SellSingleItemMapActivity empty = AppDriver.launch(new Intent(main, SellSingleItemMapActivity.class).putExtra("hName", "x"));
        // Without lat and lng, the screen shows the service-error toast and places no marker.
        assertEquals(main.getString(R.string.msg_service_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.map.getMarkers().isEmpty());
        // 3200 ms covers the 3 s delay before the screen finishes.
        AppDriver.settle(3200);
        assertTrue(empty.isFinishing());
    }
}
