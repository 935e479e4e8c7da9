/*
 * Turns the profile response into MyZennotiaActivity's screen state. It clears the product lines
 * and hides the license block, parses the JSON and sets email, identity, points and avatar. It
 * then adds one text view per product line and, for sales members with license data, shows license
 * numbers and a three-way status. The email and identity come from the cached member, not the
 * response. Both success and failure dismiss the progress dialog that loadProfile opened.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.Member;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills MyZennotiaActivity from the profile response. It writes straight into the activity's bound
 * views.
 */
public class ProfileCallback extends ApiRequest.ApiCallback {

    /**
     * Its public bound fields are written directly, so this callback must only complete while the
     * activity's views are bound.
     */
    private final MyZennotiaActivity activity;

    public ProfileCallback(MyZennotiaActivity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
    }

    @Override
    public void onRequestFailed(ApiResponse resp) {
        // Failure only hides the progress dialog, and whatever the views showed before stays.
        activity.dismissProgress();
    }

    @Override
    public void onRequestSuccess(ApiResponse resp) {
        // Cleared first because every onResume reloads, and otherwise product lines would pile up.
        // The license block stays hidden unless the data below shows it.
        activity.containerProds.removeAllViews();
        activity.licenseBlock.setVisibility(View.GONE);
        // Any missing field or parse error stops the rest of the fill. dismissProgress still runs through
        // finally.
        try {
            LinearLayout.LayoutParams textViewParams;
            // Expects an object with "myprofile" (userPoint, image and an optional license object)
            // and an "amountInfoDesc" array of strings.
            JsonObject json = new JsonParser().parse(resp.getJsonData()).getAsJsonObject();
            Member user = activity.getCurrentMember();

            JsonObject profileInfo = json.get("myprofile").getAsJsonObject();
            String email = user.getAccount();
            String point = profileInfo.get("userPoint").getAsString();
            String avatar = profileInfo.get("image").getAsString();

            activity.email.setText(email);
            activity.btnIdentChange.setVisibility(user.isOwnerIdent() ? View.VISIBLE : View.GONE);
            // Set again on each load. setOnClickListener replaces the earlier listener, so taps do
            // not stack.
            activity.btnIdentChange.setOnClickListener( (v)->{activity.openMemberUpgrade();} );
            activity.ident.setText(user.getIdentName() == null ? "" : user.getIdentName());
            activity.userPoint.setText(point);

            // Adds "?ts=" plus the current milliseconds only when the URL has no query, so the
            // image loader fetches a new copy. For example, "a.jpg" gets the suffix, while
            // "a.jpg?v=2" is kept as is.
            if (!avatar.matches(".+?\\?.+?")) {
                avatar += String.format("?ts=%d", new Date().getTime());
            }

            ImageLoader.getInstance().displayImage(avatar, activity.avatar);

            JsonArray prods = json.get("amountInfoDesc").getAsJsonArray();
            int bottomMargin = activity.dpToPx(8.0F);
            // Lines are appended in response order, each full width with an 8dp bottom margin.
            for (int i = 0; i < prods.size(); i++) {
                String text = prods.get(i).getAsString();
                textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParams.bottomMargin = bottomMargin;

                TextView v = activity.createInfoTextView();
                v.setLayoutParams(textViewParams);
                v.setText(text);
                activity.containerProds.addView(v, activity.containerProds.getChildCount());
            }

            // Only sales-ident members whose profile has a "license" object see the block. For
            // everyone else it stays hidden.
            JsonObject licenseJson = activity.getCurrentMember().isSalesIdent() && profileInfo.has("license") ? profileInfo.get("license").getAsJsonObject() : null;
            if (null != licenseJson){
                activity.licenseBlock.setVisibility(View.VISIBLE);
                String saleLicense = licenseJson.has("saleLicense") ? licenseJson.get("saleLicense").getAsString() : "";
                String agentLicense = licenseJson.has("agentLicense") ? licenseJson.get("agentLicense").getAsString() : "";
                Integer isVerified = licenseJson.has("isVerified") ? licenseJson.get("isVerified").getAsInt() : null;
                Integer isExpired = licenseJson.has("isExpired") ? licenseJson.get("isExpired").getAsInt() : null;
                boolean saleLicensExisted = StringUtils.isNotEmpty(saleLicense);
                boolean agentLicensExisted = StringUtils.isNotEmpty(agentLicense);
                // Only the integer 1 counts as true. A missing key or any other value reads as
                // false.
                boolean isLicenseVerified = null != isVerified && isVerified == 1;
                boolean isLicenseExpired = null != isExpired && isExpired == 1;

                activity.saleLicenseBlock.setVisibility(saleLicensExisted ? View.VISIBLE : View.GONE);
                activity.saleLicenseText.setText(saleLicense);

                activity.agentLicenseBlock.setVisibility(agentLicensExisted ? View.VISIBLE : View.GONE);
                activity.agentLicenseText.setText(agentLicense);

                activity.licenseRenewBtn.setText(isLicenseVerified ? "更新認證" : "前往認證");

                // Three states share one split: not verified (expiry ignored), verified and
                // expired, and verified and current. Text, color, background and icon follow the
                // same split.
                String statusText = isLicenseVerified ? (isLicenseExpired ? "房仲職業認證已過期" : "房仲職業認證已完成") : "房仲職業認證未完成";
                String statusColor = isLicenseVerified ? (isLicenseExpired ? "#F73131" : "#2ABD5F") : "#646464";
                String expiredBgColor = isLicenseVerified ? (isLicenseExpired ? "#FFF2F0" : "#EDFCF0") : "#EFEFEF";
                int iconResId = isLicenseVerified ? (isLicenseExpired ? 2131231213 : 2131231009) : 2131231214;

                activity.licenseSummaryText.setText(statusText);
                activity.licenseSummaryText.setTextColor(Color.parseColor(statusColor));
                activity.licenseSummaryText.setBackgroundColor(Color.parseColor(expiredBgColor));
                // The status icon goes on the start side of the summary text.
                activity.licenseSummaryText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(iconResId, null), null, null, null);
            }
        } catch (Exception e) {
            // Views already set before the failing field keep their new values; the rest stay as
            // they were.
            e.printStackTrace();
        } finally {
            activity.dismissProgress();
        }
    }
}
