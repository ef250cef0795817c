/*
 * Robolectric tests of a post's media: the gallery strip in PostActivity, the full-screen
 * GalleryActivity pager, an image load that fails and is retried, removing an editable tile, and
 * the YouTube screen with and without the player app. Each test runs against ServerRule's local
 * server, which the tests seed with posts whose photo links point back at that same server.
 * tapGallery opens a post, waits for the strip's adapter to fill, taps one tile and returns the
 * intent the post started, which the tests then inspect. The shared dialog static is cleared
 * before every test, and clickDialogWhenShown waits for the newest dialog to show before pressing
 * one of its buttons.
 */
package org.soldavio.strikecom.post

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.google.android.youtube.player.YouTubePlayerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.other.YouTubeActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.models.GalleryItem
import org.soldavio.strikecom.adapter.post.PostGalleryAdapter
import org.soldavio.strikecom.net.response.post.Video
import org.soldavio.strikecom.waitFor

/**
 * Runs under Robolectric, so the activities, views, main looper and package manager are shadows
 * that the tests can drive and inspect.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Each test gets a fresh server from the rule; it serves the posts by id, and its url() is the
     * base for the image links.
     */
    @get:Rule
    val server = ServerRule()

    /**
     * DialogUtil keeps one dialog in a static that lives across tests, so it is cleared first;
     * otherwise a dialog left by an earlier test could block this one or be clicked in its place.
     */
    @Before
    fun freeSharedDialog() = freeDialogUtil()

    /** A post (by default post 1: map slot, its image, its video), with the gallery row tapped at a position. */
    private fun tapGallery(position: Int, id: Long = 1L, kind: Boolean = true, tiles: Int = 3): Intent {
        // The post is built through its full lifecycle with id and kind extras; the callers pass
        // kind true for events and false for news.
        val post = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", id).putExtra("kind", kind))
        val gallery = post.postView().v<RecyclerView>(R.id.rvGallery)
        // The adapter fills asynchronously, so the tile count must be reached before a position
        // can be scrolled to.
        waitFor { gallery.adapter?.itemCount == tiles }
        // RecyclerView binds holders only for rows it has laid out, so it scrolls first and then
        // waits for the holder at that position to exist before clicking.
        gallery.scrollToPosition(position)
        waitFor { gallery.findViewHolderForAdapterPosition(position) != null }
        gallery.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.imgMain)!!.performClick()
        // Takes and consumes the next started intent; if the tap started nothing this is null, and
        // the callers fail when they read it.
        return shadowOf(post).nextStartedActivity
    }

    @Test
    fun galleryPagesThroughImagesWithIndicatorAndPinchZoom() {
        // Three image links on the local server; the names only need to differ so that their order
        // in the strip can be checked.
        val images = arrayListOf("/i/s1.png", "/i/s2.png", "/i/s3.png").map { server.server.url() + it }
        // News 900 gets all three images, and event 901 gets only the last two; its strip also
        // begins with the map slot, so both strips have three entries.
        server.server.add("news", 900, nowSeconds(), photos = images)
        server.server.add("events", 901, nowSeconds(), conflictId = 1, photos = images.drop(1))
        // The strip shows the images last first, an event's after its map slot; each tile opens the gallery on itself.
        for ((post, strip) in listOf(900L to listOf(images[2], images[1], images[0]), 901L to listOf(null, images[2], images[1])))
            // A null link marks the map slot, which opens no gallery and is skipped. Every other
            // tile must open GalleryActivity with the full list under "id" and "page" set to its
            // own link, e.g. post 901 at position 1 must resolve to images[2].
            strip.forEachIndexed { position, link ->
                if (link == null) return@forEachIndexed
                // The kind flag is true only for event 901, and the expected tile count is the
                // strip's length.
                val fromPost = tapGallery(position, post, post == 901L, strip.size)
                assertEquals(GalleryActivity::class.java.name, fromPost.component!!.className)
                assertEquals(link, fromPost.getStringArrayListExtra("id")!![fromPost.getIntExtra("page", -1)])
            }

        // Opened directly on page index 2 of the three images, with the same extras that a tile
        // tap produces.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            GalleryActivity::class.java).putStringArrayListExtra("id", ArrayList(images)).putExtra("page", 2)).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.vpMain)!!
        // The pager must hold one page per link and start on the requested page.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.piMain)!!.visibility)
        // getChildAt(0) is the first page the pager attached; its image must carry the
        // pinch-to-zoom handler as its touch listener.
        val image = pager.getChildAt(0).findViewById<ImageView>(R.id.ivGalleryGlide)!!
        assertTrue(shadowOf(image).onTouchListener is ImageMatrixTouchHandler)
    }

    @Test
    fun aStripImageThatFailsToLoadIsTriedAgainFiveSecondsLater() {
        // A real PNG is fetched from the main server so that the second server can answer with
        // valid image bytes.
        val png = URL(server.server.url() + "/i/s1.png").readBytes()
        // Counts requests to the second server; the handler runs on that server's own thread,
        // hence the atomic counter.
        val hits = AtomicInteger()
        // A second HTTP server on loopback with port 0, so the system picks a free port; this lets
        // the image link fail on purpose without changing ServerRule.
        val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { e ->
                val found = hits.incrementAndGet() > 1
                e.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
                // The body stream is closed in every case, which ends the exchange even when
                // nothing is written.
                e.responseBody.use { if (found) it.write(png) }
            }
            start()
        }
        // The news post's single photo points at the second server through its actual bound port.
        server.server.add("news", 900, nowSeconds(), photos = listOf("http://127.0.0.1:${images.address.port}/late.png"))
        val post = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", 900L).putExtra("kind", false))
        val gallery = post.postView().v<RecyclerView>(R.id.rvGallery)
        waitFor { gallery.findViewHolderForAdapterPosition(0) != null }
        // The first answer is a 404: the tile keeps its spinner and loads the image on the next try, 5 s later.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); hits.get() >= 2 }
        val tile = gallery.findViewHolderForAdapterPosition(0)!!.itemView
        // The second load finishes after that request, so the test waits for the spinner to be
        // hidden before it checks the image.
        waitFor { tile.findViewById<View>(R.id.pbMain)!!.visibility == View.GONE }
        // A BitmapDrawable shows that the downloaded image was set on the tile.
        assertTrue(tile.findViewById<ImageView>(R.id.imgMain)!!.drawable is BitmapDrawable)
        // Stops the second server at once (0 s delay) so that its port and thread are released.
        images.stop(0)
    }

    @Test
    fun removingAnEditableTileAfterTheMapSlotRemovesThatTile() {
        val post = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", 1L).putExtra("kind", true))
        val gallery = post.postView().v<RecyclerView>(R.id.rvGallery)
        // The test waits for the post's own three tiles before it replaces the data, so the later
        // load cannot overwrite the replacement.
        waitFor { gallery.adapter?.itemCount == 3 }
        val adapter = gallery.adapter as PostGalleryAdapter
        // Both items use the same flags, and the wait below relies on those flags making the close
        // icon visible; kept is held so the remaining list can be compared with it.
        val kept = GalleryItem(Video("/b.png"), false, true)
        // The list is changed in place, so the adapter keeps the same list object. The assertion
        // below expects adapter position 1 to stand for list index 0: closing it removes /a.png
        // and leaves kept.
        adapter.data.apply { clear(); add(GalleryItem(Video("/a.png"), false, true)); add(kept) }
        // The list was changed behind the adapter's back, so a full refresh is needed before any
        // holder shows the new items.
        adapter.notifyDataSetChanged()
        waitFor { gallery.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.imgClose)?.visibility == View.VISIBLE }
        gallery.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imgClose)!!.performClick()
        // Removal happens only after the confirmation dialog's positive button is pressed.
        clickDialogWhenShown(DialogInterface.BUTTON_POSITIVE)
        // The removal may apply after the click returns, so the test waits for the size instead of
        // asserting at once.
        waitFor { adapter.data.size == 1 }
        assertEquals(listOf(kept), adapter.data)
    }

    @Test
    fun videoPlaysWhenThePlayerIsThereElseOpensTheYoutuBeLink() {
        // Position 2 of post 1's strip is its video tile.
        val fromPost = tapGallery(2)
        assertEquals(YouTubeActivity::class.java.name, fromPost.component!!.className)
        // The bare video id is passed under "id", not a full URL.
        assertEquals("M7lc1UVf-VE", fromPost.getStringExtra("id"))

        // Without the YouTube app: a warning, then the short link opens outside.
        val failed = Robolectric.buildActivity(YouTubeActivity::class.java, fromPost).setup().get()
        clickDialogWhenShown(DialogInterface.BUTTON_POSITIVE)
        waitFor { shadowOf(failed).peekNextStartedActivity() != null } // the click is handed on through the looper
        // The link opened outside is the short form built from that same id.
        assertEquals("https://youtu.be/M7lc1UVf-VE", shadowOf(failed).nextStartedActivity.dataString)

        // Registering a package with that name in the shadow package manager switches the next
        // build to the player path.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val player = Robolectric.buildActivity(YouTubeActivity::class.java, fromPost).setup().get()
        // The player view gets its id asynchronously, so the test waits for videoId instead of
        // asserting at once.
        waitFor { player.findViewById<YouTubePlayerView>(R.id.yvMain)!!.videoId == "M7lc1UVf-VE" }
    }
}

/**
 * Used when the dialog appears through posted work; clickDialog alone asserts that the latest
 * dialog is already showing, and would fail if it had not appeared yet.
 */
fun clickDialogWhenShown(which: Int) {
    waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
    clickDialog(which)
}
