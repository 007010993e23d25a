// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps, Play services).
// As with the real class, the constructor throws IllegalArgumentException when the southwest
// corner's latitude is above the northeast corner's.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The middle; across the 180th meridian when the west longitude is greater than the east. */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double lng;
        if (southwest.longitude <= northeast.longitude) {
            lng = (southwest.longitude + northeast.longitude) / 2;
        } else {
            lng = (southwest.longitude + northeast.longitude + 360) / 2;
        }
        return new LatLng(lat, lng);
    }
}
