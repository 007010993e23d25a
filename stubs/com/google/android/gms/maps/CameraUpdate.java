// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, Play services).
// Made by CameraUpdateFactory; holds the point the camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
