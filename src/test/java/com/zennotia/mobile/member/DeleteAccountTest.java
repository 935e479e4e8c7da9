/*
 * Signs a test member in, opens the More tab and walks the account deletion screen. The reason
 * questionnaire dialog must be answered or closed, and the agreement block must be tapped before
 * the delete button acts. A confirm alert then leads to a final alert. The first test checks that
 * the local member is gone and that the server refuses the same phone number; the second checks
 * that closing the questionnaire keeps the account.
 */
package com.zennotia.mobile.member;

import static com.zennotia.mobile.member.MemberSteps.find;
import static com.zennotia.mobile.member.MemberSteps.latestAlert;
import static com.zennotia.mobile.member.MemberSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.DeleteAccountActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.manager.MemberManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Delete the account (More tab's 刪除帳號, DeleteAccountActivity): the reason questionnaire the push-token
 * registration brought, the agreement box, app.member.delete, then signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    private MainPageActivity home;

    @Before
    public void signInAndOpenMore() {
        AppDriver.server();
        org.robolectric.android.controller.ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        // The main page is paused and stopped before signing in, as under another screen; backTo
        // then gives the page used from here on.
        main.pause().stop();
        AppDriver.signIn(main.get(), "0912000111");
        home = MemberSteps.backTo(main);
        // The delete link is on the tab tagged more.
        home.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
    }

    private DeleteAccountActivity openDeleteAccount() {
        tap(home.findViewById(R.id.delete_account_link));
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(DeleteAccountActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    @Test
    public void reasonAgreementThenTheAccountIsGone() {
        DeleteAccountActivity screen = openDeleteAccount();
        AlertDialog questions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(questions.isShowing());
        // The submit button's root view is the questionnaire's whole layout, searched for texts
        // and views below.
        View sheet = questions.findViewById(R.id.delete_account_submit_btn).getRootView();
        assertNotNull(find(sheet, "刪除原因"));
        View submit = sheet.findViewById(R.id.delete_account_submit_btn);
        // Submit stays disabled until a reason is complete; choosing 其他 shows a text field that
        // still needs text.
        assertFalse(submit.isEnabled());
        tap(sheet, "其他");
        EditText other = sheet.findViewById(R.id.delete_account_answer_input);
        assertEquals(View.VISIBLE, other.getVisibility());
        assertFalse(submit.isEnabled());
        other.setText("搬到國外");
        assertTrue(submit.isEnabled());
        tap(submit);
        assertFalse(questions.isShowing());

        // Not agreed yet: the button does nothing.
        AlertDialog before = latestAlert();
        // Before agreeing, the delete button opens no new alert, so the latest alert stays the
        // same one.
        tap(screen.findViewById(R.id.delete_account_btn));
        assertEquals(before, latestAlert());
        // Tapping the info block gives the agreement that the delete button needs.
        tap(screen.findViewById(R.id.delete_account_info_block));
        tap(screen.findViewById(R.id.delete_account_btn));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s for a new alert, different from the confirm one, whose positive button
        // reads 完成.
        assertTrue(AppDriver.waitFor(() -> latestAlert() != null && latestAlert() != before
                && latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("完成"), 10000));
        AlertDialog done = latestAlert();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(500);
        // Confirming the final alert clears the stored member, finishes the screen and starts the
        // main page.
        assertNull(new MemberManager(screen).getMember());
        assertTrue(screen.isFinishing());
        assertEquals(MainPageActivity.class.getName(), AppDriver.nextStarted(2000).getComponent().getClassName());

        // The server has no such member any more.
        MemLoginActivity login = AppDriver.launch(new Intent(home, MemLoginActivity.class));
        // Asking for a code with the same number gets the not-registered error, showing the server
        // no longer has the member.
        login.phoneInput.setText("0912000111");
        tap(login.sendCodeButton);
        assertTrue(AppDriver.waitFor(() -> login.errorMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("此手機號碼尚未註冊", login.errorMessage.getText().toString());
    }

    @Test
    public void closingTheQuestionnaireKeepsTheAccount() {
        DeleteAccountActivity screen = openDeleteAccount();
        AlertDialog questions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Closing the questionnaire finishes the screen without deleting anything.
        tap(questions.findViewById(R.id.delete_account_question_close_icon_block));
        assertFalse(questions.isShowing());
        assertTrue(screen.isFinishing());
        // The signed-in member, id 1001, is still stored.
        assertEquals(1001L, new MemberManager(home).getMember().getId().longValue());
    }
}
