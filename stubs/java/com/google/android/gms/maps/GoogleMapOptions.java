/*
 * Stand-in for Google Maps (play-services-maps): options a MapView may be made with; the app only
 * passes them through its MapView constructor, so they hold nothing.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
