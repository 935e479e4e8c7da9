/*
 * Notification settings screen: one switch per notification kind, loaded from
 * "recom.notify.get.list" and saved one at a time through "recom.notify.set.open". onCreate hides
 * the switches, attaches a change listener to each, and calls loadSwitchStates. applySwitchStates
 * then fills in and reveals the switches, and shows the advance section only when MemberManager
 * reports the member as publishable. The shared flag listenersActive is cleared while switches are
 * set from server data, so those programmatic changes do not send updates back. Each user toggle
 * calls updateSwitchSetting with its func key.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class NtSetActivity extends AppBaseActivity {
   public ToolbarController toolbar;
   public SwitchCompat      recommendSwitch;
   public SwitchCompat      newItemSwitch;
   public SwitchCompat      priceSwitch;
   public SwitchCompat      searchSubscribeSwitch;
   public SwitchCompat      advanceSwitch;
   public View              advanceContainer;
   public View              searchSubscribeContainer;
   /**
    * While false, every switch listener returns without sending an update.
    */
   public boolean           listenersActive = true;

   /**
    * No parameters are sent. The anonymous callback routes success to applySwitchStates and
    * failure to showRequestError.
    */
   public void loadSwitchStates() {
      showProgress();

      Map<String, Object> params = new HashMap<>();
      ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(this) {
         @Override
         public void onRequestFailed(ApiResponse response) {
            showRequestError(response);
         }

         @Override
         public void onRequestSuccess(ApiResponse response) {
            applySwitchStates(response);
         }
      }, "recom.notify.get.list", params);
      request.execute();
   }

   public void showRequestError(ApiResponse response) {
      LOG.debug("onRequestFailed callback");
      LOG.warn(String.format("onErr: %s", response.getMessage()));
      // Logs the failure message, then calls cancelRequests.
      cancelRequests();
   }

   public void updateSwitchSetting(final String func, boolean isOpen) {
      showProgress();

      // LinkedHashMap keeps "func" ahead of "isOpen" in the request parameters.
      Map<String, Object> params = new LinkedHashMap<>();
      params.put("func", func);
      params.put("isOpen", isOpen);

      // The same pair is echoed as state data, so the reply handler knows which switch and value
      // the reply confirms.
      Map<String, Object> stateData = new LinkedHashMap<>();
      stateData.put("func", func);
      stateData.put("isOpen", isOpen);
      ApiRequest request = new ApiRequest(new ApiRequest.ApiCallback(this) {
         @Override
         public void onRequestFailed(ApiResponse response) {
            showRequestError(response);
         }

         @Override
         public void onRequestSuccess(ApiResponse response) {
            try {
               // An empty body or a "result" of false shows the general error toast and changes no
               // switch. The finally block still dismisses progress.
               if (response.empty()) {
                  LOG.warn("empty");
                  showToast(getString(R.string.error_general));
                  return;
               }
               JsonParser parser = new JsonParser();
               JsonObject  obj    = parser.parse(response.getJsonData()).getAsJsonObject();
               if (!obj.get("result").getAsBoolean()) {
                  LOG.warn("failed");
                  showToast(getString(R.string.error_general));
                  return;
               }

               String        func = (String)((Map<String, Object>)response.getStateData()).get("func");
               Boolean       isOpen = (Boolean)((Map<String, Object>)response.getStateData()).get("isOpen");
               SwitchCompat  target = null;

               // Maps the echoed func back to its switch. An unknown func, or a null isOpen,
               // leaves every switch untouched.
               if ("item_recommend".equals(func)) {
                  target = recommendSwitch;
               } else if ("item_new".equals(func)) {
                  target = newItemSwitch;
               } else if ("item_price".equals(func)) {
                  target = priceSwitch;
               } else if ("advance".equals(func)) {
                  target = advanceSwitch;
               } else if ("search_subscribe".equals(func)) {
                  target = searchSubscribeSwitch;
               }

               if (target != null && isOpen != null) {
                  target.setChecked(isOpen);
               }
            } catch (Exception e) {
               LOG.warn(e.getMessage());
            } finally {
               dismissProgress();
            }
         }
      }, "recom.notify.set.open", params, stateData);
      request.execute();
   }

   public void applySwitchStates(ApiResponse response) {
      try {
         // Any nonzero status counts as failure. The switches stay hidden, and dismissProgress still runs
         // in finally.
         if (response.getStatusCode() != 0) {
            showToast(getString(R.string.notify_get_failed));
            return;
         }

         JSONObject  obj    = new JSONObject(response.getJsonData());
         // "item", "newItem" and "itemPrice" are required: getBoolean throws if one is missing,
         // the catch logs it, and the switches stay hidden. "advance" is optional and defaults to
         // false.
         boolean     item   = obj.getBoolean("item");
         boolean     newItem = obj.getBoolean("newItem");
         boolean     price  = obj.getBoolean("itemPrice");
         boolean     advance = obj.has("advance") && obj.getBoolean("advance");
         // Listeners are muted so that loading server values does not send them straight back as
         // changes.
         listenersActive = false;
         recommendSwitch.setChecked(item);
         newItemSwitch.setChecked(newItem);
         priceSwitch.setChecked(price);
         // The search-subscribe row is shown only when the reply has the key and the layout has
         // the container. Otherwise the container is hidden.
         if (obj.has("searchSubscribe") && null != searchSubscribeContainer) {
            searchSubscribeSwitch.setChecked(obj.getBoolean("searchSubscribe"));
            searchSubscribeContainer.setVisibility(View.VISIBLE);
         } else if (null != searchSubscribeContainer) {
            searchSubscribeContainer.setVisibility(View.GONE);
         }
         listenersActive = true;

         recommendSwitch.setVisibility(View.VISIBLE);
         newItemSwitch.setVisibility(View.VISIBLE);
         priceSwitch.setVisibility(View.VISIBLE);

         // The advance switch's parent and advanceContainer are both hidden in onCreate and
         // revealed only here, for publishable members. The switch is set with listeners muted.
         if (new MemberManager(this).isPublishable()) {
            ViewGroup  container = (ViewGroup)advanceSwitch.getParent();
            container.setVisibility(View.VISIBLE);
            listenersActive = false;
            advanceSwitch.setChecked(advance);
            listenersActive = true;
            advanceContainer.setVisibility(View.VISIBLE);
         }
      } catch (Exception e) {
         LOG.warn(e.getMessage());
      } finally {
         dismissProgress();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ntset);
      toolbar = new ToolbarController(this)
         .setTitle("通知設定");
      recommendSwitch = (SwitchCompat)findViewById(R.id.alsta);
      newItemSwitch = (SwitchCompat)findViewById(R.id.alnew);
      priceSwitch = (SwitchCompat)findViewById(R.id.alpri);
      searchSubscribeSwitch = (SwitchCompat)findViewById(R.id.alsubscribe);
      advanceSwitch   = (SwitchCompat)findViewById(R.id.adv_alert);
      advanceContainer  = findViewById(R.id.adv);
      searchSubscribeContainer = findViewById(R.id.alsubscribe_group);
      // Every switch and both optional sections start hidden until applySwitchStates runs.
      recommendSwitch.setVisibility(View.GONE);
      newItemSwitch.setVisibility(View.GONE);
      priceSwitch.setVisibility(View.GONE);
      if (null != searchSubscribeContainer) {
         searchSubscribeContainer.setVisibility(View.GONE);
      }
      advanceContainer.setVisibility(View.GONE);
      ((ViewGroup)advanceSwitch.getParent()).setVisibility(View.GONE);
      // Each listener maps its switch to the func key that updateSwitchSetting sends and later
      // matches in its reply handler.
      recommendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("item_recommend", isChecked);
         }
      });
      newItemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("item_new", isChecked);
         }
      });
      priceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("item_price", isChecked);
         }
      });
      priceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("item_price", isChecked);
         }
      });
      advanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("advance", isChecked);
         }
      });
      searchSubscribeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!listenersActive) return;
            updateSwitchSetting("search_subscribe", isChecked);
         }
      });
      loadSwitchStates();
   }

   @Override
   public void onNewIntent(Intent intent) {
      LOG.debug("onNewIntent callback");
      super.onNewIntent(intent);
      setIntent(intent);

      // Settings are fetched again for each new intent, going through the same applySwitchStates
      // path.
      loadSwitchStates();
   }
}
