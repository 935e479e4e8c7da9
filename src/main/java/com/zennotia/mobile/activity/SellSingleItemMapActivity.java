/*
 * Shows one location on a Google map with a titled marker. Once the map fragment delivers the map
 * asynchronously, the "lat", "lng" and "hName" extras are read, the marker is placed, and the
 * camera is centred on it. Bad coordinates show a toast and close the screen after 3 seconds, and
 * tapping the marker's info window also closes it. onDestroy releases the toolbar and clears the
 * map.
 */
package com.zennotia.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.zennotia.mobile.R;
import com.zennotia.mobile.ui.ToolbarController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

public class SellSingleItemMapActivity extends TypedActivity {
    /** Map Object */
    public GoogleMap map;
    /**
     * Null until onMapReady parses the "lat" extra.
     */
    public Double latitude;
    public Double longitude;
    public String areaName;

    public ToolbarController progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_sell_singleitem_detail_map);
        try {
            Bundle extras = this.getIntent().getExtras();
            // The title is set to the loading text, then emptied, and the bar is made transparent.
            progress = new ToolbarController(this).setTitle(getString(R.string.loading));
            progress.setTitle("");
            progress.makeTransparent();

            FragmentManager fm = getSupportFragmentManager();
            Fragment frg = fm.findFragmentById(R.id.map);
            // R.id.map must hold a SupportMapFragment. Otherwise the cast or the getMapAsync call
            // throws, and the outer catch closes the screen.
            SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            smf.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap readyMap) {
                    map = readyMap;
                    try {
                        // Double.valueOf throws on a missing or non-numeric extra, which leads to
                        // the toast and delayed finish below.
                        latitude = Double.valueOf(extras.getString("lat"));
                        longitude = Double.valueOf(extras.getString("lng"));
                        areaName = extras.getString("hName");
                        SellSingleItemMapActivity.this.addMarker();
                    } catch ( Exception e ) {
                        LOG.warn(e.getMessage());
                        showToast(getString(R.string.msg_service_exception));
                        // The 3000 ms delay leaves the toast visible before the screen closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SellSingleItemMapActivity.this.finish();
                            }
                        }, 3000);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            Toast.makeText(this, getString(R.string.msg_service_exception), Toast.LENGTH_LONG).show();
        }
    }



    /** Adds the marker and moves the camera to it */
    private void addMarker() {
        // normal map type
        map.setMapType(1);
        map.setOnInfoWindowClickListener( new FinishOnErrorListener() );

        // Opens the info window at once, so the area name shows without a tap.
        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(areaName)).showInfoWindow();

        // Centres the camera on the marker at zoom 17.
        CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(
                new LatLng(latitude, longitude), 17);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // map is still null if the screen closes before onMapReady; the resulting
        // NullPointerException is caught so super.onDestroy still runs.
        progress.release();
        try{
            map.clear();
            map = null;
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Closes the screen on any info window click.
     */
    public class FinishOnErrorListener implements GoogleMap.OnInfoWindowClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {
            SellSingleItemMapActivity.this.finish();
        }

    }
}
