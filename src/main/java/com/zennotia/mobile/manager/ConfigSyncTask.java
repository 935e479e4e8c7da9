/*
 * Saves a config sync reply on a background thread and then reports back on the main thread. The
 * reply's "data" object supplies option, city and zipcode lists, while root supplies configData,
 * dataVersion and mapCampaign. The save steps run only when data holds "itemOptions" or "options",
 * but a map campaign object is stored either way. Each save method catches its own errors, so any
 * notification carries a null message.
 */
package com.zennotia.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiResponse;

public class ConfigSyncTask implements Runnable {
    public final ConfigSyncCallback callback;
    public final ApiResponse response;

    public ConfigSyncTask(ConfigSyncCallback callback, ApiResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(response.getJsonData()).getAsJsonObject();
            JsonObject data = root.get("data").getAsJsonObject();
            if (data.has("itemOptions") ||
                data.has("options")) {

                // Options and config are stored before dataVersion, and getDataVersion reports "0"
                // until both exist.
                if (data.has("itemOptions")) {
                    callback.dataManager.saveItemOptions(data);
                }
                if (data.has("options")) {
                    callback.dataManager.saveItemOptions2(data);
                }
                if (root.has("configData")) {
                    callback.dataManager.saveConfigData(root);
                }
                if (root.has("dataVersion")) {
                    callback.dataManager.saveDataVersion(root);
                }
                if (data.has("cityCenterList")) {
                    callback.dataManager.saveCityCenters(data.getAsJsonArray("cityCenterList"));
                }
                if (data.has("zipcodeCenterList")) {
                    callback.dataManager.saveZipcodeCenters(data.getAsJsonArray("zipcodeCenterList"));
                }
            }

            // new campaign
            if(root.has("mapCampaign") && root.get("mapCampaign").isJsonObject()){
                callback.dataManager.handleMapCampaign(root.get("mapCampaign").getAsJsonObject());
            }
        } catch (Exception e) {
            callback.dataManager.logger.warn(e.getMessage());
        }
        // The notification is posted even when parsing failed above; an Activity context is
        // reached through runOnUiThread so a finishing activity is skipped, and any other context
        // through the main looper.
        if (callback.resultCallback == null) return;

        Context c = callback.getContext();
        if (c instanceof Activity) {
            Activity activity = (Activity)c;
            activity.runOnUiThread(new ActivityFinishNotifier(this, activity));
        } else {
            //由Handler來處理資料
            new Handler(Looper.getMainLooper()).post(new MainThreadNotifier(this));
        }
    }
}
