/*
 * Stand-in for Google Maps (play-services-maps): a marker image, remembering what it was made
 * from (a drawable resource id, a bitmap, or the hue of a default marker) so a test can tell
 * icons apart.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Objects;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, Float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 when not made from a resource. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null when not made from a bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue of a default marker, or null when not a default marker. */
    public Float getHue() {
        return hue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) return false;
        BitmapDescriptor other = (BitmapDescriptor) o;
        return resourceId == other.resourceId && bitmap == other.bitmap && Objects.equals(hue, other.hue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, System.identityHashCode(bitmap), hue);
    }

    @Override
    public String toString() {
        if (bitmap != null) return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        if (hue != null) return "BitmapDescriptor{defaultMarker hue=" + hue + "}";
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
