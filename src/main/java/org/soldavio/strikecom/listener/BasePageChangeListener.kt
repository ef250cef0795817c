/*
 * Lets implementers override only the ViewPager page-change callbacks they need, since each one
 * defaults to doing nothing.
 */
package org.soldavio.strikecom.listener

import androidx.viewpager.widget.ViewPager

interface BasePageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {}
}
