package com.zennotia.mobile.activity;

import android.content.Intent;

import org.apache.commons.lang3.StringUtils;

/**
 * The agent's customer leads: reservations (funcK "adv_cus", 預約客戶) or call-back requests
 * (funcK "adv_cus_call", 回電客戶). A push gives the page in "act"; the home and message buttons give
 * only funcK, which names the page. The page opens signed in and needs a member.
 */
public class ItemAdvPushActivity extends WvActivity {

    public static final String FUNC_ADV_CUS = "adv_cus";
    public static final String FUNC_ADV_CUS_CALL = "adv_cus_call";

    public String funcK = FUNC_ADV_CUS;

    @Override
    public String getPageTitle() {
        return FUNC_ADV_CUS_CALL.equals(funcK) ? "回電客戶" : "預約客戶";
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        String func = intent.getStringExtra("funcK");
        funcK = StringUtils.isEmpty(func) ? FUNC_ADV_CUS : func;
        if (!intent.hasExtra("loc")) {
            // The push's "act" (a page name or the page's URL) names the page, else funcK does; it becomes "loc".
            String act = intent.getStringExtra("act");
            String page = getUrl(StringUtils.isNotEmpty(act) ? act : funcK, null);
            intent.removeExtra("act");
            intent.putExtra("loc", getUrlWithParams(page, null));
        }
        super.onNewIntent(intent);
    }
}
