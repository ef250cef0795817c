/*
 * Declares the settings screen contract, covering an extra loader, a nullable User, two admin
 * counts and a reload signal.
 */
package org.soldavio.strikecom.screen.view.setting

import org.soldavio.strikecom.net.response.setting.User
import org.soldavio.strikecom.screen.view.base.BaseView

interface SettingView: BaseView {
    fun showExtraLoad(isShow: Boolean)
    fun initAuth(user: User?)
    fun initAdmin(count: Int, compl: Int)
    fun onReload()
}
