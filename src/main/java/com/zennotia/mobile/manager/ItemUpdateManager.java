/*
 * Sends item-changing requests to the server (take off, delete, sale mode, amounts, put on sale,
 * refresh) and reports each outcome through a callback. Every method builds an ordered parameter
 * map, usually with the uid of the member that MemberManager returns, and runs an ApiRequest
 * against one endpoint. On a success response the JSON field st decides the outcome: 1 calls the
 * callback with a null message, any other value reports the no_item_data string, and a missing st
 * reports "st not found". Transport failures and parse errors go through the same fail path with
 * their own message. A null callback is allowed, and then the outcome is not reported.
 */
package com.zennotia.mobile.manager;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Member;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zennotia.acmn.net.ApiEndpoints;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemUpdateManager extends DbManagerBase {

    /**
     * The message is null on success and holds the failure text otherwise; the other
     * single-message callbacks below follow the same contract.
     */
    public interface UpdateCallback {
        void onResult(String message);
    }

    public interface TakeOffCallback {
        void onResult(String message);
    }

    public interface SaleCallback {
        void onResult(String message);
    }

    public interface DeleteCallback {
        void onResult(String message);
    }

    /**
     * Also receives the onDone runnable given to updateSaleMode, passed back unchanged on success
     * and on failure, so the caller decides when to run it.
     */
    public interface ModeCallback {
        void onResult(String message, Runnable onDone);
    }

    public interface AmountCallback {
        void onResult(String message);
    }

    /**
     * getClass() names the logger after the runtime class, so a subclass logs under its own name.
     */
    public Logger logger = LoggerFactory.getLogger(getClass());

    public ItemUpdateManager(Context context) {
        super(context);
    }

    /**
     * Sends hid, the current member's uid and an empty reason. If getCurrentMember returns null,
     * getId throws on the caller's thread before any request is sent.
     */
    public void takeOffItem(final Long hid, final TakeOffCallback callback) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("hid", hid);
        params.put("uid", getCurrentMember().getId());
        params.put("reason", "");

        // The anonymous callback's fail method is the single exit for every error path, so the
        // null check on callback is done in one place.
        new ApiRequest(new ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        // getAsInt throws if st is not numeric; that exception falls to the catch
                        // and is reported as a failure rather than escaping.
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            logger.debug( String.format("item has taken off by hid: %d", hid) );

                            if (callback != null) {
                                callback.onResult(null);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        }, ApiEndpoints.TAKE_OFF_ITEM, params).execute();
    }

    /**
     * Same request and response flow as takeOffItem but without a reason parameter, and a parse
     * error is also logged at error level before being reported.
     */
    public void deleteItem(final Long hid, final DeleteCallback callback) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("hid", hid);
        params.put("uid", getCurrentMember().getId());

        new ApiRequest(new ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            logger.debug( String.format("item has deleted by hid: %d", hid) );

                            if (callback != null) {
                                callback.onResult(null);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    // A parse error here is logged and reported to the callback.
                    logger.error(e.getMessage());
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        }, ApiEndpoints.DELETE_ITEM, params).execute();
    }

    /**
     * Builds a new MemberManager on every call, so each request reads the member as it is stored
     * at that moment.
     */
    public Member getCurrentMember() {
        return new MemberManager(getContext()).getMember();
    }

    /**
     * The mind argument is sent under the key note, while the key mind always carries the string
     * "1".
     */
    public void updateSaleMode(final Long hid, final Integer mode, final String mind,
            final ModeCallback callback, final Runnable onDone) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("hid", hid);
        params.put("uid", getCurrentMember().getId());
        params.put("mode", mode);
        params.put("note", mind);
        params.put("mind", "1");

        new ApiRequest(new ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            // onDone reaches the callback unchanged, so both the success and the
                            // failure path hand it back.
                            if (callback != null) {
                                callback.onResult(null, onDone);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    logger.warn( e.getMessage() );
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg, onDone);
                }
            }
        }, ApiEndpoints.UPDATE_SALE_MODE, params).execute();
    }

    /**
     * Sends no uid, unlike the other requests. A null or empty list leaves its key out of the
     * parameters, so with both empty only hid is sent.
     */
    public void updateItemAmounts(Long hid,
            List<Map<String, Object>> itemAmounts,
            List<Map<String, Object>> items,
            final AmountCallback callback) {

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("hid", hid);
        if (itemAmounts != null && !itemAmounts.isEmpty()) {
            params.put("itemAmount", itemAmounts);
        }
        if (items != null && !items.isEmpty()) {
            params.put("item", items);
        }
        new ApiRequest(new ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            if (callback != null) {
                                callback.onResult(null);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    logger.warn( e.getMessage() );
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        }, ApiEndpoints.UPDATE_ITEM_AMOUNTS, params).execute();
    }

    /**
     * Same flow as takeOffItem, without a reason; success is logged with the hid before the
     * callback runs.
     */
    public void setItemOnSale(final Long hid, final SaleCallback callback) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("hid", hid);
        params.put("uid", getCurrentMember().getId());

        new ApiRequest(new ApiCallback(getContext()) {
            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            logger.debug( String.format("item has on sale by hid: %d", hid) );

                            if (callback != null) {
                                callback.onResult(null);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        }, ApiEndpoints.SET_ITEM_ON_SALE, params).execute();
    }

    /**
     * Wraps the single hid in a one-element list with no keyword, so the request goes to
     * UPDATE_ITEMS rather than to the all-items endpoint.
     */
    public void updateSingleItem(final String objInd, final Long hid, final UpdateCallback callback) {
        final List<Long> hids = new ArrayList<Long>();
        hids.add(hid);
        updateItemsByHid(objInd, hids, null, callback);
    }

    /**
     * Updates the given items; without any hid all items are updated.
     */
    public void updateItemsByHid(final String objInd, final List<Long> hids,
            String keyword, final UpdateCallback callback) {
        // Converts the ids to strings; with hids null the list stays empty. For example, hids [5,
        // 7] gives sortHids ["5", "7"].
        List<String> strHids = new ArrayList<String>();
        if (hids != null) {
            for (Long hid : hids) {
                strHids.add( String.valueOf(hid) );
            }
        }

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("sortHids", strHids);
        // The uid goes out as a string here, while the other methods put the raw id object.
        params.put("uid", getCurrentMember().getId().toString());
        params.put("src", "3");
        params.put("accType", "1");
        params.put("objind", objInd);

        // The keyword key is left out entirely when no keyword is given, rather than sent as null.
        if (keyword != null) {
            params.put("keyword", keyword);
        }

        // The endpoint is chosen from hids when the request is built: null or empty goes to
        // UPDATE_ALL_ITEMS with an empty sortHids, and any other list goes to UPDATE_ITEMS.
        new ApiRequest(new ApiCallback(getContext()) {

            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {
                try {
                    JsonObject jsonObj = new JsonParser().parse(
                            response.getJsonData()).getAsJsonObject();

                    if (jsonObj.has("st")) {
                        int st = jsonObj.get("st").getAsInt();
                        if (st == 1) {
                            // The log text follows the same choice as the endpoint, naming the
                            // hids or saying that all items were updated.
                            logger.debug(
                                    hids != null && !hids.isEmpty() ?
                                            String.format("item has updated by hid: %s", hids)
                                            : "all items has updated");

                            if (callback != null) {
                                callback.onResult(null);
                            }
                        } else {
                            fail(getContext().getString(R.string.no_item_data));
                        }
                    } else {
                        fail("st not found");
                        return;
                    }
                } catch (Exception e) {
                    logger.warn( e.getMessage() );
                    fail(e.getMessage());
                }
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        }, hids == null || hids.isEmpty() ? ApiEndpoints.UPDATE_ALL_ITEMS : ApiEndpoints.UPDATE_ITEMS, params).execute();
    }

}
