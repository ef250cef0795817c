/*
 * Declares the screen contract for picking a location. It moves the camera, shows an address
 * string and passes a Bundle when saving.
 */
package org.soldavio.strikecom.screen.view.setting

import android.os.Bundle
import com.google.android.gms.maps.CameraUpdate
import org.soldavio.strikecom.screen.view.base.BaseView

interface ChooseLocationView: BaseView {
    fun initMyLocation(position: CameraUpdate)
    fun initAddress(address: String)
    fun onSave(bundle: Bundle)
}
