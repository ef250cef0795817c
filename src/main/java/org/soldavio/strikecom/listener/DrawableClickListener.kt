package org.soldavio.strikecom.listener

import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * Touch listener that reports a tap on a compound drawable of a TextView; other touches go on to
 * the view.
 */
abstract class DrawableClickListener : View.OnTouchListener {

    abstract fun onDrawableClick(): Boolean

    /**
     * For the right-hand drawable.
     */
    abstract class RightDrawableClickListener(private val view: TextView) : DrawableClickListener() {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (event.action != MotionEvent.ACTION_UP) return false
            val drawable = view.compoundDrawables[2] ?: return false
            if (event.x < view.width - view.paddingRight - drawable.bounds.width()) return false
            return onDrawableClick()
        }
    }
}
