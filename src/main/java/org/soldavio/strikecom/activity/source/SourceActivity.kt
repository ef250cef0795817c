/*
 * Shows SourceFragment for the link in the "id" extra, under a toolbar that closes the screen when
 * tapped.
 */
package org.soldavio.strikecom.activity.source

import android.net.Uri
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseTopAnimationActivity
import org.soldavio.strikecom.screen.fragment.other.SourceFragment

class SourceActivity : BaseTopAnimationActivity() {
    override fun getLayoutResId(): Int = R.layout.activity_main

    override fun startNewTask() {
        // The toolbar shows the host of the opened link.
        findViewById<TextView?>(R.id.toolbar)?.text = Uri.parse(intent.extras?.getString("id") ?: "").host ?: getString(R.string.app_name)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(SourceFragment::class.java, intent.extras)
    }
}
