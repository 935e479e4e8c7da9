package com.zennotia.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.manager.MapRegionCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {
    public com.zennotia.mobile.ui.ToolbarController mapView;
    public final int mapMode;
    public String currentUrl;
    public final Object markerLock;
    public final boolean debugEnabled;
    public boolean mapReady;
    public boolean searchPending;
    public boolean firstLoad;

    public enum MapIconType {
        /**
         * Area and city share the same pin resource and differ only in the zoom used when clicked.
         */
        item(2131230910),
        area(2131231828),
        city(2131231828);

        int pinImageId;

        MapIconType(int pinImageId) {
            this.pinImageId = pinImageId;
        }
    }

    // 地圖資料控制器
    public class MapController {
        public LastQueryResult lastQuery;
        public CameraPosition cameraPosition;
        public Location location;
        public boolean awaitingLocation;
        public final a1.i_2<String, g9.b_2> cityIconCache = new a1.i_2<>(1024 * 1024);
        public final a1.i_2<String, g9.b_2> cityDetailIconCache = new a1.i_2<>(1024 * 1024);
        public final Map<String, Bitmap> bitmapCacheItem = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps = new HashMap<>();
        public final Map<String, Bitmap> areaBitmaps2 = new HashMap<>();
        public Boolean isLoaded = Boolean.FALSE;
        public int selectedIndex = -1;
        public boolean clusterEnabled = false;
        public boolean autoZoomEnabled = true;
        public boolean cameraIdleEnabled = true;
        public boolean isLocked = false;
        public boolean isCentering = false;
        public boolean animating = false;
        public boolean clusterPending = false;
        public boolean forceZoom = false;
        public SelectedMarkerData cameraTracker;

        public void showQueryResult(List<MapItem> listOfSimpleItem, String areaCode) {
            ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).hideSheet();

            MapController.this.updateClusters(listOfSimpleItem);

            // 更新縣市名稱
            if (areaCode != null) {
                if (ItemMapSearchActivity.isLoggedInState(ItemMapSearchActivity.this)) {
                    ItemMapSearchActivity.this.setUserTag("目前的zoom級 : 12");
                }
                MapRegionCache mapRegionCache = new MapRegionCache(ItemMapSearchActivity.getAppContext(ItemMapSearchActivity.this));
                Item area = mapRegionCache.findCityByName(areaCode);
                // An unknown area name falls back to the root city, so area is never null below.
                if (area == null) {
                    area = mapRegionCache.findRootCity();
                }
                // Zoom 12 is the same level a city marker click uses.
                moveCameraTo(area.getPosition(), 12.0F);
                scheduleCountdown();
            }

            ItemMapSearchActivity.setMapReady(ItemMapSearchActivity.this, true);
        }

        public void showItems(List<MapItem> listOfSimpleItem) {
            ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).hideSheet();

            scheduleCountdown();

            MapController.this.updateClusters(listOfSimpleItem);

            ItemMapSearchActivity.setMapReady(ItemMapSearchActivity.this, true);
        }

        public void showSearchResult(List<MapItem> listOfSimpleItem, MapSearchResult.Center center, float zoom, boolean isForceMove) {
            try {
                // Recorded before clustering, as a copy of the list, so a selected marker can
                // restore this query later.
                lastQuery = new LastQueryResult(listOfSimpleItem, center, zoom, isForceMove);
                MapController.this.updateClusters(listOfSimpleItem);

                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).t(String.format("listOfSimpleItem + %s", listOfSimpleItem.size()));
                // An empty result changes the view only when clustering is off. With no active
                // conditions it switches to the list, otherwise it goes to the current location.
                // The filter is not refreshed in this case.
                if (listOfSimpleItem.size() == 0) {
                    if (!ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).clusterEnabled) {
                        if (ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).noCurrentCondition()) {
                            switchToListView();
                        } else {
                            moveToCurrentLocation();
                        }
                    }
                } else {
                    // The camera is moved only on a forced move, or while it has not been placed yet (none, or still at 0,0)
                    CameraPosition position = cameraPosition;
                    // The camera moves on a forced move, when no position is known, or when the
                    // target still floors to 0 on both axes. That square is latitude and longitude
                    // in [0, 1); for example 0.7, 0.3 counts, but -0.2 floors to -1 and does not.
                    if (isForceMove || position == null || (position.target != null
                            && Math.floor(position.target.latitude) == 0.0
                            && Math.floor(position.target.longitude) == 0.0)) {
                        // A forced move while the detail sheet shows loaded data goes straight to
                        // the server center at the given zoom. It returns early, so it skips the
                        // zipcode update, the countdown and the filter refresh, but the finally
                        // block still runs.
                        if (isForceMove && ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this).isVisibleSheet()) {
                            SelectedMarkerData tracker = MapController.this.cameraTracker;
                            if (tracker != null && tracker.lastQueryResult != null
                                    && DetailViewHolder.isDataLoaded(ItemMapSearchActivity.getDetailViewHolder(ItemMapSearchActivity.this))) {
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
                        if (isZoomSufficient()) {
                            // Detail zooms and codes -3 and -9 are left to the next branch or to
                            // the fallback. Code -4 clears the map-ready flag and uses zoom 14.
                            if (!isDetailZoom(zoomLevel) && zoomLevel != -3 && zoomLevel != -9 && !forceZoom) {
                                if (zoomLevel == -4) {
                                    ItemMapSearchActivity.setMapReady(ItemMapSearchActivity.this, false);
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

                        // In the fallback, codes -1 and -3 keep the current camera zoom and target
                        // when one exists. Any other value moves to the server center, or to the
                        // items' average, at that value as zoom.
                        if (!cameraMoved) {
                            boolean hasCamera = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).cameraPosition != null;
                            if (zoomLevel != -1 && zoomLevel != -3) {
                                zoom = zoomLevel;
                            } else if (hasCamera) {
                                zoom = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).cameraPosition.zoom;
                            }
                            LatLng latLng;
                            if (zoomLevel != -1 && zoomLevel != -3) {
                                if (center == null) {
                                    latLng = averageLocation(listOfSimpleItem);
                                } else {
                                    latLng = center.getLatLng();
                                }
                            } else if (hasCamera) {
                                latLng = ItemMapSearchActivity.getMapHolder(ItemMapSearchActivity.this).cameraPosition.target;
                            } else {
                                // Reached only with code -1 or -3 and no camera, so the move
                                // depends on the server center.
                                latLng = center.getLatLng();
                            }
                            moveCameraTo(latLng, zoom);
                        }

                        if (center != null) {
                            ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).applyCenterZipcode(center);
                        }

                        scheduleCountdown();
                    }
                    // Runs for every non-empty result, whether or not the camera was moved.
                    ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).showFilterAndRefresh();
                }
            } catch (Exception e) {
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).t(String.format("e.getMessage(): >>>%s<<<", e.getMessage()));
            } finally {
                ItemMapSearchActivity.this.exitApp();
                ItemMapSearchActivity.getLogger(ItemMapSearchActivity.this).t(String.format("dismissProg: >>>%s<<<", "下載物件資料中"));
            }
        }

        public class SelectedMarkerData {
            public g9.d_2 marker;
            public CameraPosition cameraPosition;
            public ItemSearchCondition itemSearchCondition;
            public LastQueryResult lastQueryResult;
            /**
             * Read by the renderers below to decide which icons get a border.
             */
            public List<String> hids = Collections.synchronizedList(new ArrayList<>());

            public SelectedMarkerData addHids(List<String> hids) {
                this.hids.addAll(hids);
                return this;
            }

            public SelectedMarkerData clearHids() {
                this.hids.clear();
                return this;
            }

            /**
             * Rebuilt through the Builder, so the tracker keeps its own CameraPosition object.
             */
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

            /**
             * Stores a copy, so a later query replacing lastQuery does not change the data saved
             * for the selected marker. The items inside are shared, not copied.
             */
            public SelectedMarkerData setLastQueryResult(LastQueryResult lastQueryResult) {
                this.lastQueryResult = new LastQueryResult(
                        lastQueryResult.items,
                        lastQueryResult.center,
                        lastQueryResult.zoom,
                        lastQueryResult.forceMove);
                return this;
            }

            public SelectedMarkerData setMarker(g9.d_2 marker) {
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

        public class LastQueryResult {
            public List<MapItem> items;
            public MapSearchResult.Center center;
            public Float zoom;
            public boolean forceMove;

            /**
             * this.items is always null at this point, so each instance gets its own new list with
             * the items copied in. Later changes to the caller's list do not show here. A null
             * items argument fails in addAll.
             */
            public LastQueryResult(List<MapItem> items, MapSearchResult.Center center, float zoom, boolean forceMove) {
                if (this.items == null) {
                    this.items = new ArrayList<>();
                }
                this.items.addAll(items);
                this.center = center;
                this.zoom = Float.valueOf(zoom);
                this.forceMove = forceMove;
            }

            @Override
            public String toString() {
                return "LastQueryResult{" +
                        "listOfSimpleItem.size=" + (items == null ? 0:items.size()) +
                        ", center=" + center +
                        ", zoom=" + zoom +
                        ", isForceMove=" + forceMove +
                        '}';
            }
        }

        public class MarkerClickListener implements e9.c_2.e_2 {

            @Override
            public boolean b(g9.d_2 mapMarkerKey) {
                MapIconType iconType = MapIconType.item;
                // Markers with no recorded item, such as cluster markers, are handled as plain
                // items.
                if (MapController.getMapItemsByKey(MapController.this).containsKey(mapMarkerKey)) {
                    iconType = ItemMapSearchActivity.getIconTypeOf(ItemMapSearchActivity.this,
                            (MapItem) MapController.getMapItemsByKey(MapController.this).get(mapMarkerKey));
                }
                switch (iconType) {
                    case area:
                    case city:
                        // Only area markers set the centering flag. Areas zoom to 14, cities to
                        // 12.
                        if (iconType == MapIconType.area) {
                            MapController.setCentering(MapController.this, true);
                        }
                        MapItem mapItem = (MapItem) MapController.getMapItemsByKey(MapController.this).get(mapMarkerKey);
                        int zoom = iconType == MapIconType.area ? 14 : 12;
                        if (mapItem != null) {
                            MapController.moveCamera(MapController.this, mapItem.getPosition(), zoom);
                        }
                        // Both branches report the click as handled.
                        return true;
                    default:
                        MapController.setMarkerTitle(MapController.this,
                                MapController.this.cameraTracker.marker,
                                "before mSelectedMarker(onMarkerClick)");

                        MapController.setMarkerTitle(MapController.this,
                                mapMarkerKey,
                                "new Marker(onMarkerClick)");

                        // The running search is cancelled before the new marker is applied.
                        // onMarkerSelected runs only if applyMarker reports a change.
                        ItemMapSearchActivity.getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
                        if (MapController.applyMarker(MapController.this, mapMarkerKey, true)) {
                            if ("S".equalsIgnoreCase(ItemMapSearchActivity.getObjind(ItemMapSearchActivity.this))) {
                                ItemMapSearchActivity.this.createPageTracker().f(null);
                            }
                            MapController.this.onMarkerSelected(mapMarkerKey);
                        }
                        return true;
                }
            }
        }

        public class ClusterRenderer extends wc.c_2<MapItem> {

            public ClusterRenderer(Context context, e9.c_2 map) {
                super(context, map);
            }

            @Override
            public void c() {
                // The base handling runs first, then the controller's own camera-idle logic.
                super.c();
                MapController.this.onCameraIdle();
            }
        }

        public class ItemClusterRenderer extends yc.b_2<MapItem> {
            public ItemClusterRenderer(Context context, e9.c_2 map, wc.c_2 clusterManager) {
                super(context, map, clusterManager);
            }

            @Override
            public void I(wc.a_2<MapItem> cluster, g9.e_2 markerOptions) {
                // A cluster's icon is looked up by its size. For example, a cluster of 5 uses the
                // name "5".
                MapIconType iconType = ItemMapSearchActivity.getClusterIconType(ItemMapSearchActivity.this, cluster);
                boolean applyBorder = false;
                g9.b_2 mapIconDescriptor = null;
                List<String> hids = MapController.this.cameraTracker.hids;
                // A border is drawn only for item clusters whose items match the selected hids.
                // Otherwise the plain icon for the size is used.
                if ((iconType == MapIconType.item) && (hids != null && !hids.isEmpty())) {
                    boolean viable = MapController.isSameItems(MapController.this, hids, Arrays.asList(cluster.b().toArray(new MapItem[0])));
                    if (viable) {
                        applyBorder = true;
                        String iconName = String.valueOf(cluster.e());
                        mapIconDescriptor = MapController.getIconWithBorder(MapController.this, iconName, iconType, applyBorder);
                    }
                }
                if (mapIconDescriptor == null) {
                    mapIconDescriptor = MapController.getIconById(MapController.this, cluster.e(), iconType);
                }

                if (mapIconDescriptor != null) {
                    markerOptions.P(mapIconDescriptor);
                }
            }

            @Override
            public void K(wc.a_2<MapItem> cluster, g9.d_2 markerWithPosition) {
                // Remembers which cluster each drawn marker stands for.
                MapController.getPinsByKey(MapController.this).put(markerWithPosition, cluster);
            }

            @Override
            public boolean L(wc.a_2 cluster) {
                // True only on the first draw, for item clusters holding more than one item.
                return MapController.isFirstDraw(MapController.this)
                        && ItemMapSearchActivity.getClusterIconType(ItemMapSearchActivity.this, cluster) == MapIconType.item
                        && cluster.e() > 1;
            }

            @Override
            public void H(MapItem mapItem, g9.e_2 markerOptions) {
                MapIconType iconType = ItemMapSearchActivity.getIconTypeOf(ItemMapSearchActivity.this, mapItem);
                // Items use the fixed name "1". Cities are keyed by title and areas by
                // "city,area", so two areas with the same title in different cities get separate
                // icons.
                String iconName = "1";
                g9.b_2 mapIconDescriptor = null;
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
                        // Only items can carry the selection border. City and area icons are never
                        // bordered.
                        if ((iconType == MapIconType.item) && (hids != null && !hids.isEmpty())) {
                            boolean viable = MapController.isSameItems(MapController.this, hids, Collections.singletonList(mapItem));
                            if (viable) {
                                applyBorder = true;
                                mapIconDescriptor = MapController.getIconWithBorder(MapController.this, iconName, iconType, applyBorder);
                            }
                        }
                        break;
                }
                if (mapIconDescriptor == null) {
                    mapIconDescriptor = MapController.getIconByName(MapController.this, iconName, iconType);
                }

                if (mapIconDescriptor != null) {
                    markerOptions.P(mapIconDescriptor);
                }
            }

            @Override
            public void J(MapItem mapItem, g9.d_2 markerWithPosition) {
                // This lookup lets the click listener resolve a marker's icon type and item.
                MapController.getMapItemsByKey(MapController.this).put(markerWithPosition, mapItem);
            }
        }
    }
}
