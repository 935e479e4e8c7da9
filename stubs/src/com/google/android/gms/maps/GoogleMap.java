// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (host SDK: the real map draws with
// Google Play services, which can't run here). This map keeps everything in memory: markers, camera (target and
// zoom), map type, UI settings and listeners. moveCamera / animateCamera change the camera at once and then, posted
// on the main looper, run the camera-move and camera-idle listeners (once for moves made in a row).
// getProjection() works out screen positions and the visible region from the camera and a fixed viewport: the
// size and density of the display. Hooks for tests (not real API): getMarkers(), clickMarker(Marker) (a tap on a
// marker, as the SDK handles it), clickMap(LatLng) and clickInfoWindow(Marker).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    final int viewportWidth;
    final int viewportHeight;
    final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0D, 0.0D), MIN_ZOOM);
    private float minZoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean cameraEventPending;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    /** Made by SupportMapFragment and MapView; context may be null (a fragment not attached yet). */
    GoogleMap(Context context) {
        this.context = context;
        DisplayMetrics metrics = (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
        this.viewportWidth = metrics.widthPixels;
        this.viewportHeight = metrics.heightPixels;
        this.density = metrics.density;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    /** Removes every marker. */
    public final void clear() {
        for (Marker marker : getMarkers()) {
            marker.remove();
        }
    }

    public final void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(camera, this));
    }

    /** The animation takes no time here: the camera is at its end at once. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        return new Projection(camera, viewportWidth, viewportHeight, density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (camera.zoom < minZoom) {
            setCamera(camera);
        }
    }

    /** As on a device, showing the user's location needs a location permission. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Test hook (not in the real SDK): the markers now on the map, in the order they were added. */
    public final List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    /**
     * Test hook (not in the real SDK): a tap on a marker. The marker-click listener runs; unless it returns true,
     * the SDK's default follows: the marker's info window opens and the camera moves to the marker.
     */
    public final void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Test hook (not in the real SDK): a tap on the map away from markers; it closes an open info window. */
    public final void clickMap(LatLng point) {
        for (Marker marker : getMarkers()) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Test hook (not in the real SDK): a tap on a marker's open info window. */
    public final void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null && marker.isInfoWindowShown()) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void setCamera(CameraPosition position) {
        float zoom = Float.isNaN(position.zoom) ? minZoom : Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom);
        if (cameraEventPending) {
            return;
        }
        cameraEventPending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraEventPending = false;
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }
}
