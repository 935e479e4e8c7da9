/*
 * Checks searching near the device's location from the rent and sale forms, with Robolectric's
 * shadow location manager standing in for the device. deviceLocation switches GPS on or off and
 * always leaves a last-known fix. Each test walks from the main page to a form, then taps rows of
 * that form's grid. The location permission is granted through the shadow application, and the
 * answer is handed to the form by calling onRequestPermissionsResult directly. The results are
 * read from the opened map's intent extras, the latest dialog or the latest toast.
 */
package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AbsListView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ItemMapSearchActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.RentLocationGroupItemMapActivity;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellSearchActivity3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Searching near the user's location from the search forms: the sale form's 地圖找屋 opens
 * the map search, the rent form's 附近租屋 asks for the location permission, searches
 * ("rentItem.search.near") and opens the map of the rentals found.
 */
@RunWith(RobolectricTestRunner.class)
public class NearSearchTest {

    /**
     * Runs before each test, so every test starts from the server and a freshly reset app.
     */
    @Before
    public void fresh() {
        AppDriver.server();
        SearchScreens.freshApp();
    }

    /** The device's location: GPS on or off, and a fix at lat, lng (大安區 by default). */
    static void deviceLocation(boolean enabled) {
        // Both the global location switch and the GPS provider follow enabled. The fix is set in
        // both cases, so calling with false only turns the switches off.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(enabled);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0300);
        here.setLongitude(121.5500);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void nearMeFromTheRentFormAsksForLocationThenMapsTheRentalsNearby() {
        // Location must be on before the form opens; the first half of the test needs a usable
        // fix.
        deviceLocation(true);
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "租屋搜尋");
        RentSearchActivity2 form = SearchScreens.open(RentSearchActivity2.class, 3000);
        AbsListView grid = form.findViewById(R.id.gridView1);

        // No permission yet: 附近租屋 asks for it; the answer (granted) starts the search.
        SearchScreens.listRow(grid, "附近租屋");
        // Requesting a permission is recorded as a started activity with this action. This shows
        // that the form asked for the permission rather than searching straight away.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppDriver.nextStarted(1000).getAction());
        // Nothing answers the request by itself here. The permission is granted first, so the
        // form's own check passes. Then the callback is called with the request code the form
        // used, so the form accepts the answer as its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        RentLocationGroupItemMapActivity map = SearchScreens.open(RentLocationGroupItemMapActivity.class, 5000);
        AppDriver.print(map);
        // The map receives its values as String extras, so the count of rentals found is compared
        // as "2".
        assertEquals("R", map.getIntent().getStringExtra("objind"));
        assertEquals("2", map.getIntent().getStringExtra("total"));

        // Location switched off: the form offers the location settings instead.
        deviceLocation(false);
        SearchScreens.listRow(grid, "附近租屋");
        // The latest dialog is cast to AlertDialog. getMessage returns a CharSequence, so it is
        // turned into a String before comparing.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(settings);
        assertEquals(form.getString(R.string.gps_setting_message), String.valueOf(shadowOf(settings).getMessage()));
    }

    @Test
    public void mapSearchFromTheSaleFormNeedsTheLocationPermission() {
        deviceLocation(true);
        MainPageActivity main = SearchScreens.mainPage();
        SearchScreens.tap(main, "買屋搜尋");
        SellSearchActivity3 form = SearchScreens.open(SellSearchActivity3.class, 3000);
        // The quick-button grid only appears after the title's menu button is clicked; settle lets
        // that finish. The grid's id is read from the form's gridViewId field, not from R.id.
        form.findViewById(R.id.menu_btn).performClick();
        AppDriver.settle(800);
        AbsListView grid = form.findViewById(form.gridViewId);

        // Unlike the rent form, the sale form does not ask for the permission. Without it the form
        // only shows the gps_error_found_location toast; once the permission is granted, the same
        // row opens the map search.
        SearchScreens.listRow(grid, "地圖找屋");
        assertEquals(form.getString(R.string.gps_error_found_location), String.valueOf(ShadowToast.getTextOfLatestToast()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchScreens.listRow(grid, "地圖找屋");
        ItemMapSearchActivity map = SearchScreens.open(ItemMapSearchActivity.class, 3000);
        AppDriver.print(map);
    }
}
