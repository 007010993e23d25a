// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps, Play services).
// Holds the marker image; the stand-in map does not draw it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
