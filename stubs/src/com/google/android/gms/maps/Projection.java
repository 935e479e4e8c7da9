// Stand-in for com.google.android.gms.maps.Projection of the Google Maps SDK (host SDK): screen <-> LatLng for
// the camera at the time GoogleMap.getProjection() was called, with Web-Mercator math over the map's viewport
// (the camera target sits in its centre; the world is 256 dp wide at zoom 0, twice as wide at each zoom step).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256.0D;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    /** The world's width in pixels at the camera's zoom. */
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * density * Math.pow(2.0D, camera.zoom);
    }

    /** Longitude to world x in [0, 1). */
    static double mercatorX(double longitude) {
        return longitude / 360.0D + 0.5D;
    }

    /** Latitude to world y in [0, 1], 0 at the top (about 85.05 N). */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999D, Math.min(0.9999D, Math.sin(Math.toRadians(latitude))));
        return 0.5D - Math.log((1.0D + sin) / (1.0D - sin)) / (4.0D * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        double latitude = 90.0D - Math.toDegrees(2.0D * Math.atan(Math.exp((y - 0.5D) * 2.0D * Math.PI)));
        return new LatLng(latitude, (x - 0.5D) * 360.0D);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        // The shorter way round the world.
        dx = dx - Math.floor(dx + 0.5D);
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        return new Point((int) Math.round(width / 2.0D + dx * worldSize), (int) Math.round(height / 2.0D + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(camera.target.longitude) + (point.x - width / 2.0D) / worldSize;
        double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0D) / worldSize;
        return toLatLng(x, Math.max(0.0D, Math.min(1.0D, y)));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds;
        if (width >= worldSize) {
            // The whole world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0D), new LatLng(farLeft.latitude, 179.99999999D));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
