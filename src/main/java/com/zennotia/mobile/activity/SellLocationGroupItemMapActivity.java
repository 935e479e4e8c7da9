/*
 * Shows a batch of sell or rent items as clustered markers on a Google map, and opens a bottom
 * sheet listing the items behind a tapped marker. The items arrive as JSON in the launching
 * intent. onCreate parses the extras and asks for the map; once the map is ready, updateMapResults
 * publishes the items to the static lists, builds the ClusterManager with its renderer, applies
 * the map settings and centres the camera. The renderer fills two marker maps, which
 * loadGroupItems reads on a tap to request those items from the server; onRequestSuccess then
 * builds the sheet, whose buttons re-sort its adapter through the comparator fields.
 */
package com.zennotia.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.ToolbarController;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import androidx.collection.LruCache;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.MarkerOptions;

public class SellLocationGroupItemMapActivity extends TypedActivity {
	/**
	 * These fields are static, so the item lists outlive this activity and are shared by every
	 * instance of it. The map is cleared when the instance that set it is destroyed.
	 */
	public static GoogleMap googleMap;
	/**
	 * The map delivered to this instance's own ready callback. onDestroy compares it with the
	 * static map so that only the matching instance detaches listeners and nulls the static field.
	 */
	private GoogleMap readyMap;
	public ToolbarController loadingDialog;

	/**
	 * Stores the map in the static field and returns it, so every instance reads the same map
	 * through getMap.
	 */
	public static GoogleMap setMap(GoogleMap googleMap) {
		return SellLocationGroupItemMapActivity.googleMap = googleMap;
	}

	public static GoogleMap getMap() {
		return googleMap;
	}

	/**
	 * Key and direction of the last sort chosen. The sort methods compare against it to toggle; a
	 * value left by another key never matches, so switching keys restarts that key's cycle.
	 */
	public String sortOrder = "";
	public Dialog sortSheet;
	public Toast toast;

	public ArrayAdapter adapter;

	/**
	 * updateMapResults points these at the very list held by loadedItems, not a copy. A clear on
	 * one alias in onDestroy therefore empties every field that shares it.
	 */
	public static List<Item> allItems = new ArrayList<>();
	public static List<Item> sellItems = new ArrayList<>();
	public static List<Item> rentItems = new ArrayList<>();

	/**
	 * Config for the mutable copy of the cluster background; the icon that is finally drawn is
	 * always ARGB_8888.
	 */
	public static Bitmap.Config clusterBitmapConfig = Bitmap.Config.ARGB_4444;

	/**
	 * Second-level cache of drawn icon bitmaps keyed by count, consulted when iconCache misses.
	 * onDestroy recycles every bitmap in it.
	 */
	public Map<Integer, Bitmap> clusterIconBitmaps = new HashMap<>();

	/**
	 * Filled by ClusterRenderer as markers appear: lone-item markers go here, cluster markers go
	 * into groupMarkers. Entries accumulate until onDestroy clears them.
	 */
	public HashMap<Marker, Item> itemMarkers = new HashMap<>();
	public HashMap<Marker, Cluster<Item>> groupMarkers = new HashMap<>();

	public static HashMap getItemMarkers(SellLocationGroupItemMapActivity address) {
		return address.itemMarkers;
	}

	public static HashMap getGroupMarkers(SellLocationGroupItemMapActivity address) {
		return address.groupMarkers;
	}

	public static BitmapDescriptor getClusterIcon(SellLocationGroupItemMapActivity address, int clusterSize) {
		return address.createClusterIcon(clusterSize);
	}

	public String jsonData;
	public ClusterManager<Item> clusterManager;

	public LocationManager locationManager;
	public boolean hasLocation = false;
	/**
	 * Created in onCreate with a maximum of 1024*1024. LruCache's default sizeOf counts each entry
	 * as one, so this bounds the number of cached counts, not bytes.
	 */
	public LruCache<Integer, BitmapDescriptor> iconCache;

	/**
	 * Returns a marker icon that shows the given count. It checks iconCache, then
	 * clusterIconBitmaps, and draws only when both miss. Drawing copies the cluster2 drawable into
	 * a mutable bitmap, paints it onto a fresh ARGB_8888 bitmap and writes the count centred in
	 * white. An exception while wrapping the bitmap gives null, which the renderer passes straight
	 * to MarkerOptions.icon.
	 */
	private BitmapDescriptor createClusterIcon(int size) {
		if (iconCache.get(size) != null) {
			return iconCache.get(size);
		}

		Bitmap clusterIconBitmap = null;
		if (clusterIconBitmaps.get(size) == null) {
			float deviceDensity = getResources().getDisplayMetrics().density;
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.cluster2);
			Bitmap mainIcon = icon.copy(clusterBitmapConfig, true);

			Canvas mainCanvas = new Canvas(mainIcon);
			clusterIconBitmap = Bitmap.createBitmap(mainCanvas.getWidth(), mainCanvas.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas finalIcon = new Canvas(clusterIconBitmap);
			Paint iconPaint = new Paint();
			iconPaint.setColor(Color.WHITE);

			// The text shrinks as the count gains digits: 1 to 9 at 18 dp, up to 99 at 16, up to
			// 999 at 14, beyond that at 12. At density 2.0, a count of 42 gets (int)(16 * 2.0) =
			// 32 px.
			if (size <= 9) {
				iconPaint.setTextSize((int) (18 * deviceDensity));
			} else if (size <= 99) {
				iconPaint.setTextSize((int) (16 * deviceDensity));
			} else if (size <= 999) {
				iconPaint.setTextSize((int) (14 * deviceDensity));
			} else {
				iconPaint.setTextSize((int) (12 * deviceDensity));
			}

			iconPaint.setTextAlign(Paint.Align.CENTER);

			int textPositionX = mainCanvas.getWidth() / 2;
			// ascent is negative, so this term moves the baseline down by about a sixth of the
			// text height. With height 100, ascent -30 and descent 8, it gives 50 - (-22 / 6) =
			// 53.67, truncated to 53; drawText then lifts it by 3 dp, to 47 at density 2.0.
			int textPositionY = (int) ((mainCanvas.getHeight() / 2) - ((iconPaint.descent() + iconPaint.ascent()) / 6));

			finalIcon.drawBitmap(mainIcon, 0, 0, iconPaint);
			finalIcon.drawText(String.valueOf(size), textPositionX, textPositionY - 3.0f * deviceDensity, iconPaint);
			clusterIconBitmaps.put(size, clusterIconBitmap);

			// The decoded source and its copy are freed once drawn; only clusterIconBitmap is
			// kept.
			icon.recycle();
			mainIcon.recycle();
		} else {
			clusterIconBitmap = clusterIconBitmaps.get(size);
		}
		try {
			BitmapDescriptor clusterIcon = BitmapDescriptorFactory.fromBitmap(clusterIconBitmap);
			iconCache.put(size, clusterIcon);
			return clusterIcon;
		} catch (Exception e) {
			return null;
		}
	}

	public String logTag = SellLocationGroupItemMapActivity.class.getName();
	public Location lastLocation = null;

	public static Location getLocation(SellLocationGroupItemMapActivity address) {
		return address.lastLocation;
	}

	public static Location setLocation(SellLocationGroupItemMapActivity address, Location location) {
		address.lastLocation = location;
		return location;
	}

	public static String getLogTag(SellLocationGroupItemMapActivity address) {
		return address.logTag;
	}

	public boolean locationRequested = false;

	/**
	 * Stores only the newest fix in lastLocation; the getter calls after it discard their results.
	 * onPause removes this listener only when locationRequested is true.
	 */
	public LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			setLocation(SellLocationGroupItemMapActivity.this, location);
			getLogTag(SellLocationGroupItemMapActivity.this);
			getLocation(SellLocationGroupItemMapActivity.this).getLatitude();
			getLocation(SellLocationGroupItemMapActivity.this).getLongitude();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Each comparator orders by one raw field of Item; the descending variants swap the operands.
	 * The fields are compared with compareTo, so a null value on the receiving side throws
	 * NullPointerException out of adapter.sort.
	 */
	public Comparator<Item> rentalAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item i1, Item i2) {
			return i1.rentalraw.compareTo(i2.rentalraw);
		}
	};

	public Comparator<Item> rentalDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item i1, Item i2) {
			return i2.rentalraw.compareTo(i1.rentalraw);
		}
	};

	public Comparator<Item> priceDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item2.priceraw.compareTo(item1.priceraw);
		}
	};

	public Comparator<Item> priceAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item1.priceraw.compareTo(item2.priceraw);
		}
	};

	public Comparator<Item> scoreDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item2.getSortScore().compareTo(item1.getSortScore());
		}
	};

	public Comparator<Item> scoreAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item1.getSortScore().compareTo(item2.getSortScore());
		}
	};

	public Comparator<Item> singlePriceDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item2.singlepriceraw.compareTo(item1.singlepriceraw);
		}
	};

	public Comparator<Item> singlePriceAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item1.singlepriceraw.compareTo(item2.singlepriceraw);
		}
	};

	public Comparator<Item> sizeAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item1.totalsizeraw.compareTo(item2.totalsizeraw);
		}
	};

	public Comparator<Item> sizeDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item2.totalsizeraw.compareTo(item1.totalsizeraw);
		}
	};

	public Comparator<Item> updateAscComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item1.modtimeraw.compareTo(item2.modtimeraw);
		}
	};

	public Comparator<Item> updateDescComparator = new Comparator<Item>() {

		@Override
		public int compare(Item item1, Item item2) {
			return item2.modtimeraw.compareTo(item1.modtimeraw);
		}
	};

	public int totalCount;
	public List<Item> loadedItems = new ArrayList<>();
	public String pendingText = "";
	public String searchCodeKey = "sellSearchCode";
	public String searchEventName = "sellItem.search.map.new";
	public String objind = "S";

	/**
	 * Reads the extras, sets up the toolbar and takes a last known location, then requests the map
	 * asynchronously. Markers are built only inside the ready callback, because the cluster setup
	 * needs a non-null map.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate callback ....");
		Bundle inputBundle;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sell_location_group_item_map);
		if (iconCache == null) {
			iconCache = new LruCache<>(1024 * 1024);
		}

		if (getIntent().getExtras() != null) {
			// Extras, when present, must carry "objind" and a numeric "total". Integer.valueOf
			// throws on a missing or non-numeric total, and a null objind fails at the equals
			// check below. Without extras, objind stays "S" and loadedItems stays empty.
			inputBundle = (Bundle) getIntent().getExtras().clone();
			objind = inputBundle.getString("objind");

			totalCount = Integer.valueOf(inputBundle.getString("total"));

			jsonData = inputBundle.getString("data");
			if (jsonData == null) {

			} else {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Item>>() {
				}.getType();
				// The TypeToken keeps the element type for Gson; with a raw ArrayList class the
				// elements would come back as generic maps rather than Item.
				loadedItems = gson.fromJson(jsonData, type);
			}
		}

		loadingDialog = new ToolbarController(this).setTitle(getString(R.string.search_sell));
		// Only "R" switches the search key, event name and title to the rent variants; any other
		// value keeps the sell defaults.
		if (objind.equals("R")) {
			searchCodeKey = "rentSearchCode";
			searchEventName = "rentItem.search.map.new";
			loadingDialog.setTitle(getString(R.string.search_rent));
		}

		// Replaces whichever title was set above, so the toolbar ends with an empty title.
		loadingDialog.setTitle("");
		loadingDialog.makeTransparent();

		// May be null; updateMapResults relies on it for its final camera move.
		lastLocation = getLastLocation();

		showProgress("\u641c\u5c0b\u7269\u4ef6\u4e2d");
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				readyMap = googleMap;
				setMap(googleMap);
				// Places the camera at a fixed point at zoom 16 before any markers exist;
				// updateMapResults then tries to recentre on lastLocation.
				getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()//
						.target(new LatLng(23.62942727, 120.9814453))//
						.zoom(16)//
						.build()));
				updateMapResults();
			}
		});
	}

	// ----------------------- Map Matters -------------
	public static void setupClusters(SellLocationGroupItemMapActivity address) {
		address.initClusterManager();
	}

	public static void configureMap(SellLocationGroupItemMapActivity address) {
		address.configureMapSettings();
	}

	/**
	 * Installed by configureMapSettings in place of the ClusterManager, so every marker tap goes
	 * to loadGroupItems. Returning true consumes the tap, so the map skips its default
	 * marker-click behaviour.
	 */
	public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker markerKey) {
			LOG.debug(">> onMarkerClick callback");
			loadGroupItems(markerKey);
			return true;
		}
	}

	/**
	 * Reads the static map, so it must run after setMap. As camera-idle listener, the
	 * ClusterManager reclusters after each pan or zoom. A second call would build another manager
	 * on the same map.
	 */
	private void initClusterManager() {
		clusterManager = new ClusterManager<>(this, googleMap);
		ClusterRenderer clusterRenderer = new ClusterRenderer(this, googleMap, clusterManager);

		clusterManager.setRenderer(clusterRenderer);

		clusterManager.addItems(allItems);
		googleMap.setOnCameraIdleListener(clusterManager);
	}

	private void configureMapSettings() {
		// Type 1 is the normal map type. Enabling the my-location layer throws SecurityException
		// without location permission; in updateMapResults that skips the camera move.
		getMap().setMapType(1);
		getMap().setOnMarkerClickListener(new MarkerClickListener());
		getMap().setMyLocationEnabled(true);

		UiSettings mapSettings = getMap().getUiSettings();
		mapSettings.setTiltGesturesEnabled(false);
		mapSettings.setRotateGesturesEnabled(false);
		mapSettings.setMapToolbarEnabled(false);
	}

	/**
	 * Markers get their count icons from createClusterIcon, and every rendered marker is recorded
	 * in itemMarkers or groupMarkers for the tap handler.
	 */
	public class ClusterRenderer extends DefaultClusterRenderer<Item> {

		public ClusterRenderer(Context context, GoogleMap map, ClusterManager<Item> mAdvanced) {
			super(context, map, mAdvanced);
		}

		@Override public void onBeforeClusterRendered(Cluster<Item> cluster, MarkerOptions markerOptions) {
			markerOptions.icon(SellLocationGroupItemMapActivity.getClusterIcon(SellLocationGroupItemMapActivity.this, cluster.getSize()));
		}

		@Override
		public void onClusterRendered(Cluster<Item> cluster, Marker markerKey) {
			SellLocationGroupItemMapActivity.getGroupMarkers(SellLocationGroupItemMapActivity.this).put(markerKey, cluster);
		}

		@Override
		public boolean shouldRenderAsCluster(Cluster<Item> cluster) {
			// Any group of two or more items becomes a cluster marker; only lone items render as
			// item markers.
			return (cluster.getSize() > 1);
		}

		@Override
		public void onBeforeClusterItemRendered(Item item, MarkerOptions markerOptions) {
			// Lone items use the icon for a count of 1, so they share one cached descriptor.
			markerOptions.icon(SellLocationGroupItemMapActivity.getClusterIcon(SellLocationGroupItemMapActivity.this, 1));
		}

		@Override
		public void onClusterItemRendered(Item item, Marker markerKey) {
			SellLocationGroupItemMapActivity.getItemMarkers(SellLocationGroupItemMapActivity.this).put(markerKey, item);
		}

	}

	/**
	 * Depth-first search below root, whose own tag is not tested, collecting views whose tag
	 * equals the string. A child group's matches are added before the group itself. The cast to T
	 * is unchecked, so a wrong element type fails only when an element is used.
	 */
	private static <T extends View> ArrayList<T> findViewsByTag(ViewGroup root, String tag) {
		ArrayList<T> views = new ArrayList<>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				views.addAll(findViewsByTag((ViewGroup) child, tag));
			}

			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				views.add((T) child);
			}
		}
		return views;
	}

	/**
	 * Strips the arrow from every "textView"-tagged view in the sheet, so only one indicator shows
	 * at a time. sortSheet must already be built.
	 */
	public void clearCompoundDrawables() {
		ViewGroup sortSheetContainer = sortSheet.findViewById(R.id.sortSheetContainer);
		ArrayList<TextView> textViewList = SellLocationGroupItemMapActivity.findViewsByTag(sortSheetContainer, "textView");

		for (TextView textView : textViewList) {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * The view must be a TextView; the arrow goes on its right side.
	 */
	public void setSortIndicator(View view, Integer resourceId) {
		clearCompoundDrawables();
		TextView textView = (TextView) view;
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resourceId), null);
	}

	/**
	 * Publishes loadedItems to the static lists, then builds the map layer on the UI thread. Call
	 * it only after the static map is set.
	 */
	public void updateMapResults(){
		allItems = loadedItems;
		if (objind.equals("S")) {
			sellItems = loadedItems;
		} else {
			rentItems = loadedItems;
		}
		// If lastLocation is null, the camera move throws. By then clusters and map settings are
		// already in place, the catch only logs, and the camera stays where the ready callback put
		// it. dismissProgress runs either way.
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					setupClusters(SellLocationGroupItemMapActivity.this);
					configureMap(SellLocationGroupItemMapActivity.this);
					int zoomLevel = 16;
					getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(getLocation(SellLocationGroupItemMapActivity.this).getLatitude(), getLocation(SellLocationGroupItemMapActivity.this).getLongitude())).zoom(zoomLevel).build()));
				} catch (Exception e) {
					LOG.error(e.getMessage());
				} finally {
					dismissProgress();
				}
			}
		});

	}
	/**
	 * Gathers the hid of every item behind the tapped marker, either a whole cluster or a single
	 * item, and sends them in one request; the reply arrives in onRequestSuccess. The marker must
	 * be in one of the two marker maps, because the single-item branch dereferences the lookup
	 * directly.
	 */
	public void loadGroupItems(Marker markerKey) {
		String taskName;
		if (objind.equals("R")) {
			taskName = "rentItem.search.map.groupList";
		} else {
			taskName = "sellItem.search.map.groupList";
		}
		List<String> hids = new ArrayList<>();
		if (groupMarkers.containsKey(markerKey)) {

			Collection<Item> itemCollection = groupMarkers.get(markerKey).getItems();

			for (Item item : itemCollection) {
				hids.add(item.getHid().toString());
			}
		} else {
			hids.add(itemMarkers.get(markerKey).getHid().toString());
		}

		// Errors while building or starting the request are logged, not rethrown.
		try {
			ItemSearchCondition itemSearchCondition = new ItemSearchCondition();

			Map<String, Object> map = itemSearchCondition.getCondition();
			map.put("hid", hids);

			showProgress("下載物件資料中");
			ApiRequest request = new ApiRequest(this, taskName, itemSearchCondition);
			request.execute();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

	}

	/**
	 * Builds the sheet from the group-list response. The layout and the price button depend on
	 * objind; the score, size and update buttons are common to both. The update indicator starts
	 * with a down arrow, the direction sortByUpdate picks on a tap unless the last order was
	 * already update-descending.
	 */
	public void showSortSheet(String jsonData) {
		sortSheet = new BottomSheetDialog(this);

		View bottomSheetView = null;

		// A null objind takes the rent branch.
		if ((objind != null) && objind.equals("S")) {
			bottomSheetView = getLayoutInflater().inflate(R.layout.sell_list_bottom_sheet, null);
			sortSheet.setContentView(bottomSheetView);

			View rentTotalPriceButton = sortSheet.findViewById(R.id.sortByPriceButton);
			rentTotalPriceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					sortByTotalPrice(view);
				}
			});
		} else {
			bottomSheetView = getLayoutInflater().inflate(R.layout.rent_list_bottom_sheet, null);
			sortSheet.setContentView(bottomSheetView);

			View rentPriceButton = sortSheet.findViewById(R.id.sortByPriceButton);
			rentPriceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					sortByRental(view);
				}
			});
		}

		View updateTimeIndicator = sortSheet.findViewById(R.id.sortByUpdateTimeIndicator);
		setSortIndicator(updateTimeIndicator, R.drawable.gray_down_arrow);

		View scoreButton = sortSheet.findViewById(R.id.sortByScoreButton);
		scoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sortByScore(view);
			}
		});

		View sizeButton = sortSheet.findViewById(R.id.sortBySizeButton);
		sizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sortBySize(view);
			}
		});

		View updateButton = sortSheet.findViewById(R.id.sortByUpdateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sortByUpdate(view);
			}
		});

		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ListView lView = (ListView) adapterView;

				Bundle bundle = new Bundle();
				bundle.putString("hid", ((Item) lView.getItemAtPosition(position)).getHid().toString());
				bundle.putString("objind", ((Item) lView.getItemAtPosition(position)).getObjind());
				bundle.putString("fromType", ((Item) lView.getItemAtPosition(position)).getFromType());
				bundle.putString("fromId", ((Item) lView.getItemAtPosition(position)).getFromId());

				// Picks the detail screen by the tapped item's own objind, not by this activity's.
				if (((Item) lView.getItemAtPosition(position)).getObjind().equals("S")) {
					startActivity(new Intent(SellLocationGroupItemMapActivity.this, SellItemDetailActivity3.class).putExtras(bundle));

				} else {
					startActivity(new Intent(SellLocationGroupItemMapActivity.this, RentItemDetailActivity3.class).putExtras(bundle));
				}
			}
		};

		Gson parser = new Gson();

		ListView listItem = sortSheet.findViewById(R.id.listItem);
		ItemSearchResult result = parser.fromJson(jsonData, ItemSearchResult.class);
		// The adapter holds result.getItems(), and the sort methods reorder that list in place.
		adapter = new ItemListAdapter2(this, R.layout.item_list_row, result.getItems());
		listItem.setAdapter(adapter);
		listItem.setOnItemClickListener(onItemClickListener);

		// Peek height is two thirds of the screen: a 1920 px screen gives 1280 px. The behaviour
		// is read from the inflated view's parent, the sheet's container.
		BottomSheetBehavior.from((View) bottomSheetView.getParent()).setPeekHeight(getResources().getDisplayMetrics().heightPixels * 2 / 3);
		sortSheet.setCanceledOnTouchOutside(true);
		sortSheet.show();
	}

	/**
	 * Sorts by rent, descending with a down arrow when the last order was rent ascending,
	 * otherwise ascending with an up arrow. The first tap, or the first after another key, is
	 * therefore ascending. The previous toast is cancelled so messages don't queue.
	 * findViewWithTag searches the tapped button and its descendants for the label that carries
	 * the arrow.
	 */
	public void sortByRental(View view) {
		if (toast != null) {
			toast.cancel();
		}

		if (sortOrder.equals("sortByRentPriceAsc")) {
			sortOrder = "sortByRentPriceDesc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_down_arrow);

			toast = Toast.makeText(getSelf(), "\u79df\u91d1\u7531\u9ad8\u5230\u4f4e\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {
			} else {
				adapter.sort(rentalDescComparator);
			}
		} else {
			sortOrder = "sortByRentPriceAsc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_up_arrow);
			toast = Toast.makeText(getSelf(), "\u79df\u91d1\u7531\u4f4e\u5230\u9ad8\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(rentalAscComparator);
			}
		}
	}

	/**
	 * Same toggle as sortByRental, applied to the sort score.
	 */
	public void sortByScore(View view) {
		if (toast != null) {
			toast.cancel();
		}

		if (sortOrder.equals("sortByScoreAsc")) {
			sortOrder = "sortByScoreDesc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_down_arrow);
			toast = Toast.makeText(getSelf(), "\u5206\u6578\u7531\u5927\u5230\u5c0f\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(scoreDescComparator);
			}
		} else {
			sortOrder = "sortByScoreAsc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_up_arrow);
			toast = Toast.makeText(getSelf(), "\u5206\u6578\u7531\u5c0f\u5230\u5927\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(scoreAscComparator);
			}
		}
	}

	/**
	 * Same toggle as sortByRental, applied to the total size field.
	 */
	public void sortBySize(View view) {
		if (toast != null) {
			toast.cancel();
		}

		if (sortOrder.equals("sortBySizeAsc")) {
			sortOrder = "sortBySizeDesc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_down_arrow);
			toast = Toast.makeText(getSelf(), "\u576a\u6578\u7531\u5927\u5230\u5c0f\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(sizeDescComparator);
			}
		} else {
			sortOrder = "sortBySizeAsc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_up_arrow);
			toast = Toast.makeText(getSelf(), "\u576a\u6578\u7531\u5c0f\u5230\u5927\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(sizeAscComparator);
			}
		}
	}

	/**
	 * Same toggle as sortByRental, applied to the total price field.
	 */
	public void sortByTotalPrice(View view) {
		if (toast != null) {
			toast.cancel();
		}

		if (sortOrder.equals("sortByTotalPriceAsc")) {
			sortOrder = "sortByTotalPriceDesc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_down_arrow);
			toast = Toast.makeText(getSelf(), "\u7e3d\u50f9\u7531\u4f4e\u9ad8\u5230\u4f4e\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(priceDescComparator);
			}
		} else {
			sortOrder = "sortByTotalPriceAsc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_up_arrow);
			toast = Toast.makeText(getSelf(), "\u7e3d\u50f9\u7531\u4f4e\u5230\u9ad8\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(priceAscComparator);
			}
		}
	}

	/**
	 * Reversed toggle: descending by default, ascending only when the last order was
	 * update-descending.
	 */
	public void sortByUpdate(View view) {
		if (toast != null) {
			toast.cancel();
		}

		if (sortOrder.equals("sortByUpdateDesc")) {
			sortOrder = "sortByUpdateAsc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_up_arrow);
			toast = Toast.makeText(getSelf(), "\u66f4\u65b0\u6642\u9593\u7531\u820a\u5230\u65b0\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(updateAscComparator);
			}
		} else {
			sortOrder = "sortByUpdateDesc";

			setSortIndicator(view.findViewWithTag("textView"), R.drawable.gray_down_arrow);
			toast = Toast.makeText(getSelf(), "\u66f4\u65b0\u6642\u9593\u7531\u65b0\u5230\u820a\u6392\u5e8f", Toast.LENGTH_LONG);
			toast.show();

			if (adapter == null) {

			} else {
				adapter.sort(updateDescComparator);
			}
		}
	}

	/**
	 * Passes its list to ArrayAdapter and keeps the same reference, so adapter.sort reorders the
	 * very items getView reads by position. Row views are reused when given.
	 */
	public class ItemListAdapter2 extends ArrayAdapter<Object> {

		private LayoutInflater inflater;
		private int layoutRes;
		private List<?> items;

		public ItemListAdapter2(Context context, int layoutRes, List<?> items) {
			super(context, layoutRes, (List<Object>) items);

			inflater = LayoutInflater.from(context);
			this.layoutRes = layoutRes;
			this.items = items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (view == null) {
				view = inflater.inflate(this.layoutRes, parent, false);
			}

			try {
				// Skips the image load while finishing; loader exceptions are logged, so the text
				// fields still fill.
				if (!isFinishing()) {
					LoadingSpinnerFactory.createSpinnerRequest(view.getContext()).load(((Item) items.get(position)).getCover())
							.into(((ImageView) view.findViewById(R.id.itemImage)));
				}
			} catch (Exception e) {
				LOG.error(e.getMessage());
			}
			// Catches only RejectedExecutionException; any other exception from these setters
			// propagates out of getView.
			try{
				((TextView) view.findViewById(R.id.itemTitle)).setText(((Item) items.get(position)).getHname());
				((TextView) view.findViewById(R.id.roomInfo)).setText(((Item) items.get(position)).getLayout());
				((TextView) view.findViewById(R.id.itemAddress)).setText(((Item) items.get(position)).getAddress());
				((TextView) view.findViewById(R.id.itemType)).setText(((Item) items.get(position)).getUsecodeName());
				((TextView) view.findViewById(R.id.itemSize)).setText(((Item) items.get(position)).getTotalSize());
				((TextView) view.findViewById(R.id.itemPrice)).setText(((Item) items.get(position)).getPrice());
				((ImageView) view.findViewById(R.id.isNew)).setVisibility((((Item) items.get(position)).isNewItem()) ? View.VISIBLE : View.GONE);

			}catch (RejectedExecutionException e){
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Handles only the two group-list tasks and ignores all others. Status 0 opens the sheet; any
	 * other status shows a server-busy toast. The finally block clears the progress indicator even
	 * if building the sheet throws.
	 */
	@Override
	public void onRequestSuccess(ApiResponse response) {
		LOG.debug(">>>>>>> onRequestSuccess callback: " + response.getStatusCode());
		String api = response.getTask();
		if ("sellItem.search.map.groupList".equals(api) || "rentItem.search.map.groupList".equals(api)) {
			try {
				if (response.getStatusCode().intValue() == 0) {
					showSortSheet(response.getJsonData());

				} else {
					Toast.makeText(this, getResources().getString(R.string.text_server_busy), Toast.LENGTH_SHORT).show();
				}

			} finally {
				dismissProgress();
			}
		}
	}

	/**
	 * Logs the message; progress is dismissed even if logging throws.
	 */
	@Override
	public void onRequestFailed(ApiResponse response) {
		try {
			LOG.error(String.format("err: %s", response.getMessage()));
		} finally {
			dismissProgress();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (locationRequested) {
			locationManager.removeUpdates(locationListener);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each clear sits in its own try, so one failure does not skip the rest. The static lists are
	 * cleared in place, so any other instance sharing them sees them emptied.
	 */
	@Override
	public void onDestroy() {
		loadingDialog.release();
		try {
			groupMarkers.clear();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			itemMarkers.clear();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			allItems.clear();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			rentItems.clear();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			sellItems.clear();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			iconCache.evictAll();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		try {
			clusterManager.clearItems();
		} catch (NullPointerException e) {
			LOG.error(e.getMessage());
		}

		try {
			// Recycles each cached bitmap; the entries stay in the map afterwards.
			for (Integer key : clusterIconBitmaps.keySet()) {
				clusterIconBitmaps.get(key).recycle();
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		// Detaches listeners only while the static map is still the one this instance received, so
		// a newer instance's map stays wired.
		if (googleMap != null && googleMap == readyMap) {
			googleMap.setOnMarkerClickListener(null);
			googleMap.setOnCameraIdleListener(null);
			googleMap = null;
		}
		readyMap = null;

		super.onDestroy();
	}
}
