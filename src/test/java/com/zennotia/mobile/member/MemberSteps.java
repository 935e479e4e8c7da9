package com.zennotia.mobile.member;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.WvActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Steps the member jobs' tests share: the start up to the main page, taps by label, the server's outbox, and the
 * web pages (Robolectric's WebView loads nothing, so a test plays the page: it posts the page's form to the server
 * as the page would and reports the page the web view reaches).
 */
public final class MemberSteps {

    private MemberSteps() {
    }

    /** The start (splash, first-run intro skipped) up to the main page, kept in a controller to return to. */
    static ActivityController<MainPageActivity> openMainPage() {
        AppDriver.startApp();
        Activity intro = AppDriver.launch(AppDriver.nextStarted(15000));
        intro.findViewById(R.id.intro_skip).performClick();
        Intent main = AppDriver.nextStarted(5000);
        assertNotNull("the intro opened nothing", main);
        ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class, main).setup();
        AppDriver.settle(500);
        return controller;
    }

    /** Back on the main page after the screens above it closed (it recreates itself after a login change). */
    static MainPageActivity backTo(ActivityController<MainPageActivity> main) {
        main.restart().start().resume();
        AppDriver.settle(1500);
        return main.get();
    }

    /** The visible view showing text, or null. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows text (the nearest view that takes taps), after the screens' double-tap guard. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    static void tap(View view) {
        AppDriver.settle(700); // the screens ignore a tap within 600 ms of the previous one
        view.performClick();
        AppDriver.settle(300);
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The SMS code the server last sent to tel (its outbox). */
    static String smsCode(String tel) {
        JsonObject o = get("/outbox/sms?tel=" + tel);
        return o.get("code").isJsonNull() ? null : o.get("code").getAsString();
    }

    /** A one-time login token for the member, as the service hands one out in a link. */
    static String loginToken(long member) {
        return get("/outbox/token?member=" + member).get("token").getAsString();
    }

    private static JsonObject get(String path) {
        try (InputStream in = new URL(base() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** What the server answers the member to an API call (the data of its envelope), as the app's client asks. */
    static JsonObject api(String method, com.zennotia.mobile.data.Member member, String params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "/api/" + method + "?params="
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

    static String base() {
        return System.getProperty(StubServer.SERVER_PROPERTY);
    }

    /**
     * Posts the form of a web page ("member/signup", "pay/deduct_confirm", fields as name, value, ...) as the page does; the
     * page the browser is sent on to, or "error: <what the page shows>".
     */
    public static String postPage(String page, String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "/web/" + page).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() == 302) {
                return c.getHeaderField("Location");
            }
            try (InputStream in = c.getErrorStream()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return "error: " + html.replaceAll("(?s).*<p id=\"error\">(.*?)</p>.*", "$1");
            }
        } catch (Exception e) {
            throw new IllegalStateException(page, e);
        }
    }

    /** The web view of a web screen starts and finishes loading url, as when its page goes there. */
    public static void pageReached(WvActivity screen, String url) {
        android.webkit.WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        client.onPageStarted(screen.webView, url, null);
        if (!screen.isFinishing()) {
            client.onPageFinished(screen.webView, url);
        }
        AppDriver.settle(500);
    }
}
