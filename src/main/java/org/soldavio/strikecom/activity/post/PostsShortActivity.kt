/*
 * Shows PostsShortFragment with the intent extras under the post_old title; tapping the toolbar
 * hides the keyboard and finishes.
 */
package org.soldavio.strikecom.activity.post

import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.post.PostsShortFragment

class PostsShortActivity: BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = getString(R.string.post_old)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(PostsShortFragment::class.java, intent.extras)
    }

    companion object {
        /**
         * Request and result code that SendPostActivity and UpdatePostActivity match to receive a
         * chosen older post.
         */
        const val CODE_GET_OLD = 1244
    }
}
