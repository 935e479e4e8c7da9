package com.zennotia.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.data.ItemSearchCondition;
import com.zennotia.mobile.data.MapAreaItem;
import com.zennotia.mobile.data.MapCityItem;
import com.zennotia.mobile.data.MapItem;
import com.zennotia.mobile.data.MapSearchResult;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemMapSearchActivity extends TypedActivity implements IActivityInfoProvider {

    public final kk.c_2 logger = kk.e_2.k(ItemMapSearchActivity.class);
    public final String objKey = AnalyticsEvents.sellMapListPage;
    public String dealerName;
    public String currentUrl;
    public final String mapKey;
    public final int mapLayoutId;
    // ===================
    // Controller and helper
    // ===================

    public final boolean clusteringEnabled;
    public ToolbarController mapView;
    public MapSearchController filterView;
    public MapController mapController;
    public FoodMapPanel listHolder;
    public DetailViewHolder detailViewHolder;
    /**
     * Area and city pins use the same image; the label layout is what tells them apart.
     */
    public enum MapIconType {
        item(2131230910),
        area(2131231828),
        city(2131231828);

        int pinImageId;

        MapIconType(int imageId) {
            this.pinImageId = imageId;
        }

        /**
         * Returns a new array on each call.
         */
        public static MapIconType[] allIconTypes() {
            return new MapIconType[] {item, area, city};
        }
    }

    public class MapController {
        public final a1.i_2<String, g9.b_2> itemIconCache;
        public final a1.i_2<String, g9.b_2> selectedItemIconCache;
        public final a1.i_2<String, g9.b_2> cityIconCache;
        public final a1.i_2<String, g9.b_2> areaIconCache;
        public final Map<String, Bitmap> itemBitmaps;
        public final Map<String, Bitmap> selectedItemBitmaps;
        public final Map<String, Bitmap> cityBitmaps;
        public final Map<String, Bitmap> areaBitmaps;
        public final Object lock;
        public final Map<g9.d_2, wc.a_2<MapItem>> clusterItemsByMarker;
        public final Map<g9.d_2, MapItem> itemMarkers;
        public wc.c_2<MapItem> clusterManager;
        public e9.c_2 googleMap;
        public Boolean boolValue;
        public CameraPosition cameraPosition;
        public int selectedIndex;
        public boolean clusterEnabled;
        public boolean clusterPending;
        public boolean animating;
        public LastQueryResult lastQuery;
        public SelectedMarkerData cameraTracker;

        public class LastQueryResult {
            public List<MapItem> items;
            public MapSearchResult.Center center;
            public Float zoom;
            public boolean forceMove;

            /**
             * The items are copied, so later changes to the caller's list do not reach this
             * result. A null list throws from addAll.
             */
            public LastQueryResult(List<MapItem> listArg, MapSearchResult.Center centerArg, float zoomLevel, boolean shouldForceMove) {
                items = new ArrayList<>();
                items.addAll(listArg);
                center = centerArg;
                zoom = zoomLevel;
                forceMove = shouldForceMove;
            }

            @Override
            public String toString() {
                return "LastQueryResult{" +
                        "listOfSimpleItem.size=" + (items == null ? 0 : items.size()) +
                        ", center=" + center +
                        ", zoom=" + zoom +
                        ", isForceMove=" + forceMove +
                        '}';
            }
        }

        /**
         * All four descriptor caches are built with the same size argument. The marker maps are
         * synchronized because several methods here read them.
         */
        public MapController() {
            this.itemIconCache = new a1.i_2<>(1 * 1024 * 1024);
            this.selectedItemIconCache = new a1.i_2<>(1 * 1024 * 1024);
            this.cityIconCache = new a1.i_2<>(1 * 1024 * 1024);
            this.areaIconCache = new a1.i_2<>(1 * 1024 * 1024);
            this.itemBitmaps = new HashMap<>();
            this.selectedItemBitmaps = new HashMap<>();
            this.cityBitmaps = new HashMap<>();
            this.areaBitmaps = new HashMap<>();
            boolValue = Boolean.FALSE;
            lock = new Object();
            clusterItemsByMarker = Collections.synchronizedMap(new HashMap<g9.d_2, wc.a_2<MapItem>>());
            itemMarkers = Collections.synchronizedMap(new HashMap<g9.d_2, MapItem>());
            selectedIndex = -1;
            clusterEnabled = false;
            clusterPending = false;
            animating = false;
        }

        /**
         * Centres on the marker, then shifts the camera so the marker ends up level with the list
         * offset, keeping the zoom read here.
         */
        public void animateToMarker(final g9.d_2 markerKey) {
            final ItemMapSearchActivity activity = ItemMapSearchActivity.this;
            final float originalZoom = cameraPosition.b;
            final Runnable doAnimateMove = new Runnable() {
                @Override
                public void run() {
                    LatLng position = markerKey.a();
                    ItemMapSearchActivity.setMapReady(activity, false);
                    ItemMapSearchActivity.setLocationPending(activity, true);
                    ItemMapSearchActivity.MapController.getGoogleMap(ItemMapSearchActivity.MapController.this).g(e9.b_2.b(position));
                    // Both branches give y' = 2y - offset, e.g. y 800 and offset 500 give 1100,
                    // while y 300 gives 100. If the marker is at the screen centre c, moving the
                    // target to 2c - offset moves the marker to the offset row.
                    int offsetValue = ItemMapSearchActivity.getFilterView(activity).computeListOffset();
                    e9.f_2 projection = ItemMapSearchActivity.MapController.getGoogleMap(ItemMapSearchActivity.MapController.this).e();
                    Point markerPoint = projection.c(markerKey.a());
                    if (markerPoint.y > offsetValue) {
                        markerPoint.y += Math.abs(markerPoint.y - offsetValue);
                    } else {
                        markerPoint.y -= Math.abs(markerPoint.y - offsetValue);
                    }
                    ItemMapSearchActivity.setMapReady(activity, false);
                    ItemMapSearchActivity.setLocationPending(activity, true);
                    LatLng moved = projection.a(markerPoint);
                    ItemMapSearchActivity.MapController.getGoogleMap(ItemMapSearchActivity.MapController.this).g(e9.b_2.b(moved));
                    // The tracked position keeps the zoom taken before the move, so a later
                    // restore returns to this view.
                    cameraTracker.setCameraPosition(new CameraPosition.Builder().c(moved).e(originalZoom).b());
                }
            };
            Handler expandHandler = new Handler();
            // Waits 600 ms; if the detail view is still collapsed it waits another 600 ms and then
            // moves anyway.
            expandHandler.postDelayed(() -> {
                if (getDetailViewHolder(activity).isExpanded()) {
                    doAnimateMove.run();
                } else {
                    Handler expandHandler2 = new Handler();
                    expandHandler2.postDelayed(() -> doAnimateMove.run(), 600L);
                }
            }, 600L);
        }

        /**
         * Flags are cleared before moving, so a move started here does not count as in progress.
         */
        public void resetSearchState() {
            animating = false;
            clusterPending = false;
            if (getFilterView(ItemMapSearchActivity.this).isFilterReady()) {
                moveToLocation(null);
            }
        }

        public void onSearchStart() {
            scheduleCountdown();
            animating = true;
        }

        // Marks the given marker as selected and remembers its items; returns false when nothing changed
        public final synchronized boolean requestItems(g9.d_2 marker, boolean select) {
            if (marker == null) {
                return false;
            }
            MapIconType type = MapIconType.item;
            g9.d_2 markerKey = cameraTracker.marker;
            List<String> lastIds = cameraTracker.hids;
            // restore the icons of the previously selected marker
            if (markerKey != null) {
                // Markers are compared by their string form, and clusters also count as equal when
                // they hold the same ids.
                if (select && (markerKey.toString().equals(marker.toString()) || lastIds != null && !lastIds.isEmpty() && hasSameIds(lastIds, getItemIdsForMarker(marker)))) {
                    return false;
                }
                // The old selection is redrawn with the unselected count icon for its id count.
                List<g9.d_2> previousMarkers = findMarkersByIds(lastIds);
                for (g9.d_2 itr : previousMarkers) {
                    itr.d(getCountIcon(lastIds.size(), type));
                }
            }
            synchronized (getLock(ItemMapSearchActivity.this)) {
                // The previous selection is cleared even when the new marker turns out to have no
                // ids.
                cameraTracker.clearHids().marker = null;
                // new selected marker
                if (select) {
                    List<String> ids = getItemIdsForMarker(marker);
                    if (!ids.isEmpty()) {
                        try {
                            // A failure here, including cloning the condition, is ignored, and the
                            // marker is still drawn as selected.
                            cameraTracker.setMarker(marker).addHids(ids).setCameraPosition(cameraPosition).setItemSearchCondition((ItemSearchCondition) MapSearchController.getCondition(getFilterView(ItemMapSearchActivity.this)).clone());
                            if (lastQuery != null) {
                                cameraTracker.setLastQueryResult(lastQuery);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        marker.d(createIcon(String.valueOf(ids.size()), type, true));
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The countdown and filter refresh run only while clustering is off.
         */
        public final void onCameraIdle(LatLng latLng, float zoom) {
            superRefreshMap(ItemMapSearchActivity.this);
            moveCameraTo(latLng, zoom);
            if (!clusterEnabled) {
                scheduleCountdown();
                getFilterView(ItemMapSearchActivity.this).showFilterAndRefresh();
            }
            ItemMapSearchActivity.this.dismissLoading();
        }

        public final synchronized void runClustering() {
            clusterManager.i();
        }

        /**
         * Plain mean of the coordinates. An empty list falls back to the activity's current
         * location.
         */
        public final LatLng averageLocation(List<MapItem> list) {
            if (list.isEmpty()) {
                return getCurrentLatLngOf(ItemMapSearchActivity.this);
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
            checkFirstItem:
            {
                boolean isAreaItem;
                try {
                    cancelled = getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
                    // An empty or null list skips the check and clears every marker.
                    if (list == null || list.isEmpty()) {
                        break checkFirstItem;
                    }
                    CameraPosition position = getMapHolder(ItemMapSearchActivity.this).cameraPosition;
                    Object firstItem = list.get(0);
                    if (position == null || getMapHolder(ItemMapSearchActivity.this).isZoomAboveThreshold(position.b)
                            || firstItem instanceof MapCityItem) {
                        break checkFirstItem;
                    }
                    isAreaItem = firstItem instanceof MapAreaItem;
                } catch (Throwable t) {
                    if (cancelled) {
                        ItemMapSearchActivity.this.dismissLoading();
                    }
                    throw t;
                }
                // below the zoom threshold only city and area items are shown
                if (!isAreaItem) {
                    ItemMapSearchActivity.this.dismissLoading();
                    return;
                }
            }

            if (cancelled) {
                ItemMapSearchActivity.this.dismissLoading();
            }

            // Clears at once and again 100 ms later before adding the list. The list is read only
            // when the delay ends, so callers must not change it afterwards.
            clusterItemsByMarker.clear();
            itemMarkers.clear();
            clusterManager.h();
            runClustering();

            Handler setClusterHandler = new Handler();
            setClusterHandler.postDelayed(() -> {
                synchronized (lock) {
                    clusterManager.h();
                    runClustering();
                    clusterManager.g(list);
                    runClustering();
                }
            }, 100L);
        }

        // Great-circle distance in kilometres
        public final double distanceKm(LatLng latLng, LatLng latLng2) {
            double rad = 6371.0;
            double latOrigin = latLng.a;
            double lngOrigin = latLng.b;
            double latDest = latLng2.a;
            double lngDest = latLng2.b;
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

        /**
         * Shows the banner only when no cluster or item marker lies inside the visible bounds.
         * With no markers at all the banner is left as it is.
         */
        public final void checkMarkersVisible() {
            if (!clusterItemsByMarker.isEmpty() || !itemMarkers.isEmpty()) {
                LatLngBounds latLngBounds = googleMap.e().b().e;
                boolean visibleFound = false;
                for (g9.d_2 markerKey : clusterItemsByMarker.keySet()) {
                    if (latLngBounds.j(markerKey.a())) {
                        visibleFound = true;
                        break;
                    }
                }
                if (!visibleFound) {
                    for (g9.d_2 markerKey : itemMarkers.keySet()) {
                        if (latLngBounds.j(markerKey.a())) {
                            visibleFound = true;
                            break;
                        }
                    }
                }
                MapSearchController.BannerOverlay.syncBanner(MapSearchController.getPanel(getFilterView(ItemMapSearchActivity.this)), !visibleFound);
            }
        }

        /**
         * Math.round rounds halves up, so 12.5 gives 13 and 12.4 gives 12.
         */
        public final int roundZoom(float zoom) {
            return Math.round(zoom);
        }

        public final void onMarkerInfo(g9.d_2 marker, String info) {
        }

        /**
         * With only a stored condition, the camera is reset and the search runs again. With a
         * stored query, that result is shown again centred on the tracked camera.
         */
        public final void animateToPendingCondition() {
            if (cameraTracker == null) {
                return;
            }
            getFilterView(ItemMapSearchActivity.this).cancelSearchTask();
            SelectedMarkerData tracker = cameraTracker;
            ItemSearchCondition currentCondition = tracker.itemSearchCondition;
            LastQueryResult currentQuery = tracker.lastQueryResult;
            if (currentCondition != null || currentQuery != null) {
                CameraPosition trackedPosition = tracker.cameraPosition;
                setMapReady(ItemMapSearchActivity.this, false);
                if (currentQuery == null) {
                    getMapHolder(ItemMapSearchActivity.this).cameraPosition = null;
                    getFilterView(ItemMapSearchActivity.this).setConditionAndSearch(currentCondition);
                    return;
                }
                getFilterView(ItemMapSearchActivity.this).showResult(true, currentQuery.center, currentQuery.items);
                MapSearchResult.Center center = currentQuery.center;
                // This writes into the stored query's own center object, so the saved result keeps
                // the tracked coordinates.
                center.setLat(trackedPosition.a.a);
                center.setLng(trackedPosition.a.b);
                getMapHolder(ItemMapSearchActivity.this).showSearchResult(currentQuery.items, center, trackedPosition.b, true);
            }
        }

        // Writes the visible map area and zoom into the search condition
        public void applyMapBounds(ItemSearchCondition condition) {
            if (condition != null) {
                int defaultZoom = 12;
                condition.setZoom(12);
                CameraPosition position = googleMap.d();
                LatLng target = position.a;
                if (isValidLatLng(target)) {
                    condition.setLatLngCenter(target);
                    LatLngBounds bounds = googleMap.e().b().e;
                    condition.setLatLngNe(bounds.b);
                    condition.setLatLngSw(bounds.a);
                    condition.setZoom(clusterEnabled ? Math.round(position.b) : defaultZoom);
                }
            }
        }

        /**
         * A single id is matched against item markers by hid; two or more ids are matched against
         * whole clusters. Returns an empty list for null or empty ids.
         */
        public final List<g9.d_2> findMarkersByIds(List<String> ids) {
            List<g9.d_2> markers = new ArrayList<>();
            if (ids == null || ids.isEmpty()) {
                return markers;
            }
            if (ids.size() == 1) {
                String hid = ids.get(0);
                for (g9.d_2 key : itemMarkers.keySet()) {
                    MapItem item = itemMarkers.get(key);
                    if (String.valueOf(item.getHid()).equals(hid)) {
                        markers.add(key);
                    }
                }
                return markers;
            } else {
                for (g9.d_2 markerKey : clusterItemsByMarker.keySet()) {
                    wc.a_2<MapItem> cluster = clusterItemsByMarker.get(markerKey);
                    List<MapItem> items = new ArrayList<>();
                    items.addAll(cluster.b());
                    if (hasSameItems(ids, items)) {
                        markers.add(markerKey);
                    }
                }
                return markers;
            }
        }

        // Polls for up to five seconds and shows the result controls once the search is done
        public void scheduleCountdown() {
            if (clusterEnabled) {
                return;
            }
            final Runnable showResultControls = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 0 is View.VISIBLE. A missing view is ignored so the remaining steps
                        // still run.
                        ItemMapSearchActivity.this.findViewById(2131362676).setVisibility(0);
                    } catch (Exception e) {
                        // ignore
                    }
                    MapController.setBusy(MapController.this, true);
                    getListHolder(ItemMapSearchActivity.this).showSearchButton();
                    ItemMapSearchActivity.this.dismissLoading();
                }
            };
            new CountDownTimer(5000L, 1000L) {
                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (getFilterView(ItemMapSearchActivity.this).isResultReady()) {
                        showResultControls.run();
                        onFinish();
                    }
                }
            }.start();
        }

        /**
         * The output size is the intrinsic size times scale, so a 24x24 drawable at scale 2 gives
         * 48x48. Other drawable types and null give null.
         */
        public final Bitmap drawableToBitmap(Drawable drawable, int scale) {
            Bitmap bitmap;
            if (drawable == null) {
                bitmap = null;
            } else if (drawable instanceof o3.j_2) {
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

        public final g9.b_2 getCountIcon(int total, MapIconType type) {
            return getIcon(String.valueOf(total), type);
        }

        public final g9.b_2 getIcon(String text, MapIconType type) {
            return createIcon(text, type, false);
        }

        // Builds the pin icon with the given text drawn on it, caching bitmaps and descriptors
        public final g9.b_2 createIcon(String text, MapIconType type, boolean currentSelection) {
            Bitmap origBitmap = null;
            String iconName = text;
            switch (type) {
                case city:
                    if (cityIconCache.d(iconName) != null) {
                        return cityIconCache.d(iconName);
                    }
                    if (cityBitmaps.get(iconName) != null) {
                        origBitmap = cityBitmaps.get(iconName);
                    }
                    break;
                case area:
                    if (areaIconCache.d(iconName) != null) {
                        return areaIconCache.d(iconName);
                    }
                    if (areaBitmaps.get(iconName) != null) {
                        origBitmap = areaBitmaps.get(iconName);
                    }
                    break;
                case item:
                    // Item keys include the suffix, so "5" is stored as "5 筆" in both the bitmap
                    // map and the descriptor cache.
                    iconName = String.format("%s 筆", text);
                    if (currentSelection) {
                        if (selectedItemIconCache.d(iconName) != null) {
                            return selectedItemIconCache.d(iconName);
                        }
                        if (selectedItemBitmaps.get(iconName) != null) {
                            origBitmap = selectedItemBitmaps.get(iconName);
                        }
                    } else {
                        if (itemIconCache.d(iconName) != null) {
                            return itemIconCache.d(iconName);
                        }
                        if (itemBitmaps.get(iconName) != null) {
                            origBitmap = itemBitmaps.get(iconName);
                        }
                    }
                    break;
            }
            if (origBitmap == null) {
                float density = getResources().getDisplayMetrics().density;
                boolean isCity = type == MapIconType.city;
                boolean isArea = type == MapIconType.area;
                Bitmap source = null;
                if (isCity || isArea) {
                    Drawable drawable = n1.a_2.f(getAppContext(ItemMapSearchActivity.this), type.pinImageId);
                    if (drawable instanceof o3.j_2 || drawable instanceof VectorDrawable) {
                        source = drawableToBitmap(drawable, 1);
                    } else if (drawable instanceof BitmapDrawable) {
                        source = ((BitmapDrawable) drawable).getBitmap();
                        // Copied as mutable so it can be recycled below without touching the
                        // drawable's own bitmap.
                        source = source.copy(source.getConfig(), true);
                    }

                } else source = BitmapFactory.decodeResource(ItemMapSearchActivity.this.getResources(), currentSelection ? 2131230909 : type.pinImageId);
                Bitmap bitmap = source.copy(getPinBitmapConfig(), true);
                Canvas canvas = new Canvas(bitmap);
                origBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(origBitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                String labelText = iconName;
                String twoLinesData[] = null;
                int textLength = labelText.length();
                // Area text must hold a comma; the part before it is drawn as the first line and
                // the part after as the second. Without a comma, index 1 throws.
                if (isArea) {
                    twoLinesData = labelText.split(",");
                    int firstLineLength = twoLinesData[0].length();
                    int secondLineLength = twoLinesData[1].length();
                    textLength = secondLineLength > firstLineLength ? secondLineLength : firstLineLength;
                }
                // Sizes go by the longest line: 1 char is 18, 2 is 16, 3 is 14 and longer is 12,
                // times density. "5 筆" has 3 chars, so at density 2 the size is 28 px.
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
                // Ascent is negative, so this nudges the baseline below the centre by a sixth of
                // the text's vertical extent.
                int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 6));
                tempCanvas.drawBitmap(bitmap, 0, 0, paint);
                if (isArea) {
                    // The two area lines sit 8 dp above and 8 dp below the centre baseline.
                    float offsetXY = (density * 8);
                    tempCanvas.drawText(twoLinesData[0], xPos, yPos - offsetXY, paint);
                    tempCanvas.drawText(twoLinesData[1], xPos, yPos - (0 - offsetXY), paint);
                } else {

                    float textYOffset = (isCity ? 0 - (density * 0) : (density * 0));
                    tempCanvas.drawText(labelText, xPos, yPos - textYOffset, paint);
                }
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
                // Only the intermediate bitmaps are recycled; origBitmap stays in the map for
                // reuse.
                source.recycle();
                bitmap.recycle();
            }
            g9.b_2 result = null;
            try {
                result = g9.c_2.a(origBitmap);
                switch (type) {
                    case city:
                        cityIconCache.e(iconName, result);
                        break;
                    case area:
                        areaIconCache.e(iconName, result);
                        break;
                    case item:
                        if (currentSelection) {
                            selectedItemIconCache.e(iconName, result);
                        } else {
                            itemIconCache.e(iconName, result);
                        }
                        break;
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        public final int getRoundedZoom() {
            // -1 means no camera position has been recorded yet.
            return cameraPosition == null ? -1 : roundZoom(cameraPosition.b);
        }

    }
}
