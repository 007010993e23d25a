// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, Play services).
// The stand-in map has no gestures; the setting is ignored.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
