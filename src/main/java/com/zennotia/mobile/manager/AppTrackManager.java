/*
 * Posts tracking receipts for item shares, item calls, rating clicks and notification clicks to
 * named API methods. It also turns push-notification intents into a click receipt plus an
 * analytics event, and keeps a local ErrLog table that it can upload and prune. Each receipt
 * builds a parameter map, sends it through ApiRequest and only logs the outcome. The exception is
 * sendItemCallReceipt, which hands the server's isRecom flag to a ReceiptCallback. Error logs are
 * written by saveErrLog and read by getErrLogs. uploadErrLogs sends them and deletes the uploaded
 * rows on a background thread after the server replies "true", guarded by the static uploading
 * flag.
 */
package com.zennotia.mobile.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.ErrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class AppTrackManager extends DbManagerBase
{

    public final static Logger log = LoggerFactory.getLogger(AppTrackManager.class);
    public Application application;
    /**
     * Shared by every instance, including the temporary one that uploadErrLogs creates. It is set
     * just before an upload request and cleared in both upload callbacks.
     */
    public volatile static boolean uploading = false;

    /**
     * Receives the isRecom value of an item.behavior.call response; it is called on a successful
     * response whether or not result is true.
     */
    public interface ReceiptCallback
    {
        void onResult(boolean isRecommended);
    }


    /**
     * Only this constructor sets application, which sendCommunityLaunchPush needs; managers built
     * from a plain Context skip that event.
     */
    public AppTrackManager(Application application)
    {
        this(application.getApplicationContext());
        this.application = application;
    }

    public AppTrackManager(Context context)
    {
        super(context);
    }

    /**
     * hid is always sent, while fromId and fromType are added only when non-empty, so null and
     * empty strings are both left out.
     */
    public void sendItemShareReceipt(final Long hid, String fromType, String fromId)
    {
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("hid", hid);
        if(!StringUtils.isEmpty(fromId))
        {
            para.put("fromId", fromId);
        }
        if(!StringUtils.isEmpty(fromType))
        {
            para.put("fromType", fromType);
        }
        new ApiRequest(new ApiCallback(this.getContext())
        {
            @Override
            public void onRequestFailed(ApiResponse response)
            {
                log.warn("connection error: " + response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                // Parsed without the empty check and try block that the rating and notification
                // receipts use, so any parse failure propagates out of onRequestSuccess; a false
                // result ends the callback without logging.
                boolean result = new JsonParser().parse(response.getJsonData()).getAsJsonObject().get("result").getAsBoolean();
                if (!result)
                {
                    return;
                }

                log.info(String.format("item share receipt sent, hid: %d", hid));
            }

        }, "item.behavior.share", para).send();
    }

    public void sendRatingClickReceipt(final int flag)
    {
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("flag", flag);

        new ApiRequest(new ApiCallback(this.getContext())
        {
            @Override
            public void onRequestFailed(ApiResponse response)
            {
                log.warn("connection error: " + response.getMessage());

            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                try
                {
                    // An empty response ends quietly, and any parse error below is caught and
                    // logged as a warning.
                    if(response.empty())
                    {
                        return;
                    }

                    boolean result = new JsonParser().parse(response.getJsonData()).getAsJsonObject().get("result").getAsBoolean();
                    if (!result)
                    {
                        return;
                    }

                    log.info(String.format("rating clicked receipt sent, flag: %d", flag));
                }
                catch(Exception e)
                {
                    log.warn(e.getMessage());
                }
            };

        }, "app.rating", para).send();

    }


    public void sendNotificationClickReceipt(final String id, final Integer messageType)
    {
        // Wraps building and sending the request, so a failure there is logged rather than thrown
        // into handleNotificationIntent.
        try
        {
            Map<String, Object> para = new LinkedHashMap<String, Object>();
            para.put("id", id);
            // message_type is sent only when the intent carried one, so a null type leaves the key
            // out of the request.
            if(messageType != null)
            {
                para.put("message_type", messageType);
            }

            new ApiRequest(new ApiCallback(this.getContext())
            {
                @Override
                public void onRequestFailed(ApiResponse response)
                {
                    log.warn("connection error: " + response.getMessage());

                }

                @Override
                public void onRequestSuccess(ApiResponse response)
                {
                    try
                    {
                        if(response.empty())
                        {
                            return;
                        }

                        boolean result = new JsonParser().parse(response.getJsonData()).getAsJsonObject().get("result").getAsBoolean();
                        if (!result)
                        {
                            return;
                        }

                        log.info(String.format("notification clicked receipt sent, id: %s", id));
                    }
                    catch(Exception e)
                    {
                        log.warn(e.getMessage());
                    }
                };

            }, "app.notification.click", para).send();
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
        }
    }


    ///// handle push message
    public void handleNotificationIntent(Intent intentObject)
    {
        // Requires an nmsg_id extra with non-empty text; without it neither the click receipt nor
        // the type-based event is sent.
        if(intentObject == null)
        {
            return;
        }

        if(!intentObject.hasExtra("nmsg_id"))
        {
            return;
        }

        String nmsgId = intentObject.getStringExtra("nmsg_id");

        Integer messageType = null;
        if(intentObject.hasExtra("nmsg_type"))
        {
            // getIntExtra falls back to 0 when the extra is not stored as an int. The type is read
            // only when present, so an absent type stays null and is not sent.
            messageType = intentObject.getIntExtra("nmsg_type", 0);
        }

        if(StringUtils.isEmpty(nmsgId))
        {
            return;
        }

        sendNotificationClickReceipt(nmsgId, messageType);
        handleNmsgType(intentObject);
    }


    public final void handleNmsgType(Intent intentObject)
    {
        if(intentObject == null || !intentObject.hasExtra("nmsg_type"))
        {
            return;
        }
        Bundle bundle = intentObject.getExtras();
        // Read through Bundle.get and cast, so an extra stored as anything other than an Integer
        // makes the cast throw.
        Integer nmsgType = (Integer)bundle.get("nmsg_type");
        if(nmsgType == null)
        {
            return;
        }
        // Each of 25, 26 and 27 sends the same analytics event with its own label; any other type
        // does nothing.
        switch (nmsgType)
        {
            case 25:
                sendCommunityLaunchPush("追蹤社區新上架物件");
                break;
            case 26:
                sendCommunityLaunchPush("追蹤社區新上架(多筆)物件");
                break;
            case 27:
                sendCommunityLaunchPush("追蹤社區新交易實價");
                break;
            default:
                break;
        }
    }


    public final void sendCommunityLaunchPush(String label)
    {
        // Without an Application the TrackEvent cannot be built, so the event is dropped silently.
        if(application == null)
        {
            return;
        }
        ActivityAdapter.TrackEvent ce = new ActivityAdapter.TrackEvent(application);
        ce.setEvent("zennotia_push", "app", "community_new_launch_recall", label);
        ActivityAdapter.sendTrackEvent(getContext(), ce);
    }





    /**
     * Deletes every ErrLog row through an unfiltered delete builder and returns the number
     * removed, or 0 when the DAO call throws.
     */
    public int clearErrLogs()
    {
        try
        {
            return getDbHelper().getDao(ErrLog.class).deleteBuilder().delete();
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            return 0;
        }
    }

    /**
     * Write failures are logged and swallowed, so callers cannot tell whether the row was stored.
     */
    public void saveErrLog(String code, String title, String msg)
    {
        ErrLog errLog = new ErrLog(code, title, msg);
        try
        {
            getDbHelper().getDao(ErrLog.class).create(errLog);
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }

    /**
     * Falls back to an empty list when the query throws, so callers can iterate the result
     * directly.
     */
    public List<ErrLog> getErrLogs()
    {
        List<ErrLog> errLogs = null;
        try
        {
            errLogs = getDbHelper().getDao(ErrLog.class).queryForAll();
        }
        catch (Exception e)
        {
            errLogs = new ArrayList<ErrLog>();
            log.error(e.getMessage());
        }
        return errLogs;
    }

    /**
     * Uploads every stored ErrLog as "records" and deletes the uploaded rows only after the server
     * replies "true".
     */
    public void uploadErrLogs()
    {
        if (uploading)
        {
            return;
        }

        // A separate manager on the same context does the reads and later the background delete;
        // it shares the static uploading flag.
        AppTrackManager tracker = new AppTrackManager(this.getContext());

        // Read before errLogs, so every row kept here with its id is also in the upload.
        final List<ErrLog> storedLogs = tracker.getErrLogs();
        final List<ErrLog> errLogs = tracker.getErrLogs();
        // With nothing stored, no request is sent and the flag is left untouched.
        if (errLogs.isEmpty())
        {
            return;
        }

        for(ErrLog errLog : errLogs)
        {
            // Ids are cleared on the list that is sent as records; the later delete is handed
            // storedLogs instead.
            errLog.setId(null);
        }

        // Checked again after the reads and only then set; it returns to false in onRequestFailed
        // and in the finally block of onRequestSuccess.
        if (uploading)
        {
            return;
        }
        else
        {
            uploading = true;
        }

        Map<String, Object> para = new LinkedHashMap<String, Object>();
        para.put("records", errLogs);

        ApiCallback callback = new ApiCallback(this.getContext())
        {
            @Override
            public void onRequestFailed(ApiResponse response)
            {
                uploading = false;
                log.warn("connection error: " + response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                try
                {
                    String result = response.getJsonData();

                    if(response.empty())
                    {
                        return;
                    }

                    // Only a body equal to "true", ignoring case, counts as success, because
                    // Boolean.valueOf returns false for any other text, including a JSON object.
                    boolean isSuccess = Boolean.valueOf(result);

                    if (!isSuccess)
                    {
                        return;
                    }

                    log.info("clears err logs");

                    (new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Deletes the uploaded ErrLog rows on a separate thread instead of
                            // inside the callback.
                            tracker.deleteErrLogs(storedLogs);
                        }
                    })).start();

                }
                catch (Exception e)
                {
                    log.warn(e.getMessage());
                    return;
                }
                finally
                {
                    // Runs on every exit from onRequestSuccess, including the early returns, so an
                    // empty or non-true reply also frees the flag. It does not wait for the delete
                    // thread, which may still be running.
                    uploading = false;
                }

            }
        };

        new ApiRequest(callback, "server.fault.save", para).send();
    }

    /**
     * ORMLite deletes the given rows by id. A failure is only logged, so those rows are still
     * returned by getErrLogs and go out again with the next upload.
     */
    private void deleteErrLogs(List<ErrLog> errLogs)
    {
        try
        {
            getDbHelper().getDao(ErrLog.class).delete(errLogs);
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
    }

    public void sendItemCallReceipt(final Long hid, String fromType, String fromId, final ReceiptCallback callback)
    {
        Map<String, Object> para = new HashMap<String, Object>();
        para.put("hid", hid);
        if(!StringUtils.isEmpty(fromId))
        {
            para.put("fromId", fromId);
        }
        if(!StringUtils.isEmpty(fromType))
        {
            para.put("fromType", fromType);
        }

        new ApiRequest(new ApiCallback(this.getContext())
        {

            // ReceiptCallback is not called when the request fails, so callers waiting on it get
            // no result in that case.
            @Override
            public void onRequestFailed(ApiResponse response)
            {
                log.warn("connection error: " + response.getMessage());
            }

            @Override
            public void onRequestSuccess(ApiResponse response)
            {
                boolean result = new JsonParser().parse(response.getJsonData()).getAsJsonObject().get("result").getAsBoolean();

                // The callback gets isRecom before result is checked, so it also fires when result
                // is false. The body is parsed a second time for that field, and a missing isRecom
                // throws before the log line.
                if(callback != null)
                {
                    boolean isRecommended = new JsonParser().parse(response.getJsonData()).getAsJsonObject().get("isRecom").getAsBoolean();
                    callback.onResult(isRecommended);
                }

                if (!result)
                {
                    return;
                }

                log.info(String.format("item call receipt sent, hid: %d", hid));
            }

        }, "item.behavior.call", para).send();
    }
}
