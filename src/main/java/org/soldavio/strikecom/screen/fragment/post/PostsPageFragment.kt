/*
 * Hosts a two-page ViewPager (post list and favorites) with toolbar tabs for each page and a
 * filters tab, and relays item changes from the presenter or activity down to the child list
 * fragments. The presenter is built through Kodein with this fragment as its view, and it decides
 * how many pages exist and whether filters are set. The base class drives the lifecycle by calling
 * initPages, createPageAdapter and initListeners, and page changes arrive in onPageChanged. The
 * public update methods find children by type in childFragmentManager, so they reach only pages
 * the pager has already created.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.filter.FilterActivity
import org.soldavio.strikecom.activity.filter.FilterMapActivity
import org.soldavio.strikecom.adapter.post.PostsPageAdapter
import org.soldavio.strikecom.screen.fragment.base.BasePageFragment
import org.soldavio.strikecom.screen.presenter.post.PostsPagePresenter
import org.soldavio.strikecom.screen.view.post.PostsPageView

class PostsPageFragment : BasePageFragment(), PostsPageView {

    init {
        // The presenter is created once, when the fragment object is built, so it exists before
        // any view callback casts and uses it.
        presenter = App.kodein.direct.instance<PostsPageView, PostsPagePresenter>(arg = this)
    }

    override fun initPages() {
        // With no presenter the count falls back to 1, which keeps one page alive and hides the
        // favorites tab.
        val count = (presenter as PostsPagePresenter?)?.getCount() ?: 1
        // Setting the offscreen limit to the page count keeps every page's fragment alive, so the
        // broadcasts below can find both lists in childFragmentManager.
        view?.findViewById<ViewPager?>(R.id.vpMain)?.offscreenPageLimit = count
        view?.findViewById<TextView?>(R.id.tabFavorites)?.visibility = if (count > 1) View.VISIBLE else View.GONE
    }

    override fun createPageAdapter() {
        setPageAdapter(PostsPageAdapter(childFragmentManager))
        // The listener is registered after the adapter is set so that onPageChanged reports
        // positions of this adapter.
        registerPageListener()
    }

    override fun initListeners() {
        view?.findViewById<TextView?>(R.id.tabList)?.setOnClickListener { scrollTop(0) }
        view?.findViewById<TextView?>(R.id.tabFavorites)?.setOnClickListener { scrollTop(1) }
        // Runs before the click listener is attached so the filters tab shows the current filter
        // state as soon as the view is ready.
        initFilters()
        view?.findViewById<TextView?>(R.id.tabFilters)?.setOnClickListener { openFiltersScreen() }
    }

    /**
     * Position 0 gives the list tab the default background and the favorites tab the other one,
     * and any other position swaps them, so exactly one tab looks selected.
     */
    override fun onPageChanged(position: Int) {
        view?.findViewById<TextView?>(R.id.tabList)?.setBackgroundResource(
            if (position == 0) R.drawable.bg_toolbar_selector_default else R.drawable.bg_toolbar_selector
        )
        view?.findViewById<TextView?>(R.id.tabFavorites)?.setBackgroundResource(
            if (position != 0) R.drawable.bg_toolbar_selector_default else R.drawable.bg_toolbar_selector
        )
    }

    override fun getLayout() = R.layout.fragment_posts_page

    override fun onUpdateChildren() {
        // The filters tab is refreshed first because the filter state may have changed before the
        // children reload.
        initFilters()
        super.onUpdateChildren()
    }

    /**
     * The change is sent to the opposite page: when isFavorite is true it came from favorites and
     * only the posts list is updated, otherwise only the favorites list. The loop stops at the
     * first matching child.
     */
    fun onUpdateChildren(uuid: Long, favorite: Boolean, isFavorite: Boolean) {
        for (it in childFragmentManager.fragments) {
            if (it is PostsFragment && isFavorite) {
                it.updateToFavorite(uuid, favorite)
                break
            }
            if (it is FavoritesFragment && !isFavorite) {
                it.updateToFavorite(uuid, favorite)
                break
            }
        }
    }

    /**
     * Unlike onUpdateChildren, this and the next two broadcasts reach every posts and favorites
     * child without stopping early.
     */
    fun removeItem(uuid: Long?) {
        childFragmentManager.fragments.forEach {
            if (it is PostsFragment) it.removeItem(uuid)
            if (it is FavoritesFragment) it.removeItem(uuid)
        }
    }

    fun showUpdate() {
        for (it in childFragmentManager.fragments) {
            if (it is PostsFragment) {
                it.showUpdate()
                break
            }
        }
    }

    fun updateMessages(count: Int?, idPost: Long?) {
        childFragmentManager.fragments.forEach {
            if (it is PostsFragment) it.updateMessages(count, idPost)
            if (it is FavoritesFragment) it.updateMessages(count, idPost)
        }
    }

    fun updateToFavorite(uuid: Long, favorite: Boolean) {
        childFragmentManager.fragments.forEach {
            if (it is PostsFragment) it.updateToFavorite(uuid, favorite)
            if (it is FavoritesFragment) it.updateToFavorite(uuid, favorite)
        }
    }

    private fun initFilters() {
        // Only an explicit false from isFilters() picks the active background and adds " *" to the
        // label, so a missing presenter shows the plain inactive tab.
        view?.findViewById<TextView?>(R.id.tabFilters)?.setBackgroundResource(
            if ((presenter as PostsPagePresenter?)?.isFilters() == false) R.drawable.bg_toolbar_right_selector else R.drawable.bg_toolbar_right_no_active
        )
        val str = getString(R.string.filter_title)
        view?.findViewById<TextView?>(R.id.tabFilters)?.text =
            if ((presenter as PostsPagePresenter?)?.isFilters() == false) str + " *" else str
    }

    private fun openFiltersScreen() {
        // Without a network connection the filter screen is not opened at all.
        if (!checkNetwork()) return
        // 1283 is the request code of the filter screen
        activityCallback.openResultActivity(Intent(activity, FilterActivity::class.java), FilterMapActivity.CODE_UPDATE)
    }

    /**
     * A tap on the tab of the page already shown scrolls that page's list to the top; a tap on the
     * other tab only switches the pager. When the pager is missing, currentItem is null, the
     * comparison fails and the assignment in the else branch is skipped.
     */
    private fun scrollTop(position: Int) {
        if (position == view?.findViewById<ViewPager?>(R.id.vpMain)?.currentItem) {
            for (it in childFragmentManager.fragments) {
                if (it is PostsFragment && position == 0) {
                    it.scrollToTop()
                    break
                }
                if (it is FavoritesFragment && position == 1) {
                    it.scrollToTop()
                    break
                }
            }
        } else
            view?.findViewById<ViewPager?>(R.id.vpMain)?.currentItem = position
    }
}
