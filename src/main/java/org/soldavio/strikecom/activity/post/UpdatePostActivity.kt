/*
 * Uses the same result routing as SendPostActivity, but for editing an existing post. It hosts
 * SendPostFragment under a different title and expects the address result under
 * SendPostActivity.CODE_UPDATE rather than its own code.
 */
package org.soldavio.strikecom.activity.post

import android.content.Intent
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.post.SendPostFragment

class UpdatePostActivity: BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = getString(R.string.update_post_title)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(SendPostFragment::class.java, intent.extras)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == InputActivity.CODE_UPDATE && resultCode == InputActivity.CODE_UPDATE) {
            // Edited text arrives as a Content under "id" and replaces the fragment's content.
            val content = data?.getParcelableExtra<Content?>("id")
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SendPostFragment) {
                    fragment.setContent(content)
                }
            }
            // Returning here keeps the later branches from examining this result.
            return
        }

        if (requestCode == PostsShortActivity.CODE_GET_OLD && resultCode == PostsShortActivity.CODE_GET_OLD) {
            val event = data?.getParcelableExtra<Event?>("id")
            // isTop is true unless the result explicitly sets "extraId" to false.
            val isTop = data?.getBooleanExtra("extraId", true) ?: true
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SendPostFragment) {
                    fragment.addOldPost(event, isTop)
                }
            }
            return
        }

        // The address screen answers with SendPostActivity's code, not this activity's.
        if (requestCode == SendPostActivity.CODE_UPDATE && resultCode == SendPostActivity.CODE_UPDATE) {
            val itemLat = data?.getDoubleExtra("latitude", -1.0)
            // -1.0 marks a missing coordinate extra, and a null data gives null for all three
            // values.
            val itemLon = data?.getDoubleExtra("longitude", -1.0)
            val itemAddress = data?.getStringExtra("extraId")
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SendPostFragment) {
                    fragment.addAddress(itemLat, itemLon, itemAddress)
                }
            }
        }
    }

    companion object {
        /**
         * PostActivity checks this as a request code on return, and also accepts it as a result
         * code there.
         */
        const val CODE_UPDATE = 1410
    }
}
