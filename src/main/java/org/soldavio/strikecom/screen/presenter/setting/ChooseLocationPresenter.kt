/*
 * Keeps track of a map point and its address while the user picks a location, then returns both to
 * the caller. initData reads the starting coordinates and address from the arguments. initPosition
 * moves the camera to the point, or shows the address if there is no point. loadAddress stores
 * each new point and, in address mode, reverse-geocodes it through AddressManager, whose onAddress
 * callback updates the label. onSave writes the result back under the same keys it was read from.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.content.Context
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.net.ApiIAddress
import org.soldavio.strikecom.net.manager.fields.AddressManager
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.setting.ChooseLocationView

class ChooseLocationPresenter(view: ChooseLocationView) : BasePresenter(view),
    AddressManager.LoadListener {

    /**
     * When true (the default), every new point triggers an address lookup; when false, only
     * coordinates are recorded.
     */
    private var mode = true

    private var llSelected: LatLng? = null

    private var addressSelected: String? = null

    private val apiIAddress: ApiIAddress by App.kodein.instance()

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {

        mode = arguments?.getBoolean(ARGUMENT_MODE, true) ?: true

        val lat: Double = arguments?.getDouble("latitude", EMPTY) ?: EMPTY
        val lng: Double = arguments?.getDouble("longitude", EMPTY) ?: EMPTY

        // A point is restored only if both coordinates differ from EMPTY.
        if (lat != EMPTY && lng != EMPTY) {
            llSelected = LatLng(lat, lng)
        }

        // The same "extraId" key is written by onSave, so a saved result can be passed back in.
        addressSelected = arguments?.getString("extraId")
    }

    /**
     * Coordinates take priority over the address, and the camera uses DEFAULT_ZOOM (12). With
     * neither value present, nothing happens.
     */
    fun initPosition() {
        llSelected?.let {
            getView<ChooseLocationView>()?.let { m ->
                m.initMyLocation(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(llSelected?.latitude ?: 0.0, llSelected?.longitude ?: 0.0),
                        DEFAULT_ZOOM
                    )
                )
            }
        } ?: addressSelected?.let {
            getView<ChooseLocationView>()?.let { m ->
                m.initAddress(it)
            }
        }
    }

    fun loadAddress(ll: LatLng?) {
        // Stored even when mode is false; a null point clears the selection, so onSave will then
        // send nothing.
        llSelected = ll
        if (mode)
            ll?.let {
                AddressManager(apiIAddress, this).getAddress(
                    it.latitude,
                    it.longitude,
                    setting.getCode()
                )
            }
    }

    override fun onAddress(address: String?) {
        // Empty or null lookups are ignored, so the last valid address is kept.
        if (address.isNullOrEmpty())
            return

        addressSelected = address

        getView<ChooseLocationView>()?.let {
            it.initAddress(addressSelected ?: "")
        }
    }

    fun onSave() {
        // Nothing is returned without a point; a missing address is sent as an empty string.
        if (llSelected == null)
            return

        getView<ChooseLocationView>()?.onSave(Bundle().apply {
            putDouble("latitude", llSelected?.latitude ?: EMPTY)
            putDouble("longitude", llSelected?.longitude ?: EMPTY)
            putString("extraId", addressSelected ?: "")
        })
    }

    companion object {
        const val ARGUMENT_MODE = "mode"
        const val DEFAULT_ZOOM = 12f
    }
}
