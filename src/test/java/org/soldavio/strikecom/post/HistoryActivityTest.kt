/*
 * Tests the conflict history screens and the parcel form of EventTree. The navigation test goes
 * from event 3's post, through its rlHistory, to a HistoryActivity for its own conflict. From
 * there, that screen's rlHistory opens a second HistoryActivity with the whole tree, and a tree
 * row opens a PostActivity. Each next screen is built from the intent the previous one started,
 * read with shadowOf(...).nextStartedActivity. The parcel test writes one tree row and reads it
 * back.
 */
package org.soldavio.strikecom.post

import android.content.Intent
import android.os.Parcel
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.post.HistoryActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.post.HistoryAdapter
import org.soldavio.strikecom.model.EventTree
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    @get:Rule
    val server = ServerRule()

    /**
     * The shared dialog state is freed before each test.
     */
    @Before
    fun freeSharedDialog() = freeDialogUtil()

    /**
     * These are the row texts the history lists are searched by, for events 1, 2 and 3.
     */
    private val e1 = "Metro drivers stop work"
    private val e2 = "Agreement reached: pay up 10%"
    private val e3 = "Picket at the North depot"

    @Test
    fun historyShowsTheConflictThenItsWholeTreeAndOpensAnEvent() {
        // Event 3 belongs to conflict 2, a child of conflict 1 (events 1 and 2).
        val post = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", 3L).putExtra("kind", true))
        val view = post.postView()
        // The wait needs the content loaded and the history entry shown, because the entry is only
        // clicked once it is visible.
        waitFor { view.text(R.id.txtContent).isNotEmpty() && view.v<View>(R.id.rlHistory).visibility == View.VISIBLE }
        view.v<View>(R.id.rlHistory).performClick()
        val own = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(post).nextStartedActivity).setup().get()
        val ownRows = own.findViewById<RecyclerView>(R.id.rvMain)!!
        waitFor { texts(ownRows).contains(e3) }
        // The own-conflict screen lists event 3 but none of the parent conflict's events.
        assertFalse(texts(ownRows).contains(e1))

        // The whole tree: the parent's events at level 0, then the child's at level 1.
        own.findViewById<View>(R.id.rlHistory)!!.performClick()
        // The second screen is built from the intent started by the first history screen's own
        // rlHistory.
        val tree = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(own).nextStartedActivity).setup().get()
        val rows = tree.findViewById<RecyclerView>(R.id.rvMain)!!
        // Three rows are expected: the parent conflict's two events and the child's one.
        waitFor { (rows.adapter?.itemCount ?: 0) == 3 }
        val adapter = rows.adapter as HistoryAdapter
        val items = (0 until 3).map { adapter.getItem(it) }
        // Only the set of the two level-0 ids is compared, so their order does not matter.
        assertEquals(setOf(1L, 2L), items.take(2).map { it.id }.toSet())
        assertEquals(listOf(0, 0, 1), items.map { it.level })
        assertEquals(3L, items[2].id)
        // The tree screen hides its own rlHistory, so it offers no further step.
        assertEquals(View.GONE, tree.findViewById<View>(R.id.rlHistory)!!.visibility)

        // A row opens its event.
        rows.scrollToPosition(2)
        // The row at position 2 is scrolled into view and its holder awaited before it is clicked.
        waitFor { rows.findViewHolderForAdapterPosition(2) != null }
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val opened = openPost(shadowOf(tree).nextStartedActivity).postView()
        waitFor { opened.text(R.id.txtContent).isNotEmpty() }
        // The opened post is event 3, whose content is the picket text.
        assertEquals("Repair workers picketed against compulsory overtime.", opened.text(R.id.txtContent))
    }

    @Test
    fun aTreeRowKeepsItsFieldsThroughAParcel() {
        val row = EventTree().apply {
            // mode is set to false and isLast is left unset. Both must come back false, so
            // defaults survive the round trip too.
            id = 3; idServer = 3; titleDe = "Streikposten"; contentDe = "Inhalt"; date = 5; dateEvent = 6; mode = false
            videos.add(Video("https://youtu.be/M7lc1UVf-VE", Video.TYPE_YOUTUBE)); level = 1; moved = 2; isFirst = true; lastLevel = true
        }
        val parcel = Parcel.obtain()
        row.writeToParcel(parcel, 0)
        // The parcel is rewound before reading; reading from its end would not return the written
        // row.
        parcel.setDataPosition(0)
        val back = EventTree.CREATOR.createFromParcel(parcel)!!
        // The expected values follow the order of the fields read from back, with isLast's default
        // false in twelfth place.
        assertEquals(listOf<Any?>(3L, 3L, "Streikposten", "Inhalt", 5L, 6L, false, "https://youtu.be/M7lc1UVf-VE", 1, 2, true, false, true),
            listOf<Any?>(back.id, back.idServer, back.titleDe, back.contentDe, back.date, back.dateEvent, back.mode,
                back.videos.single().link, back.level, back.moved, back.isFirst, back.isLast, back.lastLevel))
    }
}
