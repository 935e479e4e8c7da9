// Stand-in for com.google.maps.android.clustering.ClusterManager of android-maps-utils 2.2.0 (it draws on a Google
// Map, a host SDK that can't run here). It clusters for real, with a grid like the library's GridBasedAlgorithm:
// at the camera's zoom the world is cut into cells 100 dp wide, and the items of one cell form one Cluster (placed
// at the cell's centre). The renderer then draws each cluster as one marker or as one marker per item. It is the
// map's camera-idle listener: onCameraIdle clusters again when the zoom changed. cluster() works at once here,
// where the library works on a background thread and draws a moment later.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener {
    private static final double GRID_SIZE = 100.0D;

    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private DefaultClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** Takes the old renderer's markers off the map and draws the clusters again with the new one. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        cluster();
    }

    public boolean addItem(T item) {
        synchronized (items) {
            return items.add(item);
        }
    }

    public boolean addItems(Collection<T> newItems) {
        synchronized (items) {
            return items.addAll(newItems);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /** Groups the items at the camera's current zoom and hands the clusters to the renderer. */
    public void cluster() {
        renderer.onClustersChanged(getClusters(map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        if (previousCameraPosition == null || previousCameraPosition.zoom != position.zoom) {
            previousCameraPosition = position;
            cluster();
        }
    }

    private Set<Cluster<T>> getClusters(float zoom) {
        long numCells = (long) Math.ceil(256.0D * Math.pow(2.0D, (long) zoom) / GRID_SIZE);
        Map<Long, GridCluster<T>> cells = new LinkedHashMap<>();
        synchronized (items) {
            for (T item : items) {
                LatLng position = item.getPosition();
                double sin = Math.max(-0.9999D, Math.min(0.9999D, Math.sin(Math.toRadians(position.latitude))));
                long x = (long) Math.floor((position.longitude / 360.0D + 0.5D) * numCells);
                long y = (long) Math.floor((0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / (4.0D * Math.PI)) * numCells);
                long key = x * numCells + y;
                GridCluster<T> cell = cells.get(key);
                if (cell == null) {
                    double cellY = (y + 0.5D) / numCells;
                    double latitude = 90.0D - Math.toDegrees(2.0D * Math.atan(Math.exp((cellY - 0.5D) * 2.0D * Math.PI)));
                    cell = new GridCluster<>(new LatLng(latitude, ((x + 0.5D) / numCells - 0.5D) * 360.0D));
                    cells.put(key, cell);
                }
                cell.items.add(item);
            }
        }
        return new LinkedHashSet<Cluster<T>>(cells.values());
    }

    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        private final List<T> items = new ArrayList<>();

        GridCluster(LatLng center) {
            this.center = center;
        }

        @Override
        public LatLng getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String toString() {
            return "StaticCluster{mCenter=" + center + ", mItems.size=" + items.size() + "}";
        }
    }
}
