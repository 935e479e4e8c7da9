/*
 * Drives a bottom-sheet login where the user enters a phone number, asks the server for a
 * verification code, and then logs in with the phone and code. Text watchers call validateInputs,
 * which funnels into applyStateWithMessages. That method stores phoneState and codeState, restyles
 * the fields and buttons, and recomputes canLogin, which gates the login button. The step moves
 * from ini to reqverycode when a code is requested, and a CountDownTimer moves it back through
 * onCodeTimeout unless no sends remain. reset clears the state and views before the sheet is shown
 * again.
 */
package com.zennotia.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.data.VeryfyCodeResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import app.browser.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.core.content.ContextCompat;
import com.google.gson.reflect.TypeToken;

public class QuickLoginDialog {
    public final Logger logger = LoggerFactory.getLogger(QuickLoginDialog.class);
    public Context context;
    public AppBaseActivity activity;
    public ResultCallback callback;
    public Dialog dialog;
    public View sheetView;
    public View container;
    public View closeButton;
    public EditText phoneInput;
    public View clearButton;
    public TextView sendCodeButton;
    public TextView topMessage;
    public TextView bottomMessage;
    public EditText codeInput;
    public TextView codeMessage;
    public View loginButton;


    /**
     * Drawable ids for the phone field border; the code field uses the same pair of ids.
     */
    public final int phoneValid = 2131231691;
    public final int phoneInvalid = 2131231692;

    public final int sendCodeEnableBg = 2131231754;
    public final int sendCodeDisableBg = 2131231755;

    public final int codeValid = 2131231691;
    public final int codeInValid = 2131231692;

    public final int loginEnabledBg = 2131231696;
    public final int loginDisabledBg = 2131231698;


    public final String phoneNumberError = "請填寫正確的手機號碼";

    public final String codeSendSuccessMessage = "驗證碼已發送至 %s";
    public final String remainingCountMessage = "發送剩餘%s次";
    public final String normalCodeObtainButtonStr = "獲得驗證碼";
    public final String secondsBeforeResend = "重新發送%ss";


    /**
     * ini allows a code request; reqverycode locks the phone field and the send button while a
     * request or countdown is pending, or when no sends remain.
     */
    public QuickLoginDialog.Step step = QuickLoginDialog.Step.ini;
    /**
     * phoneState is -1 for empty, 0 for malformed and 1 for valid. codeState is -1 for empty and 2
     * for non-empty; 1 also counts toward login.
     */
    public int phoneState = -1;
    public int codeState = -1;
    public boolean canLogin = false;
    /**
     * Stays -1 until a send reply arrives. A value of 0 keeps the send button disabled in
     * applyStateWithMessages and onCodeTimeout.
     */
    public int remainingTimes = -1;
    private CountDownTimer codeTimer;

    /**
     * Handed unchanged to ResultCallback.onResult after a successful login.
     */
    public Map params;


    /**
     * Builds the views and binds the listeners but does not show the sheet; showTrackingPrompt
     * shows it after calling reset.
     */
    public QuickLoginDialog(AppBaseActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.context = activity.getContext();
        this.callback = callback;

        this.createAll();
    }


    /**
     * Returns this so the call can be chained after the constructor.
     */
    public QuickLoginDialog withParams(Map params) {
        this.params = params;
        return this;
    }


    /**
     * The order matters: bindListeners and reset both use views that createViews assigns.
     */
    public final void createAll() {
        this.createViews();
        this.bindListeners();
        this.reset();
    }

    /**
     * Receives params after a login succeeds, once the success overlay has been shown for one
     * second.
     */
    public interface ResultCallback {
        void onResult(Map params);
    }


    public final void createViews() {
        this.dialog = new BottomSheetDialog(this.context);
        this.sheetView = LayoutInflater.from(this.context).inflate(2131558784, null);
        this.dialog.setContentView(this.sheetView);

        this.container = this.sheetView.findViewById(R.id.container);

        this.closeButton = this.sheetView.findViewById(R.id.close_btn);
        this.phoneInput = this.sheetView.findViewById(R.id.phone_input);
        this.clearButton = this.sheetView.findViewById(R.id.clear_btn);
        this.sendCodeButton = this.sheetView.findViewById(R.id.send_code_btn);
        this.topMessage = this.sheetView.findViewById(R.id.top_message);
        this.bottomMessage = this.sheetView.findViewById(R.id.bottom_message);
        this.codeInput = this.sheetView.findViewById(R.id.code_input);
        this.codeMessage = this.sheetView.findViewById(R.id.code_message);
        this.loginButton = this.sheetView.findViewById(R.id.login_btn);
    }

    public final void bindListeners() {
        // Each change in keyboard height resizes the sheet; hiding the keyboard passes 0, which
        // restores the default height.
        ViewUtils.watchKeyboardVisibility(this.activity, new ViewUtils.KeyboardListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                logger.debug(String.format(">>> onSoftInputOpened: >>>%s<<<", keyboardHeight));
                adjustForKeyboard(keyboardHeight);
            }

            @Override
            public void onKeyboardHidden() {
                logger.debug(String.format(">>> onSoftInputClosed: >>>%s<<<", "0"));
                adjustForKeyboard(0);
            }
        });

        // A tap on the sheet that no child consumes hides the keyboard.
        this.sheetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Every phone edit revalidates both fields, so the clear button, the top message and the
        // send button follow the text.
        this.phoneInput.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateInputs();
            }
        });

        this.clearButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                phoneInput.setText("");
                phoneInput.requestFocus();
            }
        });


        // Editing the code hides any server message and resets the border before revalidating.
        this.codeInput.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codeMessage.setVisibility(View.GONE);
                setBackground(codeInput, codeValid);
                validateInputs();
            }
        });

        this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a request only for a valid number while no request is pending; otherwise
                // it just logs phoneState and step.
                if (phoneState == 1 && step == Step.ini) {
                    logger.debug(String.format(">>> mPhoneNumberSubmitBtn: >>>%s<<<", "可取得驗證碼"));
                    requestCode();
                    return;
                }

                String msg = String.format("不能取得驗證碼, mIsPhoneValid: %s step: %s", phoneState, step);
                logger.debug(String.format(">>> mPhoneNumberSubmitBtn: >>>%s<<<", msg));
            }
        });

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug(String.format(">>> mLoginBtn: >>>mIsCanLogin: %s<<<", canLogin));

                // canLogin is recomputed on every applyStateWithMessages call, so it holds
                // whenever the phone is valid and the code is non-empty.
                if (!canLogin) {
                    return;
                }

                codeMessage.setVisibility(View.GONE);
                submitLogin();
            }
        });
    }

    public void showTrackingPrompt() {
        String title = "別錯過你感興趣的物件";
        String message = "使用追蹤功能，請先登入會員手機快速登入，輕鬆同步追蹤功能！";

        AlertDialog alertDialog = ViewUtils.createTitledMessageDialog(this.context, title, message)
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Calls reset before showing the sheet, so a reopened sheet starts with empty
                    // fields and no running timer.
                    reset();
                    QuickLoginDialog.this.dialog.show();
                }
            })
            .create();

        int colorPrimary = Color.parseColor("#FF7D0A");
        ViewUtils.styleDialogButtons(this.context, alertDialog, colorPrimary, null, colorPrimary, null, false);
        alertDialog.show();
    }

    /**
     * Runs when the countdown ends or a code request fails. If remainingTimes is 0, the step stays
     * reqverycode and the send button stays disabled. The phone field is re-enabled in every case.
     */
    public void onCodeTimeout() {
        if (this.remainingTimes == 0) {
            ;
        } else {
            this.step = Step.ini;
            this.setBackground(this.sendCodeButton, this.sendCodeEnableBg);
        }

        this.sendCodeButton.setText(normalCodeObtainButtonStr);
        this.phoneInput.setEnabled(true);
        this.clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called before the request and again when the code arrives. The send button stays locked from
     * the tap until the countdown ends or the request fails.
     */
    public void prepareRequest() {
        this.step = Step.reqverycode;
        this.disableCodeButton();
        this.clearButton.setVisibility(View.GONE);
    }

    public final void disableCodeButton() {
        this.setBackground(this.sendCodeButton, this.sendCodeDisableBg);
        this.phoneInput.setEnabled(false);
    }


    /**
     * Example: at a density where 474 dp is 1422 px, a 600 px keyboard gives a sheet height of
     * 2022 px and a container bottom margin of 600 px, which lifts the content above the keyboard.
     * The peek height is set to the same 2022 px.
     */
    public void adjustForKeyboard(int keyboardHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.sheetView.getLayoutParams();
        int defaultHeight = ViewUtils.dpToPx(this.context, 474.0F);
        layoutParams.height = defaultHeight + keyboardHeight;
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) this.container.getLayoutParams();
        containerParams.bottomMargin = keyboardHeight;

        FrameLayout bottomSheet = this.dialog.findViewById(R.id.design_bottom_sheet);
        // The peek height is updated only when the library's sheet frame is found.
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(layoutParams.height);
        }
    }

    /**
     * The lifetime is in seconds: null or 0 gives a 30 s countdown, and 60 gives 60000 ms, ticking
     * once per second. A null allowTimes becomes 0, which keeps the send button locked after this
     * countdown.
     */
    public final void onVerifyCodeSent(VeryfyCodeResponseData responseData) {
        String sentMessage = responseData.getMessage();
        Integer lifetime = responseData.getLifetime();
        Integer allowTimes = responseData.getAllowTimes();
        this.remainingTimes = allowTimes == null ? 0 : allowTimes;

        int lifetimeSeconds = lifetime == null ? 30 : lifetime.intValue();
        long millisInFuture = lifetimeSeconds * 1000;
        if (millisInFuture == 0L) {
            millisInFuture = 30 * 1000L;
        }

        this.prepareRequest();
        // The server's message appears in the neutral color. The remaining-send count always
        // appears, even when it is 0.
        if (StringUtils.isNotEmpty(sentMessage)) {
            this.showTopMessage(sentMessage, true);
        }
        String remainingMessage = String.format(remainingCountMessage, this.remainingTimes);
        this.showBottomMessage(remainingMessage);

        // The timer is kept in a field, so reset() or a new countdown stops the previous one.
        // onCodeTimeout runs when it finishes.
        if (this.codeTimer != null) {
            this.codeTimer.cancel();
        }
        this.codeTimer = new CountDownTimer(millisInFuture, 1000L) {
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left; for example, 29999 ms left shows 29.
                sendCodeButton.setText(String.format(secondsBeforeResend, millisUntilFinished / 1000L));
            }

            public void onFinish() {
                onCodeTimeout();
            }
        }.start();
    }

    public final void hideKeyboard() {
        this.phoneInput.clearFocus();
        this.codeInput.clearFocus();

        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the sheet's window token, so the keyboard hides whichever field held focus.
        imm.hideSoftInputFromWindow(this.sheetView.getWindowToken(), 0);
    }

    public final void reset() {
        this.resetState();
        this.resetViews();
    }

    /**
     * Cancelling the timer keeps a pending onCodeTimeout from changing step after the reset.
     */
    public void resetState() {
        if (this.codeTimer != null) {
            this.codeTimer.cancel();
            this.codeTimer = null;
        }
        this.step = Step.ini;
        this.phoneState = -1;
        this.codeState = -1;
        this.remainingTimes = -1;
        this.canLogin = false;
    }


    /**
     * validateInputs runs after both texts are cleared, so both states return to -1 and the login
     * and send buttons take their disabled backgrounds.
     */
    public final void resetViews() {
        this.hideKeyboard();

        List<View> gone = Arrays.asList(this.clearButton, this.topMessage, this.bottomMessage, this.codeMessage);
        for (View item: gone) {
            item.setVisibility(View.GONE);
        }

        this.phoneInput.setEnabled(true);
        this.phoneInput.setText("");
        this.codeInput.setText("");

        this.validateInputs();
        this.adjustForKeyboard(0);
    }


    /**
     * The phone must match the whole pattern: 09 followed by exactly 8 digits, with no more
     * after them. "0912345678" gives 1 and "091234567" gives 0. Any non-empty code gives 2; its format
     * is not checked.
     */
    public final void validateInputs() {
        String phone = this.phoneInput.getText().toString();
        int mPhoneValidStatus = -1;
        if (StringUtils.isNotEmpty(phone)) {
            mPhoneValidStatus = phone.matches("09\\d{8}") ? 1 : 0;
        }

        // While the phone field is locked outside ini, phoneState keeps the value it had when the
        // code was requested.
        if (this.step == Step.ini || this.phoneInput.isEnabled()) {
            this.applyState(this.phoneInput, mPhoneValidStatus);
        }

        String code = this.codeInput.getText().toString();
        int mVeryCodeValidStatus = -1;
        if (!StringUtils.isEmpty(code)) {
            mVeryCodeValidStatus = 2;
        }

        this.applyState(this.codeInput, mVeryCodeValidStatus);
    }



    public final void applyState(View view, int state) {
        this.applyStateWithMessages(view, state, null, null);
    }

    /**
     * For the phone field, states 1 and -1 hide both messages and then show the given ones, which
     * are null when called through applyState. State 0 shows the number error in red but leaves
     * any earlier bottom message in place.
     */
    public final void applyStateWithMessages(View view, int state, String message, String bottomMessage) {
        try {
            if (view == this.phoneInput) {
                this.phoneState = state;
                this.clearButton.setVisibility(state != -1 ? View.VISIBLE : View.GONE);

                int colorBG = this.sendCodeDisableBg;
                if (state == 1 || state == -1) {
                    this.topMessage.setVisibility(View.GONE);
                    this.bottomMessage.setVisibility(View.GONE);

                    colorBG = state == 1
                        ? this.sendCodeEnableBg 
                        : this.sendCodeDisableBg;

                    this.showTopMessage(message, true);
                    this.showBottomMessage(bottomMessage);

                    setBackground(this.phoneInput, this.phoneValid);
                } else {
                    if (state == 0) {
                        this.showTopMessage(this.phoneNumberError, false);
                    }

                    setBackground(this.phoneInput, this.phoneInvalid);
                }

                setBackground(this.sendCodeButton, colorBG);
            } else if (view == this.codeInput) {
                this.codeState = state;

                int border = this.codeInValid;
                // States 3 and 0 show the message, which is null when called through applyState.
                // Every other state, including -1 for an empty field, gets the valid border.
                if (state == 3 || state == 0) {
                    this.showCodeMessage(message);
                    border = this.codeInValid;
                } else {
                    this.codeMessage.setVisibility(View.GONE);
                    border = this.codeValid;
                }

                setBackground(this.codeInput, border);

            }
        } finally {
            if (this.remainingTimes == 0) {
                this.setBackground(this.sendCodeButton, this.sendCodeDisableBg);
            }

            // Example: phoneState 1 with codeState 2 enables login; phoneState 0 with any code
            // does not.
            this.canLogin = this.phoneState == 1 && (this.codeState == 1 || this.codeState == 2);
            this.setBackground(this.loginButton, this.canLogin ? this.loginEnabledBg : this.loginDisabledBg);

            this.logger.debug(String.format(">>> mIsCanLogin: >>>mPhoneValidStatus: %s, mVeryCodeValidStatus: %s<<<", this.phoneState, this.codeState));
        }
    }

    /**
     * valid picks dark text and false picks red. A null or empty message leaves the view as it
     * was, whether hidden or still showing older text.
     */
    public final void showTopMessage(String message, boolean valid) {
        if (StringUtils.isNotEmpty(message)) {
            this.topMessage.setText(message);
            String colorStr = valid ? "#333333" : "#DE2635";
            this.topMessage.setTextColor(Color.parseColor(colorStr));
            this.topMessage.setVisibility(View.VISIBLE);
        }
    }

    public final void showBottomMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            this.bottomMessage.setText(message);
            this.bottomMessage.setVisibility(View.VISIBLE);
        }
    }

    public final void showCodeMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            this.codeMessage.setText(message);
            this.codeMessage.setVisibility(View.VISIBLE);
        }
    }


    public final void setBackground(View view, int res) {
        Drawable drawable = ContextCompat.getDrawable(this.context, res);
        ViewUtils.setBackgroundDrawable(view, drawable);
    }

    public final void requestCode() {
        // Runs before the call so that repeated taps cannot send twice, because the tap handler
        // requires step ini.
        this.prepareRequest();

        Map<String, String> fields = new HashMap();
        String phone = this.phoneInput.getText().toString();
        fields.put("tel", phone);

        ApiRequest.ApiRequestCallback callback = new ApiRequest.ApiRequestCallback() {
            @Override
            public Context getContext() {
                return context;
            }

            // A failed send goes through onCodeTimeout. On a first attempt remainingTimes is still
            // -1, so the step returns to ini and the send button is re-enabled.
            public void onRequestFailed(ApiResponse response) {
                showRequestError(response);
                onCodeTimeout();
            }

            public void onRequestSuccess(ApiResponse response) {
                String strJsonData = response.getJsonData();
                // A null body or the literal {} counts as failure; any other JSON is bound to
                // VeryfyCodeResponseData.
                if (strJsonData == null || "{}".equals(strJsonData)) {
                    this.onRequestFailed(response);
                    return;
                }

                Gson gson = new Gson();
                VeryfyCodeResponseData responseData = gson.fromJson(response.getJsonData(), new TypeToken<VeryfyCodeResponseData>() {
                }.getType());
                if (responseData == null) {
                    this.onRequestFailed(response);
                    return ;
                }

                // The countdown starts only here; focus and the keyboard then move to the code
                // field.
                onVerifyCodeSent(responseData);

                codeInput.requestFocus();
                ViewUtils.setKeyboardVisible(codeInput, activity, true);
            }
        };

        new ApiRequest(callback, "app.member.verify.send", fields).execute();
    }

    public final void showRequestError(ApiResponse response) {
        // The response is not inspected, so every failure shows the same string resource as a
        // toast.
        this.activity.showToast(this.context.getString(2131952194));
    }

    public final void submitLogin() {
        // Sends the current phone and code texts; LoginRequestCallback handles the reply.
        String phone = this.phoneInput.getText().toString();
        String code = this.codeInput.getText().toString();
        Map<String, String> fields = new HashMap();
        fields.put("tel", phone);
        fields.put("code", code);
        LoginRequestCallback loginRequestCallback = new LoginRequestCallback(this);

        new ApiRequest(loginRequestCallback, "app.member.verify.login", fields).execute();
    }

    public static enum Step {
        ini,
        reqverycode;

        private Step() {}
    }

    /**
     * Leaves only onTextChanged for the phone and code watchers to implement.
     */
    public abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            ;
        }

        @Override
        public void afterTextChanged(Editable s) {
            ;
        }
    }
}
