/*
 * Turns the crawl reply into a move to Post2Activity. A failed request or a false status shows the
 * activity's exit dialog, and a JSON body of exactly "[]" shows a plain notice and stops.
 * Otherwise the JSON becomes a map. If any content key other than remarkWithHtml holds a non-empty
 * string or collection, the user chooses between keeping that content and stripping every content
 * key before the shared routine runs. With no content, the routine runs at once and opens
 * Post2Activity under request code 4 with the map and edit metadata.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import app.browser.ViewUtils;

/**
 * Handles the reply to the crawl request. dismissProgress runs on every outcome, before any dialog or
 * navigation.
 */
public class CrawlResponseHandler implements ApiRequest.ApiRequestCallback {

    public final CrawlClickListener l;

    public CrawlResponseHandler(CrawlClickListener listener) {
        this.l = listener;
    }

    @Override
    public Context getContext() {
        return this.l.activity;
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        l.activity.dismissProgress();
        l.activity.showExitDialog();
    }

    @Override
    public void onRequestSuccess(ApiResponse response) {
        l.activity.dismissProgress();
        if (!response.getStatus()) {
            l.activity.showExitDialog();
            return;
        }

        String json =  response.getJsonData();
        if ("[]".equals(json)) {
            new AlertDialog.Builder(l.activity)
                    .setTitle("複製失敗")
                    .setMessage("您可選擇「出售自刊」登打資訊，輸入物 件資料繼續進行刊登！")
                    .setPositiveButton("確定", null)
                    .show();
            return;
        }

        // MapTypeToken supplies the Map<String, Object> type, so Gson decodes the reply object
        // into a string-keyed map.
        final Map<String,Object> map = new Gson().fromJson(json, new MapTypeToken(this).getType());
        final Runnable routine = () -> {
            l.activity.onEventHandled(null, map);
            Intent intent = new Intent(getContext(), Post2Activity.class);
            // Copying into a TreeMap gives a Serializable, key-sorted map for the "dat" extra.
            TreeMap<String, Object> tmap = new TreeMap<>();
            tmap.putAll(map);
            intent.putExtra("dat", tmap);
            intent.putExtra("objind", l.activity.objind);
            intent.putExtra("editTime", l.activity.editTime);
            intent.putExtra("uid", String.valueOf(l.activity.getCurrentMember().getId()));
            l.activity.startActivityForResult(intent, 4);
        };

        boolean hasContent = false;
        // Walks contentKeys from last to first, so "images" is checked before "remark", and stops
        // at the first non-empty value.
        int i = l.activity.contentKeys.length;
        while (i-- > 0) {
            final String k = l.activity.contentKeys[i];
            if (!map.containsKey(k) || "remarkWithHtml".equals(k)) {
                continue;
            }
            Object o = map.get(k);
            if (o instanceof String) {
                hasContent |= !StringUtils.isEmpty((String) o);
            } else if (o instanceof Collection) {
                hasContent |= o != null && ((Collection<?>) o).size() > 0;
            }
            if (hasContent) {
                break;
            }
        }
        if (!hasContent) {
            routine.run();
            return;
        }
        final AlertDialog alert = ViewUtils.createTitledMessageDialog(
                l.activity.context,
                "請確認您所匯入的物件資料",
                "是否擁有物件<font color='RED'>基本資料、物件照片、特色描述文案的合法完整著作權。</font>"
        ).setNeutralButton("否，只匯基本資料", (e, d) -> {
            // Strips every content key, remarkWithHtml included, so only the basic fields reach
            // the editor.
            for (String k : l.activity.contentKeys) {
                map.remove(k);
            }
            routine.run();
        }).setPositiveButton("是，匯入照片文案", ((dialog, which) ->
                routine.run())).create();

        alert.show();
    }

}
