package com.zennotia.mobile.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.MapSearchFilterView;
import com.zennotia.mobile.ui.QuickLoginDialog;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.StyledText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import clustering.ItemCluster;
import logging.Logger;
import logging.LoggerFactory;
import reflect.TypeToken;
import text.StringUtils;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {

    /**
     * ARGB_4444 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so each pin bitmap takes
     * half the memory at the cost of colour depth.
     */
    public static final Bitmap.Config pinBitmapConfig = Bitmap.Config.ARGB_4444;
    public final int mapLayoutId = 1;
    public final Logger logger = LoggerFactory.getLogger(ItemMapSearchActivity.class);
    public final String objKey = AnalyticsEvents.sellMapListPage;
    public final String mapKey = "地圖找屋";
    public final Object lock = new Object();
    public final boolean clusteringEnabled = true;

    public ItemMapSearchActivity linkedActivity;
    public Context appContext;
    public MapSearchController filterView;
    public MapController mapController;
    public DetailViewHolder detailViewHolder;
    public FoodMapPanel listHolder;
    public ToolbarController mapView;
    public String objind = "S";
    public String currentUrl = "sellItem.mapSearch";
    public boolean isLoadingItems = true;
    public boolean dataLoading = false;
    public boolean isLoaded = false;
    public long lastClickTime = System.currentTimeMillis();
    /**
     * This one instance is appended every time a separator is needed, so changing its style
     * changes it in every list that holds it.
     */
    public final StyledText allSeparatorItem = new StyledText("\uff5c").setTextSize(14).setColor("#DBDBDB");

    /**
     * These static accessors let the nested classes and other classes reach instance state; each
     * setter returns the value it stored so calls can be nested.
     */
    public static MapSearchController getFilterView(ItemMapSearchActivity activity) {
        return activity.filterView;
    }

    public static boolean isLoadingItems(ItemMapSearchActivity activity) {
        return activity.isLoadingItems;
    }

    public static boolean setLoadingItems(ItemMapSearchActivity activity, boolean isLoadingItems) {
        activity.isLoadingItems = isLoadingItems;
        return isLoadingItems;
    }

    public static LatLng callDefaultLatLng(ItemMapSearchActivity activity) {
        return activity.getDefaultLatLng();
    }

    public static FoodMapPanel getListHolder(ItemMapSearchActivity activity) {
        return activity.listHolder;
    }

    public static DetailViewHolder getDetailViewHolder(ItemMapSearchActivity activity) {
        return activity.detailViewHolder;
    }

    public static boolean callHasSession(ItemMapSearchActivity activity) {
        return activity.hasSession();
    }

    public static Context getAppContext(ItemMapSearchActivity activity) {
        return activity.appContext;
    }

    public static boolean isDataLoading(ItemMapSearchActivity activity) {
        return activity.dataLoading;
    }

    public static boolean setDataLoading(ItemMapSearchActivity activity, boolean dataLoading) {
        activity.dataLoading = dataLoading;
        return dataLoading;
    }

    public static Logger getLogger(ItemMapSearchActivity activity) {
        return activity.logger;
    }

    public static LatLng callCurrentLatLng(ItemMapSearchActivity activity) {
        return activity.getCurrentLatLng();
    }

    public static void callSuperResetDealer(ItemMapSearchActivity activity) {
        activity.superResetDealer();
    }

    public static Object getLock(ItemMapSearchActivity activity) {
        return activity.lock;
    }

    public static MapIconType callIconTypeForItem(ItemMapSearchActivity activity, MapItem item) {
        return activity.getIconTypeForItem(item);
    }

    public static String getObjind(ItemMapSearchActivity activity) {
        return activity.objind;
    }

    public static MapIconType callIconTypeForCluster(ItemMapSearchActivity activity, ItemCluster cluster) {
        return activity.getIconTypeForCluster(cluster);
    }

    public static Bitmap.Config getPinBitmapConfig() {
        return pinBitmapConfig;
    }

    public static ItemMapSearchActivity getSelfRef(ItemMapSearchActivity activity) {
        return activity.linkedActivity;
    }

    public static boolean isLoaded(ItemMapSearchActivity activity) {
        return activity.isLoaded;
    }

    /**
     * This writes isLoaded; the login handler sets it to true.
     */
    public static boolean setSearchPending(ItemMapSearchActivity activity, boolean isLoaded) {
        activity.isLoaded = isLoaded;
        return isLoaded;
    }

    public static void callStartSearchDefault(ItemMapSearchActivity activity, String text, String kind) {
        activity.startSearchDefault(text, kind);
    }

    public static void callStartSearch(ItemMapSearchActivity activity, String text, String kind, String keyword) {
        activity.startSearch(text, kind, keyword);
    }

    public static MapController getMapController(ItemMapSearchActivity activity) {
        return activity.mapController;
    }

    public static String getCurrentUrl(ItemMapSearchActivity activity) {
        return activity.currentUrl;
    }

    public static void callSuperSetDealerName(ItemMapSearchActivity activity, String name) {
        activity.superSetDealerName(name);
    }

    public static String getObjKey(ItemMapSearchActivity activity) {
        return activity.objKey;
    }

    public static void callAddItem(ItemMapSearchActivity activity, StyledText s, List list) {
        activity.addItem(s, list);
    }

    public static void callAddItemAtStart(ItemMapSearchActivity activity, StyledText s, List list) {
        activity.addItemAtStart(s, list);
    }

    // Drops the free-text conditions and empty zipcode entries before the map search uses a condition.
    public static void removeKeywordConditions(ItemSearchCondition condition) {
        Map conditionMap = condition.getCondition();
        String[] keys = {"keyword", "landmark"};
        // Exactly the two keys above are removed; the condition's own map is changed in place.
        for (int i = 0; i < 2; i++) {
            conditionMap.remove(keys[i]);
        }
        String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
        if (conditionMap.containsKey(zipcodeKey)) {
            // The zipcode value is cast to a Set; a blank entry is dropped, so {"", "100"} becomes
            // {"100"}.
            Set set = (Set) conditionMap.get(zipcodeKey);
            if (set != null && !set.isEmpty()) {
                set.remove("");
            }
        }
    }

    // Without a condition, the latest saved search history can be used instead.
    public static Intent newIntent(Context context, String objind, ItemSearchCondition condition, boolean loadLastHist, boolean isFromHome) {
        Intent intent = new Intent(context, ItemMapSearchActivity.class);
        boolean fromLastHist;
        // History is read only when no condition was given and the caller asked for it.
        if (condition == null && loadLastHist) {
            SrchMgr mgr = new SrchMgr(context);
            fromLastHist = true;
            // At most one history entry is fetched for this objind; an empty list leaves the
            // condition null.
            List list = mgr.getHists(objind, 1);
            if (!list.isEmpty()) {
                condition = new ItemSearchCondition();
                // History data is JSON mapping each key to a set of strings, such as
                // {"k":["a","b"]}.
                condition.setCondition((Map) new Gson()
                        .fromJson(((ItemSearchHist) list.iterator().next()).getData(),
                        new TypeToken<Map<String, Set<String>>>() {}.getType()));
            } else {
                fromLastHist = false;
            }
        } else {
            fromLastHist = false;
        }
        if (condition != null) {
            try {
                // Keywords are stripped from the clone, not from the caller's condition object.
                ItemSearchCondition conditionCopy = (ItemSearchCondition) condition.clone();
                removeKeywordConditions(conditionCopy);
                intent.putExtra("condition", conditionCopy);
                intent.putExtra("lastHist", fromLastHist);
            } catch (Exception e) {}
        }
        // A null or empty objind falls back to "S", the same as the field default.
        intent.putExtra("objind", StringUtils.isEmpty(objind) ? "S" : objind);
        // Readers must use this exact key spelling.
        intent.putExtra("isFromHomeFragement", isFromHome);
        return intent;
    }

    public static Intent newSellIntent(Context context, ItemSearchCondition condition, boolean isFromHome) {
        // loadLastHist is true exactly when no condition is passed, so a sell search without one
        // reopens the latest history.
        return newIntent(context, "S", condition, condition == null, isFromHome);
    }

    public static Intent newDefaultIntent(Context context, boolean isFromHome) {
        return newSellIntent(context, null, isFromHome);
    }

    public static ItemSearchCondition readCondition(Intent intent) {
        if (intent != null && intent.hasExtra("condition")) {
            // Returns null when the intent is null or carries no condition.
            return (ItemSearchCondition) intent.getExtras().get("condition");
        }
        return null;
    }

    public final void initViews(Intent intent) {
        setContentView(R.layout.activity_supermap_search);

        ViewGroup root = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

        mapView = new ToolbarController(this);
        mapView.setLeftVisibility(View.GONE);
        mapView.setTitle("");
        mapView.refresh();
        mapView.setRightVisibility(View.GONE);

        filterView = new MapSearchController(intent);

        // The map controller is built before the detail holder because its touch listener forwards
        // events to the map fragment.
        mapController = new MapController((SupportMapFragment) getMapFragmentManager().j0(R.id.food_map_fragment_second));
        detailViewHolder = new DetailViewHolder();
        listHolder = new FoodMapPanel();

        MapSearchController.getFilterView(filterView).setVisibility(View.GONE);

        // Ticks every 300 ms for up to 30 s, about 100 ticks; each tick while the map is updating,
        // moving or busy is skipped, and any other tick calls resetDealer, so it can run many
        // times.
        new CountDownTimer(30000, 300) {
            @Override
            public void onTick(long l) {
                if (MapController.isUpdatingState(mapController) || MapController.isMovingState(mapController)) {
                    onFinish();
                    return;
                }
                if (MapController.isBusyState(mapController) == false) {
                    ItemMapSearchActivity.this.resetDealer();
                } else {
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Null counts as negative, so it returns false.
     */
    public boolean isNonNegative(Integer z) {
        return z != null && z >= 0;
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        return new ItemMapSearchActivityPageInfo(objind);
    }

    /**
     * Reports network availability only, not login state.
     */
    public final boolean hasSession() {
        return isNetworkAvailable();
    }

    public final void startSearchDefault(String text, String kind) {
        this.startSearch(text, kind, null);
    }

    public final void startSearch(String text, String kind, String keyword) {
        // Only sends an analytics event; keyword is null when called through startSearchDefault.
        dispatchTracker(
                createEventBuilder(AnalyticsEvents.mapHouseHunting)
                        .withLabels("地圖找屋", "地圖找屋", text, kind, keyword)
        );
    }

    public void showItems(List<Item> items) {
        super.trackItemListDefault(items, objKey);
    }

    @Override
    public void resetDealer() {
        this.setDealerName(null);
    }

    @Override
    public void setDealerName(String name) {
        // While the map is busy the name is not applied or kept; the loading indicator is shown
        // instead.
        if (MapController.isBusyState(mapController)) {
            MapSearchController.getLoadingView(filterView).setLoadingStatus(true);
        } else {
            super.setDealerName(name);
        }
    }

    @Override
    public void exitApp() {
        super.exitApp();
        // onRequestFailed relies on this to clear the loading indicator after super.exitApp().
        MapSearchController.getLoadingView(filterView).setLoadingStatus(false);
    }

    @Override
    public void resetPaging() {
        // Presses within 100 ms of the previous one are ignored: at 0 and 80 ms the second is
        // dropped, at 150 ms it is handled. lastClickTime starts at construction, so a press in
        // the first 100 ms is ignored too.
        if (System.currentTimeMillis() - lastClickTime < 100) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();

        // An expanded sheet collapses first; otherwise the filter may consume the press, and only
        // then does the default handling run.
        if (detailViewHolder != null && detailViewHolder.isExpanded()) {
            detailViewHolder.collapseSheet();
        } else if (filterView == null || filterView.finishWithCondition() == false) {
            super.resetPaging();
        }
    }

    public final void addItem(StyledText s, List<StyledText> sts) {
        this.addItemOptional(s, sts, false);
    }

    public final void addItemOptional(StyledText s, List<StyledText> sts, boolean addSeparator) {
        if (addSeparator) {
            sts.add(allSeparatorItem);
        }
        sts.add(s);
    }

    /**
     * The separator goes before the item, but both are appended at the end of the list.
     */
    public final void addItemAtStart(StyledText s, List<StyledText> sts) {
        this.addItemOptional(s, sts, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 refresh the visited state.
        if (requestCode == 1) {
            detailViewHolder.updateVisitedState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through resetPaging so the debounce and sheet collapse apply.
        this.resetPaging();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before initViews, because the DetailViewHolder constructor passes
        // getSelfRef to its helpers.
        this.linkedActivity = this;
        this.appContext = getContext();
        Intent intent = getIntent();
        // Read before the views are built, so objind and currentUrl already match the intent.
        readObjind(intent);
        initViews(intent);
    }

    @Override
    public void onDestroy() {
        mapView.release();
        // Each teardown step has its own try so one failure does not skip the rest;
        // super.onDestroy() runs last.
        try {
            mapController.destroy();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }
        try {
            filterView.clearItems();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }

        try {
            detailViewHolder.cancelRequest();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onRequestFailed(ApiResponse res) {
        this.exitApp();
        Toast.makeText(this, getString(R.string.novalue), Toast.LENGTH_LONG).show();
        // The map view is reset and the filter hidden only when the map is not busy.
        if (MapController.isBusyState(mapController) == false) {
            MapController.resetView(mapController);
            MapSearchController.getFilterView(filterView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapController != null && this.filterView != null) {
            if (MapController.isLockedState(mapController) && MapController.isMovingState(mapController)) {
                // Both flags are cleared when locked and moving; setLocked receives the result of
                // setMoving(false).
                MapController.setLocked(mapController, MapController.setMoving(mapController, false));
                MapController.clearCaches(mapController);
            }
            // Reruns the search when the map has loaded and no search is in progress.
            if (MapController.getLoadedFlag(mapController) && MapSearchController.isSearching(filterView) == false) {
                filterView.searchNow();
            }
        }
    }

    public final LatLng getCurrentLatLng() {
        // Without GPS permission, or without any last fix, the fixed default position is used.
        LatLng loc = hasGpsPermission() ? getLastKnownLatLng() : null;

        return null == loc ? getDefaultLatLng() : loc;
    }

    public final LatLng getDefaultLatLng() {
        return new LatLng(25.0386372, 121.5627359);
    }

    public final LatLng getLastKnownLatLng() {
        // The map controller's last location takes precedence over the activity's own.
        Location loc = mapController != null && MapController.getLastLocation(mapController) != null ? MapController.getLastLocation(mapController) : this.getLastLocation();
        return null == loc ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public final MapIconType getIconTypeForItem(MapItem i) {
        // Area items are checked before city items; anything else, null included, gets the plain
        // item pin.
        if (i instanceof MapAreaItem) {
            return MapIconType.area;
        } else if (i instanceof MapCityItem) {
            return MapIconType.city;
        } else if (Objects.nonNull(i)) {
            return MapIconType.item;
        } else {
            return MapIconType.item;
        }
    }

    // The icon of a cluster follows the type of its first item.
    public final MapIconType getIconTypeForCluster(ItemCluster<MapItem> cluster) {
        if (cluster != null) {
            Collection<MapItem> items = cluster.getItems();
            if (items != null && !items.isEmpty()) {
                return getIconTypeForItem((MapItem) items.iterator().next());
            }
        }
        // Null for a null or empty cluster, so callers must handle a missing icon type.
        return null;
    }

    public final void readObjind(Intent intent) {
        BaseBundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("objind")) {
            this.objind = (String) bundle.get("objind");
            // "S" selects the sell URL; any other objind selects the rent URL.
            this.currentUrl = this.objind.equals("S") ? "sellItem.mapSearch" : "rentItem.search.map.new";
        }
    }

    public enum MapIconType {
        /**
         * Area and city share one pin image.
         */
        item(2131230910), area(2131231828), city(2131231828);

        int pinImageId;

        private MapIconType(int i) {
            this.pinImageId = i;
        }

        public static MapIconType[] allIconTypes() {
            // Returns a new array on each call, so callers may modify it.
            return new MapIconType[]{item, area, city};
        }
    }

    /**
     * Drives the bottom sheet with item details, its sort orders, favourites and the quick login
     * flow.
     */
    public class DetailViewHolder implements LocalMessageManager.LoginStateHandler.MapEventListener {

        public LinearLayout sheetLayout;
        public Toast toast;
        public Dialog dialog;
        public CustomArrayAdapter adapter;
        public String sortKey = "";
        public BottomSheetBehavior<LinearLayout> bottomSheet;
        public BottomSheetBehavior sheetBehavior;
        public TextView countText;
        public ListView listView;
        public View contentView;
        public View emptyView;
        public View handleView;

        public final List<Runnable> pendingRunnables;
        public final long delayMs = 500L;
        public final LocalMessageManager dataStore;
        public final QuickLoginDialog loginDialog;
        public boolean dataLoaded = false;
        public int peekHeight;

        public final Map<String, Long> hidTimes;

        public final boolean hasTopBar = true;
        public final int initialPeek = 55;

        public final Comparator<Item> sizeAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.totalsizeraw.compareTo(t1.totalsizeraw);
            }
        };

        public final Comparator<Item> updateAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.modtimeraw.compareTo(t1.modtimeraw);
            }
        };

        public final Comparator<Item> scoreAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.getSortScore().compareTo(t1.getSortScore());
            }
        };

        public final Comparator<Item> modTimeDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.modtimeraw.compareTo(o.modtimeraw);
            }
        };

        /**
         * Sorts by sort score, highest first.
         */
        public final Comparator<Item> addressOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.getSortScore().compareTo(o.getSortScore());
            }
        };

        public final Comparator<Item> sizeDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.totalsizeraw.compareTo(o.totalsizeraw);
            }
        };

        /**
         * Sorts by rentalraw, lowest first.
         */
        public final Comparator<Item> defaultOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.rentalraw.compareTo(t1.rentalraw);
            }
        };

        /**
         * Sorts by singlepriceraw, highest first.
         */
        public final Comparator<Item> nameOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.singlepriceraw.compareTo(o.singlepriceraw);
            }
        };

        public final Comparator<Item> singlePriceAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.singlepriceraw.compareTo(t1.singlepriceraw);
            }
        };

        /**
         * Sorts by rentalraw, highest first.
         */
        public final Comparator<Item> areaOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.rentalraw.compareTo(o.rentalraw);
            }
        };

        public final Comparator<Item> priceAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.priceraw.compareTo(t1.priceraw);
            }
        };

        public final Comparator<Item> priceDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.priceraw.compareTo(o.priceraw);
            }
        };

        // A horizontal swipe of more than 100px dismisses the dialog; other touches go to the map.
        public final View.OnTouchListener touchListener = new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on down keeps the following events coming here; the down
                        // event itself never reaches the map.
                        downX = motionEvent.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Raw pixels, not dp: down at 200 and up at 320 moves 120, which
                        // dismisses; up at 280 moves 80 and is forwarded.
                        if (Math.abs(motionEvent.getRawX() - downX) > 100) {
                            dialog.dismiss();
                            return true;
                        }
                }
                return mapController.mapFragment.J0().dispatchTouchEvent(motionEvent);
            }
        };

        public DetailViewHolder() {
            // Each single call is synchronized, but iterating over these collections still needs a
            // lock on them.
            this.pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
            // The sheet peek height is 351 dp converted to pixels.
            this.peekHeight = dpToPx(351.0F);
            this.hidTimes = Collections.synchronizedMap(new HashMap());
            this.dataStore = new LocalMessageManager(getSelfRef(ItemMapSearchActivity.this)).addHandler(new LocalMessageManager.FavHandler() {
                @Override
                public void onFavChanged(long hid, boolean state, String objind) {
                    DetailViewHolder.this.updateFavorite(hid, state);
                }
            }).addHandler(new LocalMessageManager.LoginStateHandler() {
                @Override
                public void onLoginReceived(Intent intent) {
                    // isLoaded is set before the listeners are notified.
                    ItemMapSearchActivity.setSearchPending(ItemMapSearchActivity.this, true);
                    for (LocalMessageManager.LoginStateHandler.MapEventListener r : Arrays.asList(
                            new LocalMessageManager.LoginStateHandler.MapEventListener[]{
                                    getDetailViewHolder(ItemMapSearchActivity.this),
                                    getFilterView(ItemMapSearchActivity.this)})) {
                        // Either listener can be null, for instance while this holder is still
                        // being constructed.
                        if (null != r) {
                            r.onLogin();
                        }
                    }
                }
            }).register();
            // The sheet is set up after message registration and before the login dialog is
            // created.
            this.initSheet();
            this.loginDialog = new QuickLoginDialog(getSelfRef(ItemMapSearchActivity.this), new QuickLoginDialog.OnLoginListener() {
                @Override
                public void onLoginSuccess(Map data) {
                    // The login broadcast is sent even when no item follows.
                    getRequester(DetailViewHolder.this).sendLoginBroadcast();
                    if (null != data && data.containsKey("item")) {
                        Item item = (Item) data.get("item");
                        if (item != null) {
                            addFavorite(String.valueOf(item.getHid()), item.getFromId(), item.getFromType(), new FavMgr.FavCallback() {
                                @Override
                                public void onSuccess(String arg0, String arg1, String arg2, String popMsg) {
                                    // A non-empty popMsg is shown and ends the callback, skipping
                                    // the toggle handler, the broadcast and the tracking.
                                    if (StringUtils.isNotEmpty(popMsg)) {
                                        setUserTag(popMsg);
                                        return;
                                    }
                                    FavMgr fm = new FavMgr(getAppContext(ItemMapSearchActivity.this));
                                    fm.createToggleHandler(getSelfRef(ItemMapSearchActivity.this), item, getRequester(DetailViewHolder.this), FavMgr.ToggleFavHandler.FavSucDlgType.simple, null).onToggled(item.getHid(), true);
                                    getRequester(DetailViewHolder.this).sendFavBroadcast(item.getHid(), true, item.getObjind());
                                    ItemMapSearchActivity.this.createPageTracker().trackFavorite(item);
                                }

                                @Override
                                public void onFailure(int arg0, String arg1, String arg2, String arg3, boolean arg4, String arg5) {
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Depth first: a group's matching descendants come before the group itself. Tags match by
         * equals against the string, and an empty list means nothing matched.
         */
        private ArrayList<View> findViewsByTag(ViewGroup v, final String tag) {
            ArrayList<View> result = new ArrayList<View>();
            int childrenCount = v.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                View child = v.getChildAt(i);
                if (child instanceof ViewGroup) {
                    result.addAll(findViewsByTag((ViewGroup) child, tag));
                }
                Object tagObj = child.getTag();
                if (null != tagObj && tagObj.equals(tag)) {
                    result.add(child);
                }
            }
            return result;
        }
    }
}
