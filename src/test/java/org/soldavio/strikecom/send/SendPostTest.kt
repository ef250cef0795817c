/*
 * Covers sending and joining posts end to end: real activities run under Robolectric while a local
 * server takes the API calls. The top-level helpers form the shared toolkit for this package. They
 * sign a user in, load lookup lists into Room and call the server directly. They also hand
 * activity results from child to parent and drive dialogs, date pickers, the text input screen,
 * image picks and the old-post picker. A typical flow is startSend, then the fill helpers, then a
 * send confirmed through clickDialog, then answer back to the feed, and finally an http check of
 * what the server stored.
 */
package org.soldavio.strikecom.send

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import me.gujun.android.taggroup.TagGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.activity.post.InputActivity
import org.soldavio.strikecom.activity.post.SendPostActivity
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.post.ids
import org.soldavio.strikecom.post.list
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

/**
 * The admin account every test signs in or re-creates to see all posts.
 */
const val ADMIN = "admin@strikecom.example"

/** Signs in through the Firebase Auth stand-in and stores the user as the app does after sign-in. */
fun signIn(email: String, admin: Boolean) {
    // The password is the email itself, so the same call later re-creates the admin user from the
    // address alone.
    val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, email).result!!
    val setting = App.kodein.direct.instance<Setting>()
    setting.updateUser(user)
    // The admin flag is stored separately from the Firebase user; the send screen's options and
    // moderation depend on it.
    setting.setAdmin(if (admin) Setting.Param.PER_ADMIN else Setting.Param.PER_USER)
    // Without saveAll the values would not be stored as the app stores them after sign-in.
    setting.saveAll()
}

/** The lookup lists from the server replacement into Room, as the checksum chain stores them. */
fun loadLookups() {
    // Blocks on the first emission, so the lists are fetched before reSave starts; a missing body
    // or data throws here.
    val fields = App.kodein.direct.instance<Api>().getFields("application/json", App.kodein.direct.instance<Setting>().getCode()).blockingFirst().body()!!.data!!
    var saved = false
    // reSave reports through a callback, so the test waits until that callback has set saved
    // before it goes on.
    FieldDbService(App.kodein.direct.instance<Db>().fieldDao()).reSave(fields.getFullList().toMutableList()) { saved = true }
    waitFor { saved }
}

/** A raw call to the server replacement's main API (as the token of the signed-in user). */
fun http(method: String, path: String, body: String? = null): JsonObject {
    // The base address comes from a system property, and the path is added under the
    // Russian-language v2 API.
    val c = URL(System.getProperty("strikecom.server") + "/api/v2/ru/" + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    // With no signed-in user the call goes out without an Authorization header.
    FirebaseAuth.getInstance().currentUser?.let { c.setRequestProperty("Authorization", "Bearer " + it.getIdToken(false).result!!.token) }
    if (body != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // Codes of 400 and above are read from the error stream, so a refusal still parses into its
    // JSON message instead of throwing.
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    // An empty body, as a delete may give, becomes an empty object so callers can still test for
    // keys.
    return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
}

/** Opens the activity that [from] started for a result, as the system would. */
inline fun <reified A : Activity> opened(from: Activity): Pair<Intent, A> {
    // Taking the intent removes it from the shadow's queue, so each call consumes one start, in
    // order.
    val started = shadowOf(from).nextStartedActivityForResult
    assertEquals(A::class.java.name, started.intent.component?.className)
    // The intent is returned with the activity so it can later be passed to answer as the request.
    return started.intent to Robolectric.buildActivity(A::class.java, started.intent).setup().get()
}

/** Hands the result that [child] set back to [parent]. */
fun answer(parent: Activity, request: Intent, child: Activity) {
    // A result only counts once the child has finished. Checking that here catches a screen that
    // set a result but stayed open.
    assertTrue(child.isFinishing)
    shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/**
 * Takes the first fragment of type F and throws if none is attached.
 */
inline fun <reified F : Fragment> FragmentActivity.fragment(): F = supportFragmentManager.fragments.first { it is F } as F

/**
 * requireView throws when the fragment has no view yet, so this is only for fragments that are
 * already shown.
 */
fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)!!

/** DialogUtil keeps one shared dialog in a static that outlives a test: free it. */
fun freeSharedDialog() {
    // The field is static, so it is set through a null receiver. setAccessible is needed because
    // the field is private.
    org.soldavio.strikecom.util.DialogUtil::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
}

/** Clicks the button of the latest dialog. */
fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
    // Waits for the dialog to be showing before clicking, because dialogs may be opened from a
    // background result.
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    // Both the androidx and the framework dialog classes are handled. Any other dialog type is
    // left unclicked.
    when (val d = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> d.getButton(which).performClick()
        is android.app.AlertDialog -> d.getButton(which).performClick()
    }
    waitFor { true }
}

/** Picks a date in the latest date dialog. */
fun pickDate(year: Int, month: Int, day: Int) {
    // Waits until the newest dialog is a date picker, which the date buttons open.
    waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
    val d = ShadowDialog.getLatestDialog() as DatePickerDialog
    // Months are zero-based here, so month 10 is November.
    d.updateDate(year, month, day)
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor { true }
}

/** The texts per language through InputActivity, answered back to [send]. */
fun enterTexts(send: Activity, title: String, content: String) {
    send.findViewById<View>(R.id.btnContent)!!.performClick()
    val (request, input) = opened<InputActivity>(send)
    input.findViewById<EditText>(R.id.edtName)!!.setText(title)
    input.findViewById<EditText>(R.id.edtContent)!!.setText(content)
    input.findViewById<View>(R.id.btnSend)!!.performClick()
    answer(send, request, input)
}

/** An image picked from the album (RxPaparazzo's gallery pick answered with a file). */
fun pickImage(send: Activity, button: Int) {
    val rv = send.findViewById<RecyclerView>(R.id.rvGallery)!!
    // The last gallery row carries the add buttons, whatever has been picked before it.
    waitFor { rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1) != null }
    rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(button)!!.performClick()
    waitFor { shadowOf(send).peekNextStartedActivityForResult() != null }
    val started = shadowOf(send).nextStartedActivityForResult
    // A unique name from nanoTime, so two picks in one test never share a file.
    val file = File(send.cacheDir, "pick${System.nanoTime()}.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
    // The file comes back as a RESULT_OK answer to the gallery or camera request, the same way a
    // picker would return a file URI.
    shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Joins or branches through PostsShortActivity, taking its first post. */
fun pickOld(button: Int, activity: Activity) {
    activity.findViewById<View>(button)!!.performClick()
    // PostsShortActivity is built from the intent the button started, so the extras the caller put
    // in reach it.
    val (request, short) = opened<org.soldavio.strikecom.activity.post.PostsShortActivity>(activity)
    val rv = short.findViewById<RecyclerView>(R.id.rvMain)!!
    waitFor { rv.findViewHolderForAdapterPosition(0) != null }
    // The first row is the newest post the picker lists.
    rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.txtAdd)!!.performClick()
    answer(activity, request, short)
}

/** A strike with texts, company and place, ready to send. */
fun fillStrike(send: Activity, title: String) {
    send.findViewById<View>(R.id.btnStrike)!!.performClick()
    enterTexts(send, title, "Текст")
    send.findViewById<EditText>(R.id.edtFactory)!!.setText("Депо")
    send.findViewById<View>(R.id.btnLocation)!!.performClick()
    val location = shadowOf(send).nextStartedActivityForResult
    // Bypasses ChooseLocationActivity and answers the location request directly with code 1245,
    // coordinates, and the place name under "extraId".
    shadowOf(send).receiveResult(location.intent, 1245, Intent().putExtra("latitude", 55.7).putExtra("longitude", 37.6).putExtra("extraId", "Москва"))
}

@RunWith(RobolectricTestRunner::class)
class SendPostTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        freeSharedDialog()
    }

    /**
     * The ids passed are always spinners on the send screen, so a missing view throws at once.
     */
    private fun SendPostActivity.spinner(id: Int) = findViewById<Spinner>(id)!!

    private fun startSend(): Pair<MainActivity, Pair<Intent, SendPostActivity>> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The feed's first list must show posts before the send button is pressed; otherwise the
        // lookup spinners may still be empty.
        waitFor { main.list(0).ids().isNotEmpty() } // as a user taps once the feed shows, its lookup lists stored
        main.findViewById<View>(R.id.fbSend)!!.performClick()
        val send = opened<SendPostActivity>(main)
        // The country spinner gets its adapter only once the lookups are loaded; later selections
        // depend on it.
        waitFor { send.second.findViewById<Spinner>(R.id.spCountry)?.adapter != null }
        return main to send
    }

    @Test
    fun adminSendsAStrikeFromTheFeedAndTheFeedShowsIt() {
        signIn(ADMIN, true)
        loadLookups()
        val (main, started) = startSend()
        val (request, send) = started
        // The lookup spinners hold the server's lists after their "not chosen" row.
        assertTrue(send.spinner(R.id.spType).adapter.count > 1)
        send.findViewById<View>(R.id.btnStrike)!!.performClick()
        enterTexts(send, "Забастовка на заводе", "Рабочие требуют выплат")
        assertEquals("Забастовка на заводе", send.findViewById<TextView>(R.id.btnContent)!!.text.toString())
        send.findViewById<EditText>(R.id.edtFactory)!!.setText("Завод №1")
        pickImage(send, R.id.imgAddImage)
        // Two rows: the picked image followed by the row with the add buttons.
        waitFor { send.findViewById<RecyclerView>(R.id.rvGallery)!!.adapter!!.itemCount == 2 }

        // Location through ChooseLocationActivity: the map is moved, the geocoder names the centre, save.
        send.findViewById<View>(R.id.btnLocation)!!.performClick()
        val (locRequest, location) = opened<ChooseLocationActivity>(send)
        // Setting the camera gives the screen a map centre; the test then waits for the geocoded
        // address to show.
        location.findViewById<MapView>(R.id.mapMain)!!.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(55.7558, 37.6173), 12f)) }
        waitFor { location.findViewById<TextView>(R.id.txtAddress)!!.text.isNotEmpty() }
        location.findViewById<View>(R.id.btnSend)!!.performClick()
        answer(send, locRequest, location)
        // The location button takes the address text the chooser showed.
        assertEquals(location.findViewById<TextView>(R.id.txtAddress)!!.text.toString(),
            send.findViewById<TextView>(R.id.btnLocation)!!.text.toString())

        // Region and city autocomplete from three letters, once a country is chosen.
        val countries = send.spinner(R.id.spCountry)
        // Spinner position p shows adapter item p - 1, because row 0 is "not chosen". The search
        // therefore starts at position 1 and looks up item it - 1.
        countries.setSelection((1 until countries.adapter.count).first { (countries.adapter.getItem(it - 1) as FieldItem).name == "Russia" })
        // The region field becomes visible only after a country is chosen.
        waitFor { send.findViewById<View>(R.id.edtRegion)!!.visibility == View.VISIBLE }
        val region = send.findViewById<AutoCompleteTextView>(R.id.edtRegion)!!
        region.setText("Mos")
        waitFor { region.adapter.count > 0 }
        // Passing null parent and view with position 0 picks the first suggestion, the same way a
        // tap would.
        region.onItemClickListener.onItemClick(null, null, 0, 0)
        val city = send.findViewById<AutoCompleteTextView>(R.id.edtCity)!!
        // Choosing a region makes the city field visible.
        assertEquals(View.VISIBLE, city.visibility)
        city.setText("Mos")
        waitFor { city.adapter.count > 0 }
        city.onItemClickListener.onItemClick(null, null, 0, 0)
        // Android filters on a worker thread (Robolectric's Filter runs inline): the list the drop-down reads
        // changes only once the results are published on the UI thread.
        val shown = city.adapter.count
        val filter = (city.adapter as Filterable).filter
        // performFiltering is protected, so it is called through reflection. Running it on another
        // thread and joining checks that the adapter's count does not change until results are
        // published.
        thread { Filter::class.java.getDeclaredMethod("performFiltering", CharSequence::class.java).apply { isAccessible = true }.invoke(filter, "zzz") }.join()
        assertEquals(shown, city.adapter.count)

        // Position 1 is the first real item after the "not chosen" row in each of these spinners.
        for (id in listOf(R.id.spType, R.id.spCause, R.id.spStatus, R.id.spResult, R.id.spIndustry)) send.spinner(id).setSelection(1)
        send.findViewById<TagGroup>(R.id.tgTags)!!.setTags("зарплата", "метро")
        send.findViewById<View>(R.id.btnDate)!!.performClick()
        pickDate(2026, 10, 20)
        assertTrue(send.findViewById<TextView>(R.id.btnDate)!!.text.toString().startsWith("20 Nov 2026"))

        send.findViewById<View>(R.id.btnSend)!!.performClick()
        // Sending asks for confirmation. Answering the feed afterwards needs the send screen to
        // have finished.
        clickDialog()
        answer(main, request, send)

        // The feed reloads and shows the new strike; the server holds the conflict, the event and the uploaded image.
        waitFor { texts(main.findViewById(R.id.container)!!).contains("Рабочие требуют выплат") }
        val event = http("GET", "events").getAsJsonArray("data").map { it.asJsonObject }.first { it.get("titleRu")?.asString == "Забастовка на заводе" }
        assertEquals("Завод №1", event.getAsJsonObject("conflict").get("companyName").asString)
        // The uploaded photo URL points at the same server the tests talk to.
        assertTrue(event.getAsJsonArray("photoUrls")[0].asString.startsWith(System.getProperty("strikecom.server")))
        // Tags keep the order in which they were set.
        assertEquals(listOf("зарплата", "метро"), event.getAsJsonArray("tags").map { it.asString })
        // The locality is the city picked from the autocomplete.
        assertEquals("Москва", event.getAsJsonObject("locality").get("name").asString)
        assertTrue(event.has("eventTypeId") && event.getAsJsonObject("conflict").has("industryId"))
    }

    @Test
    fun aUserSendsNewsWithACameraImageAndAVideoLinkUploadedFirstForModeration() {
        // A non-admin user, so the post goes to moderation instead of being published.
        signIn("reporter@users.example", false)
        val (main, started) = startSend()
        val (request, send) = started
        enterTexts(send, "Новость о стачке", "Подробности")
        // Camera and storage permissions are granted before the camera button is pressed, so no
        // permission prompt interrupts the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        pickImage(send, R.id.imgAddCamera)
        val rv = send.findViewById<RecyclerView>(R.id.rvGallery)!!
        waitFor { rv.adapter!!.itemCount == 2 }
        // After one image, row 1 is the add-buttons row, which also holds the video button.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgAddVideo)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editText)!!.setText("https://www.youtube.com/watch?v=abc123")
        clickDialog()
        // Three rows: the image, the video link and the add-buttons row.
        waitFor { rv.adapter!!.itemCount == 3 }
        assertTrue(send.findViewById<View>(R.id.btnSend)!!.isEnabled)
        send.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        answer(main, request, send)
        // The send screen ends with code 1245, the same code fillStrike returns from the location
        // step.
        assertEquals(1245, shadowOf(send).resultCode)

        // Seen by a moderator: unpublished, with the uploaded image's address and the video link.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(ADMIN, ADMIN)
        val news = http("GET", "news?filters.published=false&perPage=15&page=1").getAsJsonArray("data").map { it.asJsonObject }
            .first { it.get("titleRu")?.asString == "Новость о стачке" }
        assertFalse(news.get("published").asBoolean)
        // single() also checks that exactly one photo was uploaded, and that it is served under
        // the server's /i/ path.
        assertTrue(news.getAsJsonArray("photoUrls").single().asString.startsWith(System.getProperty("strikecom.server") + "/i/"))
        // A typed link is kept as typed, as an "other" (not VK) video.
        assertEquals("https://www.youtube.com/watch?v=abc123", news.getAsJsonArray("videos")[0].asJsonObject.get("url").asString)
    }

    @Test
    fun anImageFileGoneBeforeSendingIsSkippedAndThePostIsStillSent() {
        signIn("reporter@users.example", false)
        val (main, started) = startSend()
        val (request, send) = started
        enterTexts(send, "Новость без снимка", "Подробности")
        pickImage(send, R.id.imgAddImage)
        waitFor { send.findViewById<RecyclerView>(R.id.rvGallery)!!.adapter!!.itemCount == 2 }
        // Deletes the copies kept under the cache's paparazzo folder, so the picked image is
        // missing by the time the post is sent.
        File(send.cacheDir, "paparazzo").listFiles()!!.forEach { it.delete() }
        send.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        answer(main, request, send)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(ADMIN, ADMIN)
        val news = http("GET", "news?filters.published=false&perPage=15&page=1").getAsJsonArray("data").map { it.asJsonObject }
            .first { it.get("titleRu")?.asString == "Новость без снимка" }
        // The post still reaches the server, with no photo addresses at all.
        assertEquals(0, news.getAsJsonArray("photoUrls").size())
    }

    @Test
    fun sendChecksAskForALinkOrTextsWithMediaAndForTheStrikesCompanyAndPlace() {
        signIn("reporter@users.example", false)
        val send = startSend().second.second
        val button = send.findViewById<View>(R.id.btnSend)!!
        // An empty form cannot be sent.
        assertFalse(button.isEnabled)
        send.findViewById<EditText>(R.id.edtSource)!!.setText("https://example.org/strike")
        // A source link on its own is enough to enable sending.
        assertTrue(button.isEnabled)
        send.findViewById<View>(R.id.btnStrike)!!.performClick()
        // Choosing strike requires a company and a place as well as texts.
        enterTexts(send, "Стачка", "Текст")
        val error = send.getString(R.string.send_post_error_fields)
        fun sendShows(message: String) {
            // Counting toasts before the click means the wait succeeds only after this click's
            // toast, not an older one.
            val shown = ShadowToast.shownToastCount()
            button.performClick()
            waitFor { ShadowToast.shownToastCount() == shown + 1 }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Neither the company nor the place is set yet.
        sendShows(error)
        send.findViewById<EditText>(R.id.edtFactory)!!.setText("Завод")
        // A company without a place still fails with the same message.
        sendShows(error)
        // The refused sends never reached the server.
        assertFalse(http("GET", "events").getAsJsonArray("data").any { it.asJsonObject.get("titleRu")?.asString == "Стачка" })
    }

    @Test
    fun joiningTakesTheChosenPostsConflictAndBranchingMakesItTheParent() {
        signIn(ADMIN, true)
        loadLookups()
        // Two events in one conflict, to be joined by the new strike.
        val joined = makeEvents(2, "Стачка")
        val (_, started) = startSend()
        val send = started.second
        fillStrike(send, "Новая стачка")
        // pickOld takes the newest post, "Стачка 1", whose conflict the new strike joins.
        pickOld(R.id.btnJoin, send)
        // The pager shows the joined conflict's posts; the new event joins that conflict.
        waitFor { send.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vpMain)!!.adapter?.count == 2 }
        send.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        // Finds an event by title in the events list and gives its conflict id.
        val conflictOf = { title: String -> http("GET", "events").getAsJsonArray("data").map { it.asJsonObject }.first { it.get("titleRu")?.asString == title }.get("conflictId").asLong }
        val joinedConflict = conflictOf("Стачка 1")
        assertEquals(joinedConflict, conflictOf("Новая стачка"))

        // Branching an edited strike from another conflict's post makes that conflict its parent.
        val other = makeEvents(1, "Другая")[0]
        // "kind" true opens the post as an event, in the same way UpdatePostTest opens strikes.
        val post = Robolectric.buildActivity(org.soldavio.strikecom.activity.post.PostActivity::class.java, Intent().putExtra("id", other).putExtra("kind", true)).setup().get()
        waitFor { post.findViewById<View>(R.id.btnEdit)?.visibility == View.VISIBLE }
        post.findViewById<View>(R.id.btnEdit)!!.performClick()
        val update = opened<org.soldavio.strikecom.activity.post.UpdatePostActivity>(post).second
        // The screen is ready once the post's company has loaded into the factory field.
        waitFor { update.findViewById<EditText>(R.id.edtFactory)!!.text.isNotEmpty() }
        // Branching from the newest joined post makes its conflict the parent of the edited post's
        // conflict.
        pickOld(R.id.btnBranch, update)
        update.findViewById<View>(R.id.btnSend)!!.performClick()
        clickDialog()
        val otherConflict = http("GET", "events/$other").getAsJsonObject("data").getAsJsonObject("conflict")
        // The parent is the conflict joined in the first half of this test.
        assertEquals(joinedConflict, otherConflict.get("parentId").asLong)
    }

    @Test
    fun aServerRefusalShowsItsMessageAndKeepsTheScreen() {
        signIn(ADMIN, true)
        val joined = makeEvents(1, "Стачка")[0]
        val send = startSend().second.second
        fillStrike(send, "Новая стачка")
        pickOld(R.id.btnJoin, send)
        // The joined conflict is gone by the time the post is sent.
        http("DELETE", "conflicts/" + http("GET", "events/$joined").getAsJsonObject("data").get("conflictId").asLong)
        send.findViewById<View>(R.id.btnSend)!!.performClick()
        // The server's message text is shown as the toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "No such conflict" }
        // After a refusal the screen stays open, so the user can change the post and try again.
        assertFalse(send.isFinishing)
    }
}
