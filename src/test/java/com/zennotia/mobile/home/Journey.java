package com.zennotia.mobile.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.service.FcmMsgService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The ways in the tests of this package take: the start up to the main page, a member's login, a push. */
public final class Journey {

    public static final String AGENT = "hua@agent.example";
    public static final String AGENT_PASS = "hua56789";
    public static final String PLAIN = "ming@example.com";
    public static final String PLAIN_PASS = "ming1234";

    private Journey() {
    }

    /** Signs a member of the server's data in, as the login screen does (app.member.login, then saved). */
    public static Member login(String email, String password) {
        final Member[] got = new Member[1];
        MemberManager mm = new MemberManager(RuntimeEnvironment.getApplication());
        mm.login(email, password, null, false, null, (member, error) -> got[0] = member);
        AppDriver.waitFor(() -> got[0] != null, 10000);
        assertNotNull("login of " + email, got[0]);
        mm.saveMember(got[0]);
        return got[0];
    }

    /** The launcher start, through the first-run intro when it shows ("略過"), to the main page. */
    public static MainPageActivity toMainPage() {
        AppDriver.startApp();
        Intent next = AppDriver.nextStarted(15000);
        if (IntroActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity intro = AppDriver.launch(next);
            intro.findViewById(R.id.intro_skip).performClick();
            next = AppDriver.nextStarted(5000);
        }
        assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.launch(next);
    }

    /** The fragment of a tab, once the tab was shown. */
    public static <T extends Fragment> T fragment(MainPageActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** A push as FCM hands it to the app's messaging service. */
    public static void push(Map<String, String> data) {
        FcmMsgService service = Robolectric.buildService(FcmMsgService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    /** The views of a tree of one type, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Taps a view after the app's double-tap guard (800 ms) passed, and returns what the app started. */
    public static Intent tap(View view) {
        AppDriver.settle(900);
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        view.performClick();
        return AppDriver.nextStarted(2000);
    }
}
