package com.zennotia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Drives the app under Robolectric the way Android would: the replacement server (and broker) up, the
 * main looper run with its clock, background work waited for, started activities launched from the
 * intents the app itself sent.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The JVM's replacement server, reset to its data file. */
    public static StubServer server() {
        try {
            StubServer server = StubServer.shared();
            server.reset();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /** Launches the launcher activity, as tapping the app's icon does. */
    public static Activity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launcher);
    }

    /** Runs the main looper (advancing its clock) and lets background threads work until cond holds. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper and background work for a while. */
    public static void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /** The next activity the app started, waited for up to timeoutMs, or null. */
    public static Intent nextStarted(long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
        return found[0];
    }

    /** Launches the activity the intent names, as Android would (create, start, resume, visible). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            closeFinished();
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            LAUNCHED.add(controller);
            settle(300);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views of a view tree, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Prints what a screen shows: its class and the texts of its visible views. */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }

    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    /** Destroys the launched activities that finished, as Android does before it shows the next one. */
    public static void closeFinished() {
        for (java.util.Iterator<ActivityController<?>> it = LAUNCHED.iterator(); it.hasNext(); ) {
            ActivityController<?> c = it.next();
            if (c.get().getApplication() != RuntimeEnvironment.getApplication()) {
                it.remove(); // an earlier test's
            } else if (c.get().isFinishing() || c.get().isDestroyed()) {
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
                it.remove();
            }
        }
    }

    /**
     * Signs the member with this mobile number in through the real login screen (MemLoginActivity, as the
     * app's login prompt opens it from `from`): the number, the SMS code the server sent (its outbox), the
     * login button. Returns the signed-in member, or null. The screens below hear of it by the login
     * broadcast; the main page recreates itself signed in on its next resume.
     */
    public static com.zennotia.mobile.data.Member signIn(Activity from, String tel) {
        com.zennotia.mobile.activity.MemLoginActivity login =
                launch(new Intent(from, com.zennotia.mobile.activity.MemLoginActivity.class));
        login.phoneInput.setText(tel);
        login.sendCodeButton.performClick();
        waitFor(() -> login.infoMessage.getVisibility() == View.VISIBLE, 10000);
        try (java.io.InputStream in = new java.net.URL(System.getProperty(StubServer.SERVER_PROPERTY)
                + "/outbox/sms?tel=" + tel).openStream()) {
            login.codeInput.setText(com.google.gson.JsonParser.parseString(new String(in.readAllBytes(),
                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().get("code").getAsString());
        } catch (Exception e) {
            throw new IllegalStateException("no SMS code for " + tel, e);
        }
        settle(700); // the screen ignores a tap that comes within 600 ms of the previous one
        login.loginButton.performClick();
        waitFor(login::isFinishing, 10000);
        settle(500);
        return new com.zennotia.mobile.manager.MemberManager(from).getMember();
    }
}
