/*
 * Opens InputFragment with the intent extras under a fixed toolbar title; tapping the toolbar
 * hides the keyboard and finishes.
 */
package org.soldavio.strikecom.activity.post

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.post.InputFragment

class InputActivity: BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = getString(R.string.send_post_content)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(InputFragment::class.java, intent.extras)
    }

    companion object {
        /**
         * Serves as both request and result code for the post screens that open this one and
         * refresh their fragment when it returns.
         */
        const val CODE_UPDATE = 1321
    }
}
