/*
 * Shows a map on which the user picks a point, and returns the result to the calling activity.
 * Once the map is ready, each stop of the camera asks the presenter for the address at the map
 * centre. Any new camera move hides the shown address until the next address arrives. The
 * presenter then positions the camera, and when the user presses send it returns a bundle through
 * onSave, which sets the activity result and finishes. The embedded map view gets every lifecycle
 * event forwarded to it.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import kotlinx.android.synthetic.main.fragment_choose_location.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.setting.ChooseLocationPresenter
import org.soldavio.strikecom.screen.view.setting.ChooseLocationView

class ChooseLocationFragment : BaseFragment(), ChooseLocationView {

    /**
     * Stays null until getMapAsync delivers the map, so an initMyLocation call before that is
     * silently dropped by the safe calls.
     */
    private var map: GoogleMap? = null

    override fun getLayout(): Int = R.layout.fragment_choose_location

    init {
        // The presenter is resolved at construction with this fragment as its view, so it exists
        // before any lifecycle callback uses it.
        presenter = App.kodein.direct.instance<ChooseLocationView, ChooseLocationPresenter>(arg = this)
    }

    /**
     * Listeners are attached before initPosition, so the first camera move from the presenter
     * already triggers an address load.
     */
    private fun initMap(gMaps: GoogleMap?) {
        map = gMaps
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.uiSettings?.isMapToolbarEnabled = false

        map?.setOnCameraIdleListener {
            (presenter as ChooseLocationPresenter?)?.loadAddress(map?.cameraPosition?.target)
        }

        map?.setOnCameraMoveStartedListener {
            // Hides the stale address while moving; initAddress shows it again.
            txtAddress?.visibility = View.GONE
        }

        (presenter as ChooseLocationPresenter?)?.initPosition()
    }


    override fun initPresenterData(savedState: Bundle?, bundle: Bundle?) {
        super.initPresenterData(savedState, bundle)
        // The map view must receive onCreate with the saved state before the other forwarded
        // lifecycle calls.
        mapMain?.onCreate(savedState)
    }

    override fun initAddress(address: String) {
        txtAddress?.text = address
        txtAddress?.visibility = View.VISIBLE
    }

    override fun initMyLocation(pos: CameraUpdate) {
        map?.moveCamera(pos)
    }

    override fun initListeners() {
        // initMap runs asynchronously once the map is ready.
        mapMain?.getMapAsync { initMap(it) }
        btnSend?.setOnClickListener { (presenter as ChooseLocationPresenter?)?.onSave() }
    }

    override fun onDestroyView() {
        // The map view is destroyed before super so that the view still exists.
        mapMain?.onDestroy()
        super.onDestroyView()
    }

    override fun onPause() {
        mapMain?.onPause()
        super.onPause()
    }

    override fun onSave(bundle: Bundle) {
        val intent = Intent()
        // Whatever the presenter put in the bundle travels back as intent extras.
        intent.putExtras(bundle)
        // result code read by the calling screen
        activity?.setResult(ChooseLocationActivity.CODE_GET_LOCATION, intent)
        activity?.finish()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapMain?.onLowMemory()
    }

    override fun onResume() {
        super.onResume()
        mapMain?.onResume()
    }

    override fun onStart() {
        super.onStart()
        mapMain?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapMain?.onStop()
    }

}
