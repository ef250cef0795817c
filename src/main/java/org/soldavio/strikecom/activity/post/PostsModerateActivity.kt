/*
 * Moderation variant of the post list. It keeps the PostsActivity layout, uses a fixed title, and
 * updates its list when an opened post reports a change through PostActivity.CODE_UPDATE.
 */
package org.soldavio.strikecom.activity.post

import android.content.Intent
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.post.PostsFragment

class PostsModerateActivity : PostsActivity() {
    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = getString(R.string.setting_moderating)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        // Stores Boolean false under "extraId" in the intent before the extras are passed to
        // PostsFragment.
        intent.putExtra("extraId", false)
        openRootFragment(PostsFragment::class.java, intent.extras)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PostActivity.CODE_UPDATE && resultCode == PostActivity.CODE_UPDATE) {
            supportFragmentManager.fragments.forEach { fragment ->
                if (data != null && fragment is PostsFragment) {
                    val id: Long? = if (data.extras?.containsKey("id") == true) data.getLongExtra("id", 0) else null
                    val extraId: Boolean? = if (data.extras?.containsKey("extraId") == true) data.getBooleanExtra("extraId", true) else null

                    // If both "id" and "extraId" are present, the change is a favorite toggle, and
                    // the return leaves the whole method. Otherwise the item is removed: id alone
                    // gives removeItem(id), no keys give removeItem(null). That id is then passed
                    // on as this screen's result.
                    if (id != null && extraId != null) {
                        fragment.updateToFavorite(id, extraId)
                        return
                    } else {
                        fragment.removeItem(id)
                        setResult(PostActivity.CODE_UPDATE, Intent().putExtra("id", id))
                    }
                }
            }
        }
    }
}
