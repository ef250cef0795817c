package org.soldavio.strikecom.post

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.google.android.youtube.player.YouTubePlayerView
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
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun freeSharedDialog() = freeDialogUtil()

    /** Post 1 (map slot, its image, its video), with the gallery row tapped at a position. */
    private fun tapGallery(position: Int): Intent {
        val post = openPost(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("id", 1L).putExtra("kind", true))
        val gallery = post.postView().v<RecyclerView>(R.id.rvGallery)
        waitFor { gallery.adapter?.itemCount == 3 }
        gallery.scrollToPosition(position)
        waitFor { gallery.findViewHolderForAdapterPosition(position) != null }
        gallery.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.imgMain)!!.performClick()
        return shadowOf(post).nextStartedActivity
    }

    @Test
    fun galleryPagesThroughImagesWithIndicatorAndPinchZoom() {
        val fromPost = tapGallery(1)
        assertEquals(GalleryActivity::class.java.name, fromPost.component!!.className)
        assertEquals(listOf(server.server.url() + "/i/s1.png"), fromPost.getStringArrayListExtra("id"))
        assertEquals(0, fromPost.getIntExtra("page", -1))

        val images = arrayListOf("/i/s1.png", "/i/s2.png", "/i/s3.png").map { server.server.url() + it }
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            GalleryActivity::class.java).putStringArrayListExtra("id", ArrayList(images)).putExtra("page", 2)).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.vpMain)!!
        assertEquals(3, pager.adapter!!.count)
        assertEquals(2, pager.currentItem)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.piMain)!!.visibility)
        val image = pager.getChildAt(0).findViewById<ImageView>(R.id.ivGalleryGlide)!!
        assertTrue(shadowOf(image).onTouchListener is ImageMatrixTouchHandler)
    }

    @Test
    fun videoPlaysWhenThePlayerIsThereElseOpensTheYoutuBeLink() {
        val fromPost = tapGallery(2)
        assertEquals(YouTubeActivity::class.java.name, fromPost.component!!.className)
        assertEquals("M7lc1UVf-VE", fromPost.getStringExtra("id"))

        // Without the YouTube app: a warning, then the short link opens outside.
        val failed = Robolectric.buildActivity(YouTubeActivity::class.java, fromPost).setup().get()
        clickDialogWhenShown(DialogInterface.BUTTON_POSITIVE)
        waitFor { shadowOf(failed).peekNextStartedActivity() != null } // the click is handed on through the looper
        assertEquals("https://youtu.be/M7lc1UVf-VE", shadowOf(failed).nextStartedActivity.dataString)

        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val player = Robolectric.buildActivity(YouTubeActivity::class.java, fromPost).setup().get()
        waitFor { player.findViewById<YouTubePlayerView>(R.id.yvMain)!!.videoId == "M7lc1UVf-VE" }
    }
}

fun clickDialogWhenShown(which: Int) {
    waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
    clickDialog(which)
}
