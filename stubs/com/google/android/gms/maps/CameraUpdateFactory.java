// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps, Play services).
// Only the updates the app asks for. Zoom follows the usual web-map scale: the whole world is
// 256 dp wide at zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                return new CameraPosition(latLng, clamp(zoom), current.tilt, current.bearing);
            }
        });
    }

    /** Centres the bounds and picks the largest zoom at which they fit inside the padding (px). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                float paddingDp = padding / density;
                double w = Math.max(1, widthDp - 2 * paddingDp);
                double h = Math.max(1, heightDp - 2 * paddingDp);
                double dx = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
                if (dx < 0) {
                    dx += 1;
                }
                double dy = Math.abs(y(bounds.southwest.latitude) - y(bounds.northeast.latitude));
                double zoom = MAX_ZOOM;
                if (dx > 0) {
                    zoom = Math.min(zoom, log2(w / (256 * dx)));
                }
                if (dy > 0) {
                    zoom = Math.min(zoom, log2(h / (256 * dy)));
                }
                return new CameraPosition(bounds.getCenter(), clamp((float) zoom), 0, 0);
            }
        });
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
