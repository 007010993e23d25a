// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps, Play services).
// A marker image; the stand-in map does not draw it, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
