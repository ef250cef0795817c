package org.soldavio.strikecom.screen.fragment.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.EndlessScrollListener

/**
 * BaseEndlessMainListFragment - Extension of BaseMainListFragment that provides the endless
 * scrolling functionality for the main list.
 */
abstract class BaseEndlessMainListFragment<T>() : BaseMainListFragment<T>() {

  protected var endLess: EndlessScrollListener? = null

  protected open fun loadNextPage(page: Int){
    //Override in child
  }

  protected open fun handleScroll(dx: Int, dy: Int){
    //Override in child
  }

  protected open fun handleFabVisibility(isShowHide: Boolean) {
    //Override in child
  }

  /**
   * Override superclass in order to extend capabilities of this list to include endless scrolling.
   */
  override fun initView() {
    super.initView()
    // Throws if the view is missing, has no R.id.rvMain, or that list does not use a
    // LinearLayoutManager, because the cast is not a safe cast.
    endLess = object : EndlessScrollListener(view?.findViewById<RecyclerView>(R.id.rvMain)?.layoutManager as LinearLayoutManager) {
      override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
        loadNextPage(page)
      }

      override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        // The base listener's own scroll handling runs first, then the child gets the same dx and
        // dy.
        super.onScrolled(view, dx, dy)
        handleScroll(dx, dy)
      }

      override fun onShowHideFab(isShowHide: Boolean) {
        handleFabVisibility(isShowHide)
      }
    }

  }
}
