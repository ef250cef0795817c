/*
 * Hosts UpdateUserFragment, with the intent extras as its arguments, under a toolbar that closes
 * the screen when tapped, and routes every back press to that fragment.
 */
package org.soldavio.strikecom.activity.setting

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.setting.UpdateUserFragment

class UpdateUserActivity : BaseAnimationActivity() {
    /**
     * Back first folds the avatar menu; UpdateUserFragment closes the screen when it is folded.
     */
    override fun onBackPressed() {
        // super.onBackPressed is never called, so leaving the screen depends on the fragment; with
        // no UpdateUserFragment attached, back does nothing.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is UpdateUserFragment) {
                fragment.hideExtraMenu()
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.menu_post_edit)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(UpdateUserFragment::class.java, intent.extras)
    }
}
