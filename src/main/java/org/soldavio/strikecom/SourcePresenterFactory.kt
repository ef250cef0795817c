package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.other.SourcePresenter
import org.soldavio.strikecom.screen.view.other.SourceView

internal object SourcePresenterFactory : (BindingDI<*>, SourceView) -> SourcePresenter {
    /**
     * Ignores the binding context; each call builds a new SourcePresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: SourceView) = SourcePresenter(view)
}
