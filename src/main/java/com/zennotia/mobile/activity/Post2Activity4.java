/*
 * Shows a listing's contact form, reads the listing map from the "dat" intent extra, and saves the
 * edited contact details to the server. On submit, a non-empty line_url is first checked by a
 * server request, and only once lineUrlValid is true does applyContactInfo merge the form values
 * into the shared data map and trigger a save. The save converts data on a worker thread, returns
 * to the UI thread to post it to the sell or rent edit API chosen by objind, and
 * handleEditResponse then either returns a result or continues through applyFilter. An
 * image-picker flow decodes a barcode URL from a chosen image and writes it into the form.
 */
package com.zennotia.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.ui.AreaRepository;
import com.zennotia.mobile.ui.ContactFormView;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.HouseEditModel;

import app.browser.ViewUtils;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import org.apache.commons.lang3.StringUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Post2Activity4 extends AppBaseActivity
{
    /**
     * Sorted copy of the "dat" extra. The toolbar title, the form view and every save read or
     * write this same instance, and applyContactInfo nests contact fields under its "contact" key.
     */
    public Map<String,Object> data;
    public ToolbarController titleBar;
    public ContactFormView editView;

    /**
     * Gate for applyContactInfo. It is set true when line_url is empty or the server accepts it,
     * and reset to false while a validation request is pending or after it fails.
     */
    public boolean lineUrlValid = false;

    public static final     Logger LOG5 = LoggerFactory.getLogger(Post2Activity4.class);

    /**
     * Must run before initContentView and the form setup in onCreate, since both read data. The
     * "dat" extra has to be present for the TreeMap copy to succeed.
     */
    public void readIntentExtras() {

        // inject code table
        AreaRepository.initialize(this);

        // data:
        Intent intent = getIntent();
        data = new TreeMap<>((Map<String,Object>) intent.getSerializableExtra("dat"));
    }

    public final int MODE_ONE = 1;
    public final int MODE_TWO = 2;
    public final int MODE_THREE = 3;

    public void initContentView(ViewGroup container)
    {
        // Inflate into the container first; ToolbarController is built on the same container
        // right after.
        getLayoutInflater().inflate(2131558428, container);

        HouseEditModel listing = new HouseEditModel(getContext(), data);

        titleBar = new ToolbarController(container)
            .setTitle(listing.getPageTitle())
            .setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

    }

    public final void openImagePicker()
    {
        // Request code 1 is the one onActivityResult routes to parseLineQrImage with the first
        // returned Uri.
        Intent intent = ExplorerActivity.newIntent(Post2Activity4.this, 1, null);
        startActivityForResult(intent, 1);
    }

    /**
     * An empty or missing line_url skips the network and saves at once. Otherwise the flag is
     * cleared first, so applyContactInfo stays closed until the server answers, and the save
     * continues from the request callback. The lock covers only starting the request, not its
     * callbacks.
     */
    public final synchronized void  validateLineUrl(final Map<String,Object> map, final boolean isEdit)
    {
        LOG5.debug(map.toString());

        String pattern = (String) map.get("line_url");

        if( StringUtils.isEmpty(pattern) ) {
            lineUrlValid = true;
            applyContactInfo(map, isEdit);
            return;
        }

        Map<String,Object> requestData = new HashMap<>();
        requestData.put("lineUrl", pattern);
        lineUrlValid=false;


        new ApiRequest(new ApiRequest.ApiRequestCallback()
        {
            @Override
            public Context getContext() {
                return Post2Activity4.this;
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse) {
                // A failed request keeps the gate closed and shows showExitDialog instead of
                // saving.
                lineUrlValid = false;
                showExitDialog();
            }

            @Override
            public void onRequestSuccess(ApiResponse apiResponse) {
                String json = apiResponse.getJsonData() ;
                Gson gson = new Gson();
                Map<String, Object> xaccmap = gson.fromJson(json, new TypeToken<Map<String,Object>>() {}.getType());
                // The response's "result" value decides the gate. When it is false, the server's
                // "message" is shown in a dialog and nothing is saved.
                lineUrlValid = (Boolean) xaccmap.get("result");

                if( ! lineUrlValid ) {
                    String message = (String) xaccmap.get("message");
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton("確認", null)
                        .create();
                    dialog.show();
                    return;
                }else{
                    lineUrlValid = true;
                    applyContactInfo(map, isEdit);
                }
            }
        }, "member.lineUrl.validation", requestData)
            .start();

    }

    /**
     * Does nothing unless lineUrlValid is true, so callers that bypass validateLineUrl still
     * depend on an earlier check. The map passed in is modified, because service_fee and
     * item_hide_phone are moved out of it to the top level of data. Example: {service_fee:100,
     * tel1:"02", name:"A"} puts service_fee=100 in data and puts tel1 and name into data's
     * "contact" map.
     */
    public final void applyContactInfo(Map<String,Object> contact, boolean isEdit) {

        if( ! lineUrlValid )return;

        LOG5.debug(contact.toString());


        if(contact.containsKey("service_fee")){
            data.put("service_fee", contact.get("service_fee"));
            contact.remove("service_fee");
        }

        if(contact.containsKey("item_hide_phone")){
            data.put("item_hide_phone", contact.get("item_hide_phone"));
            contact.remove("item_hide_phone");
        }

        // A listing without a contact map gets a new sorted one stored in data, so the merge below
        // always has a target.
        Map contactMap = (Map<String,Object>)data.get("contact");
        if(contactMap == null){
            contactMap = new TreeMap<>();
            data.put("contact", contactMap);
        }
        // The four phone keys are cleared before merging, so a phone number or hide flag the form
        // no longer sends is dropped rather than kept from the old contact. Other old keys stay
        // unless they are overwritten.
        contactMap.remove("tel1_hide");
        contactMap.remove("tel2_hide");
        contactMap.remove("tel1");
        contactMap.remove("tel2");
        contactMap.putAll(contact);
        LOG5.debug("contact: "+ contact);
        saveOnMainThread(isEdit);
    }

    /**
     * Progress is shown here. The upload-failure, image-error and response paths each dismiss it.
     */
    public void submitInBackground(Map<String,Object> requestData, boolean isEdit)
    {
        showProgress();
        new Thread(new PrepareSaveTask(this, requestData, isEdit)).start();
    }

    /**
     * Worker-thread step of a save. HouseEditModel.toSubmitMap runs off the UI thread, and its
     * result is handed back with runOnUiThread. Holds the original map, the activity and the edit
     * flag for the nested runnables.
     */
    private static class PrepareSaveTask
        implements Runnable
    {
        final Map data;
        final Post2Activity4 activity;
        final boolean isEdit;

        PrepareSaveTask(Post2Activity4 activity, Map requestData, boolean isEdit)
        {
            this.activity = activity;
            this.data = requestData;
            this.isEdit = isEdit;
        }


        public void run()
        {
            // If the activity is already finishing, nothing is built or posted.
            if(! activity.isFinishing() ) {
                // prepare json data
                HouseEditModel listing;
                Map<String,Object> requestData;

                try {
                    listing = new HouseEditModel(activity, data);
                    requestData = listing.toSubmitMap();

                    Activity ac = activity;
                    ac.runOnUiThread(new UploadRunnable(this, listing, requestData));
                } catch (RuntimeException e) {
                    // Only a RuntimeException caused by FileNotFoundException becomes the
                    // image-access toast. Any other RuntimeException is rethrown on this worker
                    // thread.
                    if ( e .getCause() instanceof FileNotFoundException ) {
                        Activity ac = activity;
                        ac.runOnUiThread(new ImageErrorRunnable(this));
                        return;
                    }
                    throw e;
                }
            }
        }

        /**
         * Runs on the UI thread with the prepared submit map and sends it. The model is kept so
         * hasHid can be read when the reply arrives.
         */
        private static class UploadRunnable
            implements
            Runnable
        {
            final Map requestData;
            final HouseEditModel listing;
            final PrepareSaveTask task;

            UploadRunnable(PrepareSaveTask task, HouseEditModel listing, Map requestData)
            {
                this.task = task;
                this.listing = listing;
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
                    LOG5.warn(String.format("statusCode: %s", res.getStatusCode()));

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
                    // The edit flag and the model's hasHid travel with the request so that
                    // handleEditResponse can choose between returning to the caller and continuing
                    // through applyFilter.
                    runnable.task.activity.handleEditResponse(
                        res,
                        runnable.task.isEdit,
                        runnable.listing.hasHid());
                }
            }
        }

        /**
         * Posted to the UI thread when building the submit map failed with FileNotFoundException.
         * It ends the progress that submitInBackground started.
         */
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
     * Does nothing while isRepeatTap. Posting to the main looper makes the submit start from the
     * main thread even when called from a request callback. Note that the whole data map is
     * passed, not the contact map.
     */
    public void saveOnMainThread(final boolean isEdit)
    {
        if(isRepeatTap())
        {
            return;
        }

        new Handler(
            getMainLooper()).post(
            new Runnable()
            {
                public void run()
                {
                    submitInBackground(data, isEdit);
                }
            });
    }

    /**
     * Guarded by isRepeatTap in the same way as saveOnMainThread. Passes objind from data, the new
     * ehid, the literal 4 and hasHid to applyFilter.
     */
    public void finishWithEhid(String ehid, boolean hasHid)
    {
            if(isRepeatTap())
            {
                return;
            }

            applyFilter((String) data.get("objind"), ehid, 4, hasHid);
    }

    /**
     * status "0" means failure: the server message is shown, or the default string if it is empty.
     * Otherwise a non-empty ehid is required. dismissProgress in finally runs on every path, including the
     * early return and parse errors, which are only logged.
     */
    public void handleEditResponse(ApiResponse res, boolean isEdit, boolean hasHid)
    {
        try
        {
            LOG5.debug(res.getJsonData());
            JsonObject resultJson =
                new JsonParser().parse(res.getJsonData()).getAsJsonObject();

            if (!resultJson.has("status"))
            {
                LOG5.warn("there is no status");
                return;
            }

            String status = resultJson.get("status").getAsString();

            if (status.equals("0"))
            {
                String message = resultJson.get("message").getAsString();
                LOG5.warn(message);
                showToast(StringUtils.isEmpty(message)?
                               getString(2131952194): message);
            }
            else
            {
                if (resultJson.has("ehid"))
                {
                    String ehid = resultJson.get("ehid").getAsString();
                    if (ehid.length() == 0)
                    {
                        String message = resultJson.get("message").getAsString();
                        showToast(message);
                    }
                    else
                    {

                        // An edit returns RESULT_OK with edited=true and finishes. A new listing
                        // sets RESULT_OK, calls finishActivity(false) and then finishWithEhid,
                        // which may itself return early on a repeat tap.
                        if (isEdit)
                        {
                            Intent intent = new Intent();
                            intent.putExtra("edited", true);

                            // The ehid is added only when the model had no hid, so the caller
                            // receives the id assigned to a listing that lacked one.
                            if (!hasHid)
                                ActivityAdapter.IntentExtras.putEhid(intent, ehid);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else
                        {
                            // preserve the results
                            setResult(RESULT_OK);
                            finishActivity(false);
                            finishWithEhid(ehid, hasHid);
                        }
                    }
                }
                else
                {
                    LOG5.warn("there is no ehid");
                }
            }
        }
        catch (Exception e)
        {
            LOG5.error("", e);
        }
        finally
        {
            dismissProgress();
        }
    }

    /**
     * Logs a sorted copy so the map itself is left untouched. The "img" and "lay" lists are shown
     * as their sizes; for example, three images log as img=(size: 3).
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

        LOG5.debug(d.toString());
    }

    /**
     * Loads the image at uri and passes it to the ML Kit scanner restricted to the configured
     * format. The result arrives asynchronously through the listeners, after this method has
     * returned.
     */
    public final void parseLineQrImage(Uri uri) {
        BarcodeScannerOptions decodeHints = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(256)
            .build();

        try {

            InputImage image = InputImage.fromFilePath(getContext(), uri);

            BarcodeScanning.getClient(decodeHints)
                .process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes){
                        Barcode  barcode = null;
                        // Only the first detected barcode is used, and its URL is read only when
                        // its value type is 8. A null or empty list, another type or an empty URL
                        // all end in the toast and leave the form unchanged.
                        if( !  (barcodes == null || barcodes.isEmpty())) {
                            barcode = barcodes.get(0);
                        }
                        String link = null;
                        if( barcode != null && barcode.getValueType() == 8  ) {
                            link = barcode.getUrl().getUrl();
                        }
                        if (StringUtils.isEmpty(link) ){
                            showToast("圖片無法解析，請確認或更換");
                            return;
                        }
                        editView.setLineCodelink(link);

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A scanner failure is only logged, and the user sees no message.
                        LOG5.error(e.getMessage(), e);
                    }
                });
        } catch (IOException e) {
            LOG5.error (e.getMessage(), e);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, and request code 2 is excluded before the switch.
        if ( requestCode != 2  && resultCode ==RESULT_OK) {
            switch (requestCode) {

                // Passes the returned intent on as this activity's result and closes, so the
                // caller receives what the started screen returned.
                case 4: {
                    {
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    }
                }

                case 1: {
                    List<Uri> images = ExplorerActivity.getResultUris(data);
                    if (images != null && !images.isEmpty()){
                        parseLineQrImage(images.get(0));
                    }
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

        LinearLayout mainLayout;
        mainLayout = new LinearLayout(this);
        mainLayout.setFocusable(true);
        mainLayout.setFocusableInTouchMode(true);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setLayoutParams(
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // The toolbar content goes into the vertical layout first, so the form added below sits
        // under it.
        initContentView(mainLayout);

        setContentView(mainLayout);

        editView = new ContactFormView(this);
        mainLayout.addView(editView);
        // The form is given the same data map that this activity saves, and its events go to
        // ViewListener.
        editView.setDat(data);
        editView.setHan(new ViewListener(this));

    }

    /**
     * The posting help page, at section page.
     */
    public void setSearchPage(int page) {
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        activityAdapter.openWebView(getUrl("post_help", query), null, true);
    }

    /**
     * Adapts form callbacks to activity calls. A submit with a null isEdit is treated as a cancel.
     */
    private static class ViewListener
        implements ContactFormView.ContactFormListener
    {
        private final Post2Activity4 activity;

        ViewListener(Post2Activity4 activity) {
            this.activity = activity;
        }

        @Override
        public void  onHelpClicked(View view) {
            activity.setSearchPage(2);
        }

        @Override
        public void onSubmit(View view, Map<String,Object> result, Boolean isEdit){
            if (isEdit == null) {//isEdit 為 null 表示取消編輯
                // A cancel asks for confirmation first. Confirming returns RESULT_OK with
                // edited=false, so the caller can tell a cancel from a save.
                AlertDialog.Builder dialog = ViewUtils.createMessageDialog(activity, "確定要取消編輯嗎？").setNegativeButton("取消", null)
                    .setPositiveButton("確定", (di, i) -> {
                        Intent intent = new Intent();
                        intent.putExtra( "edited", false );
                        activity.setResult(  RESULT_OK, intent);
                        activity.finish();
                    });
                dialog.create().show();
                return;
            }
                // A real submit passes through the line_url check before any save.
                activity.validateAndSave(result, isEdit);
        }

        @Override
        public void  onConvertClicked(View view) {
            // callCancelEdit opens the image picker, whose result feeds parseLineQrImage.
            callCancelEdit(activity);
        }

        @Override
        public void  onDescriptionClicked(View view) {
            LOG5.debug("onProtPhoneDesc callback");
            activity.explainProtectedPhone();
        }

    }

    public static void callValidatedSave(Post2Activity4 activity, Map result, boolean isEdit) {
        activity.validateAndSave(result, isEdit);
    }

    public static void callCancelEdit(Post2Activity4 activity) {
        activity.openImagePicker();
    }

    /**
     * Skips validateLineUrl, but still returns early unless lineUrlValid is already true.
     */
    public static void callContactSave(Post2Activity4 activity, Map result, boolean isEdit){
        activity.applyContactInfo(result, isEdit);
    }
    public static boolean isLineUrlValid(Post2Activity4 activity){
        return activity.lineUrlValid;
    }
    public static boolean setLineUrlValid(Post2Activity4 activity, boolean status){
        activity.lineUrlValid = status;
        return status;
    }
    /**
     * Shares the activity's monitor with validateLineUrl. The lock is released once the request
     * has started, so it does not serialize whole saves.
     */
    public final synchronized void validateAndSave(Map<String,Object> result, boolean isEdit) {
        validateLineUrl(result, isEdit);
    }

}
