/*
 * Runs the app's startup screen, deciding which screen opens next. onCreate records the launch
 * time, picks a layout and calls checkLaunchState. That goes through fetchStartStatus (FCM token
 * refresh), then fetchConfigThenContinue (config sync), then waitThenProceed, then
 * launchFirstScreen. Each step first calls isNoticeBlocking, which also starts a background fetch
 * of a server notice whose outcome reaches setLocationActive. Subscribe-condition push data
 * carried in the launching intent is copied into the intent that opens MainPageActivity.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.zennotia.acmn.net.ApiResponse;
import android.os.AsyncTask;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Config;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.LoadingImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

import app.browser.ViewUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 第一個要啟動的 Activity
 */
public class StartActivity extends AppBaseActivity {

	/**
	 * Wall-clock milliseconds set in onCreate; waitThenProceed measures the minimum splash time
	 * from it.
	 */
	public long launchTime;
	/**
	 * Only read by openNextActivity, where true opens GuideActivity instead of MainPageActivity.
	 */
	public boolean showGuide = false;

	public Dao<Config, String> configDao = null;

	public final Logger logger = LoggerFactory.getLogger(StartActivity.class);

	/**
	 * Any message with a positive what opens the next screen; zero or negative values are ignored.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what > 0) {
				openNextActivity();
			}
		}
	};

	/**
	 * Passing a non-null checkLocale makes checkNotice call setLocationActive with it before
	 * fetching, even when isActive() is false.
	 */
	public static boolean checkNoticeAndContinue(final StartActivity act, Boolean checkLocale) {
		return act.checkNotice(checkLocale);
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing StartActivity in the task instead of stacking a
	 * new one.
	 */
	public static Intent createIntent(Context ctx, boolean isClearStack) {
		Intent intent = new Intent(ctx, StartActivity.class);
		if (isClearStack) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		return intent;
	}

	public static Intent createSimpleLoadingIntent(Context ctx, boolean isClearStack) {
		Intent intent = new Intent(ctx, StartActivity.class);
		if (isClearStack) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		// onCreate only tests whether bgType is present, so any value selects the simple loading
		// layout.
		intent.putExtra("bgType", "simpleLoading");

		return intent;
	}

	public static Intent createSubscribeConditionIntent(Context ctx, MainPageActivity.SubscribeConditionPushIntentInfo info) {
		Intent intent = createIntent(ctx, true);

		intent.putExtra("forward_subscribe_condition_push", info);
		// NEW_TASK lets this intent be started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	/**
	 * Copies the push info under the key backToMainPageOpen, and only when it implements
	 * IIntentInfo; otherwise forwardIntent is left unchanged.
	 */
	public final void forwardSubscribeInfo(Intent forwardIntent) {
		Intent sourceIntent = getIntent();
		if (sourceIntent == null || !sourceIntent.hasExtra("forward_subscribe_condition_push")) {
			return;
		}

		Serializable subscribeInfo = sourceIntent.getSerializableExtra("forward_subscribe_condition_push");
		if (subscribeInfo instanceof IIntentInfo) {
			forwardIntent.putExtra("backToMainPageOpen", subscribeInfo);
		}
	}

	/**
	 * Returns true only when building or starting the notice request throws; a notice the server
	 * marks active arrives later and does not change this result.
	 */
	public final boolean isNoticeBlocking() {
		return checkNotice(null);
	}

	/**
	 * Returns false when isActive() is false and checkLocale is null; otherwise it starts the
	 * fetch and returns false, or true if starting it throws.
	 */
	public final synchronized boolean checkNotice(Boolean checkLocale) {
		boolean isActive = isActive();
		if (checkLocale != null && !isActive) {
			setLocationActive(checkLocale);
		} else if (!isActive) {
			return false;
		}

		try {
			// The t timestamp makes each request URL unique; together with the no-cache headers
			// this keeps any cache from serving an old notice.
			final String PROC_URL = String.format("%s%s?t=%s", System.getProperty("zennotia.server", ""), getString(R.string.app_notice_status_url), System.currentTimeMillis());

			new AsyncTask<String, Void, String>() {
				@Override
				public String doInBackground(String... urls) {
					StringBuilder output = new StringBuilder();
					HttpURLConnection conn = null;
					BufferedReader br = null;
					try {
						URL url = new URL(urls[0]);
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setUseCaches(false);
						conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
						conn.setRequestProperty("Pragma", "no-cache");
						conn.setRequestProperty("Expires", "0");

						br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							String line;
							while ((line = br.readLine()) != null) {
						      output.append(line);
						    }
							br.close();

						conn.disconnect();

						return output.toString();
					} catch (Exception e) {
						return null;
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (Exception ignored) {
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				@Override
				public void onPostExecute(String rsult) {
					// A null body (network or read failure) and an empty body both count as no
					// active notice.
					if (StringUtils.isEmpty(rsult)) {
						setLocationActive(false);
						return;
					}

					try {
						JSONObject json = new JSONObject(rsult);
						String title = json.getString("title");
						String text = json.getString("message");
						// Every result path ends in setLocationActive; only status true gives
						// true, and missing keys or bad JSON land in the catch as false.
						if (json.getBoolean("status")) {
							// A finishing activity cannot show a dialog, so the dialog is skipped
							// but the notice state is still set.
							if (!StartActivity.this.isFinishing()) {
								final Dialog dialog = ViewUtils.createTitledMessageDialog(getContext(), title, text).create();
								dialog.setCancelable(false);
								dialog.show();
							}

							setLocationActive(true);
							return;
						} else {
							setLocationActive(false);
							return;
						}
					} catch (Exception e) {
						setLocationActive(false);
						return;
					}
				}
			}.execute(PROC_URL);
		} catch (Exception e) {
			return true;
		}

		return false;
	}


	public void fetchConfigThenContinue() {

		if (isNoticeBlocking()) {
			return;
		}

		final AppDataManager mgr = new AppDataManager(StartActivity.this);
		mgr.syncConfigData(new AppDataManager.SyncResultCallback() {

			@Override
			public void onSyncResult(String reason) {

				// A sync failure re-checks the notice with setLocationActive(true) and logs, but
				// startup still continues to waitThenProceed.
				if (reason != null) {
					checkNoticeAndContinue(StartActivity.this, true);

					logger.error(reason);
				}

				waitThenProceed();
			}

		});
	}



	/**
	 * Target of the handler; if startActivity throws, the trace is printed and this screen stays
	 * open.
	 */
	public final void openNextActivity() {

		if (isNoticeBlocking()) {
			return;
		}

		logger.info("nextActivity callback");


		if (showGuide) {
			Intent tabIntent = new Intent(StartActivity.this, GuideActivity.class);
			startActivity(tabIntent);
		} else {
			try {
				Intent mainIntent = new Intent(StartActivity.this, MainPageActivity.class);
				forwardSubscribeInfo(mainIntent);
				startActivity(mainIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void waitThenProceed() {
		long startTime = new Date().getTime();
		// Example: launched at 1000 ms and called at 2200 ms gives delay 1200, so
		// launchFirstScreen runs 1800 ms later, 3000 ms after launch.
		long delay = startTime - launchTime;
		// 啟動畫面至少顯示 3 秒
		if (delay < 3000) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					launchFirstScreen();
				}
			}, 3000 - delay);
		} else {
			launchFirstScreen();
		}
	}

	/**
	 * The splash loading animation stops before the first screen opens.
	 */
	public void resetReferrer() {
		// The instanceof test also skips layouts without this view, where findViewById returns
		// null.
		View loading = findViewById(R.id.loading_img_view);
		if (loading instanceof LoadingImageView) {
			((LoadingImageView) loading).reset();
		}
	}

	public void launchFirstScreen() {
		if (isNoticeBlocking()) {
			return;
		}

		Intent intent;

		FcmConfigManager fcmMgr = new FcmConfigManager(this);
		String step = fcmMgr.getIntroStep();

		resetReferrer();
		// Intro step works as a small state machine: no value opens IntroActivity and stores 0; 0
		// moves to 1 and opens step 1 only when the member is publishable; anything else opens
		// MainPageActivity.
		if (step == null) {
			// 第一次使用app App
			fcmMgr.setIntroStep("0");
			intent = new Intent(this, IntroActivity.class);
		} else if (step.equals("0")) {
			if (new MemberManager(StartActivity.this).isPublishable()) {
				fcmMgr.setIntroStep("1");
				intent = new Intent(this, IntroActivity.class);
				intent.putExtra("step", "1");
			} else {
				intent = new Intent(this, MainPageActivity.class);
			}
		} else {
			intent = new Intent(this, MainPageActivity.class);
		}

		// Push info is forwarded only when the target is MainPageActivity, never to the intro
		// screens.
		if (intent.getComponent() != null && MainPageActivity.class.getName().equals(intent.getComponent().getClassName())) {
			forwardSubscribeInfo(intent);
		}

		startActivity(intent);
		finishActivity(false);
	}

	public void checkLaunchState() {
		logger.info("onStateChk callback");

		FcmConfigManager fcmMgr = new FcmConfigManager(this);
		fcmMgr.migrateFcmConfig();

		String state = fcmMgr.getAppState();
		// Startup continues only for no stored state, initApp or startUsed; any other state
		// returns and opens no next screen.
		if (state != null && !(state.equals("initApp") | state.equals("startUsed"))) {
			return;
		} else {
			fetchStartStatus();
		}
	}

	public void fetchStartStatus() {

		if (isNoticeBlocking()) {
			return;
		}

		FcmConfigManager fcmMgr = new FcmConfigManager(StartActivity.this);
		fcmMgr.refreshFcmToken(new FcmConfigManager.TokenCallback() {

			@Override
			public void onComplete(String token, String reason) {

				// As with config sync, a token failure is logged and re-checks the notice, but
				// config fetching still follows.
				if (reason != null) {
					checkNoticeAndContinue(StartActivity.this, true);

					logger.error(reason);
				}

				fetchConfigThenContinue();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.zennotia.mobile.activity.AppBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.info("onCreate callback");

		launchTime = new Date().getTime();

		Intent myIntent = getIntent();

		if (myIntent != null && myIntent.hasExtra("bgType")) {
			setContentView(R.layout.activity_start_simple_loading);

			// Only the simple loading layout gets this view configured; resetReferrer later stops
			// its animation.
			LoadingImageView loadingView = findViewById(R.id.loading_img_view);
			loadingView.setShadowColor(Color.parseColor("#2C2C2C"));
			loadingView.setLoadingStatus(true);
		} else {
			setContentView(R.layout.activity_start);
		}

		checkLaunchState();
	}

	@Override
	public void onStart() {

		logger.info("onStart callback");
		super.onStart();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 101 closes this screen; other codes are only passed to the superclass.
		switch (requestCode) {
		case 101:
			finish();
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotia.mobile.activity.AppBaseActivity#onRequestSuccess(com.zennotia.acmn.net.ApiResponse)
	 */
	@Override
	public void onRequestSuccess(ApiResponse data) {
	}

	/* (non-Javadoc)
	 * @see com.zennotia.mobile.activity.AppBaseActivity#onRequestFailed(com.zennotia.acmn.net.ApiResponse)
	 */
	@Override
	public void onRequestFailed(ApiResponse failResult) {
		// The dialog cannot be cancelled, so the only way out is OK, which finishes this screen.
		AlertDialog.Builder adb = new AlertDialog.Builder(ViewUtils.getThemedContext(this))
			.setCancelable(false)
			.setMessage(R.string.request_fail)
			.setPositiveButton(R.string.Ok, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
		adb.show();
	}
}
