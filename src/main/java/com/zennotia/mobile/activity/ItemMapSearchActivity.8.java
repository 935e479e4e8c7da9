package com.zennotia.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.StyledText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger;
import logging.LoggerFactory;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {

    public Context appContext;

    public ItemMapSearchActivity linkedActivity;

    public final Object lock;

    public final Logger logger = LoggerFactory.create(ItemMapSearchActivity.class);

    public final String objKey = AnalyticsEvents.sellMapListPage;

    public long lastClickTime;

    public FoodMapPanel listHolder;

    public final boolean clusteringEnabled;

    public ToolbarController mapView;

    public MapSearchController filterView;

    public boolean isLoadingItems = false;

    public boolean dataLoading = false;

    public boolean isLoaded = false;

    public static final Bitmap.Config pinBitmapConfig = Bitmap.Config.ARGB_4444;

    public final StyledText allSeparatorItem;

    public String currentUrl;

    public class MapController {

        public class LastQueryResult {
            public List<MapItem> items = new ArrayList<>();
            public MapSearchResult.Center center;
            public Float zoom;
            public boolean forceMove;

            public LastQueryResult(List<MapItem> items,
                                   MapSearchResult.Center center,
                                   float zoom,
                                   boolean forceMove) {
                // The items are copied into this object's own list, so later changes to the
                // caller's list do not affect the stored query.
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

        public class ClusterRenderer extends wc.c_2<MapItem> {
            public ClusterRenderer(Context context, e9.c_2 map) {
                super(context, map);
            }

            @Override
            public void c() {
                super.c();
                MapController.this.onCameraIdle();
            }
        }

        public e9.c_2 clusterManager;
        public wc.c_2<MapItem> clusterManager2;
        public CameraPosition cameraPosition;
        public Location location;
        public boolean awaitingLocation;
        public SupportMapFragment mapFragment;

        public LastQueryResult lastQuery;
        public SelectedMarkerData cameraTracker;

        // 圖示快取
        public final a1.i_2<String, g9.b_2> cityIconCache = new a1.i_2<>(1_048_576);
        public final a1.i_2<String, g9.b_2> cityDetailIconCache = new a1.i_2<>(1_048_576);
        public final a1.i_2<String, g9.b_2> highlightIconCache = new a1.i_2<>(1_048_576);
        public final a1.i_2<String, g9.b_2> areaIconCache = new a1.i_2<>(1_048_576);
        public final Map<String, Bitmap> bitmapCacheItem = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps = new HashMap<>();
        public final Map<String, Bitmap> bitmapCacheCity = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps2 = new HashMap<>();

        public Boolean boolValue = false;

        // marker 對應的 cluster 與單一物件
        public final Map<g9.d_2, wc.a_2<MapItem>> clusterItemsByMarker = Collections.synchronizedMap(new HashMap<>());
        public final Map<g9.d_2, MapItem> itemMarkers = Collections.synchronizedMap(new HashMap<>());

        public int selectedIndex = -1;
        public boolean clusterEnabled = false;

        public boolean cameraIdleEnabled = true;
        public boolean isLocked = false;
        public boolean isCentering = false;

        public boolean animating = false;
        public boolean clusterPending = false;

        public final void initClusterManager() {

            clusterManager.h(1);

            clusterManager.o(new MarkerClickListener());

            // The sheet collapses here only while detail data is not loaded.
            clusterManager.l(new e9.c_2.b_2() {
                @Override
                public void a() {
                    if (!DetailViewHolder.isDataLoaded(getDetailViewHolder(ItemMapSearchActivity.this))) {
                        getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                    }
                }
            });

            // A map tap collapses the detail sheet only when it is expanded.
            clusterManager.n(new e9.c_2.d_2() {
                @Override
                public void a(LatLng latLng) {
                    if (getDetailViewHolder(ItemMapSearchActivity.this).isExpanded()) {
                        getDetailViewHolder(ItemMapSearchActivity.this).collapseSheet();
                    }
                }
            });

            if (hasGpsPermission()) {
                clusterManager.j(true);
            }

            e9.g_2 uiSettings = clusterManager.f();
            uiSettings.d(false);
            uiSettings.c(false);
            uiSettings.b(false);
            clusterManager.i(11.0F);
        }

        public final void initClusterRenderer() {
            clusterManager2 = new ClusterRenderer(getContext(), clusterManager);
            ItemClusterRenderer renderer = new ItemClusterRenderer(getContext(), clusterManager, clusterManager2);
            clusterManager2.m(renderer);
            clusterManager.k(clusterManager2);
        }

        /**
         * The -1 return for a missing position keeps every zoom check below the 14 threshold.
         */
        public final float getCameraZoom() {
            return (cameraPosition != null) ? cameraPosition.b : -1f;
        }

        /**
         * Cluster markers are checked before single-item markers. A marker in neither map yields
         * an empty list, not null.
         */
        public final List<String> getItemIdsOfMarker(g9.d_2 marker) {
            List<String> ids = new ArrayList<>();
            if (clusterItemsByMarker.containsKey(marker)) {
                List<String> clusterIds = new ArrayList<>();
                for (MapItem item : clusterItemsByMarker.get(marker).b()) {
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
            Iterator<MapItem> iterator = itemMarkers.values().iterator();
            if (iterator.hasNext()) {
                MapItem item = iterator.next();
                if (!(item instanceof MapAreaItem) && !(item instanceof MapCityItem)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * zoom and nzoom are the old and new camera zooms, compared after rounding. Moving from
         * below 14 to 14 or above always counts as a move, and so does landing below the effective
         * zoom or having none (-1).
         */
        public final boolean isCameraMovedSignificantly(LatLng latLng, LatLng nlatlng, float zoom, float nzoom) {
            // A null old or new target never counts as a move.
            if (latLng == null || nlatlng == null) return false;

            int oz = roundZoom(nzoom);
            int z = roundZoom(zoom);
            if (z < 14 && oz >= 14) return true;

            int efz = roundZoom(getEffectiveZoom());
            if (efz == -1 || oz < efz) return true;

            boolean continuous = (z == oz);
            double epsilon;
            // The allowed drift in degrees narrows as the zoom rises. For example, at zoom 15 a
            // lat or lng shift of 0.003 or more counts as a move.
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

            // When the rounded zoom also changed, the threshold is widened. For example, 0.003
            // becomes 0.0045 at zoom 15.
            if (!continuous) epsilon *= 1.5;

            boolean result = Math.abs(latLng.a - nlatlng.a) >= epsilon
                    || Math.abs(latLng.b - nlatlng.b) >= epsilon;

            // debug log
            if (isNetworkAvailable()) {
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>result: %s, epsilon * 1000: >>>%s<<<", result, epsilon * 1000));
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>相差, lat: >>>%s<<<, lng: %s, epsilon: %s"
                        , Math.abs(latLng.a - nlatlng.a)
                        , Math.abs(latLng.b - nlatlng.b)
                        , epsilon
                ));
            }

            return result;
        }

        public final boolean isValidCameraPosition(CameraPosition pos) {
            return pos != null && pos.target != null && isValidLatLng(pos.target);
        }

        public final boolean isValidLatLng(LatLng latLng) {
            if (latLng == null) {
                return false;
            }
            return Math.floor(latLng.b) != 0.0 && Math.floor(latLng.b) != 0.0;
        }

        public final float getEffectiveZoom() {
            float z = selectedIndex;
            // selectedIndex holds the rounded zoom of the last moveCameraTo call and starts at -1.
            // A stored query zoom takes priority unless it is 0, so with no query and no
            // programmatic move this returns -1.
            if (lastQuery != null && lastQuery.zoom != null && lastQuery.zoom != 0.0F) {
                z = lastQuery.zoom;
            }
            return z;
        }

        public final boolean hasSameItems(List<String> ids, List<MapItem> items) {
            // An empty or null list on either side is never treated as a match, even if both are
            // empty.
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

            // Both lists are sorted in place, so callers see their ids reordered. Sorting before
            // comparing makes order irrelevant while keeping duplicate counts significant.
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
            // Both positions must have a target that passes isValidLatLng, otherwise the result is
            // false.
            if (isValidCameraPosition(cameraPosition) && isValidCameraPosition(pos)) {
                latLng = cameraPosition.target;
                nlatlng = pos.target;

                diff = latLng != null
                        && nlatlng != null
                        && isCameraMovedSignificantly(latLng, nlatlng, cameraPosition.b, pos.b);
            }

            // Distance and delta logging only happens when the network is available and has no
            // effect on the result.
            if (isNetworkAvailable() && latLng != null && nlatlng != null) {
                getLogger(ItemMapSearchActivity.this).debug(String.format("calculateDistance(latLng, nlatlng): >>>%s<<<", distanceKm(latLng, nlatlng)));
            }

            if (isNetworkAvailable()) {
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>isDiffCameraPosition: >>>%s<<<\n%s\n%s", diff, cameraPosition, pos));
                getLogger(ItemMapSearchActivity.this).debug(String.format("==>isDiffCameraPosition: >>>%s<<<\n%s\n%s\n%s"
                        , diff
                        , Math.abs((latLng == null ? 0 : latLng.a) - (nlatlng == null ? 0 : nlatlng.a))
                        , Math.abs((latLng == null ? 0 : latLng.b) - (nlatlng == null ? 0 : nlatlng.b))
                        , 1E-10
                ));
            }

            return diff;
        }

        public final boolean isZoomAboveThreshold(float zoom) {
            return isDetailZoom(roundZoom(zoom));
        }

        /**
         * Zoom 11 is outside this band and is handled on its own in onCameraIdle.
         */
        public final boolean isClusterZoom(int zoom) {
            return zoom >= 12 && zoom < 14;
        }

        public final boolean isZoomSufficient() {
            return isDetailZoom(getRoundedZoom());
        }

        public final boolean isDetailZoom(int zoom) {
            return zoom >= 14;
        }

        /**
         * The marker must be registered in one of the two maps. A marker missing from both makes
         * itemMarkers.get return null before any ids are fetched.
         */
        public void onMarkerSelected(g9.d_2 marker) {
            final List<String> ids = new ArrayList<>();
            if (clusterItemsByMarker.containsKey(marker)) {
                final wc.a_2<MapItem> cluster = clusterItemsByMarker.get(marker);
                for (MapItem item : cluster.b()) {
                    ids.add(item.getHid().toString());
                }
            } else {
                ids.add(itemMarkers.get(marker).getHid().toString());
            }
            getDetailViewHolder(ItemMapSearchActivity.this).fetchItemsByIds(ids, marker);
        }

        public final void moveCameraTo(LatLng target, float zoom) {
            // A null target leaves the camera, selectedIndex and the filter condition untouched.
            if (target == null) return;
            // Recording the rounded target zoom here lets getEffectiveZoom compare later camera
            // moves against it.
            selectedIndex = roundZoom(zoom);
            CameraPosition targetCameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .e(zoom)
                    .build();
            clusterManager.g(e9.b_2.a(targetCameraPosition));

            getFilterView(ItemMapSearchActivity.this).commitCondition();
        }

        /**
         * A null latLng means an automatic refresh rather than a user-chosen point.
         */
        public void moveToLocation(LatLng latLng) {
            boolean isAutoRefresh = (latLng == null);

            if (hasGpsPermission()) {
                clusterManager.j(true);
            }

            // This is -1 when no camera position has been seen yet, which is below the threshold
            // and so forces zoom 14.
            float zoom = getCameraZoom();

            // Zoom rules when locked: an auto refresh always goes to 12; a chosen point keeps the
            // current zoom if it is 14 or above, else uses 14. When unlocked, a zoom below 14
            // locks the map and uses 14.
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

            // An unlocked auto refresh neither moves the camera nor marks the map ready. Only the
            // flags below are reset.
            if (isLocked && isAutoRefresh) {
                setMapReady(ItemMapSearchActivity.this, true);
                moveCameraTo(getDefaultLatLngOf(ItemMapSearchActivity.this), zoom);

            } else if (!isAutoRefresh) {
                setMapReady(ItemMapSearchActivity.this, true);
                moveCameraTo(latLng, zoom);
            }

            clusterPending = false;
            animating = false;
        }

        /**
         * Each step has its own try so a failure in one structure does not stop the rest from
         * being cleared. A map whose clearing throws is left uncleared.
         */
        public void clearCaches() {

            // === 清地圖資料結構 ===
            try {
                clusterManager.c();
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
            List<a1.i_2<String, g9.b_2>> cacheList = Arrays.asList(
                    cityIconCache,
                    cityDetailIconCache,
                    highlightIconCache,
                    areaIconCache);
            for (a1.i_2<?, ?> cache : cacheList) {
                try {
                    cache.c();
                } catch (Exception e) {
                    getLogger(ItemMapSearchActivity.this).error(e.getMessage());
                }
            }

            // === Cluster 管理器 ===
            try {
                clusterManager2.h();
            } catch (Exception e) {
                getLogger(ItemMapSearchActivity.this).error(e.getMessage());
            }

            List<Map<String, Bitmap>> bitmapList = Arrays.asList(
                    bitmapCacheItem,
                    areaBitmaps,
                    bitmapCacheCity,
                    areaBitmaps2);
            for (Map<String, Bitmap> bitmapMap : bitmapList) {
                try {
                    // Bitmaps are recycled before the map entries are dropped, so no entry stays
                    // reachable after recycle.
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
            animateCameraTo(getCurrentLatLngOf(ItemMapSearchActivity.this), 14.0F);
        }

        public final void switchToListView() {
            getMapHolder(ItemMapSearchActivity.this).isLocked = true;
            ItemMapSearchActivity.this.exitApp();
            getListHolder(ItemMapSearchActivity.this).listButton.performClick();
        }

        public void refreshSelectedMarker() {
            // Without a selected marker, nothing is requested.
            if (cameraTracker.selectedMarker != null) {
                requestItems(cameraTracker.selectedMarker, false);
            }
        }

        public void clearLocation() {
            location = null;
        }

        public void onCameraIdle() {
            // The first idle after cameraIdleEnabled is set is consumed here. It never reaches the
            // reload logic and may only switch to the list view.
            if (cameraIdleEnabled) {
                cameraIdleEnabled = false;

                if (getFilterView(ItemMapSearchActivity.this).noCurrentCondition()
                        && !getMapHolder(ItemMapSearchActivity.this).clusterEnabled
                        && getFilterView(ItemMapSearchActivity.this).noCurrentCondition()) {
                    switchToListView();
                }

                return;
            }
            CameraPosition pos = clusterManager.d();

            if (isLocationPending(ItemMapSearchActivity.this)) {
                setLocationPending(ItemMapSearchActivity.this, false);
            }

            // 地圖尚未 ready
            if (!isMapReady(ItemMapSearchActivity.this)) {
                DetailViewHolder.setDataLoaded(getDetailViewHolder(ItemMapSearchActivity.this), false);
                setMapReady(ItemMapSearchActivity.this, true);
                return;
            }

            // The previous zoom is captured before cameraPosition is overwritten with pos. It is
            // -1 on the first real idle.
            int bz = (cameraPosition == null) ? -1 : getMapHolder(ItemMapSearchActivity.this).roundZoom(cameraPosition.b);
            if (!getMapHolder(ItemMapSearchActivity.this).isZoomAboveThreshold(pos.b)) {
                ItemMapSearchActivity.MapSearchController.BannerOverlay.syncBanner(
                        ItemMapSearchActivity.MapSearchController.getPanel(getFilterView(ItemMapSearchActivity.this)), false);
            }

            onMarkerInfo(cameraTracker.selectedMarker, "mSelectedMarker(onCameraIdle)");

            // This must be computed before isLocked and isCentering are cleared below, because
            // both flags feed it.
            boolean needZipcodeReload = isCentering
                    || (isLocked && (isDiffCameraPosition(pos) || hasOnlyAreaOrCityItems()))
                    || (clusterEnabled && isDiffCameraPosition(pos));

            if (isLocked) {
                isLocked = false;
            }
            if (isCentering) {
                isCentering = false;
            }

            cameraPosition = pos;

            int cz = getMapHolder(ItemMapSearchActivity.this).roundZoom(pos.b);

            // 進入 zoom 11～13 時，離開前顯示目前的 zoom 級
            boolean isLowZoom = false;
            try {
                // The low-zoom branches are skipped when several zipcodes are selected, so that
                // case falls through to the zoom 14+ handling.
                if (!getFilterView(ItemMapSearchActivity.this).hasMultipleZipcodes()) {
                    // At zoom 11, items are refreshed only when entering it from another zoom.
                    // Idles that stay at 11 do nothing more.
                    if (cz == 11) {
                        isLowZoom = true;
                        if (bz != 11) {
                            getFilterView(ItemMapSearchActivity.this).refreshLoadedItems();
                        }
                        return;
                    }

                    // Zooms 12–13 reload once on entering the band. With clustering on, items
                    // reload without recentering; otherwise the pending condition is applied.
                    if (isClusterZoom(cz)) {
                        isLowZoom = true;
                        if (isClusterZoom(bz)) {
                            return;
                        }
                        if (getMapHolder(ItemMapSearchActivity.this).clusterEnabled) {
                            getFilterView(ItemMapSearchActivity.this).reloadMapItemsWithoutCenter();
                        } else {
                            getFilterView(ItemMapSearchActivity.this).applyPendingCondition();
                        }
                        return;
                    }
                }
            } finally {
                if (isLowZoom && isLoggedInState(ItemMapSearchActivity.this)) {
                    setUserTag("目前的zoom級 : " + getMapHolder(ItemMapSearchActivity.this).roundZoom(cz));
                }
            }

            // A pending reload only searches at zoom 14 or above. Below that, markers are just
            // checked for visibility.
            if (needZipcodeReload && cz >= 14) {
                getFilterView(ItemMapSearchActivity.this).searchNow();
                return;
            }

            getMapHolder(ItemMapSearchActivity.this).checkMarkersVisible();

            if (isLoggedInState(ItemMapSearchActivity.this)) {
                setUserTag("目前的zoom級 : " + getMapHolder(ItemMapSearchActivity.this).roundZoom(pos.b));
            }

            setMapReady(ItemMapSearchActivity.this, true);
        }
    }
}
