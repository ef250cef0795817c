/*
 * Covers editing an existing event through PostActivity and UpdatePostActivity against the test
 * server. openPost waits until the edit button shows, and edit opens the update screen and waits
 * for the post to load into it. One test checks that the loaded fields match the seeded event and
 * that a company change reaches both the server and the detail screen. The other switches the kind
 * to news and checks that the event is replaced.
 */
package org.soldavio.strikecom.send

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.activity.post.UpdatePostActivity
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class UpdatePostTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        freeSharedDialog()
    }

    private fun openPost(id: Long, kind: Boolean): PostActivity {
        val post = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("id", id).putExtra("kind", kind)).setup().get()
        // The edit button shows only once the post has loaded for a user allowed to edit it; the
        // tests sign in as admin first.
        waitFor { post.findViewById<View>(R.id.btnEdit)?.visibility == View.VISIBLE }
        return post
    }

    private fun edit(post: PostActivity): Pair<Intent, UpdatePostActivity> {
        post.findViewById<View>(R.id.btnEdit)!!.performClick()
        val started = opened<UpdatePostActivity>(post)
        // The content button shows a placeholder until the post is loaded, so a different text
        // means the post's fields are filled.
        waitFor { started.second.findViewById<TextView>(R.id.btnContent)!!.text.toString() != started.second.getString(R.string.send_post_content_input) }
        return started
    }

    @Test
    fun editingAStrikeLoadsItsContentSendsTheChangeAndUpdatesTheDetail() {
        signIn(ADMIN, true)
        loadLookups()
        val id = makeEvents(1, "Стачка")[0]
        val post = openPost(id, true)
        val (request, update) = edit(post)
        // "Текст" is the content makeEvents gives each event.
        assertEquals("Текст", update.findViewById<TextView>(R.id.btnContent)!!.text.toString())
        // The post's date (in seconds) is shown as its day.
        val date = http("GET", "events/$id").getAsJsonObject("data").get("date").asLong
        // The date is stored in seconds, so it is multiplied by 1000 for Date and formatted the
        // same way as the date button.
        assertEquals(java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.getDefault()).format(java.util.Date(date * 1000)),
            update.findViewById<TextView>(R.id.btnDate)!!.text.toString())
        val factory = update.findViewById<EditText>(R.id.edtFactory)!!
        assertEquals("Депо", factory.text.toString())
        val industry = update.findViewById<android.widget.Spinner>(R.id.spIndustry)!!
        // The selection is offset by the "not chosen" row, so item position - 1 is read. Industry
        // 1 is the one makeEvents sets.
        assertEquals(1L, (industry.adapter.getItem(industry.selectedItemPosition - 1) as org.soldavio.strikecom.net.response.field.FieldItem).id)
        factory.setText("Депо Северное")
        update.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        answer(post, request, update)
        // The detail screen reloads after the result, and the industry line shows the company.
        waitFor { post.findViewById<TextView>(R.id.txtIndustry)!!.text.contains("Депо Северное") }
        assertEquals("Депо Северное", http("GET", "events/$id").getAsJsonObject("data").getAsJsonObject("conflict").get("companyName").asString)
    }

    @Test
    fun changingTheKindReplacesThePost() {
        signIn(ADMIN, true)
        loadLookups()
        val id = makeEvents(1, "Стачка")[0]
        val (request, update) = edit(openPost(id, true))
        // Switching a strike to news changes the post type, so the event is removed and a news
        // post is created.
        update.findViewById<View>(R.id.btnNews)!!.performClick()
        update.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        assertTrue(update.isFinishing)
        // The event is gone and a news post with its title stands in its place.
        waitFor { http("GET", "events/$id").has("message") || !http("GET", "events/$id").has("data") }
        // "Стачка 1" is the title makeEvents gave the single event.
        assertTrue(http("GET", "news").getAsJsonArray("data").any { it.asJsonObject.get("titleRu")?.asString == "Стачка 1" })
    }
}
