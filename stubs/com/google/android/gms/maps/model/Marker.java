// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, Play services).
// Made by GoogleMap.addMarker; keeps its position and title.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    /** Used by the stand-in GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }
}
