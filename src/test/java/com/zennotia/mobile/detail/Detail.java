package com.zennotia.mobile.detail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.data.Item;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Steps of the detail jobs: the way from the app's start to a listing, taps on what a screen shows,
 * the quick login with the code the server's SMS outbox holds.
 */
final class Detail {

    private Detail() {
    }

    /**
     * The server's data again, and the app's database opened anew for this test (its helper is a
     * static that would outlive the previous test's application).
     */
    static void fresh() {
        AppDriver.server();
        app.database.DatabaseHelper.instance = null;
    }

    /** Start → intro → main page → 買屋搜尋 → 搜尋 → the results list. */
    static Activity resultsList() {
        AppDriver.startApp();
        Activity intro = AppDriver.launch(AppDriver.nextStarted(15000));
        intro.findViewById(R.id.intro_skip).performClick();
        Activity main = AppDriver.launch(AppDriver.nextStarted(5000));
        tap(main, "買屋搜尋");
        Activity search = AppDriver.launch(AppDriver.nextStarted(5000));
        assertTrue(AppDriver.waitFor(() -> find(root(search), "搜尋 共") != null, 8000));
        tap(search, "搜尋 共");
        Activity list = AppDriver.launch(AppDriver.nextStarted(8000));
        AppDriver.settle(500);
        return list;
    }

    /** Taps the results list's row of the listing named hname; the detail it opens, loaded. */
    static SellItemDetailActivity3 openFromList(Activity list, String hname) {
        ListView rows = first(root(list), ListView.class);
        for (int p = 0; p < rows.getCount(); p++) {
            Object row = rows.getItemAtPosition(p);
            if (row instanceof Item && hname.equals(((Item) row).getHname())) {
                rows.performItemClick(null, p, 0);
                return loaded(AppDriver.nextStarted(5000));
            }
        }
        throw new AssertionError("no row " + hname);
    }

    /** A listing's detail as the results list opens it (SellItemListActivity3's tap). */
    static SellItemDetailActivity3 open(String hid) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SellItemDetailActivity3.class)
                .putExtra("hid", hid).putExtra("objind", "S").putExtra("cond", "{}").putExtra("from", "itemlist");
        return loaded(intent);
    }

    /** The detail the intent opens, once its answer is bound. */
    static SellItemDetailActivity3 loaded(Intent intent) {
        assertNotNull("no detail opened", intent);
        SellItemDetailActivity3 detail = AppDriver.launch(intent);
        assertTrue("detail not bound", AppDriver.waitFor(() -> detail.itemDetailView != null, 8000));
        AppDriver.settle(300);
        return detail;
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The first visible text view showing text, else the first whose text starts with it. */
    static TextView find(View root, String text) {
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    static TextView find(View root, String text, boolean exact) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = root instanceof TextView ? ((TextView) root).getText().toString().trim() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.startsWith(text))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView v = find(g.getChildAt(i), text, exact);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = first(g.getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the text (or the nearest ancestor that listens for taps), as a finger on it would. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle(500);
    }

    static void tap(Activity a, String text) {
        tap(root(a), text);
    }

    static void tap(Dialog d, String text) {
        tap(d.getWindow().getDecorView(), text);
    }

    /** The dialog shown last, if it is showing. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static List<String> texts(Dialog d) {
        return AppDriver.texts(d.getWindow().getDecorView());
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The last code the server's SMS outbox holds for tel. */
    static String smsCode(String tel) {
        try (InputStream in = new URL(System.getProperty("zennotia.server") + "/outbox/sms?tel=" + tel).openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.replaceAll("(?s).*\"code\"\\s*:\\s*\"?(\\d+).*", "$1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The quick login sheet shown: phone, 獲得驗證碼, the code the SMS brought, 登入. */
    static void quickLogin(Dialog sheet, String tel) {
        View root = sheet.getWindow().getDecorView();
        type(root, R.id.phone_input, tel);
        root.findViewById(R.id.send_code_btn).performClick();
        AppDriver.waitFor(() -> root.findViewById(R.id.top_message).isShown(), 5000);
        type(root, R.id.code_input, smsCode(tel));
        root.findViewById(R.id.login_btn).performClick();
        AppDriver.waitFor(() -> !sheet.isShowing(), 8000);
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
