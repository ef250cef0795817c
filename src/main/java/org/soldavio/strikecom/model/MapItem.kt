/*
 * Holds one clustered map point with a fixed position and an optional title, snippet and icon.
 * Only the five-argument constructor fills these optional fields; the two-argument form leaves
 * them null, so the renderer has to handle a missing snippet and icon.
 */
package org.soldavio.strikecom.model

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class MapItem : ClusterItem {

    private val mPosition : LatLng
    private var mTitle : String? = null
    private var mSnippet : String? = null
    private var mIcon : BitmapDescriptor? = null

    constructor(lat: Double, lng: Double) {
        mPosition = LatLng(lat, lng)
    }

    constructor(lat: Double, lng: Double, title: String, snippet: String, icon: BitmapDescriptor) {
        mPosition = LatLng(lat, lng)
        mTitle = title
        mSnippet = snippet
        mIcon = icon

    }

    override fun getPosition(): LatLng {
        return mPosition
    }

    override fun getTitle(): String? {
        return mTitle
    }

    override fun getSnippet(): String? {
        return mSnippet
    }

    /**
     * Not part of ClusterItem; the renderer reads it and uses a default drawable when it is null.
     */
    fun getIcon() : BitmapDescriptor? {
        return mIcon
    }
}
