/*
 * Hosts a MapView with id mapMain, forwards the fragment lifecycle to it, and keeps the GoogleMap
 * it delivers asynchronously in map. Subclasses call initMapAsync once the view exists. Until the
 * callback runs, map is null and the camera and marker methods silently do nothing. initMap turns
 * off the location button, toolbar and rotate gestures, then loads a night or gray day style
 * depending on isNight().
 */
package org.soldavio.strikecom.screen.fragment.base

import android.os.Bundle
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import org.soldavio.strikecom.R
import org.soldavio.strikecom.util.isNight

abstract class BaseMapFragment : BaseFragment() {

    /**
     * Null until getMapAsync delivers the map; every use goes through ?. so early calls are
     * dropped.
     */
    protected var map : GoogleMap? = null


    override fun initPresenterData(savedState: Bundle?, bundle: Bundle?) {
        super.initPresenterData(savedState, bundle)

        // MapView needs each lifecycle call forwarded from its host; onCreate is given the
        // saved state here.
        view?.findViewById<MapView>(R.id.mapMain)?.onCreate(savedState)


    }


    protected fun initMapAsync() {

        view?.findViewById<MapView>(R.id.mapMain)?.getMapAsync {

            initMap(it)


        }

    }


    protected open fun initMap(gMaps: GoogleMap) {
        map = gMaps

        //        GoogleMap Methods
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.uiSettings?.isMapToolbarEnabled = false
        map?.uiSettings?.isRotateGesturesEnabled = false

        //        Load Map Style
        map?.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                requireContext(),
                if (isNight()) R.raw.night_map else R.raw.day_gray_map
        ))
    }

    /**
     * Jumps the camera at once; initMySmoothLocation animates to the same kind of update instead.
     */
    fun initMyLocation(pos: CameraUpdate) {
        map?.moveCamera(pos)
    }

    fun initMySmoothLocation(pos: CameraUpdate) {
        map?.animateCamera(pos)
    }

    /**
     * Clears everything drawn on the map before adding the new markers, so an empty list leaves
     * the map blank.
     */
    open fun setData(markers: List<MarkerOptions>) {
        map?.clear()
        for (item in markers) {
            map?.addMarker(item)
        }
    }

    override fun onDestroyView() {
        // MapView teardown and pause run before super while the view is still reachable; start,
        // resume and stop run after super.
        view?.findViewById<MapView>(R.id.mapMain)?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<MapView>(R.id.mapMain)?.onLowMemory()
    }

    override fun onPause() {
        view?.findViewById<MapView>(R.id.mapMain)?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<MapView>(R.id.mapMain)?.onResume()
    }

    override fun onStart() {
        super.onStart()
        view?.findViewById<MapView>(R.id.mapMain)?.onStart()
    }

    override fun onStop() {
        super.onStop()
        view?.findViewById<MapView>(R.id.mapMain)?.onStop()
    }


}
