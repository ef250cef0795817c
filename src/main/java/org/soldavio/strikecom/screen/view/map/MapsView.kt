/*
 * Declares the screen contract for a map of events. It takes prepared marker options, a date
 * range, a list of Event items to show, and camera updates. Navigation is requested back through
 * Bundle, Intent or share-link calls.
 */
package org.soldavio.strikecom.screen.view.map

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.MarkerOptions
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.view.base.BaseView

interface MapsView: BaseView {
    fun setData(markers: List<MarkerOptions>)
    fun setDate(start: Long, end: Long)
    fun showInfoItems(items: List<Event>)
    /**
     * Both location calls take a ready CameraUpdate, so the implementation only applies a position
     * and does not compute one.
     */
    fun initMyLocation(position: CameraUpdate)
    fun initMySmoothLocation(position: CameraUpdate)
    fun openItemScreen(bundle: Bundle)
    fun openMessagesScreen(bundle: Bundle)
    fun openIntent(intent: Intent)
    fun openShare(deepLink: String)
    fun firstLoad()
}
