/*
 * Lets implementers override only the Animation.AnimationListener callbacks they need, since each
 * callback defaults to doing nothing.
 */
package org.soldavio.strikecom.listener

import android.view.animation.Animation

/**
 * Animation listener with empty default implementations.
 */
interface AnimListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
}
