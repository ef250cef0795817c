/*
 * Swaps BaseActivity's default animations for the bottom and top slide resources, each paired with
 * slide_nothing, both in fragment transactions and in activity transitions.
 */
package org.soldavio.strikecom.activity.base

import androidx.fragment.app.FragmentTransaction

import org.soldavio.strikecom.R

abstract class BaseTopAnimationActivity : BaseActivity() {

    /**
     * Affects only fragments opened by add, because replace transactions skip
     * setTransitionAnimations.
     */
    override fun setTransitionAnimations(transaction: FragmentTransaction?) {
        transaction?.setCustomAnimations(R.anim.slide_out_bottom, R.anim.slide_nothing,
                R.anim.slide_nothing, R.anim.slide_in_top)
    }

    override fun applyOpenTransition() {
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_nothing)
    }

    override fun applyCloseTransition() {
        overridePendingTransition(R.anim.slide_nothing, R.anim.slide_in_top)
    }
}
