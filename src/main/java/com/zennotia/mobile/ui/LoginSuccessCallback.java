/*
 * Finishes a login once MemberManager.logout reports back. It saves the new member, then calls
 * FcmConfigManager's migrateFcmConfig and refreshFcmToken, whose result goes to
 * TokenErrorCallback. A non-cancelable overlay dialog is shown for one second. After that, the
 * dialog's params go to its ResultCallback and both the overlay and the login sheet are dismissed.
 */
package com.zennotia.mobile.ui;

import android.app.Dialog;
import android.os.Handler;

import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;

public class LoginSuccessCallback implements MemberManager.LogoutCallback {
    public final LoginRequestCallback callback;
    public final MemberManager memberManager;
    public final Member member;

    public LoginSuccessCallback(LoginRequestCallback callback, MemberManager memberManager, Member member) {
        this.callback = callback;
        this.memberManager = memberManager;
        this.member = member;
    }

    @Override
    public void onResult(String message) {
        // The message passed from logout is not used.
        this.memberManager.saveMember(this.member);
        QuickLoginDialog dialog = this.callback.dialog;

        FcmConfigManager configManager = new FcmConfigManager(dialog.context);

        configManager.migrateFcmConfig();
        configManager.refreshFcmToken(new TokenErrorCallback(this));

        final Dialog dialog2 = new Dialog(dialog.context);
        // Not cancelable, so a back press cannot close the overlay before the delayed task runs.
        dialog2.setCancelable(false);
        dialog2.getWindow().setBackgroundDrawableResource(2131231694);
        dialog2.setContentView(2131558785);
        dialog2.show();

        // The Handler binds to the calling thread's looper. After 1000 ms it passes params, which
        // is null unless withParams was called, and then dismisses the overlay and the sheet.
        new Handler().postDelayed(() -> {
            this.callback.dialog.callback.onResult(this.callback.dialog.params);
            dialog2.dismiss();
            this.callback.dialog.dialog.dismiss();
        }, 1000L);
    }
}
