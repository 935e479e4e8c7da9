// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer of android-maps-utils 2.2.0 (it
// draws on a Google Map, a host SDK that can't run here). For each new set of clusters it takes its old markers off
// the map and adds new ones: a cluster of at least 4 items (the library's minimum) becomes one marker with a count
// icon, a smaller one one marker per item; subclasses decide through the library's overridable methods.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final GoogleMap map;
    private final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Integer, BitmapDescriptor> icons = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Called by ClusterManager with the clusters of the current zoom. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        onRemove();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                markers.add(marker);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    markers.add(marker);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** Takes this renderer's markers off the map. */
    public void onRemove() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null && item.getSnippet() != null) {
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        } else if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        } else if (item.getSnippet() != null) {
            markerOptions.title(item.getSnippet());
        }
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getDescriptorForCluster(cluster));
    }

    /** Called after an item's marker was added; the library's default does nothing more. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** Called after a cluster's marker was added; the library's default does nothing more. */
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /** A circle coloured by the size bucket, with the bucket's text ("5", "10+", "20+" ...), as the library draws. */
    protected BitmapDescriptor getDescriptorForCluster(Cluster<T> cluster) {
        int size = cluster.getSize();
        int bucket = size;
        for (int i = BUCKETS.length - 1; i >= 0 && size > BUCKETS[0]; i--) {
            if (size >= BUCKETS[i]) {
                bucket = BUCKETS[i];
                break;
            }
        }
        BitmapDescriptor icon = icons.get(bucket);
        if (icon == null) {
            int px = Math.round(40 * density);
            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x80FFFFFF);
            canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
            float hue = (300f - Math.min(bucket, 300f)) * (300f - Math.min(bucket, 300f)) / (300f * 300f) * 220f;
            paint.setColor(Color.HSVToColor(new float[]{hue, 1f, .6f}));
            canvas.drawCircle(px / 2f, px / 2f, px / 2f - 3 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            String text = bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
            canvas.drawText(text, px / 2f, px / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(bucket, icon);
        }
        return icon;
    }
}
