package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.setting.AuthPresenter
import org.soldavio.strikecom.screen.view.setting.AuthView

internal object AuthPresenterFactory : (BindingDI<*>, AuthView) -> AuthPresenter {
    /**
     * Ignores the binding context; each call builds a new AuthPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: AuthView): AuthPresenter = AuthPresenter(view)
}
