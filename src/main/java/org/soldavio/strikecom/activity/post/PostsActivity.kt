/*
 * Lists posts in PostsFragment with the intent extras. The toolbar title comes from the "extraId"
 * extra or the menu_main string. The class is open so PostsModerateActivity can reuse the layout
 * and override setup and result handling.
 */
package org.soldavio.strikecom.activity.post

import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.screen.fragment.post.PostsFragment
import android.widget.TextView

open class PostsActivity: BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = intent?.extras?.getString("extraId") ?: getString(R.string.menu_main)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(PostsFragment::class.java, intent.extras)
    }
}
