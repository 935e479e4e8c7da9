/*
 * Robolectric tests that drive each login path of the app against the stub server, starting each
 * test from the splash screen through MemberSteps.openMainPage. Activities here are not opened for
 * the test: each intent a screen starts is picked up with AppDriver.nextStarted and launched by
 * hand with AppDriver.launch. The main page's controller is paused and stopped before a screen
 * goes over it, so MemberSteps.backTo can later bring it back. SMS codes and login tokens come
 * from the server's outbox through MemberSteps. Results are read back through MemberManager and
 * the visible views.
 */
package com.zennotia.mobile.member;

import static com.zennotia.mobile.member.MemberSteps.find;
import static com.zennotia.mobile.member.MemberSteps.latestAlert;
import static com.zennotia.mobile.member.MemberSteps.smsCode;
import static com.zennotia.mobile.member.MemberSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.MyZennotiaActivity;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.NativeJsBridge;
import com.zennotia.mobile.ui.QuickLoginDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Log in: the login screen the home tab's login prompt opens (phone and SMS code, account and password),
 * the quick login sheet of a listing's favourite button, an app link's login token, and a web page's login token
 * (the member waits for the login screen of the app's next start).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void resetServer() {
        // Runs before every test, so each test begins after the same AppDriver.server() call.
        AppDriver.server();
    }

    /**
     * Phone and SMS code from the home tab: a missing number, then a wrong code, are refused
     * before the real code signs the member in; the stored row, the push registration and the
     * signed-in home screen are then checked.
     */
    @Test
    public void phoneAndCodeFromTheHomeTabSignsIn() throws Exception {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        // Signed out, 我的預約 opens a login prompt instead of the reservations.
        tap(main.get().getWindow().getDecorView(), "我的預約");
        AlertDialog prompt = latestAlert();
        assertNotNull("the login prompt", prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(MemLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Paused and stopped as it would be behind the login screen, so backTo can restart it
        // later.
        main.pause().stop();
        MemLoginActivity login = AppDriver.launch(intent);

        // With no phone number entered, the login button shows the phone-number error.
        tap(login.loginButton);
        assertEquals("請填寫正確的手機號碼", login.errorMessage.getText().toString());
        login.phoneInput.setText("0912000111");
        tap(login.sendCodeButton);
        // The info message becomes visible only once the send-code request has answered.
        assertTrue(AppDriver.waitFor(() -> login.infoMessage.getVisibility() == View.VISIBLE, 10000));
        // The number is shown masked, with its fifth to seventh digits hidden: 0912000111 becomes
        // 0912***111.
        assertEquals("驗證碼已傳送至 0912***111", login.infoMessage.getText().toString());
        // The send button is relabelled to offer a resend.
        assertTrue(login.sendCodeButton.getText().toString().startsWith("重新發送"));
        String code = smsCode("0912000111");
        // A wrong code of the same length: one is added, wrapped at 1000000 and padded to six
        // digits, so "123456" gives "123457" and "999999" gives "000000". The code is assumed to
        // be all digits, or parseInt throws.
        login.codeInput.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(() -> login.errorMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("驗證碼錯誤或已過期", login.errorMessage.getText().toString());
        // A refused code stores no member.
        assertNull(new MemberManager(login).getMember());

        login.codeInput.setText(code);
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        // The login screen finishes with RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AppDriver.settle(1000);

        // Kept encoded in the database, read back as a new process reads it.
        MemberManager.cachedMember = null;
        // Both static caches are cleared, so the member read below cannot come from the earlier
        // in-memory copy.
        MemberManager.memberLoaded = false;
        MemberManager members = new MemberManager(login);
        // The raw rows are read through the ORM's DAO: exactly one member row must exist.
        List<Member> rows = members.getDbHelper().getDao(Member.class).queryForAll();
        assertEquals(1, rows.size());
        // The email that the profile shows in plain form must not appear anywhere in the stored
        // data string.
        assertFalse(rows.get(0).getData().contains("ming@example.com"));
        // Through MemberManager the same row reads back as member 1001 with the full name.
        Member member = members.getMember();
        assertEquals(1001L, member.getId().longValue());
        assertEquals("王小明", member.getFullname());
        // The push token was registered for the member; its answer brought the deletion questionnaire.
        assertFalse(members.getLocalFcmToken().isEmpty());
        assertEquals("startUsed", new FcmConfigManager(login).getAppState());
        assertTrue(members.getDelActQuestions().contains("刪除原因"));

        MainPageActivity home = MemberSteps.backTo(main);
        // Signed in, the Head view opens the profile screen instead of the login prompt.
        home.findViewById(R.id.Head).performClick();
        assertEquals(MyZennotiaActivity.class.getName(), AppDriver.nextStarted(1000).getComponent().getClassName());
        home.tabController.tabHost.setCurrentTabByTag("more");
        AppDriver.settle(500);
        // The delete-account link on the More tab shows only for a signed-in member; LogoutTest
        // checks that it is gone again after logout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.delete_account_link).getVisibility());
    }

    /**
     * Account and password: empty fields are checked in order, account first and then password. A
     * wrong password is refused, and the right one signs in agent 2001 and shows the agent's home.
     */
    @Test
    public void accountAndPasswordSignsInTheAgent() {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        // Signed out, the agent's button is not shown.
        assertNull(find(main.get().getWindow().getDecorView(), "成效追蹤"));
        tap(main.get().getWindow().getDecorView(), "互動訊息");
        // 互動訊息 also raises the login prompt; its positive button starts the login screen.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.pause().stop();
        MemLoginActivity login = AppDriver.launch(AppDriver.nextStarted(2000));

        // The password tab shows the account and password block in place of the phone block.
        tap(login.passwordTab);
        assertEquals(View.VISIBLE, login.passwordBlock.getVisibility());
        tap(login.loginButton);
        assertEquals("請輸入帳號", login.errorMessage.getText().toString());
        login.accountInput.setText("hua@agent.example");
        tap(login.loginButton);
        assertEquals("請輸入密碼", login.errorMessage.getText().toString());
        login.passwordInput.setText("hua00000");
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(() -> login.errorMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("帳號或密碼錯誤", login.errorMessage.getText().toString());
        login.passwordInput.setText("hua56789");
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        AppDriver.settle(1000);
        Member agent = new MemberManager(login).getMember();
        assertEquals(2001L, agent.getId().longValue());
        // The stored password is MemberManager.md5 of what was typed. MemberSteps.api sends this
        // same value as X-Member-Pass.
        assertEquals(new MemberManager(login).md5("hua56789"), agent.getEncPass());

        // The agent's home: the agent's buttons and the member menu's icon.
        View home = MemberSteps.backTo(main).getWindow().getDecorView();
        assertNotNull(find(home, "成效追蹤"));
        assertNotNull(find(home, "客戶經營"));
        assertNotNull(find(home, "預約客戶"));
        // The member menu's icon appears once someone is signed in.
        assertEquals(View.VISIBLE, home.findViewById(R.id.right).getVisibility());
    }

    /**
     * Quick login from a listing: a short number is refused without sending a code, and a number
     * the server refuses can be corrected. A bad code is refused, and the real one closes the
     * sheet with member 1001 signed in and listing 3002 added to the favourites.
     */
    @Test
    public void quickLoginFromAListingsFavouriteButton() {
        MemberSteps.openMainPage().pause().stop();
        // An app link for listing 3002 is sent to the main page, which starts the listing's detail
        // screen picked up below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(MemberSteps.base() + "/applink/item/sell?ehid=3002"),
                RuntimeEnvironment.getApplication(), MainPageActivity.class);
        AppDriver.launch(link);
        SellItemDetailActivity3 detail = AppDriver.launch(AppDriver.nextStarted(5000));
        AppDriver.settle(1500);
        // Signed out, the favourite button raises an alert whose positive button opens the quick
        // login sheet.
        tap(detail.findViewById(R.id.relative_layout_next_btn));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        QuickLoginDialog sheet = detail.quickLoginDialog;
        assertTrue(sheet.dialog.isShowing());

        // Nine digits: the phone error appears as soon as the text is set, before any tap.
        sheet.phoneInput.setText("091200011");
        assertEquals("請填寫正確的手機號碼", sheet.topMessage.getText().toString());
        tap(sheet.sendCodeButton);
        // No code was sent to the short number, so the outbox has none for it (smsCode returns
        // null for a JSON null code).
        assertNull(smsCode("091200011"));
        // A number the server refuses: the number can be corrected and a code asked for again.
        sheet.phoneInput.setText("0912000112");
        tap(sheet.sendCodeButton);
        // The phone field is enabled again after the refusal, so it can be corrected.
        assertTrue(AppDriver.waitFor(() -> sheet.phoneInput.isEnabled(), 10000));
        sheet.phoneInput.setText("0912000111");
        tap(sheet.sendCodeButton);
        assertTrue(AppDriver.waitFor(() -> sheet.bottomMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("驗證碼已傳送至 0912***111", sheet.topMessage.getText().toString());
        assertEquals("發送剩餘4次", sheet.bottomMessage.getText().toString());
        // "x" is not a valid code; the sheet stays open and shows the error under the code field.
        sheet.codeInput.setText("x");
        tap(sheet.loginButton);
        assertTrue(AppDriver.waitFor(() -> sheet.codeMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("驗證碼錯誤或已過期", sheet.codeMessage.getText().toString());
        sheet.codeInput.setText(smsCode("0912000111"));
        tap(sheet.loginButton);
        // The sheet closes on a successful login.
        assertTrue(AppDriver.waitFor(() -> !sheet.dialog.isShowing(), 10000));
        AppDriver.settle(1000);

        Member member = new MemberManager(detail).getMember();
        assertEquals(1001L, member.getId().longValue());
        // The listing the favourite button was tapped for is now among the member's favourites.
        assertTrue(MemberSteps.api("favorite.list.all", member, "{\"type\":\"sell\"}").toString().contains("\"3002\""));
    }

    /**
     * An app link carrying a one-time login token signs member 2001 in and opens the favourites
     * tab; the same link a second time signs nobody in.
     */
    @Test
    public void appLinkWithALoginTokenSignsInAndOpensTheFavourites() {
        MemberSteps.openMainPage().pause().stop();
        // A fresh token for member 2001, read from the server's outbox.
        String token = MemberSteps.loginToken(2001);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(MemberSteps.base() + "/applink/favorite/list/sell?loginToken=" + token),
                RuntimeEnvironment.getApplication(), MainPageActivity.class);
        MainPageActivity main = AppDriver.launch(link);
        AppDriver.settle(2000);
        assertEquals(2001L, new MemberManager(main).getMember().getId().longValue());
        // The favorite/list/sell path of the link selects the tab tagged "fav".
        assertEquals("fav", main.tabController.tabHost.getCurrentTabTag());

        // A token is used once: the same link again signs nobody in and says so.
        new MemberManager(main).clearLocalData();
        MainPageActivity again = AppDriver.launch(link);
        AppDriver.settle(2000);
        assertNull(new MemberManager(again).getMember());
    }

    /**
     * A web page hands the app a login token through its JavaScript bridge. On the app's next
     * start the main page sends the member to a prefilled login screen, whose login clears the
     * pending login and starts the main page again.
     */
    @Test
    public void webPagesLoginTokenWaitsForTheLoginScreen() {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        tap(main.get().findViewById(R.id.Head));
        main.pause().stop();
        WvActivity page = AppDriver.launch(AppDriver.nextStarted(2000));
        // Robolectric's WebView shadow keeps the registered JavaScript interfaces; the test calls
        // the one named CallAppNative as the page's script would.
        NativeJsBridge callAppNative = (NativeJsBridge) shadowOf(page.webView).getJavascriptInterface("CallAppNative");
        // The page's message is JSON: task "login" with the token under params.token.
        callAppNative.run("{\"task\":\"login\",\"params\":{\"token\":\"" + MemberSteps.loginToken(1001) + "\"}}");
        AppDriver.settle(1500);
        // Both screens are closed, so the startApp below acts as the app's next start.
        page.finish();
        main.destroy();

        // The app's next start: the main page hides itself for the login screen, filled in for the member.
        AppDriver.startApp();
        MainPageActivity next = AppDriver.launch(AppDriver.nextStarted(15000));
        Intent intent = AppDriver.nextStarted(2000);
        assertEquals(MemLoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen is told, through the waitLogin extra, that it was opened for the
        // pending login.
        assertTrue(intent.getBooleanExtra("waitLogin", false));
        MemLoginActivity login = AppDriver.launch(intent);
        // The pending login prefills both the phone and the account fields for member 1001.
        assertEquals("0912000111", login.phoneInput.getText().toString());
        assertEquals("ming@example.com", login.accountInput.getText().toString());
        tap(login.sendCodeButton);
        login.codeInput.setText(smsCode("0912000111"));
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        AppDriver.settle(500);
        assertEquals(1001L, new MemberManager(next).getMember().getId().longValue());
        // Once used, the pending login is removed from its store.
        assertNull(new MemberManager(next).createWaitLoginStore().load());
        // After this login the main page is started again.
        assertEquals(MainPageActivity.class.getName(), AppDriver.nextStarted(2000).getComponent().getClassName());
    }
}
