/*
 * Checks the update prompt shown when the server offers a newer app version. openPost opens a seed
 * post and follows whatever VersionActivity it starts. The first test walks that screen's store
 * link, its download-and-install path and its later button. The second checks that no prompt
 * appears before a version is added, and that a required version disables the later button.
 * started drains every intent an activity has started so far, and each assertion reads only what
 * came after the last drain.
 */
package org.soldavio.strikecom.send

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.splash.VersionActivity
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class VersionTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Pulls intents until the shadow returns null, which empties its queue.
     */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** Opens a seed strike; gives the update screen it opened, or null when it stayed. */
    private fun openPost(): VersionActivity? {
        val post = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("id", 1L).putExtra("kind", true)).setup().get()
        // Either the post redirects to the update screen and finishes, or its content loads.
        waitFor { post.isFinishing || post.findViewById<TextView>(R.id.txtContent)?.text?.isNotEmpty() == true }
        // The version check may arrive after the content has loaded, so this waits up to 2500 ms
        // for a finish. A timeout is swallowed because the post may stay.
        runCatching { waitFor(2500) { post.isFinishing } }
        // Returns null when the post started no update screen.
        val intent = started(post).firstOrNull { it.component?.className == VersionActivity::class.java.name } ?: return null
        assertTrue(post.isFinishing)
        return Robolectric.buildActivity(VersionActivity::class.java, intent).setup().get()
    }

    @Test
    fun aNewerVersionOpensTheUpdateScreenWithLaterStoreAndDownload() {
        // The false flag makes the version not required, so the later button stays enabled.
        server.server.addVersion("3.3.0", "Новая карта конфликтов", false)
        val version = openPost()!!
        assertEquals("Новая карта конфликтов", version.findViewById<TextView>(R.id.txtInfo)!!.text.toString())
        // Drains what the screen has started so far, so the next single() sees only the store
        // intent.
        started(version)

        version.findViewById<View>(R.id.btnPlay)!!.performClick()
        // The store button opens the app's market page by its package.
        assertEquals("market://details?id=org.soldavio.strikecom", started(version).single().dataString)

        // The public Download folder lies in external storage, as on a device.
        java.nio.file.Files.createTempDirectory("sdcard").let { ShadowEnvironment.setExternalStorageDirectory(it); ShadowEnvironment.setExternalStoragePublicDirectory(it) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        version.findViewById<View>(R.id.btnUpdate)!!.performClick()
        val manager = version.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // One press queues exactly one download request.
        assertEquals(1, shadowOf(manager).requestCount)
        // The completion broadcast leads the screen to start the install and finish.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        waitFor { version.isFinishing }
        // With no installer to resolve it, the install intent goes through a chooser.
        val install = started(version).single().let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT)!! else it }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The APK is offered through the app's content provider, not as a file path.
        assertEquals("content://org.soldavio.strikecom.provider/download/strikecom.apk", install.dataString)

        // A fresh screen built from the same intent, to test the later button separately.
        val later = Robolectric.buildActivity(VersionActivity::class.java, version.intent).setup().get()
        assertTrue(later.findViewById<View>(R.id.btnLose)!!.isEnabled)
        later.findViewById<View>(R.id.btnLose)!!.performClick()
        // Later goes on to the main screen instead of only closing.
        assertEquals(MainActivity::class.java.name, started(later).last().component?.className)
        assertTrue(later.isFinishing)
    }

    @Test
    fun aRequiredVersionHasNoLaterAndTheAppsOwnVersionOpensNothing() {
        // Before any version is added, the post opens without a prompt.
        assertEquals(null, openPost())
        server.server.addVersion("3.2.7", "Обязательное обновление", true)
        // A required version leaves the later button disabled.
        assertFalse(openPost()!!.findViewById<View>(R.id.btnLose)!!.isEnabled)
    }
}
