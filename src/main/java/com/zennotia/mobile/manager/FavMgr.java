package com.zennotia.mobile.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.activity.LocalMessageManager;
import com.zennotia.mobile.data.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Favourites (追蹤) of listings: toggling a listing in or out ("item.favorite.toggle") and editing
 * the tags of a favourite ("favorite.tags.update"). The answers come back on the main thread.
 */
public class FavMgr {

    public static final Logger logger = LoggerFactory.getLogger(FavMgr.class);

    public static final String TASK_TOGGLE = "item.favorite.toggle";
    public static final String TASK_UPDATE_TAGS = "favorite.tags.update";

    public final Context context;

    public FavMgr(Context context) {
        this.context = context;
    }

    /**
     * Answer of adding a listing (onAdded) or a community (onAddedAt) to the favourites. msg is
     * null when the add worked and otherwise the text to show the user.
     */
    public interface FavCallback {

        void onAdded(String hid, String fromId, String fromType, String msg);

        void onAddedAt(int communityId, String fromId, String fromType, String communityName, boolean isFav,
                String msg);
    }

    /**
     * Answer of a tag update: errorMessage is null when the tags were saved.
     */
    public interface FavMgrCallback {

        void onComplete(String errorMessage);
    }

    /**
     * Answer of a favourite toggle.
     */
    public interface ToggleFavHandler {

        /**
         * How a successful add is confirmed: simple shows a short toast, advance a dialog.
         */
        enum FavSucDlgType {
            simple, advance
        }

        /**
         * isFav is the listing's favourite state after the toggle.
         */
        void onToggled(long hid, boolean isFav);

        void onFailure(ApiResponse response);
    }

    /**
     * The usual reaction to a toggle: the item takes the new state, the change is broadcast
     * (LocalMessageManager.FavHandler) so other screens follow, the user is told (dlgType decides
     * how an add is confirmed), and after an add onAdded runs (may be null). A failure shows the
     * server's message. messenger may be null, then nothing is broadcast.
     */
    public ToggleFavHandler createToggleHandler(final Activity activity, final Item item,
            final LocalMessageManager messenger, final ToggleFavHandler.FavSucDlgType dlgType,
            final Runnable onAdded) {
        return new ToggleFavHandler() {
            @Override
            public void onToggled(long hid, boolean isFav) {
                if (item != null && item.getHid() != null && item.getHid().longValue() == hid) {
                    item.setFavorite(isFav);
                }
                if (messenger != null) {
                    messenger.sendFavBroadcast(hid, isFav, item != null ? item.getObjind() : null);
                }
                if (isActive(activity)) {
                    if (isFav && dlgType == FavSucDlgType.advance) {
                        new AlertDialog.Builder(activity)
                                .setTitle("已加入追蹤")
                                .setMessage("可到「追蹤」頁查看這個物件的最新動態")
                                .setPositiveButton("確定", null)
                                .show();
                    } else {
                        Toast.makeText(activity, isFav ? "已加入追蹤" : "已取消追蹤", Toast.LENGTH_SHORT).show();
                    }
                }
                if (isFav && onAdded != null) {
                    onAdded.run();
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                logger.warn("toggle favorite failed: " + response);
                if (isActive(activity)) {
                    Toast.makeText(activity, failureMessage(response, "追蹤失敗，請稍後再試"), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Adds the listing to the favourites, or removes it when it is already there. The answer's
     * state goes to handler.onToggled; a refused or failed request to handler.onFailure.
     */
    public void toggle(final Item item, final ToggleFavHandler handler) {
        Map<String, Object> params = new HashMap<>();
        params.put("hid", item.getHid());
        params.put("objind", item.getObjind());
        if (StringUtils.isNotEmpty(item.getFromId())) {
            params.put("fromId", item.getFromId());
        }
        if (StringUtils.isNotEmpty(item.getFromType())) {
            params.put("fromType", item.getFromType());
        }
        new ApiRequest(new ApiRequest.ApiCallback(context) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                JsonObject data = parseObject(response);
                if (data == null || !isTrue(data, "result") || !data.has("isFav")) {
                    handler.onFailure(response);
                    return;
                }
                long hid = data.has("hid") ? data.get("hid").getAsLong() : item.getHid();
                handler.onToggled(hid, data.get("isFav").getAsBoolean());
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                super.onRequestFailed(response);
                handler.onFailure(response);
            }
        }, TASK_TOGGLE, params).execute();
    }

    /**
     * Replaces the tags of one favourite. type is the favourites sheet (sell, rent, nc, community);
     * extraParams (may be null) are sent along.
     */
    public void updateTags(String hid, List<String> tags, String type, Map<String, Object> extraParams,
            final FavMgrCallback callback) {
        Map<String, Object> params = new HashMap<>();
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        params.put("hid", hid);
        params.put("type", type);
        params.put("tags", tags != null ? tags : new ArrayList<String>());
        new ApiRequest(new ApiRequest.ApiCallback(context) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                JsonObject data = parseObject(response);
                String error = data != null && isTrue(data, "result") ? null : failureMessage(response, "標籤儲存失敗");
                if (callback != null) {
                    callback.onComplete(error);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                super.onRequestFailed(response);
                if (callback != null) {
                    callback.onComplete(failureMessage(response, "標籤儲存失敗"));
                }
            }
        }, TASK_UPDATE_TAGS, params).execute();
    }

    public static JsonObject parseObject(ApiResponse response) {
        if (response.empty()) {
            return null;
        }
        try {
            JsonElement el = JsonParser.parseString(response.getJsonData());
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            logger.warn("bad answer of " + response.getTask() + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean isTrue(JsonObject data, String key) {
        JsonElement el = data.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }

    public static String failureMessage(ApiResponse response, String fallback) {
        String message = response != null ? response.getMessage() : null;
        return StringUtils.isNotBlank(message) ? message : fallback;
    }

    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
