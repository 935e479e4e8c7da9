package com.zennotia.mobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app from its start to the main page with the user's location, and the taps the map jobs are driven by. */
final class MapScreens {

    private MapScreens() {
    }

    /** The device is at lat, lng with GPS on, and the user has allowed the app to use it. */
    static void deviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Launcher → first-run intro ("略過") → the main page. */
    static MainPageActivity mainPage() {
        AppDriver.startApp();
        Activity intro = AppDriver.launch(AppDriver.nextStarted(30000));
        intro.findViewById(R.id.intro_skip).performClick();
        MainPageActivity main = open(MainPageActivity.class, 5000);
        AppDriver.settle(1000);
        return main;
    }

    /** The next activity the app started, checked to be of that class, launched. */
    static <T extends Activity> T open(Class<T> type, long timeoutMs) {
        Intent next = AppDriver.nextStarted(timeoutMs);
        assertNotNull("nothing opened, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return AppDriver.launch(next);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the nearest clickable view around the visible text, then lets the app work. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text + " in " + AppDriver.texts(root), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppDriver.settle(600);
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the button with that text in the latest dialog. */
    static void dialogButton(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            TextView button = ((android.app.AlertDialog) dialog).getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                AppDriver.settle(300);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Picks the row with that text in the latest list dialog. */
    static void dialogItem(String text) {
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                AppDriver.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of a list or grid whose texts include text. */
    static void listRow(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                AppDriver.settle(600);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    static Set<Long> hids(Long... hids) {
        return new TreeSet<>(Arrays.asList(hids));
    }

    /** The marker on the map at the position with the most items under it (as ids tells). */
    interface Ids {
        Set<Long> of(Marker marker);
    }

    static Set<Set<Long>> pins(GoogleMap map, Ids ids) {
        Set<Set<Long>> out = new java.util.HashSet<>();
        for (Marker m : map.getMarkers()) {
            out.add(ids.of(m));
        }
        return out;
    }

    static Marker pin(GoogleMap map, Ids ids, int size) {
        for (Marker m : map.getMarkers()) {
            if (ids.of(m).size() == size) {
                return m;
            }
        }
        throw new AssertionError("no pin of " + size + " in " + pins(map, ids));
    }
}
