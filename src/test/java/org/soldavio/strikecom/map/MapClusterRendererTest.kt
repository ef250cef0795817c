/*
 * One Robolectric test that wires a ClusterManager to MapClusterRenderer on the map of a MapView.
 * A local show helper clears the manager, adds items and clusters, and the test then checks the
 * map's markers. The cluster label has no accessor, so reflection reads the renderer's
 * mClusterIconGenerator and that generator's contentView TextView, which holds the last label
 * drawn.
 */
package org.soldavio.strikecom.map

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.ui.IconGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.model.MapClusterRenderer
import org.soldavio.strikecom.model.MapItem

@RunWith(RobolectricTestRunner::class)
class MapClusterRendererTest {
    private fun item(id: Int, lat: Double, lng: Double) =
        MapItem(lat, lng, "c$id", "$id", BitmapDescriptorFactory.fromResource(R.drawable.ic_green_power))

    @Test
    fun singleItemsKeepTheirIconAndClustersCountDistinctPlacesUpTo99Plus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var map: GoogleMap? = null
        MapView(activity).getMapAsync { map = it }
        // Running the main looper lets the getMapAsync callback set map before it is used below.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = ClusterManager<MapItem>(activity, map)
        val renderer = MapClusterRenderer(activity, map!!, manager)
        // The renderer is set before any cluster call, so every drawing goes through it.
        manager.renderer = renderer
        // The label the renderer last drew on a cluster icon.
        val generator = MapClusterRenderer::class.java.getDeclaredField("mClusterIconGenerator").apply { isAccessible = true }
        val content = IconGenerator::class.java.getDeclaredField("contentView").apply { isAccessible = true }
        fun show(items: List<MapItem>) {
            manager.clearItems()
            manager.addItems(items)
            manager.cluster()
        }
        fun label() = content.get(generator.get(renderer)) as TextView

        // One item alone is a marker with its own icon, found by its id.
        show(listOf(item(7, 10.0, 10.0)))
        val marker = map!!.markers.single()
        assertEquals(R.drawable.ic_green_power, marker.icon.resourceId)
        // The lookup goes by item id: 7 is found and the unknown 8 gives null.
        assertSame(marker, renderer.getMarker(7))
        assertNull(renderer.getMarker(8))

        // Three items, two of them at one place: one cluster labelled with the two places.
        show(listOf(item(1, 10.0, 10.0), item(2, 10.0, 10.0), item(3, 10.01, 10.01)))
        assertEquals(1, map!!.markers.size)
        assertNull(map!!.markers[0].snippet)
        assertEquals("2", label().text.toString())
        assertEquals(18f, label().textSize / activity.resources.displayMetrics.scaledDensity, 0.01f)

        // Over 99 places: "99+" in a smaller size.
        show((1..120).map { item(it, 10.0 + it / 1000.0, 10.0) })
        assertEquals("99+", label().text.toString())
        assertEquals(12f, label().textSize / activity.resources.displayMetrics.scaledDensity, 0.01f)
    }
}
