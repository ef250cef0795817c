package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.setting.SettingPushPresenter
import org.soldavio.strikecom.screen.view.setting.SettingPushView

internal object SettingPushPresenterFactory : (BindingDI<*>, SettingPushView) -> SettingPushPresenter {
    /**
     * Ignores the binding context; each call builds a fresh SettingPushPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: SettingPushView) = SettingPushPresenter(view)
}
