package org.soldavio.strikecom.adapter.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled near its end. Pages are counted from 0; the
 * first request reports page 1. After a page is asked for, no other is asked for until the list
 * has grown.
 */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var currentPage = 0
    private var previousTotal = 0
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)

    /**
     * true when the list moves back towards its start, false when it moves on.
     */
    open fun onShowHideFab(isShowHide: Boolean) {}

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        if (dy != 0) onShowHideFab(dy < 0)
        val total = layoutManager.itemCount
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            currentPage++
            loading = true
            onLoadMore(currentPage, total, view)
        }
    }

    /**
     * For a list that starts again from its first page.
     */
    fun resetState() {
        currentPage = 0
        previousTotal = 0
        loading = true
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
