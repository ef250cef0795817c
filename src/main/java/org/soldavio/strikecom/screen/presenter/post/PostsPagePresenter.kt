package org.soldavio.strikecom.screen.presenter.post

import android.content.Context
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.presenter.base.BasePagePresenter
import org.soldavio.strikecom.screen.view.post.PostsPageView

class PostsPagePresenter(view: PostsPageView) : BasePagePresenter<String>(view) {

    override fun createPages(context: Context): MutableList<String> {
        return context.resources.getStringArray(R.array.posts_tabs)
            .toMutableList().also {
                if (isNoAuth()) it.removeAt(1)
            }
    }

    /**
     * Must stay in step with createPages: without auth the second tab is removed, leaving one
     * page.
     */
    fun getCount() = if (isNoAuth()) 1 else 2
    fun isFilters() = setting.getFilter().isDefault()
}
