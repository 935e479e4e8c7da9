package com.zennotia.mobile.agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.ui.BadgeLayout;
import com.zennotia.mobile.ui.MenuItemView;
import com.zennotia.mobile.ui.SideMenu;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The way to the agent's screens: start, main page, the agent signed in, the home page's left menu. */
final class AgentSteps {

    private AgentSteps() {
    }

    /** Start → intro skipped → main page, the agent (2001) signed in through the login screen. */
    static MainPageActivity agentHome() {
        AppDriver.startApp();
        Intent next = AppDriver.nextStarted(15000);
        if (!next.getComponent().getClassName().endsWith("MainPageActivity")) {
            Activity intro = AppDriver.launch(next);
            intro.findViewById(R.id.intro_skip).performClick();
            next = AppDriver.nextStarted(5000);
        }
        ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class, next).setup();
        AppDriver.settle(500);
        main.pause().stop();
        AppDriver.signIn(main.get(), "0922000222");
        main.restart().start().resume();
        AppDriver.settle(1500);
        return main.get();
    }

    /** Opens the home page's left menu and taps its row `label`; returns the screen it opened. */
    static <T extends Activity> T fromLeftMenu(MainPageActivity main, String label) {
        SideMenu left = (SideMenu) main.getLeftMenu();
        if (!left.isMenuShowing()) {
            HomeMenuFragment home = null;
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeMenuFragment) {
                    home = (HomeMenuFragment) f;
                }
            }
            tap(home.menuButton);
            assertTrue(AppDriver.waitFor(left::isMenuShowing, 5000));
        }
        View row = null;
        for (View v : views(left.menuLayout)) {
            if ((v.hasOnClickListeners() || v instanceof MenuItemView) && AppDriver.texts(v).contains(label)) {
                row = v;
                break;
            }
        }
        assertNotNull(label + " in the left menu", row);
        tap(row);
        Intent opened = AppDriver.nextStarted(3000);
        assertNotNull(label + " opened nothing", opened);
        return AppDriver.launch(opened);
    }

    /** Taps the home grid's button `label`; returns the intent it started (or null). */
    static Intent tapHome(MainPageActivity main, String label) {
        HomeMenuFragment home = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMenuFragment) {
                home = (HomeMenuFragment) f;
            }
        }
        assertNotNull("the home page", home);
        for (View v : views(home.getView())) {
            if (v instanceof BadgeLayout && AppDriver.texts(v).contains(label)) {
                tap(v);
                return AppDriver.nextStarted(3000);
            }
        }
        throw new AssertionError(label + " not on the home page: " + AppDriver.texts(home.getView()));
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The visible view showing text, or null. */
    static View find(View root, String text) {
        for (View v : views(root)) {
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString().trim())) {
                return v;
            }
        }
        return null;
    }

    /** Taps what shows text (the nearest view that takes taps). */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text + " in " + AppDriver.texts(root), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** A tap after the screens' double-tap guard. */
    static void tap(View view) {
        AppDriver.settle(900);
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what earlier steps started
        }
        view.performClick();
        AppDriver.settle(300);
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The hnames of a listing screen's rows, once its list answered. */
    static List<String> rows(com.zennotia.mobile.activity.PubItemListActivity list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            out.add(list.adapter.getItem(i).getHname());
        }
        return out;
    }

    /** The row view of position i (laid out, or bound as the list would bind it). */
    static View row(android.widget.ListView list, int i) {
        View v = list.getChildAt(i - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(i, null, list);
    }

    /** A tap on row i of a list. */
    static void tapRow(android.widget.ListView list, int i) {
        AppDriver.settle(700);
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        AppDriver.settle(300);
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The data of the server's answer to the agent's (2001) call of method with params (JSON). */
    static com.google.gson.JsonElement agentCall(String method, String params) {
        try {
            java.net.URL url = new java.net.URL(System.getProperty("zennotia.server") + "/api/" + method + "?params="
                    + java.net.URLEncoder.encode(params, "UTF-8"));
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
            StringBuilder md5 = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest("hua56789".getBytes("UTF-8"))) {
                md5.append(String.format("%02x", b));
            }
            c.setRequestProperty("X-Member-Id", "2001");
            c.setRequestProperty("X-Member-Pass", md5.toString());
            try (java.io.InputStream in = c.getInputStream()) {
                return com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), "UTF-8"))
                        .getAsJsonObject().get("data");
            }
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }

    /** Uses n of the agent's publishing quota: n new rent listings (not on the sale lists) published. */
    static void useQuota(int n) {
        StringBuilder hids = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            String ehid = agentCall("item.publish.edit.rentitem", "{\"hname\":\"出租新案" + i + "\",\"zipcode\":\"106\",\"rental\":20000}")
                    .getAsJsonObject().get("ehid").getAsString();
            hids.append(i == 1 ? "" : ",").append('"').append(ehid).append('"');
        }
        com.google.gson.JsonObject done = agentCall("item.publish.multi.item", "{\"hids\":[" + hids + "]}").getAsJsonObject();
        assertTrue(done.toString(), done.get("st").getAsInt() == 1);
    }

    /** The date (yyyy/MM/dd) days ago as the server writes dates (GMT+8). */
    static String serverDay(int daysAgo) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy/MM/dd");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
        return f.format(new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }
}
