/*
 * Opens a single post in PostFragment, either from intent extras or from an incoming link.
 * startNewTask sets up the toolbar. processDeepLink then resolves a Firebase dynamic link into a
 * Bundle ("id", "kind", "extraId"), and openMainScreen attaches the fragment; a plain URI with a
 * path goes to openLink instead. Later, onActivityResult passes results from the update, send,
 * messages and input screens to the attached PostFragment and sets this activity's own result so
 * its caller can refresh.
 */
package org.soldavio.strikecom.activity.post

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.base.BaseAnimationActivity
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.post.PostFragment

open class PostActivity: BaseAnimationActivity() {
    override fun getLayoutResId() = R.layout.activity_main_without_top

    override fun startNewTask() {
        val extraTitle = intent.extras?.getString("extraId")
        // Unlike the other post screens, an empty title also falls back to the default string.
        findViewById<TextView>(R.id.toolbar)?.text = if (extraTitle.isNullOrEmpty()) getString(R.string.post_title) else extraTitle
        findViewById<TextView>(R.id.toolbar)?.setOnClickListener {
            hideSoftKeyboard()
            finish()
        }

        // Passes the extras when there are any. With no extras, an empty Bundle is created only if
        // the intent carries a data URI, so link launches still go through the lookup.
        processDeepLink(intent.extras ?: intent.data?.let { Bundle() })
    }

    private fun processDeepLink(b: Bundle?) {
        // With no extras and no link the dynamic-link lookup is skipped. openMainScreen then falls back to
        // intent.extras.
        if (b == null) {
            openMainScreen(b)
            return
        }

        // The lookup is asynchronous and both listeners are registered with this activity, so on
        // this path the fragment is attached from a callback.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData == null) {
                    // There is no dynamic link here: a data URI with a path is opened as a link,
                    // and anything else shows the fragment with the bundle as it is.
                    val data = intent?.data
                    val path = data?.path
                    if (path != null) {
                        openLink(intent?.data?.toString())
                        return@addOnSuccessListener
                    } else {
                        openMainScreen(b)
                        return@addOnSuccessListener
                    }
                }

                val deepLink = pendingDynamicLinkData.link

                // Get deep link from result (may be null if no link is found)
                val uuid = deepLink?.getQueryParameter("uuid")
                try {
                    // An "id" already in the bundle wins. Otherwise uuid must parse as a Long:
                    // uuid=42 gives id 42, while a missing or non-numeric uuid throws and the
                    // activity finishes.
                    if (!b.containsKey("id")) {
                        b.putLong("id", (uuid ?: "").toLong())
                    }
                } catch (e: Exception) {
                    finish()
                    return@addOnSuccessListener
                }

                val kind = deepLink?.getQueryParameter("kind")
                // Always overwritten: "true" in any letter case gives true, and any other or
                // missing value gives false.
                b.putBoolean("kind", if (kind.isNullOrEmpty()) false else kind.toBoolean())

                val title = deepLink?.getQueryParameter("title")
                if (!b.containsKey("extraId")) {
                    b.putString("extraId", title)
                }
                // Replaces the toolbar text set in startNewTask, even when the link has no title.
                findViewById<TextView>(R.id.toolbar)?.text = title

                openMainScreen(b)
            }
            .addOnFailureListener (this, object : OnFailureListener {
                // A failed lookup still shows the post, using whatever the bundle already holds.
                override fun onFailure(e: Exception) {
                    Log.e(javaClass.simpleName, "getDynamicLink:onFailure", e)
                    openMainScreen(b)
                }
            })
    }

    private fun openMainScreen(b: Bundle?) {
        val extras = b?.let { b } ?: intent.extras
        openRootFragment(PostFragment::class.java, extras)
    }

    private fun openLink(link: String?) {
        // With isNoAuth set, nothing is opened and the activity stays. Otherwise a non-null link
        // opens in a custom tab and this screen closes.
        if (setting.isNoAuth)
            return

        if (link != null) {
            openCustomTab(link)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An edited post comes back as an Event under "id". Both the plain and the admin result
        // codes are accepted.
        if (requestCode == UpdatePostActivity.CODE_UPDATE && (resultCode == UpdatePostActivity.CODE_UPDATE || resultCode == SendPostActivity.CODE_ADMIN_UPDATE)) {
            val event = data?.getParcelableExtra<Event?>("id")
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is PostFragment) {
                    fragment.setModel(event)
                    setResult(CODE_UPDATE, Intent())
                }
            }
        }

        // Admin results are accepted for send and update requests alike, so an update request
        // answered with CODE_ADMIN_UPDATE matches both this branch and the one above.
        if ((requestCode == SendPostActivity.CODE_UPDATE || requestCode == UpdatePostActivity.CODE_UPDATE) && resultCode == SendPostActivity.CODE_ADMIN_UPDATE) {
            val event = data?.getParcelableExtra<Event?>("id")
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is PostFragment) {
                    fragment.setModel(event)
                    setResult(CODE_UPDATE, Intent())
                }
            }
        }

        if (requestCode == MessagesActivity.CODE_UPDATE && resultCode == MessagesActivity.CODE_UPDATE) {
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is PostFragment) {
                    // The new count arrives as an int under "id", with -1 when data or the key is
                    // missing. The same data is handed back to the caller.
                    fragment.onCount(data?.getIntExtra("id", -1) ?: -1)
                    setResult(MessagesActivity.CODE_UPDATE, data)
                }
            }
        }

        if (requestCode == InputActivity.CODE_UPDATE && resultCode == InputActivity.CODE_UPDATE) {
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is PostFragment) {
                    fragment.updateScreen()
                    setResult(CODE_UPDATE, Intent())
                }
            }
        }
    }

    companion object {
        /**
         * PostsModerateActivity checks for this result code after opening this screen.
         */
        const val CODE_UPDATE = 1243
    }
}
