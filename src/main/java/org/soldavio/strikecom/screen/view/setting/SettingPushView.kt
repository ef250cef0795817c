/*
 * Declares the screen contract for push settings. It takes selected region ids, type options with
 * their selection, push flags with a radius, and a camera update.
 */
package org.soldavio.strikecom.screen.view.setting

import com.google.android.gms.maps.CameraUpdate
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.view.base.BaseView

interface SettingPushView: BaseView {
    fun setRegions(idsSelected: List<Long>)
    fun setTypes(data: List<FieldItem>)
    fun setTypesSelec(data: List<Long>)
    fun initPush(isPush: Boolean)
    /**
     * Unlike the single-flag overload above, this one takes separate news and post flags plus a
     * radius.
     */
    fun initPush(isPushNews: Boolean, isPushPost: Boolean, radius: Int)
    fun initMyLocation(pos: CameraUpdate)
    fun onSaved()
}
