/*
 * Screen where a user pastes a listing URL to copy, or chooses to enter a listing by hand.
 * onCreate reads the object index, user id and host id from the intent and stamps editTime before
 * building views, so both post paths can use these values. A text watcher revalidates the URL on
 * each edit. It toggles the error message, the block background and the urlInvalid flag that
 * CrawlClickListener checks before calling the crawl API. When permissions are refused, a dialog
 * names what is missing and offers the app's system settings page.
 */
package com.zennotia.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputEditText;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.UrlUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

import app.browser.ViewUtils;

public class Post2QuickActivity extends BaseActivity {


    public final Logger LOG = LoggerFactory.getLogger(Post2QuickActivity.class);

    // 物件編號
    public String objInd;

    // 使用者ID
    public String userId;

    public String hostId;

    // true when a non-empty URL fails validation; shows the error block
    public boolean urlInvalid;

    /**
     * Set once per onCreate in yyyy-MM-dd HH:mm:ss form and sent to Post2Activity as the editTime
     * extra.
     */
    public String editTime;

    /**
     * Keys counted as copied content: CrawlResponseHandler checks them to decide whether to ask
     * about rights, and removes them all when the user imports only basic data.
     */
    public final String[] contentKeys = new String[]{
            "remark",
            "remarkWithHtml",
            "images"
    };

    @BindView(R.id.postBySelf)
    View mPostBySelf;

    @BindView(R.id.quickPostBlock)
    View mQuickPostBlock;

    @BindView(R.id.quickPostBtn)
    Button mQuickPostBtn;

    @BindView(R.id.quickPostErrMsg)
    View mQuickPostErrMsg;

    @BindView(R.id.quickPostUrl)
    TextInputEditText mQuickPostUrl;

    private void initViews() {
        setContentView(R.layout.activity_quickpost);
        ButterKnife.bind(this);

        new ToolbarController(this).setTitle(
                getString(R.string.title_quickpost)
        );

        mQuickPostErrMsg.setVisibility(View.GONE);

        mQuickPostBtn.setOnClickListener(new CrawlClickListener(this));

        mQuickPostUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String link = s.toString();
                // An empty field counts as valid, so clearing the text hides the error; only
                // non-empty text that UrlUtils.isValidUrl rejects sets urlInvalid.
                urlInvalid = !StringUtils.isEmpty(link) && !UrlUtils.isValidUrl(link);
                mQuickPostErrMsg.setVisibility(urlInvalid ? View.VISIBLE : View.GONE);

                ViewUtils.setBackgroundDrawable(
                        mQuickPostBlock,
                        getDrawable(urlInvalid ? R.drawable.holder : R.drawable.empty_holder)
                );
            }
        });

        mPostBySelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hand-entry path passes only objind, with no crawled data, editTime or uid,
                // under the same request code 4 as the crawl path.
                startActivityForResult(
                        new Intent(getContext(), Post2Activity.class)
                                .putExtra("objind", objInd),
                        4
                );
            }
        });

    }

    /**
     * 讀取 Intent 資料
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        this.objInd = intent.getStringExtra("objind");
        this.userId = intent.getStringExtra("uid");
        this.hostId = intent.getStringExtra("hid");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.editTime = sdf.format(new Date());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.readIntentExtras();
        this.initViews();
        this.dismissOverlay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Returns at once when hasPermissions accepts the grant results; the reminder dialog
        // appears only otherwise.
        if (this.hasPermissions(grantResults)) {
            return;
        }

        String[] perms = activityAdapter.getRequestedPermissions();

        // A single requested permission matching the camera constant selects the camera-only
        // message; any other set selects the message covering camera, files and media.
        final boolean hasPart = perms.length == 1 && (perms[0] == Manifest.permission.CAMERA);
        final String text = hasPart ? "您尚未開啟相機權限，建議開啟以便刊登順利" : "您尚未開啟相機、檔案和媒體權限，建議開啟以便刊登順利";
        final AlertDialog dlgApply = new AlertDialog.Builder(this).setTitle("提醒").setMessage(text)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings, addressed by a package
                        // URI built from getPackageName().
                        Intent mIntent = new Intent();
                        mIntent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri mUri = Uri.fromParts(
                                "package",
                                getPackageName(),
                                null);
                        mIntent.setData(mUri);
                        startActivity(mIntent);
                    }
                }).setCancelable(true).create();

        dlgApply.show();
    }

}
