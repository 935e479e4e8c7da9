package com.zennotia.mobile.posting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.PubItemListActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.home.Journey;
import com.zennotia.mobile.ui.SideMenu;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Steps the paying and forwarded-listing tests share: side-menu rows, list rows, the server's API as another client of the member. */
final class PaySteps {

    private PaySteps() {
    }

    /** The clickable row of a side menu that shows text. */
    static View row(SideMenu menu, String text) {
        return row(menu.menuLayout, text);
    }

    static View row(View menu, String text) {
        for (View v : Journey.views(menu, View.class)) {
            List<String> texts = AppDriver.texts(v);
            if (v.hasOnClickListeners() && texts.size() == 1 && texts.get(0).equals(text)) {
                return v;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    /** The visible view that shows text (the nearest one that takes taps). */
    static View find(View root, String text) {
        for (View v : Journey.views(root, android.widget.TextView.class)) {
            if (v.isShown() && text.equals(((android.widget.TextView) v).getText().toString().trim())) {
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** The 延長 button of the list's row that shows hname (rows are laid out by the list view). */
    static Button extendButton(PubItemListActivity list, String hname) {
        ListView rows = Journey.views(list.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.adapter.getCount(); i++) {
            View row = list.adapter.getView(i, null, rows);
            if (AppDriver.texts(row).contains(hname)) {
                return row.findViewById(R.id.btnExtend);
            }
        }
        throw new AssertionError("no row " + hname);
    }

    /** Taps row position of a list view; what the app started. */
    static Intent clickRow(ListView rows, int position) {
        AppDriver.settle(900);
        View row = rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(row, position, rows.getAdapter().getItemId(position));
        Intent started = AppDriver.nextStarted(2000);
        assertNotNull("the row opened nothing", started);
        return started;
    }

    /** Taps row position of the list, waits for its detail to show name, then taps the detail's menu; the menu. */
    static AlertDialog detailMenu(Activity list, int position, String name) {
        ListView rows = Journey.views(list.getWindow().getDecorView(), ListView.class).get(0);
        Activity detail = AppDriver.launch(clickRow(rows, position));
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail).contains(name), 10000));
        AppDriver.settle(900);
        detail.findViewById(R.id.menu_btn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the server answers the member to an API call (the data of its envelope), as the app's client asks. */
    static JsonObject api(String method, Member member, String params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zennotia.server") + "/api/" + method + "?params="
                    + URLEncoder.encode(params, "UTF-8")).openConnection();
            c.setRequestProperty("X-Member-Id", String.valueOf(member.getId()));
            c.setRequestProperty("X-Member-Pass", member.getEncPass());
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }
}
