/*
 * Customizes how map items and their clusters are drawn on a GoogleMap. Each single item first
 * gets a red default pin. Once its marker exists, that marker takes the item's own icon, or a
 * fallback drawable if the item has none, and is stored under the id parsed from the item's
 * snippet so getMarker can find it later. Any group of two or more items is drawn as one cluster,
 * whose icon is a circular text label built by a shared IconGenerator and showing how many
 * distinct positions the group holds.
 */
package org.soldavio.strikecom.model

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

import org.soldavio.strikecom.R

class MapClusterRenderer(private val context: Context, googleMap: GoogleMap, clusterManager: ClusterManager<MapItem>) : DefaultClusterRenderer<MapItem>(context, googleMap, clusterManager) {
    /**
     * One generator is reused for every cluster icon; each render replaces its content view before
     * makeIcon is called.
     */
    private val mClusterIconGenerator: IconGenerator = IconGenerator(context)
    /**
     * Maps each item id to the last marker rendered for it, so a re-rendered item overwrites its
     * earlier entry.
     */
    private val markers: HashMap<Long?, Marker?> = HashMap()
    /**
     * Runs after the marker has been added to the map, so it replaces the red pin set in
     * onBeforeClusterItemRendered.
     */
    override fun onClusterItemRendered(mapItem: MapItem?, marker: Marker?) {
        if (marker != null) {
            var bitmapDescriptor = mapItem?.getIcon()
            if (bitmapDescriptor == null) {
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_black_power)
            }
            marker.setIcon(bitmapDescriptor)
        }

        // Markers are keyed by the numeric id stored in the item's snippet
        markers[mapItem?.snippet?.toLong() ?: 0] = marker
        super.onClusterItemRendered(mapItem, marker)
    }

    /**
     * Returns null for ids that were never rendered or were stored with a null marker.
     */
    fun getMarker(id: Long): Marker? {
        return markers[id]
    }

    override fun onBeforeClusterRendered(cluster: Cluster<MapItem>, markerOptions: MarkerOptions) {
        // Count only distinct positions within the cluster
        val filtered: MutableSet<LatLng> = HashSet()
        // Items that share an exact LatLng are counted once, so three items with two at the same
        // spot give a label of 2.
        val iterator: Iterator<MapItem> = cluster.items.iterator()
        var count = 0
        while (iterator.hasNext()) {
            val latLng = iterator.next().position
            if (filtered.contains(latLng)) {
                continue
            }
            filtered.add(latLng)
            ++count
        }

        val tv = TextView(context)
        // Counts above 99 are capped, for example 150 shows as 99+ at the smaller 12sp size so it
        // fits the circle.
        tv.text = if (count > 99) "99+" else count.toString()
        tv.setBackgroundResource(R.drawable.bg_circle_pin)
        tv.typeface = ResourcesCompat.getFont(context, R.font.title)
        tv.gravity = Gravity.CENTER
        tv.setTextColor(ContextCompat.getColor(context, R.color.white))
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, if(count > 99) 12f else 18f)
        mClusterIconGenerator.setColor(ContextCompat.getColor(context, R.color.primary_dark))
        mClusterIconGenerator.setContentView(tv)
        // Removing the generator's own bubble leaves the TextView's circle drawable as the only
        // visible background.
        mClusterIconGenerator.setBackground(null)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon()))
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MapItem>?): Boolean {
        // A null cluster counts as size 0; two items at one position still form a cluster even
        // though its label reads 1.
        return (cluster?.size ?: 0) > 1
    }

    override fun onBeforeClusterItemRendered(item: MapItem?, markerOptions: MarkerOptions?) {
        val bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)
        markerOptions?.icon(bitmapDescriptor)
    }

}
