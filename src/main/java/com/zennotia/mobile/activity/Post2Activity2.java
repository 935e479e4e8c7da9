/*
 * Runs the photo step of a listing edit flow with two image groups: house or land photos, capped
 * at 25, and a floor plan or cadastral map group, capped at 1. Both groups start from the "images"
 * and "layout_images" lists in the "dat" extra. onCreate first runs initData, which reads scaling
 * settings and creates a PostImageUploadMgr whose callback maps task ids back to houseAdapter or
 * layoutAdapter. It then runs buildContent, which creates the views and assigns those two
 * adapters. Picker, camera and permission results merge new URIs into an adapter and start
 * uploads, and both the back and next buttons go through checkUploadAndExit, which either finishes
 * or has goToNextStep rewrite params and open the next activity.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.mobile.R;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.PostImageUploadMgr;
import com.zennotia.mobile.ui.PostImgView;
import com.zennotia.mobile.ui.PostImgView.ImageAdapter;
import com.zennotia.mobile.ui.PostImgView.ImageItem;
import com.zennotia.mobile.ui.PostImgView.OnImageActionListener;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.browser.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Screen state lives in public fields that the view builders fill in. The anonymous upload
 * callback and the click handlers read these fields only later, so they must not run before
 * buildContent has assigned both adapters.
 */
public class Post2Activity2 extends AppBaseActivity {

    public static final Logger log = LoggerFactory.getLogger(Post2Activity2.class);

    /**
     * 判斷http開頭
     */
    public static boolean isRemoteUri(Uri uri) {
        return isRemoteUrl(uri.toString());
    }

    public static boolean isRemoteUrl(String s) {
        return s.matches("^https?://.+$");
    }

    public ToolbarController bottomBar;
    public String objId;
    public PostImgView houseImgView;
    public TextView houseCountView;
    public ImageAdapter houseAdapter;
    public PostImgView layoutImgView;
    public TextView layoutCountView;
    public ImageAdapter layoutAdapter;
    /**
     * Sum of the image counts loaded from params for both groups during building. Later adds and
     * deletes do not change it.
     */
    public int imageCount;
    /**
     * Set in buildTopBar from HouseEditModel.isSaleFive(); it switches both row titles to the land
     * and cadastral map wording.
     */
    public boolean isLand;
    /**
     * When true, addPickedImages keeps every existing local image instead of syncing it against
     * the picker's returned list. onActivityResult forces it to true only while it handles camera
     * results.
     */
    public boolean skipRemote;
    /**
     * A sorted copy of the "dat" extra. It is read while building and rewritten by goToNextStep
     * before being passed on.
     */
    public Map<String, Object> params;

    public int scaleWidth;
    public int scaleHeight;
    public int compressQuality;
    /**
     * Created in initData before any adapter exists, so its callback resolves the adapters through
     * the fields each time it runs.
     */
    public PostImageUploadMgr uploadMgr;
    /**
     * Permission request code for the house group's picker, matched again in
     * onRequestPermissionsResult. reqLayout plays the same role for the layout group.
     */
    public final int reqHouse = 2;
    public final int reqLayout = 3;

    /**
     * Keys, as produced by extractImageKey, of remote images the user deleted from each group.
     * goToNextStep uses them to leave those images out of the image_keep map.
     */
    public List<String> removedHouseUrls = new ArrayList<>();
    public List<String> removedLayoutUrls = new ArrayList<>();

    /**
     * 程序初始化
     */
    public void initData() {
        // The config object is captured by the callback below, so getUploadUrl reads the
        // configured URL each time it is called. When that value is empty it falls back to a fixed
        // default.
        AppDataManager.AppConfigValues config = new AppDataManager(this).getConfig();
        this.scaleHeight = config.getMaxHeight();
        this.scaleWidth = config.getMaxWidth();
        this.compressQuality = config.getCompQuality();

        this.uploadMgr = new PostImageUploadMgr(this, new PostImageUploadMgr.UploadCallback() {

            @Override
            public String getUploadUrl() {
                String url = config.getUploadUrl();
                if (StringUtils.isEmpty(url)) {
                    url = "https://itemimg.example/item/app-image-upload";
                }
                return url;
            }

            @Override
            public String getTaskType(ImageAdapter adapter) {
                // Any adapter other than houseAdapter, including null, is reported as "layout".
                if (adapter == houseAdapter) {
                    return "house";
                } else {
                    return "layout";
                }
            }

            @Override
            public ImageAdapter getAdapter(String taskId) {
                // Task ids are expected to have exactly three dash-separated parts, with the type
                // string from getTaskType first. Any other shape throws, which points to a change
                // in genTaskKey's format.
                String[] tmp = taskId.split("-");
                if (tmp.length != 3) {
                    throw new RuntimeException("請檢查#genTaskKey規則是否已更動");
                }
                String part = tmp[0];
                ImageAdapter adapter = null;
                // Only the exact text "house" selects the house adapter; any other first part
                // resolves to layoutAdapter.
                if ("house".equals(part)) {
                    adapter = houseAdapter;
                } else {
                    adapter = layoutAdapter;
                }
                return adapter;
            }

            @Override
            public ImageItem findImage(ImageAdapter adapter, int id) {
                return findImageById(adapter, id);
            }
        }, this.scaleWidth, this.scaleHeight, this.compressQuality);

        Intent intent = getIntent();
        // The extra is copied into a TreeMap so that later puts and removes change this activity's
        // own map, and so the value can be cast back to TreeMap in goToNextStep.
        this.params = new TreeMap((Map) intent.getSerializableExtra("dat"));
        String objind = (String) this.params.get("objind");
        Integer usecode = (Integer) this.params.get("usecode");
        String typecode = (String) this.params.get("typecode");
        log.debug(String.format("received to objind: %s, usecode: %s, typecode: %s", objind, usecode, typecode));
        log.debug("all: " + this.params.toString());
        // Read once here. The camera branch of onActivityResult swaps it temporarily and then
        // restores it.
        this.skipRemote = ExplorerActivity.isSkipRemote();
    }

    /**
     * 生成畫面
     */
    public void buildContent() {
        LinearLayout _nasView;
        RelativeLayout nasView;
        ScrollView scrollView;
        _nasView = new LinearLayout(this);
        _nasView.setBackgroundColor(-1);
        _nasView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        _nasView.setOrientation(LinearLayout.VERTICAL);

        // The toolbar is built first because buildTopBar reads params and sets isLand, which both
        // image rows use for their titles.
        buildTopBar(_nasView);

        nasView = new RelativeLayout(this);
        nasView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        nasView.addView(scrollView);
        _nasView.addView(nasView);
        setContentView(_nasView);

        // The house section fills the scroll view; the next button is added to the outer
        // RelativeLayout afterwards, so it is drawn over the bottom of the scrolling area.
        buildHouseSection(scrollView);
        buildNextButton(nasView);
    }

    /**
     * 生成上方返回與拍照bar
     */
    public void buildTopBar(ViewGroup container) {
        // The toolbar layout is inflated straight into the container, and ToolbarController is
        // then built on that same container.
        getLayoutInflater().inflate(R.layout.toolbar, container);
        this.objId = (String) this.params.get("objind");
        HouseEditModel propListing = new HouseEditModel(this.getContext(), this.params);
        this.isLand = propListing.isSaleFive();
        this.bottomBar = (new ToolbarController(container)).setTitle(propListing.getPageTitle()).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExit(false);
            }
        });
        // The camera button appears only when a camera is available. Its limit is computed at
        // click time, so it reflects the current house count.
        if (CameraActivity.isCameraAvailable()) {
            this.bottomBar.showButton("拍照").setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 13 is handled in onActivityResult, which adds the returned
                    // shots to the house group.
                    Post2Activity2.this.startActivityForResult(CameraActivity.newIntent(Post2Activity2.this.getContext(), Post2Activity2.this.getRemainingHouseSlots(), true), 13);
                }
            }).styleButton(this);
        }
    }

    /**
     * 生成圖片部分
     */
    public void buildHouseSection(ViewGroup container) {

        LinearLayout _nasView = new LinearLayout(this);
        _nasView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        _nasView.setOrientation(LinearLayout.VERTICAL);
        // Adds the section header above the padded column that holds both image rows.
        ViewFactory.addSectionWithValues(_nasView, "影像資料", new String[]{"上傳物件圖片", ""}, null);
        LinearLayout var9 = new LinearLayout(this);
        var9.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        var9.setOrientation(LinearLayout.VERTICAL);
        // Right padding is smaller than left so the row's right-aligned button sits nearer the
        // edge.
        var9.setPadding(this.dpToPx(16), this.dpToPx(16), this.dpToPx(6), this.dpToPx(16));
        _nasView.addView(var9);
        container.addView(_nasView);

        // 房屋圖片主區塊
        this.buildHouseImageRow(var9);

        // The layout row is appended after the house row in the same vertical column. It adds its
        // own top margin to separate the two blocks.
        this.buildLayoutImageRow(var9);

        // A fixed 135dp spacer at the end of the scrolling content, so the last row can scroll
        // clear of the next-step panel laid over the bottom.
        View padView = new View(this);
        padView.setLayoutParams(new LinearLayout.LayoutParams(-1, this.dpToPx(135)));
        var9.addView(padView);
    }

    /**
     * 生成房屋圖片顯示欄位
     */
    public void buildHouseImageRow(ViewGroup container) {
        dpToPx(16);

        // 每個 block 前面的 header
        LinearLayout var5 = new LinearLayout(this);
        var5.setGravity(16);
        var5.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.addView(var5);

        LinearLayout.LayoutParams var6 = new LinearLayout.LayoutParams(-2, -2);
        TextView var7 = new TextView(this);
        var7.setLayoutParams(var6);
        var7.setTextColor(Color.parseColor("#333333"));
        var7.setTextSize(17);
        // Title text depends on isLand, which buildTopBar must already have set.
        var7.setText(this.isLand ? "土地照片：" : "房屋圖片：");
        var5.addView(var7);
        LinearLayout.LayoutParams var8 = new LinearLayout.LayoutParams(-2, -2);
        TextView var9 = new TextView(this);
        var9.setLayoutParams(var8);
        var9.setTextColor(Color.parseColor("#999999"));
        var9.setTextSize(17);
        // Starts as "0/25". updateCountText later swaps only the first number, so the "/25" part
        // stays fixed.
        var9.setText(String.format("已選擇 %d/%s", 0, Integer.valueOf(25)));
        var5.addView(var9);
        // Kept so that deletes, picks and the initial load can rewrite this label through
        // updateCountText.
        this.houseCountView = var9;
        LinearLayout var10 = new LinearLayout(this);
        var10.setGravity(21);
        var10.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        // 上傳按鈕
        {
            RelativeLayout.LayoutParams var12 = new RelativeLayout.LayoutParams(dpToPx(96), dpToPx(32));
            RelativeLayout rl2 = new RelativeLayout(Post2Activity2.this.getContext());
            rl2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            ((LinearLayout.LayoutParams) rl2.getLayoutParams()).rightMargin = this.dpToPx(10);

            {
                Button _btn = new Button(Post2Activity2.this);
                rl2.addView(_btn);
                _btn.setLayoutParams(var12);
                _btn.setText("選擇照片");
                _btn.setPadding(0, 0, 0, 0);
                _btn.setTextSize(15.0F);
                _btn.setTextColor(-1);
                ViewUtils.setBackgroundDrawable(_btn, Post2Activity2.this.makeGrayButtonBg());
                _btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log.debug("onClick");
                        // With isPendingState false, setLimit is called with reqHouse. A later
                        // permission result with that code reaches pickHouseImages through
                        // onRequestPermissionsResult; otherwise the picker opens at once.
                        if (!Post2Activity2.this.isPendingState()) {
                            Post2Activity2.this.setLimit(reqHouse);
                        } else {
                            pickHouseImages();
                        }
                    }
                });
            }

            var10.addView(rl2);
        }

        var5.addView(var10);

        // 提醒區塊
        {
            LinearLayout.LayoutParams var12 = new LinearLayout.LayoutParams(-2, -2);
            ((LinearLayout.LayoutParams) var12).setMargins(0, this.dpToPx(2), 0, this.dpToPx(8));
            TextView _tv = new TextView(this);
            _tv.setLayoutParams(var12);
            _tv.setTextColor(Color.parseColor("#545454"));
            _tv.setText("提醒:您勾選的第一張照片將自動設定\n為物件的封面照片");
            _tv.setTextSize(14.0F);
            container.addView(_tv);
        }

        // 照片
        {
            LinearLayout _sov = new LinearLayout(this);
            _sov.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            _sov.setMinimumHeight(this.dpToPx(96));
            container.addView(_sov);

            {
                PostImgView _civ = new PostImgView(this);
                _civ.setExpanded(true);
                _civ.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams _lp = (LinearLayout.LayoutParams) _civ.getLayoutParams();
                _lp.topMargin = this.dpToPx(10);
                _sov.addView(_civ);

                // The field is assigned before the listener below is set up, because onAction
                // refers to houseImgView.
                Post2Activity2.this.houseImgView = _civ;
                List<ImageItem> images = loadHouseImages(_civ);
                // Only the initial load is counted here.
                imageCount += images.size();
                ImageAdapter ada = _civ.new ImageAdapter(this);
                ada.setItems(images);
                _civ.setImageSize(this.scaleWidth, this.scaleHeight);

                // Each of the four actions works on houseAdapter and houseCountView, which are
                // assigned further down before any user interaction can fire them.
                _civ.setHan(new OnImageActionListener() {
                    @Override
                    public void onImageClick(View var1, Integer id) {
                        log.debug("Del id: " + id);
                        // The upload task is cancelled first, while the item is still in the
                        // adapter, so genTaskKey and cancelTask can still resolve it.
                        deleteImage(id);
                        // Looked up before removeImageById runs, because findImageById returns
                        // null once the item is gone.
                        ImageItem img = findImageById(houseAdapter, id);
                        Uri uri = img.getUri();
                        log.debug(String.format("url: %s, isRemote: %s", uri, isRemoteUri(uri)));
                        // Only remote images are recorded, since local ones were never part of the
                        // stored listing.
                        if (isRemoteUri(uri)) {
                            removedHouseUrls.add(extractImageKey(uri.toString()));
                        }
                        // Removing the item also rewrites the count label. Example: going from 4
                        // items to 3 turns "已選擇 4/25" into "已選擇 3/25".
                        removeImageById(houseAdapter, id, houseCountView);
                        houseAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRetryClick(int id) {
                        // 重試上傳
                        uploadMgr.retryUpload(findImageById(houseAdapter, id), houseAdapter);
                    }

                    @Override
                    public void onAction() {
                        // requestLayout is called before notifyDataSetChanged so the expanded grid
                        // can re-measure after an upload state change.
                        houseImgView.requestLayout();// 再請求刷新layout
                        houseAdapter.notifyDataSetChanged();
                    }

                    // The task key is built from the adapter and item id, in the same form that
                    // the callback's getAdapter splits on dashes.
                    public void deleteImage(int id) {
                        String key = uploadMgr.genTaskKey(houseAdapter, id);
                        uploadMgr.cancelTask(key, houseAdapter, id);
                    }
                });
                _civ.setAda(ada);
                // The field is only set after setHan and setAda, but the listener methods read it
                // lazily, so they see this assignment.
                houseAdapter = ada;  // 記錄adapter

                // 更新上半數量
                this.updateCountText(this.houseCountView, images.size());
            }
        }

    }

    public void buildLayoutImageRow(ViewGroup container) {
        dpToPx(16);

        // 每個 block 前面的 header
        LinearLayout var5 = new LinearLayout(this);
        var5.setGravity(16);
        var5.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) var5.getLayoutParams()).topMargin = dpToPx(100);
        container.addView(var5);

        LinearLayout.LayoutParams var6 = new LinearLayout.LayoutParams(-2, -2);
        TextView var7 = new TextView(this);
        var7.setLayoutParams(var6);
        var7.setTextColor(Color.parseColor("#333333"));
        var7.setTextSize(17);
        var7.setText(this.isLand ? "地籍圖：" : "格局圖：");
        var5.addView(var7);
        LinearLayout.LayoutParams var8 = new LinearLayout.LayoutParams(-2, -2);
        TextView var9 = new TextView(this);
        var9.setLayoutParams(var8);
        var9.setTextColor(Color.parseColor("#999999"));
        var9.setTextSize(17);
        // The cap shown here is 1, matching the limit in pickLayoutImage.
        var9.setText(String.format("已選擇 %d/%s", 0, Integer.valueOf(1)));
        var5.addView(var9);
        this.layoutCountView = var9;
        LinearLayout var10 = new LinearLayout(this);
        var10.setGravity(21);
        var10.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Local copy equal to reqLayout (3), so a permission result with this code reaches
        // pickLayoutImage.
        int requestCode = 3;

        // 上傳按鈕
        {
            RelativeLayout.LayoutParams var12 = new RelativeLayout.LayoutParams(dpToPx(96), dpToPx(32));
            RelativeLayout rl2 = new RelativeLayout(Post2Activity2.this.getContext());
            rl2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            ((LinearLayout.LayoutParams) rl2.getLayoutParams()).rightMargin = this.dpToPx(10);

            {
                Button _btn = new Button(Post2Activity2.this);
                rl2.addView(_btn);
                _btn.setLayoutParams(var12);
                _btn.setText("選擇照片");
                _btn.setPadding(0, 0, 0, 0);
                _btn.setTextSize(15.0F);
                _btn.setTextColor(-1);
                ViewUtils.setBackgroundDrawable(_btn, Post2Activity2.this.makeGrayButtonBg());
                _btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        log.debug("onClick");
                        // Same pattern as the house row: setLimit with the layout code when not
                        // pending, otherwise open the picker directly.
                        if (!Post2Activity2.this.isPendingState()) {
                            Post2Activity2.this.setLimit(requestCode);
                        } else {
                            pickLayoutImage();
                        }
                    }
                });
            }

            var10.addView(rl2);
        }

        var5.addView(var10);

        // 照片
        {
            LinearLayout.LayoutParams _slp = new LinearLayout.LayoutParams(-1, -2);
            _slp.topMargin = this.dpToPx(2);
            LinearLayout _sov = new LinearLayout(this);
            _sov.setLayoutParams(_slp);
            _sov.setMinimumHeight(this.dpToPx(96));
            container.addView(_sov);

            {
                PostImgView _civ = new PostImgView(this);
                _civ.setExpanded(true);
                _civ.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams _lp = (LinearLayout.LayoutParams) _civ.getLayoutParams();
                _lp.topMargin = this.dpToPx(10);
                _sov.addView(_civ);

                // Assigned before the listener so that onAction can refer to layoutImgView.
                Post2Activity2.this.layoutImgView = _civ;
                List<ImageItem> images = loadLayoutImages(_civ);
                imageCount += images.size();
                ImageAdapter ada = _civ.new ImageAdapter(this);
                ada.setItems(images);
                _civ.setImageSize(this.scaleWidth, this.scaleHeight);

                _civ.setHan(new OnImageActionListener() {
                    @Override
                    public void onImageClick(View var1, Integer id) {
                        log.debug("Del id: " + id);
                        // Cancels the upload before the item is looked up and removed, as in the
                        // house row.
                        deleteImage(id);

                        // Must run before removeImageById; once the item is removed, the lookup
                        // returns null.
                        ImageItem img = findImageById(layoutAdapter, id);
                        Uri uri = img.getUri();
                        log.debug(String.format("url: %s, isRemote: %s", uri, isRemoteUri(uri)));
                        if (isRemoteUri(uri)) {
                            removedLayoutUrls.add(extractImageKey(uri.toString()));
                        }
                        removeImageById(layoutAdapter, id, layoutCountView);
                        layoutAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRetryClick(int id) {
                        // 重試上傳
                        uploadMgr.retryUpload(findImageById(layoutAdapter, id), layoutAdapter);
                    }

                    @Override
                    public void onAction() {
                        layoutImgView.requestLayout();// 再請求刷新layout
                        layoutAdapter.notifyDataSetChanged();
                    }

                    public void deleteImage(int id) {
                        String key = uploadMgr.genTaskKey(layoutAdapter, id);
                        uploadMgr.cancelTask(key, layoutAdapter, id);
                    }
                });
                _civ.setAda(ada);
                // Saved for the upload callback, for startPicker and for checkUploadAndExit.
                layoutAdapter = ada;  // 記錄adapter

                // An explicit relayout after the adapter is attached, which the house row does not
                // do.
                _civ.requestLayout();
                // 更新地籍圖片數量
                this.updateCountText(this.layoutCountView, images.size());
            }
        }

    }

    /**
     * The container is the outer RelativeLayout, so the bottom rule below pins this panel to the
     * screen bottom, above the scroll view.
     */
    public void buildNextButton(ViewGroup container) {
        int pad = this.dpToPx(16);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(-1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Rule 12 is set on the RelativeLayout params to place the panel at the bottom of its
        // parent.
        _lp.addRule(12);

        LinearLayout _topLayout = new LinearLayout(this);
        _topLayout.setGravity(16);
        _topLayout.setOrientation(LinearLayout.VERTICAL);
        _topLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        _topLayout.setPadding(pad, pad, pad, 0);

        // The panel is added to the container before its children, so its layout params are
        // already attached when the child rows are added.
        container.addView(layout);
        layout.addView(_topLayout);

        TextView _tv = new TextView(this);
        _tv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        _tv.setGravity(17);
        _tv.setText("你可以先不上傳照片，直接儲存資料");
        _tv.setTextSize(14);
        _tv.setTextColor(Color.parseColor("#666666"));
        _topLayout.addView(_tv);

        LinearLayout _bottomLayout = new LinearLayout(this);
        _bottomLayout.setOrientation(LinearLayout.VERTICAL);
        _bottomLayout.setGravity(16);
        _bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        _bottomLayout.setPadding(pad, pad, pad, pad);
        layout.addView(_bottomLayout);

        Button _btn = new Button(this);
        _btn.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        _btn.setGravity(17);
        _btn.setText("下一步");
        _btn.setTextSize(19);
        _btn.setTextColor(Color.parseColor("#ffffff"));
        // The green drawable supplies a separate pressed color.
        _btn.setBackground(this.makeGreenButtonBg());
        _btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("onClick callback");
                requestExit(true);
            }
        });
        _bottomLayout.addView(_btn);

    }

    /**
     * 檢查上傳狀態後前往下一步或離開
     */
    public final void checkUploadAndExit(boolean goNext) {
        // Both groups are always checked and cancelled together, whichever button started the
        // exit.
        ImageAdapter[] willUpload = new ImageAdapter[]{
                houseAdapter, layoutAdapter
        };

        // Shared by the direct path and the dialog's positive button. It calls cancelTasks on both
        // adapters before leaving, then opens the next step or finishes.
        Runnable onConfirmRun = new Runnable() {
            @Override
            public void run() {

                // Runs even when every upload has finished, so by this point nothing should still
                // be in progress for either group.
                uploadMgr.cancelTasks(willUpload);

                if (goNext) {
                    goToNextStep();
                } else {
                    finish();
                }
            }
        };

        // 取得狀態
        PostImageUploadMgr.ImageUploadStatusSummary status = PostImageUploadMgr.ImageUploadStatusSummary.allCancel;
        // 如果已經取消後就不再驗證所有圖片狀態
        if (uploadMgr.isUploading()) {
            // 設定還是取消狀態
            status = PostImageUploadMgr.ImageUploadStatusSummary.allCancel;
        } else if (goNext) {
            // Only the next-step path looks at per-image results when nothing is uploading.
            // Example: if one house photo failed and the rest succeeded, the summary is
            // someSuccessAndSomeFail and the failure dialog is shown.
            status = uploadMgr.getStatusSummary(willUpload);
        } else {
            // Going back while nothing is uploading skips all checks and exits at once.
            status = PostImageUploadMgr.ImageUploadStatusSummary.allDoneOrNone;
        }

        String _title = "", _message = "", _pbLabel = "", _nbLabel = "";
        // allDoneOrNone leaves without a dialog. The failure statuses and allCancel each fill in
        // the dialog text, and any other status leaves _message empty and also runs without
        // asking.
        if (status == PostImageUploadMgr.ImageUploadStatusSummary.allDoneOrNone) {
            // 允許上傳成功或沒圖片通過
            onConfirmRun.run();
            return;
        } else if (ArrayUtils.contains(new PostImageUploadMgr.ImageUploadStatusSummary[]{
                PostImageUploadMgr.ImageUploadStatusSummary.allFailed,
                PostImageUploadMgr.ImageUploadStatusSummary.someSuccessAndSomeFail
        }, status)) {
            // 全數上傳失敗與部分上傳失敗都會觸發 => 提醒上傳失敗

            // 準備訊息
            {
                _title = "部分照片未上傳成功";
                _message = "<br>您可返回檢視並補齊照片，<br>或依現況繼續物件刊登";
                _pbLabel = "下一步";
                _nbLabel = "返回";
            }

        } else if (status == PostImageUploadMgr.ImageUploadStatusSummary.allCancel) {
            // 準備訊息
            {
                // The allCancel wording names the step the user picked, so going back while an
                // upload runs asks about "上一步".
                String nextStep = !goNext ? "上一步" : "下一步";
                _title = "中斷上傳照片";
                _message = String.format("<br>中斷將取消照片儲存<br>確定要進行%s？", nextStep);
                _nbLabel = "取消";
                _pbLabel = "確定";
            }
        }

        // An empty message means no branch above prepared a dialog, so the action runs directly.
        if (StringUtils.isEmpty(_message)) {
            onConfirmRun.run();
        } else {
            TextView tv = new TextView(getContext());
            tv.setText(_title);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setPadding(0, dpToPx(20), 0, 0);
            tv.setGravity(Gravity.CENTER); // 使文本居中显示
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_dismiss_tips_title_size));

            // The positive button runs the confirm action. The neutral button has no listener, so
            // it only closes the dialog and the user stays on this screen.
            AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                    .setCustomTitle(tv)
                    .setMessage(Html.fromHtml(_message))
                    .setPositiveButton(_pbLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirmRun.run();
                        }
                    })
                    .setNeutralButton(_nbLabel, null)
                    .create();
            // Button styling waits until onShow because the dialog's buttons and message view only
            // exist after the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    int padding = dpToPx(6);

                    // The button's parent is cast to LinearLayout and its params to
                    // FrameLayout.LayoutParams, which depends on how the platform dialog lays out
                    // its buttons.
                    Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout var5 = (LinearLayout) btn.getParent();
                    ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) var5.getLayoutParams();
                    lp.setMargins(padding, padding, padding, padding * 2);
                    var5.setLayoutParams(lp);
                    btn.setTextColor(Color.BLUE);
                    btn.setTextSize(dpToPx(6));

                    btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    var5 = (LinearLayout) btn.getParent();
                    lp = (FrameLayout.LayoutParams) var5.getLayoutParams();
                    lp.setMargins(padding, padding, padding, padding * 2);
                    var5.setLayoutParams(lp);
                    btn.setTextColor(Color.BLUE);
                    btn.setTextSize(dpToPx(6));

                    // Centers the HTML message that setMessage placed in the platform's message
                    // view.
                    TextView message = dialog.findViewById(android.R.id.message);
                    message.setGravity(Gravity.CENTER);
                }
            });
            dialog.show();
        }
    }

    /**
     * 請求退出
     */
    private void requestExit(boolean goNext) {

        // Both the toolbar back button (false) and the next button (true) go through this method.
        this.checkUploadAndExit(goNext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were not OK are ignored entirely.
        if (resultCode == -1) {
            // Request code 4 is the next-step activity started by goToNextStep. Its OK result is
            // passed up and this screen closes.
            if (requestCode == 4) {
                log.debug("onActivityResult callback, reqcod: 4");
                this.setResult(-1, data);
                this.finish();
            }

            if (resultCode == -1) {
                // Request code 13 reads the camera's result format; every other code reads the
                // explorer picker's result.
                List imgList = requestCode == 13 ? CameraActivity.getResultUris(data) : ExplorerActivity.getResultUris(data);
                if (imgList != null && !imgList.isEmpty()) {
                    // 12 is the code startPicker uses for the house picker; the 25 matches the
                    // house cap.
                    if (requestCode == 12) {
                        this.addPickedImages(this.houseImgView, this.houseAdapter, this.houseCountView, imgList, 25);
                    }

                    // 11 is the code startPicker uses for the layout picker, capped at 1.
                    if (requestCode == 11) {
                        this.addPickedImages(this.layoutImgView, this.layoutAdapter, this.layoutCountView, imgList, 1);
                    }

                    if (requestCode == 13) {
                        // Camera shots only add to the existing local selection.
                        boolean prevSkipRemote = this.skipRemote;
                        // With skipRemote forced to true, addPickedImages keeps existing local
                        // picks; without it, any local image missing from the camera's list would
                        // be dropped. The previous value is restored right after.
                        this.skipRemote = true;
                        this.addPickedImages(this.houseImgView, this.houseAdapter, this.houseCountView, imgList, 25);
                        this.skipRemote = prevSkipRemote;
                    }
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before buildContent, because building reads params, the scale settings
        // and uploadMgr.
        super.onCreate(savedInstanceState);
        log.debug("onCreate callback");
        this.initData();
        this.buildContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted permissions resume the picker for whichever group asked. A denial shows a dialog
        // whose button opens this app's system settings page.
        if (hasPermissions(grantResults)) {
            log.debug("the ext storage & camera granted");
            // Matched against the codes passed to setLimit by the two rows' buttons.
            if (requestCode == this.reqHouse) {
                this.pickHouseImages();
            } else if (requestCode == this.reqLayout) {
                this.pickLayoutImage();
            }

        } else {
            (new AlertDialog.Builder(this)).setTitle("提醒").setMessage("您的照片目前無法存取，請至「設定」開啟相機、檔案和媒體權限").setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The intent uses the platform's application-details settings action, with
                    // this app's package as the data URI.
                    Intent _intent = new Intent();
                    _intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    _intent.setData(Uri.fromParts("package", Post2Activity2.this.getPackageName(), (String) null));
                    Post2Activity2.this.startActivity(_intent);

                }
            }).setCancelable(true).create().show();
        }
    }

    /**
     * Merges picked URIs into one adapter's items, refreshes the view and label, then asks
     * uploadMgr to start uploads for both groups. The passed list is changed in place, and
     * maxLimit does not affect the merge.
     */
    public void addPickedImages(PostImgView _femaleImgView, ImageAdapter _femaleAdapter, TextView _countView, List<? extends Uri> _imgList, int maxLimit) {
        // 取得可用adapter資料物件
        List<ImageItem> newList = _femaleAdapter.getItems();

        // 已選過的本地圖片：在新清單中者不重複加入，不在者移除
        if (!this.skipRemote) {
            // The explorer returns the whole local selection, so this loop syncs against it.
            // Example: items [A, B, R] with R remote and a returned list [B, C]: A is removed, B
            // stays and leaves the list, and only C is appended, giving [B, R, C].
            for (Iterator<ImageItem> itr = newList.iterator(); itr.hasNext(); ) {
                ImageItem imgItem = itr.next();
                Uri _uri = imgItem.getUri();
                // Remote images and items without a URI are never pruned here.
                if (_uri != null && !isRemoteUri(_uri)) {
                    // Removing the URI from the incoming list stops an already-present local image
                    // from being added twice.
                    if (_imgList.contains(_uri)) {
                        _imgList.remove(_uri);
                    } else {
                        // The iterator's remove is used so the list can shrink during the loop
                        // without a concurrent modification error.
                        itr.remove();
                    }
                }

            }
        }

        // 保存地址集合
        for (Uri _obj : _imgList) {
            // New items are always appended after the existing ones.
            ImageItem _img = _femaleImgView.new ImageItem();
            _img.setUri(_obj);
            newList.add(_img);
        }
        // The count label is updated from the merged list size, so it counts remote and local
        // items together.
        _femaleAdapter.notifyDataSetChanged();

        // 更新數量文字
        this.updateCountText(_countView, newList.size());

        _femaleImgView.onUpdated();

        // Both adapters are handed over, not just the one that changed.
        this.uploadMgr.startUploads(Arrays.asList(new ImageAdapter[]{
                houseAdapter,
                layoutAdapter
        }));

    }

    /**
     * The second argument is a group cap, not an activity request code: 1 (from pickLayoutImage)
     * selects the layout picker with result code 11, and any other value selects the house picker
     * with code 12.
     */
    public void startPicker(int maxLimit, int requestCode) {
        if (this.isRepeatTap()) {
            return;
        }
        // The group's current local URIs are passed to the picker along with the remaining count.
        if (requestCode == 1) {
            Intent intent = ExplorerActivity.newIntent(Post2Activity2.this, maxLimit, layoutAdapter.getLocalUris());
            this.startActivityForResult(intent, 11);
        } else {
            Intent intent = ExplorerActivity.newIntent(Post2Activity2.this, maxLimit, houseAdapter.getLocalUris());
            this.startActivityForResult(intent, 12);
        }
    }

    public void pickHouseImages() {

        // Free house slots. Example: with 22 items, 25 − 22 = 3 are left. At zero or below, a
        // toast with the 25 limit is shown instead of the picker.
        int textLength = this.getRemainingHouseSlots();
        if (textLength <= 0) {
            Toast.makeText(this, String.format(this.getString(R.string.img_modify_action_limit), 25), Toast.LENGTH_LONG).show();
        } else {
            this.startPicker(textLength, 25);
        }
    }

    public void pickLayoutImage() {
        // Example: with the one allowed layout image already present, 1 − 1 = 0, so only the toast
        // is shown.
        int textLength = 1 - this.layoutAdapter.getCount();
        if (textLength <= 0) {
            Toast.makeText(this, String.format(this.getString(R.string.img_modify_action_limit), 1), Toast.LENGTH_LONG).show();
        } else {
            this.startPicker(textLength, 1);
        }
    }

    /**
     * Turns each stored URL string into an item. A missing "images" key gives an empty list rather
     * than null.
     */
    public List<ImageItem> loadHouseImages(PostImgView _imgView) {
        List<ImageItem> _imgs = new ArrayList<>();
        // Unchecked cast: the map value is assumed to be a list of strings.
        List<String> _tmp = (List<String>) this.params.get("images");
        if (_tmp != null) {
            for (String url : _tmp) {
                ImageItem _img = _imgView.new ImageItem();
                _img.setUri(Uri.parse(url));
                _imgs.add(_img);
            }
        }
        return _imgs;
    }

    public List<ImageItem> loadLayoutImages(PostImgView _imgView) {
        List<ImageItem> _imgs = new ArrayList<>();
        List<String> _tmp = (List<String>) this.params.get("layout_images");
        if (_tmp != null) {
            for (String url : _tmp) {
                ImageItem _img = _imgView.new ImageItem();
                _img.setUri(Uri.parse(url));
                _imgs.add(_img);
            }
        }
        return _imgs;
    }

    /**
     * 將文字中的已選數量換成目前數量
     */
    public void updateCountText(TextView tv, int count) {
        // The current label text is used as the template, so the fixed cap after the slash carries
        // over.
        CharSequence text = tv.getText();
        // The pattern matches non-digits, then a number, then "/digits", and swaps in the count.
        // Example: "已選擇 0/25" with count 7 becomes "已選擇 7/25".
        text = text.toString().replaceAll("([\\D]+)\\d+(/\\d+)", String.format("$1%s$2", count));
        tv.setText(text);
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when none matches.
     */
    public ImageItem findImageById(ImageAdapter _adt, int _id) {
        for (ImageItem img : _adt.getItems()) {
            if (img.getId() == _id) {
                return img;
            }
        }
        return null;
    }

    /**
     * Scans the whole list, so every item with the id is removed and the label is rewritten after
     * each removal.
     */
    public void removeImageById(ImageAdapter _adt, int _id, TextView _tv) {
        List<ImageItem> items = _adt.getItems();
        for (Iterator<ImageItem> itr = items.iterator(); itr.hasNext(); ) {
            ImageItem img = itr.next();
            if (img.getId() == _id) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                itr.remove();
                updateCountText(_tv, items.size());
            }
        }
    }

    /**
     * The pressed state is added first because a StateListDrawable uses the first state set that
     * matches. The empty set added last matches every state.
     */
    public StateListDrawable makeGreenButtonBg() {
        GradientDrawable norbg = new GradientDrawable();
        norbg.setShape(GradientDrawable.RECTANGLE);
        norbg.setColor(Color.parseColor("#60a30e"));
        GradientDrawable prebg = new GradientDrawable();
        prebg.setShape(GradientDrawable.RECTANGLE);
        prebg.setColor(Color.parseColor("#70af0e"));
        StateListDrawable bkg = new StateListDrawable();
        // A lighter green is shown only while the button is pressed.
        bkg.addState(new int[]{android.R.attr.state_pressed}, prebg);
        bkg.addState(new int[]{}, norbg);
        return bkg;
    }

    /**
     * Rounded gray background with a 16dp corner radius, used by both rows' pick buttons.
     */
    public StateListDrawable makeGrayButtonBg() {
        GradientDrawable norbg = new GradientDrawable();
        norbg.setColor(Color.parseColor("#999999"));
        norbg.setShape(GradientDrawable.RECTANGLE);
        norbg.setCornerRadius((float) this.dpToPx(16));
        StateListDrawable bkg = new StateListDrawable();
        // The same drawable is used for both states, so the color does not change when pressed.
        bkg.addState(new int[]{android.R.attr.state_pressed}, norbg);
        bkg.addState(new int[]{}, norbg);
        return bkg;
    }

    /**
     * Produces the key that deletions are recorded under and that filterRemoteNotIn compares
     * against, so both must use this same function.
     */
    public String extractImageKey(String url) {
        // Drops the scheme, the path, a trailing underscore plus one letter before the extension,
        // and an optional query. Example: a URL ending in "/photo_m.jpg?v=12" becomes "photo.jpg".
        // A URL that does not match comes back unchanged.
        return url.replaceFirst("^(?:https?://)(?:(?:.+?/)+)?(.+?)_[a-zA-Z](\\.[\\w]+)(\\?[^=]+?=?\\d+)?", "$1$2");
    }

    /**
     * Also gives the camera's shot limit in buildTopBar.
     */
    public final int getRemainingHouseSlots() {
        return 25 - this.houseAdapter.getCount();
    }

    /**
     * Keeps every item whose upload has not failed, remote or local. goToNextStep stores the
     * result under "images" or "layout_images".
     */
    public List<String> collectKeptUrls(ImageAdapter _adapter) {

        List<String> urls = new ArrayList<>();
        for (int i = 0; i < _adapter.getCount(); ++i) {
            ImageItem _img = (ImageItem) _adapter.getItem(i);
            Uri _uri = _img.getUri();
            // Failed uploads are left out; every other item's URI string is added.
            if (_img.isUploadFailed()) {
            } else {
                urls.add(_uri.toString());
            }
        }
        return urls;
    }

    /**
     * Keeps only non-remote URIs, meaning picks and camera shots still held as device URIs.
     */
    public List<String> collectLocalUrls(ImageAdapter _adapter) {

        List<String> urls = new ArrayList<>();
        for (int i = 0; i < _adapter.getCount(); ++i) {
            ImageItem _img = (ImageItem) _adapter.getItem(i);
            Uri _uri = _img.getUri();
            if (isRemoteUri(_uri)) {
            } else {
                urls.add(_uri.toString());
            }
        }
        return urls;
    }

    /**
     * For local items that have not failed, adds the URL the upload reported. Items with no
     * uploaded URL yet are skipped.
     */
    public List<String> collectNewUploadedUrls(ImageAdapter _adapter) {

        List<String> urls = new ArrayList<>();
        for (int i = 0; i < _adapter.getCount(); ++i) {
            ImageItem _img = (ImageItem) _adapter.getItem(i);
            Uri _uri = _img.getUri();
            // Remote items were already on the listing, so they have no new upload to report.
            if (isRemoteUri(_uri)) {
            } else if (_img.isUploadFailed()) {
            } else {
                String uploadedUrl = _img.getUploadedUrl();
                if (!StringUtils.isEmpty(uploadedUrl)) {
                    urls.add(uploadedUrl);
                }
            }
        }
        return urls;
    }

    /**
     * Keeps only remote URLs whose extracted key is not in removedList. Local URLs are always
     * dropped here.
     */
    public List<String> filterRemoteNotIn(List<String> srcUrls, List<String> removedList) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < srcUrls.size(); ++i) {
            String url = srcUrls.get(i);
            // Removal keys are only compared for remote URLs, the only ones whose keys were ever
            // recorded.
            if (isRemoteUrl(url)) {
                String key = this.extractImageKey(url);
                if (!removedList.contains(key)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * A repeated tap returns early. Otherwise the work is posted to the main thread, params are
     * rebuilt from both adapters, and the next activity is started.
     */
    public void goToNextStep() {

        if (this.isRepeatTap()) {
            return;
        }

        (new Handler(this.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                // Its result comes back to onActivityResult as request code 4.
                Intent intent = new Intent(Post2Activity2.this, Post2Activity3S2Video.class);

                // 設定照片資料
                {
                    // All output keys are cleared first because each list below is only put when
                    // non-empty. Without this, values from the incoming extra or an earlier call
                    // would be passed on unchanged.
                    params.remove("drop_images");
                    params.remove("drop_layout_images");
                    params.remove("new_images");
                    params.remove("new_layout_images");
                    params.remove("new_uploaded_images");
                    params.remove("new_layout_uploaded_images");
                    params.remove("images");
                    params.remove("layout_images");
                    params.remove("image_keep");
                }

                // 把local圖片url存入
                {
                    // Local URIs go out under new_images; the layout group uses new_layout_images.
                    List<String> localUrls = Post2Activity2.this.collectLocalUrls(houseAdapter);
                    if (!localUrls.isEmpty()) {
                        params.put("new_images", localUrls);
                    }
                }
                {
                    List<String> localLayoutUrls = Post2Activity2.this.collectLocalUrls(layoutAdapter);
                    if (!localLayoutUrls.isEmpty()) {
                        params.put("new_layout_images", localLayoutUrls);
                    }
                }
                // 上傳成功的local url
                {
                    // Upload result URLs go out separately from the local URIs they came from.
                    List<String> uplodedUrls = Post2Activity2.this.collectNewUploadedUrls(houseAdapter);
                    if (!uplodedUrls.isEmpty()) {
                        params.put("new_uploaded_images", uplodedUrls);
                    }
                }
                {
                    List<String> layoutUplodedUrls = Post2Activity2.this.collectNewUploadedUrls(layoutAdapter);
                    if (!layoutUplodedUrls.isEmpty()) {
                        params.put("new_layout_uploaded_images", layoutUplodedUrls);
                    }
                }
                // 保留原images
                List<String> keepHouseImgs = new ArrayList<>();
                {
                    // "images" is both read at startup by loadHouseImages and rewritten here, with
                    // failed uploads left out.
                    List<String> urls = Post2Activity2.this.collectKeptUrls(houseAdapter);
                    if (!urls.isEmpty()) {
                        params.put("images", urls);
                        if (removedHouseUrls != null) {
                            // keepHouseImgs is filled only when the kept list is non-empty, so an
                            // empty house group adds no surface_image entry below.
                            keepHouseImgs = Post2Activity2.this.filterRemoteNotIn(urls, removedHouseUrls);
                        }
                    }
                }
                // 保留原layout_images
                List<String> keepLayoutImgs = new ArrayList<>();
                {
                    List<String> urls = Post2Activity2.this.collectKeptUrls(layoutAdapter);
                    if (!urls.isEmpty()) {
                        params.put("layout_images", urls);
                        if (removedLayoutUrls != null) {
                            keepLayoutImgs = Post2Activity2.this.filterRemoteNotIn(urls, removedLayoutUrls);
                        }
                    }
                }

                // 設定保留的
                Map<String, String> keepMap = new TreeMap<>();
                // Each group's kept remote URLs are joined with commas into one string.
                if (!keepHouseImgs.isEmpty()) {
                    keepMap.put("surface_image", StringUtils.join(keepHouseImgs, ","));
                }
                if (!keepLayoutImgs.isEmpty()) {
                    keepMap.put("layout_image", StringUtils.join(keepLayoutImgs, ","));
                }
                // Always put, even when empty, since the key was removed above.
                params.put("image_keep", keepMap);

                // 準備資料傳送
                params.put("com_qua", Post2Activity2.this.compressQuality);
                // The same scaling and quality values that initData read are passed on.
                params.put("sca_wid", Post2Activity2.this.scaleWidth);
                params.put("sca_hei", Post2Activity2.this.scaleHeight);
                // The cast works because initData created params as a TreeMap.
                intent.putExtra("dat", (TreeMap) params);
                // Started with request code 4, whose OK result makes onActivityResult pass the
                // data up and finish this screen.
                startActivityForResult(intent, 4);
            }
        });

    }

}
