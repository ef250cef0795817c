/*
 * Gives activities slide transitions when they open and pause, using the same resources as
 * BaseActivity's default fragment animations.
 */
package org.soldavio.strikecom.activity.base

import org.soldavio.strikecom.R

abstract class BaseAnimationActivity : BaseActivity() {
    override fun applyOpenTransition() {
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right_slow)
    }

    override fun applyCloseTransition() {
        overridePendingTransition(R.anim.slide_out_left_fast, R.anim.slide_in_left)
    }
}
