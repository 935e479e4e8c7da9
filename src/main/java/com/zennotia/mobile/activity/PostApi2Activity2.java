/*
 * Lets the user pick, photograph, remove and retry uploads of house photos for a listing form
 * passed in through the Intent, then sends that form to the "item.publish.edit.item.five" API.
 * onCreate first copies the "dat" extra into formData and creates the upload manager, then builds
 * the view tree, whose image grid starts from formData's "fiveAgent_image" list. Picker and camera
 * results go through onActivityResult into onUrisSelected, which merges them into houseAdapter and
 * starts uploads. Deleting an image cancels its upload task and records the key of any removed
 * remote image. Leaving by the back or next button goes through exitAfterUploadCheck, which may
 * ask for confirmation before submitPost rewrites the image fields of formData and sendPost builds
 * and sends the request.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.PostImageUploadMgr;
import com.zennotia.mobile.manager.PostImageUploadMgr.ImageUploadStatusSummary;
import com.zennotia.mobile.ui.AreaRepository;
import com.zennotia.mobile.ui.PostImgView;
import com.zennotia.mobile.ui.PostImgView.ImageAdapter;
import com.zennotia.mobile.ui.PostImgView.ImageItem;
import com.zennotia.mobile.ui.PostImgView.OnImageActionListener;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ToolbarController;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.ViewUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PostApi2Activity2 extends AppBaseActivity{

	public static final Logger LOG = LoggerFactory.getLogger(PostApi2Activity2.class);

	/**
	 * Read from formData in loadIntentData and written back into formData by submitPost.
	 */
	public String objind;
	public String hid;
	public String userId;
	/**
	 * Compression quality and scale bounds from the app config. loadIntentData sets them before
	 * the view is built, and they go both to the upload manager and into the submitted form.
	 */
	public int compQuality;
	public int maxWidth;
	public int maxHeight;
	/**
	 * Raised by the number of images preloaded from formData when the picker section is built.
	 */
	public int imageCount;
	public PostImgView imageView;
	/**
	 * Set in addImagePickerSection. Its item list is what the count text, uploads, deletion and
	 * submission all read.
	 */
	public ImageAdapter houseAdapter;
	/**
	 * When non-null, it is included next to houseAdapter in upload starts, status checks and
	 * cancellation. Task keys whose first part is not "house" resolve to it.
	 */
	public ImageAdapter layoutAdapter;
	/**
	 * The "已選擇 n/25" label that updateCountText rewrites whenever the item list changes.
	 */
	public TextView countView;
	public PostImageUploadMgr uploadMgr;
	/**
	 * When true, onUrisSelected appends picked URIs without pruning existing local items. It
	 * starts from ExplorerActivity.isSkipRemote() and is forced true only while a camera result is
	 * handled.
	 */
	public boolean skipRemoteFilter;
	
	/** 記錄上一次選取的圖片 */
	public List<? extends Uri> selectedUris;
	/** 用於記錄被移除的遠端圖片key */
	public List<String> removedRemoteUrls = new ArrayList<>();
	/**
	 * A sorted copy of the Intent's "dat" map. The picker section reads its images, and submitPost
	 * replaces its image keys before it is sent.
	 */
	public Map<String, Object> formData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		LOG.debug("onCreate callback");

		// loadIntentData must run before buildLayout, because the image section reads formData,
		// maxWidth and maxHeight, and its listeners call uploadMgr.
		AreaRepository.initialize(this);

		// 1) 從 Intent 的 "dat" 取出 Map<String,Object>
		loadIntentData();

		// 2) 建立畫面
		buildLayout();
	}

	public void buildLayout() {

		// A vertical root: the inflated toolbar comes first, then the RelativeLayout that holds
		// the scrolling content and the bottom bar.
		LinearLayout root = new LinearLayout(this);
		root.setBackgroundColor(Color.WHITE);
		root.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		));
		root.setOrientation(LinearLayout.VERTICAL);

		// G) 頂部 Toolbar
		addToolbar(root);

		// B) RelativeLayout 包住 ScrollView + 底部列
		RelativeLayout relativeWrap = new RelativeLayout(this);
		LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		);
		relativeWrap.setLayoutParams(relParams);
		setContentView(root);  // 將 root 放到 Activity 中

		// C) 裡面放可捲動內容 ScrollView
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));
		// The scroll view and the bottom bar share relativeWrap. The bar is added later, so it is
		// drawn over the lower part of the scroll view; buildScrollContent ends with a spacer to
		// make up for this.
		relativeWrap.addView(scrollView);
		root.addView(relativeWrap);
		
		buildScrollContent(scrollView);

		// D) 底部固定區
		addBottomBar(relativeWrap);
	}

	public void buildScrollContent(ViewGroup root) {

		// ScrollView 裡的根 LinearLayout
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(containerParams);
		container.setOrientation(LinearLayout.VERTICAL);
		int pad = dpToPx(16);
		container.setPadding(pad, pad, pad, pad);
		root.addView(container);

		addImagePickerSection(container);

		// ---------------------------------
		// F) 預留空間 (給 bottom bar 高度)
		// ---------------------------------
		View fakeSpace = new View(this);
		// The 135dp spacer at the end of the scroll content lets the last images scroll clear of
		// the bottom bar that overlaps this area.
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			dpToPx(135)
		);
		fakeSpace.setLayoutParams(spaceParams);
		container.addView(fakeSpace);
	}

	public void addImagePickerSection(ViewGroup container) {
		int pad = dpToPx(16);

		// 1) Title: "房屋圖片： [已選擇 0/25]"
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		titleLayout.setLayoutParams(titleLayoutParams);
		container.addView(titleLayout);

		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		TextView tvTitle = new TextView(this);
		tvTitle.setLayoutParams(tvParams);
		tvTitle.setTextColor(Color.parseColor("#333333"));
		tvTitle.setTextSize(17);
		tvTitle.setText("房屋圖片：");
		titleLayout.addView(tvTitle);

		LinearLayout.LayoutParams tvParams2= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// The starting text must keep the form "<non-digits><count>/<max>", because
		// updateCountText swaps only the number before the slash.
		TextView tvCount = new TextView(this);
		countView = tvCount;
		tvCount.setLayoutParams(tvParams2);
		tvCount.setTextColor(Color.parseColor("#999999"));
		tvCount.setTextSize(17);
		tvCount.setText("已選擇 0/" + 25);
		titleLayout.addView(tvCount);

		// 2) 選擇按鈕
		LinearLayout buttonBox = new LinearLayout(this);
		// buttonBox fills the rest of titleLayout's width, and its right gravity pushes the button
		// to the right edge.
		buttonBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		buttonBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(dpToPx(96), dpToPx(32));
		
		RelativeLayout buttonParent = new RelativeLayout(getContext());
		buttonParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) buttonParent.getLayoutParams()).rightMargin = dpToPx(10);
		
		Button btnPickImage = new Button(this);
		buttonParent.addView(btnPickImage);
		btnPickImage.setLayoutParams(btnParams);
		btnPickImage.setText("選擇照片");
		ViewUtils.setBackgroundDrawable(btnPickImage, createGrayButtonBackground());
		btnPickImage.setTextSize(15);
		btnPickImage.setTextColor(Color.WHITE);
		
		btnPickImage.setPadding(0, 0, 0, 0);
		btnPickImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("onClick");

				// The picker opens only when isPendingState() is true. Otherwise the overlay is
				// dismissed and the click does nothing more.
				boolean isRenderFailed = !isPendingState();

				if (isRenderFailed) {
					dismissOverlay();
					return;
				}
				pickImages();
			}
		});
		buttonBox.addView(buttonParent);
		titleLayout.addView(buttonBox);
		
		LinearLayout imageLayout = new LinearLayout(this);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		imageLayout.setLayoutParams(imageLayoutParams);
		// Keeps the grid area 96dp tall even when no image is present.
		imageLayout.setMinimumHeight(dpToPx(96));
		container.addView(imageLayout);
		
		PostImgView imageView = new PostImgView(this);
		this.imageView = imageView;
		imageView.setExpanded(true);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		imageView.setLayoutParams(params2);
		((LinearLayout.LayoutParams) imageView.getLayoutParams()).topMargin = dpToPx(10);
		imageLayout.addView(imageView);
		// 從 formData 讀取已有的 fiveAgent_image 顯示在 PostImgView 上
		List<ImageItem> originList = loadFiveAgentImages(imageView);
		imageCount += originList.size();
		// ImageAdapter is an inner class of PostImgView, so it has to be created through this
		// imageView instance.
		ImageAdapter adapter = imageView.new ImageAdapter(this);
		adapter.setItems(originList);
		
		imageView.setImageSize(maxWidth, maxHeight);
		imageView.setHan(new OnImageActionListener() {

			@Override
			public void onImageClick(View v, Integer id) {
				LOG.debug("Del id: " + id);
				// The item is looked up before removal, because removeImageById drops it from the
				// list. Its URI decides whether the deletion must be remembered for submitPost.
				ImageItem item = findImageItemById(houseAdapter, id);
				// Cancels the item's upload task first, so no upload keeps running for an image
				// that is leaving the list.
				removeImage(id);
				// 記住被移除的遠端圖片key
	            Uri url = item.getUri();
				LOG.debug(String.format("url: %s, isRemote: %s", url, isRemoteUri(url)));
				if (isRemoteUri(url)) {
					PostApi2Activity2.this.removedRemoteUrls.add(stripUrlToKey(url.toString()));
				}
	            removeImageById(houseAdapter, id, countView);
	            houseAdapter.notifyDataSetChanged();
			}

			@Override
			public void onRetryClick(int id) {
				// Retries with the current item object, found by id in houseAdapter.
				uploadMgr.retryUpload(
					findImageItemById(houseAdapter, id),
					houseAdapter
				);
			}
			
            @Override public void onAction() {
                // Re-lays out the grid and refreshes the adapter when the upload manager reports a
                // change.
                PostApi2Activity2.this.imageView.requestLayout();
                houseAdapter.notifyDataSetChanged();
            }
			
            public void removeImage(int id) {
            	// The key comes from the manager, and getAdapter in loadIntentData expects it to
            	// split on "-" into exactly three parts.
            	String taskKey = uploadMgr.genTaskKey(houseAdapter, id);
            	uploadMgr.cancelTask(taskKey, houseAdapter, id);
            }
		});

		imageView.setAda(adapter);
		this.houseAdapter = adapter;
		updateCountText(countView, originList.size());
	}

	@Override
	public void onShowChanged(boolean isShow) {
		// Opening the picker is tied to the show event turning true; a hide does nothing.
		if (isShow) {
			pickImages();
		}
	}
	
	public ToolbarController toolBar;

	public void pickImages() {
		// The remaining count includes remote images, because calcRemainingSlots counts every
		// adapter item.
		int remain = calcRemainingSlots();

		// At or past the 25-image limit, a toast formatted with 25 is shown instead of opening the
		// picker.
		if (remain <= 0) {
			Toast.makeText(
				this,
				String.format(getString(2131951881), 25),
				Toast.LENGTH_LONG
			).show();
			return;
		}
		openExplorer(remain);
	}
	
	private void exitAfterUploadCheck(boolean isOnNextStep) {
		// Includes layoutAdapter only when it is set, so cancellation and the status summary cover
		// the same adapters.
		ImageAdapter[] adapters = layoutAdapter == null ? new ImageAdapter[] {houseAdapter} : new ImageAdapter[] {houseAdapter, layoutAdapter};
		final ImageAdapter[] adapterCopy = adapters;
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				// Every task of these adapters is cancelled before the activity submits or
				// finishes, whichever path is taken.
				uploadMgr.cancelTasks(adapterCopy);
				
				if (isOnNextStep) {
					submitPost();
				} else {
					finish();
				}
			}
		};
		
		// 依據狀況彈出提示 或直接執行callback
		String title, message, positive, neutral;
		// How the state is chosen: any running upload counts as allCancel. Otherwise only the
		// next-step path asks the manager for a summary, and going back while idle counts as
		// allDoneOrNone. For example, back pressed while idle finishes with no dialog, while next
		// pressed after one failed upload shows the partial-failure dialog.
		ImageUploadStatusSummary state = uploadMgr.isUploading() ? ImageUploadStatusSummary.allCancel : isOnNextStep ? uploadMgr.getStatusSummary(adapters) : ImageUploadStatusSummary.allDoneOrNone;
		if (state == ImageUploadStatusSummary.allDoneOrNone) {
			callback.run();
			return;
		} else {
        	// For failed states, the positive button continues with the callback and the neutral
        	// button returns to the picker.
        	if (ArrayUtils.contains(new ImageUploadStatusSummary[] {
        			ImageUploadStatusSummary.allFailed,
        			ImageUploadStatusSummary.someSuccessAndSomeFail
        		}, state)) {
        		title = "部分照片未上傳成功";
        		message = "<br>您可返回檢視並補齊照片，<br>或依現況繼續物件刊登";
        		positive = "下一步";
        		neutral = "返回";
        	} else if (state == ImageUploadStatusSummary.allCancel) {
        		title = "中斷上傳照片";
        		// The confirm text names the direction the user chose: next step or previous step.
        		String dstStr = isOnNextStep ? "下一步" : "上一步";
        		message = String.format("<br>中斷將取消照片儲存<br>確定要進行%s？", dstStr);
        		positive = "確定";
        		neutral = "取消";
        	} else {
        		// Any other summary leaves the message blank, and the check below then runs the
        		// callback without a dialog.
        		title = "";
        		message = "";
        		positive = "";
        		neutral = "";
        	}
		}
		
		if (StringUtils.isBlank(message)) {
			callback.run();
			return;
		}

        TextView customTitle = new TextView(getContext());
        customTitle.setText(title);
        customTitle.setTypeface(null, Typeface.BOLD);
        customTitle.setPadding(0, dpToPx(20), 0, 0);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131165374));

        // The positive button runs the same callback. The neutral button has no listener, so it
        // only closes the dialog and the user stays on this screen.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setCustomTitle(customTitle)
            .setMessage(Html.fromHtml(message))
            .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// 按 positive 執行 callback
                	callback.run();
                }
            })
            .setNeutralButton(neutral, null)
            .create();

        // The dialog buttons are only reachable once the dialog is shown, so they are styled in
        // the show listener. The casts require each button's parent to be a LinearLayout that
        // holds FrameLayout.LayoutParams.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            	{
    	            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    	            // 1) 設定文字顏色
    	            button.setTextColor(Color.BLUE);

    	            // 2) 取得 LinearLayout，以便動態調整外部間距
    	            View buttonLayout = (LinearLayout) button.getParent();
    	            android.widget.FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) buttonLayout.getLayoutParams();
    	            int extraMargin = (int) dpToPx(6);
    	            layoutParams.setMargins(extraMargin, extraMargin, extraMargin, extraMargin * 2);
    	            buttonLayout.setLayoutParams(layoutParams);  // 套用新的 margin

                	button.setTextColor(Color.BLUE);
                    button.setTextSize(dpToPx(6));
            	}

            	{
    	            // 3) 設定【中立按鈕】的外部間距與文字
    	            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    	            View neutralLayout = (LinearLayout) neutralButton.getParent();
    	            android.widget.FrameLayout.LayoutParams neutralParams = (android.widget.FrameLayout.LayoutParams) neutralLayout.getLayoutParams();
    	            int neutralMargin = dpToPx(6);
    	            neutralParams.setMargins(neutralMargin, neutralMargin, neutralMargin, neutralMargin * 2);
    	            neutralLayout.setLayoutParams(neutralParams);
                    neutralButton.setTextColor(Color.BLUE);               // 調整文字顏色
                    neutralButton.setTextSize(dpToPx(6)); 
            	}

                // 4) 使 message 置中
                TextView messageView = dialog.findViewById(android.R.id.message);
                // Centres the HTML message that was set through Html.fromHtml.
                messageView.setGravity(Gravity.CENTER);
            }
        });
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled picker, leave the list unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		// 1) 取得來自相簿 or 相機的結果
		List<? extends Uri> uris;
		// Request code 102 is the camera launched from the toolbar. Any other OK result, such as
		// 101 from openExplorer, is read as an explorer result.
		if (requestCode == 102) {
			uris = CameraActivity.getResultUris(data);
		} else {
			uris = ExplorerActivity.getResultUris(data);	
		}
		
		// An empty or missing result does nothing, so the current selection and uploads stay as
		// they are.
		if (uris == null || uris.isEmpty()) return;

		// 2) 記錄最新選取
		selectedUris = uris;

		// 3) 將這些 URI 全部加進 house imgview; camera shots only add to the existing local selection
		boolean prevSkipRemoteFilter = this.skipRemoteFilter;
		// A camera result turns on skipRemoteFilter for this call only, so its shots are added to
		// the current list without pruning. The earlier value is restored right after.
		this.skipRemoteFilter = prevSkipRemoteFilter || requestCode == 102;
		onUrisSelected(imageView, houseAdapter, countView, uris);
		this.skipRemoteFilter = prevSkipRemoteFilter;
	}
	
	/**
	 * @param uris 選取的URI清單
	 * @param imgv 該類型的IMGVIEW
	 * @param adpt 該類型的ADAPTER
	 * @param textView 顯示已選取數量的TEXTVIEW
	 * 
	 * 處理媒體選取完成後的數據及ui變化
	 */
	public void onUrisSelected(PostImgView imgv, ImageAdapter adpt, TextView textView, List<? extends Uri> uris) {
		// 1) 取得現有項目 (若有)
		List<ImageItem> existingItems = adpt.getItems();
        
		// 2) 將新選取的 URI 轉成 ImageItem 並併加到 existingItems
		if (!this.skipRemoteFilter) {
	        // The explorer was given the current local URIs, so its result is treated as the full
	        // local selection. Each existing local item still selected is taken out of uris to
	        // avoid a duplicate, and each one no longer selected is dropped. Remote and null-URI
	        // items stay. For example, items [A, B, remote R] with picked [B, C] become [B, R],
	        // and C is then appended, giving [B, R, C].
	        Iterator<ImageItem> imageIterator = existingItems.iterator();
	        while (imageIterator.hasNext()) {
	        	Uri imgUrl = imageIterator.next().getUri();
	            if (imgUrl == null)
					continue;
				if (isRemoteUri(imgUrl)) {
					continue;
				}
				boolean exists = uris.contains(imgUrl);
				if (exists) {
					// This removes from the list that was passed in, which is the same list
					// onActivityResult stored in selectedUris.
					uris.remove(imgUrl);
				} else {
				    imageIterator.remove();
				}
			}
		}
		
		// Whatever is left in uris is appended after the existing items, each wrapped in a new
		// ImageItem.
		for (Uri uri : uris) {
            ImageItem imgItem = imgv.new ImageItem();
            imgItem.setUri(uri);
            
            existingItems.add(imgItem);
        }
        
		// 3) 更新 ImageAdapter 顯示
		adpt.notifyDataSetChanged();

		// 4) 更新已選取數量的文字
		updateCountText(textView, existingItems.size());

		// 5) 更新 PostImgView
		imgv.onUpdated();
		// Starts uploads only after the list is final, over houseAdapter plus layoutAdapter when
		// it is set.
		this.uploadMgr.startUploads(layoutAdapter == null ? Arrays.asList(houseAdapter) : Arrays.asList(houseAdapter, layoutAdapter));
	}

	/**
	 * Inflates the toolbar layout into root, so it lands above the content that buildLayout adds
	 * next. It then wraps the toolbar in a ToolbarController whose back action goes through the
	 * same upload check as leaving, but without submitting.
	 */
	public void addToolbar(ViewGroup root) {
		// 從 RES 佈局
		getLayoutInflater().inflate(2131558428, root);

		// 設定 toolbar
		toolBar = new ToolbarController(root)
			.setTitle(getString(2131952423))
			.setBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitAfterUploadCheck(false);
				}
			});
		
		// The camera button appears only when CameraActivity reports a camera.
		if (CameraActivity.isCameraAvailable()) {
			toolBar.showButton("拍照").setButtonListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int remainingSlots = calcRemainingSlots();
					// Passes the free slot count to the camera intent. Request code 102 sends the
					// result to the camera branch of onActivityResult.
					startActivityForResult(CameraActivity.newIntent(PostApi2Activity2.this.getContext(), remainingSlots, true), 102);
					
				}
			}).styleButton(this);
		}
	}

	// ===================== E) 底部固定區 ====================
	public void addBottomBar(ViewGroup parentRel) {
		int appPadding = dpToPx(16);
		// 底部容器
		LinearLayout bottomBar = new LinearLayout(this);
		bottomBar.setBackgroundColor(Color.WHITE);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams botParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		// Pinned to the bottom of relativeWrap, over the scroll view; the spacer in
		// buildScrollContent makes room for it.
		botParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 緊貼底部

		bottomBar.setLayoutParams(botParams);

		LinearLayout noteTextWrapper =  new LinearLayout(this);
		noteTextWrapper.setGravity(Gravity.CENTER_VERTICAL);
		noteTextWrapper.setOrientation(LinearLayout.VERTICAL);
		noteTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		noteTextWrapper.setPadding(appPadding, appPadding, appPadding, 0);

		parentRel.addView(bottomBar);
		bottomBar.addView(noteTextWrapper);

		// 文字區塊
		TextView tvNote = new TextView(this);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		tvNote.setLayoutParams(tvParams);
		tvNote.setGravity(Gravity.CENTER);
		tvNote.setText("你可以先不上傳照片，直接儲存資料");
		tvNote.setTextSize(14);
		tvNote.setTextColor(Color.parseColor("#666666"));
		noteTextWrapper.addView(tvNote);

		// 按鈕區
		LinearLayout buttonBox = new LinearLayout(this);
		buttonBox.setOrientation(LinearLayout.VERTICAL);
		buttonBox.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonBox.setLayoutParams(boxParams);
		buttonBox.setPadding(0, appPadding, 0, 0);
		// This call replaces the padding set on the line above, so the box ends up with appPadding
		// on all four sides.
		buttonBox.setPadding(appPadding, appPadding, appPadding, appPadding);
		bottomBar.addView(buttonBox);

		// 下一步 按鈕
		Button btnNext = new Button(this);
		LinearLayout.LayoutParams btnNextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		btnNext.setLayoutParams(btnNextParams);
		btnNext.setGravity(Gravity.CENTER);
		btnNext.setText("下一步");
		btnNext.setTextSize(19);
		btnNext.setTextColor(Color.parseColor("#ffffff"));

		btnNext.setBackground(createSubmitBackground());
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.debug("onClick callback");
                // The next button takes the submitting path of exitAfterUploadCheck, which may
                // first show a dialog about failed or running uploads.
                PostApi2Activity2.this.exitAfterUploadCheck(true);
			}
		});
		buttonBox.addView(btnNext);

	}

	/**
	 * The pressed state is added before the empty state set, because StateListDrawable uses the
	 * first entry that matches and an empty set matches every state.
	 */
	public StateListDrawable createSubmitBackground() {
		// 非點擊狀態 (預設)
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setShape(GradientDrawable.RECTANGLE);
		normalDrawable.setColor(Color.parseColor("#60a30e"));

		// 點擊狀態
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		pressedDrawable.setColor(Color.parseColor("#70af0e"));
		
		StateListDrawable stateList = new StateListDrawable();
		stateList.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		stateList.addState(new int[]{}, normalDrawable);
		
		return stateList;
	}

	/**
	 * True only for a non-empty "hid" string in formData.
	 */
	public boolean hasHid() {
		String hid = (String) this.formData.get("hid");
		return hid != null && !hid.isEmpty();
	}

	/**
	 * Both branches return RESULT_OK. Only when formData has a non-empty "hid" does the result
	 * Intent carry "edited"=true.
	 */
	public void finishWithResult() {
		if (hasHid()) {
			Intent intent = new Intent();
			intent.putExtra("edited", true);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	/**
	 * Posting to the main looper keeps the reads of houseAdapter and formData on the UI thread,
	 * where the image list is also changed.
	 */
	public void submitPost() {

		// 確保在主執行緒執行 UI 操作
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// 重新更新貼文資料
				formData.remove("drop_images");
				formData.remove("drop_layout_images");
				formData.remove("new_images");
				formData.remove("new_layout_images");
				formData.remove("images");
				formData.remove("layout_images");
				formData.remove("image_keep");
				formData.remove("drop_fiveAgent_image");
				formData.remove("new_fiveAgent_image");
				formData.remove("fiveAgent_image");
				formData.remove("fiveAgent_image_keep");
	            
				{
		            // 新選取的本地圖片
		            List<String> localUriStrs = getNewLocalUris(houseAdapter);
		            if (!localUriStrs.isEmpty()) {
			            formData.put("new_fiveAgent_image", localUriStrs);
		            }
		            // 本地圖片已上傳完成的URL
		            List<String> uploadedHouseUrls = getUploadedUrls(houseAdapter);
		            if (!uploadedHouseUrls.isEmpty()) {
			            formData.put("new_fiveAgent_uploaded_images", uploadedHouseUrls);
		            }
				}
	            
	            List<String> imageKeep = new ArrayList<>();
	            // 所有圖片網址
	            List<String> uriList = getUriStrings(houseAdapter);
	            if (!uriList.isEmpty()) {
		            formData.put("fiveAgent_image", uriList);
	            	imageKeep = removedRemoteUrls == null ? imageKeep : filterNewRemoteUrls(uriList, removedRemoteUrls);
	            }
	            
	            // 保留的遠端網址 逗號隔開
	            Map<String, String> imgKeepMap = new TreeMap<>();
	            // 若無保留, map 中不會產生此Field
	            if (!imageKeep.isEmpty()) {
	            	// The kept URLs are joined with commas under the single key "fiveAgent_image".
	            	imgKeepMap.put("fiveAgent_image", StringUtils.join(imageKeep, ","));
	            }
	            // fiveAgent_image_keep is always set, as an empty map when nothing is kept.
	            formData.put("fiveAgent_image_keep", imgKeepMap);
            
	            // 寫入壓縮參數
                formData.put("com_qua", compQuality);
                formData.put("sca_wid", maxWidth);
                formData.put("sca_hei", maxHeight);
                formData.put("objind", objind);
	            
	            LOG.debug(">>>>>>>>>>>>>BEFORE> " + formData);

				sendPost(formData);
			}
		});
	}

	/**
	 * The progress shown here is dismissed by the failure callback, by the file-not-found branch,
	 * or by handleResponse.
	 */
	public void sendPost(Map<String, Object> sendData) {
		// 在此做API呼叫
		LOG.debug(("next callback"));
        showProgress();
        // Building HouseEditModel runs off the UI thread. The request itself is created and
        // executed back on the UI thread.
        new Thread(new Runnable() {

			@Override
			public void run() {

                // If the activity is already finishing, no model is built and no request is sent.
                if (isFinishing())
					return;
                try {
					// Building the model can throw a RuntimeException; one caused by a missing
					// image file is handled below.
					Map postData = new HouseEditModel(PostApi2Activity2.this, sendData).toExtendedMap();
                	logRequestData(sendData);
                	// The request is created and executed back on the UI thread, after the model
                	// has been built on this worker.
                	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							new ApiRequest(new ApiRequest.ApiCallback(PostApi2Activity2.this) {
								
					            @Override
					            public void onRequestFailed(ApiResponse response) {
					                LOG.warn(String.format("statusCode: %s", response.getStatusCode()));
					                try {
					                	// The finally block dismisses the progress even if showing
					                	// the toast throws.
					                	PostApi2Activity2.this.showToast(PostApi2Activity2.this.getString(2131952194));
					                } finally {
					                    PostApi2Activity2.this.dismissProgress();
					                }
					            }
					            
					            @Override
					            public void onRequestSuccess(ApiResponse response) {
					                handleResponse(response);
					            }
					            
					        }, "item.publish.edit.item.five", postData).createTask().execute();
							
						}
					});

				} catch (RuntimeException ex) {
					// 只處理找不到圖片檔的情況, 其餘重新拋出
					Throwable cause = ex.getCause();
					// Only a RuntimeException whose direct cause is a FileNotFoundException
					// becomes a toast; any other is rethrown on this worker thread.
					boolean hasNoCause = cause == null;
					if (hasNoCause || !(cause instanceof FileNotFoundException)) {
						throw ex;
					}
					runOnUiThread(new Runnable() {
						
						@Override 
						public void run() {
							PostApi2Activity2.this.showToast("無法存取圖片");
		                    PostApi2Activity2.this.dismissProgress();
						}
					});
				}
			}
		}).start();
	}

    public void logRequestData(Map<String, Object> sendData) {
    	// A TreeMap copy makes the log list its keys in sorted order and leaves sendData
    	// unchanged.
    	TreeMap<String,Object> orderedPostData = new TreeMap<String,Object>() {};
    	orderedPostData.putAll(sendData);

    	List<?> imageList = (List<?>) orderedPostData.get("fvagt_img");
		boolean isImageEmpty = imageList == null;
    	if (!isImageEmpty) {
	    	// Logs a size in place of the list; for example, three entries are logged as "(size:
	    	// 3)".
	    	orderedPostData.put("fvagt_img", String.format("(size: %s)", imageList.size()));
    	}
    	LOG.debug(orderedPostData.toString());
	}
    
	/**
	 * Outcomes: a missing "status" or "ehid" is only logged. Status "0" logs the server message
	 * and shows the generic failure toast. An empty "ehid" shows the server "message". Any other
	 * "ehid" finishes with a result. For example, {"status":"1","ehid":"42"} finishes. Parse
	 * errors are logged, and the finally block dismisses the progress in every case.
	 */
	public void handleResponse(ApiResponse response) {
        try {
			LOG.debug(response.getJsonData());

			JsonParser jparse = new JsonParser();
			JsonObject jobj = jparse.parse(response.getJsonData()).getAsJsonObject();
			if (!jobj.has("status")) {
				LOG.warn("there is no status");
				return;
			}
			String statusCode = jobj.get("status").getAsString();
			if (statusCode.equals("0")) {
				LOG.warn(jobj.get("message").getAsString());
				showToast(getString(2131952194));
				return;
			} else if (!jobj.has("ehid")) {
				LOG.warn("there is no ehid");
				return;
			} else {
				String id = jobj.get("ehid").getAsString();
				if (id.length() == 0) {
					showToast(jobj.get("message").getAsString());
					return;
				} else {
					finishWithResult();
				}
			}
        } catch (Exception ex) {
        	LOG.error("", ex);
        } finally {
			this.dismissProgress();
        }
	}

	public void loadIntentData() {
		Intent targetIntent = getIntent();
		// The "dat" extra must be present, because TreeMap's copy constructor throws
		// NullPointerException on a null map.
		Map<String, Object> onItemLoaded = (Map<String, Object>) targetIntent.getSerializableExtra("dat");
		this.formData = new TreeMap<>(onItemLoaded);
		this.onEventHandled("onItemLoaded---===", this.formData);
		
		String objind = (String) formData.get("objind"); 
		Integer usecode = (Integer) formData.get("usecode");
		String typecode = (String) formData.get("typecode");
		LOG.debug(String.format("received to objind: %s, usecode: %s, typecode: %s", objind, usecode, typecode));

		List<String> houseUriList = new ArrayList<String>();
		// "images" starts as an empty list; submitPost removes this key again before sending.
		formData.put("images", houseUriList);
		// 取得照片尺寸, 壓縮品質
		AppDataManager.AppConfigValues imageConfig = new AppDataManager(this).getConfig();
		this.maxHeight = imageConfig.getMaxHeight();
		this.maxWidth = imageConfig.getMaxWidth();
		this.compQuality = imageConfig.getCompQuality();
		
		// The upload manager is created before houseAdapter exists. Its callback reads the adapter
		// fields when it is called, not here.
		this.uploadMgr = new PostImageUploadMgr(this, new PostImageUploadMgr.UploadCallback(
		) {
			
			@Override
			public ImageAdapter getAdapter(String taskKey) {
				// For example, a key "house-x-y" splits into three parts and maps to houseAdapter,
				// and any other first part maps to layoutAdapter. A key that does not have exactly
				// three parts throws.
				String[] split = taskKey.split("-");
				if (split.length != 3) {
					throw new RuntimeException("請檢查#genTaskKey規則是否已更動");
				}
				return "house".equals(split[0]) ? PostApi2Activity2.this.houseAdapter : PostApi2Activity2.this.layoutAdapter;
			}
			
			@Override
			public ImageItem findImage(ImageAdapter adapter, int id) {
				return PostApi2Activity2.this.findImageItemById(adapter, id);
			}

			@Override
			public String getTaskType(ImageAdapter adapter) {
				// Compares by identity, so any adapter other than houseAdapter is typed as
				// "layout".
				return adapter == houseAdapter ? "house" : "layout";
			}
			
			@Override
			public String getUploadUrl() {
				// imageConfig is captured here, so the upload URL comes from the same config that
				// set the size and quality above.
				return imageConfig.getUploadUrl();
			}
		}, maxWidth, maxHeight, compQuality);
		
		this.objind = (String) formData.get("objind");
		this.userId = String.valueOf(formData.get("user_id"));
		this.hid = (String) formData.get("hid");
		this.skipRemoteFilter = ExplorerActivity.isSkipRemote();
	}
	
	public List<String> filterNewRemoteUrls(List<String> remoteUrlStrings, List<String> compareKeys) {
        List<String> maybeRemoteUris = new ArrayList<>();
        for (int i = 0; i < remoteUrlStrings.size(); i++) {
        	String urlStr = remoteUrlStrings.get(i);
			if (!isHttpUrl(urlStr))
				continue;
			String strippedUrlStr = stripUrlToKey(urlStr);
			boolean isRemovedUrl = compareKeys.contains(strippedUrlStr);
			if (!isRemovedUrl) {
				maybeRemoteUris.add(urlStr);
			}
		}
		return maybeRemoteUris;
	}

	public boolean isRemoteUri(Uri uri) {
		return isHttpUrl(uri.toString());
	}

	public boolean isHttpUrl(String url) {
		return url.matches("^https?://.+$");
	}

	/**
     * 取originNetworkUrl字串, 經過剪斷與非遠端網址後所剩原圖key
	 * */
	public String stripUrlToKey(String originNetworkUrl) {

		final String pattern = "^(?:https?://)(?:(?:.+?/)+)?(.+?)_[a-zA-Z](\\.[\\w]+)(\\?[^=]+?=?\\d+)?";
		String repl = "$1$2";
		String ret = originNetworkUrl.replaceFirst(pattern, repl);
		return ret;
	}

	private int calcRemainingSlots() {
		// Counts every item, remote or local; for example, 20 items leave 5 slots.
		return 25 - houseAdapter.getCount();
	}

	// ===================== H) 其他 ======================

	public void openExplorer(int remain) {
		// The explorer is given the current local URIs and request code 101, and onUrisSelected
		// relies on its result being the full local selection.
		Intent exIntent = ExplorerActivity.newIntent(this, remain, houseAdapter.getLocalUris());

		startActivityForResult(exIntent, 101);
	}

	public List<String> getUriStrings(ImageAdapter imageAdapter) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < imageAdapter.getCount(); i++) {
			// Lists every item, remote or local, in adapter order.
			ImageItem imgItem = (ImageItem) imageAdapter.getItem(i);
			Uri locaUri = imgItem.getUri();
			result.add(locaUri.toString());
		}

		return result;
	}

	public List<String> getUploadedUrls(ImageAdapter imageAdapter) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < imageAdapter.getCount(); i++) {
			ImageItem imgItem = (ImageItem) imageAdapter.getItem(i);
			Uri uri = imgItem.getUri();

			// 只考慮本地: 非網址,非失敗, 再取有服務器狀態
			boolean isNetrowk = isRemoteUri(uri);
			boolean isFailed = imgItem.isUploadFailed();
			if (isNetrowk || isFailed)
				continue;
			String uploadedUrl = imgItem.getUploadedUrl();;
			boolean isBlank = StringUtils.isBlank(uploadedUrl);
			if (isBlank)
				continue;

			result.add(uploadedUrl);
		}
		return result;
	}

	/**
	 * @param imgAdapter 最新圖片集
	 * @return new_fiveAgent_image 欄位需要的集合
	 * NOTE 返回的是檔案字串, 方便formData加入
	 */
	public List<String> getNewLocalUris(ImageAdapter imgAdapter) {
		List<String> newLocalUris = new ArrayList<>();
		for (int i = 0; i < imgAdapter.getCount(); i++) {
			ImageItem imgItem = (ImageItem) imgAdapter.getItem(i);
			Uri uri = imgItem.getUri();
			// Every non-http URI counts as new, whatever its upload state.
			if (isRemoteUri(uri)) continue;
			newLocalUris.add(uri.toString());
		}
		return newLocalUris;
	}

	public void removeImageById(ImageAdapter imgAdapter, int id, TextView countView) {
		List<ImageItem> items = imgAdapter.getItems();
		Iterator<ImageItem> it = items.iterator();
		
		while (it.hasNext()) {
			ImageItem item = it.next();
			// Removes every item with this id and updates the count after each removal.
			if (item.getId() == id) {
				it.remove();
				updateCountText(countView, items.size());
			}
		}

	}

	public void updateCountText(TextView countView, int currentCount) {
		String curCountStr = countView.getText().toString();
		// For example, "已選擇 0/25" with a count of 3 becomes "已選擇 3/25". The non-digit prefix and
		// the "/25" part are kept through $1 and $2.
		curCountStr = curCountStr.replaceAll("([\\D]+)\\d+(/\\d+)", String.format("$1%s$2", currentCount));
		countView.setText(curCountStr);
	}

	/**
	 * Returns the first item with this id, or null when none matches.
	 */
	public ImageItem findImageItemById(ImageAdapter imgAdapter, int id) {
		List<ImageItem> items = imgAdapter.getItems();
		
		for (ImageItem item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 建立灰色圓角按鈕的 Drawable (StateListDrawable)。
	 * 點擊與一般狀態皆為灰色。
	 */
	public StateListDrawable createGrayButtonBackground() {
		// 一般狀態下的 Drawable
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.parseColor("#999999")); // 灰色
		shape.setShape(GradientDrawable.RECTANGLE);
		// Both states use the same shape, so pressing the button does not change its look.
		shape.setCornerRadius(dpToPx(16)); // 圓角半徑

		// 建立 StateListDrawable
		StateListDrawable stateList = new StateListDrawable();
		// 點擊狀態
		stateList.addState(new int[] { android.R.attr.state_pressed }, shape);
		// 一般狀態
		stateList.addState(new int[] {}, shape);

		return stateList;
	}
	
	/**
	 * formData讀取fiveAgentImage放置在PostImgView
	 * */
	public List<ImageItem> loadFiveAgentImages(PostImgView imgView) {
		// A missing "fiveAgent_image" key gives an empty list; each string is parsed into an
		// ImageItem URI in its original order.
		List<ImageItem> imgItems = new ArrayList<>();
		List<String> urlStrings = (List<String>) formData.get("fiveAgent_image");
		if (urlStrings != null) {
			for (String st: urlStrings) {
				ImageItem item = imgView.new ImageItem();
				item.setUri(Uri.parse(st));
				imgItems.add(item);			
			}
		}
		return imgItems;
	}
}
