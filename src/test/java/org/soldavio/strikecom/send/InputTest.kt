/*
 * Robolectric tests of InputActivity, which edits a post's title and content in several languages
 * chosen with a spinner. Each language position keeps its own texts, Send is enabled only once the
 * Russian texts are filled, and the result intent carries a Content with every language's fields.
 * The second test signs in as an editor, creates an event and expects the edited texts to reach
 * the server as well as the result code.
 */
package org.soldavio.strikecom.send

import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.post.InputActivity
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.waitFor
import com.google.firebase.auth.FirebaseAuth
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.util.Setting

@RunWith(RobolectricTestRunner::class)
class InputTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Clears the shared dialog state before each test.
     */
    @org.junit.Before
    fun reset() = freeSharedDialog()

    @Test
    fun textsPerLanguageNeedRussianAndAllComeBack() {
        val input = Robolectric.buildActivity(InputActivity::class.java, Intent()).setup().get()
        val lang = input.findViewById<Spinner>(R.id.spLang)!!
        val name = input.findViewById<EditText>(R.id.edtName)!!
        val content = input.findViewById<EditText>(R.id.edtContent)!!
        val send = input.findViewById<TextView>(R.id.btnSend)!!
        // Selecting is followed by a wait because the spinner delivers its selection through the
        // looper; the texts are written afterwards so that they belong to the chosen language.
        fun write(position: Int, title: String, text: String) {
            lang.setSelection(position)
            waitFor { lang.selectedItemPosition == position }
            name.setText(title)
            content.setText(text)
        }
        // The spinner offers four languages.
        assertEquals(4, lang.adapter.count)
        write(1, "Strike", "Workers stop")
        write(2, "Streik", "Arbeiter streiken")
        // Position 0 still has no texts, so Send stays disabled.
        assertFalse(send.isEnabled)
        write(0, "Забастовка", "Рабочие остановили работу")
        assertTrue(send.isEnabled)
        // Back on German, its own texts are shown again.
        lang.setSelection(2)
        waitFor { lang.selectedItemPosition == 2 }
        // Switching back restores German's stored content rather than keeping what the fields held
        // last.
        assertEquals("Arbeiter streiken", content.text.toString())

        send.performClick()
        assertEquals(InputActivity.CODE_UPDATE, shadowOf(input).resultCode)
        // The Content is returned under "id" in the result intent.
        val result = shadowOf(input).resultIntent.getParcelableExtra<Content>("id")!!
        // Position 0 fills the Ru fields, 1 the En fields and 2 the De fields.
        assertEquals(listOf("Забастовка", "Рабочие остановили работу", "Strike", "Workers stop", "Streik", "Arbeiter streiken"),
            listOf(result.title, result.contentRu, result.titleEn, result.contentEn, result.titleDe, result.contentDe))
    }

    @Test
    fun anEditorSendsThePostsTextsInEveryLanguageStraightToTheServer() {
        FirebaseAuth.resetForTests()
        signIn("editor@users.example", false)
        // Editor rights are written to Setting and saved before the activity reads them.
        App.kodein.direct.instance<Setting>().apply { setAdmin(Setting.Param.PER_EDITOR); saveAll() }
        val id = makeEvents(1, "Стачка")[0]
        val token = App.kodein.direct.instance<Setting>().authToken
        // Reads the event back in Russian through the app's Api, blocking for the first response.
        val event = App.kodein.direct.instance<Api>().getEvent("application/json", token, "ru", id, null).blockingFirst().body()!!.data!!
        // The event and the flag are passed as extras, so the screen opens pre-filled.
        val input = Robolectric.buildActivity(InputActivity::class.java, Intent().putExtra("id", event).putExtra("extraId", true)).setup().get()
        val name = input.findViewById<EditText>(R.id.edtName)!!
        waitFor { name.text.toString() == "Стачка 1" }
        input.findViewById<Spinner>(R.id.spLang)!!.setSelection(2)
        // Switching to German empties the fields, since the event has no German texts yet.
        waitFor { name.text.isEmpty() }
        name.setText("Streik")
        input.findViewById<EditText>(R.id.edtContent)!!.setText("Arbeiter streiken")
        input.findViewById<TextView>(R.id.btnSend)!!.performClick()
        // Sending asks for confirmation first.
        clickDialog()
        assertEquals(InputActivity.CODE_UPDATE, shadowOf(input).resultCode)
        // Reads the event straight from the server to check that the German texts were stored next
        // to the unchanged Russian title.
        val stored = http("GET", "events/$id").getAsJsonObject("data")
        assertEquals(listOf("Стачка 1", "Streik", "Arbeiter streiken"),
            listOf(stored.get("titleRu").asString, stored.get("titleDe").asString, stored.get("contentDe").asString))
    }
}
