/*
 * Hosts the messages screen under a toolbar that shows a title and closes the activity when
 * tapped. The title comes from the "extraId" intent extra, or a default string when it is absent.
 * The same extras are passed on to the root messages fragment.
 */
package org.soldavio.strikecom.activity.comment

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.comment.MessagesFragment

class MessagesActivity : BaseAnimationActivity() {
    companion object {
        const val CODE_UPDATE = 1553
    }

    /**
     * Back is not passed to super, so it never closes the activity. It only asks every attached
     * messages fragment to hide its extra menu.
     */
    override fun onBackPressed() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is MessagesFragment) {
                fragment.hideExtraMenu()
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView?>(R.id.toolbar)?.text = intent.extras?.getString("extraId") ?: getString(R.string.post_messages)
        findViewById<TextView?>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(MessagesFragment::class.java, intent.extras)
    }
}
