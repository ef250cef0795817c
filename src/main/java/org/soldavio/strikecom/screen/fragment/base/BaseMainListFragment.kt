package org.soldavio.strikecom.screen.fragment.base

import androidx.recyclerview.widget.RecyclerView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BaseSupportAdapter
import org.soldavio.strikecom.screen.presenter.base.BaseListPresenter

/**
 * BaseMainListFragment - list screen on rvMain. Its adapter is built on the presenter's list, so
 * the presenter adds each loaded page there and the view only redraws.
 */
abstract class BaseMainListFragment<D> : BaseListFragment() {

    protected var adapter: BaseSupportAdapter<D>? = null

    /**
     * The presenter's list; an empty list when the presenter keeps none.
     */
    @Suppress("UNCHECKED_CAST")
    protected val data: MutableList<D>
        get() = (presenter as? BaseListPresenter<*>)?.data as MutableList<D>? ?: mutableListOf()

    /**
     * Creates the adapter and sets it to adapter.
     */
    protected abstract fun setupAdapter()

    protected open fun setupPager() {
        //Override in child
    }

    protected open fun setupListeners() {
        //Override in child
    }

    protected open fun onDataLoaded(data: MutableList<D>) {
        //Override in child
    }

    protected open fun resetData() {
        (presenter as? BaseListPresenter<*>)?.clearData()
    }

    protected open fun appendItems(data: List<D>) {
        adapter?.addItems(data)
    }

    protected open fun clearSearchIfEmpty() {
        //Override in child
    }

    /**
     * Drops the loaded items and loads the first page again.
     */
    protected fun clearSearch() {
        (presenter as? BaseListPresenter<*>)?.clearSearch()
        adapter?.notifyDataSetChanged()
        loadData()
    }

    override fun initViews() {
        super.initViews()
        setupAdapter()
        view?.findViewById<RecyclerView>(R.id.rvMain)?.adapter = adapter
        setupPager()
    }

    override fun initListeners() {
        super.initListeners()
        setupListeners()
    }

    override fun onTextEdited() {
        clearSearchIfEmpty()
    }

    override fun loadData() {
        presenter.firstLoad()
    }

    /**
     * Clears the list and loads it again from the first page.
     */
    override fun onUpdateScreen() {
        resetData()
        adapter?.notifyDataSetChanged()
        loadData()
    }

    override fun updateScreen() {
        onUpdateScreen()
    }

    /**
     * The new items are already in the presenter's list, which the adapter shows.
     */
    open fun setData(data: MutableList<D>) {
        adapter?.notifyDataSetChanged()
        onDataLoaded(data)
    }

    open fun showContent() {
        showHideProgress(false)
        adapter?.notifyDataSetChanged()
        showHideNoData((adapter?.itemCount ?: 0) == 0)
    }
}
