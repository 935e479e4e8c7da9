/*
 * Robolectric tests that drive the app from its main page to the login screen and then to
 * MemSignupActivity, post the page's form calls with MemberSteps.postPage, and check what the page
 * hands back and what the login screen does with it. The helpers are meant to run in order:
 * openLogin reaches the login screen through the home tab's prompt, openSignup starts the page for
 * a result from that screen, and handBack delivers the page's result code and intent to the login
 * screen through shadowOf(login).receiveResult. Before each test, resetServer calls
 * AppDriver.server().
 */
package com.zennotia.mobile.member;

import static com.zennotia.mobile.member.MemberSteps.latestAlert;
import static com.zennotia.mobile.member.MemberSteps.pageReached;
import static com.zennotia.mobile.member.MemberSteps.postPage;
import static com.zennotia.mobile.member.MemberSteps.smsCode;
import static com.zennotia.mobile.member.MemberSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zennotia.mobile.AppDriver;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.MemLoginActivity;
import com.zennotia.mobile.activity.MemSignupActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.MemberManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Sign up and verify a phone (MemSignupActivity's pages and the result it returns), and the social sign-in
 * with the account the sign-up page chose.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * Runs AppDriver.server() before each test method, so every test starts from the server state
     * that call sets up.
     */
    @Before
    public void resetServer() {
        AppDriver.server();
    }

    /** The home tab's login prompt, up to the login screen. */
    private static MemLoginActivity openLogin(ActivityController<MainPageActivity> main) {
        // While signed out, the tap on 我的預約 raises an alert; its positive button starts the login
        // screen, and nextStarted waits up to 2000 ms to catch that intent.
        tap(main.get().getWindow().getDecorView(), "我的預約");
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = AppDriver.nextStarted(2000);
        // The main page is paused and stopped before the login screen is launched, as it would be
        // when another activity covers it.
        main.pause().stop();
        return AppDriver.launch(intent);
    }

    /** The login screen's 註冊會員, up to the sign-up page. */
    private static MemSignupActivity openSignup(MemLoginActivity login) {
        tap(login.signupLink);
        // The sign-up page is started for a result, so it is read from the for-result queue; the
        // assertion checks that the link really targets MemSignupActivity.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(MemSignupActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.launch(intent);
    }

    /** The page's answer reaches the login screen that opened it. */
    private static void handBack(MemSignupActivity page, MemLoginActivity login) {
        // Only a finishing page carries its final result, so this is asserted before the code and
        // intent are copied to the login screen; the 300 ms settle lets the login screen's result
        // handling run.
        assertTrue(page.isFinishing());
        shadowOf(login).receiveResult(new Intent(login, MemSignupActivity.class), shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        AppDriver.settle(300);
    }

    @Test
    public void newMemberSignsUpOnTheWebPageAndIsSignedIn() {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        MemLoginActivity login = openLogin(main);

        // Leaving the page before it completes hands nothing back.
        MemSignupActivity page = openSignup(login);
        assertEquals("選擇會員身分", page.getPageTitle());
        // Back is pressed before any step completes, so the page finishes without setting a result
        // intent, and the null check below proves the login screen is handed nothing.
        page.onBackPressed();
        AppDriver.settle(300);
        assertTrue(page.isFinishing());
        assertNull(shadowOf(page).getResultIntent());

        page = openSignup(login);
        // postPage returns the server's answer: for sendsms, the address of the next page, which
        // must lie under MemberSteps.base().
        assertTrue(postPage("member/sendsms", "tel", "0933000333").startsWith(MemberSteps.base()));
        // The code "x" is wrong, so the server answers with an error string instead of a next
        // address, and the page does not move on.
        assertEquals("error: 驗證碼錯誤或已過期", postPage("member/signup", "email", "yu@example.com", "password", "yu13579",
                "fullname", "張雨", "tel", "0933000333", "code", "x"));
        // smsCode reads the code the server issued for 0933000333, so this retry is accepted and
        // its answer is the next page's address.
        String next = postPage("member/signup", "email", "yu@example.com", "password", "yu13579", "fullname", "張雨",
                "tel", "0933000333", "code", smsCode("0933000333"));
        // Once the page reaches that address it finishes with RESULT_OK and auth "zennotia"; after
        // handBack, the login screen must finish with the new member stored.
        pageReached(page, next);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("zennotia", shadowOf(page).getResultIntent().getStringExtra("auth"));
        handBack(page, login);

        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        // The 500 ms settle gives the login screen time to store the member before MemberManager
        // reads it back.
        AppDriver.settle(500);
        Member member = new MemberManager(login).getMember();
        assertEquals("yu@example.com", member.getAccount());
        assertEquals("張雨", member.getFullname());
        assertTrue(member.hasVerifiedSms());
    }

    @Test
    public void ownerVerifiesThePhoneBeforeTheListingMenuOpens() {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        MemLoginActivity login = openLogin(main);
        tap(login.passwordTab);
        login.accountInput.setText("mei@example.com");
        login.passwordInput.setText("mei24680");
        tap(login.loginButton);
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        MainPageActivity home = MemberSteps.backTo(main);

        // Member mei is signed in by password with an unverified phone, so the menu button does
        // not open the left menu and instead starts MemSignupActivity for a result, titled 手機驗證.
        tap(home.findViewById(R.id.showmenuBut));
        AppDriver.settle(1000);
        assertFalse(home.leftMenu.isMenuShowing());
        org.robolectric.shadows.ShadowActivity.IntentForResult verify = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MemSignupActivity.class.getName(), verify.intent.getComponent().getClassName());
        MemSignupActivity page = AppDriver.launch(verify.intent);
        assertEquals("手機驗證", page.getPageTitle());

        // The page signs the member in from its address, then verifies the number the member types.
        android.net.Uri loc = android.net.Uri.parse(verify.intent.getStringExtra("loc"));
        String id = loc.getQueryParameter("memberId"), pass = loc.getQueryParameter("memberPass");
        assertEquals("1002", id);
        // A code is sent to 0955000555, and "back" names member/sms-verify as the page to return
        // to.
        postPage("member/sendsms", "tel", "0955000555", "back", "member/sms-verify");
        // A valid code for 0955000555, submitted with 0912000111 instead, is refused with the
        // in-use message 此手機號碼已被使用.
        assertEquals("error: 此手機號碼已被使用", postPage("member/sms-verify", "memberId", id, "memberPass", pass,
                "tel", "0912000111", "code", smsCode("0955000555")));
        pageReached(page, postPage("member/sms-verify", "memberId", id, "memberPass", pass, "tel", "0955000555",
                "code", smsCode("0955000555")));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Back on the main page, the verified member's menu opens.
        shadowOf(home).receiveResult(verify.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        AppDriver.settle(1500);
        assertTrue(home.leftMenu.isMenuShowing());
    }

    @Test
    public void googleOrFacebookAccountChosenOnTheSignUpPage() throws Exception {
        ActivityController<MainPageActivity> main = MemberSteps.openMainPage();
        MemLoginActivity login = openLogin(main);

        // Facebook: the account's e-mail is no member's, and the server says so.
        MemSignupActivity page = openSignup(login);
        // Posting member/social with type fb gives the address that finishes the page with auth
        // "fb"; after handBack, the login screen starts the Facebook login for a result.
        pageReached(page, postPage("member/social", "type", "fb"));
        assertEquals("fb", shadowOf(page).getResultIntent().getStringExtra("auth"));
        handBack(page, login);
        org.robolectric.shadows.ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, LoginManager.loginResult("88001",
                new JSONObject().put("id", "88001").put("name", "Lin Chen").put("email", "lin@fb.example")));
        assertTrue(AppDriver.waitFor(() -> login.errorMessage.getVisibility() == View.VISIBLE, 10000));
        assertEquals("此fb帳號尚未綁定會員", login.errorMessage.getText().toString());
        assertFalse(login.isFinishing());

        // Google: the account picked is the member's e-mail, which signs the member in.
        page = openSignup(login);
        pageReached(page, postPage("member/social", "type", "google"));
        assertEquals("google", shadowOf(page).getResultIntent().getStringExtra("auth"));
        handBack(page, login);
        org.robolectric.shadows.ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, GoogleSignIn.signInResult(
                new GoogleSignInAccount("g-5501", "ming@example.com", "王小明", "小明", "王", null)));
        assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
        AppDriver.settle(500);
        assertEquals(1001L, new MemberManager(login).getMember().getId().longValue());
    }
}
