/*
 * Adds pull-to-refresh on sRefresh to the endless list: a swipe resets the endLess paging state,
 * hides the spinner at once and calls onUpdateScreen to reload.
 */
package org.soldavio.strikecom.screen.fragment.base

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.soldavio.strikecom.R

abstract class BaseSwipeMainListFragment<D> : BaseEndlessMainListFragment<D>() {


    override fun onDataLoaded(data: MutableList<D>) {

    }

    protected open fun initSwipeRefresh() {

        view?.findViewById<SwipeRefreshLayout>(R.id.sRefresh)!!.setOnRefreshListener {

            endLess?.resetState()
            setRefreshing(false)
            onUpdateScreen()
        }

    }


    protected open fun setRefreshing(isRefresh: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.sRefresh)!!.isRefreshing = isRefresh
    }

    /**
     * The refresh listener is wired only after the parent's views are set up.
     */
    override fun initViews() {
        super.initViews()

        initSwipeRefresh()
    }
}
