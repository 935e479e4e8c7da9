/*
 * Shows search results as clustered markers on a Google map and opens a sortable list of the items
 * under a tapped marker. onCreate reads the item type and search condition from the intent and
 * asks for the map. Once the map is ready, or on resume, with mapReady guarding against a second
 * call, fetchMapItems sends the search request. onRequestSuccess then fills items, builds the
 * ClusterManager with ItemClusterRenderer and fits the camera to the item positions. The renderer
 * records which marker stands for which cluster or single item, so a tap through
 * MarkerClickListener can collect hids and request the group list. That response is shown in a
 * bottom sheet backed by ItemListAdapter2, whose header views toggle the order through sortOrder
 * and the comparator pairs.
 */
package com.zennotia.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.ToolbarController;

import androidx.collection.LruCache;
import com.zennotia.acmn.net.ApiStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupItemMapActivity
  extends TypedActivity
{
  /**
   * Config used when copying the decoded marker background into a mutable bitmap in
   * createClusterIcon; the final icon is drawn into a separate ARGB_8888 bitmap.
   */
  public static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
  /**
   * Backs the bottom sheet list; it stays null until the first group-list response arrives, which
   * is why every sort method checks it before sorting.
   */
  public ItemListAdapter2 adapter;
  /**
   * Descriptor per cluster size, created once in onCreate and emptied in onDestroy;
   * createClusterIcon checks it before markerIconCache.
   */
  public LruCache<Integer, BitmapDescriptor> bitmapCache;
  /**
   * Replaced by a new dialog each time showGroupSheet runs; clearDrawables searches its view tree,
   * so the sheet must exist before any sort indicator is set.
   */
  public Dialog bottomSheetDialog;
  public ClusterManager<Item> clusterManager;
  /**
   * Filled by ItemClusterRenderer.onClusterRendered; loadGroupItems checks this map first to
   * decide whether a tapped marker is a cluster or a single item.
   */
  public HashMap<Marker, Cluster<Item>> clusterItemsByMarker = new HashMap();
  /**
   * Each comparator pair compares the same raw field in opposite directions; a null field on the
   * left-hand item makes compareTo throw during the sort.
   */
  public Comparator<Item> rentAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.rentalraw.compareTo(second.rentalraw);
    }
  };
  public Comparator<Item> rentDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.rentalraw.compareTo(first.rentalraw);
    }
  };
  public GoogleMap googleMap;
  /**
   * Filled by ItemClusterRenderer.onClusterItemRendered for markers drawn as a single item.
   */
  public HashMap<Marker, Item> itemsByMarker = new HashMap();
  public String itemType;
  /**
   * Every item from the map search response; onRequestSuccess appends to it and does not reset it,
   * so a second response adds to the existing items.
   */
  public ArrayList<Item> items = new ArrayList();
  /**
   * Set after the first fetch so that onMapReady and onResume together start at most one search.
   */
  public Boolean mapReady = false;
  /**
   * Drawn icon bitmaps keyed by count; onDestroy recycles each one.
   */
  public Map<Integer, Bitmap> markerIconCache = new HashMap();
  public String pendingText = "";
  public ToolbarController progressDialog;
  public ItemSearchCondition searchCondition;
  /**
   * Name of the current sort; the empty start value means no field is sorted yet, so the first tap
   * sorts ascending, except for update time, which starts newest first.
   */
  public String sortOrder = "";
  public Comparator<Item> scoreAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.getSortScore().compareTo(second.getSortScore());
    }
  };
  public Comparator<Item> scoreDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.getSortScore().compareTo(first.getSortScore());
    }
  };
  public Comparator<Item> sizeAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.totalsizeraw.compareTo(second.totalsizeraw);
    }
  };
  public Comparator<Item> sizeDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.totalsizeraw.compareTo(first.totalsizeraw);
    }
  };
  public Comparator<Item> totalPriceAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.priceraw.compareTo(second.priceraw);
    }
  };
  public Comparator<Item> totalPriceDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.priceraw.compareTo(first.priceraw);
    }
  };
  public Comparator<Item> unitPriceAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.singlepriceraw.compareTo(second.singlepriceraw);
    }
  };
  public Comparator<Item> unitPriceDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.singlepriceraw.compareTo(first.singlepriceraw);
    }
  };
  public Comparator<Item> updateAscComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return first.modtimeraw.compareTo(second.modtimeraw);
    }
  };
  public Comparator<Item> updateDescComparator = new Comparator<Item>()
  {
    public int compare(Item first, Item second)
    {
      return second.modtimeraw.compareTo(first.modtimeraw);
    }
  };
  /**
   * Last sort toast, cancelled before the next one is shown so that repeated taps don't queue
   * messages.
   */
  public Toast toast;

  /**
   * Chooses the task from itemType ("S" for sell, anything else for rent), stamps the condition
   * with the last unique id from SrchMgr and sends it. The reply comes back through
   * onRequestSuccess or onRequestFailed. A null itemType sends nothing, and any exception, such as
   * a null searchCondition, is only printed.
   */
  private void fetchMapItems()
  {
    try
    {
      String taskName = null;
      if (itemType != null)
      {
        if (itemType.equals("S")) {
          taskName = "sellItem.search.map.new";
        } else {
          taskName = "rentItem.search.map.new";
        }
        SrchMgr srcHelper = new SrchMgr(this);
        
        String uniqueId = srcHelper.lastUniqueId(itemType);
        searchCondition.setUniqueId(uniqueId);
        
        // onPreExecute shows the progress indicator before the request starts; onRequestSuccess
        // and onRequestFailed dismiss it.
        final ApiRequest request = new ApiRequest(this, taskName, searchCondition)
        {
          public void onPreExecute()
          {
            showProgress("下載物件資料中");
          }
        };
        // Timeout of 30000 ms, that is 30 seconds.
        request.setTimeout(30000);
        request.execute(new Void[0]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Walks the tree depth first and compares each tag with equals; matches inside a child group are
   * added before the group itself. Example: a layout tagged "textView" holding a TextView with the
   * same tag yields [inner TextView, layout].
   */
  private static ArrayList<View> findViewsByTag(ViewGroup parent, String tag)
  {
    ArrayList<View> views = new ArrayList();
    for (int i = 0; i < parent.getChildCount(); i++)
    {
      View child = parent.getChildAt(i);
      if ((child instanceof ViewGroup)) {
        views.addAll(findViewsByTag((ViewGroup)child, tag));
      }
      Object t = child.getTag();
      if ((t != null) && (t.equals(tag))) {
        views.add(child);
      }
    }
    return views;
  }

  /**
   * Removes the sort arrow from every view tagged "textView" in the sheet's filter list, so at
   * most one header keeps an arrow. Each tagged view is cast to TextView, so a tagged view of
   * another type makes the cast throw.
   */
  public void clearDrawables()
  {
    ViewGroup menuButtonLayout = bottomSheetDialog.findViewById(R.id.m_item_map_filter_list);
    for (View v : findViewsByTag(menuButtonLayout, "textView")) {
      ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
  }

  // Draws the count onto the marker background; bitmaps and descriptors are cached per count.
  public final BitmapDescriptor createClusterIcon(int count)
  {
    // There are two cache levels: a descriptor hit returns at once; on a miss, an already drawn
    // bitmap for this count is reused, and otherwise a new one is drawn.
    if (bitmapCache.get(count) != null) {
      return (BitmapDescriptor)bitmapCache.get(count);
    }
    float density = getResources().getDisplayMetrics().density;
    Bitmap iconBitmap;
    if (markerIconCache.get(count) == null)
    {
      Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), 2131230908);
      Bitmap mutableBitmap = sourceBitmap.copy(bitmapConfig, true);
      Canvas sourceCanvas = new Canvas(mutableBitmap);
      iconBitmap = Bitmap.createBitmap(sourceCanvas.getWidth(), sourceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas iconCanvas = new Canvas(iconBitmap);
      Paint paint = new Paint();
      paint.setColor(-1);
      // Text shrinks as the digits grow: 1 digit at 18, 2 at 16, 3 at 14 and 4 or more at 12, each
      // times density. Example: density 2.0 and count 150 give (int)(2.0*14) = 28 px.
      if (count <= 9) {
        paint.setTextSize((int)(density * 18.0F));
      } else if (count <= 99) {
        paint.setTextSize((int)(density * 16.0F));
      } else if (count <= 999) {
        paint.setTextSize((int)(density * 14.0F));
      } else {
        paint.setTextSize((int)(density * 12.0F));
      }
      paint.setTextAlign(Paint.Align.CENTER);
      int textX = sourceCanvas.getWidth() / 2;
      // Vertical centre shifted by a sixth of (descent + ascent); ascent is negative, so the text
      // moves down. Example: height 100, ascent -20, descent 5 gives 50 - (-15/6) = 52.5, cast to
      // 52. drawText then lifts it by 4*density.
      int textY = (int)(sourceCanvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 6.0F);
      iconCanvas.drawBitmap(mutableBitmap, 0.0F, 0.0F, paint);
      iconCanvas.drawText(String.valueOf(count), textX, textY - 4.0F * density, paint);
      markerIconCache.put(count, iconBitmap);
      // Only iconBitmap is kept; the decoded source and its mutable copy are recycled once drawn
      // into it.
      sourceBitmap.recycle();
      mutableBitmap.recycle();
    }
    else
    {
      iconBitmap = markerIconCache.get(count);
    }
    // If creating the descriptor throws, null is returned and nothing is cached, so the renderer
    // keeps its default icon and the next call tries again.
    try
    {
      BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(iconBitmap);
      bitmapCache.put(count, descriptor);
      return descriptor;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Requires googleMap and items to be set; it is called from onRequestSuccess, and each call
   * builds a new manager over the whole items list. The camera-idle listener lets the manager
   * re-cluster after every camera move.
   */
  public final void setupClusterManager()
  {
    clusterManager = new ClusterManager(this, googleMap);
    ItemClusterRenderer itemClusterRenderer = new ItemClusterRenderer(this, googleMap, clusterManager);
    clusterManager.setRenderer(itemClusterRenderer);
    clusterManager.addItems(items);
    googleMap.setOnCameraIdleListener(clusterManager);
  }
  
  /**
   * Sends marker taps to MarkerClickListener and turns off tilt, rotation and the map toolbar.
   */
  public final void configureMap()
  {
    googleMap.setMapType(1);
    googleMap.setOnMarkerClickListener(new MarkerClickListener());
    UiSettings uiSettings = googleMap.getUiSettings();
    uiSettings.setTiltGesturesEnabled(false);
    uiSettings.setRotateGesturesEnabled(false);
    uiSettings.setMapToolbarEnabled(false);
  }
  
  /**
   * Collects the hids under the tapped marker (every item of a cluster, or the single item) and
   * requests their details as a "hid" list condition. The group-list reply opens the sheet in
   * onRequestSuccess.
   */
  public void loadGroupItems(Marker marker)
  {
    String taskName = null;
    // "R" picks the rent task; anything else, including "S", picks the sell task.
    if (itemType.equals("R")) {
      taskName = "rentItem.search.map.groupList";
    } else {
      taskName = "sellItem.search.map.groupList";
    }
    List<String> hids = new ArrayList();
    if (clusterItemsByMarker.containsKey(marker))
    {
      Cluster<Item> cluster = (Cluster)clusterItemsByMarker.get(marker);
      Iterator<Item> iterator = cluster.getItems().iterator();
      while (iterator.hasNext())
      {
        Item mapItemBasicInfo = (Item)iterator.next();
        hids.add(mapItemBasicInfo.getHid().toString());
      }
    }
    else
    {
      Item mapItemBasicInfo = (Item)itemsByMarker.get(marker);
      hids.add(mapItemBasicInfo.getHid().toString());
    }
    try
    {
      ItemSearchCondition condition = new ItemSearchCondition();
      condition.getCondition().put("hid", hids);
      // Progress is shown here directly, because this request has no onPreExecute override;
      // onRequestSuccess dismisses it in its finally block.
      showProgress("下載物件資料中");
      new ApiRequest(this, taskName, condition).execute(new Void[0]);
    }
    catch (Exception e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
  }
  
  /**
   * Builds a fresh bottom sheet on each call, with its layout chosen by item type. It wires the
   * header views to the sort methods, parses the JSON into ItemSearchResult and fills the list.
   * The price header sorts by total price for "S" and by rental otherwise.
   */
  public void showGroupSheet(String json)
  {
    int activityLayoutResId;
    if ((itemType != null) && (itemType.equals("S"))) {
      activityLayoutResId = R.layout.sellmap_group;
    } else {
      activityLayoutResId = R.layout.rentmap_group;
    }
    bottomSheetDialog = new BottomSheetDialog(this);
    View sheetView = getLayoutInflater().inflate(activityLayoutResId, null);
    bottomSheetDialog.setContentView(sheetView);
    bottomSheetDialog.findViewById(R.id.m_item_map_filter_price_text_sheet).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if ((itemType != null) && (itemType.equals("S"))) {
          sortByTotalPrice(view);
        } else {
          sortByRental(view);
        }
      }
    });
    setSortIndicator(bottomSheetDialog.findViewById(2131363477), Integer.valueOf(2131231437));
    bottomSheetDialog.findViewById(R.id.m_item_map_filter_score_text_sheet).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        sortByScore(view);
      }
    });
    final ListView listView = bottomSheetDialog.findViewById(R.id.m_item_map_group_list);
    bottomSheetDialog.findViewById(R.id.m_item_map_filter_size_text_sheet).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        sortBySize(view);
      }
    });
    bottomSheetDialog.findViewById(R.id.m_item_map_filter_update_text_sheet).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        sortByUpdate(view);
      }
    });
    // Opens the detail screen chosen by the tapped item's own objind ("S" for sell, anything else
    // for rent), passing hid, objind, fromType and fromId as extras.
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
      {
        ListView listView = (ListView)adapterView;
        Bundle arguments = new Bundle();
        arguments.putString("hid", ((Item)listView.getItemAtPosition(position)).getHid().toString());
        arguments.putString("objind", ((Item)listView.getItemAtPosition(position)).getObjind());
        arguments.putString("fromType", ((Item)listView.getItemAtPosition(position)).getFromType());
        arguments.putString("fromId", ((Item)listView.getItemAtPosition(position)).getFromId());
        if (((Item)listView.getItemAtPosition(position)).getObjind().equals("S")) {
          startActivity(new Intent(GroupItemMapActivity.this, SellItemDetailActivity3.class).putExtras(arguments));
        } else {
          startActivity(new Intent(GroupItemMapActivity.this, RentItemDetailActivity3.class).putExtras(arguments));
        }
      }
    };
    Gson gson = new Gson();
    ItemSearchResult temp = gson.fromJson(json, ItemSearchResult.class);
    // The sort methods later reorder this same adapter, so its list must be the one the sheet
    // displays.
    adapter = new ItemListAdapter2(this, R.layout.item_index_row_simple_group, temp.getItems());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(onItemClickListener);
    // Sets the peek height to two thirds of the screen height, for example 1920 px gives 1280 px;
    // the behavior is looked up on the sheet view's parent container.
    BottomSheetBehavior.from((View)sheetView.getParent()).setPeekHeight(2 * getResources().getDisplayMetrics().heightPixels / 3);
    bottomSheetDialog.setCanceledOnTouchOutside(true);
    bottomSheetDialog.show();
  }
  
  /**
   * Clears every arrow in the sheet, then places the drawable at the right end of the given view,
   * which must be a TextView.
   */
  public void setSortIndicator(View view, Integer drawableId)
  {
    clearDrawables();
    Drawable drawable = getResources().getDrawable(drawableId.intValue());
    ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppBaseActivity.LOG.debug("GroupItemMapActivity callback");
    setContentView(R.layout.activity_map_group);
    ViewGroup contentRoot = (ViewGroup)((ViewGroup)findViewById(16908290)).getChildAt(0);
    // Created only once per instance; the cache holds descriptors for cluster sizes.
    if (bitmapCache == null) {
      bitmapCache = new LruCache(1048576);
    }
    if (getIntent().getExtras() != null)
    {
      // Extras are cloned before reading, so the intent's own bundle is not touched.
      Bundle extras = (Bundle)getIntent().getExtras().clone();
      itemType = extras.getString("objind");
    }
    AppBaseActivity.LOG.debug(String.format("objind: %s", new Object[] { itemType }));
    // The condition comes from the intent and may be null; fetchMapItems then fails inside its try
    // and no search is sent.
    searchCondition = ((ItemSearchCondition)getIntent().getSerializableExtra("condition"));
    progressDialog = new ToolbarController(this);
    progressDialog.setBarVisibility(8);
    if ((itemType != null) && (itemType.equals("S"))) {
      progressDialog.setTitle(getString(2131952307));
    } else if ((itemType != null) && (itemType.equals("R"))) {
      progressDialog.setTitle(getString(2131952260));
    }
    progressDialog.setTitle("");
    progressDialog.makeTransparent();
    SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
    // The search waits for the map, because onRequestSuccess needs googleMap to add markers and
    // move the camera.
    mapFragment.getMapAsync(new OnMapReadyCallback()
    {
      public void onMapReady(GoogleMap map)
      {
        try
        {
          googleMap = map;
          // Moves to a fixed start position at zoom 7 before any data arrives; onRequestSuccess
          // later refits the camera to the items.
          googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(23.62942727, 120.9814453)).zoom(7.0F).build()));
          // Same guard as in onResume: whichever of the two runs first with a map fetches, and the
          // other returns.
          if ((mapReady.booleanValue()) || (googleMap == null)) {
            return;
          }
          fetchMapItems();
          mapReady = Boolean.valueOf(true);
        }
        catch (NullPointerException e)
        {
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Each cleanup step has its own try, so a null field, such as googleMap when the map never
   * loaded or clusterManager before any response, doesn't skip the later steps. super.onDestroy
   * runs last.
   */
  public void onDestroy()
  {
    progressDialog.release();
    try
    {
      googleMap.clear();
    }
    catch (NullPointerException e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      clusterItemsByMarker.clear();
    }
    catch (NullPointerException e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      itemsByMarker.clear();
    }
    catch (NullPointerException e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      items.clear();
    }
    catch (NullPointerException e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      bitmapCache.evictAll();
    }
    catch (Exception e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      clusterManager.clearItems();
    }
    catch (NullPointerException e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    try
    {
      // Recycling comes after googleMap.clear and clusterManager.clearItems, so the markers that
      // use these bitmaps have already been removed.
      for (Integer key : markerIconCache.keySet())
      {
        Bitmap bitmap = (Bitmap)markerIconCache.get(key);
        bitmap.recycle();
      }
    }
    catch (Exception e)
    {
      AppBaseActivity.LOG.error(e.getMessage());
    }
    super.onDestroy();
  }
  
  /**
   * Dismisses progress first. With an invalid session, the two detail-related tasks cancel pending
   * requests, and the four map tasks show an error toast, then finish after 1500 ms so the toast
   * can be seen. Other tasks with that status do nothing further. Any other status shows the toast
   * and finishes at once.
   */
  public void onRequestFailed(ApiResponse response)
  {
    String taskName = response.getTask();
    dismissProgress();
    if (ApiStatus.SESSION_INVALID.equals(response.getStatusCode()))
    {
      if ((taskName.equals("itemCache.listDetail")) || (taskName.equals("itemContact.getItemContactInfo")))
      {
        cancelRequests();
        return;
      }
      if ((taskName.equals("sellItem.search.map.new")) || (taskName.equals("rentItem.search.map.new")) || (taskName.equals("sellItem.search.map.groupList")) || (taskName.equals("rentItem.search.map.groupList")))
      {
        Toast.makeText(this, getString(2131952195), 1).show();
        new Handler(getMainLooper()).postDelayed(new Runnable()
        {
          public void run()
          {
            getSelf().finish();
          }
        }, 1500L);
      }
    }
    else
    {
      Toast.makeText(this, getString(2131952195), 1).show();
      getSelf().finish();
    }
  }
  
  public void onRequestSuccess(ApiResponse result)
  {
    // Declared as Object, which is why the lines below cast it back to ArrayList.
    Object listOfItems = new ArrayList();
    String taskName = result.getTask();
    if (("itemCache.listItemsForMap".equals(taskName)) || ("sellItem.search.map.new".equals(taskName)) || ("rentItem.search.map.new".equals(taskName)))
    {
      Gson gson = new Gson();
      ItemSearchResult itemSearchResult = (ItemSearchResult)gson.fromJson(result.getJsonData(), ItemSearchResult.class);
      ((ArrayList)listOfItems).addAll(itemSearchResult.getItems());
      AppBaseActivity.LOG.debug(">> itemSearchResult.getItems() : " + itemSearchResult.getItems().size());
      AppBaseActivity.LOG.debug("listOfSimpleItemSample + " + ((ArrayList)listOfItems).size());
      try
      {
        // The clusterer and the camera are set up only after items holds the new results, because
        // setupClusterManager adds items as they stand.
        items.addAll((Collection)listOfItems);
        setupClusterManager();
        configureMap();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Item mapItem : items) {
          // Items at (0,0) are left out of the bounds so that unlocated items don't stretch the
          // camera view.
          if (!mapItem.getPosition().equals(new LatLng(0.0D, 0.0D)))  {
            boundsBuilder.include(mapItem.getPosition());
          }
        }
        AppBaseActivity.LOG.debug("listOfSimpleItem + " + items.size());
        dismissProgress();
        if (items.size() != 0) {
          // Fits all included positions into the full screen size with no padding. If every item
          // sits at (0,0), build has no points and throws; the catch below only prints the
          // exception, and the camera stays where it was.
          googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 0));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        dismissProgress();
      }
    } else if (("sellItem.search.map.groupList".equals(taskName)) || ("rentItem.search.map.groupList".equals(taskName))) {
      try
      {
        // Status 0 opens the sheet; any other status shows a short error toast. dismissProgress runs
        // either way.
        if (result.getStatusCode().intValue() == 0) {
          showGroupSheet(result.getJsonData());
        } else {
          Toast.makeText(this, this.getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
      }
      finally
      {
        dismissProgress();
      }
    }
  }
  /**
   * A map search is started here only when a map exists and no fetch has yet been made.
   */
  public void onResume()
  {
    super.onResume();
    if ((mapReady.booleanValue()) || (googleMap == null)) {
      return;
    }
    fetchMapItems();
    mapReady = Boolean.valueOf(true);
  }
  
  /**
   * Toggles between the two rental orders: if the current order is rental ascending it switches to
   * descending with a down arrow; any other state, including another field's sort, switches to
   * ascending. The arrow goes on the view tagged "textView" inside the clicked header.
   */
  public void sortByRental(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortByRentPriceAsc"))
    {
      sortOrder = "sortByRentPriceDesc";
      View tv = view.findViewWithTag("textView");
      setSortIndicator(tv, Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "租金由高到低排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(rentDescComparator);
      }
    }
    else
    {
      sortOrder = "sortByRentPriceAsc";
      View tv = view.findViewWithTag("textView");
      setSortIndicator(tv, Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "租金由低到高排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(rentAscComparator);
      }
    }
  }
  
  /**
   * Score toggle, with the same rule as sortByRental: ascending from any other state, descending
   * when already ascending.
   */
  public void sortByScore(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortByScoreAsc"))
    {
      sortOrder = "sortByScoreDesc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "分數由大到小排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(scoreDescComparator);
      }
    }
    else
    {
      sortOrder = "sortByScoreAsc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "分數由小到大排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(scoreAscComparator);
      }
    }
  }
  
  /**
   * Size toggle on totalsizeraw, following the same ascending-first rule.
   */
  public void sortBySize(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortBySizeAsc"))
    {
      sortOrder = "sortBySizeDesc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "坪數由大到小排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(sizeDescComparator);
      }
    }
    else
    {
      sortOrder = "sortBySizeAsc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "坪數由小到大排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(sizeAscComparator);
      }
    }
  }
  
  /**
   * Total price toggle on priceraw; the sell layout's price header calls it.
   */
  public void sortByTotalPrice(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortByTotalPriceAsc"))
    {
      sortOrder = "sortByTotalPriceDesc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "總價由高到低排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(totalPriceDescComparator);
      }
    }
    else
    {
      sortOrder = "sortByTotalPriceAsc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "總價由低到高排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(totalPriceAscComparator);
      }
    }
  }
  
  /**
   * Unit price toggle on singlepriceraw; its sortOrder names differ from the total price ones, so
   * the two never share a state.
   */
  public void sortByUnitPrice(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortByUnitTotalPriceAsc"))
    {
      sortOrder = "sortByUnitTotalPriceDesc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "單價由高到低排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(unitPriceDescComparator);
      }
    }
    else
    {
      sortOrder = "sortByUnitTotalPriceAsc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "單價由低到高排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(unitPriceAscComparator);
      }
    }
  }
  
  /**
   * Update time toggle with the reverse start: descending (newest first) from any other state, and
   * ascending only when the current order is already descending.
   */
  public void sortByUpdate(View view)
  {
    if (toast != null) {
      toast.cancel();
    }
    if (sortOrder.equals("sortByUpdateDesc"))
    {
      sortOrder = "sortByUpdateAsc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.up_arrow));
      toast = Toast.makeText(getSelf(), "更新時間由舊到新排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(updateAscComparator);
      }
    }
    else
    {
      sortOrder = "sortByUpdateDesc";
      setSortIndicator(view.findViewWithTag("textView"), Integer.valueOf(R.drawable.down_arrow));
      toast = Toast.makeText(getSelf(), "更新時間由新到舊排序", 1);
      toast.show();
      if (adapter != null) {
        adapter.sort(updateDescComparator);
      }
    }
  }
  
  /**
   * Draws clusters and single items with icons from createClusterIcon and records each rendered
   * marker in the activity's lookup maps for loadGroupItems.
   */
  public class ItemClusterRenderer
    extends DefaultClusterRenderer<Item>
  {
    public ItemClusterRenderer(Context context, GoogleMap googleMap, ClusterManager clusterManager)
    {
      super(context, googleMap, clusterManager);
    }
    
    /**
     * The icon shows the cluster's size; a null descriptor leaves the default cluster icon.
     */
    public void onBeforeClusterRendered(Cluster<Item> cluster, MarkerOptions markerOptions)
    {
      BitmapDescriptor clusterMarkerIconDescriptor = createClusterIcon(cluster.getSize());
      boolean isIconMissing = clusterMarkerIconDescriptor == null;
      if (!isIconMissing) {
        markerOptions.icon(clusterMarkerIconDescriptor);
      }
    }
    
    public void onClusterRendered(Cluster<Item> cluster, Marker marker)
    {
      clusterItemsByMarker.put(marker, cluster);
    }
    
    /**
     * Groups of two or more become a cluster marker; a group of one is drawn as a single item.
     */
    public boolean shouldRenderAsCluster(Cluster cluster)
    {
      if (cluster.getSize() > 1) {
        return true;
      }
      return false;
    }
    
    /**
     * Single items use the same drawing with count 1, so they look like a cluster of one.
     */
    public void onBeforeClusterItemRendered(Item item, MarkerOptions markerOptions)
    {
      BitmapDescriptor icon = createClusterIcon(1);
      boolean isIconMissing = icon == null;
      if (!isIconMissing) {
        markerOptions.icon(icon);
      }
    }
    
    public void onClusterItemRendered(Item item, Marker marker)
    {
      itemsByMarker.put(marker, item);
    }
  }
  
  /**
   * Binds Item rows for the group sheet using the ViewHolder pattern.
   */
  public class ItemListAdapter2
    extends ArrayAdapter
  {
    public LayoutInflater inflater;
    public int layoutResId;
    public List<?> items;
    
    public ItemListAdapter2(Context context, int layout, List<?> items)
    {
      super(context, layout, items);
      this.inflater = LayoutInflater.from(context);
      this.layoutResId = layout;
      this.items = items;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = null;
      // A new row is inflated only when no recycled view is given; its holder is stored as the
      // view's tag, and the tag is read back below on both paths.
      if (convertView == null)
      {
        view = inflater.inflate(layoutResId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.nameText = ((TextView)view.findViewById(R.id.name));
        holder.addressText = ((TextView)view.findViewById(R.id.address));
        holder.layoutText = ((TextView)view.findViewById(R.id.simpleitem_layout));
        holder.priceText = ((TextView)view.findViewById(R.id.simpleitem_price));
        holder.usecodeText = ((TextView)view.findViewById(R.id.simpleitem_usecodename));
        holder.totalSizeText = ((TextView)view.findViewById(R.id.simpleitem_totalsize));
        holder.coverImage = ((ImageView)view.findViewById(R.id.item_cover_image_new));
        holder.newBadge = ((ImageView)view.findViewById(R.id.item_cover_image_new_text));
        view.setTag(holder);
      }
      else
      {
        view = convertView;
      }
      ViewHolder holder = (ViewHolder)view.getTag();
      try
      {
        // The cover image load is skipped once the activity is finishing; the text fields are
        // still bound.
        if (!GroupItemMapActivity.this.isFinishing()) {
          LoadingSpinnerFactory.createSpinnerRequest(GroupItemMapActivity.this).load(((Item)items.get(position)).getCover()).into(holder.coverImage);
        }
        holder.nameText.setText(((Item)items.get(position)).getHname());
        holder.layoutText.setText(((Item)items.get(position)).getLayout());
        holder.addressText.setText(((Item)items.get(position)).getAddress());
        holder.usecodeText.setText(((Item)items.get(position)).getUsecodeName());
        holder.totalSizeText.setText(((Item)items.get(position)).getTotalSize());
        holder.priceText.setText(((Item)items.get(position)).getPrice());
        // Badge visibility follows isNewItem.
        holder.newBadge.setVisibility(((Item)items.get(position)).isNewItem() ? 0 : 8);
      }
      catch (Exception e)
      {
        AppBaseActivity.LOG.error(e.getMessage());
      }
      return view;
    }
  }
  
  public class MarkerClickListener
    implements GoogleMap.OnMarkerClickListener
  {
    public MarkerClickListener() {}
    
    /**
     * Returning true consumes the tap, so the map skips its default marker behavior and only the
     * group list request runs.
     */
    public boolean onMarkerClick(Marker marker)
    {
      AppBaseActivity.LOG.debug(">>>> onMarkerClick callback");
      loadGroupItems(marker);
      return true;
    }
  }
  
  /**
   * Holds the row's child views so that getView looks them up once per inflated row.
   */
  public final class ViewHolder
  {
    public ImageView coverImage;
    public ImageView newBadge;
    public TextView addressText;
    public TextView layoutText;
    public TextView nameText;
    public TextView priceText;
    public TextView totalSizeText;
    public TextView usecodeText;
    
    public ViewHolder() {}
  }
}
