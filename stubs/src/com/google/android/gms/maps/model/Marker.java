// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (host SDK): a marker that
// GoogleMap.addMarker put on the map. It keeps its position, title, snippet, icon and tag; remove() takes it off.
// getIcon() is a hook for tests (not real API).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> onMap;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: onMap is the map's marker collection, which remove() leaves. */
    public Marker(MarkerOptions options, Collection<Marker> onMap) {
        this.onMap = onMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Test hook (not in the real SDK): the icon last given, null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        infoWindowShown = false;
        synchronized (onMap) {
            onMap.remove(this);
        }
    }

    /** As on the map, one info window at a time, and only for a marker on the map that has a title. */
    public void showInfoWindow() {
        synchronized (onMap) {
            if (title == null || !onMap.contains(this)) {
                return;
            }
            for (Marker other : onMap) {
                other.infoWindowShown = false;
            }
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
