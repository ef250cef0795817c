/*
 * Drives the post picker screen against the test server. makeEvents seeds one conflict with hourly
 * events. The single test opens the picker with the newest event already chosen, then pages
 * through the list, searches by title, narrows the date range and checks what the picker returns.
 * The date steps show that the range is kept within 365 days by moving whichever end was not just
 * picked.
 */
package org.soldavio.strikecom.send

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.post.PostsShortActivity
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.waitFor

/** Makes a conflict and [count] events of it, dated the last [count] hours; gives their ids, newest first. */
fun makeEvents(count: Int, title: String): List<Long> {
    // Seconds since the epoch, the unit the event date takes. Event n gets now - n*3600, so event
    // 12 is dated twelve hours back and the returned ids run newest first.
    val now = System.currentTimeMillis() / 1000
    // One conflict holds every event made by this call. Its company and industry id 1 are what
    // UpdatePostTest later expects to see loaded.
    val conflict = http("POST", "conflicts", """{"titleRu":"$title","latitude":55.7,"longitude":37.6,"companyName":"Депо","industryId":1}""")
        .getAsJsonObject("data").get("id").asLong
    return (1..count).map {
        http("POST", "events", """{"conflictId":$conflict,"titleRu":"$title $it","contentRu":"Текст","date":${now - it * 3600}}""")
            .getAsJsonObject("data").get("id").asLong
    }
}

@RunWith(RobolectricTestRunner::class)
class PostsShortTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        freeSharedDialog()
    }

    @Test
    fun searchesPagesLimitsTheRangeAndReturnsThePickedPostLeavingOutTheChosen() {
        signIn(ADMIN, true)
        val ids = makeEvents(17, "Стачка")
        // The already chosen post travels as a one-element long array under "id". The false
        // "extraId" comes back unchanged in the result, as the last assert checks.
        val intent = Intent().putExtra("id", longArrayOf(ids[0])).putExtra("extraId", false)
        val short = Robolectric.buildActivity(PostsShortActivity::class.java, intent).setup().get()
        val rv = short.findViewById<RecyclerView>(R.id.rvMain)!!
        // Pages of 15 without the post already chosen; scrolling to the end loads page 2.
        waitFor { rv.adapter!!.itemCount >= 14 }
        rv.scrollToPosition(13)
        waitFor { rv.adapter!!.itemCount == 16 }

        short.findViewById<EditText>(R.id.edtSearch)!!.setText("Стачка 12")
        short.findViewById<TextView>(R.id.btnSearch)!!.performClick()
        // The title search matches only event 12 out of the 16 shown.
        waitFor { rv.adapter!!.itemCount == 1 }

        // The range stays within 365 days: a later end moves back to a year after the start.
        val format = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        // Counts back from the current moment, so every call is relative to the time the test
        // runs, not a fixed day.
        fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }
        fun pick(id: Int, c: Calendar) {
            short.findViewById<TextView>(id)!!.performClick()
            // Calendar months count from zero, the same way the date dialog's updateDate expects
            // them.
            pickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        }
        // End 100 days back, then start 500 days back: the 400-day span is cut by moving the start
        // up to 465 days back (100 + 365).
        pick(R.id.btnDateTo, daysAgo(100))
        pick(R.id.btnDateFrom, daysAgo(500))
        assertTrue(short.findViewById<TextView>(R.id.btnDateFrom)!!.text.contains(format.format(daysAgo(465).time)))
        // Moving the end to today while the start sits 465 days back pulls the end back to 100
        // days ago (465 - 365).
        pick(R.id.btnDateTo, daysAgo(0))
        assertTrue(short.findViewById<TextView>(R.id.btnDateTo)!!.text.contains(format.format(daysAgo(100).time)))

        pick(R.id.btnDateTo, daysAgo(0))
        // A two-day range with "Стачка 12" still in the search box leaves that one event, which is
        // twelve hours old.
        pick(R.id.btnDateFrom, daysAgo(2))
        short.findViewById<TextView>(R.id.btnSearch)!!.performClick()
        waitFor { rv.adapter!!.itemCount == 1 }
        waitFor { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txtAdd)!!.performClick()
        assertEquals(PostsShortActivity.CODE_GET_OLD, shadowOf(short).resultCode)
        // ids[11] is event 12, because makeEvents numbers its events from 1.
        assertEquals(ids[11], shadowOf(short).resultIntent.getParcelableExtra<Event>("id")!!.id)
        assertFalse(shadowOf(short).resultIntent.getBooleanExtra("extraId", true))
    }
}
