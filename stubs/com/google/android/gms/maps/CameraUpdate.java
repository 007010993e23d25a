// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, Play services).
// Made by CameraUpdateFactory; turns the current camera and the map's size into the new camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
