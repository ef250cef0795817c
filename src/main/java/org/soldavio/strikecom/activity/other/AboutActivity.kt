/*
 * Shows the about screen with its title in the toolbar. A tap on the toolbar hides the keyboard
 * and finishes the activity. The about fragment receives the intent extras.
 */
package org.soldavio.strikecom.activity.other

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseTopAnimationActivity
import org.soldavio.strikecom.screen.fragment.other.AboutFragment

class AboutActivity : BaseTopAnimationActivity() {
    override fun getLayoutResId(): Int = R.layout.activity_main

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.menu_about)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }

        openRootFragment(AboutFragment::class.java, intent.extras)
    }
}
