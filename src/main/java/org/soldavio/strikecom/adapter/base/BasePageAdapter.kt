/*
 * Pager adapter whose page count and titles come from the list given to setTabs. Each page is a
 * new empty Fragment unless a subclass overrides getItem.
 */
package org.soldavio.strikecom.adapter.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

abstract class BasePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var tabs: List<String> = arrayListOf()

    override fun getCount() = tabs.size

    override fun getItem(position: Int) = Fragment()

    override fun getPageTitle(position: Int) = tabs[position]

    /**
     * Replaces the list without notifying the pager.
     */
    fun setTabs(tabs: List<String>) {
        this.tabs = tabs
    }

}
