/*
 * Exposes run to WebView JavaScript. It takes a JSON string, removes the event name from its data
 * object, and sends that event with the remaining data entries as parameters through the
 * activity's tracker builder. Malformed or incomplete payloads are dropped without any log or
 * error.
 */
package com.zennotia.mobile.ui;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zennotia.mobile.activity.AppBaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.browser.BundleConverter;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//將 SDK builder pattern 包起來
//讓 JS code 可以直接使用
public class JsAnalyticsBridge {
    public static final Logger logger = LoggerFactory.getLogger(JsAnalyticsBridge.class);

    public AppBaseActivity activity;

    public JsAnalyticsBridge(AppBaseActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void run(String jsonString) {
        logger.debug(String.format("CallAppSendGAEvent, jsonData: >>>%s<<<", jsonString));
        try {
            // Throws unless the text is a JSON object, and the catch below swallows that.
            // Non-object input such as an array therefore never reaches the map conversion.
            JsonParser.parseString(jsonString).getAsJsonObject();

            Gson gson = new Gson();
            Map<String, Object> json = gson.fromJson(jsonString,
                    new TypeToken<HashMap<String, Object>>() {}.getType());
            if (json == null || json.isEmpty() || !json.containsKey("data")) {
                return;
            }

            // A data value that is not an object throws ClassCastException, which is also
            // swallowed.
            Map<String, Object> data = (Map<String, Object>) json.get("data");
            if (data == null || data.isEmpty() || !data.containsKey("event")) {
                return;
            }

            // Removing event leaves only parameter entries. For example, data {event: search, q:
            // x} becomes event search with the single parameter q.
            String eventName = (String) data.remove("event");
            if (StringUtils.isEmpty(eventName)) {
                return;
            }

            activity.dispatchTracker(activity
                    .createEventBuilder(eventName)
                    .setParams(BundleConverter.toBundle(data)));
        } catch (Exception ignore) {
        }
    }
}
