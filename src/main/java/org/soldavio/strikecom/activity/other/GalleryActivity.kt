/*
 * Shows a gallery page fragment with the intent extras and no toolbar. The toolbar is never given
 * a title here.
 */
package org.soldavio.strikecom.activity.other

import android.view.View
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.other.GalleryPageFragment

class GalleryActivity : BaseAnimationActivity() {
    /**
     * The toolbar is hidden again on every resume, so it stays gone after returning from another
     * screen.
     */
    override fun onResume() {
        super.onResume()

        findViewById<TextView?>(R.id.toolbar)?.visibility = View.GONE
    }

    override fun getLayoutResId(): Int = R.layout.activity_main

    override fun startNewTask() {
        openRootFragment(GalleryPageFragment::class.java, intent.extras)
    }
}
