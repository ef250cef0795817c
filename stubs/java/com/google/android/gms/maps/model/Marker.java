/*
 * Stand-in for Google Maps (play-services-maps): a marker shown on a GoogleMap, made by
 * GoogleMap.addMarker; it keeps what it shows and leaves the map's marker list on remove().
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> shownOn;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private float alpha = 1f;
    private float rotation;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        zIndex = options.getZIndex();
    }

    public void remove() {
        shownOn.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon set last (null is the default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public String toString() {
        return "Marker{" + title + ", " + snippet + ", " + position + ", " + icon + "}";
    }
}
