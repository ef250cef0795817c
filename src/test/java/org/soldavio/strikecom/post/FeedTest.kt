package org.soldavio.strikecom.post

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.adapter.post.PostsFastAdapter
import org.soldavio.strikecom.screen.fragment.post.PostsFragment
import org.soldavio.strikecom.screen.fragment.post.PostsPageFragment
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor
import stubserver.StubServer

/** The feed: merged pages, paging, refresh, the "new posts" label, the tabs and the cache fallbacks. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule
    val server = ServerRule()

    private val setting get() = App.kodein.direct.instance<Setting>()

    @Before
    fun signedOut() = FirebaseAuth.resetForTests()

    @Test
    fun feedShowsNewsAndEventsNewestFirstRefreshesAndShowsTheUpdateLabel() {
        val activity = start()
        val list = activity.list(0)
        // Seed: published news 102 and 101 between the published events 4, 3, 2, 1 by creation time.
        waitFor { list.ids().size == 6 }
        assertEquals(listOf(102L, 4L, 101L, 3L, 2L, 1L), list.ids())
        val page = activity.page().requireView()
        assertEquals(View.GONE, page.findViewById<View>(R.id.tabFavorites)!!.visibility)
        assertEquals("Filters", page.findViewById<TextView>(R.id.tabFilters)!!.text.toString())
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.txtNoData)!!.visibility)

        // A pushed news item sends the local "update" broadcast: the label shows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(MainActivity.UPDATE_DATA).putExtra(MainActivity.UPDATE_DATA, true))
        waitFor { list.requireView().findViewById<View>(R.id.txtUpdate)!!.visibility == View.VISIBLE }

        // Pull to refresh loads the first page again, with the post added meanwhile on top, once.
        server.server.add("news", 104, nowSeconds())
        val refresh = list.requireView().findViewById<SwipeRefreshLayout>(R.id.sRefresh)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { list.ids().firstOrNull() == 104L }
        idleFor(2500)
        assertEquals(listOf(104L, 102L, 4L, 101L, 3L, 2L, 1L), list.ids())
    }

    @Test
    fun newsWaitInTheBufferUntilTheEventPageReachesTheirDateAndPagesFollowOnScroll() {
        val now = nowSeconds()
        for (i in 1..20L) server.server.add("events", 200 + i, now - i * 100, conflictId = 1)
        server.server.add("news", 301, now - 150)   // between events 201 and 202
        server.server.add("news", 302, now - 1550)  // older than event 215, the last of page 1
        val list = start().list(0)
        waitFor { list.ids().size == 16 }
        assertEquals(listOf(201L, 301L) + (202L..215L), list.ids())

        // Scrolling to the end asks for page 2: the rest of the events, the held-back news and the seed.
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rvMain)!!
        rv.scrollToPosition(15)
        waitFor { list.ids().size == 16 + 5 + 4 + 3 }
        assertEquals(listOf(201L, 301L) + (202L..215L) + listOf(302L) + (216L..220L) + listOf(102L, 4L, 101L, 3L, 2L, 1L), list.ids())
    }

    /** Runs the main looper for a while, so that late answers arrive too. */
    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.container) as PostsPageFragment

    /** Page 0 (List) or 1 (Favourites) of the feed. */
    private fun MainActivity.list(position: Int): PostsFragment {
        waitFor { page().childFragmentManager.fragments.size > position }
        return page().childFragmentManager.fragments.filterIsInstance<PostsFragment>()
            .first { it.requireArguments().getBoolean("page") == (position == 1) }
    }

    private fun PostsFragment.ids(): List<Long> {
        val adapter = requireView().findViewById<RecyclerView>(R.id.rvMain)!!.adapter as PostsFastAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it).id }
    }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /** Puts a published event or news item straight into the server replacement's store. */
    private fun StubServer.add(kind: String, id: Long, createdAt: Long, conflictId: Long? = null) {
        val api = javaClass.getDeclaredField("api").apply { isAccessible = true }.get(this)
        @Suppress("UNCHECKED_CAST")
        val map = api.javaClass.getDeclaredField(kind).apply { isAccessible = true }.get(api) as MutableMap<Long, JsonObject>
        map[id] = JsonParser.parseString("""{"id":$id,"createdAt":$createdAt,"date":$createdAt,"published":true,
            "views":0,"titleRu":"T$id","contentRu":"C$id","photoUrls":[],"tags":[],"videos":[]
            ${if (conflictId == null) "" else ",\"conflictId\":$conflictId"}}""").asJsonObject
    }
}
