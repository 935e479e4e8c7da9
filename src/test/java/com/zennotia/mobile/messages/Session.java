package com.zennotia.mobile.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.manager.MemberManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app from its start to the main page, and a sign-in through the app's own login screen. */
final class Session {

    private Session() {
    }

    /** The screens opened, the top last: the one below a new screen pauses, as on a device. */
    static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** Opens the screen the intent names over the current one (which pauses first). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        ActivityController<? extends Activity> below = screens.peekLast();
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            screens.addLast(controller);
            AppDriver.settle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next screen the app started, which must be of that class. */
    static <T extends Activity> T openNext(Class<T> type) {
        Intent next = AppDriver.nextStarted(5000);
        assertNotNull("nothing was started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(next);
    }

    /** The top screen closes (back) and the open one below it resumes; returns that one. */
    static Activity back() {
        ActivityController<? extends Activity> top = screens.removeLast();
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
        }
        top.pause().stop().destroy();
        while (screens.peekLast() != null && screens.peekLast().get().isFinishing()) {
            screens.removeLast();
        }
        ActivityController<? extends Activity> below = screens.peekLast();
        Intent result = shadowOf(top.get()).getResultIntent();
        if (result != null) {
            try {
                shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(), result);
            } catch (RuntimeException notForResult) {
                // the screen below did not ask for a result
            }
        }
        below.resume();
        AppDriver.settle(300);
        return below.get();
    }

    /** The home button: the top screen pauses and stops (the app goes to the background). */
    static void home() {
        screens.peekLast().pause().stop();
        AppDriver.settle(300);
    }

    /**
     * A call the member's own app would make elsewhere (another device): method with params, as
     * member id signed in with password. Returns the answer's envelope.
     */
    static JsonObject callAs(long id, String password, String method, String params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zennotia.server") + "/api/" + method)
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Member-Id", String.valueOf(id));
            c.setRequestProperty("X-Member-Pass", new MemberManager(RuntimeEnvironment.getApplication()).md5(password));
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("params=" + URLEncoder.encode(params, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }

    /** Launcher → first-run intro ("略過") → the main page. */
    static MainPageActivity mainPage() {
        screens.clear();
        AppDriver.startApp();
        Activity intro = openNext(IntroActivity.class);
        intro.findViewById(R.id.intro_skip).performClick();
        return openNext(MainPageActivity.class);
    }

    /** The nearest clickable view around the (possibly hidden) text view showing text. */
    static View tappable(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        return tappableParent(view);
    }

    /** The view, or the nearest view around it, that takes taps. */
    static View tappableParent(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    static View find(View view, String text) {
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

    /** Taps the latest dialog's button with that text. */
    static void dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            TextView button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                    : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                AppDriver.settle(200);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The screen just asked to sign in ("請先登入" dialog): 登入 opens MemLoginActivity, where the
     * account and password are entered; returns the screen below once the member is stored and it
     * resumed (the main page recreates itself for the member).
     */
    static Activity signIn(String account, String password) {
        dialogButton("登入");
        MemLoginActivity login = openNext(MemLoginActivity.class);
        login.passwordTab.performClick();
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        assertTrue("signed in", AppDriver.waitFor(login::isFinishing, 10000));
        assertNotNull(new MemberManager(RuntimeEnvironment.getApplication()).getMember());
        return back();
    }
}
