package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.manager.MapEventManager;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.LoadingImageView;
import com.zennotia.mobile.ui.MapSearchFilterView;
import com.zennotia.mobile.util.InputRule;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kk.c_2;

/**
 * Map search screen for items. A MapSearchController runs the searches and owns a FoodMapPanel for
 * the event banner.
 */
public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {

    public final c_2 logger = kk.e_2.k(ItemMapSearchActivity.class);

    public boolean isLoaded;
    public String currentUrl;
    public final String mapKey;
    public ItemMapSearchActivity linkedActivity;
    public MapSearchController filterView;
    public long lastClickTime;

    /**
     * Food map banner in a bottom sheet, plus the map-container click that sets up location
     * handling. The sheet exists only when the constructor ran inside the event period; otherwise
     * sheetDialog, sheetContainer and sheetFooter stay null.
     */
    public class FoodMapPanel {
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
            ItemMapSearchActivity.getSearchController(ItemMapSearchActivity.this).noCurrentCondition();
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            // Only inside the event period are the sheet, the expand button listener and the
            // opt-out checkbox wired up.
            if (eventManager.isWithinEventPeriod()) {
                sheetDialog = new BottomSheetDialog(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
                View sheetView = getLayoutInflater().inflate(R.layout.food_map_banner, null);
                sheetContainer = sheetView.findViewById(R.id.ll_web_food_map_banner);
                sheetFooter = sheetView.findViewById(R.id.rl_bottom_footer_banner_food_map);
                sheetDialog.setContentView(sheetView);
                FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
                ViewGroup.LayoutParams layoutParams = sheetView.getLayoutParams();
                // Sheet height is the detail view height less 82 dp, e.g. 1800 px minus 246 px at
                // density 3 gives 1554 px.
                layoutParams.height = ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).getViewHeight(1, 1)
                        - dpToPx(82.0F);
                sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                sheetBehavior.N0(false);
                sheetBehavior.a1(BottomSheetBehavior.STATE_EXPANDED);
                // A manual open loads the hashed URL and hides the footer, unlike the automatic
                // open in showWithDelay.
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFoodMapUrl(false);
                        hideSheetFooter();
                        sheetDialog.show();
                    }
                });
                CheckBox checkBox = sheetView.findViewById(R.id.cb_no_use_banner_food_map);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        // Checking the box calls updateNotShowTime; unchecking calls
                        // updateNotShow.
                        if (isChecked) {
                            eventManager.updateNotShowTime(isChecked, true, isNetworkAvailable());
                        } else {
                            eventManager.updateNotShow(isChecked, isNetworkAvailable());
                        }
                    }
                });
            }
            mapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The LocationDealer and its callback are built on the first click only and
                    // then reused; every click registers it with the activity again.
                    if (mapController == null) {
                        mapController = FoodMapPanel.this.outerActivityRef().new LocationDealer();
                        // Every callback calls exitApp before passing the event to the map holder.
                        AppBaseActivity.LocationCallback callback = new AppBaseActivity.LocationCallback() {
                            @Override
                            public void onLocationFound(Location location) {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).onLocationResult(location);
                            }

                            @Override
                            public void onLocationUpdated(Location location) {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).applyLocation(location);
                            }

                            @Override
                            public void onLocationFailed() {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).markReady();
                            }

                            @Override
                            public void onSettingsRequired() {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).clearLocation();
                            }

                            @Override
                            public void onStopped() {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).resetSearchState();
                            }

                            @Override
                            public void onStarted() {
                                exitApp();
                                ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).onSearchStart();
                            }
                        };
                        mapController.setActivity(ItemMapSearchActivity.getSelfRef(FoodMapPanel.this.outerActivityRef()));
                        mapController.setCallback(callback);
                    }
                    FoodMapPanel.this.outerActivityRef().setLocationDealer(mapController);
                }
            });
        }

        public final void attachWebView() {
            // Any earlier web view is removed first, so the container holds one at most.
            removeWebView();
            webPage = new InputRule(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this), new InputRule.InputRuleListener() {
                @Override
                public void onDismiss() {
                    // The dialog is null when the panel was built outside the event period.
                    if (sheetDialog != null) {
                        sheetDialog.cancel();
                    }
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onPageStarted() {
                }

                @Override
                public void onPageFinished(String result) {
                }

                // A page error calls exitApp; the other page events are ignored.
                @Override
                public void onPageError(int errorCode, String description, String failUrl) {
                    exitApp();
                }

                @Override
                public void onPageCleared() {
                }

                @Override
                public void onTitleReceived(String url) {
                }

                @Override
                public void onUrlLoading(String url) {
                }
            }, null);
            sheetContainer.addView(webPage);
        }

        private ItemMapSearchActivity outerActivity() {
            return ItemMapSearchActivity.this;
        }

        /**
         * Without a sheet nothing happens. Otherwise the period is checked again, and the button
         * is hidden once it has ended.
         */
        public void showPanel() {
            if (sheetDialog == null) {
                return;
            }
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this));
            if (eventManager.isWithinEventPeriod()) {
                showWithDelay();
                return;
            }
            hideButton();
        }

        public void hideButton() {
            expandButton.setVisibility(View.GONE);
        }

        public void showWithDelay() {
            MapEventManager eventManager = new MapEventManager(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
            // Returns when the period has ended or the button is already visible, so the automatic
            // popup is tried once while the button stays shown.
            if (!eventManager.isWithinEventPeriod() || expandButton.getVisibility() == View.VISIBLE) {
                return;
            }
            // The button is shown even when the user opted out; only the popup is suppressed.
            expandButton.setVisibility(View.VISIBLE);
            boolean notShowing = eventManager.isNotShowing();
            if (notShowing) {
                return;
            }
            // After 500 ms, updateNotShow(true, ...) is recorded, then the sheet opens with the
            // plain URL and the footer. Handler() binds to the calling thread's looper, so this
            // must be called on a looper thread.
            new Handler().postDelayed(() -> {
                boolean networkAvailable = outerActivity().isNetworkAvailable();
                eventManager.updateNotShow(true, networkAvailable);
                loadFoodMapUrl(true);
                showSheetFooter();
                sheetDialog.show();
            }, 500);
        }

        public void showSheetFooter() {
            sheetFooter.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sheetContainer.getLayoutParams();
            // 52 dp keeps the web view clear of the footer, e.g. 156 px at density 3.
            layoutParams.bottomMargin = dpToPx(52.0F);
        }

        public void hideSheetFooter() {
            sheetFooter.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sheetContainer.getLayoutParams();
            // Without the footer, the web view reaches the bottom of the sheet.
            layoutParams.bottomMargin = 0;
        }

        public void loadFoodMapUrl(boolean silent) {
            attachWebView();
            // silent true selects "foodmap_url" and false selects "foodmap_url_with_hash"; each
            // call replaces the web view.
            String key = silent ? "foodmap_url" : "foodmap_url_with_hash";
            String url = getCategoryName(key);
            webPage.loadUrl(url);
        }

        public void showSearchButton() {
            // The container stays hidden until the map holder is ready.
            if (MapController.isReady(ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this))) {
                mapContainer.setVisibility(View.VISIBLE);
            }
        }

        public final void removeWebView() {
            // Does nothing unless both the container and a web view exist.
            if (sheetContainer != null && webPage != null) {
                sheetContainer.removeView(webPage);
                webPage = null;
            }
        }

        final ItemMapSearchActivity outerActivityRef() {
            return ItemMapSearchActivity.this;
        }
    }

    public class MapSearchController implements LocalMessageManager.LoginStateHandler.MapEventListener {
        public boolean filterShown;
        public final boolean fromHomeFragment;
        public MapSearchFilterView filterView;
        public LoadingImageView loadingView;
        public final List<ApiRequest> pendingRequests = Collections.synchronizedList(new ArrayList<>());
        public final ArrayList<MapItem> mapItems = new ArrayList<>();
        public MapSearchResult.Center center;
        public ItemSearchCondition condition;
        public ItemSearchCondition activeCondition;
        public ApiRequest currentRequest;
        public boolean fromHistory;
        public FoodMapPanel bannerOverlay;

        /**
         * initViews runs first, so the views and the food map panel exist before the condition is
         * read.
         */
        public MapSearchController(Intent intent) {
            initViews();
            if (intent.hasExtra("condition")) {
                this.condition = (ItemSearchCondition) intent.getSerializableExtra("condition");
                // lastHist is read only when a condition was passed.
                if (intent.hasExtra("lastHist")) {
                    fromHistory = (Boolean) intent.getExtras().get("lastHist");
                }
            }
            // True when the extra is absent; false only when it is present and false.
            this.fromHomeFragment = !intent.hasExtra("isFromHomeFragement") || intent.getExtras().getBoolean("isFromHomeFragement");
        }

        private void initViews() {
            loadingView = findViewById(R.id.searchView);
            filterView = findViewById(R.id.filterView);
            loadingView.reset();
            bannerOverlay = new FoodMapPanel();
        }

        public static FoodMapPanel getBannerOverlay(MapSearchController controller) {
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

        /**
         * The result becomes locationUpdated in doSearch, where true suppresses the zoom.
         */
        public static boolean updateCenterFromResult(MapSearchController controller, MapSearchResult.Center center) {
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

        /**
         * Returns the first code of the city filter, or "0" when the condition, its map, the key
         * or the set is missing or empty. With several codes, the pick follows the set's iteration
         * order.
         */
        public final String extractCityCode(ItemSearchCondition condition) {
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

        /**
         * The search entry points differ only in the flags passed to doSearch: searchNow uses
         * (true, true, false), searchWithFilter lets includeMain vary, and searchSilently sets
         * skipApi.
         */
        public synchronized void searchNow() {
            searchWithFilter(true);
        }

        public synchronized void searchWithFilter(boolean includeMain) {
            searchWithOptions(includeMain, true);
        }

        public synchronized void searchWithOptions(boolean includeMain, boolean allowZoom) {
            doSearch(includeMain, allowZoom, false);
        }

        public synchronized void searchSilently(boolean includeMain, boolean allowZoom) {
            doSearch(includeMain, allowZoom, true);
        }

        /**
         * Replaces the condition and searches without includeMain, so a city condition with no
         * active filter goes to applyPendingCondition instead of a request.
         */
        public synchronized void setConditionAndSearch(ItemSearchCondition condition) {
            this.condition = condition;
            searchWithOptions(false, true);
        }

        public synchronized void doSearch(boolean includeMain, boolean allowZoom, boolean skipApi) {
            MapController mapController = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this);
            boolean loaded = MapController.getLoadedFlag(mapController);
            // Nothing is searched until the map has loaded and noCurrentCondition returns false.
            if (!loaded || noCurrentCondition()) {
                return;
            }
            // Requests still queued from an earlier search are cancelled and dropped before the
            // new one is queued, so the list holds only this search's request.
            if (!pendingRequests.isEmpty()) {
                for (ApiRequest request : pendingRequests) {
                    request.cancel(true);
                }
                pendingRequests.clear();
            }
            SrchMgr srchMgr = new SrchMgr(ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this).getContext());
            // Each search stamps the condition with the latest unique id from SrchMgr for this
            // objind.
            this.condition.setUniqueId(srchMgr.lastUniqueId(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this)));
            // Without includeMain, a condition that names a city while no filter is active goes to
            // applyPendingCondition, and no request is sent.
            if (!includeMain) {
                MapSearchController searchController = ItemMapSearchActivity.getSearchController(ItemMapSearchActivity.this);
                boolean hasFilter = searchController.hasCurrentFilter();
                if (!hasFilter && this.condition != null) {
                    Map filters = this.condition.getCondition();
                    if (filters != null && filters.containsKey(MapSearchFilterView.FilterFunc.city.name())) {
                        applyPendingCondition();
                        return;
                    }
                }
            } else {
                MapController mapHolder = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this);
                mapHolder.applyCameraToCondition(this.condition);
            }
            // These flags and the detail reset are set before the request is sent, so they hold
            // even when it fails.
            filterShown = true;
            ItemMapSearchActivity.setMapReady(ItemMapSearchActivity.this, true);
            DetailViewHolder detailHolder = ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this);
            detailHolder.resetDataLoaded();
            ApiRequest request = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                @Override
                public void onRequestSuccess(ApiResponse response) {
                    // The finished request is no longer current, whatever happens below.
                    MapSearchController.setCurrentRequest(MapSearchController.this, null);
                    // A reply with a false status goes to the failure path and nothing is drawn.
                    if (!response.getStatus()) {
                        onRequestFailed(response);
                        return;
                    }
                    String json = response.getJsonData();
                    Gson gson = new Gson();
                    Type type = new tc.a_2<MapSearchResult>() {
                    }.getType();
                    MapSearchResult searchResult = (MapSearchResult) gson.fromJson(json, type);
                    // Analytics are sent only for searches without includeMain or from
                    // searchSilently. skipApi changes nothing else; the request is still made.
                    if (!includeMain || skipApi) {
                        HashMap<String, Object> analytics = searchResult.getGaDataLayer();
                        if (analytics != null) {
                            trackSiteSearch(AnalyticsEvents.sellItemMap, analytics);
                        }
                    }
                    // The centre is read again from the raw JSON only when the "center" key
                    // exists. When applyCityZipcode returns true, locationUpdated blocks the zoom
                    // below.
                    JsonElement parsed = JsonParser.parseString(json);
                    JsonObject obj = parsed.getAsJsonObject();
                    boolean locationUpdated = false;
                    if (obj.has("center")) {
                        JsonElement element = obj.get("center");
                        Type centerType = new tc.a_2<MapSearchResult.Center>() {
                        }.getType();
                        MapSearchResult.Center center = (MapSearchResult.Center) gson.fromJson(element, centerType);
                        searchResult.setCenter(center);
                        locationUpdated = MapSearchController.updateCenterFromResult(MapSearchController.this, searchResult.getCenter());
                    }
                    List<MapItem> items = toMapItems(searchResult.getMarkerList());
                    try {
                        MapSearchResult.Center center = searchResult.getCenter();
                        boolean shouldZoom = false;
                        MapController mapHolder = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this);
                        boolean busy = MapController.isBusyState(mapHolder);
                        // Zoom is considered only when the caller allows it, the result did not
                        // move the centre, and the map is busy or there are not several zipcodes.
                        // Steps -3, -4 and -9 then zoom even when isZoomAllowed refuses them.
                        if ((busy || !hasMultipleZipcodes()) && allowZoom && !locationUpdated) {
                            int step = computeSearchStep();
                            MapController controller = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this);
                            boolean allowed = MapController.isZoomAllowed(controller, step);
                            boolean special = step == -3 || step == -4 || step == -9;
                            shouldZoom = allowed || special;
                        }
                        // The last argument is true when includeMain is false.
                        showResultWithZoom(shouldZoom, center, items, searchResult.getZoom(), !includeMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2 logger = ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this);
                        String message = e.getMessage();
                        logger.t(String.format("e.getMessage(): %s", message));
                        exitApp();
                        ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).scheduleCountdown();
                    }
                }

                @Override
                public void onRequestFailed(ApiResponse response) {
                    ItemMapSearchActivity self = ItemMapSearchActivity.getSelfRef(ItemMapSearchActivity.this);
                    self.onRequestFailed(response);
                }

                // A null or empty marker list gives an empty list. Every item is tagged with
                // objind "S", and only the id and position are copied.
                public final List<MapItem> toMapItems(List<MapSearchResult.Data> markers) {
                    List<MapItem> result = new ArrayList<>();
                    if (markers != null && !markers.isEmpty()) {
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
            }, ItemMapSearchActivity.getSearchType(ItemMapSearchActivity.this), condition);
            // The request is queued first. When the map is idle it starts at once; otherwise
            // startLatestRequest runs 300 ms later through finishSearch, and an exception there is
            // only logged.
            pendingRequests.add(request);
            MapController controller = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this);
            boolean busy = MapController.isBusyState(controller);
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
                        c_2 logger = ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this);
                        logger.t(String.format("e.getMessage(): >>>%s<<<", e.getMessage()));
                    }
                }
            }, 300);
        }
    }

}
