/*
 * A two-column GridView of image thumbnails in which each item tracks its own upload state.
 * ImageAdapter builds every cell from new views, stacking a shadow, a white background, the image,
 * status overlays, a retry area and a delete icon, all sized from itemWidth and itemHeight. When
 * expanded, onMeasure lets the grid grow to the full height of its content. On the first such pass
 * it derives the cell size from the measured width and calls callback.onAction.
 * OnImageActionListener receives delete taps, retry taps on failed items and that sizing notice,
 * so setHan must be called before the first expanded measure.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.Post2Activity2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class PostImgView extends GridView {

    public static final Logger LOG = LoggerFactory.getLogger(PostImgView.class);
    /**
     * Source of ImageItem ids: each new ImageItem takes the current value and advances it, so ids
     * keep growing across all grids for the life of the class.
     */
    public static int idCounter = 0;
    public Context context;
    public ListAdapter adapter;
    public HeaderLayout headerLayout;
    /**
     * When true, onMeasure ignores the parent's height limit and lets the grid report the height
     * of all its rows.
     */
    public boolean expanded = false;
    public int imageWidth = 600;
    public int imageHeight = 480;
    /**
     * Cell size in pixels, read by getView; these defaults hold until the first expanded measure
     * replaces them using the measured width.
     */
    public int itemWidth = 119;
    public int itemHeight = 89;
    public final int columnCount = 2;
    public final int spacingDp = 6;
    /**
     * Zero means the cell size has not been derived yet; onMeasure sets it once and never
     * recomputes, so later width changes do not resize cells.
     */
    public int measuredWidth = 0;
    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel; e.g. 5dp at density
     * 1.5 is 7.5, plus 0.5 gives 8.
     */
    public int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public PostImgView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        // Must be assigned before the dpToPx calls below, because dpToPx reads the display density
        // through this context.
        this.context = context;
        headerLayout = new HeaderLayout(context);
        // The anonymous LayoutParams subclass sets its margins in an instance initializer: 8dp on
        // the right, zero elsewhere.
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
            setMargins(0, 0, dpToPx(8), 0);
        }});
        setNumColumns(columnCount);
        // onMeasure subtracts this same spacing value once when it splits the measured width
        // between the two columns.
        setVerticalSpacing(dpToPx(spacingDp));
        setClipToPadding(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onUpdated() {
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /**
     * Passes the item's URI string to the shared Universal Image Loader instance, which fills the
     * view asynchronously; the item's URI must not be null here.
     */
    public void loadImage(ImageItem item, ImageView imageView) {
        ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView);
    }

    /**
     * Empty hook called at the end of getView with the cell container, whether the position is
     * even (the left column of two) and the position itself.
     */
    public void onItemBound(View cellRootView, boolean isLeftColumn, int position) {
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Integer.MAX_VALUE >> 7 keeps the size inside the bits MeasureSpec reserves for a
            // size, since the top two bits hold the mode; AT_MOST with this large bound lets the
            // grid measure all its rows instead of scrolling.
            int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandedHeightSpec);
            // Writes the full height back into the layout params so later layout passes keep it;
            // the view must already have layout params.
            getLayoutParams().height = getMeasuredHeight();
            if (0 == measuredWidth) {
                measuredWidth = getMeasuredWidth();
                // E.g. width 1080 at density 3: spacing is 18px, so itemWidth is (1080 - 18) / 2 =
                // 531; itemHeight is 531000 / 165 = 3218, times 115 = 370070, divided by 1000 =
                // 370, about 115/165 of the width.
                itemWidth = (measuredWidth - dpToPx(spacingDp)) / columnCount;
                itemHeight = itemWidth * 1000 / 165 * 115 / 1000;
                // Runs only on the first expanded measure, after the cell size is known; callback
                // must already be set through setHan at this point.
                callback.onAction();
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAda(ListAdapter adapter) {
        setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setExpanded(boolean isExpanded) {
        expanded = isExpanded;
    }

    public OnImageActionListener callback;

    public void setHan(OnImageActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Inner class tied to a PostImgView instance that holds a local or remote URI plus upload
     * state; its setters keep uploading and uploadFailed from both being true.
     */
    public class ImageItem {

        public Uri uri;
        public Bitmap bitmap;
        public String uploadedUrl;
        public boolean uploadFailed = false;
        public boolean uploading = false;
        public Integer id = idCounter++;

        public Integer getId() {
            return id;
        }

        public String getUploadedUrl() {
            return uploadedUrl;
        }

        /**
         * Pending means neither the URI nor the uploaded URL is remote and no failure is recorded;
         * e.g. a local URI with no uploaded URL returns true, and after setUploadFailed(true)
         * returns false.
         */
        public boolean isPendingUpload() {
            Uri uri = getUri();
            String uploadedUri = getUploadedUrl();
            if (uri != null && Post2Activity2.isRemoteUri(uri)) {
                return false;
            }
            if (!StringUtils.isEmpty(uploadedUri) && Post2Activity2.isRemoteUrl(uploadedUri)) {
                return false;
            }
            return !isUploadFailed();
        }

        public boolean isUploading() {
            return uploading;
        }

        public boolean isUploadFailed() {
            return uploadFailed;
        }

        /**
         * Starting an upload clears any failure first; setUploadFailed(false) in turn calls
         * setUploading(false), which the assignment below then overwrites with true.
         */
        public void setUploading(boolean uploading) {
            if (uploading) {
                setUploadFailed(false);
            }
            this.uploading = uploading;
        }

        /**
         * Always stops uploading first, and a failure also clears uploadedUrl. The call chain ends
         * because setUploadedUrl(null) calls setUploadFailed(false), which never calls
         * setUploadedUrl. The final assignment then stores the requested value.
         */
        public void setUploadFailed(boolean uploadFailed) {
            setUploading(false);
            if (uploadFailed) {
                setUploadedUrl(null);
            }
            this.uploadFailed = uploadFailed;
        }

        /**
         * Storing a URL also clears the failure and uploading flags through
         * setUploadFailed(false).
         */
        public void setUploadedUrl(String uploadedUrl) {
            setUploadFailed(false);
            this.uploadedUrl = uploadedUrl;
        }

        /**
         * A remote URI counts as already uploaded: its string becomes uploadedUrl, which also
         * clears both flags.
         */
        public void setUri(Uri uri) {
            if (Post2Activity2.isRemoteUri(uri)) {
                setUploadedUrl(uri.toString());
            }
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return "Dat{" + "mId=" + id + ", mBit=" + bitmap + ", mUrl='" + uri + '\'' + ", mUploadedUrl='" + uploadedUrl + '\'' + ", mIsUploadImageFailed=" + uploadFailed + ", mIsImageUploading=" + uploading + '}';
        }
    }

    /**
     * Builds every cell from new views and never reuses the recycled view argument; setItems must
     * be called before the grid asks for a count.
     */
    public class ImageAdapter extends BaseAdapter {

        public Context context;
        public List<ImageItem> mItems;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        /**
         * Final state per status: loading shows the loader, the white overlay and the icon view
         * with no image; fail shows the mask and the close icon; suc shows the white overlay and
         * the upload icon; none shows only the white overlay.
         */
        public final void bindStatus(ImageUploadStatus status, ImageCellView blackIconView,
                                  ImageCellView whiteBackgroundView, BitmapBackgroundView imageMaskView, ImageCellView retryView,
                                  LoadingImageView loaderView) {
            boolean uploadFailed = status == ImageUploadStatus.fail;
            boolean uploading = status == ImageUploadStatus.loading;
            if (uploading) {
                blackIconView.setImageResource(0);
                blackIconView.setVisibility(View.GONE);
                whiteBackgroundView.setVisibility(View.GONE);
                imageMaskView.setVisibility(View.GONE);
                loaderView.setLoadingStatus(true);
            } else {
                loaderView.setLoadingStatus(false);
                // iconResId is 0 for none, which clears the icon image.
                blackIconView.setImageResource(status.iconResId);

                blackIconView.requestLayout();
                whiteBackgroundView.requestLayout();
                imageMaskView.requestLayout();
            }

            // These visibility lines run for every status and set the final state, so they
            // override the GONE calls made in the loading branch.
            blackIconView.setVisibility(status == ImageUploadStatus.none ? View.GONE : View.VISIBLE);
            imageMaskView.setVisibility(uploadFailed ? View.VISIBLE : View.GONE);
            whiteBackgroundView.setVisibility(uploadFailed ? View.GONE : View.VISIBLE);
            loaderView.setVisibility(status == ImageUploadStatus.loading ? View.VISIBLE : View.GONE);

        }

        public List<ImageItem> getItems() {
            return mItems;
        }

        /**
         * Returns a new list each call with the URIs not recognised as remote, in item order.
         */
        public ArrayList<Uri> getLocalUris() {
            ArrayList<Uri> dats = new ArrayList<>();

            for (ImageItem item : getItems()) {

                Uri uri = item.getUri();
                if (!Post2Activity2.isRemoteUri(uri)) {
                    dats.add(uri);
                }
            }
            return dats;
        }

        public void setItems(List<ImageItem> items) {
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not ImageItem ids, so they shift when items are removed or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View cellRootView, ViewGroup parent) {

            RelativeLayout rvRootView = new RelativeLayout(context);
            RelativeLayout rvCellRootView = new RelativeLayout(context);
            ImageView whiteBackgroundView = new ImageView(context);
            ImageView shadow = new ImageView(context);
            ImageView ivImg = new ImageView(context);
            ImageView ivDelete = new ImageView(context);
            ImageCellView blackIconView = new ImageCellView(context);
            BitmapBackgroundView imageMaskView = new BitmapBackgroundView(context);
            ImageCellView whiteBackgroundView2 = new ImageCellView(context);
            ImageCellView retryView = new ImageCellView(context);
            LoadingImageView loaderView = new LoadingImageView(context);

            LOG.trace("position: " + position);
            String.valueOf(position);

            ImageItem item = (ImageItem) getItem(position);

            rvRootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Uses the current itemWidth and itemHeight, so cells built before the first expanded
            // measure keep the default 119 by 89 pixel size.
            rvCellRootView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            rvRootView.addView(rvCellRootView);

            // The shadow is 2dp larger than the image in each dimension and anchored to the same
            // bottom-left corner, while the image params below place the image 1dp in from that
            // corner.
            RelativeLayout.LayoutParams shadowLayoutParam = new RelativeLayout.LayoutParams(itemWidth + dpToPx(2), itemHeight + dpToPx(2));
            shadowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            shadowLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            shadowLayoutParam.rightMargin = dpToPx(10);
            shadowLayoutParam.topMargin = dpToPx(10);
            shadow.setLayoutParams(shadowLayoutParam);
            shadow.setBackgroundColor(Color.parseColor("#999999"));

            rvCellRootView.addView(shadow);

            // This one LayoutParams object is shared by the white background, image, retry, second
            // white view, mask and loader, so all of them cover the same rectangle.
            RelativeLayout.LayoutParams imageLayoutParam = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageLayoutParam.setMargins(dpToPx(1), dpToPx(10), dpToPx(10), dpToPx(1));

            RelativeLayout.LayoutParams iconLayoutParam = new RelativeLayout.LayoutParams(dpToPx(32), dpToPx(32));
            iconLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            iconLayoutParam.setMargins(dpToPx(1), 0, 0, dpToPx(1));

            whiteBackgroundView.setBackgroundColor(Color.WHITE);
            whiteBackgroundView.setLayoutParams(imageLayoutParam);
            rvCellRootView.addView(whiteBackgroundView);

            ivImg.setLayoutParams(imageLayoutParam);
            ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadImage(item, ivImg);
            rvCellRootView.addView(ivImg);

            RelativeLayout.LayoutParams deleteIconLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ivDelete.setLayoutParams(deleteIconLayoutParams);
            ivDelete.setImageResource(R.drawable.ic_post_delete);
            ivDelete.setAdjustViewBounds(true);
            // Tapping the delete icon passes the whole cell root and the item's id to
            // onImageClick; nothing happens when no listener is set.
            ivDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOG.trace("onClick callback");

                    if (callback == null) {
                        return;
                    }

                    callback.onImageClick(rvRootView, item.id);
                }
            });

            retryView.setLayoutParams(imageLayoutParam);
            blackIconView.setLayoutParams(iconLayoutParam);
            whiteBackgroundView2.setLayoutParams(imageLayoutParam);
            imageMaskView.setLayoutParams(imageLayoutParam);
            loaderView.setLayoutParams(imageLayoutParam);

            Uri uri = item.getUri();
            // Order of checks: uploading comes before failure, failure before remote, and
            // everything else is suc. E.g. a remote URI that is uploading shows loading, and an
            // idle local URI shows the upload icon.
            ImageUploadStatus status = item.isUploading() ?
                ImageUploadStatus.loading :
                item.uploadFailed ?
                    ImageUploadStatus.fail :
                    (uri != null && Post2Activity2.isRemoteUri(uri)) ?
                        ImageUploadStatus.none :
                        ImageUploadStatus.suc;

            bindStatus(status, blackIconView, whiteBackgroundView2, imageMaskView, retryView, loaderView);
            // Acts only when the status captured at bind time is fail, and then needs a listener
            // to be set.
            retryView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (status == ImageUploadStatus.fail) {
                        callback.onRetryClick(item.getId());
                    }
                }
            });

            // Children draw in the order they are added, so the overlays cover the image and the
            // delete icon is drawn on top.
            rvCellRootView.addView(imageMaskView);
            rvCellRootView.addView(whiteBackgroundView2);
            rvCellRootView.addView(blackIconView);
            rvCellRootView.addView(retryView);
            rvCellRootView.addView(loaderView);
            rvCellRootView.addView(ivDelete);

            // Even positions are the left column because the grid has two columns.
            onItemBound(rvCellRootView, position % 2 == 0, position);

            return rvRootView;
        }
    }

    public class HeaderLayout extends LinearLayout {

        public HeaderLayout(Context context) {
            super(context);
        }
    }

    /**
     * onImageClick comes from the delete icon, onRetryClick from the retry area of a failed item,
     * and onAction once, after the first expanded measure fixes the cell size.
     */
    public interface OnImageActionListener {

        void onImageClick(View view, Integer idRes);

        void onAction();

        void onRetryClick(int id);
    }

    /**
     * Each status carries the drawable set on the status icon; 0 for loading and none means no
     * image.
     */
    public enum ImageUploadStatus {
        fail(R.drawable.ic_white_close), suc(R.drawable.ic_white_upload), loading(0), none(
            0);

        int iconResId;

        ImageUploadStatus(int iconResId) {
            this.iconResId = iconResId;
        }

        public static ImageUploadStatus[] getAll() {
            return new ImageUploadStatus[]{fail, suc, loading, none};
        }
    }
}
