package com.zennotia.mobile.activity;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.collection.LruCache;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemCommunity;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.ItemSearchHist;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.MapEventManager;
import com.zennotia.mobile.manager.MapRegionCache;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.LoadingImageView;
import com.zennotia.mobile.ui.LoadingSpinnerFactory;
import com.zennotia.mobile.ui.MapSearchFilterView;
import com.zennotia.mobile.ui.QuickLoginDialog;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.DateTimeFormatUtil;
import com.zennotia.mobile.util.InputRule;
import com.zennotia.mobile.util.StyledText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.browser.ViewUtils;
import region.RegionLookup;
import com.google.maps.android.clustering.Cluster;
import org.slf4j.Logger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.model.MarkerOptions;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {

    /**
     * Pin bitmaps are copied into this 2-bytes-per-pixel config in createIcon before their text is
     * drawn onto a separate ARGB_8888 bitmap of the same size.
     */
    public static final Bitmap.Config pinBitmapConfig = Bitmap.Config.ARGB_4444;
    public final int mapLayoutId = 1;
    public final Logger logger = LoggerFactory.getLogger(ItemMapSearchActivity.class);
    public final String objKey = AnalyticsEvents.sellMapListPage;
    public final String mapKey = "地圖找屋";
    /**
     * Held by MapController.requestItems while it clears and refills the selected-marker tracker,
     * so that update runs under one shared monitor.
     */
    public final Object lock = new Object();
    public final boolean clusteringEnabled = true;

    /**
     * Set to this in onCreate before initViews, and getSelfRef returns it, so any getSelfRef call
     * made before onCreate yields null.
     */
    public ItemMapSearchActivity linkedActivity;
    public Context appContext;
    public MapSearchController filterView;
    public MapController mapController;
    public DetailViewHolder detailViewHolder;
    public FoodMapPanel listHolder;
    public ToolbarController mapView;
    /**
     * Overwritten by readObjind from the intent extras; "S" picks the sale endpoints, layouts and
     * tracking, and any other value picks the rent ones.
     */
    public String objind = "S";
    /**
     * The API package name that doSearch passes to ApiRequest; readObjind switches it between the
     * sale and rent map search names.
     */
    public String currentUrl = "sellItem.mapSearch";
    /**
     * Cleared by animateToMarker before it moves the camera itself; MapController.onCameraIdle
     * treats a false value as a camera move made by code, skips that idle and sets the flag back
     * to true.
     */
    public boolean isLoadingItems = true;
    /**
     * Set true by animateToMarker alongside isLoadingItems and cleared at the next processed
     * camera idle.
     */
    public boolean dataLoading = false;
    /**
     * Set true by the login broadcast handler and passed to activityAdapter.refresh when
     * finishWithCondition keeps the page open for a user who is not logged in.
     */
    public boolean isLoaded = false;
    /**
     * Start value for the 100 ms debounce in resetPaging; each accepted call moves it to the
     * current time.
     */
    public long lastClickTime = System.currentTimeMillis();
    /**
     * One shared StyledText instance that addItemOptional appends before an entry when a separator
     * is asked for, so the same object may appear in many row lists.
     */
    public final StyledText allSeparatorItem = new StyledText("\uff5c").setTextSize(14).setTextColor("#DBDBDB");

    public String searchKey;
    public String mAbsoluteUrl;
    public String selectedKey;
    public String pendingTitle;
    public MapSearchController searchController;
    public String dealerName;

    /**
     * The static accessors below let the inner controllers read or set activity fields and call
     * its methods through an explicit activity argument; each setter stores the value and returns
     * it unchanged.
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

    /**
     * Goes to activityAdapter.showProgress directly, so it skips this class's showProgress
     * override and always shows the activity-level progress, even in item mode.
     */
    public static void callSuperShowProgress(ItemMapSearchActivity activity) {
        activity.activityAdapter.showProgress();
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

    public static MapIconType callIconTypeForCluster(ItemMapSearchActivity activity, Cluster cluster) {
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
     * Stores the value in isLoaded and returns it; the login broadcast handler calls it with true.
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

    public static void callSuperShowProgress(ItemMapSearchActivity activity, String name) {
        activity.activityAdapter.showProgress(name);
    }

    public static String getObjKey(ItemMapSearchActivity activity) {
        return activity.objKey;
    }

    /**
     * Appends the entry with no separator; see addItemOptional.
     */
    public static void callAddItem(ItemMapSearchActivity activity, StyledText s, List list) {
        activity.addItem(s, list);
    }

    /**
     * Despite its name this appends too, but with allSeparatorItem placed before the entry.
     */
    public static void callAddItemAtStart(ItemMapSearchActivity activity, StyledText s, List list) {
        activity.addItemAtStart(s, list);
    }

    // Drops the free-text conditions and empty zipcode entries before the map search uses a condition.
    public static void removeKeywordConditions(ItemSearchCondition condition) {
        // The map is edited in place, so the caller's condition loses these entries; newIntent
        // therefore passes a clone here.
        Map conditionMap = condition.getCondition();
        String[] keys = {"keyword", "landmark"};
        // Removing a key that is absent does nothing, so a condition with neither key passes
        // through unchanged.
        for (int i = 0; i < 2; i++) {
            conditionMap.remove(keys[i]);
        }
        // An empty-string zipcode entry is dropped while the others stay; for example {"", "100"}
        // becomes {"100"}, and a null or empty set is left as it is.
        String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
        if (conditionMap.containsKey(zipcodeKey)) {
            Set set = (Set) conditionMap.get(zipcodeKey);
            if (set != null && !set.isEmpty()) {
                set.remove("");
            }
        }
    }

    // Without a condition, the latest saved search history can be used instead.
    public static Intent newIntent(Context context, String objind, ItemSearchCondition condition, boolean loadLastHist, boolean isFromHome) {
        // The intent always carries "objind" and "isFromHomeFragement"; "condition" and "lastHist"
        // are added only when a condition exists and its clone succeeds.
        Intent intent = new Intent(context, ItemMapSearchActivity.class);
        boolean fromLastHist;
        // History is read only when no condition was given and the caller asked for it; every
        // other path leaves fromLastHist false.
        if (condition == null && loadLastHist) {
            SrchMgr mgr = new SrchMgr(context);
            fromLastHist = true;
            // Asks the search history for at most one entry of this objind, and only the first
            // returned entry is used.
            List list = mgr.queryHistory(objind, 1);
            if (!list.isEmpty()) {
                condition = new ItemSearchCondition();
                // The history entry stores its condition map as JSON, which Gson parses back into
                // a map of string sets.
                condition.setCondition((Map) new Gson()
                        .fromJson(((ItemSearchHist) list.iterator().next()).getData(),
                        new TypeToken<Map<String, Set<String>>>() {}.getType()));
            } else {
                // No history entry: the condition stays null, so the intent gets no condition and
                // MapSearchController starts without one.
                fromLastHist = false;
            }
        } else {
            fromLastHist = false;
        }
        if (condition != null) {
            try {
                // The clone keeps the caller's condition intact while keyword and landmark are
                // stripped from the copy; a failing clone is swallowed and the intent gets no
                // condition at all.
                ItemSearchCondition conditionCopy = (ItemSearchCondition) condition.clone();
                removeKeywordConditions(conditionCopy);
                intent.putExtra("condition", conditionCopy);
                // MapSearchController reads this into fromHistory, which makes BannerOverlay show
                // the history banner once and keeps onResume from starting a search.
                intent.putExtra("lastHist", fromLastHist);
            } catch (Exception e) {}
        }
        // An empty or null objind falls back to "S", the sale map.
        intent.putExtra("objind", StringUtils.isEmpty(objind) ? "S" : objind);
        // The key is spelled "isFromHomeFragement" on both ends; MapSearchController treats a
        // missing extra as true.
        intent.putExtra("isFromHomeFragement", isFromHome);
        return intent;
    }

    public static Intent newSellIntent(Context context, ItemSearchCondition condition, boolean isFromHome) {
        // Passing loadLastHist as condition == null means the latest saved sale history is used
        // only when the caller gave no condition.
        return newIntent(context, "S", condition, condition == null, isFromHome);
    }

    public static Intent newDefaultIntent(Context context, boolean isFromHome) {
        return newSellIntent(context, null, isFromHome);
    }

    /**
     * Returns null when the intent is null or has no "condition" extra; otherwise the extra is
     * cast back to ItemSearchCondition.
     */
    public static ItemSearchCondition readCondition(Intent intent) {
        if (intent != null && intent.hasExtra("condition")) {
            return (ItemSearchCondition) intent.getExtras().get("condition");
        }
        return null;
    }

    public final void initViews(Intent intent) {
        // The layout must be set first, because every controller built below looks up its views
        // with findViewById.
        setContentView(R.layout.activity_supermap_search);

        ViewGroup root = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

        // The toolbar shows neither back nor right controls and starts with an empty title.
        mapView = new ToolbarController(this);
        mapView.setBackVisibility(View.GONE);
        mapView.setTitle("");
        mapView.resetPanel();
        mapView.setRightVisibility(View.GONE);

        // Built first: MapController's map-ready callback, DetailViewHolder's address selection
        // and FoodMapPanel's constructor all reach this controller through getFilterView.
        filterView = new MapSearchController(intent);

        // The fragment loads its GoogleMap asynchronously; everything that needs the map waits for
        // the onMapReady callback set up in the MapController constructor.
        mapController = new MapController((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.food_map_fragment_second));
        // The constructor registers broadcast receivers and inflates the sheet, and FoodMapPanel
        // below reads this holder's fractionOfScreenHeight, so it must exist before listHolder.
        detailViewHolder = new DetailViewHolder();
        listHolder = new FoodMapPanel();

        // The filter bar stays hidden until showFilterAndRefresh makes it visible after a search
        // result or a city or area reload.
        MapSearchController.getFilterView(filterView).setVisibility(View.GONE);

        // Ticks every 300 ms for up to 30 s, about 100 ticks; each tick while the map is updating,
        // moving or busy is skipped, and any other tick calls showProgress, so it can run many
        // times.
        new CountDownTimer(30000, 300) {
            @Override
            public void onTick(long l) {
                if (MapController.accessIsCentering(mapController) || MapController.accessAnimating(mapController)) {
                    onFinish();
                    return;
                }
                // In this branch itemMode is false, so the activity's showProgress override falls
                // through to the activity-level progress indicator, not the filter's loading view.
                if (MapController.accessItemMode(mapController) == false) {
                    ItemMapSearchActivity.this.showProgress();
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
     * Null counts as negative, so updateCenterTitles returns early when both the zipcode and the
     * city of the new center are null.
     */
    public boolean isNonNegative(Integer z) {
        return z != null && z >= 0;
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        return new ItemMapSearchActivityPageInfo(objind);
    }

    /**
     * Reports whether this is a debug build, not login state.
     */
    public final boolean hasSession() {
        // callHasSession uses this to gate the zoom-level debug toasts.
        return isDebugBuild();
    }

    public final void startSearchDefault(String text, String kind) {
        this.startSearch(text, kind, null);
    }

    /**
     * Sends one analytics event whose labels are the two fixed map-search labels followed by text,
     * kind and keyword; keyword is null when called through startSearchDefault.
     */
    public final void startSearch(String text, String kind, String keyword) {
        dispatchTracker(
                createEventBuilder(AnalyticsEvents.zennotiaMapHouseHunting)
                        .withLabels("地圖找屋", "地圖找屋", text, kind, keyword)
        );
    }

    public void showItems(List<Item> items) {
        // Reports the shown item list to the tracker under objKey.
        super.trackItemListDefault(items, objKey);
    }

    @Override
    public void showProgress() {
        // Passes a null name, so outside item mode the activity progress is shown without a custom
        // message.
        this.showProgress(null);
    }

    @Override
    public void showProgress(String name) {
        // Once the map is in item mode, loading is shown by the spinner in the filter's loading
        // view rather than by the activity progress indicator.
        if (MapController.accessItemMode(mapController)) {
            MapSearchController.getLoadingView(filterView).setLoadingStatus(true);
        } else {
            super.showProgress(name);
        }
    }

    @Override
    public void dismissProgress() {
        // Both the activity progress and the filter's loading view are cleared whichever of the
        // two was shown, so callers need not know which mode started it.
        super.dismissProgress();
        // onRequestFailed relies on this to clear the loading indicator after super.dismissProgress().
        MapSearchController.getLoadingView(filterView).setLoadingStatus(false);
    }

    @Override
    public void resetPaging() {
        // Calls less than 100 ms after the previous accepted one are dropped; two back presses 80
        // ms apart run the first one only.
        if (System.currentTimeMillis() - lastClickTime < 100) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();

        // An expanded sheet is collapsed and nothing else happens; otherwise finishWithCondition
        // returns or saves the condition and finishes or refreshes, and super.resetPaging runs
        // only when the controller or its filter view is null.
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
        // The separator goes before the entry, so addItem(A) then addItemAtStart(B) gives [A,
        // separator, B].
        if (addSeparator) {
            sts.add(allSeparatorItem);
        }
        sts.add(s);
    }

    public final void addItemAtStart(StyledText s, List<StyledText> sts) {
        this.addItemOptional(s, sts, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when a sale listing's detail page is opened, so returning
        // from it refreshes the "already viewed" labels in the sheet.
        if (requestCode == 1) {
            detailViewHolder.updateVisitedState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through resetPaging, so it gets the same debounce, sheet collapsing and
        // finish-with-condition handling.
        this.resetPaging();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before initViews because the controllers built there call getSelfRef.
        this.linkedActivity = this;
        this.appContext = getContext();
        Intent intent = getIntent();
        // Must run before initViews: initSheet chooses the sale or rent sheet layout from objind,
        // and doSearch uses the URL chosen here.
        readObjind(intent);
        initViews(intent);
    }

    @Override
    public void onDestroy() {
        // Each cleanup below has its own try block, so a failure in one still lets the later ones
        // and super.onDestroy run.
        mapView.release();
        try {
            // Clears the map, the marker maps and the icon caches, and recycles the cached pin
            // bitmaps.
            mapController.clearCaches();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }
        try {
            filterView.clearItems();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }

        try {
            // Unregisters the favorite and login broadcast receivers registered in the
            // DetailViewHolder constructor.
            detailViewHolder.cancelRequest();
        } catch (Exception err) {
            logger.error(err.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onRequestFailed(ApiResponse res) {
        // Always hides both loading indicators and shows a long toast.
        this.dismissProgress();
        Toast.makeText(this, getString(R.string.novalue), Toast.LENGTH_LONG).show();
        // Outside item mode the camera and results are put back from the selected-marker tracker
        // and the filter bar is hidden again.
        if (MapController.accessItemMode(mapController) == false) {
            MapController.accessResetCamera(mapController);
            MapSearchController.getFilterView(filterView).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both controllers are created in onCreate, so these checks only matter if onResume runs
        // without them.
        if (this.mapController != null && this.filterView != null) {
            // A camera left locked while animating is released: both animating and isLocked become
            // false, because setAnimating returns the stored false, and all markers and caches are
            // cleared.
            if (MapController.accessIsLocked(mapController) && MapController.accessAnimating(mapController)) {
                mapController.isLocked = MapController.setAnimating(mapController, false);
                MapController.accessClearMarkers(mapController);
            }
            // After the map is ready a fresh search runs on each resume, except for a page opened
            // from saved history, whose condition is shown as loaded.
            if (MapController.accessBoolValue(mapController) && MapSearchController.isFromHistory(filterView) == false) {
                filterView.searchNow();
            }
        }
    }

    public final LatLng getCurrentLatLng() {
        // The device location is used only with GPS permission and when one is known; otherwise
        // the fixed default point is returned.
        LatLng loc = hasGpsPermission() ? getLastKnownLatLng() : null;

        return null == loc ? getDefaultLatLng() : loc;
    }

    public final LatLng getDefaultLatLng() {
        return new LatLng(25.0386372, 121.5627359);
    }

    public final LatLng getLastKnownLatLng() {
        // Prefers the location last delivered to MapController and falls back to the activity's
        // last known location; null when neither exists.
        Location loc = mapController != null && MapController.accessLocation(mapController) != null ? MapController.accessLocation(mapController) : this.getLastLocation();
        return null == loc ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public final MapIconType getIconTypeForItem(MapItem i) {
        // Area and city markers come from their own MapItem subclasses; every other item, and
        // null, gets the item pin.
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
    public final MapIconType getIconTypeForCluster(Cluster<MapItem> cluster) {
        // A null or empty cluster yields null rather than a type.
        if (cluster != null) {
            Collection<MapItem> items = cluster.getItems();
            if (items != null && !items.isEmpty()) {
                return getIconTypeForItem((MapItem) items.iterator().next());
            }
        }
        return null;
    }

    public final void readObjind(Intent intent) {
        // Without an "objind" extra the defaults stay "S" and the sale URL; any value other than
        // "S" selects the rent map URL.
        BaseBundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("objind")) {
            this.objind = (String) bundle.get("objind");
            this.currentUrl = this.objind.equals("S") ? "sellItem.mapSearch" : "rentItem.search.map.new";
        }
    }

    /**
     * Each constant carries the drawable resource id that createIcon draws the pin from; area and
     * city share one id, and a selected item pin uses a separate resource chosen in createIcon.
     */
    public enum MapIconType {
        item(2131230910), area(2131231828), city(2131231828);

        int pinImageId;

        private MapIconType(int i) {
            this.pinImageId = i;
        }

        /**
         * Returns a new array of the three constants in declaration order.
         */
        public static MapIconType[] allIconTypes() {
            return new MapIconType[]{item, area, city};
        }
    }

    /**
     * Controls two sheets: the in-layout sheet (sheetLayout, driven by bottomSheet) that lists the
     * listings of the tapped marker, and a BottomSheetDialog holding the sort menu (driven by
     * sheetBehavior). It also re-fetches the sorted list after a login broadcast.
     */
    public class DetailViewHolder implements LocalMessageManager.LoginStateHandler.LoginListener {
        public final ItemMapSearchActivity activity = ItemMapSearchActivity.this;

        public LinearLayout sheetLayout;
        public Toast toast;
        public Dialog dialog;
        public CustomArrayAdapter adapter;
        /**
         * The sort chosen last; each sort button checks it to toggle between its two directions,
         * and the starting empty value makes the first tap ascending, except update time, which
         * starts with newest first.
         */
        public String sortKey = "";
        public BottomSheetBehavior<LinearLayout> bottomSheet;
        public BottomSheetBehavior sheetBehavior;
        public TextView countText;
        public ListView listView;
        public View contentView;
        public View emptyView;
        public View handleView;

        /**
         * Its emptiness is the re-entry guard for showWithDelay: it holds one runnable for about
         * 600 ms after a call, and calls made in that window do nothing.
         */
        public final List<Runnable> pendingRunnables;
        public final long delayMs = 500L;
        public final LocalMessageManager dataStore;
        public final QuickLoginDialog loginDialog;
        /**
         * True once a marker's listings are loaded; while set, a handle tap is ignored and map
         * camera moves no longer collapse the sheet. resetDataLoaded clears it at each new search
         * and at a skipped camera idle.
         */
        public boolean dataLoaded = false;
        /**
         * Starts at 351 dp; setItems later sets it to getPeekHeight(), and isExpanded only counts
         * the sheet as expanded when its peek height equals this value.
         */
        public int peekHeight;

        /**
         * Maps a listing id, as a string, to the time in milliseconds its detail page was opened;
         * it is the source of the "already viewed" label.
         */
        public final Map<String, Long> hidTimes;

        public final boolean hasTopBar = true;
        public final int initialPeek = 55;

        /**
         * Each comparator compares one raw Item field; the ones that call o.compareTo(t1) sort
         * ascending and the ones that call t1.compareTo(o) sort descending. This one sorts by
         * total size, smallest first.
         */
        public final Comparator<Item> sizeAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.totalsizeraw.compareTo(t1.totalsizeraw);
            }
        };

        /**
         * Oldest modification time first.
         */
        public final Comparator<Item> updateAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.modtimeraw.compareTo(t1.modtimeraw);
            }
        };

        /**
         * Sort score ascending.
         */
        public final Comparator<Item> scoreAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.getSortScore().compareTo(t1.getSortScore());
            }
        };

        /**
         * Newest modification time first.
         */
        public final Comparator<Item> modTimeDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.modtimeraw.compareTo(o.modtimeraw);
            }
        };

        /**
         * Sort score descending; sortByScore uses it for its descending direction.
         */
        public final Comparator<Item> addressOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.getSortScore().compareTo(o.getSortScore());
            }
        };

        /**
         * Total size, largest first.
         */
        public final Comparator<Item> sizeDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.totalsizeraw.compareTo(o.totalsizeraw);
            }
        };

        /**
         * Rent ascending; toggleRentPriceSort uses it for low to high.
         */
        public final Comparator<Item> defaultOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.rentalraw.compareTo(t1.rentalraw);
            }
        };

        /**
         * Single price descending.
         */
        public final Comparator<Item> nameOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.singlepriceraw.compareTo(o.singlepriceraw);
            }
        };

        /**
         * Single price ascending.
         */
        public final Comparator<Item> singlePriceAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.singlepriceraw.compareTo(t1.singlepriceraw);
            }
        };

        /**
         * Rent descending; toggleRentPriceSort uses it for high to low.
         */
        public final Comparator<Item> areaOrder = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.rentalraw.compareTo(o.rentalraw);
            }
        };

        /**
         * Total price ascending.
         */
        public final Comparator<Item> priceAscComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return o.priceraw.compareTo(t1.priceraw);
            }
        };

        /**
         * Total price descending.
         */
        public final Comparator<Item> priceDescComparator = new Comparator<Item>() {
            @Override
            public int compare(Item o, Item t1) {
                return t1.priceraw.compareTo(o.priceraw);
            }
        };

        // A horizontal swipe of more than 100px dismisses the dialog; other touches go to the map.
        public final View.OnTouchListener touchListener = new View.OnTouchListener() {
            // The raw x of the last ACTION_DOWN, so the swipe distance is measured in screen
            // pixels.
            float downX;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN is consumed here, and an ACTION_UP more than 100 px from it
                // dismisses the dialog; any other event, including a short ACTION_UP, is passed to
                // the map fragment's view.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getRawX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(motionEvent.getRawX() - downX) > 100) {
                            dialog.dismiss();
                            return true;
                        }
                }
                return mapController.mapFragment.getView().dispatchTouchEvent(motionEvent);
            }
        };

        public boolean fromNearby;
        public BottomSheetBehavior behavior;
        public View headerView, sortMenuView, footerView;
        public TextView titleText;

        public DetailViewHolder() {
            // Both collections are synchronized wrappers because they are touched from posted
            // runnables and click handlers.
            this.pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
            // The starting peek height; initSheet applies it to both sheets through
            // applyDefaultPeek.
            this.peekHeight = dpToPx(351.0F);
            this.hidTimes = Collections.synchronizedMap(new HashMap());
            // One LocalMessageManager carries both handlers; registerReceivers here is matched by
            // unregisterReceivers in cancelRequest, which onDestroy calls.
            this.dataStore = new LocalMessageManager(getSelfRef(ItemMapSearchActivity.this)).addHandler(new LocalMessageManager.FavHandler() {
                @Override
                public void onFavChanged(long hid, boolean state, String objind) {
                    // A favorite change broadcast from any screen updates the matching row in this
                    // sheet.
                    DetailViewHolder.this.updateFavorite(hid, state);
                }
            }).addHandler(new LocalMessageManager.LoginStateHandler() {
                @Override
                public void onMessage(Intent intent) {
                    // Marks the activity loaded, then notifies this holder and the filter
                    // controller; the null check is needed because a broadcast can arrive before
                    // either is assigned to its activity field.
                    ItemMapSearchActivity.setSearchPending(ItemMapSearchActivity.this, true);
                    for (LocalMessageManager.LoginStateHandler.LoginListener r : Arrays.asList(
                            new LocalMessageManager.LoginStateHandler.LoginListener[]{
                                    getDetailViewHolder(ItemMapSearchActivity.this),
                                    getFilterView(ItemMapSearchActivity.this)})) {
                        if (null != r) {
                            r.onLogined();
                        }
                    }
                }
            }).registerReceivers();
            // Builds the sheets, so it must run before anything reads the adapter, list or
            // behaviors.
            this.initSheet();
            // After a quick login the login state is broadcast, and when the result carries an
            // "item", that listing is added to the favorites.
            this.loginDialog = new QuickLoginDialog(getSelfRef(ItemMapSearchActivity.this), new QuickLoginDialog.ResultCallback() {
                @Override
                public void onResult(Map data) {
                    DetailViewHolder.this.dataStore.sendLoginBroadcast();
                    if (null != data && data.containsKey("item")) {
                        Item item = (Item) data.get("item");
                        if (item != null) {
                            addFavorite(String.valueOf(item.getHid()), item.getFromId(), item.getFromType(), new FavMgr.FavCallback() {
                                @Override
                                public void onAdded(String arg0, String arg1, String arg2, String popMsg) {
                                    // A non-empty pop-up message from the favorite call is only
                                    // shown as a toast; the toggle, broadcast and tracking below
                                    // are skipped.
                                    if (StringUtils.isNotEmpty(popMsg)) {
                                        showToast(popMsg);
                                        return;
                                    }
                                    FavMgr fm = new FavMgr(getAppContext(ItemMapSearchActivity.this));
                                    // Marks the listing as a favorite, broadcasts the change so
                                    // open lists update, and records a favorite event.
                                    fm.createToggleHandler(getSelfRef(ItemMapSearchActivity.this), item, DetailViewHolder.this.dataStore, FavMgr.ToggleFavHandler.FavSucDlgType.simple, null).onToggled(item.getHid(), true);
                                    DetailViewHolder.this.dataStore.sendFavBroadcast(item.getHid(), true, item.getObjind());
                                    ItemMapSearchActivity.this.createPageTracker().trackFavorite(item);
                                }

                                @Override
                                public void onAddedAt(int arg0, String arg1, String arg2, String arg3, boolean arg4, String arg5) {
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Searches depth-first; a child group's matching descendants are added before the group
         * itself is tested, so for a tagged group holding a tagged text view the text view comes
         * first.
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

        private void showMessage(String message) {
            // Goes straight to the activity progress with this message, so it never uses the
            // item-mode spinner.
            ItemMapSearchActivity.callSuperShowProgress(ItemMapSearchActivity.this, message);
        }

        /**
         * 延遲顯示更新
         */
        public void showWithDelay() {
            // Runs only when the dialog exists and no earlier call is pending: the runnable runs
            // 100 ms later and the list is cleared 500 ms after that, so repeated taps in that
            // window are ignored.
            if (this.dialog != null && this.pendingRunnables.isEmpty()) {
                this.pendingRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // Already-loaded data is left as it is; otherwise the list is emptied
                        // through setItems(null) and the selected pin goes back to its normal
                        // icon.
                        if (DetailViewHolder.this.dataLoaded) {
                            return;
                        }
                        DetailViewHolder.this.dataLoaded = true;
                        DetailViewHolder.this.clearItems();
                        ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).refreshSelectedMarker();
                    }
                });

                new Handler().postDelayed(() -> {
                    DetailViewHolder.this.pendingRunnables.get(0).run();
                    new Handler().postDelayed(() -> DetailViewHolder.this.pendingRunnables.clear(), 500L);
                }, 100L);
            }
        }

        public int fractionOfScreenHeight(int partition, int candidate) {
            // Multiplies before dividing so integer division keeps precision; a 2000 px screen
            // with 6 and 10 gives 1200.
            int screenHeight = ItemMapSearchActivity.this.getResources().getDisplayMetrics().heightPixels;
            return screenHeight * partition / candidate;
        }

        /**
         * Only unregisters the broadcast receivers; no network request is touched here.
         */
        public void cancelRequest() {
            LocalMessageManager handler = this.dataStore;
            if (handler == null) {
                return;
            }

            handler.unregisterReceivers();
        }

        public void fetchSortedItems() {
            // Only runs while the sheet is expanded, so a login while the sheet is collapsed or
            // hidden does not refetch.
            if (!isExpanded()) {
                return;
            }

            List<Item> items = this.adapter.items;
            List hids = new ArrayList<>();
            // Collects the ids of the rows currently shown, in their current order, as strings.
            for (Item item : items) {

                hids.add(String.valueOf(item.getHid()));
            }

            // Only "S" counts as sale here, while fetchItemsByIds tests for "R", so both pick the
            // rent endpoint only for their own value.
            boolean forSale = ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("S");

            String package_name = forSale ? "sellItem.search.map.groupList" : "rentItem.search.map.groupList";
            try {
                ItemSearchCondition condition = new ItemSearchCondition();
                condition.getCondition().put("hid", hids);
                // Asks the server for a sorted list of the same ids, narrowed by the filter's
                // status set through addFilterCondition.
                condition.getCondition().put("sortList", 1);

                addFilterCondition(condition);

                showLoading();
                new ApiRequest(new ApiRequest.ApiRequestCallback() {
                    @Override
                    public Context getContext() {
                        return ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this);
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response) {
                        try {
                            // A status code of 0 replaces the rows with the server's order; any
                            // other code shows the security alert toast, and finally always clears
                            // the loading indicators.
                            if (0 == response.getStatusCode()) {
                                List<Item> sortedItems = new Gson()
                                        .fromJson(response.getJsonData(), ItemSearchResult.class).getItems();
                                DetailViewHolder.this.adapter.replaceItems(sortedItems);
                                if (forSale) {
                                    ItemMapSearchActivity.this.showItems(sortedItems);
                                }
                            } else {
                                Toast.makeText(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        ItemMapSearchActivity.this.getResources().getString(R.string.security_alert),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            ItemMapSearchActivity.this.dismissProgress();
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response) {
                        // A network failure goes to the activity handler, which shows the no-value
                        // toast and may put the camera back.
                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).onRequestFailed(response);
                    }
                }, package_name, condition).execute(new Void[0]);
            } catch (Exception e) {
                // Errors while building or starting the request are only logged, and the loading
                // message shown by showLoading is left as it is.
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).warn(e.getMessage());
            }
        }

        public void initSheet() {
            dialog = new BottomSheetDialog(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                    R.style.AppBottomSheetDialogTheme);

            // The in-layout sheet view, and its parent, whose top margin setItems later sets to
            // place the sheet.
            sheetLayout = ItemMapSearchActivity.this.findViewById(R.id.emptyView);
            emptyView = (View) sheetLayout.getParent();

            View sheetView;
            // The sale map gets the sheet content layout with a close control on the handle; the
            // rent map gets the sort list layout, also inflated into sheetLayout.
            if (ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this) != null
                    && ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("S")) {
                sheetView = ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list_content, null);
                handleView = sheetLayout.findViewById(R.id.bottomSheet);
                contentView = handleView.findViewById(R.id.mapSheetHandle);
                // Tapping the handle's close control hides the dialog sheet and empties the list.
                contentView.setOnClickListener(v -> hideDetail());
                countText = handleView.findViewById(R.id.text_item_count);
                handleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a marker's listings are loaded the handle tap is ignored;
                        // otherwise it collapses an expanded sheet or schedules showWithDelay for
                        // a collapsed one.
                        if (!dataLoaded) {
                            // Stops the parent from intercepting the rest of this touch stream.
                            sheetLayout.requestDisallowInterceptTouchEvent(true);

                            if (DetailViewHolder.this.isExpanded()) {
                                DetailViewHolder.this.collapseSheet();
                            } else if (DetailViewHolder.this.isCollapsed()) {
                                DetailViewHolder.this.showWithDelay();
                            }
                        }
                    }
                });

                dialog.setContentView(sheetView);
                // On the sale map this label toggles total-price sorting; on the rent map the same
                // label toggles rent sorting.
                dialog.findViewById(R.id.text_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailViewHolder.this.sortByTotalPrice(v);
                    }
                });
            } else {
                sheetView = ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list, null);
                // The second inflate attaches the same layout into sheetLayout so the handle,
                // count and list views looked up below exist in the in-layout sheet.
                ItemMapSearchActivity.this.getLayoutInflater().inflate(R.layout.dialog_sort_list, sheetLayout);
                // The rent sheet has the same handle and count as the sale sheet.
                handleView = sheetLayout.findViewById(R.id.bottomSheet);
                contentView = handleView.findViewById(R.id.mapSheetHandle);
                countText = handleView.findViewById(R.id.text_item_count);
                dialog.setContentView(sheetView);
                dialog.findViewById(R.id.text_area).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailViewHolder.this.toggleRentPriceSort(v);
                    }
                });
            }

            // Touches on the dialog's list layout are passed to the map fragment's view and always
            // consumed.
            dialog.findViewById(R.id.listDialogLayout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this)
                            .mapFragment.getView().dispatchTouchEvent(event);
                    return true;
                }
            });

            sheetLayout.setVisibility(View.VISIBLE);

            // 設置当前主視窗的 bottomSheet
            sheetBehavior = BottomSheetBehavior.from((View) sheetView.getParent());
            bottomSheet = BottomSheetBehavior.from(sheetLayout);
            // Hideable is needed for the hide done in hideDetail; setItems later turns it off
            // again.
            bottomSheet.setHideable(true);

            BottomSheetBehavior.BottomSheetCallback callback = new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // When the in-layout sheet is dragged away, the selected pin gets its normal
                    // icon back and the selection is cleared.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).refreshSelectedMarker();
                    }
                }
            };

            bottomSheet.addBottomSheetCallback(callback);
            // Starts with the dialog sheet hidden and the list empty.
            hideDetail();

            // Clears all sort arrows, then puts a down arrow on one label of the sort menu.
            resetSortIndicator();

            dialog.findViewById(R.id.text_scoreLabel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortByScore(v);
                }
            });

            ListView listView2 = dialog.findViewById(2131362645);

            // The in-layout sheet's list that the adapter below fills.
            this.listView = sheetLayout.findViewById(R.id.listView);

            dialog.findViewById(R.id.text_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortBySize(v);
                }
            });

            dialog.findViewById(R.id.text_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailViewHolder.this.sortByUpdate(v);
                }
            });

            // This click listener is created but not attached to any list
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item selected = (Item) parent.getItemAtPosition(position);

                    String detailHid = String.valueOf(selected.getHid());

                    if (selected.getObjind().equals("S")) {
                        ItemMapSearchActivity.this.trackItemView(selected,
                                ItemMapSearchActivity.getObjKey(ItemMapSearchActivity.this), position, -1);

                        DetailViewHolder.this.hidTimes.put(detailHid, new Date().getTime());
                        Intent openDetail = ItemDetailActivity.createLaunchBuilder(
                                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "S")
                                .setHid(detailHid)
                                .setFrom(selected.getFromType(), selected.getFromId())
                                .build();

                        ItemMapSearchActivity.this.startActivityForResultWithInfo(openDetail, 1,
                                ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
                    } else {
                        Bundle arguments = new Bundle();

                        arguments.putString("hid", detailHid);
                        arguments.putString("objind", selected.getObjind());
                        arguments.putString("fromType", selected.getFromType());
                        arguments.putString("fromId", selected.getFromId());

                        ItemMapSearchActivity.this.startActivity(
                                new Intent(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        RentItemDetailActivity3.class).putExtras(arguments)
                        );
                    }
                }
            };

            // The adapter starts with its own empty list, which replaceItems later edits in place.
            this.adapter = new CustomArrayAdapter(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                    R.layout.data_card_item);
            // The handle area uses the adapter's touch listener, so touches there also decide
            // whether the parent may intercept the drag.
            this.contentView.setOnTouchListener(this.adapter.touchListener);
            this.listView.setAdapter(this.adapter);

            // Applies the starting 351 dp peek to both behaviors.
            applyDefaultPeek();

            dialog.setCanceledOnTouchOutside(true);

            // Closing the dialog by a tap outside also restores the selected pin's icon.
            dialog.setOnCancelListener(dialog -> {
                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).refreshSelectedMarker();
            });
        }

        public synchronized void clearItems() {
            // Passing null goes through setItems' empty path: the list keeps its rows and count
            // text, and the sheet is re-laid out with no peek change.
            setItems(null);
        }

        public boolean isHidden() {
            return bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN;
        }

        public boolean isExpanded() {
            // Also needs the peek height to equal the peekHeight field, so the sheet only counts
            // as expanded after setItems has set both to the same value.
            return !isHidden() && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED && bottomSheet.getPeekHeight() == peekHeight;
        }

        public boolean isVisibleSheet() {
            // True for expanded or collapsed; false for hidden and for any other state such as
            // dragging or settling.
            return isExpanded() || isCollapsed();
        }

        public boolean isCollapsed() {
            // Collapsed only counts when the peek equals getPeekHeight(), so before the first
            // setItems, while the peek is still 351 dp, this is false.
            return !isHidden() && bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED && bottomSheet.getPeekHeight() == getPeekHeight();
        }

        public void fetchItemsByIds(final List<String> hids, final Marker markerKey) {
            // Only "R" selects the rent group-list endpoint; every other objind uses the sale one.
            String package_name = ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this).equals("R")
                    ? "rentItem.search.map.groupList" : "sellItem.search.map.groupList";
            try {
                ItemSearchCondition condition = new ItemSearchCondition();
                // The ids are those of the tapped marker; the filter's status set is added so the
                // list matches what the map shows.
                condition.getCondition().put("hid", hids);

                addFilterCondition(condition);

                showLoading();
                new ApiRequest(new ApiRequest.ApiRequestCallback() {
                    @Override
                    public Context getContext() {
                        return ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this);
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response) {
                        try {
                            if (0 == response.getStatusCode()) {
                                // The marker is passed on so handleItemsJson can move the camera
                                // to it once the sheet is filled.
                                DetailViewHolder.this.handleItemsJson(response.getJsonData(), markerKey);
                            } else {
                                Toast.makeText(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this),
                                        ItemMapSearchActivity.this.getResources().getString(R.string.security_alert),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            ItemMapSearchActivity.this.dismissProgress();
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response) {
                        ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).onRequestFailed(response);
                    }
                }, package_name, condition).execute(new Void[0]);
            } catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).warn(e.getMessage());
            }
        }

        public synchronized void setItems(List<Item> list) {
            boolean isEmpty = list == null || list.isEmpty();

            // True while the count text is empty, that is, on the first fill of the sheet; that
            // fill hides the sheet and goes through the collapse-then-display path.
            boolean isDataLoaded = StringUtils.isEmpty(this.countText.getText().toString());

            if (!isEmpty) {
                // Shows the total count; an empty or null list leaves the previous text in place.
                this.countText.setText(String.format("共 %s 筆", list.size()));
            }

            // Filled sheets cannot be swiped away; hideDetail turns hideable back on when it hides
            // the dialog sheet.
            this.bottomSheet.setHideable(false);

            if (!isEmpty) {
                // New rows replace the old ones and the list scrolls back to the top.
                this.adapter.replaceItems(list);
                this.listView.setSelection(0);
                if (isDataLoaded) {
                    // On the first fill the sheet is kept invisible until display resizes it and
                    // makes it visible again.
                    this.sheetLayout.setVisibility(View.INVISIBLE);
                }

                // collapseSheet only acts when the adapter has rows and the sheet is neither
                // hidden nor already collapsed.
                collapseSheet();
            }

            // An empty list is displayed at once and a filled one after 500 ms; the derived delays
            // below can be negative, and Handler treats a negative delay as zero.
            long mills = isEmpty ? 0L : 500L;
            boolean cond = isEmpty;

            Runnable display = new Runnable() {
                @Override
                public void run() {
                    DetailViewHolder.this.bottomSheet.setHideable(false);

                    int basePeekHeight = ItemMapSearchActivity.this.dpToPx(55.0F);

                    // Up to three measured rows plus a 55 dp base, capped at 60% of the screen
                    // minus the base; on a 2000 px screen at density 3 the cap is 1200 - 165 =
                    // 1035 px.
                    int peekHeight = DetailViewHolder.this.measureListHeight() + basePeekHeight;
                    int limitHeight = DetailViewHolder.this.fractionOfScreenHeight(6, 10) - basePeekHeight;
                    if (peekHeight > limitHeight) {
                        peekHeight = limitHeight;
                    }

                    // Makes the field equal to the peek that applyDefaultPeek is about to set, so
                    // isExpanded and isCollapsed agree with the sheet.
                    DetailViewHolder.this.peekHeight = DetailViewHolder.this.getPeekHeight();

                    // An empty list leaves the peek heights unchanged.
                    if (!cond) {
                        DetailViewHolder.this.applyDefaultPeek();
                    }

                    // Places the sheet's parent so only the capped height shows; with a 2000 px
                    // screen and a 765 px height the top margin is 1235 px.
                    int hiddenMargin = ItemMapSearchActivity.this.getResources().getDisplayMetrics().heightPixels - peekHeight;
                    ((CoordinatorLayout.LayoutParams) emptyView.getLayoutParams()).setMargins(0, hiddenMargin, 0, 0);
                    DetailViewHolder.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                    if (!cond) {
                        listView.setSelection(0);
                    }
                    sheetLayout.setVisibility(View.VISIBLE);
                    DetailViewHolder.this.bottomSheet.setHideable(false);

                    // Display ends the loading started by the fetch or by the retry paths below.
                    ItemMapSearchActivity.this.dismissProgress();
                }
            };

            Runnable collapseDelay = new Runnable() {
                @Override
                public void run() {
                    // If the sheet became collapsed meanwhile the sheet is displayed at once;
                    // otherwise the loading message is shown and display is retried after mills -
                    // 200 ms.
                    if (DetailViewHolder.this.isCollapsed()) {
                        display.run();
                    } else {
                        DetailViewHolder.this.showLoading();
                        new Handler().postDelayed(display, mills - 200L);
                    }
                }
            };

            Runnable collapseNow = new Runnable() {
                @Override
                public void run() {
                    // Same check one step earlier, retrying through collapseDelay after mills -
                    // 100 ms; for a first fill of 3 rows this gives 500, then 400, then 300 ms.
                    if (isCollapsed()) {
                        display.run();
                    } else {
                        showLoading();
                        new Handler().postDelayed(collapseDelay, mills - 100L);
                    }
                }
            };

            // Empty lists and first fills go through the collapse checks; later fills of a sheet
            // already in use are displayed directly after mills.
            new Handler().postDelayed(isEmpty || isDataLoaded ? collapseNow : display, mills);
        }

        public void toggleRentPriceSort(View sortLabel) {
            // Cancels the previous sort toast so only the latest message is on screen.
            if (this.toast != null) {
                this.toast.cancel();
            }

            // Only a previous ascending rent sort flips to descending; any other previous sort, or
            // none, gives ascending.
            if (this.sortKey.equals("sortByRentPriceAsc")) {
                this.sortKey = "sortByRentPriceDesc";

                // The arrow goes on the view tagged "textView" inside the tapped label, after
                // setSortIcon has cleared all other arrows.
                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_down);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "租金由高到低排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(areaOrder);
                }
            } else {
                this.sortKey = "sortByRentPriceAsc";

                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_up);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "租金由低到高排序", Toast.LENGTH_LONG);

                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(defaultOrder);
                }
            }
        }

        public void sortByScore(View sortLabel) {
            if (this.toast != null) {
                this.toast.cancel();
            }

            // Only a previous ascending score sort flips to descending; any other state gives
            // ascending.
            if (this.sortKey.equals("sortByScoreAsc")) {
                this.sortKey = "sortByScoreDesc";
                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_down);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "分數由大到小排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(addressOrder);
                }
            } else {
                this.sortKey = "sortByScoreAsc";
                setSortIcon(sortLabel.findViewWithTag("textView"), R.drawable.ic_arrow_drop_up);

                this.toast = Toast.makeText(ItemMapSearchActivity.this.getSelf(), "分數由小到大排序", Toast.LENGTH_LONG);
                this.toast.show();

                if (this.adapter != null) {
                    this.adapter.sort(scoreAscComparator);
                }
            }
        }

        public void resetSortIndicator() {
            clearTextDrawables();
            // Puts the down arrow on one fixed label of the sort menu after clearing the rest.
            setSortIcon(dialog.findViewById(2131363477), R.drawable.ic_arrow_drop_down);
        }

        public void setSortIcon(View view, Integer iconRes) {
            // Clearing first leaves only one sort arrow visible in the menu; the view passed in
            // must be a TextView.
            clearTextDrawables();
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ItemMapSearchActivity.this.getResources().getDrawable(iconRes.intValue()), null);
        }

        public void collapseSheet() {
            // Only a filled sheet that is visible and not already collapsed is collapsed.
            if (this.dialog != null
                    && this.bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN
                    && this.bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED
                    && adapter.getCount() != 0) {
                this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // Both behaviors get the 55 dp peek, which is the value isCollapsed checks for.
                applyPeekHeight(getPeekHeight());
                this.bottomSheet.setHideable(false);
            }
        }

        public void applyPeekHeight(int value) {
            // Keeps the dialog sheet and the in-layout sheet on the same peek height.
            this.sheetBehavior.setPeekHeight(value);
            this.bottomSheet.setPeekHeight(value);
        }

        public void applyDefaultPeek() {
            applyPeekHeight(peekHeight);
        }

        public final void showLoading() {
            // Shows the activity progress with a fixed "downloading listing data" message.
            showMessage("下載物件資料中");
        }

        @Override
        public void onLogined() {
            // A login refreshes the sorted list, but fetchSortedItems does nothing unless the
            // sheet is expanded.
            fetchSortedItems();
        }

        public final void addFilterCondition(ItemSearchCondition condition) {
            // Copies only the status-set entry from the filter controller's current condition;
            // with no condition, no map or no such key, the request condition is left as it is.
            ItemSearchCondition filterCondition = MapSearchController.getCondition(
                    ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this));
            if (filterCondition == null) {
                return;
            }

            Map source = filterCondition.getCondition();

            String statusSet = MapSearchFilterView.statusSetKey;
            if (source == null || !source.containsKey(statusSet)) {
                return;
            }

            condition.getCondition().put(statusSet, source.get(statusSet));
        }

        public void resetDataLoaded() {
            this.dataLoaded = false;
        }

        public void handleItemsJson(String json, Marker mapMarkerKey) {
            Gson gson = new Gson();
            ItemSearchResult itemResults = gson.fromJson(json, ItemSearchResult.class);

            List<Item> itemList = itemResults.getItems();
            // The first listing's city and zipcode are pushed to the filter so the filter bar
            // matches the tapped area.
            selectArea(itemList);

            // Set before setItems so camera moves triggered while the sheet opens do not collapse
            // it.
            this.dataLoaded = true;

            setItems(itemList);

            // Moves the camera so the tapped marker sits between the search bar and the sheet top.
            ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).animateToMarker(mapMarkerKey);
            ItemMapSearchActivity.this.showItems(itemList);
        }

        public void updateFavorite(long hid, boolean fav) {
            List<Item> allItems = this.adapter.getItems2();
            Item selected = null;
            // Stops at the first row with the id; rows with a different id are left untouched.
            for (Item i : allItems) {
                if (i.getHid().longValue() == hid) {
                    selected = i;
                    break;
                }
            }

            // The exclusive-or is true only when the new state differs, so a repeated broadcast
            // such as true for an item already marked favorite changes nothing.
            if (selected == null || !(fav ^ selected.isFavorite())) {
                return;
            }
            selected.setFavorite(fav);
            this.adapter.notifyDataSetChanged();
        }

        public void updateVisitedState() {
            // Without any opened detail page there is nothing to label, so the rows are not
            // scanned.
            if (this.hidTimes.isEmpty()) {
                return;
            }

            boolean hasChanges = false;
            for (Item item : this.adapter.getItems2()) {
                // Rows whose id has a recorded open time get a relative-time label; the others
                // keep their label.
                String potentialLabel = getVisitedLabel(item.getHid());
                if (!StringUtils.isEmpty(potentialLabel)) {
                    hasChanges = true;
                    item.setIsVisitedAt(potentialLabel);
                }
            }

            if (hasChanges) {
                this.adapter.notifyDataSetChanged();
            }
        }

        public void clearTextDrawables() {
            // Every view tagged "textView" in the sort menu loses its right-hand drawable.
            ArrayList<View> results = findViewsByTag((ViewGroup) dialog.findViewById(R.id.mbtn_sortMenu), "textView");
            for (View view : results)
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // 清空列表並隱藏底部面板
        public void hideDetail() {
            // An already hidden dialog sheet returns early and keeps its rows.
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
                return;
            if (adapter != null)
                adapter.replaceItems(new ArrayList<>());
            // Hideable must be on before the state can be set to hidden.
            sheetBehavior.setHideable(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        public void selectArea(List<Item> items) {
            // Uses only the first listing; a null or empty list changes nothing.
            if (items == null || items.isEmpty()) return;

            Item item = items.get(0);
            ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).applyCityCondition(item.getCityId(), item.getZipcodeId(), item.getZipcode());
        }

        public void sortByUpdate(View view) {
            if (toast != null)
                toast.cancel();
            // Only a previous newest-first sort flips to oldest first, so the first tap sorts
            // newest first.
            if (sortKey.equals("sortByUpdateDesc")) {
                sortKey = "sortByUpdateAsc";
                // The three sorts below use the same pair of arrow drawable ids: this id for their
                // ascending direction and the other for descending.
                setSortIcon(view.findViewWithTag("textView"), 2131231438);
                toast = Toast.makeText(getSelf(), "更新時間由舊到新排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(updateAscComparator);
            } else {
                sortKey = "sortByUpdateDesc";
                setSortIcon(view.findViewWithTag("textView"), 2131231437);
                toast = Toast.makeText(getSelf(), "更新時間由新到舊排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(modTimeDescComparator);
            }
        }

        public void sortBySize(View view) {
            if (toast != null)
                toast.cancel();
            // Only a previous ascending size sort flips to largest first; any other state gives
            // smallest first.
            if (sortKey.equals("sortBySizeAsc")) {
                sortKey = "sortBySizeDesc";
                setSortIcon(view.findViewWithTag("textView"), 2131231437);
                toast = Toast.makeText(getSelf(), "坪數由大到小排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(sizeDescComparator);
            } else {
                sortKey = "sortBySizeAsc";
                setSortIcon(view.findViewWithTag("textView"), 2131231438);
                toast = Toast.makeText(getSelf(), "坪數由小到大排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(sizeAscComparator);
            }
        }

        public void sortByTotalPrice(View view) {
            if (toast != null)
                toast.cancel();
            // Only a previous ascending total-price sort flips to highest first; any other state
            // gives lowest first.
            if (sortKey.equals("sortByTotalPriceAsc")) {
                sortKey = "sortByTotalPriceDesc";
                setSortIcon(view.findViewWithTag("textView"), 2131231437);
                toast = Toast.makeText(getSelf(), "總價由高到低排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(priceDescComparator);
            } else {
                sortKey = "sortByTotalPriceAsc";
                setSortIcon(view.findViewWithTag("textView"), 2131231438);
                toast = Toast.makeText(getSelf(), "總價由低到高排序", Toast.LENGTH_LONG);
                toast.show();
                if (adapter != null)
                    adapter.sort(priceAscComparator);
            }
        }

        public String getVisitedLabel(long hid) {
            return formatVisitTime(String.valueOf(hid));
        }

        public String formatVisitTime(String hid) {
            // A null id or one that was never opened gives null; otherwise the stored open time is
            // formatted as a time-ago text.
            if (hid != null && hidTimes.containsKey(hid)) {
                Long time = hidTimes.get(hid);
                return DateTimeFormatUtil.formatTimeAgo(time);
            }
            return null;
        }

        public int getPeekHeight() {
            // The collapsed peek of 55 dp, in pixels for the current screen density.
            return dpToPx(55.0f);
        }

        public int measureListHeight() {
            int itemCount = adapter.getCount();
            // At most three rows are measured, each at the list's exact width; 5 rows give 3 rows
            // plus 3 dividers and 2 rows give 2 rows plus 1 divider.
            int itemsToMeasure = Math.min(itemCount, 3);
            int numberOfDividers = itemCount > 3 ? 3 : itemsToMeasure - 1;
            int measuredTotalHeight = 0;
            for (int i = 0; i < itemsToMeasure; i++) {
                // A null convert view makes getView inflate a new row for each measurement, so the
                // list's visible rows are not disturbed.
                View gview = adapter.getView(i, null, listView);
                gview.measure(
                        View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                measuredTotalHeight += gview.getMeasuredHeight();
            }
            return measuredTotalHeight + (numberOfDividers * listView.getDividerHeight());
        }

        /**
         * The list given to ArrayAdapter is the same object as items, so replaceItems and
         * ArrayAdapter.sort both change the rows the list view shows.
         */
        public class CustomArrayAdapter extends ArrayAdapter<Item> {
            public final DetailViewHolder holder = DetailViewHolder.this;
            public List<Item> items;
            public LayoutInflater inflater;
            public int resource;
            public final FavMgr favMgr = new FavMgr(getContext());

            /**
             * Position and time of the last ACTION_DOWN, used to tell a tap from a drag.
             */
            public float downX, downY;

            public long downTime;

            public CustomArrayAdapter(Context context, int textViewResourceId) {
                this(context, textViewResourceId, new ArrayList<>());
            }

            public CustomArrayAdapter(Context context, int resource, List<Item> items) {
                super(context, resource, items);
                inflater = LayoutInflater.from(context);
                this.resource = resource;
                this.items = items;
            }

            public final View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 通知父層 View 不要攔截
                    DetailViewHolder.this.sheetLayout.requestDisallowInterceptTouchEvent(true);

                    // The listener always returns false, so the row still receives its click after
                    // this decides who may intercept the drag.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 當手指第一次按下螢幕
                            downX = event.getX();
                            downY = event.getY();
                            downTime = System.currentTimeMillis();
                            break;

                        // A move of more than 10 px in either direction lets the parent sheet take
                        // the drag only when the list is already at its top.
                        case MotionEvent.ACTION_MOVE:
                            // 當手指移動
                            float x = event.getX();
                            float y = event.getY();
                            float moveDistanceX = Math.abs(x - downX);
                            float moveDistanceY = Math.abs(y - downY);

                            // 如果移動超過一定距離，才進行客製判斷
                            if (moveDistanceX > 10 || moveDistanceY > 10) {
                                // 判斷使用者是否想要垂直滾動，如果是，則不讓父層攔截滾動事件
                                DetailViewHolder.this.sheetLayout.requestDisallowInterceptTouchEvent(canScrollVertically(DetailViewHolder.this.listView));
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // 當手指放開螢幕
                            float upX = event.getX();
                            float upY = event.getY();
                            if (System.currentTimeMillis() - downTime < 200 && Math.abs(upX - downX) < 200) {
                                // 點擊判斷目前沒有任何動作
                                Math.abs(upY - downY);
                            }
                            break;
                    }
                    return false;
                }
            };

            public boolean canScrollVertically(AbsListView listView) {
                // An empty or missing list cannot scroll.
                if (listView == null || listView.getChildCount() <= 0)
                    return false;

                // 判斷是否不在最頂端
                boolean isNotOnTop = listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0;

                // 判斷是否所有項目都可見
                boolean isAllItemsVisible = isNotOnTop && listView.getLastVisiblePosition() == listView.getChildCount();

                // 如果沒有在最頂端或所有項目都可見，則允許滾動
                boolean canScroll = isNotOnTop || isAllItemsVisible;

                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format(">>> canScrollVertically: >>>isNotOnTop: %s, isAllItemsVisible: %s, canScroll: %s<<<", isNotOnTop, isAllItemsVisible, canScroll));

                return canScroll;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemRowHolder holder;

                // A new row is inflated only when there is no view to reuse, and its child views
                // are kept in the tag so reused rows skip the lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(resource, parent, false);
                    holder = new ItemRowHolder();
                    holder.titleView = convertView.findViewById(R.id.title);
                    holder.favButton = convertView.findViewById(R.id.favImageButton);
                    holder.rowArea = convertView.findViewById(R.id.rowArea);
                    holder.addressView = convertView.findViewById(R.id.address);
                    holder.typeIcon = convertView.findViewById(R.id.typeIcon);

                    holder.visitedLayout = convertView.findViewById(R.id.cellMarkLayout);
                    holder.visitedView = convertView.findViewById(R.id.visitedView);

                    holder.priceView = convertView.findViewById(R.id.price);
                    holder.detailView = convertView.findViewById(R.id.detail);
                    holder.sizeView = convertView.findViewById(R.id.size);
                    holder.coverImage = convertView.findViewById(R.id.coverImage);
                    holder.newBadge = convertView.findViewById(R.id.newIcon);
                    holder.dividerView = convertView.findViewById(R.id.mbtn_divider);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemRowHolder) convertView.getTag();
                }

                // Any failure while binding is logged and the row is returned as bound so far.
                try {
                    final Item item = items.get(position);
                    final String hid = String.valueOf(item.getHid());
                    List<StyledText> addresses = new ArrayList<>();

                    final boolean isLogin = getCurrentMember() != null;
                    int totalItemCount = getCount();

                    // Only the last row shows its divider view.
                    holder.dividerView.setVisibility(position == (totalItemCount - 1) ? View.VISIBLE : View.GONE);

                    // Skips the cover image request once the activity is finishing.
                    if (!isFinishing())
                        LoadingSpinnerFactory.createSpinnerRequest(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this)).load(item.getCover()).into(holder.coverImage);

                    holder.titleView.setText(item.getHname());

                    boolean fav = item.isFavorite();
                    holder.favButton.setSelected(fav);
                    // A favorite button is 20 dp wide when selected and 22 dp otherwise.
                    holder.favButton.getLayoutParams().width = dpToPx(fav ? 20f : 22f);
                    FavoriteClickListener favClickListener = new FavoriteClickListener(this, isLogin, item);

                    ItemRowHolder finalHolder = holder;
                    // Tapping the row area acts as a tap on the favorite button.
                    holder.rowArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalHolder.favButton.performClick();
                        }
                    });
                    holder.favButton.setOnClickListener(favClickListener);

                    // 更新「已看過」狀態
                    if (StringUtils.isNotEmpty(item.getIsVisitedAt()) || StringUtils.isNotEmpty(formatVisitTime(hid))) {
                        // A row with a stored label or an open time from this session gets a faded
                        // cover and the "already viewed" mark.
                        holder.coverImage.setAlpha(0.65f);
                        holder.visitedView.setText("已看過");
                        holder.visitedView.setVisibility(View.VISIBLE);
                        holder.visitedLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.coverImage.setAlpha(1.0f);
                        holder.visitedView.setVisibility(View.GONE);
                        holder.visitedLayout.setVisibility(View.GONE);
                    }

                    addresses.clear();
                    LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) holder.typeIcon.getLayoutParams();
                    ItemCommunity itemCommunity = item.getItemCommunity();
                    // Rows with a community show a bold community label and its name; the others
                    // show the zipcode in bold, a separator and the road.
                    if (itemCommunity != null) {
                        iconLayoutParams.width = dpToPx(11f);
                        holder.typeIcon.setImageResource(R.drawable.ic_community_icon_v2);
                        holder.typeIcon.setPadding(dpToPx(3f), 0, 0, 0);
                        ItemMapSearchActivity.callAddItem(ItemMapSearchActivity.this, new StyledText("社區：").bold(), addresses);
                        ItemMapSearchActivity.callAddItem(ItemMapSearchActivity.this, new StyledText(itemCommunity.getName()), addresses);
                    } else {
                        iconLayoutParams.width = dpToPx(12f);
                        holder.typeIcon.setImageResource(R.drawable.ic_bule_street_icon);
                        holder.typeIcon.setPadding(dpToPx(1f), 0, 0, 0);
                        ItemMapSearchActivity.callAddItem(ItemMapSearchActivity.this, new StyledText(item.getZipcode()).bold(), addresses);
                        ItemMapSearchActivity.callAddItemAtStart(ItemMapSearchActivity.this, new StyledText(item.getRoad()), addresses);
                    }
                    holder.addressView.setText(StyledText.joinAll(addresses));

                    // 處理第二行佈局（類型、格局、日期）
                    addresses.clear();
                    // The use-code name is split on spaces; for a two-word name both words are
                    // shown with a separator between them, and extra words are dropped.
                    String[] usecodeString = item.getUsecodeName().split(" ");
                    ItemMapSearchActivity.callAddItem(ItemMapSearchActivity.this, new StyledText(usecodeString[0]), addresses);
                    if (usecodeString.length > 1)
                        ItemMapSearchActivity.callAddItemAtStart(ItemMapSearchActivity.this, new StyledText(usecodeString[1]), addresses);

                    String layout = item.getLayout();
                    if (StringUtils.isNotEmpty(layout)) {
                        // The layout text is cut just after its first 房, so "3房2廳" becomes "3房"; a
                        // layout without that character is not shown.
                        int layoutLength = layout.length(), index = layout.indexOf("房");
                        if (index != -1) {
                            index++;
                            String str = layout.substring(0, index <= layoutLength ? index : layoutLength);
                            ItemMapSearchActivity.callAddItemAtStart(ItemMapSearchActivity.this, new StyledText(str), addresses);
                        }
                    }
                    String findate = item.getFindate();
                    if (StringUtils.isNotEmpty(findate))
                        ItemMapSearchActivity.callAddItemAtStart(ItemMapSearchActivity.this, new StyledText(findate), addresses);
                    holder.detailView.setText(StyledText.joinAll(addresses));

                    // 坪數
                    String stype = item.getSizeType();
                    // The size type label is followed by the main size when the type is 主建 and by
                    // the total size otherwise.
                    holder.sizeView.setText(new StyledText(stype).setTextColor("#666666").add(new StyledText(" " + ("主建".equals(stype) ? item.getMainsize() : item.getTotalSize())).setTextSize(13).setTextColor("#333333")).toSpanned());

                    // 價格
                    String price = item.getPrice();
                    // The digits are shown in the default size and every other character at size
                    // 14; "1,280萬" gives "1280" followed by ",萬".
                    holder.priceView.setText(new StyledText(price.replaceAll("[^0-9]", "")).add(new StyledText(price.replaceAll("[0-9]", "")).setTextSize(14)).toSpanned());

                    // 新上架
                    holder.newBadge.setVisibility(item.isNewItem() ? View.VISIBLE : View.GONE);

                    convertView.setOnTouchListener(touchListener);

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sale listings record the open time and start the detail page with
                            // request code 1, so onActivityResult can refresh the labels; rent
                            // listings open the rent detail page with a bundle.
                            if (item.getObjind().equals("S")) {
                                DetailViewHolder.this.hidTimes.put(hid, new Date().getTime());
                                Intent intent = ItemDetailActivity.createLaunchBuilder(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "S").setHid(hid).setSource(item.getFromType(), item.getFromId()).build();
                                startActivityForResultWithInfo(intent, 1, ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
                                trackItemView(item, ItemMapSearchActivity.getObjKey(ItemMapSearchActivity.this), position, -1);
                                createPageTracker().track(null);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("hid", hid);
                                bundle.putString("objind", item.getObjind());
                                bundle.putString("fromType", item.getFromType());
                                bundle.putString("fromId", item.getFromId());
                                startActivity(new Intent(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this), RentItemDetailActivity3.class).putExtras(bundle));
                            }
                        }
                    });
                } catch (Exception e) {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).error(e.getMessage());
                }
                return convertView;
            }

            public List<Item> getItems2() {
                return this.items;
            }

            public void replaceItems(List<Item> items) {
                // Clears and notifies, then adds and notifies; the list passed in must be a
                // different object, because clearing items first would also empty it.
                this.items.clear();
                this.notifyDataSetChanged();
                this.items.addAll(items);
                this.notifyDataSetChanged();
            }
        }

        public final class ItemRowHolder {
            public ImageView coverImage;
            public ImageView typeIcon;
            public View dividerView, visitedLayout, rowArea;
            public TextView detailView, addressView, titleView, priceView, sizeView, visitedView;
            public ImageButton favButton;
            public ImageView newBadge;

            public ItemRowHolder() {}
        }
    }

    /**
     * Manages the event banner sheet that shows a web page, and the location button that installs
     * a location dealer when tapped.
     */
    public class FoodMapPanel {
        /**
         * Found as the panel is built, so the activity's content view must already be set.
         */
        public View mapContainer = findViewById(R.id.ll_map_bottom_view_item_activity_map_search);
        public View expandButton;
        public AppBaseActivity.LocationDealer mapController;
        public InputRule webPage;
        public ViewGroup sheetContainer;
        public View sheetFooter;
        public BottomSheetDialog sheetDialog;
        public BottomSheetBehavior sheetBehavior;

        public FoodMapPanel() {
            this.expandButton = findViewById(R.id.test1);
            ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).noCurrentCondition();
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            // The banner sheet and its controls are built only during the event period; outside it
            // sheetDialog stays null and showPanel does nothing.
            if (eventManager.isWithinEventPeriod()) {
                sheetDialog = new BottomSheetDialog(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
                View sheetView = getLayoutInflater().inflate(R.layout.food_map_banner, null);
                sheetContainer = sheetView.findViewById(R.id.ll_web_food_map_banner);
                sheetFooter = sheetView.findViewById(R.id.rl_bottom_footer_banner_food_map);
                sheetDialog.setContentView(sheetView);
                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                ViewGroup.LayoutParams layoutParams = sheetView.getLayoutParams();
                // Full screen height minus 82 dp, read through DetailViewHolder, which initViews
                // builds before this panel.
                layoutParams.height = ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).fractionOfScreenHeight(1, 1)
                        - dpToPx(82.0F);
                sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // The banner sheet opens fully and cannot be dragged.
                sheetBehavior.setDraggable(false);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the banner button loads the hash variant of the URL and hides
                        // the footer before showing the sheet.
                        loadFoodMapUrl(false);
                        hideSheetFooter();
                        sheetDialog.show();
                    }
                });
                CheckBox checkBox = sheetView.findViewById(R.id.cb_no_use_banner_food_map);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        // Checking stores a do-not-show time; unchecking clears the do-not-show
                        // flag.
                        if (isChecked) {
                            eventManager.updateNotShowTime(isChecked, true, isDebugBuild());
                        } else {
                            eventManager.updateNotShow(isChecked, isDebugBuild());
                        }
                    }
                });
            }
            mapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location dealer and its callback are built only once; every tap hands
                    // the same dealer to the activity again.
                    if (mapController == null) {
                        mapController = FoodMapPanel.this.outerActivityRef().new LocationDealer();
                        // Every callback calls dismissProgress before passing the event to the map holder.
                        AppBaseActivity.LocationCallback callback = new AppBaseActivity.LocationCallback() {
                            @Override
                            public void onLocationFound(Location location) {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).onLocationResult(location);
                            }

                            @Override
                            public void onLocationUpdated(Location location) {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).applyLocation(location);
                            }

                            @Override
                            public void onLocationFailed() {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).markReady();
                            }

                            @Override
                            public void onSettingsRequired() {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).clearLocation();
                            }

                            @Override
                            public void onStopped() {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).resetSearchState();
                            }

                            @Override
                            public void onStarted() {
                                dismissProgress();
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).onSearchStart();
                            }
                        };
                        mapController.setActivity(ItemMapSearchActivity.getSelfRef(FoodMapPanel.this.outerActivityRef()));
                        mapController.setCallback(callback);
                    }
                    // Handing the dealer to the activity starts its location flow, whose callbacks
                    // are routed above.
                    FoodMapPanel.this.outerActivityRef().setLocationDealer(mapController);
                }
            });
        }

        public final void attachWebView() {
            // Drops any earlier web page first, so the container holds at most one.
            removeWebView();
            webPage = new InputRule(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), new InputRule.PageCallback() {
                @Override
                public void onCloseRequested() {
                    if (sheetDialog != null) {
                        // A close request from the page cancels the banner sheet.
                        sheetDialog.cancel();
                    }
                }

                @Override
                public void onMemberUpgraded() {
                }

                @Override
                public void onReloadRequested() {
                }

                @Override
                public void onPageFinished(String result) {
                }

                // A page error calls dismissProgress; the other page events are ignored.
                @Override
                public void onPageError(int errorCode, String description, String failUrl) {
                    dismissProgress();
                }

                @Override
                public void onFinishRequested() {
                }

                @Override
                public void onTitleChanged(String url) {
                }

                @Override
                public void onDialRequested(String url) {
                }
            }, null);
            sheetContainer.addView(webPage);
        }

        private ItemMapSearchActivity outerActivity() {
            return ItemMapSearchActivity.this;
        }

        public void showPanel() {
            // No banner sheet exists outside the event period, so there is nothing to show.
            if (sheetDialog == null) {
                return;
            }
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            if (eventManager.isWithinEventPeriod()) {
                showWithDelay();
                return;
            }
            // Reached only when the event period ended after the sheet was built.
            hideButton();
        }

        public void hideButton() {
            expandButton.setVisibility(View.GONE);
        }

        public void showWithDelay() {
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
            // Runs once per showing of the banner button: an already visible button means it has
            // been handled.
            if (!eventManager.isWithinEventPeriod() || expandButton.getVisibility() == View.VISIBLE) {
                return;
            }
            expandButton.setVisibility(View.VISIBLE);
            // A user who opted out only gets the button; otherwise the sheet opens by itself after
            // 500 ms.
            boolean notShowing = eventManager.isNotShowing();
            if (notShowing) {
                return;
            }
            new Handler().postDelayed(() -> {
                boolean debugBuild = outerActivity().isDebugBuild();
                // Marks the sheet as shown so it does not open by itself again.
                eventManager.updateNotShow(true, debugBuild);
                loadFoodMapUrl(true);
                showSheetFooter();
                sheetDialog.show();
            }, 500);
        }

        public void showSheetFooter() {
            sheetFooter.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sheetContainer.getLayoutParams();
            // The footer takes the bottom 52 dp, so the web container is lifted by that margin
            // while the footer shows.
            layoutParams.bottomMargin = dpToPx(52.0F);
        }

        public void hideSheetFooter() {
            sheetFooter.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sheetContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }

        public void loadFoodMapUrl(boolean silent) {
            attachWebView();
            String key = silent ? "foodmap_url" : "foodmap_url_with_hash";
            // The silent, automatic opening uses the plain URL key and the button tap uses the
            // hash variant; getCategoryName turns the key into the URL.
            String url = getCategoryName(key);
            webPage.loadUrl(url);
        }

        public void showSearchButton() {
            // The container stays hidden until the map is at pin level.
            if (MapController.accessShouldRefresh(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this))) {
                mapContainer.setVisibility(View.VISIBLE);
            }
        }

        public final void removeWebView() {
            // Only removes a page that exists in an existing container.
            if (sheetContainer != null && webPage != null) {
                sheetContainer.removeView(webPage);
                webPage = null;
            }
        }

        final ItemMapSearchActivity outerActivityRef() {
            return ItemMapSearchActivity.this;
        }
    }

    /**
     * Owns the search state: condition is the one being edited and searched, while activeCondition
     * is the previous one committed by commitCondition, applyPendingCondition or
     * refreshLoadedItems, which computeSearchStep compares against.
     */
    public class MapSearchController implements LocalMessageManager.LoginStateHandler.LoginListener {
        public boolean filterShown;
        public final boolean fromHomeFragment;
        public MapSearchFilterView filterView;
        public LoadingImageView loadingView;
        /**
         * doSearch cancels and drops every earlier request before adding a new one, and
         * startLatestRequest only executes the last one.
         */
        public final List<ApiRequest> pendingRequests = Collections.synchronizedList(new ArrayList<>());
        /**
         * The markers of the last accepted search result.
         */
        public final ArrayList<MapItem> mapItems = new ArrayList<>();
        /**
         * The last map center accepted by updateCenterTitles, used there as the previous city and
         * zipcode.
         */
        public MapSearchResult.Center center;
        public ItemSearchCondition condition;
        public ItemSearchCondition activeCondition;
        public ApiRequest currentRequest;
        /**
         * Set from the intent when the condition came from saved history; showNoResultBanner
         * consumes it once and onResume does not search while it is true.
         */
        public boolean fromHistory;
        public BannerOverlay bannerOverlay;

        public MapSearchController(Intent intent) {
            // Views are looked up before the extras are read, so the filter view and the banner
            // overlay exist even when no condition was passed.
            initViews();
            if (intent.hasExtra("condition")) {
                this.condition = (ItemSearchCondition) intent.getSerializableExtra("condition");
                if (intent.hasExtra("lastHist")) {
                    fromHistory = (Boolean) intent.getExtras().get("lastHist");
                }
            }
            // A missing extra counts as coming from the home page.
            this.fromHomeFragment = !intent.hasExtra("isFromHomeFragement") || intent.getExtras().getBoolean("isFromHomeFragement");
        }

        private void initViews() {
            loadingView = findViewById(R.id.searchView);
            filterView = findViewById(R.id.filterView);
            // The loading view starts reset, and the banner overlay is built against the layout's
            // coordinator view.
            loadingView.reset();
            bannerOverlay = new BannerOverlay();
        }

        public static BannerOverlay getBannerOverlay(MapSearchController controller) {
            return controller.bannerOverlay;
        }

        public static ItemSearchCondition getCondition(MapSearchController controller) {
            return controller.condition;
        }

        public static ItemSearchCondition setCondition(MapSearchController controller, ItemSearchCondition condition) {
            controller.condition = condition;
            return condition;
        }

        public static boolean isFilterShown(MapSearchController controller) {
            return controller.filterShown;
        }

        public static MapSearchFilterView getFilterView(MapSearchController controller) {
            return controller.filterView;
        }

        public static boolean isFromHistory(MapSearchController controller) {
            return controller.fromHistory;
        }

        public static boolean setFromHistory(MapSearchController controller, boolean fromHistory) {
            controller.fromHistory = fromHistory;
            return fromHistory;
        }

        public static boolean isFromHomeFragment(MapSearchController controller) {
            return controller.fromHomeFragment;
        }

        public static ApiRequest setCurrentRequest(MapSearchController controller, ApiRequest request) {
            controller.currentRequest = request;
            return request;
        }

        public static boolean updateCenterFromResult(MapSearchController controller, MapSearchResult.Center center) {
            // Returns true only when the center filled a condition that had no city yet.
            return controller.applyCityZipcode(center);
        }

        public static void finishSearch(MapSearchController controller) {
            // 发起最新的搜索请求
            controller.startLatestRequest();
        }

        public static LoadingImageView getLoadingView(MapSearchController controller) {
            // 获取加载动画视图（loadingView）
            return controller.loadingView;
        }

        public final String extractCityCode(ItemSearchCondition condition) {
            // The first city code in the condition's set, or "0" when there is no condition, key
            // or entry.
            String key = MapSearchFilterView.FilterFunc.city.name();
            if (condition != null) {
                Map map = condition.getCondition();
                if (map != null && map.containsKey(key)) {
                    Set codes = (Set) map.get(key);
                    if (codes != null && !codes.isEmpty()) {
                        return (String) codes.iterator().next();
                    }
                }
            }
            return "0";
        }

        public final String getConditionKey() {
            return findZipcode(condition);
        }

        public final String getPreviousConditionKey() {
            return findZipcode(activeCondition);
        }

        public final String getCityCode() {
            return extractCityCode(condition);
        }

        public final String getPreviousCityCode() {
            return extractCityCode(activeCondition);
        }

        public int[] getScreenLocation(View view) {
            int[] position = new int[2];
            view.getLocationOnScreen(position);
            return position;
        }

        public synchronized void searchNow() {
            // includeMain true writes the visible map area into the condition, and the search may
            // zoom.
            searchWithFilter(true);
        }

        public synchronized void searchWithFilter(boolean includeMain) {
            searchWithOptions(includeMain, true);
        }

        public synchronized void searchWithOptions(boolean includeMain, boolean allowZoom) {
            // The third flag passed to doSearch only decides whether site-search analytics are
            // sent for the result.
            doSearch(includeMain, allowZoom, false);
        }

        public synchronized void searchSilently(boolean includeMain, boolean allowZoom) {
            doSearch(includeMain, allowZoom, true);
        }

        public synchronized void setConditionAndSearch(ItemSearchCondition condition) {
            // Replaces the condition, then searches without writing the map bounds into it.
            this.condition = condition;
            searchWithOptions(false, true);
        }

        public synchronized void doSearch(boolean includeMain, boolean allowZoom, boolean skipApi) {
            MapController mapController = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this);
            boolean loaded = MapController.accessBoolValue(mapController);
            // Nothing is searched before the map is ready or while there is no condition.
            if (!loaded || noCurrentCondition()) {
                return;
            }
            // Earlier requests are cancelled and dropped, so only the newest response can update
            // the map.
            if (!pendingRequests.isEmpty()) {
                for (ApiRequest request : pendingRequests) {
                    request.cancel(true);
                }
                pendingRequests.clear();
            }
            SrchMgr srchMgr = new SrchMgr(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).getContext());
            // Each request carries the id of the last saved search of this objind.
            this.condition.setUniqueId(srchMgr.lastUniqueId(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this)));
            if (!includeMain) {
                MapSearchController searchController = ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this);
                boolean hasFilter = searchController.hasCurrentFilter();
                // With no zipcode chosen but a city present, area markers of that city are shown
                // from the local region cache and no request is sent; for example {city: {"1"}}
                // without a zipcode.
                if (!hasFilter && this.condition != null) {
                    Map filters = this.condition.getCondition();
                    if (filters != null && filters.containsKey(MapSearchFilterView.FilterFunc.city.name())) {
                        applyPendingCondition();
                        return;
                    }
                }
            } else {
                MapController mapHolder = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this);
                // Writes the camera center, the visible bounds and the zoom into the condition.
                mapHolder.applyMapBounds(this.condition);
            }
            // scheduleCountdown polls this flag, so item mode starts once a search has begun.
            filterShown = true;
            // Set so the next camera idle is treated as a user move again.
            ItemMapSearchActivity.setLoadingItems(ItemMapSearchActivity.this, true);
            DetailViewHolder detailHolder = ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this);
            // Clears the loaded flag, so the sheet handle works again for the new result.
            detailHolder.resetDataLoaded();
            ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                @Override
                public void onRequestSuccess(ApiResponse response) {
                    MapSearchController.setCurrentRequest(MapSearchController.this, null);
                    // A response whose status is false goes to the same failure path as a network
                    // error.
                    if (!response.getStatus()) {
                        onRequestFailed(response);
                        return;
                    }
                    String json = response.getJsonData();
                    Gson gson = new Gson();
                    Type type = new TypeToken<MapSearchResult>() {
                    }.getType();
                    MapSearchResult searchResult = (MapSearchResult) gson.fromJson(json, type);
                    // Site-search analytics are sent for searches without bounds or for silent
                    // searches, when the result has analytics data.
                    if (!includeMain || skipApi) {
                        HashMap<String, Object> analytics = searchResult.getGaDataLayer();
                        if (analytics != null) {
                            trackSiteSearch(AnalyticsEvents.sellItemMap, analytics);
                        }
                    }
                    JsonElement parsed = JsonParser.parseString(json);
                    JsonObject obj = parsed.getAsJsonObject();
                    boolean locationUpdated = false;
                    // The center is parsed from the raw JSON with its own type and set on the
                    // result; when it fills a condition without a city, locationUpdated turns
                    // automatic zoom off for this response.
                    if (obj.has("center")) {
                        JsonElement element = obj.get("center");
                        Type centerType = new TypeToken<MapSearchResult.Center>() {
                        }.getType();
                        MapSearchResult.Center center = (MapSearchResult.Center) gson.fromJson(element, centerType);
                        searchResult.setCenter(center);
                        locationUpdated = MapSearchController.updateCenterFromResult(MapSearchController.this, searchResult.getCenter());
                    }
                    List<MapItem> items = toMapItems(searchResult.getMarkerList());
                    try {
                        MapSearchResult.Center center = searchResult.getCenter();
                        boolean shouldZoom = false;
                        MapController mapHolder = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this);
                        boolean busy = MapController.accessItemMode(mapHolder);
                        // Zoom is considered only in item mode or with at most one zipcode, when
                        // zooming is allowed and the center did not just fill the condition.
                        if ((busy || !hasMultipleZipcodes()) && allowZoom && !locationUpdated) {
                            int step = computeSearchStep();
                            MapController controller = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this);
                            boolean allowed = MapController.accessIsItemLevelZoom(controller, step);
                            // A zoom of 14 or more, or the codes -3, -4 and -9 from
                            // computeSearchStep, lead to a zoom.
                            boolean special = step == -3 || step == -4 || step == -9;
                            shouldZoom = allowed || special;
                        }
                        // shouldZoom is passed as the first argument, which applySearchResult uses
                        // to decide on the moved banner, and !includeMain becomes the force-move
                        // flag for the camera.
                        showResultWithZoom(shouldZoom, center, items, searchResult.getZoom(), !includeMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger logger = ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this);
                        String message = e.getMessage();
                        logger.debug(String.format("e.getMessage(): %s", message));
                        // On a failure the indicators are cleared and the countdown still runs, so
                        // the result controls can appear.
                        dismissProgress();
                        ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).scheduleCountdown();
                    }
                }

                @Override
                public void onRequestFailed(ApiResponse response) {
                    ItemMapSearchActivity self = ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this);
                    self.onRequestFailed(response);
                }

                public final List<MapItem> toMapItems(List<MapSearchResult.Data> markers) {
                    List<MapItem> result = new ArrayList<>();
                    if (markers != null && !markers.isEmpty()) {
                        // Every marker becomes a MapItem with objind "S" and only its id and
                        // position; a null or empty list gives an empty result.
                        for (MapSearchResult.Data marker : markers) {
                            MapItem item = new MapItem();
                            item.setObjind("S");
                            item.setHid(Long.valueOf(marker.getHid()));
                            item.setLat(marker.getLat());
                            item.setLng(marker.getLng());
                            result.add(item);
                        }
                    }
                    return result;
                }

                @Override
                public Context getContext() {
                    return ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this);
                }
            }, ItemMapSearchActivity.getCurrentUrl(ItemMapSearchActivity.this), condition);
            // Added after it is built, so startLatestRequest picks this request as the last one.
            pendingRequests.add(request);
            MapController controller = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this);
            boolean busy = MapController.accessItemMode(controller);
            // Outside item mode the request starts at once; in item mode it starts after 300 ms,
            // and a newer search in that window replaces it as the last request.
            if (!busy) {
                startLatestRequest();
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MapSearchController.finishSearch(MapSearchController.this);
                    } catch (Exception e) {
                        Logger logger = ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this);
                        logger.debug(String.format("e.getMessage(): >>>%s<<<", e.getMessage()));
                    }
                }
            }, 300);
        }

        // Returns the zoom level to move to (14 = pin level, 12 = area level) or a negative code for the case found.
        public int computeSearchStep() {
            // A condition with a non-"0" zipcode counts as having a filter; the current condition
            // is compared with activeCondition, the one committed before it.
            final boolean hasCurrentFilter = this.hasCurrentFilter();
            final boolean hasActiveFilter = this.hasActiveFilter();

            // The first search has no previous condition: 14 (pin level) with a zipcode, 12 (area
            // level) without one.
            if (this.activeCondition == null) {
                return hasCurrentFilter ? 14 : 12;
            }

            // True when the camera's rounded zoom is at least 14, the pin level.
            final boolean zoomAllowed = MapController.accessShouldRefresh(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this));

            // Previous had a zipcode: with both zipcodes at pin level the codes below apply; below
            // pin level the result is 14; with no current zipcode the result is 12.
            if (hasActiveFilter) {
                if (hasCurrentFilter) {
                    final String previousSearchKey = this.getPreviousConditionKey();
                    final String currentSearchKey = this.getConditionKey();

                    if (previousSearchKey != null && currentSearchKey != null) {
                        if (zoomAllowed) {
                            // Zipcode changed at pin level gives -4; for example previous {"100"}
                            // and current {"106"} at zoom 15.
                            if (!previousSearchKey.equals(currentSearchKey)) {
                                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                        .debug(String.format("==>'1-1-1-1-a': >>>%s<<<\n\t\t%s", "-4",
                                                "區域變了 (最後有選區域、現在有選區域、現在在pin level)"));

                                return -4;
                            }

                            final MapSearchResult.Center zoomCenter = MapSearchController.this.center;
                            if (zoomCenter != null) {
                                // Same zipcode but different from the zipcode of the last map
                                // center gives -9, which callers answer by forcing a zoom to 14.
                                if (!currentSearchKey.equals(String.valueOf(zoomCenter.getZipcode()))) {
                                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                            .debug(String.format("==>'1-1-1-1-c': >>>%s<<<\n\t\t%s", "-9",
                                                    "區域沒變 (最後有選區域、現在有選區域、現在在pin level, 但與地圖區域不同)"));

                                    return -9;
                                }
                            }

                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'1-1-1-1-b': >>>%s<<<\n\t\t%s", "-3",
                                            "區域沒變 (最後有選區域、現在有選區域、現在在pin level)"));

                            // Same zipcode, matching the map center or with no center: -3, and the
                            // camera keeps its zoom.
                            return -3;
                        }
                        else {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'1-1-1-2-a': >>>%s<<<\n\t\t%s", 14, "區域變了或沒變都需要zoom到pin level (最後有選區域、現在有選區域、現在不在pin level)"));

                            return 14;
                        }
                    }
                }


                if (zoomAllowed) {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'1-2-1-a': >>>%s<<<\n\t\t%s", 12, "到area (最後有選區域、現在沒選區域、現在在pin level)"));
                }
                else {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'1-2-1-b': >>>%s<<<\n\t\t%s", 12, "到area (最後有選區域、現在沒選區域、現在不在pin level)"));
                }

                return 12;
            }
            else {
                if (!hasCurrentFilter) {
                    // Neither condition has a zipcode, so only the city codes are compared, with
                    // "0" standing for no city.
                    final boolean sameCity = this.getPreviousCityCode().equals(this.getCityCode());
                    if (zoomAllowed) {
                        if (!sameCity) {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'2-1-1-1-a': >>>%s<<<\n\t\t%s", 12, "縣市變了(最後只選縣市、現在只選縣市、現在在pin level)"));

                            // City changed at pin level: 12, back to area level.
                            return 12;

                        }
                        else {
                            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                    .debug(String.format("==>'2-1-1-1-a': >>>%s<<<\n\t\t%s", "-3",
                                            "縣市沒變, 當作區域相同(等同兩者都選不限)維持在pin level (最後只選縣市、現在只選縣市、現在在pin level)"));

                            return -3;
                        }
                    }

                    // Below pin level: a city change gives -2, which callers turn into zoom 12;
                    // the same city gives -1, and the camera stays.
                    if (!sameCity) {
                        ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                .debug(String.format("==>'2-1-1-2-a': >>>%s<<<\n\t\t%s", "-2", "縣市變了 (最後只選縣市、現在只選縣市、現在不在pin level)"));

                        return -2;
                    }
                    else {
                        ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                                .debug(String.format("==>'2-1-1-2-a': >>>%s<<<\n\t\t%s", "-1",
                                        "縣市沒變 (最後只選縣市、現在只選縣市、現在不在pin level)"));

                        return -1;
                    }
                }
                // Previous had no zipcode and current has one: -4 at pin level, otherwise 14.
                if (zoomAllowed) {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'2-2-1': >>>%s<<<\n\t\t%s", "-4",
                                    "現在在pin level, 視作相同區域維持現在zoom (最後只選縣市、現在有選區域、現在在pin level)"));

                    return -4;
                }
                else {
                    ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                            .debug(String.format("==>'2-2-2': >>>%s<<<\n\t\t%s", 14,
                                    "現在不在pin level, 需要到pin level(最後只選縣市、現在有選區域、現在不在pin level)"));

                    return 14;
                }
            }
        }

        public boolean hasFilter(ItemSearchCondition itemSearchCondition) {
            // Reads the first zipcode entry despite the local name.
            String cityCode = this.findZipcode(itemSearchCondition);
            if (cityCode == null) return false;

            // Zipcode "0" and the empty string both count as no filter; for example {"0"} gives
            // false.
            return !Arrays.asList("0", "").contains(cityCode);
        }

        public boolean hasCurrentFilter() {
            return this.hasFilter(this.condition);
        }

        public boolean hasActiveFilter() {
            return this.hasFilter(this.activeCondition);
        }

        public boolean noCurrentCondition() {
            // The condition is null until the intent, a location, the filter or a history record
            // provides one.
            return condition == null;
        }

        public boolean isFilterReady() {
            if (this.filterView.isReady()) return true;
            return false;
        }

        public boolean hasMultipleZipcodes() {
            if (this.condition == null) {
                return false;
            }
            String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
            Set<String> zipcodes = (Set<String>) this.condition.getCondition().get(zipcodeKey);
            // Two or more zipcodes, such as {"100", "106"}; this turns automatic zoom off and
            // gives the request a 4000 ms timeout.
            return zipcodes != null && zipcodes.size() > 1;
        }

        public boolean finishWithCondition() {
            if (this.filterView != null) {
                // Opened from another list, the condition is returned as the result; opened from
                // home, it is saved to history as JSON, and save errors are ignored.
                ItemSearchCondition itemSearchCondition = this.filterView.getLastSearchCondition();
                if (itemSearchCondition != null) {
                    if (!this.fromHomeFragment) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("condition", itemSearchCondition);
                        ItemMapSearchActivity.this.setResult(RESULT_OK, returnIntent);
                    } else {
                        try {
                            String hiSconditionString = new Gson().toJson(itemSearchCondition.getCondition());

                            new SrchMgr(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this)).saveHistory(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this), hiSconditionString);
                        } catch (Exception unused) {
                        }
                    }
                } else {
                    // Without a last condition the result is canceled.
                    ItemMapSearchActivity.this.setResult(RESULT_CANCELED);
                }
                // A user who is not logged in keeps the page and the activity adapter is
                // refreshed; otherwise the activity finishes. Both paths return true.
                if (ItemMapSearchActivity.this.isNotLoggedIn()) {
                    ItemMapSearchActivity itemMapSearchActivity = ItemMapSearchActivity.this;
                    itemMapSearchActivity.activityAdapter.refresh(true, true, ItemMapSearchActivity.isLoaded(itemMapSearchActivity));
                    return true;
                }
                ItemMapSearchActivity.this.finish();
                return true;
            }
            return false;
        }

        public void clearItems() {
            try {
                this.mapItems.clear();
            }
            catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).error(e.getMessage());
            }
        }

        public void showResult(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items) {
            // Shows stored results without moving the camera: zoom 0, force move true and
            // moveCamera false.
            applySearchResult(fromHomeFragment, center, items, 0, true, false);
        }

        public void showResultWithZoom(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items, Integer pinLevel, boolean forcedPinLevel) {
            applySearchResult(fromHomeFragment, center, items, pinLevel, forcedPinLevel, true);
        }

        public void applySearchResult(boolean fromHomeFragment, MapSearchResult.Center center, List<MapItem> items, Integer pinLevel, boolean forcedPinLevel, boolean moveCamera) {
            // The request has answered, so cancelSearchTask has nothing more to cancel.
            currentRequest = null;
            if (center != null) {
                // Fills city and zipcode from the center when the condition has no city.
                applyCityZipcode(center);
            }
            // Passing false re-binds the filter view on every result.
            showFilter(false);
            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(">> itemSearchResult.getItems() : " + items.size());
            try {
                boolean hasNoResult = items.isEmpty();
                // An empty result adds the close-button banner and a non-empty one removes it.
                BannerOverlay.accessUpdateBanner(bannerOverlay, hasNoResult);
                this.mapItems.clear();
                this.mapItems.addAll(items);
                // The history banner depends only on fromHistory, not on the result size, and
                // shows at most once.
                bannerOverlay.showNoResultBanner();
                // The moved banner is considered only in item mode or with at most one zipcode,
                // and only when the caller's first argument is true.
                if ((MapController.accessItemMode(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this)) || !this.hasMultipleZipcodes()) && fromHomeFragment) {
                    updateCenterTitles(MapSearchController.this.condition, center);
                }
                // moveCamera false leaves the markers and the camera to the caller.
                if (moveCamera) {
                    ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).updateMapItems(this.mapItems, center, pinLevel, forcedPinLevel);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("e.getMessage(): %s", ex.getMessage()));
                ItemMapSearchActivity.this.dismissProgress();
                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).scheduleCountdown();
            }
        }

        public boolean setLocationCondition(Location location) {
            // Always starts a new condition; a location gives only a center and returns true.
            this.condition = new ItemSearchCondition();
            if (location != null) {
                this.condition.setLatLngCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                return true;
            }
            // Without a location the condition holds city "0" and the default center, and false is
            // returned.
            Map<String, Set<String>> condition = new HashMap<>();
            Set<String> city = new HashSet<>();
            city.add(String.valueOf(0));
            condition.put(MapSearchFilterView.FilterFunc.city.name(), city);
            this.condition.setCondition(condition);
            this.condition.setLatLngCenter(ItemMapSearchActivity.callDefaultLatLng(ItemMapSearchActivity.this));
            return false;
        }

        public void showFilter(boolean off) {
            if (this.filterView == null) return;
            // With off true an already shown filter is not re-bound; with false it is always bound
            // again.
            if (off && this.filterShown) return;

            this.filterShown = true;
            this.filterView.bind(this.condition, new MapSearchFilterView.FilterListener() {
                @Override
                public Activity getActivity() {
                    return ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).getSelf();
                }

                @Override
                public void onLinkClicked() {
                    // A link tap is tracked, labelled as from the home page or from a list, and
                    // then leaves the page with the current condition.
                    ItemMapSearchActivity.callStartSearchDefault(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), "點擊連結", MapSearchController.isFromHomeFragment(MapSearchController.this) ? "首頁" : "列表");
                    MapSearchController.this.finishWithCondition();
                }

                @Override
                public void onSearchWithTitle(String mapPinLevelStr, String city, String zipcode) {
                    ItemMapSearchActivity.callStartSearch(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), mapPinLevelStr, city, zipcode);
                }

                @Override
                public void onSearch(ItemSearchCondition theFilterCondition, Map<String, String> trackingParams) {
                    final Map<String, String> params;
                    // Tracking parameters are merged with the member parameters before a
                    // site-search event is sent; empty parameters send nothing.
                    if (trackingParams != null && !trackingParams.isEmpty()) {
                        getCurrentMember();
                        params = getMemberTrackingParams();
                        params.putAll(trackingParams);

                        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaInnerSearch)
                                .build("sell_item_map",
                                        "site_item_search",
                                        params));

                    }

                    // The filter's new condition becomes this controller's condition before the
                    // search step is computed from it.
                    MapSearchController.setCondition(ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this)), theFilterCondition);

                    final int searchStep = MapSearchController.this.computeSearchStep();

                    // At pin level: steps below 14 other than -3 and -9 show the areas for steps
                    // 12 and 13 and search without bounds for the rest; -9 forces a zoom, and 14
                    // or more or -3 search with bounds and no zoom.
                    if (MapController.accessShouldRefresh(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this))) {
                        if (!MapController.accessIsItemLevelZoom(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this), searchStep) && searchStep != -3 &&
                                searchStep != -9) {
                            if (MapController.accessIsCityLevelZoom(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this), searchStep)) {
                                MapSearchController.this.applyPendingCondition();
                            } else {
                                MapSearchController.this.searchSilently(false, true);
                            }
                        } else {
                            if (searchStep == -9) {
                                ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).forceZoom = true;
                                MapSearchController.this.searchSilently(false, true);
                            } else {
                                MapSearchController.this.searchSilently(true, false);
                            }
                        }
                    } else if (!MapController.accessIsCityLevelZoom(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this), searchStep) && searchStep != -1) {
                        MapSearchController.this.searchSilently(false, true);
                    } else {
                        MapSearchController.this.applyPendingCondition();
                    }
                }

                @Override
                public void onCollapse() {
                    // Collapses the listing sheet when the filter panel is closed.
                    ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                }
            }, fromHomeFragment);
        }

        public void showFilterAndRefresh() {
            // Shows the filter bar and gives the banner panel a chance to show.
            if (this.filterView.getVisibility() != View.VISIBLE) {
                this.filterView.setVisibility(View.VISIBLE);
            }
            if (ItemMapSearchActivity.getListHolder(ItemMapSearchActivity.this) != null) {
                ItemMapSearchActivity.getListHolder(ItemMapSearchActivity.this).showPanel();
            }

        }

        @Override
        public void onLogined() {
            if (this.filterView == null) {
                return;
            }
            // After a login the filter view refreshes its login-dependent parts.
            this.filterView.refreshForLogin();
        }

        public void commitCondition() {
            // activeCondition now refers to the same object, so the two match until a new
            // condition object is set.
            this.activeCondition = this.condition;
        }

        public int computeListOffset() {
            ViewUtils.getScreenHeight(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            final int searchbarHeight = ItemMapSearchActivity.this.dpToPx(93f);
            // The middle point between the 93 dp search bar and the sheet top; with a 279 px bar
            // and the sheet at 1200 px the result is 279 + 460 = 739.
            final int range = searchbarHeight + (getScreenLocation(ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).sheetLayout)[1] - searchbarHeight) / 2;
            return range;
        }

        public boolean cancelSearchTask() {
            // Returns true when a request was in flight and has been cancelled.
            if (this.currentRequest != null) {
                this.currentRequest.cancel(true);
                this.currentRequest = null;
                return true;
            }
            return false;
        }

        // Puts the map center's city and zipcode into the condition when it has no city yet.
        public final boolean applyCityZipcode(MapSearchResult.Center mapCenter) {
            if (this.condition != null && mapCenter != null) {
                String cityKey = MapSearchFilterView.FilterFunc.city.name();
                String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
                Map<String, Set<String>> condition = this.condition.getCondition();
                // A condition that already has a city is only logged; otherwise city and zipcode
                // are both set from the center and the switched banner is shown.
                if (!condition.containsKey(cityKey)) {
                    Set<String> cities = new HashSet<>();
                    Set<String> zipcodes = new HashSet<>();
                    cities.add(String.valueOf(mapCenter.getCity()));
                    zipcodes.add(String.valueOf(mapCenter.getZipcode()));
                    condition.put(cityKey, cities);
                    condition.put(zipcodeKey, zipcodes);
                    this.bannerOverlay.showSwitchedBanner(mapCenter.getCityTitle(), mapCenter.getZipcodeTitle());
                    return true;
                }
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this)
                        .debug(String.format("checkConditionCityArea, itemSearchCondition.getCondition(): >>>%s<<<",
                                this.condition.getCondition()));
            }
            return false;
        }

        public final void updateCenterTitles(ItemSearchCondition itemSearchCondition, MapSearchResult.Center mapCenter) {
            if (itemSearchCondition == null || mapCenter == null) {
                return;
            }
            String zipcodeKey = MapSearchFilterView.FilterFunc.zipcode.name();
            String cityKey = MapSearchFilterView.FilterFunc.city.name();
            Map<String, Set<String>> condition = itemSearchCondition.getCondition();
            Integer zipcodeInt = mapCenter.getZipcode();
            // The previous zipcode and city come from the last accepted center, or else from the
            // first entries in the condition.
            Integer oriZipcodeInt = this.center == null ? condition.containsKey(zipcodeKey) ? (condition.get(zipcodeKey) == null || condition.get(zipcodeKey).isEmpty() ? null : Integer.valueOf(condition.get(zipcodeKey).iterator().next())) : null : this.center.getZipcode();
            Integer cityInt = mapCenter.getCity();
            Integer oriCityInt = this.center == null ? condition.containsKey(cityKey) ? (condition.get(cityKey) == null || condition.get(cityKey).isEmpty() ? null : Integer.valueOf(condition.get(cityKey).iterator().next())) : null : this.center.getCity();


            ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("zipcode: >>>%s<<<, oriZipCode: %s, city: %s, oriCity: %s", zipcodeInt,
                    oriZipcodeInt, cityInt, oriCityInt));


            // Nothing happens unless the new center has a zipcode or city of zero or more.
            if (!(isNonNegative(zipcodeInt) || isNonNegative(cityInt))) return;

            // The center is kept before the banner decision, so the next call compares against it.
            this.center = mapCenter;

            String zipcodeTitle = mapCenter.getZipcodeTitle();

            boolean hasOriZipcode = oriZipcodeInt != null;
            // In item mode, with a known previous zipcode and city, an unchanged area shows no
            // banner; for example 100 and city 1 again return here, while a new zipcode 106 shows
            // the moved banner.
            if (hasOriZipcode && oriCityInt != null &&
                    MapController.accessItemMode(ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this)) && (!hasOriZipcode || (zipcodeInt == null || oriZipcodeInt.intValue() == zipcodeInt.intValue())) && (cityInt == null || oriCityInt.intValue() == cityInt.intValue())) {
                return;
            }


            String cityTitle = mapCenter.getCityTitle();

            this.bannerOverlay.showMovedBanner(cityTitle, zipcodeTitle);
        }

        public boolean applyCityCondition(String city, String cityCode, String cityKey) {

            try {
                // The first argument is the city id; it is parsed as a number and looked up to a
                // city name, so a non-number ends in the catch and returns false.
                final String zipcodeKey = new RegionLookup().getCityName(Integer.parseInt(city));
                // Any empty argument, an empty city name or a missing condition returns false.
                if (StringUtils.isEmpty(city)
                        || StringUtils.isEmpty(zipcodeKey)
                        || StringUtils.isEmpty(cityKey)
                        || StringUtils.isEmpty(cityCode)
                        || this.condition == null)
                    return false;

                Map<String, Set<String>> condition = this.condition.getCondition();
                if (condition == null) {
                    return false;
                }

                final String cityParam = MapSearchFilterView.FilterFunc.city.name();
                String currentCity = null;

                if (condition.containsKey(cityParam)) {
                    Set<String> cItems = condition.get(cityParam);
                    if (cItems != null && cItems.size() > 0) {
                        currentCity = cItems.iterator().next();
                    }
                }

                final String zipcodeParam = MapSearchFilterView.FilterFunc.zipcode.name();

                String currentZipCode = null;
                if (condition.containsKey(zipcodeParam)) {
                    Set<String> zItems = condition.get(zipcodeParam);
                    if (zItems != null && zItems.size() > 0) {
                        currentZipCode = zItems.iterator().next();
                    }
                }

                // Nothing is selected while the condition has no city.
                if (currentCity == null) {
                    return false;
                }


                // If the filter accepts the city and zipcode, its last condition becomes both
                // condition and activeCondition, and a switched banner shows the city name and the
                // third argument.
                if (this.filterView.selectCity(city, cityCode)) {
                    this.condition = this.filterView.getLastSearchCondition();
                    this.activeCondition = this.condition;
                    this.bannerOverlay.showSwitchedBanner(zipcodeKey, cityKey);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        public final synchronized void startLatestRequest() {
            List<ApiRequest> requests = pendingRequests;
            if (requests != null && !requests.isEmpty()) {
                // The last pending request becomes the current one; the list keeps all of them
                // until the next doSearch cancels them.
                ApiRequest request = currentRequest = requests.get(requests.size() - 1);
                // Outside item mode the sheet is hidden; in item mode the spinner shows, plus a
                // debug-build toast with the condition's zoom.
                if (!MapController.accessItemMode(getMapController(ItemMapSearchActivity.this))) {
                    getDetailViewHolder(ItemMapSearchActivity.this).hideDetail();
                } else {
                    showProgress();
                    if (callHasSession(ItemMapSearchActivity.this)) {
                        showToast(String.format("下載物件資料中（目前的zoom級 : %s）",
                                Integer.valueOf(condition.getZoom())));
                    }
                }
                // Timeout is in milliseconds: 4000 when hasMultipleZipcodes() holds, otherwise 3000.
                request.withTimeout(hasMultipleZipcodes() ? 4000 : 3000).execute();
            }
        }

        public synchronized void reloadMapItems(boolean setCity) {
            // Area markers come from the local region cache, not from the server.
            final List<MapItem> mapItems = new ArrayList<>();
            final MapRegionCache bundledRegionCache = new MapRegionCache(getAppContext(ItemMapSearchActivity.this));
            mapItems.addAll(bundledRegionCache.getAreas());
            // Binds the filter only if it was not shown yet, then makes it visible.
            showFilter(true);
            showFilterAndRefresh();
            final MapController mapHolder = getMapController(ItemMapSearchActivity.this);
            // With setCity the camera moves to the current condition's city at zoom 12; otherwise
            // it stays.
            final String resultCity = setCity ? getCityCode() : null;
            mapHolder.showQueryResult(mapItems, resultCity);
        }

        public synchronized void reloadMapItemsWithoutCenter() {
            reloadMapItems(false);
        }

        public final String findZipcode(ItemSearchCondition condition) {
            // The first zipcode entry, or null with no condition, an empty map or no entries.
            if (condition != null) {
                final Map conditionMap = condition.getCondition();
                if (conditionMap != null && !conditionMap.isEmpty()) {
                    final Set zipcodes = (Set) conditionMap.get(MapSearchFilterView.FilterFunc.zipcode.name());
                    if (zipcodes != null && !zipcodes.isEmpty()) {
                        return (String) zipcodes.iterator().next();
                    }
                }
            }
            return null;
        }

        public synchronized void refreshLoadedItems() {
            final List<MapItem> mapItems = new ArrayList<>();
            final MapRegionCache bundledRegionCache = new MapRegionCache(getAppContext(ItemMapSearchActivity.this));
            // City markers from the local region cache for zoom 11; the condition is committed and
            // the camera is not moved.
            mapItems.addAll(bundledRegionCache.getCities());
            activeCondition = condition;
            getMapController(ItemMapSearchActivity.this).showItems(mapItems);
        }

        public synchronized void applyPendingCondition() {
            // Commits the condition, then shows that city's areas and centers the camera on it.
            activeCondition = condition;
            reloadMapItems(true);
        }

        public boolean applyCenterZipcode(MapSearchResult.Center center) {
            // Only a condition with several zipcodes is narrowed; the zipcode set is changed in
            // place, so {"100", "106"} with a center in 106 becomes {"106"}.
            if (center != null && hasMultipleZipcodes()) {
                final String cityCode = String.valueOf(center.getCity().intValue());
                final String zipcode = String.valueOf(center.getZipcode().intValue());
                final String zipcodeTitle = center.getZipcodeTitle();
                final ItemSearchCondition searchCondition = this.condition;
                if (searchCondition != null) {
                    final Map condition = searchCondition.getCondition();
                    if (condition != null) {
                        final Set zipcodes = (Set) condition.get(MapSearchFilterView.FilterFunc.zipcode.name());
                        if (zipcodes != null) {
                            zipcodes.clear();
                            zipcodes.add(zipcode);
                        }
                    }
                }
                // Passes city id, zipcode and zipcode name; see applyCityCondition.
                return applyCityCondition(cityCode, zipcode, zipcodeTitle);
            }
            return false;
        }

        /**
         * Stacks banners in one container: the close-button banner with id bannerId stays until
         * removed, and the other banners fade in and out below it.
         */
        public class BannerOverlay {
            /**
             * The height the close-button banner grows to and shrinks from.
             */
            public final int bannerHeight = dpToPx(91);
            public final int bannerViewId = R.id.bannerId;
            public final RelativeLayout container;
            /**
             * Guards adding and removing container children across the animation callbacks and
             * delayed removals.
             */
            public final Object lock = new Object();

            public BannerOverlay() {
                container = findViewById(R.id.map_coordinator_view);
            }

            public static void accessUpdateBanner(BannerOverlay overlay, boolean forceAndNotEmpty) {
                overlay.updateBanner(forceAndNotEmpty);
            }

            public static void accessFadeOutAndRemove(BannerOverlay overlay, View banner) {
                overlay.fadeOutAndRemove(banner);
            }

            public static Object accessLock(BannerOverlay overlay) {
                return overlay.lock;
            }

            public static RelativeLayout accessContainer(BannerOverlay overlay) {
                return overlay.container;
            }

            public final void addBanner(View newBanner) {
                // -1 gives the default 285 dp width.
                addBannerWithId(newBanner, -1);
            }

            /**
             * The second argument is not a view id. It is passed to layoutBanner as the text
             * length that picks the banner width, and -1 means the default width. The view's own
             * id comes from newViewId().
             */
            public final void addBannerWithId(View newBanner, int id) {
                newBanner.setId(newViewId());
                layoutBanner(newBanner, false, id);
            }

            public final void attachBanner(View newBanner, boolean notAddBanner) {
                // The close-button banner always gets the default width.
                layoutBanner(newBanner, notAddBanner, -1);
            }

            public final void layoutBanner(View bannerView, boolean notAddBanner, int cityLength) {
                // Longer banner text gets a wider banner
                int width = 285;
                // Widths by text length: up to 8 or -1 gives 285 dp, 9 to 10 gives 300, 11 to 15
                // gives 310, and longer text falls back to 285.
                if (notAddBanner || cityLength == -1 || cityLength <= 8) {
                } else if (cityLength <= 10) {
                    width = 300;
                } else if (cityLength <= 15) {
                    width = 310;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams toParams = null;
                // The first child that is not the close-button banner is the one re-anchored
                // below.
                final View view = findBannerChild(true);
                // For the close-button banner the existing banner moves below it; for a new banner
                // the existing one moves below the new one, and the new one sits below the close
                // button.
                if (notAddBanner) {
                    if (view != null) {
                        toParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        toParams.addRule(RelativeLayout.BELOW, R.id.bannerId);
                    }
                } else {
                    if (view != null) {
                        toParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        toParams.addRule(RelativeLayout.BELOW, bannerView.getId());
                    }
                    params.addRule(RelativeLayout.BELOW, R.id.bannerId);
                }
                // Every banner gets a 16 dp top margin; the view itself is added later by
                // fadeInBanner or animateBannerHeight.
                params.setMargins(0, dpToPx(16), 0, 0);
                bannerView.setLayoutParams(params);
            }

            public final synchronized View findBannerChild(boolean modifyBanner) {
                // With false the first child is returned; with true the first child that is not
                // the close-button banner, or null.
                synchronized (lock) {
                    if (container == null || container.getChildCount() == 0) return null;
                    if (!modifyBanner) {
                        return container.getChildAt(0);
                    }
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        if (child.getId() != R.id.bannerId) {
                            return child;
                        }
                    }
                    return null;
                }
            }

            public final void animateBannerHeight(View bannerView, boolean isVisible) {
                final View view = bannerView;
                final boolean isVisibleCopy = isVisible;
                // Showing adds the view before it grows from 0 to the banner height.
                if (isVisible) {
                    synchronized (lock) {
                        container.addView(view);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                final int height = bannerHeight;
                ValueAnimator valueAnimator;
                if (isVisible) {
                    valueAnimator = ValueAnimator.ofInt(0, height);
                } else {
                    valueAnimator = ValueAnimator.ofInt(height, 0);
                }
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        layoutParams.height = val;
                        view.setLayoutParams(layoutParams);
                    }
                });
                // 250 ms, the same delay after which a hidden banner is removed.
                valueAnimator.setDuration(250);
                valueAnimator.start();

                if (!isVisibleCopy) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                container.removeView(view);
                            }
                        }
                    }, 250);
                }
            }

            public final void updateBanner(boolean forceAndNotEmpty) {
                View banner = container.findViewById(R.id.bannerId);
                boolean hasBanner = banner != null;
                // false removes an existing close-button banner with a shrink animation; true adds
                // one if missing.
                if (!forceAndNotEmpty) {
                    if (hasBanner) {
                        animateBannerHeight(banner, false);
                        return;
                    }
                } else {
                    // A filter with no selection is set to "0" before the banner shows.
                    if (!filterView.hasSelection()) {
                        filterView.setSelection("0", null);
                    }
                    if (!hasBanner) {
                        View newBanner = getLayoutInflater().inflate(R.layout.ann_banner_close_button, null);
                        attachBanner(newBanner, true);
                        animateBannerHeight(newBanner, true);
                        return;
                    }
                }
            }

            public final void fadeOutAndRemove(final View banner) {
                Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                // A one-second fade after which the banner is removed from the container.
                fadeAnimation.setDuration(1000);
                fadeAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                synchronized (lock) {
                                    container.removeView(banner);
                                }
                            }
                        });
                banner.startAnimation(fadeAnimation);
            }

            public final void fadeInBanner(View banner) {
                synchronized (lock) {
                    container.addView(banner);
                }

                Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                // A 333 ms fade-in; the banner becomes visible when the animation starts.
                fadeAnimation.setDuration(333);
                banner.startAnimation(fadeAnimation);
                fadeAnimation.setAnimationListener(
                        new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                banner.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
            }

            public final synchronized void showBannerBriefly(final View banner) {
                fadeInBanner(banner);
                // Fades in, then starts fading out 2 s later, so the banner is gone about 3 s
                // after it appears.
                int seconds = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOutAndRemove(banner);
                    }
                }, 1000 * seconds);
            }

            public void showNoResultBanner() {
                // Shown once per history-loaded page, because the flag is cleared here.
                if (!fromHistory)
                    return;
                fromHistory = false;
                View banner = getLayoutInflater().inflate(R.layout.history_no_result_banner, null);
                addBanner(banner);
                showBannerBriefly(banner);
            }

            public void showMovedBanner(String city, String value) {
                // "Moved" wording with the map background.
                showLocationBanner(city, value, true);
            }

            public void showSwitchedBanner(String city, String zipCode) {
                // "Switched" wording with the search-condition background.
                showLocationBanner(city, zipCode, false);
            }

            public final void showLocationBanner(String city, String zipCode, boolean showOnMap) {
                // Null or empty parts become "", and when both are empty no banner is shown.
                if (StringUtils.isEmpty(city)) city = "";
                if (StringUtils.isEmpty(zipCode)) zipCode = "";
                if (StringUtils.isEmpty(city) && StringUtils.isEmpty(zipCode)) return;
                View banner = getLayoutInflater().inflate(R.layout.city_area_banner, null);
                TextView movedStrView = banner.findViewById(R.id.movedTo);
                TextView switchedBannerView = banner.findViewById(R.id.switchedTo);
                TextView addressView = banner.findViewById(R.id.address);
                String text = showOnMap ? "地圖" : "搜尋條件";
                movedStrView.setText(text);
                // The label is "地圖" (2 characters) or "搜尋條件" (4), and its length is part of the
                // width key.
                int cityLength = movedStrView.getText().toString().length();
                int drawableId = showOnMap ? R.drawable.banner_map : R.drawable.banner_search;
                ViewUtils.setBackgroundDrawable(movedStrView,
                        ContextCompat.getDrawable(getAppContext(ItemMapSearchActivity.this), drawableId));
                String switchedStr = showOnMap ? "已移動至 →" : "已切換至 →";
                switchedBannerView.setText(switchedStr);
                String address = String.format("%s%s", city, zipCode);
                addressView.setText(address);
                // The width key is the label length plus the city and zipcode lengths; 2 + 3 + 3 =
                // 8 keeps the 285 dp width.
                addBannerWithId(banner, cityLength + (city.length() + zipCode.length()));
                showBannerBriefly(banner);
            }
        }
    }

    // 地圖資料控制器
    public class MapController {
        /**
         * Single-item markers mapped to their items; filled by the renderer's
         * onClusterItemRendered and cleared with every marker replacement.
         */
        public final Map<Marker, MapItem> itemMarkers = Collections.synchronizedMap(new HashMap<>());
        public boolean clusterPending = false;
        /**
         * Despite the name, holds the rounded zoom last passed to moveCameraTo; getEffectiveZoom
         * falls back to it.
         */
        public int selectedIndex = -1;

        public final Map<String, Bitmap> areaBitmaps = new HashMap<>();

        public GoogleMap googleMap;
        public ClusterManager<MapItem> clusterManager;
        // marker 對應的 cluster 與單一物件
        public final Map<Marker, Cluster<MapItem>> clusterItemsByMarker = Collections.synchronizedMap(new HashMap<>());
        /**
         * LruCache counts entries unless sizeOf is overridden, so this limit is 1048576 icons, not
         * bytes.
         */
        public final LruCache<String, BitmapDescriptor> cityIconCache = new LruCache<>(1048576);
        public final LruCache<String, BitmapDescriptor> areaIconCache = new LruCache<>(1048576);

        public Location location;
        /**
         * The camera position accepted at the last processed camera idle; moveCameraTo does not
         * set it.
         */
        public CameraPosition cameraPosition;
        /**
         * Set by onLocationResult so that the next applyLocation moves the camera once.
         */
        public boolean awaitingLocation;
        /**
         * Turned on by the countdown once the filter is shown; it switches progress display,
         * request delay and failure handling.
         */
        public boolean itemMode = false;
        /**
         * Set when moveToLocation forces zoom 14 or by switchToListView, and cleared at the next
         * processed camera idle, which then searches if the camera moved.
         */
        public boolean isLocked = false;
        /**
         * Set by an area marker tap, so the next camera idle searches.
         */
        public boolean isCentering = false;
        public boolean autoZoomEnabled = false;
        /**
         * Only the first camera idle sees this true; it may start the location flow.
         */
        public boolean cameraIdleEnabled = true;
        /**
         * Only while true do item clusters with several items render as one cluster marker.
         */
        public boolean firstLoadPending = true;
        public boolean animating = false;
        public LastQueryResult lastQuery;
        public SupportMapFragment mapFragment;
        public final Object lock = new Object();
        /**
         * The selected marker with its ids, camera, cloned condition and last result, used to
         * restore the map after a failed request.
         */
        public SelectedMarkerData cameraTracker;
        /**
         * True once the map is ready; doSearch and onResume do nothing before that.
         */
        public Boolean boolValue = Boolean.FALSE;

        public final LruCache<String, BitmapDescriptor> itemIconCache;
        public final LruCache<String, BitmapDescriptor> selectedItemIconCache;
        public final Map<String, Bitmap> itemBitmaps;
        public final Map<String, Bitmap> selectedItemBitmaps;
        public final Map<String, Bitmap> cityBitmaps;
        /**
         * False from the constructor on; while false the countdown runs and the condition's zoom
         * is fixed at 12.
         */
        public boolean clusterEnabled = false;
        /**
         * Built in initClusterRenderer; it receives camera idle events and renders the markers.
         */
        public ClusterManager<MapItem> clusterManager2;
        public Boolean isLoaded = Boolean.FALSE;
        /**
         * Set for step -9; showSearchResult consumes it with a zoom to 14.
         */
        public boolean forceZoom = false;

        public MapController(SupportMapFragment fragment) {
            // The no-argument constructor builds the caches and bitmap maps first.
            this();
            mapFragment = fragment;
            cameraTracker = new SelectedMarkerData();
            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    showProgress();
                    googleMap = map;
                    // Starts at the default point at zoom 11; moveCameraTo also commits the
                    // condition, possibly null.
                    moveCameraTo(callDefaultLatLng(ItemMapSearchActivity.this), 11.0F);
                    boolValue = googleMap != null;
                    initClusterManager();
                    initClusterRenderer();
                    firstLoadPending = true;
                    showProgress();
                    // The first search without bounds; a condition with only a city shows its
                    // areas without a request.
                    getFilterView(ItemMapSearchActivity.this).searchWithFilter(false);
                }
            });
        }

        /**
         * The zoom helpers: accessShouldRefresh tests the camera at 14 or more,
         * accessIsItemLevelZoom tests a value at 14 or more, and accessIsCityLevelZoom tests 12 to
         * 13.
         */
        public static boolean accessShouldRefresh(MapController controller) {
            return controller.isZoomSufficient();
        }

        public static boolean accessIsItemLevelZoom(MapController controller, int zoom) {
            return controller.isDetailZoom(zoom);
        }

        public static boolean setAutoZoomEnabled(MapController controller, boolean enabled) {
            controller.autoZoomEnabled = enabled;
            return enabled;
        }

        public static boolean accessIsCityLevelZoom(MapController controller, int zoom) {
            return controller.isClusterZoom(zoom);
        }

        public static boolean accessIsLocked(MapController controller) {
            return controller.isLocked;
        }

        public static void accessClearMarkers(MapController controller) {
            controller.clearCaches();
        }

        public static boolean accessItemMode(MapController controller) {
            return controller.itemMode;
        }

        public static boolean setItemMode(MapController controller, boolean itemMode) {
            controller.itemMode = itemMode;
            return itemMode;
        }

        public static void accessResetCamera(MapController controller) {
            controller.animateToPendingCondition();
        }

        public static Location accessLocation(MapController controller) {
            return controller.location;
        }

        public static boolean accessIsCentering(MapController controller) {
            return controller.isCentering;
        }

        public static boolean setIsCentering(MapController controller, boolean isCentering) {
            controller.isCentering = isCentering;
            return isCentering;
        }

        public static boolean accessAnimating(MapController controller) {
            return controller.animating;
        }

        public static boolean setAnimating(MapController controller, boolean animating) {
            controller.animating = animating;
            return animating;
        }

        public static GoogleMap accessGoogleMap(MapController controller) {
            return controller.googleMap;
        }

        public static GoogleMap setGoogleMap(MapController controller, GoogleMap googleMap) {
            controller.googleMap = googleMap;
            return googleMap;
        }

        public static void accessMoveCamera(MapController controller, LatLng latLng, float zoom) {
            controller.moveCameraTo(latLng, zoom);
        }

        public static void accessResetMarkers(MapController controller) {
            controller.initClusterManager();
        }

        public static void accessUpdateOverlays(MapController controller) {
            controller.initClusterRenderer();
        }

        public static boolean setFirstLoadPending(MapController controller, boolean pending) {
            controller.firstLoadPending = pending;
            return pending;
        }

        public static Boolean accessBoolValue(MapController controller) {
            return controller.boolValue;
        }

        public static Boolean setBoolValue(MapController controller, Boolean value) {
            controller.boolValue = value;
            return value;
        }

        public static Map accessItemMarkers(MapController controller) {
            return controller.itemMarkers;
        }

        public static boolean setClusterPending(MapController controller, boolean pending) {
            controller.clusterPending = pending;
            return pending;
        }

        public static void accessSetMarkerTitle(MapController controller, Marker marker, String title) {
            controller.onMarkerInfo(marker, title);
        }

        public static boolean accessSelectMarker(MapController controller, Marker marker, boolean selected) {
            return controller.requestItems(marker, selected);
        }

        public static boolean accessContainsSameItems(MapController controller, List ids, List items) {
            return controller.hasSameItems(ids, items);
        }

        public static BitmapDescriptor accessCreateHighlightableTextIcon(MapController controller, String text,
                                                                         MapIconType type, boolean highlighted) {
            return controller.createIcon(text, type, highlighted);
        }

        public static BitmapDescriptor accessCreateTextIcon(MapController controller, String text, MapIconType type) {
            return controller.getIcon(text, type);
        }

        public static BitmapDescriptor accessCreateNumberIcon(MapController controller, int number, MapIconType type) {
            return controller.getCountIcon(number, type);
        }

        public static Map accessClusterItemsByMarker(MapController controller) {
            return controller.clusterItemsByMarker;
        }

        public static boolean accessCameraIdleEnabled(MapController controller) {
            return controller.cameraIdleEnabled;
        }

        public void updateMapItems(List<MapItem> listOfSimpleItem,
                                   MapSearchResult.Center center, Integer zoom, boolean isForceMove) {
            // The boxed zoom is unboxed here, so the caller must pass a value.
            showSearchResult(listOfSimpleItem, center, zoom.intValue(), isForceMove);
        }

        public void onLocationResult(Location location) {
            // Marks the location as awaited, so applyLocation below moves the camera.
            awaitingLocation = true;
            applyLocation(location);
        }

        public void applyLocation(Location location) {
            // The location is always stored; the camera only moves when a location was awaited.
            this.location = location;
            if (awaitingLocation) {
                awaitingLocation = false;
                // A missing condition is built from the location, or from the default city and
                // center when it is null.
                if (getFilterView(ItemMapSearchActivity.this).noCurrentCondition()) {
                    getFilterView(ItemMapSearchActivity.this).setLocationCondition(location);
                }
                if (location != null) {
                    moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    return;
                }
                // A null location makes moveToLocation use its auto-refresh path.
                moveToLocation(null);
            }
        }

        public void markReady() {
            // Sets animating to true when the location request fails.
            animating = true;
        }

        public MapController() {
            // The limits count entries, as noted at cityIconCache.
            this.itemIconCache = new LruCache<>(1 * 1024 * 1024);
            this.selectedItemIconCache = new LruCache<>(1 * 1024 * 1024);
            this.itemBitmaps = new HashMap<>();
            this.selectedItemBitmaps = new HashMap<>();
            this.cityBitmaps = new HashMap<>();
            boolValue = Boolean.FALSE;
            selectedIndex = -1;
            clusterEnabled = false;
            clusterPending = false;
            animating = false;
        }

        public void animateToMarker(final Marker markerKey) {
            final ItemMapSearchActivity activity = ItemMapSearchActivity.this;
            // The zoom is read at call time, so cameraPosition must already be set.
            final float originalZoom = cameraPosition.zoom;
            final Runnable doAnimateMove = new Runnable() {
                @Override
                public void run() {
                    LatLng position = markerKey.getPosition();
                    // Before each move the map is flagged as loading by code, so onCameraIdle
                    // skips the idles these moves cause.
                    ItemMapSearchActivity.setLoadingItems(activity, false);
                    ItemMapSearchActivity.setDataLoading(activity, true);
                    ItemMapSearchActivity.MapController.accessGoogleMap(ItemMapSearchActivity.MapController.this).moveCamera(CameraUpdateFactory.newLatLng(position));
                    int offsetValue = ItemMapSearchActivity.getFilterView(activity).computeListOffset();
                    Projection projection = ItemMapSearchActivity.MapController.accessGoogleMap(ItemMapSearchActivity.MapController.this).getProjection();
                    Point markerPoint = projection.toScreenLocation(markerKey.getPosition());
                    // Both branches give 2y - offset; centering the camera there puts the marker
                    // at y = offset. With the marker at 1000 px and offset 739 the new center is
                    // at 1261 px.
                    if (markerPoint.y > offsetValue) {
                        markerPoint.y += Math.abs(markerPoint.y - offsetValue);
                    } else {
                        markerPoint.y -= Math.abs(markerPoint.y - offsetValue);
                    }
                    ItemMapSearchActivity.setLoadingItems(activity, false);
                    ItemMapSearchActivity.setDataLoading(activity, true);
                    LatLng moved = projection.fromScreenLocation(markerPoint);
                    ItemMapSearchActivity.MapController.accessGoogleMap(ItemMapSearchActivity.MapController.this).moveCamera(CameraUpdateFactory.newLatLng(moved));
                    // The tracker keeps the shifted target at the zoom from the start, so a later
                    // restore returns to this view.
                    cameraTracker.setCameraPosition(new CameraPosition.Builder().target(moved).zoom(originalZoom).build());
                }
            };
            Handler expandHandler = new Handler();
            expandHandler.postDelayed(() -> {
                // After 600 ms an expanded sheet moves the camera at once; otherwise it waits 600
                // ms more and moves anyway.
                if (getDetailViewHolder(activity).isExpanded()) {
                    doAnimateMove.run();
                } else {
                    Handler expandHandler2 = new Handler();
                    expandHandler2.postDelayed(() -> doAnimateMove.run(), 600L);
                }
            }, 600L);
        }

        public void resetSearchState() {
            animating = false;
            clusterPending = false;
            // When the filter is ready, the auto-refresh path of moveToLocation runs.
            if (getFilterView(ItemMapSearchActivity.this).isFilterReady()) {
                moveToLocation(null);
            }
        }

        public void onSearchStart() {
            // Starts the countdown and marks the map as animating.
            scheduleCountdown();
            animating = true;
        }

        // Marks the given marker as selected and remembers its items; returns false when nothing changed
        public final synchronized boolean requestItems(Marker marker, boolean select) {
            // A null marker changes nothing and returns false.
            if (marker == null) {
                return false;
            }
            MapIconType type = MapIconType.item;
            Marker markerKey = cameraTracker.marker;
            List<String> lastIds = cameraTracker.hids;
            // restore the icons of the previously selected marker
            if (markerKey != null) {
                // Selecting the same marker, or one with the same ids, returns false and keeps the
                // selection.
                if (select && (markerKey.toString().equals(marker.toString()) || lastIds != null && !lastIds.isEmpty() && hasSameIds(lastIds, getItemIdsOfMarker(marker)))) {
                    return false;
                }
                // The markers of the previous selection get their normal count icon back.
                List<Marker> previousMarkers = findMarkersByIds(lastIds);
                for (Marker itr : previousMarkers) {
                    itr.setIcon(getCountIcon(lastIds.size(), type));
                }
            }
            synchronized (getLock(ItemMapSearchActivity.this)) {
                // The tracker is cleared under the activity lock before the new selection is
                // written.
                cameraTracker.clearHids().marker = null;
                // new selected marker
                if (select) {
                    List<String> ids = getItemIdsOfMarker(marker);
                    if (!ids.isEmpty()) {
                        try {
                            // The condition is cloned so later filter edits do not change the
                            // stored one; if any step fails the rest is skipped but the pin is
                            // still highlighted.
                            cameraTracker.setMarker(marker).addHids(ids).setCameraPosition(cameraPosition).setItemSearchCondition((ItemSearchCondition) MapSearchController.getCondition(getFilterView(ItemMapSearchActivity.this)).clone());
                            if (lastQuery != null) {
                                cameraTracker.setLastQueryResult(lastQuery);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        marker.setIcon(createIcon(String.valueOf(ids.size()), type, true));
                        return true;
                    } else {
                        // A marker with no known items is not selected and returns false.
                        return false;
                    }
                }
            }
            // Deselection returns true, leaving the tracker empty.
            return true;
        }

        public final void onCameraIdle(LatLng latLng, float zoom) {
            // Shows progress, moves the camera and, when not clustering, starts the countdown and
            // shows the filter before clearing progress.
            callSuperShowProgress(ItemMapSearchActivity.this);
            moveCameraTo(latLng, zoom);
            if (!clusterEnabled) {
                scheduleCountdown();
                getFilterView(ItemMapSearchActivity.this).showFilterAndRefresh();
            }
            ItemMapSearchActivity.this.dismissProgress();
        }

        public final synchronized void runClustering() {
            clusterManager2.cluster();
        }

        public final LatLng averageLocation(List<MapItem> list) {
            // An empty list gives the current location; otherwise the plain mean, so (25, 121) and
            // (25.2, 121.4) give (25.1, 121.2).
            if (list.isEmpty()) {
                return callCurrentLatLng(ItemMapSearchActivity.this);
            }
            double lat = 0, lng = 0;
            for (MapItem pos : list) {
                lat = lat + pos.getLat();
                lng = lng + pos.getLng();
            }
            return new LatLng(lat / list.size(), lng / list.size());
        }

        // Replaces the clustered items with the given list
        public final synchronized void updateClusters(final List<MapItem> list) {
            boolean cancelled = false;
            // The new list replaces the markers when it is empty, when the camera is unknown or at
            // 14 or more, or when it starts with a city; below 14 a list starting with an item is
            // dropped, and one starting with an area replaces the markers.
            checkFirstItem:
            {
                boolean isAreaItem;
                try {
                    // Any in-flight search is cancelled first, so its response cannot overwrite
                    // this list.
                    cancelled = getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
                    if (list == null || list.isEmpty()) {
                        break checkFirstItem;
                    }
                    CameraPosition position = getMapController(ItemMapSearchActivity.this).cameraPosition;
                    Object firstItem = list.get(0);
                    if (position == null || getMapController(ItemMapSearchActivity.this).isZoomAboveThreshold(position.zoom)
                            || firstItem instanceof MapCityItem) {
                        break checkFirstItem;
                    }
                    isAreaItem = firstItem instanceof MapAreaItem;
                } catch (Throwable t) {
                    // Progress is cleared before an error is rethrown, when a search had been
                    // cancelled.
                    if (cancelled) {
                        ItemMapSearchActivity.this.dismissProgress();
                    }
                    throw t;
                }
                // below the zoom threshold only city and area items are shown
                if (!isAreaItem) {
                    ItemMapSearchActivity.this.dismissProgress();
                    return;
                }
            }

            if (cancelled) {
                ItemMapSearchActivity.this.dismissProgress();
            }

            // Clears both marker maps and re-clusters at once to remove the old markers; 100 ms
            // later the list is added under the lock and clustered, and the renderer callbacks
            // refill the maps.
            clusterItemsByMarker.clear();
            itemMarkers.clear();
            clusterManager2.clearItems();
            runClustering();

            Handler setClusterHandler = new Handler();
            setClusterHandler.postDelayed(() -> {
                synchronized (lock) {
                    clusterManager2.clearItems();
                    runClustering();
                    clusterManager2.addItems(list);
                    runClustering();
                }
            }, 100L);
        }

        // Great-circle distance in kilometres
        public final double distanceKm(LatLng latLng, LatLng latLng2) {
            // The haversine formula with an earth radius of 6371 km; two points 0.01 degree of
            // latitude apart are about 1.11 km apart.
            double rad = 6371.0;
            double latOrigin = latLng.latitude;
            double lngOrigin = latLng.longitude;
            double latDest = latLng2.latitude;
            double lngDest = latLng2.longitude;
            double latOriginRad = Math.toRadians(latOrigin);
            double lngOriginRad = Math.toRadians(lngOrigin);
            double latDestRad = Math.toRadians(latDest);
            double lngDestRad = Math.toRadians(lngDest);
            double a = Math.sin((latDestRad - latOriginRad) / 2.0) * Math.sin((latDestRad - latOriginRad) / 2.0) +
                    Math.cos(latOriginRad) * Math.cos(latDestRad) *
                    Math.sin((lngDestRad - lngOriginRad) / 2.0) *
                    Math.sin((lngDestRad - lngOriginRad) / 2.0);
            double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
            return rad * c;
        }

        public final void checkMarkersVisible() {
            // Only runs when there are markers; the close-button banner shows when none of them is
            // in the visible region and is removed otherwise.
            if (!clusterItemsByMarker.isEmpty() || !itemMarkers.isEmpty()) {
                LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                boolean visibleFound = false;
                for (Marker markerKey : clusterItemsByMarker.keySet()) {
                    if (latLngBounds.contains(markerKey.getPosition())) {
                        visibleFound = true;
                        break;
                    }
                }
                if (!visibleFound) {
                    for (Marker markerKey : itemMarkers.keySet()) {
                        if (latLngBounds.contains(markerKey.getPosition())) {
                            visibleFound = true;
                            break;
                        }
                    }
                }
                MapSearchController.BannerOverlay.accessUpdateBanner(MapSearchController.getBannerOverlay(getFilterView(ItemMapSearchActivity.this)), !visibleFound);
            }
        }

        public final int roundZoom(float zoom) {
            // Rounds half up, so 13.5 becomes 14 and counts as pin level.
            return Math.round(zoom);
        }

        /**
         * Does nothing; callers pass only a marker and a debug label.
         */
        public final void onMarkerInfo(Marker marker, String info) {
        }

        public final void animateToPendingCondition() {
            // Nothing is restored before a marker has been tracked.
            if (cameraTracker == null) {
                return;
            }
            getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
            SelectedMarkerData tracker = cameraTracker;
            ItemSearchCondition currentCondition = tracker.itemSearchCondition;
            LastQueryResult currentQuery = tracker.lastQueryResult;
            if (currentCondition != null || currentQuery != null) {
                CameraPosition trackedPosition = tracker.cameraPosition;
                setLoadingItems(ItemMapSearchActivity.this, false);
                // With no stored result the camera is cleared and the stored condition is searched
                // again.
                if (currentQuery == null) {
                    getMapController(ItemMapSearchActivity.this).cameraPosition = null;
                    getFilterView(ItemMapSearchActivity.this).setConditionAndSearch(currentCondition);
                    return;
                }
                // Stored results are shown first without moving the camera, then the camera moves
                // to the tracked position, which is also written into the stored center.
                getFilterView(ItemMapSearchActivity.this).showResult(true, currentQuery.center, currentQuery.items);
                MapSearchResult.Center center = currentQuery.center;
                center.setLat(trackedPosition.target.latitude);
                center.setLng(trackedPosition.target.longitude);
                getMapController(ItemMapSearchActivity.this).showSearchResult(currentQuery.items, center, trackedPosition.zoom, true);
            }
        }

        // Writes the visible map area and zoom into the search condition
        public void applyMapBounds(ItemSearchCondition condition) {
            if (condition != null) {
                int defaultZoom = 12;
                // Zoom 12 is kept when the camera target is invalid.
                condition.setZoom(12);
                CameraPosition position = googleMap.getCameraPosition();
                LatLng target = position.target;
                // A valid target adds the center, the visible bounds and the zoom, rounded only
                // when clustering and 12 otherwise.
                if (isValidLatLng(target)) {
                    condition.setLatLngCenter(target);
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    condition.setLatLngNe(bounds.northeast);
                    condition.setLatLngSw(bounds.southwest);
                    condition.setZoom(clusterEnabled ? Math.round(position.zoom) : defaultZoom);
                }
            }
        }

        public final List<Marker> findMarkersByIds(List<String> ids) {
            List<Marker> markers = new ArrayList<>();
            // Null or empty ids give no markers.
            if (ids == null || ids.isEmpty()) {
                return markers;
            }
            // One id is looked up among single markers; several ids are matched against cluster
            // markers with the same id set.
            if (ids.size() == 1) {
                String hid = ids.get(0);
                for (Marker key : itemMarkers.keySet()) {
                    MapItem item = itemMarkers.get(key);
                    if (String.valueOf(item.getHid()).equals(hid)) {
                        markers.add(key);
                    }
                }
                return markers;
            } else {
                for (Marker markerKey : clusterItemsByMarker.keySet()) {
                    Cluster<MapItem> cluster = clusterItemsByMarker.get(markerKey);
                    List<MapItem> items = new ArrayList<>();
                    items.addAll(cluster.getItems());
                    if (hasSameItems(ids, items)) {
                        markers.add(markerKey);
                    }
                }
                return markers;
            }
        }

        // Polls for up to five seconds and shows the result controls once the search is done
        public void scheduleCountdown() {
            // Clustering skips the countdown.
            if (clusterEnabled) {
                return;
            }
            final Runnable showResultControls = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shows one fixed view of the layout, 0 being View.VISIBLE; failures are
                        // ignored.
                        ItemMapSearchActivity.this.findViewById(2131362676).setVisibility(0);
                    } catch (Exception e) {
                        // ignore
                    }
                    // Item mode starts here, after which progress shows in the filter bar and
                    // searches wait 300 ms.
                    MapController.setItemMode(MapController.this, true);
                    getListHolder(ItemMapSearchActivity.this).showSearchButton();
                    ItemMapSearchActivity.this.dismissProgress();
                }
            };
            // A new five-second timer on each call; CountDownTimer ticks once when started and
            // then each second, and the first tick that finds the filter shown runs the controls
            // and cancels.
            new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (MapSearchController.isFilterShown(getFilterView(ItemMapSearchActivity.this))) {
                        showResultControls.run();
                        cancel();
                    }
                }
            }.start();
        }

        public final Bitmap drawableToBitmap(Drawable drawable, int scale) {
            Bitmap bitmap;
            // Only vector drawables are drawn; null and other drawables give null.
            if (drawable == null) {
                bitmap = null;
            } else if (drawable instanceof VectorDrawableCompat) {
                // The bitmap is the intrinsic size times scale, and the drawable is drawn to fill
                // it.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * scale, drawable.getIntrinsicHeight() * scale, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } else if (drawable instanceof VectorDrawable) {
                Bitmap vectorBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() * scale, drawable.getIntrinsicHeight() * scale, Bitmap.Config.ARGB_8888);
                Canvas vectorCanvas = new Canvas(vectorBitmap);
                drawable.setBounds(0, 0, vectorCanvas.getWidth(), vectorCanvas.getHeight());
                drawable.draw(vectorCanvas);
                bitmap = vectorBitmap;
            } else {
                bitmap = null;
            }
            return bitmap;
        }

        public final BitmapDescriptor getCountIcon(int total, MapIconType type) {
            return getIcon(String.valueOf(total), type);
        }

        public final BitmapDescriptor getIcon(String text, MapIconType type) {
            return createIcon(text, type, false);
        }

        // Builds the pin icon with the given text drawn on it, caching bitmaps and descriptors
        public final BitmapDescriptor createIcon(String text, MapIconType type, boolean currentSelection) {
            Bitmap origBitmap = null;
            String iconName = text;
            // The descriptor cache is checked first, then the bitmap map; item keys get a " 筆"
            // suffix, and selected items use their own caches.
            switch (type) {
                case city:
                    if (cityIconCache.get(iconName) != null) {
                        return cityIconCache.get(iconName);
                    }
                    if (cityBitmaps.get(iconName) != null) {
                        origBitmap = cityBitmaps.get(iconName);
                    }
                    break;
                case area:
                    if (areaIconCache.get(iconName) != null) {
                        return areaIconCache.get(iconName);
                    }
                    if (areaBitmaps.get(iconName) != null) {
                        origBitmap = areaBitmaps.get(iconName);
                    }
                    break;
                case item:
                    iconName = String.format("%s 筆", text);
                    if (currentSelection) {
                        if (selectedItemIconCache.get(iconName) != null) {
                            return selectedItemIconCache.get(iconName);
                        }
                        if (selectedItemBitmaps.get(iconName) != null) {
                            origBitmap = selectedItemBitmaps.get(iconName);
                        }
                    } else {
                        if (itemIconCache.get(iconName) != null) {
                            return itemIconCache.get(iconName);
                        }
                        if (itemBitmaps.get(iconName) != null) {
                            origBitmap = itemBitmaps.get(iconName);
                        }
                    }
                    break;
            }
            // On a miss the pin image is drawn anew with its text.
            if (origBitmap == null) {
                float density = getResources().getDisplayMetrics().density;
                boolean isCity = type == MapIconType.city;
                boolean isArea = type == MapIconType.area;
                Bitmap source = null;
                // City and area pins come from their drawable, a vector drawn at scale 1 or a
                // bitmap copied; item pins are decoded from a resource that differs when selected.
                if (isCity || isArea) {
                    Drawable drawable = ContextCompat.getDrawable(getAppContext(ItemMapSearchActivity.this), type.pinImageId);
                    if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
                        source = drawableToBitmap(drawable, 1);
                    } else if (drawable instanceof BitmapDrawable) {
                        source = ((BitmapDrawable) drawable).getBitmap();
                        source = source.copy(source.getConfig(), true);
                    }

                } else source = BitmapFactory.decodeResource(ItemMapSearchActivity.this.getResources(), currentSelection ? 2131230909 : type.pinImageId);
                // The source is copied into the pin config and drawn onto a new ARGB_8888 bitmap
                // of the same size, which holds the text.
                Bitmap bitmap = source.copy(getPinBitmapConfig(), true);
                Canvas canvas = new Canvas(bitmap);
                origBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(origBitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                String labelText = iconName;
                String twoLinesData[] = null;
                int textLength = labelText.length();
                // Area labels are "city,area" and drawn as two lines; the longer line sets the
                // text size.
                if (isArea) {
                    twoLinesData = labelText.split(",");
                    int firstLineLength = twoLinesData[0].length();
                    int secondLineLength = twoLinesData[1].length();
                    textLength = secondLineLength > firstLineLength ? secondLineLength : firstLineLength;
                }
                // Text size by length, times density: 1 gives 18, 2 gives 16, 3 gives 14, longer
                // gives 12. "5 筆" has 3 characters and gets 14.
                if (textLength <= 1) {
                    paint.setTextSize((int) (18 * density));
                } else if (textLength <= 2) {
                    paint.setTextSize((int) (16 * density));
                } else if (textLength <= 3) {
                    paint.setTextSize((int) (14 * density));
                } else {
                    paint.setTextSize((int) (12 * density));
                }
                paint.setTextAlign(Paint.Align.CENTER);
                int xPos = (canvas.getWidth() / 2);
                // ascent is negative, so (descent + ascent) / 6 is negative and the text moves
                // slightly below the center.
                int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 6));
                tempCanvas.drawBitmap(bitmap, 0, 0, paint);
                if (isArea) {
                    float offsetXY = (density * 8);
                    // The two area lines are drawn 8 dp above and below the center.
                    tempCanvas.drawText(twoLinesData[0], xPos, yPos - offsetXY, paint);
                    tempCanvas.drawText(twoLinesData[1], xPos, yPos - (0 - offsetXY), paint);
                } else {

                    // The offset is zero for both cases.
                    float textYOffset = (isCity ? 0 - (density * 0) : (density * 0));
                    tempCanvas.drawText(labelText, xPos, yPos - textYOffset, paint);
                }
                // The drawn bitmap is kept for the next call with the same key.
                switch (type) {
                    case city:
                        cityBitmaps.put(iconName, origBitmap);
                        break;
                    case area:
                        areaBitmaps.put(iconName, origBitmap);
                        break;
                    case item:
                        if (currentSelection) {
                            selectedItemBitmaps.put(iconName, origBitmap);
                        } else {
                            itemBitmaps.put(iconName, origBitmap);
                        }
                        break;
                }
                // Only the source and the intermediate copy are recycled; the stored bitmap stays
                // in use.
                source.recycle();
                bitmap.recycle();
            }
            BitmapDescriptor result = null;
            try {
                // Descriptors are cached per type; a failure to build one returns null, and
                // callers then set no icon.
                result = BitmapDescriptorFactory.fromBitmap(origBitmap);
                switch (type) {
                    case city:
                        cityIconCache.put(iconName, result);
                        break;
                    case area:
                        areaIconCache.put(iconName, result);
                        break;
                    case item:
                        if (currentSelection) {
                            selectedItemIconCache.put(iconName, result);
                        } else {
                            itemIconCache.put(iconName, result);
                        }
                        break;
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        public final int getRoundedZoom() {
            // -1 when no camera position was accepted yet.
            return cameraPosition == null ? -1 : roundZoom(cameraPosition.zoom);
        }

        public final void initClusterManager() {

            // Type 1 is the normal road map.
            googleMap.setMapType(1);

            googleMap.setOnMarkerClickListener(new MarkerClickListener());

            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    // Moving the camera collapses the sheet unless a marker's listings are loaded.
                    if (!getDetailViewHolder(ItemMapSearchActivity.this).dataLoaded) {
                        getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                    }
                }
            });

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A map tap collapses an expanded sheet.
                    if (getDetailViewHolder(ItemMapSearchActivity.this).isExpanded()) {
                        getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                    }
                }
            });

            if (hasGpsPermission()) {
                googleMap.setMyLocationEnabled(true);
            }

            UiSettings uiSettings = googleMap.getUiSettings();
            // No tilt, rotation or map toolbar, and no zoom below 11.
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setMapToolbarEnabled(false);
            googleMap.setMinZoomPreference(11.0F);
        }

        public final void initClusterRenderer() {
            // Must run after the map is ready; the subclass is the camera idle listener, so each
            // idle re-renders markers and then runs onCameraIdle.
            clusterManager2 = new ClusterRenderer(getContext(), googleMap);
            ItemClusterRenderer renderer = new ItemClusterRenderer(getContext(), googleMap, clusterManager2);
            clusterManager2.setRenderer(renderer);
            googleMap.setOnCameraIdleListener(clusterManager2);
        }

        public final float getCameraZoom() {
            // -1 when no camera position was accepted yet.
            return (cameraPosition != null) ? cameraPosition.zoom : -1f;
        }

        public final List<String> getItemIdsOfMarker(Marker marker) {
            List<String> ids = new ArrayList<>();
            // Cluster markers are checked first, then single markers; an unknown marker gives an
            // empty list.
            if (clusterItemsByMarker.containsKey(marker)) {
                List<String> clusterIds = new ArrayList<>();
                for (MapItem item : clusterItemsByMarker.get(marker).getItems()) {
                    clusterIds.add(String.valueOf(item.getHid()));
                }
                ids.addAll(clusterIds);
                getLogger(ItemMapSearchActivity.this)
                        .debug(String.format("\t\tdpm==>hashMapOfCluster.get(marker).getItems(): >>>%s<<<", clusterIds));
                return ids;
            }
            if (itemMarkers.containsKey(marker)) {
                String id = String.valueOf(itemMarkers.get(marker).getHid());
                getLogger(ItemMapSearchActivity.this)
                        .debug(String.format("\t\tdpm==>hashMapOfSimpleItem.get(marker): >>>%s<<<", id));
                ids.add(id);
                return ids;
            }
            getLogger(ItemMapSearchActivity.this)
                    .debug(String.format("\t\tdpm==>not exixsts, marker: >>>%s<<<", marker));
            return ids;
        }

        // 只檢查第一個物件
        public final boolean hasOnlyAreaOrCityItems() {
            // itemMarkers is a hash map, so the item checked is any one of them; an empty map
            // returns true.
            Iterator<MapItem> iterator = itemMarkers.values().iterator();
            if (iterator.hasNext()) {
                MapItem item = iterator.next();
                if (!(item instanceof MapAreaItem) && !(item instanceof MapCityItem)) {
                    return false;
                }
            }
            return true;
        }

        public final boolean isCameraMovedSignificantly(LatLng latLng, LatLng nlatlng, float zoom, float nzoom) {
            // Null positions count as no move.
            if (latLng == null || nlatlng == null) return false;

            int oz = roundZoom(nzoom);
            int z = roundZoom(zoom);
            // Entering pin level counts as a move, and so does a new zoom below the effective zoom
            // or with no effective zoom.
            if (z < 14 && oz >= 14) return true;

            int efz = roundZoom(getEffectiveZoom());
            if (efz == -1 || oz < efz) return true;

            boolean continuous = (z == oz);
            double epsilon;
            // The allowed shift shrinks as zoom grows: 0.005 degree at 11 to 13 down to 0.0001 at
            // 21, and 0.007 for other values.
            switch (oz) {
                case 11:
                case 12:
                case 13:
                    epsilon = 0.005;
                    break;
                case 14:
                case 15:
                    epsilon = 0.003;
                    break;
                case 16:
                case 17:
                    epsilon = 0.001;
                    break;
                case 18:
                    epsilon = 0.0009;
                    break;
                case 19:
                    epsilon = 0.0004;
                    break;
                case 20:
                    epsilon = 0.00025;
                    break;
                case 21:
                    epsilon = 0.0001;
                    break;
                default:
                    epsilon = 0.007;
                    break;
            }

            // A zoom change widens the threshold by half; at zoom 15 a 0.002 degree shift is no
            // move with or without a zoom change, since the threshold is 0.003 or 0.0045.
            if (!continuous) epsilon *= 1.5;

            boolean result = Math.abs(latLng.latitude - nlatlng.latitude) >= epsilon
                    || Math.abs(latLng.longitude - nlatlng.longitude) >= epsilon;

            // debug log
            if (isDebugBuild()) {
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>result: %s, epsilon * 1000: >>>%s<<<", result, epsilon * 1000));
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>相差, lat: >>>%s<<<, lng: %s, epsilon: %s"
                        , Math.abs(latLng.latitude - nlatlng.latitude)
                        , Math.abs(latLng.longitude - nlatlng.longitude)
                        , epsilon
                ));
            }

            return result;
        }

        public final boolean isValidCameraPosition(CameraPosition pos) {
            // Valid means a position with a target that isValidLatLng accepts.
            return pos != null && pos.target != null && isValidLatLng(pos.target);
        }

        public final boolean isValidLatLng(LatLng latLng) {
            if (latLng == null) {
                return false;
            }
            // Both floors must be non-zero, so a latitude of 0.5 is rejected while -0.5, whose
            // floor is -1, is accepted.
            return Math.floor(latLng.latitude) != 0.0 && Math.floor(latLng.longitude) != 0.0;
        }

        public final float getEffectiveZoom() {
            // The last query's zoom when it is set and non-zero, otherwise the last zoom given to
            // moveCameraTo.
            float z = selectedIndex;
            if (lastQuery != null && lastQuery.zoom != null && lastQuery.zoom != 0.0F) {
                z = lastQuery.zoom;
            }
            return z;
        }

        public final boolean hasSameItems(List<String> ids, List<MapItem> items) {
            // Null or empty inputs, or different sizes, give false.
            if (ids == null || ids.isEmpty() || items == null || items.isEmpty()) {
                return false;
            }

            if (ids.size() != items.size()) {
                return false;
            }

            List<String> itemIds = new ArrayList<>();
            for (MapItem item : items) {
                itemIds.add(String.valueOf(item.getHid()));
            }

            return hasSameIds(ids, itemIds);
        }

        public final boolean hasSameIds(List<String> ids, List<String> currentItemIds) {
            if (ids == null || ids.isEmpty() || currentItemIds == null || currentItemIds.isEmpty()) {
                return false;
            }
            if (ids.size() != currentItemIds.size()) {
                return false;
            }

            // Both lists are sorted in place, so callers' lists are reordered; ["3", "1"] and
            // ["1", "3"] match.
            Collections.sort(ids);
            Collections.sort(currentItemIds);

            for (int i = 0; i < ids.size(); i++) {
                if (!ids.get(i).equals(currentItemIds.get(i))) {
                    return false;
                }
            }

            return true;
        }

        public final boolean isDiffCameraPosition(CameraPosition pos) {
            boolean diff = false;
            LatLng latLng = null;
            LatLng nlatlng = null;
            // Both positions must be valid; otherwise the result is false.
            if (isValidCameraPosition(cameraPosition) && isValidCameraPosition(pos)) {
                latLng = cameraPosition.target;
                nlatlng = pos.target;

                diff = latLng != null
                        && nlatlng != null
                        && isCameraMovedSignificantly(latLng, nlatlng, cameraPosition.zoom, pos.zoom);
            }

            // Distance and delta logging only happens in a debug build and has no effect on the
            // result.
            if (isDebugBuild() && latLng != null && nlatlng != null) {
                // Debug builds log the distance between the two targets.
                getLogger(ItemMapSearchActivity.this).debug(String.format("calculateDistance(latLng, nlatlng): >>>%s<<<", distanceKm(latLng, nlatlng)));
            }

            if (isDebugBuild()) {
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>isDiffCameraPosition: >>>%s<<<\n%s\n%s", diff, cameraPosition, pos));
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>isDiffCameraPosition: >>>%s<<<\n%s\n%s\n%s"
                        , diff
                        , Math.abs((latLng == null ? 0 : latLng.latitude) - (nlatlng == null ? 0 : nlatlng.latitude))
                        , Math.abs((latLng == null ? 0 : latLng.longitude) - (nlatlng == null ? 0 : nlatlng.longitude))
                        , 1E-10
                ));
            }

            return diff;
        }

        public final boolean isZoomAboveThreshold(float zoom) {
            // Rounds first, so 13.5 counts as pin level.
            return isDetailZoom(roundZoom(zoom));
        }

        public final boolean isClusterZoom(int zoom) {
            // Zoom 12 and 13 are the area levels.
            return zoom >= 12 && zoom < 14;
        }

        public final boolean isZoomSufficient() {
            return isDetailZoom(getRoundedZoom());
        }

        public final boolean isDetailZoom(int zoom) {
            return zoom >= 14;
        }

        public void onMarkerSelected(Marker marker) {
            final List<String> ids = new ArrayList<>();
            // A cluster marker sends all its ids, and a single marker sends its one id.
            if (clusterItemsByMarker.containsKey(marker)) {
                final Cluster<MapItem> cluster = clusterItemsByMarker.get(marker);
                for (MapItem item : cluster.getItems()) {
                    ids.add(item.getHid().toString());
                }
            } else {
                ids.add(itemMarkers.get(marker).getHid().toString());
            }
            getDetailViewHolder(ItemMapSearchActivity.this).fetchItemsByIds(ids, marker);
        }

        public final void moveCameraTo(LatLng target, float zoom) {
            // A null target is ignored.
            if (target == null) return;
            // Stored before the move, for getEffectiveZoom.
            selectedIndex = roundZoom(zoom);
            CameraPosition targetCameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(zoom)
                    .build();
            // Moves at once, without animation.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(targetCameraPosition));

            // Commits the condition, so the next step is computed against this one.
            getFilterView(ItemMapSearchActivity.this).commitCondition();
        }

        public void moveToLocation(LatLng latLng) {
            // A null target means an automatic refresh.
            boolean isAutoRefresh = (latLng == null);

            if (hasGpsPermission()) {
                googleMap.setMyLocationEnabled(true);
            }

            float zoom = getCameraZoom();

            // Locked: automatic refresh uses 12, otherwise pin level is kept or 14 is used.
            // Unlocked below pin level: locked and set to 14; with no camera, zoom -1 becomes 14.
            if (isLocked) {
                zoom = isAutoRefresh
                        ? 12
                        : (isZoomAboveThreshold(zoom)
                        ? zoom
                        : 14
                );
            } else {
                if (!isZoomAboveThreshold(zoom)) {
                    isLocked = true;
                    zoom = 14;
                }
            }

            scheduleCountdown();

            // Locked refreshes go to the default point; a given target is moved to; unlocked
            // automatic refreshes do not move.
            if (isLocked && isAutoRefresh) {
                setLoadingItems(ItemMapSearchActivity.this, true);
                moveCameraTo(callDefaultLatLng(ItemMapSearchActivity.this), zoom);

            } else if (!isAutoRefresh) {
                setLoadingItems(ItemMapSearchActivity.this, true);
                moveCameraTo(latLng, zoom);
            }

            // Both flags end cleared.
            clusterPending = false;
            animating = false;
        }

        public void clearCaches() {

            // === 清地圖資料結構 ===
            try {
                googleMap.clear();
            } catch (Exception e) {
                getLogger(ItemMapSearchActivity.this).error(e.getMessage());
            }

            List<Map<?, ?>> mapList = Arrays.asList(
                    clusterItemsByMarker,
                    itemMarkers);
            for (Map<?, ?> map : mapList) {
                try {
                    map.clear();
                } catch (Exception e) {
                    getLogger(ItemMapSearchActivity.this).error(e.getMessage());
                }
            }

            // === 清圖示快取 ===
            List<LruCache<String, BitmapDescriptor>> cacheList = Arrays.asList(
                    cityIconCache,
                    itemIconCache,
                    selectedItemIconCache,
                    areaIconCache);
            for (LruCache<?, ?> cache : cacheList) {
                try {
                    cache.evictAll();
                } catch (Exception e) {
                    getLogger(ItemMapSearchActivity.this).error(e.getMessage());
                }
            }

            // === Cluster 管理器 ===
            try {
                clusterManager2.clearItems();
            } catch (Exception e) {
                getLogger(ItemMapSearchActivity.this).error(e.getMessage());
            }

            List<Map<String, Bitmap>> bitmapList = Arrays.asList(
                    itemBitmaps,
                    areaBitmaps,
                    cityBitmaps,
                    selectedItemBitmaps);
            for (Map<String, Bitmap> bitmapMap : bitmapList) {
                try {
                    // Bitmaps are recycled before the maps are cleared.
                    for (String key : bitmapMap.keySet()) {
                        bitmapMap.get(key).recycle();
                    }
                    bitmapMap.clear();
                } catch (Exception e) {
                    getLogger(ItemMapSearchActivity.this).error(e.getMessage());
                }
            }
        }

        public final void moveToCurrentLocation() {
            // Moves to the device or default location at pin level.
            moveCameraTo(callCurrentLatLng(ItemMapSearchActivity.this), 14.0F);
        }

        public final void switchToListView() {
            // Locks the camera, clears progress and starts the location flow through the location
            // button.
            getMapController(ItemMapSearchActivity.this).isLocked = true;
            ItemMapSearchActivity.this.dismissProgress();
            getListHolder(ItemMapSearchActivity.this).mapContainer.performClick();
        }

        public void refreshSelectedMarker() {
            if (cameraTracker.marker != null) {
                // Deselects the tracked marker, restoring its icon and clearing the tracker.
                requestItems(cameraTracker.marker, false);
            }
        }

        public void clearLocation() {
            location = null;
        }

        public void onCameraIdle() {
            // The first idle only turns the flag off; with no condition and no clustering the
            // location flow starts.
            if (cameraIdleEnabled) {
                cameraIdleEnabled = false;

                if (getFilterView(ItemMapSearchActivity.this).noCurrentCondition()
                        && !getMapController(ItemMapSearchActivity.this).clusterEnabled
                        && getFilterView(ItemMapSearchActivity.this).noCurrentCondition()) {
                    switchToListView();
                }

                return;
            }
            CameraPosition pos = googleMap.getCameraPosition();

            // The flag from animateToMarker is cleared at the next processed idle.
            if (isDataLoading(ItemMapSearchActivity.this)) {
                setDataLoading(ItemMapSearchActivity.this, false);
            }

            // 地圖尚未 ready
            if (!isLoadingItems(ItemMapSearchActivity.this)) {
                getDetailViewHolder(ItemMapSearchActivity.this).resetDataLoaded();
                setLoadingItems(ItemMapSearchActivity.this, true);
                return;
            }

            // The zoom before this idle, or -1 with no earlier position.
            int bz = (cameraPosition == null) ? -1 : getMapController(ItemMapSearchActivity.this).roundZoom(cameraPosition.zoom);
            // Below pin level the close-button banner is removed.
            if (!getMapController(ItemMapSearchActivity.this).isZoomAboveThreshold(pos.zoom)) {
                ItemMapSearchActivity.MapSearchController.BannerOverlay.accessUpdateBanner(
                        ItemMapSearchActivity.MapSearchController.getBannerOverlay(getFilterView(ItemMapSearchActivity.this)), false);
            }

            onMarkerInfo(cameraTracker.marker, "mSelectedMarker(onCameraIdle)");

            // A search is needed after an area tap, after a locked move that went far or while
            // area or city markers show, or after a far move while clustering.
            boolean needZipcodeReload = isCentering
                    || (isLocked && (isDiffCameraPosition(pos) || hasOnlyAreaOrCityItems()))
                    || (clusterEnabled && isDiffCameraPosition(pos));

            // Locked and centering apply to one idle only.
            if (isLocked) {
                isLocked = false;
            }
            if (isCentering) {
                isCentering = false;
            }

            // Updated only after isDiffCameraPosition compared against the previous position.
            cameraPosition = pos;

            int cz = getMapController(ItemMapSearchActivity.this).roundZoom(pos.zoom);

            // 進入 zoom 11～13 時，離開前顯示目前的 zoom 級
            boolean isLowZoom = false;
            try {
                // With one zipcode or none, zoom 11 shows cities when entering it, and zoom 12 or
                // 13 shows areas when entering that range; both return early.
                if (!getFilterView(ItemMapSearchActivity.this).hasMultipleZipcodes()) {
                    if (cz == 11) {
                        isLowZoom = true;
                        if (bz != 11) {
                            getFilterView(ItemMapSearchActivity.this).refreshLoadedItems();
                        }
                        return;
                    }

                    if (isClusterZoom(cz)) {
                        isLowZoom = true;
                        if (isClusterZoom(bz)) {
                            return;
                        }
                        if (getMapController(ItemMapSearchActivity.this).clusterEnabled) {
                            getFilterView(ItemMapSearchActivity.this).reloadMapItemsWithoutCenter();
                        } else {
                            getFilterView(ItemMapSearchActivity.this).applyPendingCondition();
                        }
                        return;
                    }
                }
            } finally {
                // Debug builds show the zoom level when an area or city view was handled.
                if (isLowZoom && callHasSession(ItemMapSearchActivity.this)) {
                    showToast("目前的zoom級 : " + getMapController(ItemMapSearchActivity.this).roundZoom(cz));
                }
            }

            // A search with bounds runs only at pin level.
            if (needZipcodeReload && cz >= 14) {
                getFilterView(ItemMapSearchActivity.this).searchNow();
                return;
            }

            // Otherwise the banner follows whether any marker is in view.
            getMapController(ItemMapSearchActivity.this).checkMarkersVisible();

            if (callHasSession(ItemMapSearchActivity.this)) {
                showToast("目前的zoom級 : " + getMapController(ItemMapSearchActivity.this).roundZoom(pos.zoom));
            }

            // The next idle is handled as a user move.
            setLoadingItems(ItemMapSearchActivity.this, true);
        }

        public void showQueryResult(List<MapItem> listOfSimpleItem, String areaCode) {
            // Hides the sheet, then replaces the markers.
            ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).hideDetail();

            MapController.this.updateClusters(listOfSimpleItem);

            // 更新縣市名稱
            if (areaCode != null) {
                if (ItemMapSearchActivity.callHasSession(ItemMapSearchActivity.this)) {
                    ItemMapSearchActivity.this.showToast("目前的zoom級 : 12");
                }
                MapRegionCache mapRegionCache = new MapRegionCache(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
                Item area = mapRegionCache.findCityByName(areaCode);
                if (area == null) {
                    area = mapRegionCache.findRootCity();
                }
                moveCameraTo(area.getPosition(), 12.0F);
                scheduleCountdown();
            }

            ItemMapSearchActivity.setLoadingItems(ItemMapSearchActivity.this, true);
        }

        public void showItems(List<MapItem> listOfSimpleItem) {
            // Hides the sheet and replaces the markers without moving the camera.
            ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).hideDetail();

            scheduleCountdown();

            MapController.this.updateClusters(listOfSimpleItem);

            ItemMapSearchActivity.setLoadingItems(ItemMapSearchActivity.this, true);
        }

        public void showSearchResult(List<MapItem> listOfSimpleItem, MapSearchResult.Center center, float zoom, boolean isForceMove) {
            try {
                // Kept for getEffectiveZoom and for the tracker.
                lastQuery = new LastQueryResult(listOfSimpleItem, center, zoom, isForceMove);
                MapController.this.updateClusters(listOfSimpleItem);

                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("listOfSimpleItem + %s", listOfSimpleItem.size()));
                // An empty result without clustering starts the location flow when there is no
                // condition, and otherwise moves to the current location at 14.
                if (listOfSimpleItem.size() == 0) {
                    if (!ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).clusterEnabled) {
                        if (ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).noCurrentCondition()) {
                            switchToListView();
                        } else {
                            moveToCurrentLocation();
                        }
                    }
                } else {
                    // The camera is moved only on a forced move, or while it has not been placed yet (none, or still at 0,0)
                    CameraPosition position = cameraPosition;
                    // The camera moves only when forced, when there is no position, or when the
                    // position is still at 0,0.
                    if (isForceMove || position == null || (position.target != null
                            && Math.floor(position.target.latitude) == 0.0
                            && Math.floor(position.target.longitude) == 0.0)) {
                        // A forced move while a loaded sheet shows goes straight to the result
                        // center and returns; the finally block still clears progress.
                        if (isForceMove && ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).isVisibleSheet()) {
                            SelectedMarkerData tracker = MapController.this.cameraTracker;
                            if (tracker != null && tracker.lastQueryResult != null
                                    && ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).dataLoaded) {
                                final LatLng latLng = new LatLng(
                                        center.getLat(),
                                        center.getLng()
                                );
                                moveCameraTo(latLng, zoom);
                                return;
                            }
                        }

                        // zoomLevel is either a map zoom level or a negative search-step code
                        int zoomLevel = ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).computeSearchStep();
                        boolean cameraMoved = false;
                        // At pin level, steps below 14 except -3 and -9 move to the center with
                        // that step as zoom, -4 becoming 14, unless forceZoom is set.
                        if (isZoomSufficient()) {
                            if (!isDetailZoom(zoomLevel) && zoomLevel != -3 && zoomLevel != -9 && !forceZoom) {
                                if (zoomLevel == -4) {
                                    // -4 moves the camera by code, so that idle is skipped.
                                    ItemMapSearchActivity.setLoadingItems(ItemMapSearchActivity.this, false);
                                }
                                moveCameraTo(center == null ? averageLocation(listOfSimpleItem) : center.getLatLng(),
                                        zoomLevel != -4 ? zoomLevel : 14.0F);
                                cameraMoved = true;
                            } else if (zoomLevel == -9 || forceZoom) {
                                forceZoom = false;
                                moveCameraTo(center == null ? averageLocation(listOfSimpleItem) : center.getLatLng(), 14.0F);
                                cameraMoved = true;
                            }
                        } else if (!isClusterZoom(zoomLevel) && zoomLevel != -1) {
                            moveCameraTo(center == null ? averageLocation(listOfSimpleItem) : center.getLatLng(),
                                    zoomLevel == -2 ? 12.0F : zoomLevel);
                            cameraMoved = true;
                        }

                        // Not moved yet: -1 and -3 keep the camera's target and zoom, or use the
                        // center without a camera; other steps use the step as zoom at the center.
                        if (!cameraMoved) {
                            boolean hasCamera = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).cameraPosition != null;
                            if (zoomLevel != -1 && zoomLevel != -3) {
                                zoom = zoomLevel;
                            } else if (hasCamera) {
                                zoom = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).cameraPosition.zoom;
                            }
                            LatLng latLng;
                            if (zoomLevel != -1 && zoomLevel != -3) {
                                if (center == null) {
                                    latLng = averageLocation(listOfSimpleItem);
                                } else {
                                    latLng = center.getLatLng();
                                }
                            } else if (hasCamera) {
                                latLng = ItemMapSearchActivity.getMapController(ItemMapSearchActivity.this).cameraPosition.target;
                            } else {
                                latLng = center.getLatLng();
                            }
                            moveCameraTo(latLng, zoom);
                        }

                        // A multi-zipcode condition is narrowed to the center's zipcode.
                        if (center != null) {
                            ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).applyCenterZipcode(center);
                        }

                        scheduleCountdown();
                    }
                    // Runs for every non-empty result, moved or not.
                    ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).showFilterAndRefresh();
                }
            } catch (Exception e) {
                // Failures are only logged, and the finally block always clears progress.
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("e.getMessage(): >>>%s<<<", e.getMessage()));
            } finally {
                ItemMapSearchActivity.this.dismissProgress();
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).debug(String.format("dismissProg: >>>%s<<<", "下載物件資料中"));
            }
        }

        /**
         * Snapshot of one result: items are copied into a new list, while the center is shared
         * with the caller.
         */
        public class LastQueryResult {

            public List<MapItem> listOfSimpleItem;
            public MapSearchResult.Center center;
            public Float zoom;
            public boolean isForceMove;

            public List<MapItem> items = new ArrayList<>();
            public boolean forceMove;

            public LastQueryResult(List<MapItem> items,
                                   MapSearchResult.Center center,
                                   float zoom,
                                   boolean forceMove) {
                this.items.addAll(items);
                this.center = center;
                this.zoom = zoom;
                this.forceMove = forceMove;
            }

            @Override
            public String toString() {
                // 只印 count，不要整個 List 打進去
                final int listSize = (items == null) ? 0 : items.size();
                return "LastQueryResult{" +
                        "listOfSimpleItem.size=" + listSize +
                        ", center=" + center +
                        ", zoom=" + zoom +
                        ", isForceMove=" + forceMove +
                        '}';
            }
        }

        public class ClusterRenderer extends ClusterManager<MapItem> {
            /**
             * A ClusterManager subclass used as the map's camera idle listener.
             */
            public ClusterRenderer(Context context, GoogleMap map) {
                super(context, map);
            }

            @Override
            public void onCameraIdle() {
                // Markers are re-rendered first, then the controller handles the idle.
                super.onCameraIdle();
                MapController.this.onCameraIdle();
            }
        }

        /**
         * The state of the selected marker; setCameraPosition copies through a builder and
         * setLastQueryResult builds a new snapshot.
         */
        public class SelectedMarkerData {
            public Marker marker;
            public CameraPosition cameraPosition;
            public ItemSearchCondition itemSearchCondition;
            public LastQueryResult lastQueryResult;
            public List<String> hids = Collections.synchronizedList(new ArrayList<>());

            public SelectedMarkerData addHids(List<String> hids) {
                this.hids.addAll(hids);
                return this;
            }

            public SelectedMarkerData clearHids() {
                this.hids.clear();
                return this;
            }

            public SelectedMarkerData setCameraPosition(CameraPosition o) {
                this.cameraPosition = new CameraPosition
                        .Builder(o)
                        .build();
                return this;
            }

            public SelectedMarkerData setItemSearchCondition(ItemSearchCondition itemSearchCondition) {
                this.itemSearchCondition = itemSearchCondition;
                return this;
            }

            public SelectedMarkerData setLastQueryResult(LastQueryResult lastQueryResult) {
                this.lastQueryResult = new LastQueryResult(
                        lastQueryResult.items,
                        lastQueryResult.center,
                        lastQueryResult.zoom,
                        lastQueryResult.forceMove);
                return this;
            }

            public SelectedMarkerData setMarker(Marker marker) {
                this.marker = marker;
                return this;
            }

            @Override
            public String toString() {
                return "SelectedMarkerData{" +
                        "marker=" + marker +
                        ", hids=" + hids +
                        ", cameraPosition=" + cameraPosition +
                        ", itemSearchCondition=" + itemSearchCondition +
                        ", lastQueryResult=" + lastQueryResult +
                        '}';
            }
        }

        public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

            @Override
            public boolean onMarkerClick(Marker mapMarkerKey) {
                MapIconType iconType = MapIconType.item;
                if (MapController.accessItemMarkers(MapController.this).containsKey(mapMarkerKey)) {
                    iconType = ItemMapSearchActivity.callIconTypeForItem(ItemMapSearchActivity.this,
                            (MapItem) MapController.accessItemMarkers(MapController.this).get(mapMarkerKey));
                }
                switch (iconType) {
                    case area:
                    case city:
                        // Area taps zoom to 14 and mark centering; city taps zoom to 12; returning
                        // true keeps the map's default marker handling from running.
                        if (iconType == MapIconType.area) {
                            MapController.setIsCentering(MapController.this, true);
                        }
                        MapItem mapItem = (MapItem) MapController.accessItemMarkers(MapController.this).get(mapMarkerKey);
                        int zoom = iconType == MapIconType.area ? 14 : 12;
                        if (mapItem != null) {
                            MapController.accessMoveCamera(MapController.this, mapItem.getPosition(), zoom);
                        }
                        return true;
                    default:
                        MapController.accessSetMarkerTitle(MapController.this,
                                MapController.this.cameraTracker.marker,
                                "before mSelectedMarker(onMarkerClick)");

                        MapController.accessSetMarkerTitle(MapController.this,
                                mapMarkerKey,
                                "new Marker(onMarkerClick)");

                        // For item pins the in-flight search is cancelled, and only a changed
                        // selection is tracked (sale only) and fetched.
                        ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
                        if (MapController.accessSelectMarker(MapController.this, mapMarkerKey, true)) {
                            if ("S".equalsIgnoreCase(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this))) {
                                ItemMapSearchActivity.this.createPageTracker().track(null);
                            }
                            MapController.this.onMarkerSelected(mapMarkerKey);
                        }
                        return true;
                }
            }
        }

        public class ItemClusterRenderer extends DefaultClusterRenderer<MapItem> {
            public ItemClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
                super(context, map, clusterManager);
            }

            @Override
            public void onBeforeClusterRendered(Cluster<MapItem> cluster, MarkerOptions markerOptions) {
                // Clusters whose ids match the selection get the highlighted count icon; the rest
                // get the normal count icon.
                MapIconType iconType = ItemMapSearchActivity.callIconTypeForCluster(ItemMapSearchActivity.this, cluster);
                boolean applyBorder = false;
                BitmapDescriptor mapIconDescriptor = null;
                List<String> hids = MapController.this.cameraTracker.hids;
                if ((iconType == MapIconType.item) && (hids != null && !hids.isEmpty())) {
                    boolean viable = MapController.accessContainsSameItems(MapController.this, hids, Arrays.asList(cluster.getItems().toArray(new MapItem[0])));
                    if (viable) {
                        applyBorder = true;
                        String iconName = String.valueOf(cluster.getSize());
                        mapIconDescriptor = MapController.accessCreateHighlightableTextIcon(MapController.this, iconName, iconType, applyBorder);
                    }
                }
                if (mapIconDescriptor == null) {
                    mapIconDescriptor = MapController.accessCreateNumberIcon(MapController.this, cluster.getSize(), iconType);
                }

                if (mapIconDescriptor != null) {
                    markerOptions.icon(mapIconDescriptor);
                }
            }

            @Override
            public void onClusterRendered(Cluster<MapItem> cluster, Marker markerWithPosition) {
                // Records the cluster for each rendered marker so taps can find its items.
                MapController.accessClusterItemsByMarker(MapController.this).put(markerWithPosition, cluster);
            }

            /**
             * Also requires firstLoadPending, so area and city items always render as single
             * markers.
             */
            @Override
            public boolean shouldRenderAsCluster(Cluster cluster) {
                // True for item clusters holding more than one item.
                return MapController.this.firstLoadPending
                        && ItemMapSearchActivity.callIconTypeForCluster(ItemMapSearchActivity.this, cluster) == MapIconType.item
                        && cluster.getSize() > 1;
            }

            @Override
            public void onBeforeClusterItemRendered(MapItem mapItem, MarkerOptions markerOptions) {
                // City pins show their title, area pins "city,area", which createIcon splits into
                // two lines, and item pins "1", highlighted when selected.
                MapIconType iconType = ItemMapSearchActivity.callIconTypeForItem(ItemMapSearchActivity.this, mapItem);
                String iconName = "1";
                BitmapDescriptor mapIconDescriptor = null;
                boolean applyBorder = false;
                switch (iconType) {
                    case city:
                        iconName = ((MapCityItem) mapItem).getMapTitle();
                        break;
                    case area:
                        iconName = String.format("%s,%s", ((MapAreaItem) mapItem).getMapCityTitle(), ((MapAreaItem) mapItem).getMapTitle());
                        break;
                    default:
                        List<String> hids = MapController.this.cameraTracker.hids;
                        if ((iconType == MapIconType.item) && (hids != null && !hids.isEmpty())) {
                            boolean viable = MapController.accessContainsSameItems(MapController.this, hids, Collections.singletonList(mapItem));
                            if (viable) {
                                applyBorder = true;
                                mapIconDescriptor = MapController.accessCreateHighlightableTextIcon(MapController.this, iconName, iconType, applyBorder);
                            }
                        }
                        break;
                }
                if (mapIconDescriptor == null) {
                    mapIconDescriptor = MapController.accessCreateTextIcon(MapController.this, iconName, iconType);
                }

                if (mapIconDescriptor != null) {
                    markerOptions.icon(mapIconDescriptor);
                }
            }

            @Override
            public void onClusterItemRendered(MapItem mapItem, Marker markerWithPosition) {
                // Records the item for each rendered marker so taps can find it.
                MapController.accessItemMarkers(MapController.this).put(markerWithPosition, mapItem);
            }
        }
    }
}
