package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.other.GalleryPagePresenter
import org.soldavio.strikecom.screen.view.other.GalleryPageView

internal object GalleryPagePresenterFactory : (BindingDI<*>, GalleryPageView) -> GalleryPagePresenter {
    /**
     * Ignores the binding context; each call builds a fresh GalleryPagePresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: GalleryPageView) = GalleryPagePresenter(view)
}
