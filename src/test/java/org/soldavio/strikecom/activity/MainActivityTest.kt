/*
 * Drives the main screen under Robolectric against the ServerRule test server, checking the
 * startup state, the bottom navigation and the ways into the settings screen. Each test builds a
 * fresh activity with start() and acts through view clicks or dialog buttons. It then polls with
 * waitFor until the fragment in R.id.container changes, because loading and fragment transactions
 * finish after the click returns.
 */
package org.soldavio.strikecom.activity

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.screen.fragment.post.PostsPageFragment
import org.soldavio.strikecom.screen.fragment.setting.SettingFragment
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = ServerRule()

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and first
     * fragment exist before get() returns it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * This is the fragment now in the container, or null before one is added; the waitFor lambdas
     * treat null as not switched yet.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun startsOnTheFeedWithItsTabsAndBackReturnsToIt() {
        // App.onCreate built the container and subscribed the push topics of the default language ("def" takes RU).
        assertTrue(App.kodein.toString().isNotEmpty())
        // The topics are checked before any activity is built, so only app startup can have
        // subscribed them; containsAll allows other topics to be present too.
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(listOf("events_ru", "news_ru")))
        val activity = start()
        assertEquals(listOf("Feed", "Map", "Report", "Settings"),
            texts(activity.findViewById(R.id.bnvMain)!!).takeLast(4))
        // The feed counts as loaded once its list holds at least one item; a missing fragment,
        // view, list or adapter counts as zero items.
        waitFor { (activity.screen()?.view?.findViewById<RecyclerView>(R.id.rvMain)?.adapter?.itemCount ?: 0) > 0 }
        assertTrue(activity.screen() is PostsPageFragment)

        activity.findViewById<android.view.View>(R.id.btnSetting)!!.performClick()
        waitFor { activity.screen() is SettingFragment }
        // Back is expected to leave settings and show the feed fragment again in the same
        // activity.
        activity.onBackPressed()
        waitFor { activity.screen() is PostsPageFragment }
    }

    @Test
    fun reportAsksSignedOutUsersToSignInAndLeadsToSettings() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.btnReport)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The prompt must be an AppCompat AlertDialog, or this cast throws.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button is expected to open the settings screen in the main container.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.screen() is SettingFragment }
    }

    @Test
    fun sendPostAsksSignedOutUsersToSignInAndBackFromSettingsReturnsToTheFeed() {
        val activity = start()
        activity.findViewById<android.view.View>(R.id.fbSend)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.screen() is SettingFragment }
        activity.onBackPressed()
        waitFor { activity.screen() is PostsPageFragment }
    }
}
