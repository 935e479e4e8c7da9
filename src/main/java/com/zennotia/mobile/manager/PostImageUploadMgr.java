package com.zennotia.mobile.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.mobile.ui.PostImgView.ImageAdapter;
import com.zennotia.mobile.ui.PostImgView.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the local photos of the posting screens in the background. Each photo is scaled to fit
 * the configured size, compressed as JPEG and posted (multipart/form-data, one file part) to the
 * upload URL; the answer's data.url becomes the item's uploaded URL. Item states and the
 * adapters are only touched on the main thread.
 * <p>
 * A task is known by its key "type-id-n" (genTaskKey): the callback's type of the adapter, the
 * image id and this manager's number. The callback maps a key back to its adapter and an id to
 * the current item, so a finished upload lands on whatever item holds that id by then.
 */
public class PostImageUploadMgr {

    public static final Logger LOG = LoggerFactory.getLogger(PostImageUploadMgr.class);

    /** The system property holding the server's base URL; uploads go to {base}/upload by default. */
    public static final String SERVER_PROPERTY = "zennotia.server";
    public static final int TIMEOUT_MS = 30000;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static int managerCount = 0;

    /**
     * State of the photos of some adapters, for leaving the screen.
     */
    public enum ImageUploadStatusSummary {
        /** Every local photo is uploaded, or there is none. */
        allDoneOrNone,
        /** No local photo is uploaded. */
        allFailed,
        /** Some local photos are uploaded and some are not. */
        someSuccessAndSomeFail,
        /** Uploads are still running; leaving cancels them. */
        allCancel
    }

    /**
     * What the screen tells the manager.
     */
    public interface UploadCallback {

        /** Where to post the photos; empty means {zennotia.server}/upload. */
        String getUploadUrl();

        /** The first part of the task keys of this adapter's photos (no "-" in it). */
        String getTaskType(ImageAdapter adapter);

        /** The adapter whose photos carry this task key's type. */
        ImageAdapter getAdapter(String taskKey);

        /** The adapter's item with this id, or null when it is gone. */
        ImageItem findImage(ImageAdapter adapter, int id);
    }

    public final Context context;
    public final UploadCallback callback;
    public final int maxWidth;
    public final int maxHeight;
    public final int quality;

    private final int serial;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;
    private final Map<String, UploadTask> tasks = new LinkedHashMap<>();

    public PostImageUploadMgr(Context context, UploadCallback callback, int maxWidth, int maxHeight, int quality) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.quality = Math.max(0, Math.min(100, quality));
        synchronized (PostImageUploadMgr.class) {
            this.serial = ++managerCount;
        }
        this.executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "post-image-upload-" + serial);
                        t.setDaemon(true);
                        return t;
                    }
                });
        this.executor.allowCoreThreadTimeOut(true);
    }

    public String genTaskKey(ImageAdapter adapter, int id) {
        return String.format("%s-%d-%d", callback.getTaskType(adapter), id, serial);
    }

    /**
     * Starts an upload for every local photo of the adapters that has none running and is neither
     * uploaded nor failed. Null adapters are skipped.
     */
    public void startUploads(List<ImageAdapter> adapters) {
        if (adapters == null) {
            return;
        }
        for (ImageAdapter adapter : adapters) {
            if (adapter == null || adapter.getItems() == null) {
                continue;
            }
            boolean started = false;
            for (ImageItem item : new ArrayList<>(adapter.getItems())) {
                if (item.getUri() != null && item.isPendingUpload() && !item.isUploading()) {
                    started |= startTask(adapter, item);
                }
            }
            if (started) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uploads a failed photo again.
     */
    public void retryUpload(ImageItem item, ImageAdapter adapter) {
        if (item == null || adapter == null || item.getUri() == null) {
            return;
        }
        if (tasks.containsKey(genTaskKey(adapter, item.getId()))) {
            return;
        }
        item.setUploadFailed(false);
        if (startTask(adapter, item)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the upload with this key (if any) and clears the uploading state of the item.
     */
    public void cancelTask(String key, ImageAdapter adapter, int id) {
        UploadTask task = tasks.remove(key);
        if (task != null) {
            task.cancel();
        }
        ImageItem item = adapter != null ? callback.findImage(adapter, id) : null;
        if (item != null && item.isUploading()) {
            item.setUploading(false);
        }
    }

    /**
     * Stops every running upload of these adapters, e.g. when the screen is left.
     */
    public void cancelTasks(ImageAdapter[] adapters) {
        if (adapters == null) {
            return;
        }
        for (String key : new ArrayList<>(tasks.keySet())) {
            ImageAdapter adapter = callback.getAdapter(key);
            for (ImageAdapter a : adapters) {
                if (a != null && a == adapter) {
                    cancelTask(key, adapter, tasks.get(key).id);
                    break;
                }
            }
        }
        for (ImageAdapter a : adapters) {
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    public boolean isUploading() {
        return !tasks.isEmpty();
    }

    /**
     * Looks at the local photos (not the remote ones) of the adapters; null adapters are skipped.
     * A photo that is neither uploaded nor uploading counts as failed.
     */
    public ImageUploadStatusSummary getStatusSummary(ImageAdapter[] adapters) {
        int done = 0;
        int failed = 0;
        int running = 0;
        if (adapters != null) {
            for (ImageAdapter adapter : adapters) {
                if (adapter == null || adapter.getItems() == null) {
                    continue;
                }
                for (ImageItem item : adapter.getItems()) {
                    Uri uri = item.getUri();
                    if (uri == null || isRemote(uri.toString())) {
                        continue;
                    }
                    if (item.isUploading()) {
                        running++;
                    } else if (!item.isUploadFailed() && isRemote(item.getUploadedUrl())) {
                        done++;
                    } else {
                        failed++;
                    }
                }
            }
        }
        if (running > 0) {
            return ImageUploadStatusSummary.allCancel;
        }
        if (failed == 0) {
            return ImageUploadStatusSummary.allDoneOrNone;
        }
        return done == 0 ? ImageUploadStatusSummary.allFailed : ImageUploadStatusSummary.someSuccessAndSomeFail;
    }

    private boolean startTask(ImageAdapter adapter, ImageItem item) {
        String key = genTaskKey(adapter, item.getId());
        if (tasks.containsKey(key)) {
            return false;
        }
        String url = resolveUploadUrl();
        item.setUploading(true);
        UploadTask task = new UploadTask(key, item.getId(), item.getUri(), url);
        tasks.put(key, task);
        task.future = executor.submit(task);
        return true;
    }

    private String resolveUploadUrl() {
        String url = callback.getUploadUrl();
        if (StringUtils.isEmpty(url)) {
            String base = System.getProperty(SERVER_PROPERTY);
            url = StringUtils.isEmpty(base) ? null : StringUtils.removeEnd(base, "/") + "/upload";
        }
        return url;
    }

    /** On the main thread: applies a finished upload unless it was cancelled meanwhile. */
    private void finishTask(UploadTask task, String uploadedUrl) {
        if (task.canceled || tasks.get(task.key) != task) {
            return;
        }
        tasks.remove(task.key);
        ImageAdapter adapter = callback.getAdapter(task.key);
        ImageItem item = adapter != null ? callback.findImage(adapter, task.id) : null;
        if (item == null) {
            return;
        }
        if (uploadedUrl != null) {
            item.setUploadedUrl(uploadedUrl);
        } else {
            item.setUploadFailed(true);
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean isRemote(String s) {
        return s != null && s.matches("^https?://.+$");
    }

    private class UploadTask implements Runnable {
        final String key;
        final int id;
        final Uri uri;
        final String uploadUrl;
        volatile boolean canceled;
        volatile HttpURLConnection connection;
        Future<?> future;

        UploadTask(String key, int id, Uri uri, String uploadUrl) {
            this.key = key;
            this.id = id;
            this.uri = uri;
            this.uploadUrl = uploadUrl;
        }

        void cancel() {
            canceled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            if (future != null) {
                future.cancel(true);
            }
        }

        @Override
        public void run() {
            String uploaded = null;
            try {
                if (uploadUrl == null) {
                    throw new IOException("no upload url");
                }
                byte[] jpeg = readScaledJpeg(uri);
                if (!canceled) {
                    uploaded = post(jpeg);
                }
            } catch (Exception e) {
                if (!canceled) {
                    LOG.warn(String.format("upload of %s failed: %s", uri, e.getMessage()));
                }
            }
            final String result = uploaded;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishTask(UploadTask.this, result);
                }
            });
        }

        private String post(byte[] jpeg) throws IOException {
            String boundary = "----zn" + UUID.randomUUID().toString().replace("-", "");
            HttpURLConnection c = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                byte[] head = ("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"image" + id + ".jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes(UTF_8);
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(UTF_8);
                c.setFixedLengthStreamingMode(head.length + jpeg.length + tail.length);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(head);
                    out.write(jpeg);
                    out.write(tail);
                } finally {
                    out.close();
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                Reader reader = new InputStreamReader(c.getInputStream(), UTF_8);
                JsonElement answer;
                try {
                    answer = JsonParser.parseReader(reader);
                } finally {
                    reader.close();
                }
                return uploadedUrlOf(answer);
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }

    /** data.url (or data as a plain URL string) of a successful envelope. */
    private static String uploadedUrlOf(JsonElement answer) throws IOException {
        if (answer == null || !answer.isJsonObject()) {
            throw new IOException("not an envelope");
        }
        JsonObject envelope = answer.getAsJsonObject();
        JsonElement status = envelope.get("status");
        if (status == null || !status.isJsonPrimitive() || !status.getAsBoolean()) {
            JsonElement message = envelope.get("message");
            throw new IOException(message != null && message.isJsonPrimitive() ? message.getAsString() : "refused");
        }
        JsonElement data = envelope.get("data");
        String url = null;
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("url")) {
            url = data.getAsJsonObject().get("url").getAsString();
        } else if (data != null && data.isJsonPrimitive()) {
            url = data.getAsString();
        }
        if (!isRemote(url)) {
            throw new IOException("no url in the answer");
        }
        return url;
    }

    /**
     * The photo, scaled down to fit maxWidth x maxHeight (when both are set) and compressed as
     * JPEG at the configured quality.
     */
    private byte[] readScaledJpeg(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int sample = 1;
        if (maxWidth > 0 && maxHeight > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        in = open(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (maxWidth > 0 && maxHeight > 0 && w > 0 && h > 0) {
            float ratio = Math.min(maxWidth / (float) w, maxHeight / (float) h);
            if (ratio < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * ratio)),
                        Math.max(1, Math.round(h * ratio)), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        if (out.size() == 0) {
            throw new IOException("could not compress " + uri);
        }
        return out.toByteArray();
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            String path = scheme == null ? uri.toString() : uri.getPath();
            return new FileInputStream(path);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }
}
