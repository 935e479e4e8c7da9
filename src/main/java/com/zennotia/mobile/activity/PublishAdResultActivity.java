/*
 * Shows the result screen after a publish plan or ad purchase, choosing its layout from the "st"
 * intent extra. initViews binds the views and wires the detail and list buttons. It then calls
 * showPublishStatus when "st" is "1" and showAdStatus otherwise, and sets up the sliding menu
 * last. Both show methods read a "bundle" extra from the launching intent. In the publish path
 * without a purchase result, the primary button calls fetchPublishAmount, and requestCallback
 * turns the server reply into a BasicProduct and reopens PublishSelectActivity with it.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiRequest.ApiRequestCallback;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.BasicProduct;
import com.zennotia.mobile.data.BuyProductResult;
import com.zennotia.mobile.data.EditItem;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;

/**
 * 刊登方案結果
 * 
 */

@Deprecated
public class PublishAdResultActivity extends PubItemActivity {

	/**
	 * Filled either from the bundle in showPublishStatus or from the server reply in
	 * requestCallback, which forwards it to PublishSelectActivity.
	 */
	public BasicProduct product;
	public AlertDialog loadingDialog;

	public Button primaryButton;
	public Button detailButton;
	public Button listButton;
	
	public TextView titleText;
	public TextView descriptionText;
	public TextView infoText;
	public TextView messageText;
	public TextView expireText;

	/**
	 * 服務器回應處理
	 */
	public ApiRequestCallback requestCallback = new ApiCallback(this) {
		@Override
		public void onRequestFailed(ApiResponse response) {
			// Dismisses the dialog only when one exists and is showing, so a failure while no
			// dialog is up just shows the toast.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			Toast.makeText(getSelf(), getString(2131952194),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(ApiResponse response) {
			String jsonData = response.getJsonData();
			try {
				JSONObject json = new JSONObject(jsonData);

				String type = json.getString("type");
				// The "prods" field holds a JSON string that Gson maps onto BasicProduct; a
				// missing "type" or "prods" field throws JSONException, which is caught below and
				// leaves this screen open.
				product = new Gson().fromJson(json.getString("prods"),
						BasicProduct.class);

				Intent intent = new Intent(getSelf(),
						PublishSelectActivity.class);
				// CLEAR_TOP makes an existing PublishSelectActivity in the back stack come forward
				// with the activities above it removed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				// Stored under "basicProduct", the same key that showPublishStatus and
				// PublishConfirmActivity read.
				bundle.putSerializable("basicProduct", product);
				intent.putExtra("bundle", bundle);
				startActivityMaybe(intent, false);
				finishActivity(false);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends item.publish.get.amount with "hid" as a string only when getHid2 is non-null;
	 * otherwise the parameter map stays empty. The reply is handled by requestCallback.
	 */
	public void fetchPublishAmount() {
		Map<String, Object> parms = new HashMap<String, Object>();
		Long hid = getHid2();
		boolean none = hid == null ? true : false;
		if (!none) {
			parms.put("hid", hid.toString());
		}
		new ApiRequest(requestCallback, "item.publish.get.amount", parms)
				.execute();
	}

	/**
	 * Ad result view: the toolbar back icon toggles the sliding menu rather than leaving, the
	 * primary button opens a web page through ACTION_VIEW, and the detail button is hidden.
	 */
	public final void showAdStatus() {
		new ToolbarController(this).setTitle(getString(2131952240))
				.setToolbarImage(2131231290)
				.setBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						slidingMenu.toggle();
					}
				});
		primaryButton.setText(2131951789);

		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://my.property-portal.example/point/adcenter?t=point");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		detailButton.setVisibility(View.GONE);
		
		// The launching intent must carry a "bundle" extra, because the result is dereferenced
		// directly; only buyProductResult inside it may be absent.
		BuyProductResult buyProduct = (BuyProductResult) getIntent()
				.getBundleExtra("bundle").getSerializable("buyProductResult");
		
		if (buyProduct != null) {
			descriptionText.setText(2131952483);
			// %d needs getUsePoint to return an integral value; for example, 30 renders "共30點".
			String message = String.format("本次物件刊登物件廣告共%d點，因帳戶點數不足，無法開啟廣告。", buyProduct.getUsePoint());
			messageText.setText(message);
			String expire = String.format("系統將保存廣告訂單五天%s，儲值成功後，廣告將自動開啟", buyProduct.getExpireDate());
			expireText.setText(expire);
			
		} else {
			descriptionText.setText(2131952483);
			String message = String.format("本次物件刊登物件廣告失敗，無法開啟廣告。");
			messageText.setText(message);
		}
	}
	
	/**
	 * Publish result view; what it shows depends on whether the bundle holds a buyProductResult.
	 */
	public final void showPublishStatus() {
		new ToolbarController(this).setTitle(getString(2131952241))
				.setToolbarImage(2131231290)
				.setBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						slidingMenu.toggle();
					}
				});
		primaryButton.setText(2131951777);
		
		Bundle bundle = getIntent().getBundleExtra("bundle");
		messageText.setText(2131952242);
		
		BuyProductResult buyProduct = (BuyProductResult) bundle.getSerializable("buyProductResult");
		if (buyProduct != null) {
			
			// With a purchase result, the primary button goes to StockItemListCheckedActivity, and
			// the detail button stays visible.
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getSelf(),
							StockItemListCheckedActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityMaybe(intent, false);
					finishActivity(false);
				}
			});

			String status = getIntent().getStringExtra("type");
			// A "type" of "1" shows the plan name for one item. A "type" of "2" also shows the
			// points used and the remaining balance in titleText and hides descriptionText. For
			// example, usePoint 5 and userPoint 95 render "扣除點數5點，帳戶餘額95點". Any other value leaves
			// both texts as laid out.
			if ("1".equals(status)) {
				String message = String.format(
						"本次使用<font color='#ff8a00'>%s</font>刊登１筆", buyProduct.getGroupName());
				descriptionText
						.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
				
			} else if ("2".equals(status)) {
				String message = String.format(
						"本次使用<font color='#ff8a00'>%s</font>刊登１筆，扣除點數%d點，帳戶餘額%d點", 
						buyProduct.getGroupName(), buyProduct.getUsePoint(), buyProduct.getUserPoint());
				titleText.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
				descriptionText.setVisibility(View.GONE);
			}
			
		} else {
			// Without a purchase result, the product comes from the bundle's "basicProduct" and
			// the count from "pubCounts", which defaults to 0. %s prints the int as is, so 3
			// renders "刊登3筆".
			product = (BasicProduct) bundle.getSerializable("basicProduct");
			int pubCounts = getIntent().getIntExtra("pubCounts", 0);
			
			String html = String.format(
					"物件已進行刊登<br>本次使用<font color='#ff8a00'>%s</font>刊登%s筆",
					product.getName(), pubCounts);
			
			descriptionText.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
	
			// Fetches the publish amount again; the reply leads to PublishSelectActivity through
			// requestCallback.
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fetchPublishAmount();
				}
			});
			
			detailButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Views must be bound before either show method runs, since both set text, listeners and
	 * visibility on these fields.
	 */
	public void initViews() {
		primaryButton = (Button) findViewById(R.id.see_pub_button);
		detailButton = (Button) findViewById(R.id.item_detail_button);
		listButton = (Button) findViewById(R.id.item_list_button);
	
		detailButton.setText(2131951864);
		// The detail button opens SellItemDetailActivity3 for the hid held in the shared
		// EditItem.sellItemTemp.
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getSelf(), SellItemDetailActivity3.class)
						.putExtra("hid", EditItem.sellItemTemp.getHid())
						.putExtra("objind", "S"));
			}
		});
		
		listButton.setText(2131952021);
		// The list button opens the active item list for objind "S" and closes this screen.
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSelf(), ActiveItemListActivity.class).putExtra("objind", "S");
				startActivity(intent);
				finishActivity(false);
			}
		});
		
		titleText = (TextView) findViewById(R.id.bought_product_name);
		descriptionText = (TextView) findViewById(R.id.bought_items_single);
		infoText = (TextView) findViewById(R.id.bought_how);
		messageText = (TextView) findViewById(R.id.message_text);
		expireText = (TextView) findViewById(R.id.valid_days_text);
				
		
		// Only the exact string "1" selects the publish view; any other value, or no extra at all,
		// shows the ad view.
		String status = getIntent().getStringExtra("st");
		if ("1".equals(status)) {
			showPublishStatus();
		} else {
			showAdStatus();
		}
		
		initSlidingMenu();
	}

	/**
	 * Back returns false without calling the superclass handler; every other key returns true
	 * without any action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, because findViewById searches it.
		setContentView(2131558432);

		initViews();
	}

}
