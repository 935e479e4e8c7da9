/*
 * Shows a map centered on a location supplied by a MapDataSource and reports map taps back to that
 * source. The center gets a default marker, and each MapPoint gets a round orange marker with its
 * count drawn in it. The constructor waits 100 ms and, unless the Activity is finishing,
 * initializes Maps and drives the MapView through onCreate, onStart and onResume itself. After
 * that, setupMap requests the GoogleMap asynchronously. Exceptions during initialization and
 * during map setup are logged by message and swallowed. Marker icons are drawn into a bitmap sized
 * in density-independent units, with the text size chosen by the count's digit count.
 */
package com.zennotia.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import java.util.List;

public class StoreMapView extends MapView {

    public static final Logger log = LoggerFactory.getLogger(StoreMapView.class);

    /**
     * An immutable location plus a count, which is drawn inside its marker and also used as the
     * marker title.
     */
    public static class MapPoint {
        public final double latitude;
        public final double longitude;
        public final int count;

        public MapPoint(double latitude, double longitude, int count) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.count = count;
        }
    }

    /**
     * Host-side supplier of the saved state for onCreate, the camera center, the count markers and
     * the tap callback.
     */
    public interface MapDataSource {
        Bundle getSavedState();
        LatLng getCenter();
        List<MapPoint> getMarkers();
        void onLocationPicked(View mapView, double latitude, double longitude);
    }

    public MapDataSource dataSource;

    /**
     * The context must be an Activity, because the delayed runnable casts getContext() to
     * Activity.
     */
    public StoreMapView(final Context context, final MapDataSource dataSource) {
        super(context);
        this.dataSource = dataSource;

        //延遲 100ms 後再初始化地圖
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) StoreMapView.this.getContext();
                // Skips all initialization if the Activity started finishing during the 100 ms
                // delay.
                if (activity.isFinishing()) {
                    return; //偵測到正在關閉，不再做初始化
                }
                try {
                    MapsInitializer.initialize(context);//初始化 MapsInitializer
                    // The lifecycle is driven here in create, start, resume order, and setupMap
                    // runs only after all three return. Any exception stops the sequence at that
                    // step.
                    StoreMapView.this.onCreate(dataSource.getSavedState());
                    StoreMapView.this.onStart();
                    StoreMapView.this.onResume();
                    StoreMapView.this.setupMap();
                } catch (Exception e) { //Google Play API 如果失敗，也不要連帶 App Crash 了
                    log.error(e.getMessage());
                    return;
                }
            }
        }, 100);
    }

    /**
     * Thin wrapper over buildMarkerBitmap, called once per MapPoint in setupMap.
     */
    public static BitmapDescriptor createMarkerIcon(Context context, int count) {
        return buildMarkerBitmap(context, count);
    }

    public static BitmapDescriptor buildMarkerBitmap(Context context, int count) {
        int baseSize = 36;

        //取得 dpi 倍數
        float densityScale = context.getResources().getDisplayMetrics().density;
        // A 36dp square converted to pixels and truncated. For example, density 2.0 gives 72px and
        // density 1.5 gives 54px.
        int bitmapSize = (int)(baseSize * densityScale);

        //建立畫布
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //定義圖案顏色 #FF8A00
        Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setColor(Color.parseColor("#FF8A00"));
        paintFill.setStyle(Paint.Style.FILL);

        float cx = bitmapSize / 2f;
        float cy = bitmapSize / 2f;
        // The radius is 2px short of half the size. For example, a 72px bitmap gives center 36 and
        // radius 34, and the 2dp white stroke is drawn centered on that same circle.
        float radius = bitmapSize / 2f - 2f;

        //繪製實心圓形
        canvas.drawCircle(cx, cy, radius, paintFill);

        //繪製外框 白色
        Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setColor(Color.WHITE);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(2f * densityScale); //2dp 寬線條
        canvas.drawCircle(cx, cy, radius, paintBorder);

        //定義文字參數 並繪製文字
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.WHITE); //文字顏色
        paintText.setTextAlign(Paint.Align.CENTER);

        //一位數 16dp、兩位數 14dp、三位數以上 11dp
        String text = String.valueOf(count);
        // Size is chosen by the length of the decimal string, so a negative count such as -5 has
        // two characters and gets the 14dp size.
        if (text.length() <= 1) {
            paintText.setTextSize(16 * densityScale);
        } else if (text.length() == 2) {
            paintText.setTextSize(14 * densityScale);
        } else {
            paintText.setTextSize(11 * densityScale);
        }

        //以 ascent 與 descent 讓文字垂直置中
        float textY = cy - (paintText.descent() + paintText.ascent()) / 2;
        canvas.drawText(text, cx, textY, paintText);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void setupMap() {
        // dataSource must be non-null when the map becomes ready, because getCenter and getMarkers
        // are called on it directly.
        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    LatLng center = dataSource.getCenter();

                    UiSettings googleMapOptions = googleMap.getUiSettings();
                    googleMapOptions.setMyLocationButtonEnabled(false);
                    googleMapOptions.setZoomControlsEnabled(false);
                    googleMapOptions.setCompassEnabled(false);

                    googleMap.setMapType(1);
                    // The camera jumps without animation to the center at zoom level 16.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));//將目標位置放大

                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker mapMarkerKey) {
                            // Returning true consumes every marker tap, so the map's default
                            // marker-tap behavior does not run.
                            return true;
                        }
                    });

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // Any tap on the map, but not on a marker, passes its coordinates to
                            // the data source.
                            if (dataSource == null) {
                                return;
                            }
                            dataSource.onLocationPicked(StoreMapView.this, latLng.latitude, latLng.longitude);
                        }
                    });

                    // The center marker uses the default icon and has its info window shown right
                    // away.
                    googleMap.addMarker(new MarkerOptions()
                                    .position(center)
                    ).showInfoWindow();

                    // A null list draws no count markers. Each entry gets its own freshly drawn
                    // bitmap icon, and its count is used as the marker title.
                    List<MapPoint> markers = dataSource.getMarkers();
                    if (markers != null) {
                        Context context = StoreMapView.this.getContext();
                        for (MapPoint info : markers) {
                            LatLng point = new LatLng(info.latitude, info.longitude);
                            BitmapDescriptor icon = createMarkerIcon(context, info.count);
                            googleMap.addMarker(new MarkerOptions()
                                    .position(point)
                                    .icon(icon)
                                    .title(String.valueOf(info.count))
                            );
                        }
                    }
                } catch (Exception e) { //Google Play API 如果失敗，也不要連帶 App Crash 了
                    // Only the exception's message is logged, so the stack trace is lost.
                    log.error(e.getMessage());
                    return;
                }
            }

        });
    }
}
