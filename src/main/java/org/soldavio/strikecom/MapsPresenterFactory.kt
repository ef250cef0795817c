package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.map.MapsPresenter
import org.soldavio.strikecom.screen.view.map.MapsView

internal object MapsPresenterFactory : (BindingDI<*>, MapsView) -> MapsPresenter {
    /**
     * Ignores the binding context; each call builds a new MapsPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: MapsView): MapsPresenter = MapsPresenter(view)
}
