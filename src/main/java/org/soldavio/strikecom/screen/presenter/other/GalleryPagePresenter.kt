/*
 * Fills a paged view with string tabs from the arguments list under "id" and opens it at the index
 * under "page". The same strings serve as its pages.
 */
package org.soldavio.strikecom.screen.presenter.other

import android.content.Context
import android.os.Bundle
import org.soldavio.strikecom.screen.presenter.base.BasePagePresenter
import org.soldavio.strikecom.screen.view.other.GalleryPageView

class GalleryPagePresenter(view: GalleryPageView) : BasePagePresenter<String>(view) {

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        arguments?.let {
            setTabs(it.getStringArrayList("id") ?: arrayListOf())
            // A missing "page" key reads as 0.
            setPageOpen(it.getInt("page"))
        }
        // The tabs and the open page are set before the base initData runs.
        super.initData(context, bundle, arguments)
    }

    override fun createPages(mContext: Context) = getTabs()
}
