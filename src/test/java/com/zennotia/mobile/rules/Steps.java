package com.zennotia.mobile.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;

import org.robolectric.RuntimeEnvironment;

/** The app from its start to the main page, and taps by visible text, for the rule tests on screens. */
public final class Steps {

    private Steps() {
    }

    /** Launcher → first-run intro ("略過") → the main page, the device at lat, lng with GPS on and allowed. */
    public static MainPageActivity mainPage(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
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

    /** The visible text view showing exactly text, or null. */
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

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the nearest clickable view around the visible text, then lets the app work; returns the text's view. */
    static View tap(Activity activity, String text) {
        View shown = find(activity, text);
        assertNotNull("no view shows " + text, shown);
        View view = shown;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppDriver.settle(600);
        return shown;
    }
}
