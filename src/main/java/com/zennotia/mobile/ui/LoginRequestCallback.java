/*
 * Handles the server reply to the phone-and-code login that QuickLoginDialog.submitLogin sends. A
 * reply with a true status and non-empty JSON is bound with Gson into QuickLoginResponseData. When
 * its result is true and it carries a member, MemberManager.logout runs first, and
 * LoginSuccessCallback finishes the login when logout reports back. Any other outcome goes back to
 * the dialog, either as the server's error text under the code field or as the generic request
 * error.
 */
package com.zennotia.mobile.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.QuickLoginResponseData;
import com.zennotia.mobile.manager.MemberManager;

import org.apache.commons.lang3.StringUtils;

public class LoginRequestCallback implements ApiRequest.ApiRequestCallback {
    /**
     * The owning dialog; LoginSuccessCallback and TokenErrorCallback reach its context, logger,
     * params and sheet through this field.
     */
    public final QuickLoginDialog dialog;

    public LoginRequestCallback(QuickLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Context getContext() {
        return dialog.context;
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        this.dialog.showRequestError(response);
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        if (response.getStatus()) {
            String strJsonData = response.getJsonData();
            if (!StringUtils.isEmpty(strJsonData)) {
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(strJsonData).getAsJsonObject();
                // A member sent as a JSON array is removed before binding, so Gson never has to
                // map an array onto the Member type and the member is left unset.
                if (rootObj.has("member") && rootObj.get("member").isJsonArray()) {
                    rootObj.remove("member");
                }

                Gson gson = new Gson();
                QuickLoginResponseData responseData = gson.fromJson(rootObj, new LoginResponseType(this).getType());
                if (responseData == null) {
                    this.onRequestFailed(response);
                    return ;
                }

                // A null result counts as failure. Logout runs before the new member is saved;
                // LoginSuccessCallback does the save once logout reports back.
                if (responseData.getResult() != null && responseData.getResult()) {
                    Member member = responseData.getMember();
                    if (member != null) {
                        MemberManager memberManager = new MemberManager(this.dialog.context);
                        memberManager.logout(new LoginSuccessCallback(this, memberManager, member));
                        return ;
                    }
                }

                // Reached when result is not true or no member came back; showCodeMessage shows
                // nothing for a null or empty message.
                String errorMessage = responseData.getErrMsg();
                this.dialog.showCodeMessage(errorMessage);
                return ;
            }
        }

        // Reached for a false status or an empty JSON body.
        this.onRequestFailed(response);
    }
}
