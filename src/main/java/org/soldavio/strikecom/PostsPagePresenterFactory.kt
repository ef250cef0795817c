package org.soldavio.strikecom

import org.kodein.di.bindings.BindingDI
import org.soldavio.strikecom.screen.presenter.post.PostsPagePresenter
import org.soldavio.strikecom.screen.view.post.PostsPageView

internal object PostsPagePresenterFactory : (BindingDI<*>, PostsPageView) -> PostsPagePresenter {
    /**
     * Ignores the binding context; each call builds a fresh PostsPagePresenter for view.
     */
    override fun invoke(kodein: BindingDI<*>, view: PostsPageView): PostsPagePresenter = PostsPagePresenter(view)
}
