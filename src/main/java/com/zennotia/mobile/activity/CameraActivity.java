/*
 * Collects photos taken by the device's camera app. takePicture checks the remaining count and the
 * camera permission, creates a timestamped file under the app's files directory, exposes it
 * through the FileProvider and starts ACTION_IMAGE_CAPTURE. pendingFile remembers that file until
 * onActivityResult, which either keeps it as a content Uri in shots or deletes it. Both shots and
 * pendingFile go into the instance state, so a recreated activity can still match the camera's
 * result to its file. finishWithShots returns the list with RESULT_OK, or just finishes when
 * nothing was kept, and the grid adapter reads shots directly.
 */
package com.zennotia.mobile.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ToolbarController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 拍照 for a listing's photos: each shot is taken by the device's camera app into the app's own
 * files and shown here; "完成" returns them (getResultUris), at most the given count. A single-shot
 * intent returns right after the first photo.
 */
public class CameraActivity extends AppBaseActivity {

    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_MULTIPLE = "multiple";
    public static final String EXTRA_RESULT_URIS = "uris";
    /**
     * Bundle keys that carry the shots list and the absolute path of pendingFile across activity
     * recreation.
     */
    public static final String STATE_SHOTS = "shots";
    public static final String STATE_PENDING = "pendingFile";

    /**
     * The FileProvider of the app's camera files (AndroidManifest, res/xml/camera_paths).
     */
    public static final String FILE_AUTHORITY = "com.zennotia.mobile.fileprovider";
    /**
     * Subdirectory of getFilesDir() that holds the photos; if the provider's paths do not cover
     * it, getUriForFile throws and takePicture ends in its generic catch with an error toast.
     */
    public static final String CAMERA_DIR = "camera";
    /**
     * REQUEST_CAPTURE is matched in onActivityResult, and REQUEST_CAMERA_PERMISSION in
     * onPermissionsResult.
     */
    public static final int REQUEST_CAPTURE = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 9202;

    public ToolbarController toolbar;
    public GridView gridView;
    public TextView countText;
    public ShotAdapter adapter;

    public int maxCount;
    public boolean multiple;
    /**
     * Content Uris of the kept photos in the order they were taken; ShotAdapter reads this list
     * directly, and finishWithShots returns it.
     */
    public final ArrayList<Uri> shots = new ArrayList<Uri>();
    /**
     * The file the camera app was last asked to write; it is set when a capture starts and reset
     * to null when the result arrives or the start fails.
     */
    public File pendingFile;

    /**
     * The device has a camera.
     */
    public static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * maxCount: photos that may still be added; multiple: more than one shot per visit.
     */
    public static Intent newIntent(Context context, int maxCount, boolean multiple) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_MULTIPLE, multiple);
        return intent;
    }

    /**
     * The photos taken, oldest first; empty when there are none.
     */
    public static List<Uri> getResultUris(Intent data) {
        // Handles both a null intent and a missing extra, so callers get an empty list instead of
        // null.
        ArrayList<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_URIS);
        return uris == null ? new ArrayList<Uri>() : uris;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // A missing extra defaults to 1, and a negative one is clamped to 0; with 0, takePicture
        // refuses every shot because 0 >= 0.
        maxCount = Math.max(0, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        multiple = getIntent().getBooleanExtra(EXTRA_MULTIPLE, false);

        toolbar = new ToolbarController(this).setTitle("拍照");
        gridView = (GridView) findViewById(R.id.camera_shots);
        countText = (TextView) findViewById(R.id.camera_count);
        adapter = new ShotAdapter();
        gridView.setAdapter(adapter);

        findViewById(R.id.camera_take_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that isRepeatTap reports as a repeat is ignored, so one press does not
                // start two captures.
                if (isRepeatTap()) return;
                takePicture();
            }
        });
        findViewById(R.id.camera_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithShots();
            }
        });

        // Restores state after recreation, which can happen while the camera app is in front;
        // pendingFile must come back so onActivityResult can find the photo that was written.
        if (savedInstanceState != null) {
            ArrayList<Uri> saved = savedInstanceState.getParcelableArrayList(STATE_SHOTS);
            if (saved != null) {
                shots.addAll(saved);
            }
            String pending = savedInstanceState.getString(STATE_PENDING);
            pendingFile = pending == null ? null : new File(pending);
        }
        showCount();
        // The camera starts automatically only on first creation; on recreation, starting it again
        // would replace pendingFile while a result may still be due.
        if (savedInstanceState == null) {
            // The screen is opened to take a photo, so the camera starts at once.
            takePicture();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_SHOTS, shots);
        if (pendingFile != null) {
            outState.putString(STATE_PENDING, pendingFile.getAbsolutePath());
        }
    }

    public void takePicture() {
        // The limit is checked before anything else: with maxCount 3 and three shots, only the
        // toast is shown and no intent starts.
        if (shots.size() >= maxCount) {
            showToast(String.format("最多只能拍攝%d張", maxCount));
            return;
        }
        // The camera app writes into this app's own files, so only the camera permission is asked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onPermissionsResult, which calls takePicture again when
            // the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        try {
            File dir = new File(getFilesDir(), CAMERA_DIR);
            // mkdirs is tried only when the directory is missing; if it fails, the method stops
            // with an error toast before any intent starts.
            if (!dir.exists() && !dir.mkdirs()) {
                showErrorToast();
                return;
            }
            // Locale.US keeps the digits ASCII whatever the device locale, and the milliseconds
            // give two shots in the same second different names.
            pendingFile = new File(dir, String.format("IMG_%s.jpg",
                    new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())));
            Uri output = FileProvider.getUriForFile(this, FILE_AUTHORITY, pendingFile);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The grant flags let the camera app write through the content Uri to a file in this
            // app's private storage.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            LOG.warn(e.getMessage());
            pendingFile = null;
            showToast("找不到相機程式");
        } catch (Exception e) {
            LOG.error(e.getMessage());
            pendingFile = null;
            showErrorToast();
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the base class.
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (hasPermissions(grantResults)) {
            takePicture();
        } else {
            showToast("請允許相機權限");
            // When access is denied and nothing has been taken, the screen closes with no result;
            // if photos already exist, the user stays and can press 完成.
            if (shots.isEmpty()) {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        // pendingFile is cleared before the checks, so a later result can never reuse this file.
        File taken = pendingFile;
        pendingFile = null;
        // A photo is kept only if the result is OK and the file exists with data; the length check
        // rejects a file that was created but left empty.
        if (resultCode == RESULT_OK && taken != null && taken.exists() && taken.length() > 0) {
            // The photo is stored as the same provider Uri form that was handed to the camera app.
            shots.add(FileProvider.getUriForFile(this, FILE_AUTHORITY, taken));
            adapter.notifyDataSetChanged();
            showCount();
            // In single-shot mode the screen finishes after the first photo; in multiple mode it
            // finishes once the limit is reached, e.g. after the second photo when maxCount is 2.
            if (!multiple || shots.size() >= maxCount) {
                finishWithShots();
            }
            return;
        }
        // On a cancelled or failed capture, any leftover file is deleted so that partial or empty
        // images do not pile up.
        if (taken != null && taken.exists()) {
            taken.delete();
        }
        // When earlier photos exist, the user stays on the grid.
        if (shots.isEmpty()) {
            // Nothing was taken: back to the form.
            finish();
        }
    }

    public void showCount() {
        countText.setText(String.format("已拍攝 %d / %d 張", shots.size(), maxCount));
    }

    public void finishWithShots() {
        // With no shots, setResult is never called, so the caller sees the default
        // RESULT_CANCELED.
        if (shots.isEmpty()) {
            finish();
            return;
        }
        Intent result = new Intent();
        // The caller reads this extra back through getResultUris.
        result.putParcelableArrayListExtra(EXTRA_RESULT_URIS, shots);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithShots();
    }

    /**
     * Grid adapter backed directly by shots; each item's id is its position.
     */
    public class ShotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shots.size();
        }

        @Override
        public Object getItem(int position) {
            return shots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_picked_image, parent, false);
            // The check mark of the shared cell layout is hidden each time, which also covers
            // recycled cells.
            cell.findViewById(R.id.picked_image_check).setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(shots.get(position).toString(),
                    (ImageView) cell.findViewById(R.id.picked_image));
            return cell;
        }
    }
}
