/*
 * A sign-in screen whose requests all go through MemberManager callbacks that meet in
 * onLoginAnswer, which passes a member to completeLogin and then leave. onCreate binds the views,
 * wires the buttons and registers the Facebook callback, then fills known details and opens on the
 * phone tab. onActivityResult lets Facebook's CallbackManager look at each returned result first,
 * then sends the sign-up result to onSignupResult and the Google result to onGoogleSignIn.
 * phoneMode decides which pair of fields submitLogin reads. resendTimer is shared by the code
 * countdown and onDestroy.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.ToolbarController;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * 會員登入: by phone number and SMS code (app.member.login.sendsms, then app.member.login with tel
 * and code) or by account and password (app.member.login, the password sent as its MD5 digest).
 * The member is stored as the quick login stores it. 註冊會員 opens the sign-up web page
 * (MemSignupActivity); what it hands back signs the new member in: its one-time login token
 * (app.member.applink.token), or the Google or Facebook account the page chose, through that sign-in
 * SDK (member.social.auth). Extras: "waitLogin" (a member who upgraded on the web waits to be signed
 * in again; the main page hid itself for this screen) and "referer" (the web page to return to).
 */
public class MemLoginActivity extends AppBaseActivity {

    /**
     * Messages shown through showError when a field fails its check in requestCode or submitLogin.
     */
    public final String phoneNumberError = "請填寫正確的手機號碼";
    public final String codeEmptyError = "請輸入驗證碼";
    public final String accountEmptyError = "請輸入帳號";
    public final String passwordEmptyError = "請輸入密碼";
    public final String normalCodeObtainButtonStr = "獲得驗證碼";
    /**
     * Filled by startResendCountdown with the whole seconds left, so 42 gives "重新發送42s".
     */
    public final String secondsBeforeResend = "重新發送%ss";

    /**
     * Seconds before another code may be asked for.
     */
    public static final int RESEND_SECONDS = 60;
    /**
     * Request codes that let onActivityResult tell the sign-up page's result from the Google
     * sign-in result; they must stay distinct.
     */
    public static final int REQUEST_SIGNUP = 11;
    public static final int REQUEST_GOOGLE = 12;

    public ToolbarController toolbar;
    public TextView phoneTab, passwordTab;
    public View phoneBlock, passwordBlock;
    public EditText phoneInput, codeInput, accountInput, passwordInput;
    public Button sendCodeButton, loginButton;
    public TextView infoMessage, errorMessage, signupLink;
    public CountDownTimer resendTimer;
    public CallbackManager facebookCallbacks;

    /**
     * true shows the phone block and makes submitLogin read the phone and code fields; false reads
     * account and password instead.
     */
    public boolean phoneMode = true;
    public boolean waitLogin;
    public String referer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mem_login);

        // Without these extras the screen is not waiting (false) and has no referer (null), so
        // leave only finishes it.
        waitLogin = getIntent().getBooleanExtra("waitLogin", false);
        referer = getIntent().getStringExtra("referer");

        toolbar = new ToolbarController(this)
                .setTitle("會員登入")
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar back goes through onBackPressed, so it ends in leave(false)
                        // just as the system back does.
                        onBackPressed();
                    }
                });

        phoneTab = (TextView) findViewById(R.id.login_tab_phone);
        passwordTab = (TextView) findViewById(R.id.login_tab_password);
        phoneBlock = findViewById(R.id.login_phone_block);
        passwordBlock = findViewById(R.id.login_password_block);
        phoneInput = (EditText) findViewById(R.id.login_phone_input);
        codeInput = (EditText) findViewById(R.id.login_code_input);
        accountInput = (EditText) findViewById(R.id.login_account_input);
        passwordInput = (EditText) findViewById(R.id.login_password_input);
        sendCodeButton = (Button) findViewById(R.id.login_send_code_btn);
        loginButton = (Button) findViewById(R.id.login_submit_btn);
        infoMessage = (TextView) findViewById(R.id.login_info_message);
        errorMessage = (TextView) findViewById(R.id.login_error_message);
        signupLink = (TextView) findViewById(R.id.login_signup_link);

        phoneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhoneMode(true);
            }
        });
        passwordTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhoneMode(false);
            }
        });
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignup();
            }
        });
        // Must exist before registerCallback and before any result arrives, because
        // onActivityResult forwards every result to it; the Facebook login itself is only started
        // from onSignupResult.
        facebookCallbacks = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                requestFacebookProfile(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                LOG.debug("facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                // The SDK's error text shows under the fields; a cancel only logs.
                showError(error.getMessage());
            }
        });

        // Known details fill the fields first; setPhoneMode(true) then selects the phone tab and
        // clears any error.
        prefill();
        setPhoneMode(true);
    }

    /**
     * The waiting member (or the signed-in one, asked to sign in again) fills the account and, when
     * it is a mobile number, the phone.
     */
    public void prefill() {
        MemberManager mm = new MemberManager(this);
        // The waiting-login store is read only when waitLogin is set; an empty store or a normal
        // open falls back to the signed-in member, and with neither nothing is filled.
        Member member = waitLogin ? mm.createWaitLoginStore().load() : null;
        if (member == null) {
            member = getCurrentMember();
        }
        if (member == null) {
            return;
        }
        if (StringUtils.isNotEmpty(member.getAccount())) {
            accountInput.setText(member.getAccount());
        }
        // Only a number in isValidPhone form fills the phone field: "0912345678" does,
        // "+886912345678" does not.
        if (member.getTel2() != null && isValidPhone(member.getTel2())) {
            phoneInput.setText(member.getTel2());
        }
    }

    public void setPhoneMode(boolean phone) {
        phoneMode = phone;
        phoneBlock.setVisibility(phone ? View.VISIBLE : View.GONE);
        passwordBlock.setVisibility(phone ? View.GONE : View.VISIBLE);
        // The selected tab takes the active title colour and the other tab gray, so the colours
        // always follow phoneMode.
        int active = getResources().getColor(R.color.colorTitleBarTextActive);
        int inactive = getResources().getColor(R.color.gray4);
        phoneTab.setTextColor(phone ? active : inactive);
        passwordTab.setTextColor(phone ? inactive : active);
        // Switching tabs drops an error raised for the other tab's fields.
        showError(null);
    }

    /**
     * 09 followed by exactly 8 digits, as the quick login checks it.
     */
    public boolean isValidPhone(String phone) {
        // matches must cover the whole string: "0912345678" passes, while "912345678" (9 digits)
        // and "09123456789" (11 digits) fail.
        return phone.matches("09\\d{8}");
    }

    public void requestCode() {
        // A repeated tap returns before the phone is read, so only one request goes out.
        if (isRepeatTap()) return;
        final String phone = phoneInput.getText().toString().trim();
        if (!isValidPhone(phone)) {
            showError(phoneNumberError);
            return;
        }
        showError(null);
        // The button stays disabled while the request runs; an error re-enables it at once, a
        // success only when the countdown ends.
        sendCodeButton.setEnabled(false);
        showProgress("驗證碼發送中");
        new MemberManager(this).requestSmsCode(phone, null, null, new MemberManager.SmsCallback() {
            @Override
            public void onResult(String data, String error) {
                dismissProgress();
                if (error != null) {
                    sendCodeButton.setEnabled(true);
                    showError(error);
                    return;
                }
                // The text the server returns for the sent code shows as an info line, not as an
                // error.
                showInfo(data);
                startResendCountdown();
                codeInput.requestFocus();
            }
        });
    }

    public void startResendCountdown() {
        // Any earlier countdown is stopped so only one timer writes the button label.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        // 60 × 1000L = 60000 ms in all, ticking each 1000 ms; the long literal keeps the product a
        // long.
        resendTimer = new CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 59400 ms left shows 重新發送59s.
                sendCodeButton.setText(String.format(secondsBeforeResend, millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                // When the time runs out the label returns and a new code may be asked for.
                sendCodeButton.setText(normalCodeObtainButtonStr);
                sendCodeButton.setEnabled(true);
            }
        }.start();
    }

    public void submitLogin() {
        if (isRepeatTap()) return;
        String account, secret;
        // In phone mode both phone and code are trimmed; the phone must pass isValidPhone and the
        // code must not be empty.
        if (phoneMode) {
            account = phoneInput.getText().toString().trim();
            secret = codeInput.getText().toString().trim();
            if (!isValidPhone(account)) {
                showError(phoneNumberError);
                return;
            }
            if (StringUtils.isEmpty(secret)) {
                showError(codeEmptyError);
                return;
            }
        } else {
            account = accountInput.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces count as part of it.
            secret = passwordInput.getText().toString();
            if (StringUtils.isEmpty(account)) {
                showError(accountEmptyError);
                return;
            }
            if (StringUtils.isEmpty(secret)) {
                showError(passwordEmptyError);
                return;
            }
        }
        showError(null);
        showProgress("登入中");
        // A phone login sends tel and code; an account login sends email and the password's MD5.
        new MemberManager(this).login(account, secret, null, phoneMode, null, new MemberManager.LoginCallback() {
            @Override
            public void onResult(Member member, String error) {
                onLoginAnswer(member, error);
            }
        });
    }

    /**
     * A login's answer: the member is signed in, or the error shows.
     */
    public void onLoginAnswer(Member member, String error) {
        // A null member means failure whatever error says; an empty error shows the global error
        // string instead.
        if (member == null) {
            dismissProgress();
            showError(StringUtils.isEmpty(error) ? getString(R.string.global_error_message) : error);
            return;
        }
        // The progress stays up here; completeLogin dismisses it once the member is saved.
        completeLogin(member);
    }

    /**
     * 註冊會員: the sign-up web page, where the new member chooses an identity; its result comes
     * back to onSignupResult.
     */
    public void openSignup() {
        if (isRepeatTap()) return;
        Intent intent = new Intent(this, MemSignupActivity.class);
        // The page address is built by getUrl from the path "member/signup" with no parameters.
        intent.putExtra("loc", getUrl("member/signup", null));
        startActivityForResult(intent, REQUEST_SIGNUP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's CallbackManager returns true when the result belonged to its login, which it
        // then delivers to the registered callback; other results go on.
        if (facebookCallbacks.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // The sign-up result is used only when the page finished with RESULT_OK and returned data;
        // the Google result goes on whatever its result code, since onGoogleSignIn reads success
        // or failure from the intent.
        if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK && data != null) {
            onSignupResult(data.getStringExtra("auth"), data.getStringExtra("t"));
        } else if (requestCode == REQUEST_GOOGLE) {
            onGoogleSignIn(data);
        }
    }

    /**
     * What the sign-up page handed back: "google" or "fb", sign in with an account of that
     * provider; else (an account made on the page) its one-time login token t.
     */
    public void onSignupResult(String auth, String token) {
        // Comparing from the literal lets a null auth fall through to the token check.
        if ("google".equals(auth)) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().build();
            // The chosen account comes back through onActivityResult with REQUEST_GOOGLE.
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_GOOGLE);
        } else if ("fb".equals(auth)) {
            // The outcome reaches facebookCallbacks through onActivityResult; on success the
            // callback calls requestFacebookProfile.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        } else if (StringUtils.isNotEmpty(token)) {
            showProgress("登入中");
            new MemberManager(this).loginByAppLinkToken(token, new MemberManager.LoginCallback() {
                @Override
                public void onResult(Member member, String error) {
                    onLoginAnswer(member, error);
                }
            });
        }
    }

    /**
     * The Google account the user picked signs in; a cancelled pick does nothing.
     */
    public void onGoogleSignIn(Intent data) {
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when the pick failed or was cancelled; only its status
            // code is logged and the screen stays as it is.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            LOG.debug("google sign-in: {}", e.getStatusCode());
            return;
        }
        // An account may have no photo, so a null Uri becomes a null photo string.
        Uri photo = account.getPhotoUrl();
        socialLogin("google", new MemberManager.SocialLoginInfo(account.getId(), account.getEmail(),
                account.getDisplayName(), account.getGivenName(), account.getFamilyName(),
                photo == null ? null : photo.toString(), account.getIdToken(), null));
    }

    /**
     * The Facebook user's profile, then the sign-in with it.
     */
    public void requestFacebookProfile(final AccessToken token) {
        showProgress("登入中");
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                // The photo is nested as picture.data.url; optJSONObject gives null for a missing
                // level, so each level is checked before the next.
                JSONObject picture = me.optJSONObject("picture");
                JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
                // optString("id") gives "" when the field is missing, while the other fields use a
                // null default.
                socialLogin("fb", new MemberManager.SocialLoginInfo(me.optString("id"), me.optString("email", null),
                        me.optString("name", null), me.optString("first_name", null), me.optString("last_name", null),
                        pictureData == null ? null : pictureData.optString("url", null), token.getToken(), null));
            }
        });
        Bundle fields = new Bundle();
        // The Graph API returns only the fields asked for here, so these must cover every field
        // read in onCompleted.
        fields.putString("fields", "id,name,email,first_name,last_name,picture");
        request.setParameters(fields);
        // The request runs asynchronously; the profile comes back in onCompleted.
        request.executeAsync();
    }

    public void socialLogin(String provider, MemberManager.SocialLoginInfo info) {
        // For a Google sign-in the progress first appears here; on the Facebook path it is already
        // shown.
        showProgress("登入中");
        new MemberManager(this).socialLogin(provider, info, new MemberManager.MemberCallback() {
            @Override
            public void onResult(Member member, String error) {
                onLoginAnswer(member, error);
            }
        });
    }

    /**
     * As the quick login does: the previous member is logged out first, then the new one is saved,
     * the push token is sent again for it and the other screens hear of the login.
     */
    public void completeLogin(final Member member) {
        final MemberManager mm = new MemberManager(this);
        // The old member is logged out first and the new one is saved only in the logout callback,
        // so the logout cannot clear the member just saved.
        mm.logout(new MemberManager.LogoutCallback() {
            @Override
            public void onResult(String message) {
                mm.saveMember(member);
                // The waiting record is cleared now that someone has signed in, so prefill will
                // not offer it again.
                mm.createWaitLoginStore().clear();
                FcmConfigManager configManager = new FcmConfigManager(MemLoginActivity.this);
                // The stored push settings are migrated before the token is refreshed; the refresh
                // result is only logged and does not hold up the login.
                configManager.migrateFcmConfig();
                configManager.refreshFcmToken(new FcmConfigManager.TokenCallback() {
                    @Override
                    public void onComplete(String token, String error) {
                        LOG.debug(String.format("sendToken err: %s", error));
                    }
                });
                // The broadcast tells the other screens of the login before this one closes.
                new LocalMessageManager(MemLoginActivity.this).sendLoginBroadcast();
                dismissProgress();
                showToast("登入成功");
                leave(true);
            }
        });
    }

    /**
     * Signed in: the referer page opens signed in. The main page that hid itself for a waiting
     * member is opened again; a waiting member who did not sign in is given up.
     */
    public void leave(boolean loggedIn) {
        // A referer wins over waitLogin: a member who signs in while both are set gets the referer
        // page, and the main page is not reopened. Without a sign-in the referer is ignored.
        if (loggedIn && StringUtils.isNotEmpty(referer)) {
            Intent page = new Intent(this, WvActivity.class);
            page.putExtra("loc", getUrlWithParams(referer, null));
            startActivity(page);
        } else if (waitLogin) {
            if (!loggedIn) {
                new MemberManager(this).createWaitLoginStore().clear();
            }
            Intent main = new Intent(this, MainPageActivity.class);
            // CLEAR_TOP brings the existing main page to the front and finishes the activities
            // above it.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
        // RESULT_OK is set only after a sign-in; leaving otherwise returns the default cancelled
        // result to the caller.
        if (loggedIn) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back counts as not signed in, so a waiting member is given up.
        leave(false);
    }

    @Override
    public void onDestroy() {
        // The timer is stopped so its ticks no longer write to the button after the screen is
        // gone.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    public void showInfo(String message) {
        infoMessage.setText(message);
        // An empty or null message hides the info line.
        infoMessage.setVisibility(StringUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Errors show in red under the fields; null hides them.
     */
    public void showError(String message) {
        errorMessage.setText(message);
        // The colour is set again on each call, so the error line always shows in red.
        errorMessage.setTextColor(Color.parseColor("#DE2635"));
        errorMessage.setVisibility(StringUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
