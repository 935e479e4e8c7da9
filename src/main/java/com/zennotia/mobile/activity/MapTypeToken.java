/*
 * Gives Gson the Map<String, Object> type for crawl replies; the stored handler is never read
 * here.
 */
package com.zennotia.mobile.activity;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

class MapTypeToken extends TypeToken<Map<String, Object>> {

    public final CrawlResponseHandler handler;

    public MapTypeToken(CrawlResponseHandler handler) {
        this.handler = handler;
    }

}
