/*
 * Keeps a list screen's items in data and appends each loaded batch through onLoad, which runs the
 * beforeSetData hook and then hands only that batch to the view. page and maxPage both start at 1
 * and are kept for subclasses that do paging. The index-based item methods change data directly
 * and do not notify the view.
 */
package org.soldavio.strikecom.screen.presenter.base

import android.os.Bundle
import org.soldavio.strikecom.screen.view.base.BaseListView

abstract class BaseListPresenter<T : Any>(view: BaseListView<T>): BasePresenter(view) {

    var data: MutableList<T> = mutableListOf()
    private var page  = 1
    protected fun getPage(): Int = page
    protected fun setPage(page: Int) { this.page = page }

    private var maxPage = 1
    protected fun getMaxPage(): Int = maxPage
    protected fun setMaxPage(maxPage: Int) { this.maxPage = maxPage }

    fun getItem(position: Int): T = data[position]
    fun getSize(): Int = data.size
    fun isDataEmpty(): Boolean = data.isEmpty()

    /**
     * Both overloads show the error and then call showHideProgress(false).
     */
    open fun onError(text: String) {
        (getView() as BaseListView<T>?)?.showError(text)
        showHideProgress(false)
    }

    /**
     * Falls back to toString() when the throwable has no message.
     */
    open fun onError(er: Throwable) {
        (getView() as BaseListView<T>?)?.showError(er.message ?: er.toString())
        showHideProgress(false)
    }

    /**
     * With 20 items already held, loading 10 leaves data at 30 while setData receives only the 10
     * new items.
     */
    open fun onLoad(list: MutableList<T>) {
        data.addAll(list)
        beforeSetData()
        (getView() as BaseListView<T>?)?.setData(list)
    }

    protected open fun beforeSetData() {

    }

    override fun onLoaded() {
        (getView() as BaseListView<T>?)?.showContent()
    }

    open fun clearData() {
        data.clear()
    }

    open fun clearSearch() {
        clearData()
    }

    fun setItem(position: Int, obj: T) {
        data[position] = obj
    }

    fun addItem(position: Int, obj: T) {
        data.add(position, obj)
    }

    fun removeItem(position: Int) {
        data.removeAt(position)
    }

    fun removeItem(it: T) {
        data.remove(it)
    }

    /**
     * Nothing is written for an empty list, so subclasses' saveState always sees at least one
     * item.
     */
    fun onSaveInstanceState(outState: Bundle) {
        if(!isDataEmpty()) saveState(outState)
    }

    protected abstract fun saveState(outState: Bundle)

    companion object {
        const val BUNDLE_LIST_KEY = "BUNDLE_LIST_KEY"
        const val BUNDLE_POSITION = "BUNDLE_POSITION_KEY"
    }
}
