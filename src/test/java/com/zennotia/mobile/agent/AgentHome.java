package com.zennotia.mobile.agent;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.fragment.HomeMenuFragment;
import com.zennotia.mobile.ui.BadgeLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The agent's way in: start, main page, the agent (2001) signed in, a button of the home grid. */
final class AgentHome {

    private AgentHome() {
    }

    /** Start → intro skipped → main page, signed in through the login screen, resumed. */
    static MainPageActivity signedIn() {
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

    /** The shown view with this text, or null. */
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

    /** A tap after the screens' double-tap guard; what earlier steps started is dropped first. */
    static void tap(View view) {
        AppDriver.settle(900);
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        view.performClick();
        AppDriver.settle(300);
    }

    /** Opens the home page's left menu and taps its row `label`; returns the screen it opened. */
    static Activity fromLeftMenu(MainPageActivity main, String label) {
        com.zennotia.mobile.ui.SideMenu left = (com.zennotia.mobile.ui.SideMenu) main.getLeftMenu();
        HomeMenuFragment home = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMenuFragment) {
                home = (HomeMenuFragment) f;
            }
        }
        tap(home.menuButton);
        AppDriver.waitFor(left::isMenuShowing, 5000);
        tap(left.menuLayout, label);
        Intent opened = AppDriver.nextStarted(3000);
        assertNotNull(label + " opened nothing", opened);
        return AppDriver.launch(opened);
    }
}
