// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps, Play services).
// Only the centre the app reads.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
