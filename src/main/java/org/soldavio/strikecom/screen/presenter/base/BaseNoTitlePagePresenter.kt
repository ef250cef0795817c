/*
 * Sets up a pager screen. initData first builds the pages through setupPages, then opens the page
 * index in pageOpen, which is 0 unless a subclass changes it.
 */
package org.soldavio.strikecom.screen.presenter.base

import android.content.Context
import android.os.Bundle
import org.soldavio.strikecom.screen.view.base.BaseNoTitlePageView

abstract class BaseNoTitlePagePresenter(view: BaseNoTitlePageView): BasePresenter(view) {

    private var pageOpen = 0
    protected open fun setPageOpen(pageOpen: Int) { this.pageOpen = pageOpen }
    protected open fun getPageOpen(): Int = pageOpen

    /**
     * Pages must exist before openPage is called, hence this order.
     */
    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        setupPages(context)
        (getView() as BaseNoTitlePageView?)?.openPage(getPageOpen())
    }

    protected abstract fun setupPages(context: Context)
}
