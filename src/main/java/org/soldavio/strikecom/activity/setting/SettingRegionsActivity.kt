/*
 * Hosts RegionsFragment, with the intent extras as its arguments, under a toolbar that shows the
 * push-settings title and closes the screen when tapped.
 */
package org.soldavio.strikecom.activity.setting

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.setting.RegionsFragment

class SettingRegionsActivity : BaseAnimationActivity() {
    /**
     * One value serves as both request code and result code, and SettingPushActivity checks both
     * against it.
     */
    companion object {
        /**
         * SettingPushFragment asks with it and RegionsFragment answers with it.
         */
        const val CODE_REGIONS = 1559
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.setting_push)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(RegionsFragment::class.java, intent.extras)
    }
}
