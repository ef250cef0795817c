/*
 * Admin moderation tests for posts, run against the stub server. Before each test, freeDialogUtil
 * runs and the user signs in as ADMIN. Each test then opens a post, presses the admin buttons and
 * answers the confirmation dialogs with clickDialog. The outcome is read back from the server
 * through server.published and server.get. The tests cover publishing from the moderation queue,
 * and editing, disabling and removing events. They also check that a dialog open during a recreate
 * does not carry over to the recreated screen.
 */
package org.soldavio.strikecom.post

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.post.PostsModerateActivity
import org.soldavio.strikecom.activity.post.UpdatePostActivity
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * The rule supplies the stub server whose stored posts the assertions read.
     */
    @get:Rule
    val server = ServerRule()

    @Before
    fun signInAsAdmin() {
        // freeDialogUtil is called before signIn in every test's setup.
        freeDialogUtil()
        signIn(ADMIN)
    }

    /**
     * In this file, kind true opens events: ids 1 and 2 map to the /events/ paths checked below.
     */
    private fun open(id: Long, kind: Boolean) =
        openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", id).putExtra("kind", kind))

    /**
     * Queue rows are found by their content text, not by id.
     */
    private val news103 = "Delivery couriers plan a protest against fines." // rows show the content

    @Test
    fun moderationQueueListsUnpublishedPostsAndPublishingOneTakesItOff() {
        val queue = Robolectric.buildActivity(PostsModerateActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PostsModerateActivity::class.java)).setup().get()
        // The queue loads asynchronously, so each check first waits for news 103's row.
        val list = queue.findViewById<RecyclerView>(R.id.rvMain)!!
        waitFor { texts(list).contains(news103) }
        assertTrue(texts(list).contains("Twelve miners refuse to come to the surface."))
        // This post's text must be missing from the queue, while news 103 and the miners' post are
        // listed.
        assertFalse(texts(list).contains("Drivers on three lines did not start their shift, demanding a 20% pay rise."))

        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(news103) }.performClick()
        // The queue opens the post for a result, and that result is handed back to the queue
        // below.
        val started = shadowOf(queue).nextStartedActivityForResult
        val post = openPost(started.intent)
        val view = post.postView()
        // An unpublished post shows Enable and hides Disable, the reverse of a published one.
        waitFor { view.v<View>(R.id.btnEnable).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.v<View>(R.id.btnDisable).visibility)
        view.v<View>(R.id.btnEnable).performClick()
        // Only the positive answer sends the publish; the post screen finishes after it.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { post.isFinishing }
        assertTrue(server.published("/api/v2/ru/news/103"))

        // The queue receives the post screen's result code and intent here, as a real return from
        // that screen would deliver them. The test then waits for news 103's row to leave.
        shadowOf(queue).receiveResult(started.intent, shadowOf(post).resultCode, shadowOf(post).resultIntent)
        waitFor { !texts(list).contains(news103) }
        assertTrue(texts(list).contains("Twelve miners refuse to come to the surface."))
        // The row now in its place opens its own post.
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains("Twelve miners refuse to come to the surface.") }.performClick()
        // The row that now holds the miners' post must open id 5. This shows the click follows the
        // item now bound to that row.
        assertEquals(5L, shadowOf(queue).nextStartedActivityForResult.intent.getLongExtra("id", 0))
    }

    @Test
    fun adminEditsDisablesAndRemovesBehindTheDialogs() {
        // Event 1 is published, so Disable and Remove show and Enable is hidden.
        val post = open(1L, true)
        val view = post.postView()
        waitFor { view.v<View>(R.id.btnDisable).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.v<View>(R.id.btnRemove).visibility)
        assertEquals(View.GONE, view.v<View>(R.id.btnEnable).visibility)

        // Edit starts UpdatePostActivity for a result, with the same id.
        view.v<View>(R.id.btnEdit).performClick()
        val edit = shadowOf(post).nextStartedActivityForResult
        assertEquals(UpdatePostActivity::class.java.name, edit.intent.component!!.className)
        assertEquals(1L, edit.intent.getLongExtra("id", 0))

        // Cancel changes nothing; confirming disables it on the server, tells so and closes with the id.
        view.v<View>(R.id.btnDisable).performClick()
        // The negative answer sends nothing, so event 1 stays published.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(server.published("/api/v2/ru/events/1"))
        view.v<View>(R.id.btnDisable).performClick()
        // A positive answer disables the event. A second dialog then appears, and the wait
        // requires it to be showing while the screen is still open.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && !post.isFinishing }
        // Confirming that second dialog closes the screen with the event's id as its result.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { post.isFinishing }
        assertFalse(server.published("/api/v2/ru/events/1"))
        assertEquals(1L, shadowOf(post).resultIntent.getLongExtra("id", 0))

        // Event 2 goes through the same two dialogs, but for removal.
        val other = open(2L, true)
        val otherView = other.postView()
        waitFor { otherView.v<View>(R.id.btnRemove).visibility == View.VISIBLE }
        otherView.v<View>(R.id.btnRemove).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { other.isFinishing }
        // A null from server.get means the event no longer exists on the server.
        assertNull(server.get("/api/v2/ru/events/2"))
    }

    @Test
    fun aDialogOpenWhileTheScreenTurnsLeavesTheNextScreensDialogsFree() {
        // The activity is kept as a controller so that it can be recreated mid-dialog.
        val turned = Robolectric.buildActivity(PostActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java)
            .putExtra("id", 1L).putExtra("kind", true)).setup()
        waitFor { turned.get().postView().v<View>(R.id.btnDisable).visibility == View.VISIBLE }
        turned.get().postView().v<View>(R.id.btnDisable).performClick()
        // The dialog opened before the recreate is kept, to compare with the one opened after.
        val first = ShadowDialog.getLatestDialog()
        turned.recreate()
        val view = turned.get().postView()
        waitFor { view.v<View>(R.id.btnDisable).visibility == View.VISIBLE }
        view.v<View>(R.id.btnDisable).performClick()
        // After the recreate, Disable opens a new dialog, and the old one must no longer be
        // showing.
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertFalse(first.isShowing)
    }
}
