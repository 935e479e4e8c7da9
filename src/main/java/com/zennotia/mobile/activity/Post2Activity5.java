/*
 * A deprecated screen that shows the listing from the "dat" extra in a HouseDetailView and saves
 * it through the same sell and rent edit APIs as the contact form. onSave calls
 * submitInBackground, whose PrepareSaveTask builds the submit map on a worker thread and posts
 * UploadRunnable back to the UI thread. The server reply goes to handleEditResponse. Whether the
 * save was an edit is read from the "hid" in data, and a new listing continues through
 * submitWithObjind to applyFilter.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.ui.AreaRepository;
import com.zennotia.mobile.ui.HouseDetailView;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ViewFactory;

import org.apache.commons.lang3.StringUtils;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class Post2Activity5
    extends AppBaseActivity
{
    /**
     * Sorted copy of the "dat" extra. The detail view and every save share this instance.
     */
    public Map<String,Object> data;
    public ToolbarController titleBar;
    public HouseDetailView formView;
    
    public static final     Logger LOG6 = LoggerFactory.getLogger(Post2Activity5.class);
    
    /**
     * Must run before initContentView and the view setup in onCreate. The "dat" extra has to be
     * present for the TreeMap copy to succeed.
     */
    public void readIntentExtras() {
        
        // inject code table
        AreaRepository.initialize(this);
        
        // data:
        Intent intent = getIntent();
        data = new TreeMap<>((Map<String,Object>) intent.getSerializableExtra("dat"));
    }

    public void initContentView(ViewGroup container)
    {
        getLayoutInflater().inflate(2131558428, container);

        // Unlike the contact form, the title here is a fixed string resource, not one taken from
        // the model.
        titleBar = new ToolbarController(container)
            .setTitle(getString(2131952454))
            .setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

    }    
    
    /**
     * Progress is shown before the worker starts. The upload-failure, image-error and response
     * paths each dismiss it.
     */
    public void submitInBackground(Map<String,Object> requestData)
    {
        showProgress();
        new Thread(new PrepareSaveTask(this, requestData)).start();
    }
    
    /**
     * Converts the data map off the UI thread through HouseEditModel.toSubmitMap. Its nested
     * runnables read the activity and the original map from it. Nothing is posted if the activity
     * is already finishing.
     */
    private static class PrepareSaveTask
        implements Runnable
    {
        final Map data;           
        final Post2Activity5 activity;
        
        PrepareSaveTask(Post2Activity5 activity, Map requestData)
        {
            this.activity = activity;
            this.data = requestData;
        }

        
        public void run()
        {            
            if(! activity.isFinishing() ) {
                // prepare json data            
                Map<String,Object> requestData;

                try
                {
                    HouseEditModel listing = new HouseEditModel(activity, data);
                    requestData = listing.toSubmitMap();

                    Activity ac = activity;
                    ac.runOnUiThread(new UploadRunnable(this, requestData));
                }
                catch (RuntimeException e)
                {
                    // Only a FileNotFoundException cause becomes the image toast. Other
                    // RuntimeExceptions are rethrown on the worker thread.
                    if (e .getCause() instanceof FileNotFoundException )
                    {
                        Activity ac = activity;

                        ac.runOnUiThread(
                            new ImageErrorRunnable(this));
                        return;
                    }

                    throw e;
                }
            }
        }            

        /**
         * Sends the prepared map from the UI thread. objind "S" picks the sell API and anything
         * else picks the rent API, so objind must be present.
         */
        private static class UploadRunnable
            implements
            Runnable
        {
            final Map requestData;
            final PrepareSaveTask task;

            UploadRunnable(PrepareSaveTask task, Map requestData)
            {
                this.task = task;
                this.requestData = requestData;
            }


            public void run()
            {
                String apiMethod;
                // send data
                if (task.data.get("objind").equals("S"))
                {
                    apiMethod = "item.publish.edit.sellitem";
                }
                else
                {
                    apiMethod = "item.publish.edit.rentitem";
                }

                // DEBUG:
                task.activity.logRequestData(task.data);

                new ApiRequest(
                    new UploadCallback(this, task.activity),
                    apiMethod,
                    requestData).createTask().execute();
            }

            private static class UploadCallback
                extends
                ApiRequest.ApiCallback
            {
                private final UploadRunnable runnable;

                UploadCallback(UploadRunnable runnable, Context context)
                {
                    super(context);
                    this.runnable = runnable;
                }

                @Override
                public void onRequestFailed(ApiResponse res)
                {                        
                    LOG6.warn(
                        String.format("statusCode: %s", res.getStatusCode()));

                    try
                    {
                        // dismissProgress in finally runs even if the toast throws.
                        Toast.makeText(runnable.task.activity, 2131952194, Toast.LENGTH_LONG).show();
                    }
                    finally
                    {
                        runnable.task.activity.dismissProgress();
                    }
                }

                @Override
                public void onRequestSuccess(ApiResponse res)
                {
                    // No edit flag is passed, because handleEditResponse works it out from data.
                    runnable.task.activity.handleEditResponse(res);
                }
            }
        }

        private static class ImageErrorRunnable
            implements Runnable
        {
            private final PrepareSaveTask task;

            ImageErrorRunnable(PrepareSaveTask task)
            {
                this.task = task;
            }

            public void run()
            {                    
                task.activity.showToast("無法存取圖片");
                task.activity.dismissProgress();
            }
        }
    }

    /**
     * Reads the "hid" key of data. handleEditResponse uses the result to tell an edit from a new
     * listing.
     */
    public   boolean hasEhid()
    {
        String ehid = (String) data.get("hid");
        return ehid != null && !ehid.isEmpty();
    }

    /**
     * Does nothing while isRepeatTap. A fresh HouseEditModel is built only to read hasHid.
     */
    public void submitWithObjind(String ehid)
    {
        if(isRepeatTap())
        {
            return;
        }

        HouseEditModel listing;
        listing = new HouseEditModel(this, data);

        applyFilter((String) data.get("objind"), ehid, 4, listing.hasHid());
    }



    /**
     * status "0" means failure: the message is shown, or the default string if it is empty. Edit
     * versus new is decided by the "hid" in data, not by a flag. dismissProgress in finally runs on every
     * path; parse errors are only logged.
     */
    public void handleEditResponse(ApiResponse res)
    {
        try
        {
            LOG6.debug(res.getJsonData());
            JsonObject resultJson =
                new JsonParser()                    
                    .parse(res.getJsonData())
                    .getAsJsonObject();

            if (!resultJson.has("status"))
            {
                LOG6.warn("there is no status");
                return;
            }

            String status = resultJson.get("status").getAsString();

            if (status .equals("0"))
            {                    
                String message = resultJson.get("message").getAsString();
                LOG6.warn(message);
                showToast(StringUtils.isEmpty(message)?
                               getString(2131952194): message);
            }
            else
            {
                if (resultJson.has("ehid"))
                {
                    String ehid =
                        resultJson.get("ehid").getAsString();                            

                    // An empty ehid with a non-zero status is still treated as a failure and shown
                    // with the server's message.
                    if (ehid.length() == 0)
                    {
                        String message = resultJson
                            .get("message")
                            .getAsString();

                        showToast(message);  
                    }
                    else
                    {

                        // An edit returns edited=true and finishes. A new listing sets RESULT_OK,
                        // calls finishActivity(false) and continues through submitWithObjind with
                        // the new ehid.
                        if (hasEhid())
                        {
                            Intent intent = new Intent();
                            intent.putExtra("edited", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else
                        {
                            // preserve the results
                            setResult(RESULT_OK);
                            finishActivity(false);
                            submitWithObjind(ehid);
                        }                                
                    }
                }
                else
                {
                    LOG6.warn("there is no ehid");
                }
            }
        }
        catch (Exception e)
        {
            LOG6.error("", e);
        }                
        finally
        {
            dismissProgress();
        }
    }
    

    /**
     * Logs a sorted copy with the "img" and "lay" lists replaced by their sizes; for example, two
     * layouts log as lay=(size: 2). The map passed in is not changed.
     */
    public void logRequestData(Map<String,Object> output)
    {
        // create sorted copy
        Map<String,Object> d =
            new TreeMap<String,Object>() {};
        d.putAll(output);

        String key;
        
        key = "img";
        List l = (List)d.get(key); 
        if (l != null)
            d.put(key, String.format("(size: %s)", l .size()));

        key = "lay";
        l = (List)d.get(key); 
        if (l != null)
            d.put(key, String.format("(size: %s)", l .size()));

        LOG6.debug(d.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 4 with RESULT_OK is handled. This activity then finishes with
        // RESULT_OK but, unlike the contact form, does not forward the returned intent.
        if(resultCode ==RESULT_OK)
        {
            switch (requestCode)
            {

                case 4:
                {
                    setResult(RESULT_OK);
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        readIntentExtras();
       
        // The outer RelativeLayout holds the vertical content and, later, the save button as its
        // sibling.
        RelativeLayout layout;
        RelativeLayout.LayoutParams params;

        layout = new RelativeLayout(this);

        params = ViewFactory.createRelativeMatchParams();
        layout.setLayoutParams(params);


        LinearLayout mainLayout;
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);

        // The same params object is set on both the outer and the inner layout.
        mainLayout.setLayoutParams(params);

        initContentView(mainLayout);

        layout.addView(mainLayout);

        // setContentView runs before the form exists, so the form and save button are added to a
        // hierarchy that is already attached.
        setContentView(layout);    
        
        HouseDetailView.ActionListener listener;
        listener = new HouseDetailView.ActionListener()
        {
            @Override
            public void onSave(View view)
            {
                LOG6.debug("onSubmit callback");
                // Saves the whole data map, which is the same map given to the detail view below.
                submitInBackground(data);
            }
            
            @Override
            public void onCall(
                View view, 
                boolean toClaim,
                String number,
                String principal)
            {
                // The call action is only logged.
                LOG6.debug("onTel callback");
            }
        };
        
        formView = new HouseDetailView(this);
        mainLayout.addView(formView);
        formView.setDat(data);
        formView.setHan(listener);        
        
        // The save button is taken from the form and added to the outer layout, which places it
        // outside the vertical form content. addSaveSpacer is called on the form afterwards.
        View saveButton = formView.getSavBtn();
        layout.addView(saveButton);
        formView.addSaveSpacer();  
    }
}
