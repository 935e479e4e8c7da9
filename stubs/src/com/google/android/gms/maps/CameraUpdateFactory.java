// Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK (host SDK). newLatLngBounds
// fits the bounds into the given size with Web-Mercator math, as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, map) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((current, map) -> new CameraPosition(target, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, map) -> new CameraPosition(target, zoom));
    }

    /** The camera that shows bounds, centred, inside width x height pixels less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, map) -> {
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double east = Projection.mercatorX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0D;
            }
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            LatLng center = Projection.toLatLng((west + east) / 2.0D, (north + south) / 2.0D);
            double tile = Projection.TILE_SIZE * map.density;
            double zoomX = Math.log((width - 2.0D * padding) / ((east - west) * tile)) / Math.log(2.0D);
            double zoomY = Math.log((height - 2.0D * padding) / ((south - north) * tile)) / Math.log(2.0D);
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
        });
    }
}
