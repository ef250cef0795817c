/*
 * Tests the comments screen end to end under Robolectric against the ServerRule server. It covers
 * opening the screen from a post or from the feed, sending text and images, claims, admin edit and
 * removal, restoring saved state and paging. The helpers reproduce app flows directly: signIn
 * stores a FirebaseAuth user and its server profile in Setting, loadLookupLists saves the lookup
 * lists to Room with their checksum, and openFromPost builds MessagesActivity from the intent the
 * post screen started. Rows are read from MessagesPresenter rather than from views, and waitFor
 * polls because network and database work complete after each action. FirebaseAuth is reset before
 * each test, so every test starts signed out.
 */
package org.soldavio.strikecom.comment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File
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
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.comment.MessagesActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.comment.MessagesPresenter
import org.soldavio.strikecom.screen.fragment.post.PostsFragment
import org.soldavio.strikecom.screen.presenter.post.PostPresenter
import org.soldavio.strikecom.screen.presenter.post.PostsPresenter
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Tests that need a user call signIn themselves after this reset.
     */
    @Before
    fun reset() = FirebaseAuth.resetForTests()

    /** Signs in as AuthPresenter does: the account, then the profile from the server (which tells an admin). */
    private fun signIn(email: String) {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, email)
        val setting = App.kodein.direct.instance<Setting>()
        // The Firebase user is stored first because the profile request below reads
        // setting.authToken and getCode() from the same Setting.
        setting.updateUser(auth.currentUser)
        val api = App.kodein.direct.instance<Api>()
        // The second update replaces the stored user with the server's profile; if body() or data
        // is null, null is passed.
        setting.updateUser(api.getUser("application/json", setting.authToken, setting.getCode()).blockingFirst().body()?.data)
    }

    /** The lookup lists (claim types among them) stored in Room, as SettingPresenter.onLoad stores them, with their checksum. */
    private fun loadLookupLists(edit: (FieldItem) -> Unit = {}) {
        val api = App.kodein.direct.instance<Api>()
        val setting = App.kodein.direct.instance<Setting>()
        // edit runs on every FieldItem before the save, so a test can alter an entry, as the
        // nameless claim type test does.
        val list = api.getFields("application/json", setting.getCode()).blockingFirst().body()!!.data!!.getFullList().onEach(edit)
        var saved = false
        // reSave reports completion only through the callback, so the wait keeps the lists from
        // being read before they are in Room.
        FieldDbService(App.kodein.direct.instance<Db>().fieldDao()).reSave(list.toMutableList()) { saved = true }
        waitFor { saved }
        // The checksum is stored after the lists are saved, and saveAll is called last.
        setting.updateVersion(api.checkSum("application/json", setting.getCode()).blockingFirst().body()!!.data!!.checkSum)
        setting.saveAll()
    }

    /** The comments screen as PostFragment opens it: PostPresenter.openMessagesScreen builds the bundle. */
    private fun openFromPost(): Pair<PostActivity, MessagesActivity> {
        // The post as the feed opens it (BasePostsPresenter.openItemScreen)
        val event = App.kodein.direct.instance<Api>().getEvent("application/json", null, "ru", 1, null).blockingFirst().body()!!.data!!
        // The intent carries post id 1, "title" as extraId, the event's conflictId as secondId,
        // and the whole event as page.
        val post = Robolectric.buildActivity(PostActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java)
            .putExtra("id", 1L).putExtra("extraId", "title").putExtra("secondId", event.conflictId).putExtra("page", event)).setup().get()
        val fragment = post.supportFragmentManager.findFragmentById(R.id.container) as BaseFragment
        // The post screen counts as loaded once it shows a comment count of "2", matching the two
        // seeded comments checked later.
        waitFor { fragment.view?.findViewById<TextView>(R.id.txtMessageCount)?.text == "2" }
        fragment.getPresenter<PostPresenter>()!!.openMessagesScreen()
        // Robolectric records the started intent instead of launching it, so the test builds
        // MessagesActivity from that intent itself.
        val started = shadowOf(post).nextStartedActivityForResult
        assertEquals(1553, started.requestCode)
        val messages = Robolectric.buildActivity(MessagesActivity::class.java, started.intent).setup().get()
        waitFor { rows(messages).size == 2 }
        return post to messages
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.rvMain)!!
    private fun presenter(a: MessagesActivity) =
        (a.supportFragmentManager.findFragmentById(R.id.container) as BaseFragment).getPresenter<MessagesPresenter>()!!
    /**
     * Rows come from the presenter, so rows not yet bound to views are included; index 0 is the
     * top row, where a sent comment appears.
     */
    private fun rows(a: MessagesActivity): List<Comment> = (0 until presenter(a).getSize()).map { presenter(a).getItem(it) }
    private fun row(a: Activity, i: Int): View {
        // A view holder exists only after the RecyclerView has laid out that position, so the
        // helper waits for it.
        waitFor { list(a).findViewHolderForAdapterPosition(i) != null }
        return list(a).findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun send(a: MessagesActivity, text: String) {
        val before = rows(a).size
        a.findViewById<EditText>(R.id.edtMessage)!!.setText(text)
        a.findViewById<View>(R.id.fbSend)!!.performClick()
        // The send is treated as finished when the presenter holds exactly one more row; a send
        // that adds nothing never satisfies this wait.
        waitFor { rows(a).size == before + 1 }
    }

    /**
     * Writes eight fixed bytes to a file of this name in the app's files directory, replacing any
     * earlier one, so the picker and camera results point at a real file with a path and length.
     */
    private fun png(name: String) = File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)) }

    @Test
    fun commentsOpenFromThePostAndTheCountOfASentCommentGoesBackToIt() {
        signIn("reader@strikecom.example")
        val (post, messages) = openFromPost()
        assertTrue(messages.findViewById<TextView>(R.id.toolbar)!!.text.isNotBlank())
        // The two seeded comments are listed with 202 above 201.
        assertEquals(listOf(202L, 201L), rows(messages).map { it.id })
        assertEquals(rows(messages)[1].content, row(messages, 1).findViewById<TextView>(R.id.txtMessageContent)!!.text.toString())

        send(messages, "Держимся вместе")
        assertEquals("Держимся вместе", row(messages, 0).findViewById<TextView>(R.id.txtMessageContent)!!.text.toString())
        // The result is set as soon as a comment is sent: the new count, 2 + 1 = 3, under "id",
        // and post id 1 under "extraId".
        assertEquals(1553, shadowOf(messages).resultCode)
        val result = shadowOf(messages).resultIntent
        assertEquals(3, result.getIntExtra("id", 0))
        assertEquals(1L, result.getLongExtra("extraId", 0))

        // Robolectric does not pass results between separately built activities, so the result is
        // handed to the post screen by hand.
        shadowOf(post).receiveResult(Intent(post, MessagesActivity::class.java), 1553, result)
        val fragment = post.supportFragmentManager.findFragmentById(R.id.container)!!
        // The post shows the count from the result and sets the same result code for its own
        // caller.
        assertEquals("3", fragment.view!!.findViewById<TextView>(R.id.txtMessageCount)!!.text.toString())
        assertEquals(1553, shadowOf(post).resultCode)
    }

    @Test
    fun signedOutUsersCannotSendAndSeeTheAuthError() {
        val (_, messages) = openFromPost()
        messages.findViewById<EditText>(R.id.edtMessage)!!.setText("Привет")
        messages.findViewById<View>(R.id.fbSend)!!.performClick()
        // Idling the main looper runs the click's pending work; waitFor has no row change to wait
        // on here.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The rows stay at two, and the empty-data text ends with the auth error string.
        assertEquals(2, rows(messages).size)
        assertTrue(messages.findViewById<TextView>(R.id.txtNoData)!!.text.toString()
            .endsWith(messages.getString(R.string.messages_auth_error)))
    }

    @Test
    fun sendsImagesFromThePickerTheCameraAndPastedLinksUploadingFilesFirst() {
        signIn("reader@strikecom.example")
        val (_, messages) = openFromPost()
        val shadow = shadowOf(messages)

        // File picker: two files, both uploaded to the image server, then sent with the text
        messages.findViewById<View>(R.id.btnAdd)!!.performClick()
        // The gallery button starts FilePickerActivity for a result, which the test answers itself
        // below.
        messages.findViewById<View>(R.id.imgGallery)!!.performClick()
        val pick = shadow.nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, pick.intent.component!!.className)
        val files = listOf(png("a.png"), png("b.png"))
        // The picker result is an ArrayList of MediaFile parcelables under "MEDIA_FILES".
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("MEDIA_FILES",
            ArrayList(files.map { MediaFile(it.name, it.path, Uri.fromFile(it), it.length(), "image/png") })))
        assertEquals("2", messages.findViewById<TextView>(R.id.txtFiles)!!.text.toString())
        send(messages, "С фото")
        assertEquals(2, rows(messages)[0].images.size)
        // Each sent image is a URL on the test server, so both files were uploaded before the
        // comment was sent.
        assertTrue(rows(messages)[0].images.all { it.startsWith(server.server.url()) })
        assertEquals(View.VISIBLE, row(messages, 0).findViewById<View>(R.id.llImages)!!.visibility)

        // Camera: the taken photo alone, without text
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Camera permission is granted just before the click, and the wait below allows the
        // capture intent to start after the click returns.
        messages.findViewById<View>(R.id.imgCamera)!!.performClick()
        waitFor { shadow.peekNextStartedActivityForResult() != null }
        val camera = shadow.nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("c.png"))))
        waitFor { messages.findViewById<View>(R.id.rlFiles)!!.visibility == View.VISIBLE }
        // Empty text still sends here because the taken photo is attached.
        send(messages, "")
        assertEquals(1, rows(messages)[0].images.size)
        assertEquals("", rows(messages)[0].content)

        // Pasted links: sent as they are, invalid ones left out
        messages.findViewById<View>(R.id.btnAdd)!!.performClick()
        // The links are separated by semicolons, and the middle entry is expected to be dropped.
        messages.findViewById<EditText>(R.id.edtMain)!!.setText("https://pics.example/1.png;nonsense;https://pics.example/2.png")
        messages.findViewById<View>(R.id.btnApply)!!.performClick()
        send(messages, "Ссылки")
        assertEquals(listOf("https://pics.example/1.png", "https://pics.example/2.png"), rows(messages)[0].images)
        // The result count is now 5: the 2 seeded comments plus the 3 sent in this test.
        assertEquals(5, shadow.resultIntent.getIntExtra("id", 0))

        // Attachments went with the comment that took them: a plain text goes without images
        send(messages, "Просто текст")
        // The earlier attachments were cleared after sending, so this text goes without images.
        assertTrue(rows(messages)[0].images.isEmpty())
    }

    @Test
    fun aUserComplainsWithAClaimTypeWhileEditAndRemoveStayWithTheAdmin() {
        signIn("reader@strikecom.example")
        loadLookupLists()
        val (_, messages) = openFromPost()
        // Row 1 is comment 201.
        row(messages, 1).findViewById<View>(R.id.btnMore)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the second entry of the claim type dialog; performItemClick only needs the
        // position and id.
        dialog.listView.performItemClick(null, 1, 1)
        waitFor { rows(messages)[1].complains.isNotEmpty() }
        assertEquals(1, rows(messages)[1].complains[0].count)
        // The server counted it too
        val api = App.kodein.direct.instance<Api>()
        // Reads the comments straight from the API, not from the screen's state, to check what the
        // server stored.
        val fresh = api.getComments("application/json", null, "ru", "events", 1, 15, 1).blockingFirst().body()!!.data!!
        // Comment 201 now has claim counts summing to 1 on the server; the next check shows that
        // row 0, comment 202, which the restore test shows holds claims, hides its claim block
        // from a non-admin.
        assertEquals(1, fresh.first { it.id == 201L }.complains.sumOf { it.count })
        // Claim counts are for the admin only: the claimed comment 202 shows none to a user
        assertEquals(View.GONE, row(messages, 0).findViewById<View>(R.id.llComplains)!!.visibility)
    }

    @Test
    fun aClaimTypeWithoutANameIsLeftOutAndTheShownOnesKeepTheirIds() {
        signIn("reader@strikecom.example")
        // Blanks the name of claim type 1 before the lists are stored.
        loadLookupLists { if (it.type == "complain" && it.id == 1L) it.name = null }
        val (_, messages) = openFromPost()
        row(messages, 1).findViewById<View>(R.id.btnMore)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The adapter count is 3 because the nameless type is left out of the dialog.
        assertEquals(3, dialog.listView.adapter.count) // two claim types and cancel
        dialog.listView.performItemClick(null, 0, 0)
        waitFor { rows(messages)[1].complains.isNotEmpty() }
        // Position 0 maps to the type with id 2, so shown entries keep their server ids instead of
        // taking their positions.
        assertEquals(2L, rows(messages)[1].complains[0].serverId)
    }

    @Test
    fun theAdminEditsAndRemovesAnotherUsersCommentAndTheCountGoesBack() {
        signIn("admin@strikecom.example")
        val (_, messages) = openFromPost()
        // Row 0 is comment 202, which belongs to another user.
        val item = row(messages, 0)
        item.findViewById<View>(R.id.btnMore)!!.performClick()
        // The admin sees the menu and the claim counts on the row.
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.llMenu)!!.visibility)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.llComplains)!!.visibility)
        item.findViewById<View>(R.id.btnEdit)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText)!!.setText("Исправлено модератором")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The edit replaces the content in place: the row keeps id 202 and stays at index 0.
        waitFor { rows(messages)[0].content == "Исправлено модератором" }
        assertEquals(202L, rows(messages)[0].id)
        assertEquals(1553, shadowOf(messages).resultCode)

        // This removes row 1, comment 201.
        row(messages, 1).findViewById<View>(R.id.btnRemove)!!.performClick()
        waitFor { rows(messages).size == 1 }
        assertEquals(202L, rows(messages)[0].id)
        // The result count drops from 2 to 1.
        assertEquals(1, shadowOf(messages).resultIntent.getIntExtra("id", 0))
        val api = App.kodein.direct.instance<Api>()
        assertEquals(listOf(202L), api.getComments("application/json", null, "ru", "events", 1, 15, 1)
            .blockingFirst().body()!!.data!!.map { it.id })
    }

    @Test
    fun withoutAPostTheAdminSeesTheClaimedCommentsAndOpensTheirPost() {
        signIn("admin@strikecom.example")
        // With no intent extras, the screen lists claimed comments instead of a post's comments.
        val messages = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        waitFor { rows(messages).isNotEmpty() }
        // Only comment 202 carries claims in the seed.
        assertEquals(listOf(202L), rows(messages).map { it.id })
        row(messages, 0).findViewById<View>(R.id.btnOpen)!!.performClick()
        val open = shadowOf(messages).nextStartedActivityForResult
        assertEquals(PostActivity::class.java.name, open.intent.component!!.className)
        // The post screen is opened for the comment's post 1, with "kind" set to true.
        assertEquals(1L, open.intent.getLongExtra("id", 0))
        assertTrue(open.intent.getBooleanExtra("kind", false))
    }

    @Test
    fun theClaimsOfTheRowsOutliveTheScreensSavedStateInAParcel() {
        signIn("admin@strikecom.example")
        val screen = Robolectric.buildActivity(MessagesActivity::class.java).setup()
        waitFor { rows(screen.get()).isNotEmpty() }
        // The system keeps a stopped screen's state as a Parcel
        val parcel = Parcel.obtain().apply { writeBundle(Bundle().also { screen.saveInstanceState(it) }); setDataPosition(0) }
        // The saved Bundle went through a Parcel write and read, so every value in it, including
        // the rows and their claims, must parcel and unparcel correctly. setup(bundle) then hands
        // that state to the new activity.
        val restored = Robolectric.buildActivity(MessagesActivity::class.java).setup(parcel.readBundle(javaClass.classLoader)).get()
        // The restored screen still holds comment 202, with claim counts summing to 2.
        assertEquals(listOf(202L to 2), rows(restored).map { c -> c.id to c.complains.sumOf { it.count } })
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        signIn("reader@strikecom.example")
        val api = App.kodein.direct.instance<Api>()
        val token = App.kodein.direct.instance<Setting>().authToken
        // 18 new comments plus the 2 seeded ones make 20 in all.
        repeat(18) {
            api.sendComment("application/json", token, "ru", "events", 1,
                org.soldavio.strikecom.net.request.CommentRequest().apply { content = "n$it" }).blockingFirst()
        }
        // This intent puts the event under "id", as the feed does; the post screen's intent also
        // carries the title and conflict extras.
        val messages = Robolectric.buildActivity(MessagesActivity::class.java,
            Intent().putExtra("id", api.getEvent("application/json", token, "ru", 1, null).blockingFirst().body()!!.data)).setup().get()
        // The first page holds 15 comments.
        waitFor { rows(messages).size == 15 }
        // Scrolling to the last loaded position, 14, triggers the next page, which brings the
        // remaining 5.
        list(messages).scrollToPosition(14)
        waitFor { rows(messages).size == 20 }
        // The oldest seeded comment, 201, ends the list.
        assertEquals(201L, rows(messages).last().id)
        // All 20 ids are distinct, so the second page repeats none of the first.
        assertFalse(rows(messages).map { it.id }.toSet().size < 20)
    }

    @Test
    fun theFeedOpensTheCommentsOfAPostAndReadsTheCountBack() {
        signIn("reader@strikecom.example")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = main.supportFragmentManager.findFragmentById(R.id.container)!!
        // The feed page hosts PostsFragment children, so the wait is for one whose presenter
        // already has rows.
        waitFor { page.childFragmentManager.fragments.any { it is PostsFragment && it.getPresenter<PostsPresenter>()!!.getSize() > 0 } }
        val feed = page.childFragmentManager.fragments.first { it is PostsFragment }.let { (it as PostsFragment).getPresenter<PostsPresenter>()!! }
        // PostsPresenter.openMessagesScreen builds the bundle of the feed row that shows post 1
        fun open(): Pair<Intent, Event> = (0 until feed.getSize()).asSequence().map {
            // Starts the comments screen for each feed row in turn until the intent's event has id
            // 1; the sequence is lazy, so it stops at the first match.
            feed.openMessagesScreen(it)
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(1553, started.requestCode)
            started.intent to started.intent.getParcelableExtra<Event>("id")!!
        }.first { it.second.id == 1L }
        val (intent, event) = open()
        // The event passed to the comments screen carries the feed's count of 2.
        assertEquals(2, event.count)
        val messages = Robolectric.buildActivity(MessagesActivity::class.java, intent).setup().get()
        waitFor { rows(messages).size == 2 }
        send(messages, "Из ленты")
        // The comments screen's result goes back to the main activity, and reopening the same row
        // reads the updated count of 3.
        shadowOf(main).receiveResult(intent, 1553, shadowOf(messages).resultIntent)
        assertEquals(3, open().second.count)
    }
}
