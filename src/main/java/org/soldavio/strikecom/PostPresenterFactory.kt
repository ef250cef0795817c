package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.post.PostPresenter
import org.soldavio.strikecom.screen.view.post.PostView

internal object PostPresenterFactory : (BindingDI<*>, PostView) -> PostPresenter {
    /**
     * Ignores the binding context; each call builds a new PostPresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: PostView): PostPresenter = PostPresenter(view)
}
