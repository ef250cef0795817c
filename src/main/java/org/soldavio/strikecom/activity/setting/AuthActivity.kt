package org.soldavio.strikecom.activity.setting

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseTopAnimationActivity
import org.soldavio.strikecom.screen.fragment.setting.AuthFragment

/**
 * The Google, Twitter and VK sign-in results reach AuthFragment.onActivityResult through
 * BaseActivity, which hands every result to its fragments.
 */
class AuthActivity : BaseTopAnimationActivity() {
    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.setting_sign_in)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(AuthFragment::class.java, intent.extras)
    }
}
