/*
 * Receives JSON messages from web-page JavaScript through run. It parses the top-level object into
 * WebCallAppNativeJsData, parses its "params" member a second time as WebCallAppNativeJsParams,
 * and dispatches on the task string. Only the "login" task does anything. handleLogin takes the
 * token and asks MemberManager to log in with it. On a successful callback, it converts the
 * returned Member into a MemberWaitLogin by round-tripping it through Gson JSON and saves that to
 * the wait-login store. Any exception during parsing or dispatch is logged by message and
 * swallowed, and run returns nothing to the page.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.MemberWaitLogin;
import com.zennotia.mobile.data.WebCallAppNativeJsData;
import com.zennotia.mobile.data.WebCallAppNativeJsParams;
import com.zennotia.mobile.manager.MemberManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

public class NativeJsBridge {
    public final Logger log =  LoggerFactory.getLogger(NativeJsBridge.class);

    public Context context;

    public NativeJsBridge(Context context){
        this.context =context;

    }

    /**
     * Returns silently when data is null, when params is null, or when the token is null or empty,
     * so the caller never sees why a login did not start.
     */
    public final void handleLogin(WebCallAppNativeJsData data){
        if (data == null){
            return ;
        }
        WebCallAppNativeJsParams webCallAppNativeJsParams = data.getParams();
        if (webCallAppNativeJsParams == null){

            return ;
        }
        String token = webCallAppNativeJsParams.getToken();
        if(StringUtils.isEmpty(token)) {


            return ;
        }
        MemberManager memberManager = new MemberManager(context);
        // The callback counts a result as success only when member is non-null and error is empty.
        // In every other case nothing is stored.
        memberManager.loginByAppLinkToken(token, new MemberManager.LoginCallback() {
            @Override
            public void onResult(Member member, String error) {
                if (member == null || StringUtils.isNotEmpty(error)) {
                    return;
                }
                MemberManager memberManager = new MemberManager(context);
                // Serializing the Member to JSON and reading it back as MemberWaitLogin copies the
                // fields whose JSON names match in both classes. Fields without a match keep their
                // defaults.
                memberManager.createWaitLoginStore()
                        .save(
                        new Gson()
                                .fromJson(new Gson().toJson(member) ,MemberWaitLogin.class
                        )
                );

            }
        });
    }

    @JavascriptInterface
    public void run(String jsonData){
        // Only the payload length is logged (0 for null), never its contents.
        log.info(String.format("CallAppNative, jsonData length: >>>%d<<<", jsonData == null ? 0 : jsonData.length()));
        try {
            JsonObject jsonObject = JsonParser.parseString(jsonData).getAsJsonObject();
            WebCallAppNativeJsData webCallAppNativeJsData = new Gson().fromJson(jsonData, new TypeToken<WebCallAppNativeJsData>() {}.getType());
            // params is deserialized again from the raw JsonObject and set explicitly. This
            // replaces whatever the first Gson pass put in that field.
            WebCallAppNativeJsParams jsParams = new Gson().fromJson(jsonObject.get("params"), WebCallAppNativeJsParams.class);
            webCallAppNativeJsData.setParams(jsParams);
            //再來就可以從webCallAppNativeJsData取的 task and params

            String task = webCallAppNativeJsData.getTask();

            // Any task other than "login" falls through and is ignored.
            if ("login".equals(task)) {
               handleLogin(webCallAppNativeJsData);
               return;
            }
        }catch (Exception e){

            // A payload that is not a JSON object lands here and is only logged. For example, a
            // JSON array makes getAsJsonObject throw.
            log.info(String.format("==>e.getMessage(): >>>%s<<<",e.getMessage()));

        }
    }

}
