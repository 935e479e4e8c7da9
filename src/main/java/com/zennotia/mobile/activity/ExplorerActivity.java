/*
 * Lets the user tick device photos in a grid and hands the ticked set back to the caller. onCreate
 * reads the cap and the caller's photos into held and selected, then fills images from MediaStore,
 * either at once if read permission is granted or later from onPermissionsResult. Tapping a cell
 * goes through toggle, which edits selected and redraws the grid checks and the count; only ticks
 * outside held count against maxCount. finishWithSelection returns selected in insertion order,
 * and getResultUris reads it back on the caller's side.
 */
package com.zennotia.mobile.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 選擇照片: the device's photos, newest first, to tick. The caller gives the most new photos it
 * takes and the local photos it already holds (those start ticked). "完成" returns the whole local
 * selection (getResultUris): the held photos still ticked, or not shown here, and the new ones.
 */
public class ExplorerActivity extends AppBaseActivity {

    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_RESULT_URIS = "uris";
    public static final int REQUEST_READ_IMAGES = 9201;

    public ToolbarController toolbar;
    public GridView gridView;
    public TextView countText;
    public ImageAdapter adapter;

    public int maxCount;
    public final List<Uri> images = new ArrayList<Uri>();
    /**
     * The photos the caller already holds.
     */
    public final Set<Uri> held = new LinkedHashSet<Uri>();
    /**
     * The ticked photos: held ones still kept and new ones, in the order they were ticked.
     */
    public final Set<Uri> selected = new LinkedHashSet<Uri>();

    /**
     * maxCount: new photos that may be picked; selected: the local photos the caller holds, or
     * null.
     */
    public static Intent newIntent(Context context, int maxCount, List<Uri> selected) {
        Intent intent = new Intent(context, ExplorerActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        if (selected != null) {
            intent.putParcelableArrayListExtra(EXTRA_SELECTED, new ArrayList<Uri>(selected));
        }
        return intent;
    }

    /**
     * The returned selection; empty when there is none.
     */
    public static List<Uri> getResultUris(Intent data) {
        // A null intent and an intent without the extra both give null here, which the next line
        // turns into an empty list, so callers never receive null.
        ArrayList<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_URIS);
        return uris == null ? new ArrayList<Uri>() : uris;
    }

    /**
     * False: the result is the whole local selection, not only the new photos, so callers replace
     * their local photos with it.
     */
    public static boolean isSkipRemote() {
        return false;
    }

    public static String readPermission() {
        // Image read access is requested through READ_MEDIA_IMAGES from SDK 33 up and through
        // READ_EXTERNAL_STORAGE below that.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);

        // A missing extra means 1 new photo, and a negative value is clamped to 0, e.g. -3 becomes
        // 0, in which case toggle refuses every photo that is not held.
        maxCount = Math.max(0, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        ArrayList<Uri> given = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        if (given != null) {
            // held and selected both start with the caller's list, so those photos show as ticked
            // but are not counted as new; duplicates in the list collapse in the sets.
            held.addAll(given);
            selected.addAll(given);
        }

        toolbar = new ToolbarController(this).setTitle("選擇照片");
        gridView = (GridView) findViewById(R.id.explorer_images);
        countText = (TextView) findViewById(R.id.explorer_count);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes images, the same list the adapter draws from, so the tapped
                // cell and the toggled URI match.
                toggle(images.get(position));
            }
        });
        findViewById(R.id.explorer_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        // Before any tap countNew is 0, because every selected photo is still in held.
        showCount();

        // When permission is missing, loading waits for the request result handled in
        // onPermissionsResult with REQUEST_READ_IMAGES.
        if (ContextCompat.checkSelfPermission(this, readPermission()) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{readPermission()}, REQUEST_READ_IMAGES);
        }
    }

    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_READ_IMAGES) return;
        if (hasPermissions(grantResults)) {
            loadImages();
        } else {
            showToast("請允許相機、檔案和媒體權限");
            // Leaving here without setResult gives the caller RESULT_CANCELED with no data, which
            // getResultUris reads as an empty list.
            finish();
        }
    }

    public void loadImages() {
        // Clearing first keeps a repeated load from adding every photo twice.
        images.clear();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            // Only _ID is read, newest DATE_ADDED first; each row becomes a content URI by
            // appending its ID to collection.
            cursor = getContentResolver().query(collection, new String[]{MediaStore.Images.Media._ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                while (cursor.moveToNext()) {
                    images.add(ContentUris.withAppendedId(collection, cursor.getLong(idColumn)));
                }
            }
        } catch (Exception e) {
            // On any failure the rows read so far stay in images, and the finally block still
            // closes the cursor.
            LOG.error(e.getMessage());
            showErrorToast();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs even after a failure, so the grid and the empty view always match what images
        // holds.
        adapter.notifyDataSetChanged();
        findViewById(R.id.explorer_empty).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts ticked photos that the caller did not already hold, e.g. held {A, B} and selected {A,
     * C, D} gives 2.
     */
    public int countNew() {
        int n = 0;
        for (Uri uri : selected) {
            if (!held.contains(uri)) n++;
        }
        return n;
    }

    /**
     * Unticking always works and ticking a held photo ignores the cap; a new tick when countNew
     * already equals maxCount only shows the toast and returns without redrawing. A held photo
     * that is unticked and ticked again moves to the end of the order.
     */
    public void toggle(Uri uri) {
        if (selected.contains(uri)) {
            selected.remove(uri);
        } else if (!held.contains(uri) && countNew() >= maxCount) {
            showToast(String.format("最多只能選擇%d張", maxCount));
            return;
        } else {
            selected.add(uri);
        }
        adapter.notifyDataSetChanged();
        showCount();
    }

    public void showCount() {
        countText.setText(String.format("已選擇 %d / %d 張", countNew(), maxCount));
    }

    public void finishWithSelection() {
        Intent result = new Intent();
        // Held photos that were never unticked are included even if they are not in images, since
        // selected started with all of them.
        result.putParcelableArrayListExtra(EXTRA_RESULT_URIS, new ArrayList<Uri>(selected));
        setResult(RESULT_OK, result);
        finish();
    }

    public class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell still shows the check of its previous photo, so the visibility is
            // set again for every position.
            View cell = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_picked_image, parent, false);
            Uri uri = images.get(position);
            cell.findViewById(R.id.picked_image_check).setVisibility(selected.contains(uri) ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().displayImage(uri.toString(), (ImageView) cell.findViewById(R.id.picked_image));
            return cell;
        }
    }
}
