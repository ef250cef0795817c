/*
 * Hosts a paged gallery with a back button. The presenter is resolved from Kodein at construction
 * and later calls setAdapter with the tab names. setAdapter builds a fresh GalleryPageAdapter,
 * binds it to the pager and the page indicator, shows the indicator only when there is more than
 * one page, and then applies the pager settings.
 */
package org.soldavio.strikecom.screen.fragment.other

import android.view.View
import kotlinx.android.synthetic.main.fragment_gallery.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.other.GalleryPageAdapter
import org.soldavio.strikecom.screen.fragment.base.BasePageFragment
import org.soldavio.strikecom.screen.presenter.other.GalleryPagePresenter
import org.soldavio.strikecom.screen.view.other.GalleryPageView

class GalleryPageFragment : BasePageFragment(), GalleryPageView {

    /**
     * Stays null until createPageAdapter runs with an attached activity, and is replaced on every
     * setAdapter call.
     */
    private var adapter: GalleryPageAdapter? = null

    init {
        setPresenter(App.kodein.direct.instance<GalleryPageView, GalleryPagePresenter>(arg = this))
    }

    override fun getLayout(): Int {
        return R.layout.fragment_gallery
    }

    override fun createPageAdapter() {
        // With no activity this returns early and leaves the previous adapter, or null, in place.
        adapter = GalleryPageAdapter(activity ?: return)
    }

    override fun initPages() {
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // on swipe.
        vpMain?.offscreenPageLimit = 3
    }

    override fun setAdapter(tabsName: List<String>) {
        createPageAdapter()
        adapter?.setTabs(tabsName)
        vpMain?.adapter = adapter
        piMain?.setViewPager(vpMain)
        // A missing adapter counts as 0 pages. With 1 page the indicator is INVISIBLE, which keeps
        // its layout space; with 2 or more it is VISIBLE.
        piMain?.visibility = if ((adapter?.count ?: 0) > 1)
            View.VISIBLE
        else
            View.INVISIBLE
        initPages()
    }

    override fun initListeners() {
        btnBack?.setOnClickListener {
            activity?.onBackPressed()
        }
    }

}
