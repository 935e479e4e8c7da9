/*
 * Starts a crawl when the quick-post button is tapped. It reads the URL field of the owning
 * Post2QuickActivity and does nothing when the field is empty or the activity's urlInvalid flag is
 * set. Otherwise it sends the URL under "url" to "item.publish.sellitem.crawl.item", with a
 * CrawlResponseHandler wrapping this listener to take the reply.
 */
package com.zennotia.mobile.activity;

import android.view.View;

import com.zennotia.acmn.net.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CrawlClickListener implements View.OnClickListener {

    public final Post2QuickActivity activity;

    public CrawlClickListener(Post2QuickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (StringUtils.isEmpty(activity.mQuickPostUrl.getText().toString())) {
            return;
        }

        // urlInvalid is set by the activity's text watcher on each edit, so this check reuses the
        // last validation instead of running it again.
        if (activity.urlInvalid) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("url", activity.mQuickPostUrl.getText().toString());

        // showProgress runs before the request starts.
        activity.showProgress();

        ApiRequest req = new ApiRequest(
                new CrawlResponseHandler(this),
                "item.publish.sellitem.crawl.item",
                params
        );

        req.start();
    }

}
