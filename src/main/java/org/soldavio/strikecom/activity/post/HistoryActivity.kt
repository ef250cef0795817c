/*
 * Shows HistoryFragment with the intent extras. The toolbar title comes from the "extraId" extra,
 * or from the post_old string when the extras or that key are missing. Tapping the toolbar hides
 * the keyboard and finishes.
 */
package org.soldavio.strikecom.activity.post

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseTopAnimationActivity
import org.soldavio.strikecom.screen.fragment.post.HistoryFragment

class HistoryActivity: BaseTopAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = intent.extras?.getString("extraId") ?: getString(R.string.post_old)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(HistoryFragment::class.java, intent.extras)
    }
}
