package com.zennotia.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.SrchMgr;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The app from its start to the main page, sign-in, and the taps the search jobs are driven by. */
final class SearchScreens {

    private SearchScreens() {
    }

    /**
     * Forgets what the app keeps in static fields between the tests of a class (the search options
     * and the member read from its database), as a new install of the app starts.
     */
    static void freshApp() {
        SrchMgr.optionCache.clear();
        MemberManager.cachedMember = null;
        MemberManager.memberLoaded = false;
        MemberManager.formDataLoaded = false;
        MemberManager.introEverLoaded = false;
        MemberManager.trackPolicyLoaded = false;
        MemberManager.analyzeInfoLoaded = false;
        MemberManager.instockFuncLoaded = false;
        MemberManager.localFcmTokenLoaded = false;
        MemberManager.delActQuestionsLoaded = false;
    }

    /** Launcher → first-run intro ("略過") → the main page. */
    static MainPageActivity mainPage() {
        AppDriver.startApp();
        Intent next = AppDriver.nextStarted(30000);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        Activity intro = AppDriver.launch(next);
        intro.findViewById(R.id.intro_skip).performClick();
        MainPageActivity main = open(MainPageActivity.class, 5000);
        AppDriver.settle(1000);
        return main;
    }

    /** The home tab's 互動訊息 asks a guest to sign in; 登入 opens the login screen (password tab). */
    static void signIn(MainPageActivity main, String account, String password) {
        tap(main, "互動訊息");
        dialogButton("登入");
        MemLoginActivity login = open(MemLoginActivity.class, 3000);
        login.passwordTab.performClick();
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        assertTrue("signed in", AppDriver.waitFor(login::isFinishing, 10000));
        assertNotNull(new MemberManager(RuntimeEnvironment.getApplication()).getMember());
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
        assertNotNull("no view shows " + text, view);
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

    /** Taps the latest dialog's button with that text. */
    static void dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            TextView button = dialog instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                    : dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                AppDriver.settle(300);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Picks the row with that text in the latest list dialog (single or multiple choice). */
    static void dialogItem(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        ListView list = ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                AppDriver.settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(dialog.getWindow().getDecorView()));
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
}
