// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (host SDK): a camera move that
// CameraUpdateFactory describes and GoogleMap.moveCamera / animateCamera applies to the current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
