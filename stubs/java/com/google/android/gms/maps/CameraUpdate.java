/*
 * Stand-in for Google Maps (play-services-maps): a camera move (to a point, to a point and zoom, or
 * to fit a box), worked out by GoogleMap against its current camera and its size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move on a map of width x height pixels. Zoom z shows the world
     * (Web Mercator) 256 dp * 2^z wide, so a box fits at the largest zoom that keeps both of its
     * spans inside the map less the padding.
     */
    CameraPosition applyTo(CameraPosition current, int width, int height, float density) {
        if (bounds == null) return new CameraPosition(target, zoom != null ? zoom : current.zoom);
        double dx = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
        double dy = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
        double world = 256.0 * density;
        double zoomX = log2(Math.max(1, width - 2 * padding) / (world * dx));
        double zoomY = log2(Math.max(1, height - 2 * padding) / (world * dy));
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
    }

    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    @Override
    public String toString() {
        if (bounds != null) return "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}";
        return "CameraUpdate{target=" + target + (zoom != null ? ", zoom=" + zoom : "") + "}";
    }
}
