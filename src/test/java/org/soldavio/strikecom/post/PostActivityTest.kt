/*
 * Robolectric tests of PostActivity against ServerRule's local server. They cover opening an event
 * or news item by extras or by a share link, falling back to the Room copy when no host can be
 * resolved, and the share dialog's copy, short-link and send-to-other-apps actions. The top-level
 * helpers are shared by the test package: openPost builds the activity, postView reaches the
 * PostFragment's view, v and text look up views by id, and clickDialog presses a button of the
 * newest dialog. freeDialogUtil clears DialogUtil's static dialog between tests, signIn makes the
 * app act as a signed-in user with a server profile, and the ServerRule extensions read back what
 * the server holds.
 */
package org.soldavio.strikecom.post

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import me.gujun.android.taggroup.TagGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.shadows.ShadowDialog
import org.soldavio.strikecom.App
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.user.UserManager
import org.soldavio.strikecom.net.request.UpdateUserRequest
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.net.response.setting.UserInfo
import org.soldavio.strikecom.util.Setting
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
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.screen.fragment.post.PostFragment
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.waitFor

/**
 * Each test opens a PostActivity and then waits for txtContent to fill, since the post's parts
 * arrive asynchronously from the server or the database.
 */
@RunWith(RobolectricTestRunner::class)
class PostActivityTest {
    @get:Rule
    val server = ServerRule()

    /**
     * A getter rather than a stored value, so each use reads the application of the current test
     * run.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Clears DialogUtil's static dialog so that one left by a previous test is not picked up here.
     */
    @Before
    fun freeSharedDialog() = freeDialogUtil()

    @Test
    fun opensAnEventByIdAndKindWithItsPartsFromTheServer() {
        // As a push message (or the feed) opens it: id, title and kind in the extras.
        val activity = openPost(Intent(context, PostActivity::class.java)
            .putExtra("id", 1L).putExtra("extraId", "Metro").putExtra("kind", true))
        val view = activity.postView()
        // Content is set only after loading, so an empty txtContent means the post has not arrived
        // yet.
        waitFor { view.text(R.id.txtContent).isNotEmpty() }
        // The toolbar shows the server's title, not the shorter "Metro" passed as extraId.
        assertEquals("Metro drivers stop work", activity.findViewById<TextView>(R.id.toolbar)!!.text.toString())
        assertEquals("Drivers on three lines did not start their shift, demanding a 20% pay rise.", view.text(R.id.txtContent))
        // The event date is rendered as day, full month name and year.
        assertEquals("10 February 2025", view.text(R.id.txtDateEvent))
        assertEquals(View.VISIBLE, view.v<View>(R.id.txtDateEvent).visibility)
        assertEquals("Views: 121", view.text(R.id.txtView)) // the server counted this view
        // Tags are shown in the order the server lists them.
        assertEquals(listOf("метро", "зарплата"), view.v<TagGroup>(R.id.tgTags).tags.toList())
        // Gallery: the map slot, the image and the video.
        assertEquals(3, view.v<RecyclerView>(R.id.rvGallery).adapter!!.itemCount)

        // A+ raises the text by 1sp (from the stored 12sp), A- lowers it again.
        val content = view.v<TextView>(R.id.txtContent)
        // Converts the pixel size back to sp by dividing by scaledDensity, so the check holds
        // whatever density or font scale the test device uses.
        val sp = { content.textSize / content.resources.displayMetrics.scaledDensity }
        assertEquals(12f, sp(), 0.01f)
        // Each click changes the size by 1sp, 12 to 13 and then back to 12; the 0.01 tolerance
        // absorbs float rounding.
        view.v<View>(R.id.txtSizeUp).performClick()
        assertEquals(13f, sp(), 0.01f)
        view.v<View>(R.id.txtSizeDown).performClick()
        assertEquals(12f, sp(), 0.01f)

        // The source link opens outside (custom tab or the web fallback).
        view.v<View>(R.id.btnSource).performClick()
        val source = shadowOf(activity).nextStartedActivity
        // Either outcome passes: a view intent whose data is the link, or an in-app screen that
        // receives the link under "id".
        assertTrue(source.dataString == "https://example.org/metro-strike" || source.getStringExtra("id") == "https://example.org/metro-strike")

        // The creator's e-mail is copied.
        assertTrue(view.text(R.id.txtCreator).contains("reporter@strikecom.example"))
        // Tapping the creator line copies only the e-mail part of its text to the clipboard.
        view.v<View>(R.id.txtCreator).performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("reporter@strikecom.example", clip.getItemAt(0).text.toString())
    }

    @Test
    fun opensANewsItemFromAShareLink() {
        // A share link carries the post's uuid, kind and title as query parameters; here it is
        // news 102 with kind false.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://events.example?uuid=102&kind=false&title=Draft"))
        // Opened as an ACTION_VIEW intent, the same way the system delivers a tapped link.
        val view = openPost(link).postView()
        waitFor { view.text(R.id.txtContent).isNotEmpty() }
        assertEquals("The draft changes how strikes may be called.", view.text(R.id.txtContent))
        assertEquals(View.VISIBLE, view.v<View>(R.id.txtNewsDate).visibility)
        assertEquals("News", view.text(R.id.txtTagNews))
        assertEquals(View.GONE, view.v<View>(R.id.llAdmin).visibility) // signed out: no admin actions
    }

    @Test
    fun showsThePostFromRoomWhenOffline() {
        // The feed left the post in Room (the app follows the device language, English here); now no host can be reached (the lookup fails).
        val cached = Gson().fromJson(server.get("/api/v2/ru/news/101")!!.getAsJsonObject("data"), Event::class.java)
        // with a video whose link holds a ';'
        cached.videos = mutableListOf(Video("https://video.example.org/clip;jsessionid=7", Video.TYPE_OTHER))
        // A host name that the resolver refuses at once (over 255 characters), as a lookup fails offline.
        System.setProperty("strikecom.server", "http://" + List(5) { "x".repeat(60) }.joinToString(".") + ".invalid")
        // The save callback runs asynchronously, so the test waits on saved to make sure the row
        // is in Room before the activity opens.
        var saved = false
        // The Db comes from the app's Kodein container, so this writes to the same database the
        // activity reads.
        EventDbService(App.kodein.direct.instance<Db>().eventDao()).save(listOf(cached), Consumer<Boolean> { saved = it })
        waitFor { saved }
        // Same id and kind as the cached news 101; with the server host unresolvable, the text
        // below can only come from Room.
        val view = openPost(Intent(context, PostActivity::class.java).putExtra("id", 101L).putExtra("kind", false)).postView()
        waitFor { view.text(R.id.txtContent).isNotEmpty() }
        assertEquals("More than forty labour disputes were recorded in the quarter.", view.text(R.id.txtContent))
        // The gallery is shown even though its only media is the cached video of the other type.
        assertEquals(View.VISIBLE, view.v<View>(R.id.rvGallery).visibility)
    }

    @Test
    fun sharesAPostByCopyShortLinkAndOtherApps() {
        val activity = openPost(Intent(context, PostActivity::class.java).putExtra("id", 1L).putExtra("kind", true))
        val view = activity.postView()
        waitFor { view.text(R.id.txtContent).isNotEmpty() }
        // The same id, btnInner, is the share button on the post and the short-link button inside
        // the dialog; each lookup resolves against its own view tree. The isShowing check makes a
        // dialog that did not appear fail here.
        val share = { button: Int ->
            view.v<View>(R.id.btnInner).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(button)!!.performClick()
        }
        // Copy puts the post's source link on the clipboard, not a short link.
        share(R.id.btnCopy)
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.org/metro-strike", clip.getItemAt(0).text.toString())

        // The short link goes to the chooser, and opening it opens the post again.
        share(R.id.btnInner)
        // The short link is built asynchronously, so the test waits until some activity has been
        // started before taking it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The link is the EXTRA_TEXT of the intent wrapped inside the chooser.
        val shortLink = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is the assertion message, so a failure shows what was produced.
        assertTrue(shortLink, shortLink.startsWith("https://share-links.example/"))
        // Opening the short link must resolve back to post 1; equal content proves it.
        val again = openPost(Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))).postView()
        waitFor { again.text(R.id.txtContent).isNotEmpty() }
        assertEquals(view.text(R.id.txtContent), again.text(R.id.txtContent))

        // Other apps get the text with the hashtags, media links, content and source link.
        share(R.id.btnOther)
        // Sending to other apps starts at once, so no wait is needed before taking the intent.
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Requires the video's full watch URL somewhere in the text, and requires the text to end
        // with the content, one space and the source link.
        assertTrue(text, text.contains("https://www.youtube.com/watch?v=M7lc1UVf-VE") && text.endsWith(
            "Drivers on three lines did not start their shift, demanding a 20% pay rise. https://example.org/metro-strike"))
    }

    @Test
    fun sharingKeepsATypeNameWithStraySpacesAndATitleWithAPercentSign() {
        var saved = false
        // The saved name of the "types" field with id 1 has a double inner space and a trailing
        // space; waiting on the callback makes sure it is stored before the post loads.
        FieldDbService(App.kodein.direct.instance<Db>().fieldDao()).save(listOf(FieldItem("types", "Strike  general ", 1))) { saved = true }
        waitFor { saved }
        val activity = openPost(Intent(context, PostActivity::class.java).putExtra("id", 2L).putExtra("kind", true))
        val view = activity.postView()
        waitFor { view.text(R.id.txtContent).isNotEmpty() }
        // The same share steps as above, without the isShowing check.
        val share = { button: Int ->
            view.v<View>(R.id.btnInner).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(button)!!.performClick()
        }
        share(R.id.btnOther)
        // The hashtag joins the name's words capitalized with the stray spaces dropped: "Strike
        // general " becomes "#StrikeGeneral", preceded by a space.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" #StrikeGeneral"))
        share(R.id.btnInner)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val shortLink = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The short link is resolved through the Dynamic Links client; result is read directly,
        // and Task.getResult throws if the task has not completed.
        val link = FirebaseDynamicLinks.getInstance().getDynamicLink(Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))).result!!.link!!
        // The title comes back through the link's query with its '%' intact, decoded by
        // getQueryParameter.
        assertEquals("Agreement reached: pay up 10%", link.getQueryParameter("title"))
        // Query values are strings, so kind is compared as "true".
        assertEquals("true", link.getQueryParameter("kind"))
    }
}

/**
 * setup() runs create, start, resume and visible, so the fragment and its view exist once this
 * returns.
 */
fun openPost(intent: Intent): PostActivity = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()

/**
 * Takes the first PostFragment among the activity's fragments, and throws NoSuchElementException
 * if none is attached.
 */
fun PostActivity.postFragment(): PostFragment = supportFragmentManager.fragments.filterIsInstance<PostFragment>().first()

/**
 * requireView throws if the fragment has no view yet, instead of returning null.
 */
fun PostActivity.postView(): View = postFragment().requireView()

/**
 * The view type is taken from the caller's expected type and is not checked here; !! makes a
 * missing id fail at once.
 */
fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

fun View.text(id: Int): String = v<TextView>(id).text.toString()

/** DialogUtil shows one shared dialog at a time, kept in a static that outlives a test: free it. */
fun freeDialogUtil() {
    // The field is static, so it is set with a null receiver; isAccessible lifts the private
    // access check.
    DialogUtil::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
}

const val ADMIN = "admin@strikecom.example"

/** Signs in the way AuthPresenter does: the account, then the profile from the server (with its roles). */
fun signIn(email: String = "reader@strikecom.example") {
    // Clears the auth state left by an earlier test before the account is created.
    FirebaseAuth.resetForTests()
    val setting = App.kodein.direct.instance<Setting>()
    // The e-mail doubles as the password.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, email)
    // Setting gets the account first, and the profile request below takes its code and token from
    // Setting.
    setting.updateUser(FirebaseAuth.getInstance().currentUser)
    var done = false
    // Only onLoad ends the wait. Every error callback does nothing, so a failed profile request
    // never sets done.
    UserManager(App.kodein.direct.instance<Api>(), object : UserManager.UserListener {
        override fun onLoad(user: UserInfo?) { setting.updateUser(user); done = true }
        override fun showError(text: String) {}
        override fun showError(text: Int) {}
        override fun showHideProgress(isShowHide: Boolean) {}
        override fun onLoaded() {}
        override fun onDisableNet() {}
        override fun onAuthError() {}
    }).getUser(setting.getCode(), UpdateUserRequest(), setting.authToken)
    waitFor { done }
}

/** A GET straight to the server replacement, to see what the app's calls left there; null on an error code. */
fun ServerRule.get(path: String): JsonObject? {
    // The request is sent when responseCode is first read.
    val c = URL(server.url() + path).openConnection() as HttpURLConnection
    // Any code of 400 or above gives null without the error body being read; otherwise the whole
    // body is parsed as one JSON object.
    return if (c.responseCode >= 400) null else JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
}

/**
 * Reads data.published; a null from get, for an error code, makes !! throw a NullPointerException.
 */
fun ServerRule.published(path: String) = get(path)!!.getAsJsonObject("data").get("published").asBoolean

/** Clicks a button of the latest dialog. */
fun clickDialog(which: Int) {
    // The cast throws if the latest dialog is not an androidx AlertDialog.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertTrue(dialog.isShowing)
    // getButton takes one of the DialogInterface.BUTTON_* constants.
    dialog.getButton(which).performClick()
}
