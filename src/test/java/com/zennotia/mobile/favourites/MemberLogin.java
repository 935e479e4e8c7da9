package com.zennotia.mobile.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signs member 1001 in through the app's own screens: the start, the main page, the login prompt a
 * guest gets, the login screen (account and password; an empty password first, which the screen
 * refuses).
 */
public final class MemberLogin {

    private MemberLogin() {
    }

    /** Start → intro → main page. */
    public static MainPageActivity startToMainPage() {
        AppDriver.startApp();
        Activity intro = AppDriver.launch(AppDriver.nextStarted(15000));
        intro.findViewById(R.id.intro_skip).performClick();
        Intent main = AppDriver.nextStarted(5000);
        assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
        return AppDriver.launch(main);
    }

    /** The latest dialog's button, tapped. */
    public static void tapDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        assertTrue("the dialog shows", dialog.isShowing());
        dialog.getButton(which).performClick();
        AppDriver.settle(200);
    }

    /**
     * The guest taps the main page's tab; the login prompt opens the login screen, where member
     * 1001 signs in. Leaves the main page showing again (the tab not yet selected).
     */
    public static void signInFromTab(MainPageActivity main, int tab) {
        main.tabController.setCurrentTab(tab);
        AppDriver.settle(300);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent loginIntent = AppDriver.nextStarted(3000);
        assertNotNull("the login prompt opened nothing", loginIntent);
        MemLoginActivity login = AppDriver.launch(loginIntent);
        login.findViewById(R.id.login_tab_password).performClick();
        ((EditText) login.findViewById(R.id.login_account_input)).setText("ming@example.com");
        login.findViewById(R.id.login_submit_btn).performClick();
        TextView error = login.findViewById(R.id.login_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("請輸入密碼", error.getText().toString());
        ((EditText) login.findViewById(R.id.login_password_input)).setText("ming1234");
        AppDriver.settle(1000);
        login.findViewById(R.id.login_submit_btn).performClick();
        assertTrue("the login screen did not close", AppDriver.waitFor(login::isFinishing, 10000));
        AppDriver.settle(500);
    }
}
