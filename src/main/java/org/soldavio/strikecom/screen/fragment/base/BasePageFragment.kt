/*
 * Manages a ViewPager (vpMain) and an optional TabLayout (tlMain) from fragment_base_page.
 * Subclasses build an adapter in createPageAdapter and store it with setPageAdapter. setAdapter
 * then attaches it, calls initPages and, in the plain form, forwards page changes to
 * onPageChanged. The tab-list form runs only while no adapter is stored, sending later calls to
 * onAdapterAlreadySet, and it links the tabs to the pager instead of registering the page
 * listener.
 */
package org.soldavio.strikecom.screen.fragment.base

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.soldavio.strikecom.R
import org.soldavio.strikecom.adapter.base.BasePageAdapter
import org.soldavio.strikecom.listener.BasePageChangeListener

abstract class BasePageFragment : BaseFragment() {

    private var pageAdapter : BasePageAdapter? = null


    protected abstract fun createPageAdapter()

    override fun getLayout(): Int { return R.layout.fragment_base_page }

    protected fun registerPageListener() {

        // !! throws if this is called before the view exists.
        view?.findViewById<ViewPager>(R.id.vpMain)!!.addOnPageChangeListener(object : BasePageChangeListener {

            override fun onPageSelected(position: Int) {
                onPageChanged(position)
            }

        })

    }

    protected open fun onPageChanged(position: Int) {
    }

    open fun onUpdateChildren() {

        // Every child fragment must be a BaseFragment, or the cast throws.
        for (item in childFragmentManager.fragments) {

            (item as BaseFragment).updateScreen()

        }

    }

    protected open fun setupPager() {

        view?.findViewById<ViewPager>(R.id.vpMain)!!.adapter = pageAdapter

        initPages()

    }

    protected abstract fun initPages()

    fun openPage(page: Int) {
        view?.findViewById<ViewPager>(R.id.vpMain)?.currentItem = page
    }


    protected fun setPageAdapter(pageAdapter: BasePageAdapter?) {
        this.pageAdapter = pageAdapter
    }

    fun setAdapter() {

        createPageAdapter()


        setupPager()
        registerPageListener()

    }

    open fun setAdapter(tabsName: List<String>) {

        if (pageAdapter != null) { onAdapterAlreadySet(); return }

        createPageAdapter()

        pageAdapter?.setTabs(tabsName)


        setupPager()

        view?.findViewById<TabLayout>(R.id.tlMain)?.setupWithViewPager(view?.findViewById<ViewPager>(R.id.vpMain))

    }

    protected open fun onAdapterAlreadySet() {


    }
}
