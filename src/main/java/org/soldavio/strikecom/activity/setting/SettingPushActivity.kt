/*
 * Hosts SettingPushFragment under a toolbar that shows the push-settings title and, when tapped,
 * hides the keyboard and closes the screen. Region ids that come back from SettingRegionsActivity
 * are passed to every SettingPushFragment in the fragment manager.
 */
package org.soldavio.strikecom.activity.setting

import android.content.Intent
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.setting.SettingPushFragment

class SettingPushActivity : BaseAnimationActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The regions chosen in SettingRegionsActivity come back under "id".
        if (requestCode == SettingRegionsActivity.CODE_REGIONS && resultCode == SettingRegionsActivity.CODE_REGIONS) {
            // The as? cast checks only that the extra is a List; a missing extra or one of another
            // type returns without reaching any fragment.
            val ids = data?.getSerializableExtra("id") as? List<Long> ?: return
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SettingPushFragment) {
                    fragment.setRegions(ids)
                }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = getString(R.string.setting_push)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(SettingPushFragment::class.java, intent.extras)
    }
}
