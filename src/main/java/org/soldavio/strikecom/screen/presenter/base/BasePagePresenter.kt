/*
 * Supplies setupPages by giving the view, as its adapter, the list built by the subclass's
 * createPages. tabs holds tab titles for subclasses and starts empty.
 */
package org.soldavio.strikecom.screen.presenter.base

import android.content.Context
import org.soldavio.strikecom.screen.view.base.BasePageView

abstract class BasePagePresenter<T>(view: BasePageView<T>) : BaseNoTitlePagePresenter(view) {

    private var tabs: MutableList<String> = mutableListOf()
    protected fun getTabs(): MutableList<String> = tabs
    protected fun setTabs(tabs: MutableList<String>) { this.tabs = tabs }

    override fun setupPages(context: Context) {
        (getView() as BasePageView<T>?)?.setAdapter(createPages(context))
    }

    protected abstract fun createPages(context: Context): MutableList<T>
}
