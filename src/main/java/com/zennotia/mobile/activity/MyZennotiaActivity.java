/*
 * Shows the signed-in member's profile: account, points, avatar, one text line per product entry
 * and, for sales members, a license status block. loadProfile sends the request, and
 * ProfileCallback fills the bound views. The avatar dialog either picks an image (request code 1)
 * or marks the avatar removed. Both choices set uploading, which tells submit to send the change;
 * without it submit just closes the screen. pickingImage keeps onResume from reloading the
 * profile, and overwriting the local preview, right after the picker returns.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.browser.ViewUtils;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.ToolbarController;

import com.google.gson.reflect.TypeToken;
import com.zennotia.acmn.net.ApiEndpoints;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.zennotia.mobile.R;

public class MyZennotiaActivity extends AppBaseActivity {


    @BindView(R.id.ident)
    TextView ident;

    @BindView(R.id.btn_ident_change)
    TextView btnIdentChange;

    @BindView(R.id.email)
    TextView email;

    @BindView(R.id.user_point)
    TextView userPoint;

    @BindView(R.id.avatar)
    ImageView avatar;

    @BindView(R.id.intro)
    EditText intro;

    @BindView(R.id.container_prods)
    LinearLayout containerProds;

    @BindView(R.id.btn)
    Button btn;

    @BindView(R.id.avatar_edit_view)
    TextView avatarEditView;

    /**
     * Character limit that the intro TextWatcher enforces.
     */
    public int introMaxLength = 300;
    /**
     * Indices must match the switch in setAvator: 0 opens the gallery, 1 removes the avatar, and 2
     * matches no case, so the dialog just closes.
     */
    public final String[] avatarOptions = { "手機相簿", "刪除目前使用照片","取消" };
    /**
     * Non-null means submit sends this image. The remove option resets it to null.
     */
    public Uri avatarUri;
    /**
     * Marks a pending avatar change rather than a running request. submit only sends when it is
     * true, and uploadCallback clears it.
     */
    public boolean uploading;
    public ArrayAdapter<String> avatarOptionsAdapter;
    /**
     * Stays true even if an image is picked later. submit sends a removal only when avatarUri is
     * also null.
     */
    public boolean avatarRemoved;

    @BindView(R.id.licenseBlock)
    View licenseBlock;

    @BindView(R.id.saleLicenseBlock)
    View saleLicenseBlock;

    @BindView(R.id.saleLicenseText)
    TextView saleLicenseText;

    @BindView(R.id.agentLicenseBlock)
    View agentLicenseBlock;

    @BindView(R.id.agentLicenseText)
    TextView agentLicenseText;

    @BindView(R.id.licenseSummaryText)
    TextView licenseSummaryText;

    @BindView(R.id.licenseRenewBtn)
    TextView licenseRenewBtn;


    public boolean pickingImage = false;

    /**
     * dismissProgress runs and uploading is cleared on every path: on failure, and through finally on
     * success, including the early return on a non-OK status.
     */
    public ApiCallback uploadCallback = new ApiCallback(this) {
        @Override
        public void onRequestFailed(ApiResponse resp) {
            dismissProgress();
            uploading = false;
            showToast("上傳失敗，請稍後再試");
        }

        @Override
        public void onRequestSuccess(ApiResponse resp) {
            try {
                // A non-OK status gives no toast, and the activity stays open.
                if (!resp.scOk()) return;
                // The state data is the ext map built in submit, whose "removeAvatar" Boolean
                // picks the success message.
                HashMap<String, Boolean> state = (HashMap<String, Boolean>) resp.getStateData();
                boolean removed = state.get("removeAvatar");

                Map<String, Object> data = new Gson().fromJson(resp.getJsonData(), new TypeToken<Map<String, Object>>() {
                }.getType());

                // Only a Boolean true "result" counts as success. A missing or false value shows
                // the error string and keeps the screen open.
                Boolean isOk = (Boolean) data.get("result");
                if (isOk != null && isOk) {
                    showToast(removed ? "刪除成功" : "上傳成功");
                    finish();
                } else {
                    showToast(getString(R.string.gist_err));
                }
            } finally {
                dismissProgress();
                uploading = false;
            }
        }
    };

    /**
     * The activity is passed both as the view owner and as the callback's Context.
     */
    public ApiCallback profileCallback = new ProfileCallback(this, this);

    /**
     * ProfileCallback calls this once per product line, so the style set here applies to every
     * line.
     */
    public TextView createInfoTextView() {
        TextView tv = new TextView(this);
        tv.setMinHeight(dpToPx(20.0F));
        tv.setTextSize(16.0F);
        tv.setTextColor(Color.parseColor("#333333"));
        return tv;
    }

    /**
     * A null member counts as not API-ident. API-ident members cannot edit the avatar, as onCreate
     * and setAvator both check.
     */
    public boolean isApiIdentMember() {
        Member user = getCurrentMember();
        return user != null && user.isApiIdent();
    }

    /**
     * Sends an empty argument map. ProfileCallback dismisses the progress dialog on both success
     * and failure.
     */
    public final void loadProfile() {
        HashMap<String, String> args = new HashMap<>();
        showProgress("下載資料中，請稍後");
        ApiRequest req = new ApiRequest(profileCallback, ApiEndpoints.API_PROD_PROFILE, args);
        req.execute();
    }

    @Override
    public void onShowChanged(boolean show) {
        if (show) setAvator();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, including a cancelled picker, change nothing here.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 1) {
            List<Uri> uris = ExplorerActivity.getResultUris(data);
            if (uris == null || uris.isEmpty()) {
                return;
            }

            // Only the first selected URI is used. It is previewed locally and uploaded only on
            // submit.
            avatarUri = uris.get(0);
            ImageLoader.getInstance().displayImage(avatarUri.toString(), avatar);
        }

        if (2 == requestCode){
            loadProfile();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_zennotia);
        ViewUtils.makeStatusBarTransparent(this);
        ButterKnife.bind(this);
        new ToolbarController(this)
                .setTitle("我的樂屋")
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        avatarOptionsAdapter = new ArrayAdapter<>(getSelf(), android.R.layout.select_dialog_item, avatarOptions);
        intro.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private CharSequence previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps a reference to the edited text, so afterTextChanged sees its length after
                // the change.
                previousText = s;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                selectionStart = intro.getSelectionStart();
                selectionEnd = intro.getSelectionEnd();
                // Drop the last typed character once the intro exceeds its maximum length
                if (previousText.length() > introMaxLength) {
                    // Removes the character just before the cursor. For example, 301 characters
                    // with the cursor at 301 becomes delete(300, 301), leaving 300. setText runs
                    // the watcher again, and at 300 characters no more is trimmed.
                    editable.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    intro.setText(editable);
                    intro.setSelection(tempSelection);
                }

            }
        });

        // API-ident members get neither the avatar edit label nor the submit button.
        if (isApiIdentMember()) {
            avatarEditView.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }
        // Stays hidden until ProfileCallback finds license data for a sales member.
        licenseBlock.setVisibility(View.GONE);

        licenseRenewBtn.setOnClickListener((v) ->{saveSearch(getCategoryName("member_license_verify"), true); });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the picker must not reload, or the server avatar would replace the local
        // preview. Clearing the flag afterwards lets the next resume reload again.
        if (!pickingImage) {
            loadProfile();
        }

        pickingImage = false;
    }

    @OnClick({R.id.avatar})
    public void setAvator() {
        if (isApiIdentMember()) {
            LOG.debug("is api ident, drop");
            return;
        }

        // If isPendingState() is false, no dialog is shown and dismissOverlay runs instead.
        if (!isPendingState()) {
            dismissOverlay();
            return;
        }

        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog))
                .setAdapter(avatarOptionsAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Set before launching so the onResume that follows the picker
                                // skips the reload. Request code 1 is the one onActivityResult
                                // handles.
                                pickingImage = true;
                                uploading = true;
                                Intent gallery = ExplorerActivity.newIntent(MyZennotiaActivity.this, 1, null);
                                startActivityForResult(gallery, 1);
                                break;
                            case 1:
                                // Only clears the preview locally. The removal reaches the server
                                // when submit runs.
                                avatar.setImageDrawable(null);
                                avatarRemoved = true;
                                avatarUri = null;
                                uploading = true;
                                break;
                        }
                    }
                }).show();
    }

    @OnClick({R.id.btn})
    public void submit() {
        // With no pending avatar change, submit only closes the screen.
        if(!uploading){
            finish();
            return;
        };
        showProgress("資料上傳中，請稍候");
        HashMap<String, Object> args = new HashMap<>();

        try {
            if (avatarUri != null) {
                // resolveUrl may throw; the catch below maps a FileNotFoundException cause to its
                // own toast.
                args.put("avatar", resolveUrl(avatarUri));
            }

            // Picking an image after removing wins. For example, remove then pick gives remove =
            // false and sends the new avatar.
            boolean remove = avatarRemoved && avatarUri == null;
            args.put("removeAvatar", remove ? "1" : "0");

            HashMap<String,Object> ext = new HashMap<>();
            // Passed as request state so uploadCallback can choose between the removal and upload
            // messages.
            ext.put("removeAvatar", remove);

            ApiRequest req = new ApiRequest(uploadCallback, ApiEndpoints.API_PROD_PROFILE_UPLOAD, args, ext);
            req.execute();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof FileNotFoundException) {
                showToast("無法存取圖片");
                return;
            }

            showToast(getString(R.string.io_err));
        }
    }
}
