/*
 * Hosts the location chooser fragment under a toolbar titled for a post's location. Tapping the
 * toolbar closes the screen.
 */
package org.soldavio.strikecom.activity.other

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.setting.ChooseLocationFragment

class ChooseLocationActivity : BaseAnimationActivity() {
    companion object {
        /**
         * Filter screens use this value as both the request code and the expected result code.
         */
        const val CODE_GET_LOCATION = 1245
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        val title = getString(R.string.send_post_location)

        findViewById<TextView?>(R.id.toolbar)?.text = title
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }

        // The !! throws if the activity was started without any extras.
        openRootFragment(ChooseLocationFragment::class.java, intent.extras!!)
    }
}
