/*
 * Drives one screen of a multi-step listing form. It copies the listing map passed in the "dat"
 * extra, shows a PropertyFormView over it, and forwards the form's address lookups to server
 * requests whose results fill the form's pickers. When the form reports its fields, stale keys are
 * dropped from the shared map and the new values merged in. The map then goes to a next screen
 * chosen by listing kind and company. When a child screen returns OK for request code 4, this
 * screen passes that result up and closes, so the chain of screens unwinds together.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.PropertyFormView;
import com.zennotia.mobile.ui.HouseEditModel;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.ui.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.browser.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.reflect.TypeToken;

import com.zennotia.acmn.net.ApiEndpoints;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class Post2Activity3 extends AppBaseActivity {
	public static final Logger LOGGER = LoggerFactory.getLogger(Post2Activity3.class);
	public ToolbarController header;
	/**
	 * Listing fields shared with the form and passed to the next step; readIntentData always
	 * builds it as a TreeMap, which the cast in submitToNextStep relies on.
	 */
	public Map<String, Object> data;
	public PropertyFormView formView;
	/**
	 * Listing kind read from the "dat" map; isSale treats exactly "S" as a sale.
	 */
	public String objind;
	/**
	 * Filled in initViews and stored in data under mOriSuitableUses just before leaving this step.
	 */
	public List<String> suitableUses;

	/**
	 * Static bridge used by the form listener; the value is true only when showError actually
	 * displayed a dialog.
	 */
	public static boolean checkAndAlert(Post2Activity3 activity, boolean isValid, String message) {
		return activity.showError(isValid, message);
	}

	public static List getSuitableUses(Post2Activity3 context) {
		return context.suitableUses;
	}

	public static boolean isSaleActivity(Post2Activity3 activity) {
		return activity.isSale();
	}

	private boolean isSale() {
		// Case-sensitive, so "s" counts as not a sale; objind must already be set by
		// readIntentData.
		return objind.equals("S");
	}

	// clears the fields this step fills in again before the form's values are merged
	public void removeStaleFields() {
		// Before readIntentData has run there is nothing to clear.
		if (data==null) {
			return;
		}
		// A key absent from the map is skipped without effect, and any key not listed here
		// survives into the next step.
		data.remove("road");
		data.remove("lane");
		data.remove("alley");
		data.remove("addr_num");
		data.remove("addr1");
		data.remove("zipcode");
		data.remove("floors_max");
		data.remove("floors");
		data.remove("surfloors");
		data.remove("community");
		data.remove("bedrooms");
		data.remove("livingrooms");
		data.remove("bathrooms");
		data.remove("balcony");
		data.remove("findate_months");
		data.remove("findate");
		data.remove("findateUnknow");
		data.remove("totalsize");
		data.remove("is_size_including_parkings");
		data.remove("mainsize");
		data.remove("reg_garagesize");
		data.remove("basesize");
		data.remove("listprice");
		data.remove("is_price_including_parkings");
		data.remove("parkings_price");
		data.remove("basesize");
		data.remove("subsize");
		data.remove("sharesize");
		data.remove("othersize");
		data.remove("is_sharesize_including_parkings");
		data.remove("single_price");
		data.remove("parkings_kind");
		data.remove("parkings");
		data.remove("partitionDesc");
		data.remove("partition");
		data.remove("manage");
		data.remove("securityfee");
		data.remove("remark");
		data.remove("rental");
		data.remove("property_right");
		data.remove("rental_include_etc");
		data.remove("rental_include");
		data.remove("deposit");
		data.remove("deposit_m");
		data.remove("store_rent_day");
		data.remove("short_rent");
		data.remove("immigrate_date");
		data.remove("sex");
		data.remove("pet");
		data.remove("cook");
		data.remove("landlord");
		data.remove("identity");
		data.remove("equipment");
		data.remove("furniture");
		data.remove("chamber");
		data.remove("property_open_pattern");
	}

	public boolean isCompanyPost() {
		// True only when hid is non-empty and company is set to something other than RKA or RKP.
		// For example, hid "12" with company "RKA" gives false, and with company "X" gives true.
		// Both values are cast to String, so each must be stored as a String or be absent.
		String hid = (String) this.data.get("hid");
		String companyValue = (String) this.data.get("company");
		return (hid!=null
				&&!hid.isEmpty()
				&&companyValue!=null
				&&!(companyValue.equals("RKA")||companyValue.equals("RKP")));
	}

	/**
	 * Runs nothing while isRepeatTap() is true. Otherwise the hand-off is posted to the main
	 * looper, so it runs after the current callback returns. At that point data already holds the
	 * merged form fields.
	 */
	public void submitToNextStep() {
		if (isRepeatTap()) {
			return;
		}
		Handler handler=new Handler(getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Saved before the map is serialized, so the next step receives the suitable uses
				// computed in initViews.
				Post2Activity3.this.data.put("mOriSuitableUses", Post2Activity3.getSuitableUses(Post2Activity3.this));
				Post2Activity3 thisActivity=Post2Activity3.this;
				// Sale listings go to the remark step and all others to Post2Activity2; a company
				// post overrides either choice.
				Intent intent=new Intent(thisActivity, Post2Activity3.isSaleActivity(thisActivity)?Post2Activity3S1Remark.class:Post2Activity2.class);
				if (Post2Activity3.this.isCompanyPost()) {
					LOGGER.debug("company: "+data.get("company"));
					intent=new Intent(thisActivity, Post2Activity5.class);
				}
				// The cast holds because data is a TreeMap, which is Serializable; request code 4
				// is the one onActivityResult checks.
				intent.putExtra("dat", (TreeMap)data);
				Post2Activity3.this.startActivityForResult(intent, 4);
			}
		});
	}

	/**
	 * Only zipcode goes to the server; road is kept for onAreaLoaded, which uses it to choose
	 * between preselecting a district and opening the roads dialog.
	 */
	public void loadAreaByZipcode(String zipcode, String road) {
		showProgress();
		Map<String,String> params=new HashMap<>();
		params.put("zipcode", zipcode);
		new ApiRequest(new ApiRequest.ApiCallback(this) {
		    @Override
		    public void onRequestFailed(ApiResponse response) {
				// dismissProgress still runs in finally if cancelRequests throws.
				LOGGER.warn(String.format("statusCode: %s", response.getStatusCode()));
				try {
					Post2Activity3.this.cancelRequests();
				} finally {
					Post2Activity3.this.dismissProgress();
				}
			}

		    @Override
		    public void onRequestSuccess(ApiResponse response) {
				Post2Activity3.this.onAreaLoaded(response, road);
			}
		}, ApiEndpoints.ROADS, params).execute(new Void[0]);
	}

	/**
	 * Every path ends in dismissProgress, including the missing-key return. A parse error is not caught
	 * here and propagates after dismissProgress runs.
	 */
	public void onAreaLoaded(ApiResponse response, String areaVal) {
		LOGGER.debug("onAreaLoaded callback");
		try {
			JsonParser jsonParser=new JsonParser();
			JsonObject json=jsonParser.parse(response.getJsonData()).getAsJsonObject();
			// A response without roads shows a hint toast and returns, leaving the form unchanged.
			if (!json.has("roads")) {
				LOGGER.warn("there is no roads");
				showToast(getString(R.string.postal_code_select_district));
				return;
			}
			Gson gson=new Gson();
			List<String> roads=gson.fromJson(json.get("roads"),new TypeToken<ArrayList<String>>(){}.getType());
			// A non-null areaVal fills the district items with it as the current value; null opens
			// the road picker instead, and only if the form exists.
			if (areaVal!=null) {
				formView.setDistrictItems(roads, areaVal);
			} else if (formView!=null) {
				formView.showRoadsDialog(roads);
			}
		} finally {
			dismissProgress();
		}
	}

	public void loadCommunityByZipcode(String zipcode, String addr) {
		showProgress();
		Map<String,String> params=new HashMap<>();
		params.put("zipcode", zipcode);
		// StringUtils.isEmpty covers both null and "", so an empty address is sent as no address
		// at all.
		if (!StringUtils.isEmpty(addr)) {
			params.put("address", addr);
		}
		new ApiRequest(new ApiRequest.ApiCallback(this) {
		    @Override
		    public void onRequestFailed(ApiResponse response) {
				LOGGER.warn(String.format("statusCode: %s", response.getStatusCode()));
				try {
					Post2Activity3.this.cancelRequests();
				} finally {
					Post2Activity3.this.dismissProgress();
				}
			}

		    @Override
		    public void onRequestSuccess(ApiResponse response) {
				Post2Activity3.this.onCommunityLoaded(response, addr);
			}
		}, ApiEndpoints.COMMUNITIES, params).execute(new Void[0]);
	}

	/**
	 * Unlike the area and section handlers, any exception here, including a parse error, is logged
	 * and turned into the same hint toast instead of propagating; the progress indicator is
	 * dismissed either way.
	 */
	public void onCommunityLoaded(ApiResponse response, String areaVal) {
		try {
			JsonParser jsonParser=new JsonParser();
			JsonObject json=jsonParser.parse(response.getJsonData()).getAsJsonObject();
			if (!json.has("result")) {
				LOGGER.warn("there is no community");
				showToast(getString(R.string.postal_code_select_district));
				return;
			}
			Gson gson=new Gson();
			List<String> communities=gson.fromJson(json.get("result"),new TypeToken<ArrayList<String>>(){}.getType());
			formView.showCommunityDialog(communities);
		} catch (Exception e) {
			LOGGER.warn(e.getMessage());
			showToast(getString(R.string.postal_code_select_district));
		} finally {
			dismissProgress();
		}
	}

	/**
	 * Only zipcode is sent; addr travels unchanged to onLandSectionsLoaded as its fieldsJson
	 * argument.
	 */
	public void loadLandSections(String zipcode, String addr) {
		showProgress();
		Map<String,String> params=new HashMap<>();
		params.put("zipcode", zipcode);
		new ApiRequest(new ApiRequest.ApiCallback(this) {
		    @Override
		    public void onRequestFailed(ApiResponse response) {
				LOGGER.warn(String.format("statusCode: %s", response.getStatusCode()));
				try {
					Post2Activity3.this.cancelRequests();
				} finally {
					Post2Activity3.this.dismissProgress();
				}
			}

		    @Override
		    public void onRequestSuccess(ApiResponse response) {
				Post2Activity3.this.onLandSectionsLoaded(response, addr);
			}
		}, ApiEndpoints.LAND_SECTIONS, params).execute(new Void[0]);
	}

	public void onLandSectionsLoaded(ApiResponse response, String fieldsJson) {
		LOGGER.debug("==>onLandAreaLoaded callback");
		try {
			JsonParser jsonParser=new JsonParser();
			JsonObject json=jsonParser.parse(response.getJsonData()).getAsJsonObject();
			if (!json.has("landSectionList")) {
				LOGGER.warn("there is no sections");
				showToast(getString(R.string.postal_code_select_district));
				return;
			}
			Gson gson=new Gson();
			// The TypeToken gives Gson the element type, so each entry becomes a
			// PropertyFormView.LandSection rather than a generic map.
			List<PropertyFormView.LandSection> section=gson.fromJson(json.get("landSectionList"),new TypeToken<ArrayList<PropertyFormView.LandSection>>(){}.getType());
			formView.setSectionItems(section, fieldsJson);
		} finally {
			dismissProgress();
		}
	}

	public void initViews(ViewGroup parentView) {
		getLayoutInflater().inflate(R.layout.activity_h_post2_a3, parentView);
		HouseEditModel listing = new HouseEditModel(getContext(), data);
		// Built over a shallow copy of data, so keys this second model adds or removes never reach
		// data; the first model only supplies the toolbar title.
		suitableUses=new HouseEditModel(getContext(), new TreeMap<>(data), true).withLandMode(false).getLandSuitableUses();
		header=new ToolbarController(parentView)
			.setTitle(listing.getPageTitle())
			.setBackListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View onClick) {
		            // Finishing without setResult leaves the caller with RESULT_CANCELED.
		            Post2Activity3.this.finish();
		        }
		    });
	}

	public final boolean showError(boolean isValid, String message) {
		// Returns false without a dialog for valid input or a null or empty message; isValid false
		// with a non-empty message shows the dialog and returns true.
		if (isValid||StringUtils.isEmpty(message)) {
			return false;
		}
		AlertDialog dialog=(ViewUtils.createMessageDialog(getContext(), message)).setPositiveButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface onClick, int which) {
	            // Tapping the positive button moves focus to the form field from getHnameEdt.
	            Post2Activity3.this.formView.getHnameEdt().requestFocus();
	        }
	    }).create();
		ViewUtils.showDialog(getContext(), dialog);
		dialog.show();
		return true;
	}

	public void readIntentData() {
		Intent intent=getIntent();
		// Copying into a new TreeMap keeps data sorted by key and separate from the intent's map;
		// the dat extra must be present, since TreeMap's copy constructor rejects null.
		this.data=new TreeMap<>((Map)intent.getSerializableExtra("dat"));
		this.objind=(String)data.get("objind");
		// usecode and typecode are read only for the log line, but the casts still require an
		// Integer and a String.
		Integer usecode=(Integer)data.get("usecode");
		String typecode=(String)data.get("typecode");
		LOGGER.debug(String.format("received to objind: %s, usecode: %s, typecode: %s", objind, usecode, typecode));
		// A new listing has no images yet; the builder takes no null.
		LOGGER.debug("images: "+(data.get("images")==null?null:new ReflectionToStringBuilder(data.get("images"))));
		LOGGER.debug("layout_images: "+(data.get("layout_images")==null?null:new ReflectionToStringBuilder(data.get("layout_images"))));
	}

	@Override
	public void onActivityResult(int code, int result, Intent data2) {
		super.onActivityResult(code, result, data2);
		// Any other result or request code leaves this screen open for further editing.
		if (result==RESULT_OK&&code==4) {
			setResult(RESULT_OK, data2);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewUtils.setStatusBarColor2(this, Color.BLACK);
		super.onCreate(savedInstanceState);
		// Must run before initViews, which builds its models from data.
		readIntentData();
		RelativeLayout rootViews=new RelativeLayout(this);
		RelativeLayout.LayoutParams params=ViewFactory.createRelativeMatchParams();
		rootViews.setLayoutParams(params);
		LinearLayout layout1=new LinearLayout(this);
		layout1.setOrientation(LinearLayout.VERTICAL);// 1
		layout1.setBackgroundColor(Color.WHITE);
		layout1.setLayoutParams(params);
		initViews(layout1);// container with header
		rootViews.addView(layout1);
		setContentView(rootViews);
		// The field is assigned only after the listener is set; callbacks reach it through
		// this.formView once a server response or dialog tap arrives.
		PropertyFormView formView=new PropertyFormView(this);
		layout1.addView(formView);// form-view
		LOGGER.debug(data.toString());
		formView.setDat(data);
		formView.setHan(new PropertyFormView.AddressListener() {
	            @Override
	            public void onFieldsReady(View onDid, Map<String, Object> fields) {
					LOGGER.debug("onSubmit callback");
					LOGGER.debug(fields.toString());
					// Stale keys are removed first and the form's fields merged last, so values
					// from this form replace what earlier steps stored.
					Post2Activity3.this.removeStaleFields();
					// Both spellings of the urban land zone key are removed from the form's fields
					// as well as from data, so neither source passes them on.
					Post2Activity3.this.data.remove("urban_land_zones");
					fields.remove("urban_land_zones");
					Post2Activity3.this.data.remove("urbanLandZones");
					fields.remove("urbanLandZones");
					Post2Activity3.this.data.putAll(fields);
			        LOGGER.debug("All: "+Post2Activity3.this.data.toString());
		            Post2Activity3.this.submitToNextStep();
	            }

	            @Override
	            public void onAddressEdit(View fields, String zipcode, String district, String section) {
					LOGGER.debug("onLandArea callback");
					LOGGER.debug("zipcode: "+zipcode+", area: "+district+", road: "+section);
					// The section value becomes the addr of loadLandSections and so ends up as the
					// fieldsJson given to setSectionItems.
					Post2Activity3.this.loadLandSections(zipcode,section);
	            }

	            @Override
	            public void onAreaSelected(View view, String zipcode, String district, String section) {
					LOGGER.debug("onArea callback");
					LOGGER.debug("zipcode: "+zipcode+", area: "+district+", road: "+section);
					// section becomes the road argument, so a non-null section preselects a
					// district when the roads arrive.
					Post2Activity3.this.loadAreaByZipcode(zipcode,section);
	            }

	            @Override
	            public void onCancel2() {
		            Post2Activity3.this.openUrl("faq_publish", null, true);
	            }

	            @Override
	            public void onCommunityToggled(boolean isValid, String message) {
					// The boolean from checkAndAlert is ignored; the dialog itself is the
					// feedback.
					checkAndAlert(Post2Activity3.this,isValid,message);
	            }

	            @Override
	            public void onCommunityClick(View view, String zipcode, String address) {
					LOGGER.debug("onComm - zipcode: "+zipcode+", addr: "+address);
					Post2Activity3.this.loadCommunityByZipcode(zipcode,address);
	            }


	        });
		this.formView=formView;
		View nextButton=formView.getNextBtn();
		ViewUtils.watchKeyboardVisibility(this, new ViewUtils.KeyboardListener() {
		    @Override
		    public void onHeightChanged(int height) {
		        // Hidden on every keyboard height change and shown again only when the keyboard is
		        // hidden.
		        nextButton.setVisibility(View.GONE);
		    }

			@Override
			public void onKeyboardHidden() {
				nextButton.setVisibility(View.VISIBLE);
			}
	    });
		// The button is attached to the root RelativeLayout, not the vertical column, and the
		// spacer is added after that.
		rootViews.addView(nextButton);
		this.formView.addSpacerAfterNextButton();
	}
}
