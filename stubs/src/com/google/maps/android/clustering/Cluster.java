// Stand-in for com.google.maps.android.clustering.Cluster of android-maps-utils 2.2.0 (host SDK, with Google Maps):
// the items a ClusterManager grouped into one grid cell.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
