/*
 * Feed and post-screen favourite tests, built on FeedTest's helpers. start opens MainActivity;
 * list(0) is the feed and list(1) the Favourites tab; ids, row and pullToRefresh read and drive
 * those lists. The star click's effect is checked in three places: the adapter's selection,
 * setting.idsFavorites and the server's answer when the tab reloads. Each test starts signed out;
 * only the first signs in.
 */
package org.soldavio.strikecom.post

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.post.PostsFastAdapter
import org.soldavio.strikecom.screen.fragment.post.PostsFragment
import org.soldavio.strikecom.waitFor

/** Favourites on and off from the feed's star and from the post screen, and the sign-in they need. */
@RunWith(RobolectricTestRunner::class)
class FavouriteTest {
    /**
     * The stub server holds the favourites that the Favourites tab reloads.
     */
    @get:Rule
    val server = ServerRule()

    /**
     * Auth is reset before every test, so a sign-in in one test does not carry into the next.
     */
    @Before
    fun signedOut() = FirebaseAuth.resetForTests()

    @Test
    fun theFeedStarTurnsAFavouriteOnAndOffOnTheServerAndInTheFavouritesTab() {
        signIn()
        val activity = start()
        val list = activity.list(0)
        val favourites = activity.list(1)
        // Six rows are the seeded published posts, 102, 4, 101, 3, 2 and 1 in that order.
        waitFor { list.ids().size == 6 }
        // Row 1 is event 4.
        list.row(1).findViewById<ImageView>(R.id.imgFavorite)!!.performClick()
        // One click updates three things: the Favourites tab lists event 4, the feed's adapter
        // marks it selected and the setting stores its id.
        waitFor { favourites.ids() == listOf(4L) }
        assertTrue(list.starred(4L))
        assertEquals(listOf(4L), setting.idsFavorites)
        // The server keeps it: the Favourites tab loaded again lists it.
        favourites.pullToRefresh()
        // The refresh clears the list first, so the 4 that reappears was fetched from the server
        // again.
        assertEquals(emptyList<Long>(), favourites.ids())
        waitFor { favourites.ids() == listOf(4L) }

        // A second click on the same star removes the favourite. The refreshed tab then shows its
        // empty text and no rows.
        list.row(1).findViewById<ImageView>(R.id.imgFavorite)!!.performClick()
        waitFor { !list.starred(4L) }
        assertEquals(emptyList<Long>(), setting.idsFavorites)
        favourites.pullToRefresh()
        waitFor { favourites.requireView().findViewById<View>(R.id.txtNoData)!!.visibility == View.VISIBLE }
        assertEquals(emptyList<Long>(), favourites.ids())

        // The post screen's star takes the same request. Row 0 is news 102.
        list.row(0).performClick()
        // The feed opens the post for a result; the test builds that PostActivity from the started
        // intent.
        val opened = shadowOf(activity).nextStartedActivityForResult
        val post = Robolectric.buildActivity(PostActivity::class.java, opened.intent).setup().get()
        // The star button is polled for, because it is not there when the screen is first set up.
        waitFor { post.findViewById<View>(R.id.btnFavorite) != null }
        post.findViewById<View>(R.id.btnFavorite)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == post.getString(R.string.send_favorite_post_ok) }
        // Only 102 is stored, because event 4 was taken off earlier in this test.
        assertEquals(listOf(102L), setting.idsFavorites)
    }

    @Test
    fun signedOutTheFeedShowsNoStarAndThePostStarAsksToSignIn() {
        val activity = start()
        val list = activity.list(0)
        waitFor { list.ids().size == 6 }
        // Signed out, the feed row's star is GONE.
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.imgFavorite)!!.visibility)

        list.row(1).performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult
        val post = Robolectric.buildActivity(PostActivity::class.java, opened.intent).setup().get()
        waitFor { post.findViewById<View>(R.id.btnFavorite) != null }
        post.findViewById<View>(R.id.btnFavorite)!!.performClick()
        // The post screen's star shows a sign-in toast and stores no favourite.
        waitFor { ShadowToast.getTextOfLatestToast() == "Sign in to add favourites." }
        assertEquals(emptyList<Long>(), setting.idsFavorites)
    }

    /**
     * starred reads the adapter's selection state for an id rather than the star's image.
     */
    private fun PostsFragment.starred(id: Long) =
        (requireView().findViewById<RecyclerView>(R.id.rvMain)!!.adapter as PostsFastAdapter).isSelected(id)
}
