package com.zennotia.mobile.activity;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.manager.MapRegionCache;
import com.zennotia.mobile.ui.LoadingImageView;
import com.zennotia.mobile.ui.MapSearchFilterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import text.StringUtils;
import app.browser.ViewUtils;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {
    public MapSearchController searchController;
    public MapController mapController;
    public DetailViewHolder detailViewHolder;
    public final String objKey = AnalyticsEvents.sellMapListPage;
    public final int mapLayoutId;
    public String currentUrl;
    public final boolean clusteringEnabled;
    public boolean isLoadingItems;
    public boolean dataLoading;

    /**
     * area and city markers share the same pin drawable; only item markers use a different image.
     */
    public enum MapIconType {
        item(R.drawable.zennotia_market),
        area(R.drawable.pin),
        city(R.drawable.pin);

        public static MapIconType[] allIconTypes() {
            return new MapIconType[]{item, area, city};
        }

        int pinImageId;

        MapIconType(int pinImageId) {
            this.pinImageId = pinImageId;
        }
    }

    public class MapSearchController implements RequestManager.Request.Listener {

        /**
         * Requests may be queued from several threads, so the list is synchronized. Only the
         * newest entry is ever sent, and nothing here removes the older ones.
         */
        public final List<ApiRequest> pendingRequests = Collections.synchronizedList(new ArrayList<>());
        public ApiRequest currentRequest;
        public final boolean fromHomeFragment;
        public boolean fromHistory;
        public ItemSearchCondition condition;

        public ItemSearchCondition activeCondition;
        public BannerOverlay bannerOverlay;
        public MapSearchResult.Center center;
        public MapSearchFilterView filterView;
        public LoadingImageView loadingView;
        public boolean filterShown;
        public final ArrayList<MapItem> mapItems = new ArrayList<>();

        /**
         * Sends only the most recently queued request and records it as currentRequest. On a null
         * or empty queue it does nothing, and currentRequest keeps its previous value.
         */
        public final synchronized void startLatestRequest() {
            List<ApiRequest> requests = pendingRequests;
            if (requests != null && !requests.isEmpty()) {
                ApiRequest request = currentRequest = requests.get(requests.size() - 1);
                // Outside item mode the detail panel is hidden before loading. In item mode the
                // dealer state is reset and, with debug enabled, the current zoom level is shown.
                if (!MapController.accessItemMode(accessMapController(ItemMapSearchActivity.this))) {
                    DetailViewHolder.accessHide(accessDetailViewHolder(ItemMapSearchActivity.this));
                } else {
                    resetDealer();
                    if (accessDebugEnabled(ItemMapSearchActivity.this)) {
                        showDebugMessage(String.format("下載物件資料中（目前的zoom級 : %s）",
                                Integer.valueOf(condition.getZoom())));
                    }
                }
                // Timeout is in milliseconds: 4000 when useLongTimeout() holds, otherwise 3000.
                request.withTimeout(useLongTimeout() ? 4000 : 3000).execute();
            }
        }

        /**
         * Rebuilds the marker list from the bundled area regions and redraws the filter first.
         * When setCity is false, showQueryResult receives a null city code.
         */
        public synchronized void reloadMapItems(boolean setCity) {
            final List<MapItem> mapItems = new ArrayList<>();
            final MapRegionCache bundledRegionCache = new MapRegionCache(getAppContext(ItemMapSearchActivity.this));
            mapItems.addAll(bundledRegionCache.getAreas());
            showFilter(true);
            showFilterAndRefresh();
            final MapController mapHolder = accessMapController(ItemMapSearchActivity.this);
            final String resultCity = setCity ? getCityCode() : null;
            mapHolder.showQueryResult(mapItems, resultCity);
        }

        public synchronized void reloadMapItemsWithoutCenter() {
            reloadMapItems(false);
        }

        /**
         * Returns the first zipcode the condition's zipcode set yields, or null when the
         * condition, its map or the set is missing or empty. With more than one zipcode, which one
         * comes first depends on the set's iteration order.
         */
        public final String findZipcode(ItemSearchCondition condition) {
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

        /**
         * Draws city-level regions, not areas. The pending condition becomes the active one before
         * the markers are shown.
         */
        public synchronized void refreshLoadedItems() {
            final List<MapItem> mapItems = new ArrayList<>();
            final MapRegionCache bundledRegionCache = new MapRegionCache(getAppContext(ItemMapSearchActivity.this));
            mapItems.addAll(bundledRegionCache.getCities());
            activeCondition = condition;
            accessMapController(ItemMapSearchActivity.this).showItems(mapItems);
        }

        /**
         * Promotes the pending condition, then reloads with the city code applied.
         */
        public synchronized void applyPendingCondition() {
            activeCondition = condition;
            reloadMapItems(true);
        }

        /**
         * Only acts when a center is given and more than one zipcode is selected. The condition's
         * zipcode set is changed in place to hold just the center's zipcode. applyCityCondition
         * still runs when the condition or its set is missing.
         */
        public boolean applyCenterZipcode(MapSearchResult.Center center) {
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
                return applyCityCondition(cityCode, zipcode, zipcodeTitle);
            }
            return false;
        }

        public class BannerOverlay {
            public final int bannerHeight = dpToPx(91);
            public final int bannerViewId = R.id.bannerId;
            public final RelativeLayout container;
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
                addBannerWithId(newBanner, -1);
            }

            /**
             * The second argument is not a view id. It is passed to layoutBanner as the text
             * length that picks the banner width, and -1 means the default width. The view's own
             * id comes from getPosition2().
             */
            public final void addBannerWithId(View newBanner, int id) {
                newBanner.setId(getPosition2());
                layoutBanner(newBanner, false, id);
            }

            public final void attachBanner(View newBanner, boolean notAddBanner) {
                layoutBanner(newBanner, notAddBanner, -1);
            }

            /**
             * Width in dp by length: up to 8, -1, or notAddBanner gives 285; 9 to 10 gives 300; 11
             * to 15 gives 310; above 15 keeps 285. For example, "地圖" (2) plus a 3-char city and a
             * 3-char zipcode gives 8, so the banner is 285dp.
             */
            public final void layoutBanner(View bannerView, boolean notAddBanner, int cityLength) {
                // Longer banner text gets a wider banner
                int width = 285;
                if (notAddBanner || cityLength == -1 || cityLength <= 8) {
                } else if (cityLength <= 10) {
                    width = 300;
                } else if (cityLength <= 15) {
                    width = 310;
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams toParams = null;
                final View view = findBannerChild(true);
                // When attaching (notAddBanner), the first non-banner child is placed below the
                // R.id.bannerId view. When adding, that child goes below the new banner, and the
                // new banner goes below R.id.bannerId, so the banners stack.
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
                params.setMargins(0, dpToPx(16), 0, 0);
                bannerView.setLayoutParams(params);
            }

            /**
             * With modifyBanner false it returns the container's first child whatever its id. With
             * true it returns the first child whose id is not R.id.bannerId. It returns null for a
             * missing or empty container. Container access is guarded by lock, the same lock the
             * add and remove paths use.
             */
            public final synchronized View findBannerChild(boolean modifyBanner) {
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
                // The view must be in the container before its height is animated up from 0.
                if (isVisible) {
                    synchronized (lock) {
                        container.addView(view);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                final int height = bannerHeight;
                ValueAnimator valueAnimator;
                if (isVisible) {
                    // Height runs between 0 and bannerHeight (91dp converted to px).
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
                valueAnimator.setDuration(250);
                valueAnimator.start();

                // Removal is delayed by the same 250 ms as the animation so the view collapses
                // fully before it leaves. Change both values together. new Handler() binds to the
                // calling thread's looper, so this must run on a looper thread such as the UI
                // thread.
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

            /**
             * With false, an existing banner is collapsed and removed, and nothing happens when
             * there is none. With true, the filter is first given the "0" selection if it has
             * none, then a close-button banner is added only when none is present. An existing
             * banner is left as is.
             */
            public final void updateBanner(boolean forceAndNotEmpty) {
                View banner = container.findViewById(R.id.bannerId);
                boolean hasBanner = banner != null;
                if (!forceAndNotEmpty) {
                    if (hasBanner) {
                        animateBannerHeight(banner, false);
                        return;
                    }
                } else {
                    if (!filterView.hasSelection()) {
                        filterView.setSelection("0", null);
                    }
                    if (!hasBanner) {
                        // Inflated with a null parent, so layout params come from attachBanner
                        // rather than the XML root.
                        View newBanner = getLayoutInflater().inflate(R.layout.ann_banner_close_button, null);
                        attachBanner(newBanner, true);
                        animateBannerHeight(newBanner, true);
                        return;
                    }
                }
            }

            /**
             * Fades over 1000 ms and removes the view only once the fade ends, under the container
             * lock.
             */
            public final void fadeOutAndRemove(final View banner) {
                Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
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

            /**
             * Adds the view under the container lock before fading it in over 333 ms. It is made
             * visible when the animation starts.
             */
            public final void fadeInBanner(View banner) {
                synchronized (lock) {
                    container.addView(banner);
                }

                Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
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

            /**
             * Timeline: fade-in takes 333 ms, fade-out starts at 2000 ms, and the view is removed
             * at about 3000 ms.
             */
            public final synchronized void showBannerBriefly(final View banner) {
                fadeInBanner(banner);
                int seconds = 2;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOutAndRemove(banner);
                    }
                }, 1000 * seconds);
            }

            /**
             * Shown at most once per history entry; the flag is cleared before the banner is
             * added.
             */
            public void showNoResultBanner() {
                if (!fromHistory)
                    return;
                fromHistory = false;
                View banner = getLayoutInflater().inflate(R.layout.history_no_result_banner, null);
                addBanner(banner);
                showBannerBriefly(banner);
            }

            public void showMovedBanner(String city, String value) {
                showLocationBanner(city, value, true);
            }

            public void showSwitchedBanner(String city, String zipCode) {
                showLocationBanner(city, zipCode, false);
            }

            /**
             * Null or empty city and zipcode become "", so the lengths and the format below never
             * see null. Nothing is shown when both are empty.
             */
            public final void showLocationBanner(String city, String zipCode, boolean showOnMap) {
                if (StringUtils.isEmpty(city)) city = "";
                if (StringUtils.isEmpty(zipCode)) zipCode = "";
                if (StringUtils.isEmpty(city) && StringUtils.isEmpty(zipCode)) return;
                View banner = getLayoutInflater().inflate(R.layout.city_area_banner, null);
                TextView movedStrView = banner.findViewById(R.id.movedTo);
                TextView switchedBannerView = banner.findViewById(R.id.switchedTo);
                TextView addressView = banner.findViewById(R.id.address);
                String text = showOnMap ? "地圖" : "搜尋條件";
                movedStrView.setText(text);
                // The length passed on is the label ("地圖" is 2, "搜尋條件" is 4) plus the city and
                // zipcode lengths. It is used only to choose the banner width.
                int cityLength = movedStrView.getText().toString().length();
                int drawableId = showOnMap ? R.drawable.banner_map : R.drawable.banner_search;
                ViewUtils.setBackgroundDrawable(movedStrView,
                        ContextCompat.getDrawable(getAppContext(ItemMapSearchActivity.this), drawableId));
                String switchedStr = showOnMap ? "已移動至 →" : "已切換至 →";
                switchedBannerView.setText(switchedStr);
                // City and zipcode are joined with no separator.
                String address = String.format("%s%s", city, zipCode);
                addressView.setText(address);
                addBannerWithId(banner, cityLength + (city.length() + zipCode.length()));
                showBannerBriefly(banner);
            }
        }
    }

    public class MapController {
        /**
         * Marker lookups happen from map callbacks as well as from this class, hence the
         * synchronized maps.
         */
        public final Map<Marker, MapItem> itemMarkers = Collections.synchronizedMap(new HashMap<>());
        public boolean clusterPending = false;
        public int selectedIndex = -1;

        public final Map<String, Bitmap> bitmapCacheItem = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps = new HashMap<>();
        public final Map<String, Bitmap> bitmapCacheCity = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps2 = new HashMap<>();

        public GoogleMap googleMap;
        public ClusterManager<MapItem> clusterManager;
        public final Map<Marker, Cluster<MapItem>> clusterItemsByMarker = Collections.synchronizedMap(new HashMap<>());
        /**
         * androidx LruCache counts entries by default (sizeOf returns 1), so each cache holds up
         * to 1048576 descriptors, not 1 MB.
         */
        public final LruCache<String, BitmapDescriptor> cityIconCache = new LruCache<>(1048576);
        public final LruCache<String, BitmapDescriptor> cityDetailIconCache = new LruCache<>(1048576);
        public final LruCache<String, BitmapDescriptor> highlightIconCache = new LruCache<>(1048576);
        public final LruCache<String, BitmapDescriptor> areaIconCache = new LruCache<>(1048576);

        public Location location;
        public CameraPosition cameraPosition;
        public boolean awaitingLocation;
        public boolean itemMode = false;
        public boolean isLocked = false;
        public boolean isCentering = false;
        public boolean autoZoomEnabled = false;
        public boolean cameraIdleEnabled = true;
        public boolean firstLoadPending = true;
        public boolean animating = false;
        public LastQueryResult lastQuery;
        public SupportMapFragment mapFragment;
        public final Object lock = new Object();
        public CameraChangeTracker cameraTracker;
        public Boolean boolValue = Boolean.FALSE;

        public MapController(SupportMapFragment fragment) {
            mapFragment = fragment;
            cameraTracker = new CameraChangeTracker();
            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Order matters here. The map is stored before the camera move, marker reset
                    // and overlay update that use it. The first search starts only after those,
                    // with firstLoadPending set.
                    resetDealer();
                    googleMap = map;
                    // Initial camera is the default location at zoom 11.
                    moveCamera(getDefaultLatLngOf(getOuter()), 11.0F);
                    boolValue = googleMap != null;
                    resetMarkers();
                    updateOverlays();
                    firstLoadPending = true;
                    resetDealer();
                    accessSearchController(ItemMapSearchActivity.this).searchWithFilter(false);
                }
            });
        }

        public static boolean accessShouldRefresh(MapController controller) {
            return controller.shouldRefresh();
        }

        public static boolean accessIsItemLevelZoom(MapController controller, int zoom) {
            return controller.isItemLevelZoom(zoom);
        }

        /**
         * These static setters return the value just assigned, so a call can be used inside an
         * expression.
         */
        public static boolean setAutoZoomEnabled(MapController controller, boolean enabled) {
            controller.autoZoomEnabled = enabled;
            return enabled;
        }

        public static boolean accessIsCityLevelZoom(MapController controller, int zoom) {
            return controller.isCityLevelZoom(zoom);
        }

        public static boolean accessIsLocked(MapController controller) {
            return controller.isLocked;
        }

        public static void accessClearMarkers(MapController controller) {
            controller.clearMarkers();
        }

        public static boolean accessItemMode(MapController controller) {
            return controller.itemMode;
        }

        public static boolean setItemMode(MapController controller, boolean itemMode) {
            controller.itemMode = itemMode;
            return itemMode;
        }

        public static void accessResetCamera(MapController controller) {
            controller.resetCamera();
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
            controller.moveCamera(latLng, zoom);
        }

        public static void accessResetMarkers(MapController controller) {
            controller.resetMarkers();
        }

        public static void accessUpdateOverlays(MapController controller) {
            controller.updateOverlays();
        }

        public static boolean setFirstLoadPending(MapController controller, boolean pending) {
            controller.firstLoadPending = pending;
            return pending;
        }

        public static void accessSaveCamera(MapController controller) {
            controller.saveCamera();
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
            controller.setMarkerTitle(marker, title);
        }

        public static boolean accessSelectMarker(MapController controller, Marker marker, boolean selected) {
            return controller.selectMarker(marker, selected);
        }

        public static boolean accessContainsSameItems(MapController controller, List ids, List items) {
            return controller.containsSameItems(ids, items);
        }

        public static BitmapDescriptor accessCreateHighlightableTextIcon(MapController controller, String text,
                                                                         MapIconType type, boolean highlighted) {
            return controller.createHighlightableTextIcon(text, type, highlighted);
        }

        public static BitmapDescriptor accessCreateTextIcon(MapController controller, String text, MapIconType type) {
            return controller.createTextIcon(text, type);
        }

        public static BitmapDescriptor accessCreateNumberIcon(MapController controller, int number, MapIconType type) {
            return controller.createNumberIcon(number, type);
        }

        public static Map accessClusterItemsByMarker(MapController controller) {
            return controller.clusterItemsByMarker;
        }

        public static boolean accessCameraIdleEnabled(MapController controller) {
            return controller.cameraIdleEnabled;
        }

        /**
         * zoom is unboxed, so a null zoom throws NullPointerException.
         */
        public void updateMapItems(List<MapItem> listOfSimpleItem,
                                   MapSearchResult.Center center, Integer zoom, boolean isForceMove) {
            showSearchResult(listOfSimpleItem, center, zoom.intValue(), isForceMove);
        }

        /**
         * Arms awaitingLocation so that applyLocation acts on this result. A direct applyLocation
         * call without it only stores the location.
         */
        public void onLocationResult(Location location) {
            awaitingLocation = true;
            applyLocation(location);
        }

        /**
         * Runs once per armed request because the flag is cleared first. The location becomes the
         * search condition only when there is no current condition. A null location still calls
         * moveToLocation(null).
         */
        public void applyLocation(Location location) {
            this.location = location;
            if (awaitingLocation) {
                awaitingLocation = false;
                if (accessSearchController(ItemMapSearchActivity.this).noCurrentCondition()) {
                    accessSearchController(ItemMapSearchActivity.this).setLocationCondition(location);
                }
                if (location != null) {
                    moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    return;
                }
                moveToLocation(null);
            }
        }

        public void markReady() {
            animating = true;
        }

        public class LastQueryResult {

            public List<MapItem> listOfSimpleItem;
            public MapSearchResult.Center center;
            public Float zoom;
            public boolean isForceMove;

            /**
             * The items are copied into a new list, so later changes to the caller's list do not
             * alter this result. The list must not be null.
             */
            public LastQueryResult(List<MapItem> listOfSimpleItem, MapSearchResult.Center center, float zoom, boolean isForceMove) {
                this.listOfSimpleItem = new ArrayList<>();
                this.listOfSimpleItem.addAll(listOfSimpleItem);
                this.center = center;
                this.zoom = zoom;
                this.isForceMove = isForceMove;
            }

            @Override
            public String toString() {
                // Logs only the item count, not the items.
                return "LastQueryResult{" +
                        "listOfSimpleItem.size=" + (listOfSimpleItem == null ? 0 : listOfSimpleItem.size()) +
                        ", center=" + center +
                        ", zoom=" + zoom +
                        ", isForceMove=" + isForceMove +
                        '}';
            }
        }
    }
}
