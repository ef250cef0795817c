/*
 * Hosts SendPostFragment for writing a post and feeds it the results of the screens it starts.
 * Those are edited content from InputActivity, an older post from PostsShortActivity, and a picked
 * address under its own CODE_UPDATE. Each result reaches every attached SendPostFragment. The
 * three request codes differ, so at most one branch applies, and the first two return early.
 */
package org.soldavio.strikecom.activity.post

import android.content.Intent
import android.widget.TextView
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.post.SendPostFragment

class SendPostActivity : BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        findViewById<TextView>(R.id.toolbar)?.text = getString(R.string.send_post_title)
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }
        openRootFragment(SendPostFragment::class.java, intent.extras)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == InputActivity.CODE_UPDATE && resultCode == InputActivity.CODE_UPDATE) {
            // The edited content arrives as a Content under "id".
            val content = data?.getParcelableExtra<Content?>("id")
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SendPostFragment) {
                    fragment.setContent(content)
                }
            }
            return
        }

        if (requestCode == PostsShortActivity.CODE_GET_OLD && resultCode == PostsShortActivity.CODE_GET_OLD) {
            val event = data?.getParcelableExtra<Event?>("id")
            // The placement flag defaults to true when data or the "extraId" key is missing.
            val isTop = data?.getBooleanExtra("extraId", true) ?: true
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is SendPostFragment) {
                    fragment.addOldPost(event, isTop)
                }
            }
            return
        }

        if (requestCode == CODE_UPDATE && resultCode == CODE_UPDATE) {
            // Coordinates default to -1.0 when the extras are missing and become null when data
            // itself is null.
            val itemLat = data?.getDoubleExtra("latitude", -1.0)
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
         * Result code for an admin edit; PostActivity accepts it for both send and update
         * requests.
         */
        const val CODE_ADMIN_UPDATE = 1246
        const val CODE_UPDATE = 1245
    }
}
