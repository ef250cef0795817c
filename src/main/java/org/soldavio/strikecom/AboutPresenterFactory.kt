package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.other.AboutPresenter
import org.soldavio.strikecom.screen.view.other.AboutView

internal object AboutPresenterFactory : (BindingDI<*>, AboutView) -> AboutPresenter {
    /**
     * Ignores the binding context; each call builds a new AboutPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: AboutView) = AboutPresenter(view)
}
