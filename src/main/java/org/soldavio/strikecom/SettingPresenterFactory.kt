package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.setting.SettingPresenter
import org.soldavio.strikecom.screen.view.setting.SettingView

internal object SettingPresenterFactory : (BindingDI<*>, SettingView) -> SettingPresenter {
    /**
     * Ignores the binding context; each call builds a fresh SettingPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: SettingView) = SettingPresenter(view)
}
