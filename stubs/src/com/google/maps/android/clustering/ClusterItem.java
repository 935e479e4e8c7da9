// Stand-in for com.google.maps.android.clustering.ClusterItem of android-maps-utils 2.2.0 (it draws on a Google Map,
// a host SDK that can't run here): an item a ClusterManager places on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
