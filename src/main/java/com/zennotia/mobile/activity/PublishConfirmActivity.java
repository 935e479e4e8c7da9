/*
 * Confirms publishing sale items under a plan before the request is sent. initViews reads the plan
 * from the "bundle" extra and the items from "pubItems". It lists up to ten item names, or shows
 * the single item in EditItem.sellItemTemp when the list is null or empty. The confirm button
 * shows a progress dialog and calls publishItems. requestCallback then either opens
 * PublishAdResultActivity in its publish view or shows a toast, and dismisses the progress dialog
 * in both cases.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiRequest.ApiCallback;
import com.zennotia.acmn.net.ApiRequest.ApiRequestCallback;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.BasicProduct;
import com.zennotia.mobile.data.EditItem;
import com.zennotia.mobile.data.SimpleItem;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刊登確認
 */

@Deprecated
public class PublishConfirmActivity extends PubItemActivity {
	/**
	 * Read from the bundle in initViews and forwarded unchanged to the result screen under
	 * "basicProduct".
	 */
	public BasicProduct product;
	/**
	 * Null or empty means single-item mode, which publishes EditItem.sellItemTemp.
	 */
	public ArrayList<SimpleItem> pubItems = null;
	public Button cancelButton;

	/**
	 * Back returns false without calling the superclass handler; other keys return true without
	 * any action.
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

		// The layout must be set before initViews looks up its views.
		setContentView(2131558492);

		initViews();
	}

	/**
	 * 服務器回應處理
	 */
	public ApiRequestCallback requestCallback = new ApiCallback(this) {
		@Override
		public void onRequestFailed(ApiResponse response) {
			dismissProgress();
			Toast.makeText(getSelf(), getString(2131952194),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(ApiResponse response) {
			String jsonData = response.getJsonData();
			try {
				JSONObject json = new JSONObject(jsonData);
				int st = Integer.valueOf(json.getString("st"));

				// Only st 1 counts as success; any other value shows the failure toast and keeps
				// this screen open.
				if (st == 1) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("basicProduct", product);
					
					// pubCounts is the list size, or 1 in single-item mode, so three items give 3.
					// "st" is sent as "1", so the result screen takes its publish view.
					Intent intent = new Intent(getSelf(),
							PublishAdResultActivity.class)
							.putExtra("bundle", bundle).putExtra(
									"pubCounts",
									pubItems != null ? pubItems.size() : 1)
							.putExtra("st", String.valueOf(st));
					startActivity(intent);
					finishActivity(false);
				} else {
					Toast.makeText(getSelf(),
							getString(2131952194),
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs after both st outcomes and after a caught JSONException, because the catch does
			// not return.
			dismissProgress();
		}
	};

	/**
	 * Collects each item's hid as a string, or the one hid from sellItemTemp, and sends the list
	 * under "hids". The stockListUpdate flag is set as soon as the request is queued, before any
	 * reply.
	 */
	public void publishItems() {
		Map<String, Object> parms = new HashMap<String, Object>();
		ArrayList<String> itemIds = new ArrayList<String>();

		ArrayList<SimpleItem> pubItemList = getPubItems();

		if (pubItemList != null && pubItemList.size() > 0) {
			for (SimpleItem item : pubItemList) {
				itemIds.add(item.getHid().toString());
			}
		} else {
			itemIds.add(String.valueOf(EditItem.sellItemTemp.getHid()));
		}

		parms.put("hids", itemIds);
		new ApiRequest(requestCallback, "item.publish.multi.item", parms)
				.execute();
		
		EditItem.stockListUpdate = true; 
	}

	public ArrayList<SimpleItem> getPubItems() {
		return pubItems;
	}

	@SuppressWarnings("unchecked")
	public void initViews() {

		cancelButton = (Button) findViewById(R.id.cancel_button);
		new ToolbarController(this).setTitle(getString(2131951987))
				.setBackVisibility(View.INVISIBLE);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		product = (BasicProduct) bundle.getSerializable("basicProduct");
		// %d needs getQuota to return an integral value; the plan name and quota are shown in
		// orange.
		String html = String
				.format("本次將使用刊登方案：<font color='#ff8a00'>%s</font>,您尚有<font color='#ff8a00'>%d</font>筆可以使用",
						product.getName(), product.getQuota());
		TextView current = findViewById(R.id.areacode_text);
		current.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);

		LinearLayout layout = findViewById(R.id.goods_list_layout);
		layout.setOrientation(LinearLayout.VERTICAL);

		pubItems = getIntent().getParcelableArrayListExtra("pubItems");

		// Multi-item mode: the title shows the full count while the list stops after ten names.
		if (pubItems != null && pubItems.size() > 0) {
			TextView title = findViewById(R.id.num_tv);

			title.setText("刊登出售物件共 " + pubItems.size() + " 筆：");
			int count = 1;
			for (SimpleItem item : pubItems) {
				// At most ten names are added. The tenth ends with "...等" and gets a 40 bottom
				// margin; with 15 items, names 1 to 10 appear and the title says 15.
				if (count > 10) {
					break;
				}

				TextView tv = new TextView(this);
				tv.setText(count == 10 ? count + ". " + item.getHname() + "..."
						+ "等" : count + ". " + item.getHname());
				tv.setTextColor(Color.parseColor("#666666"));

				if (count == 10) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 0, 40);
					tv.setLayoutParams(lp);
				}

				layout.addView(tv);
				count++;
			}
			findViewById(R.id.cancel_AD_post_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showProgress("資料上傳中，請稍後");
							publishItems();
						}
					});
			// Only multi-item mode renames the cancel button; single-item mode keeps the layout's
			// text.
			cancelButton.setText("取消刊登");
		} else {
			// Single-item mode shows sellItemTemp's name with a 20 top and 40 bottom margin in
			// place of a list.
			TextView title = findViewById(R.id.num_tv);
			title.setText("刊登出售物件：\n"
					+ EditItem.sellItemTemp.getHname());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 20, 0, 40);
			title.setLayoutParams(lp);

			findViewById(R.id.cancel_AD_post_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showProgress("資料上傳中，請稍後");
							publishItems();
						}
					});
		}

		// Cancel closes the screen without sending any request.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
