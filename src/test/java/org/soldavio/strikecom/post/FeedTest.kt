package org.soldavio.strikecom.post

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.functions.Action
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
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.post.EventDbService
import org.soldavio.strikecom.model.Filter
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.post.PostManager
import org.soldavio.strikecom.net.response.post.Event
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

    @Before
    fun signedOutWithAnEmptyCache() {
        FirebaseAuth.resetForTests()
        // The database instance is static, so it keeps the rows of earlier tests in this sandbox.
        var cleared = false
        EventDbService(App.kodein.direct.instance<Db>().eventDao()).removeAll { cleared = true }
        waitFor { cleared }
    }

    @Test
    fun feedShowsNewsAndEventsNewestFirstRefreshesAndShowsTheUpdateLabel() {
        val activity = start()
        val list = activity.list(0)
        // Seed: published news 102 and 101 between the published events 4, 3, 2, 1 by creation time.
        waitFor { list.ids().size == 6 }
        assertEquals(listOf(102L, 4L, 101L, 3L, 2L, 1L), list.ids())
        // A fresh install: the lookup lists come from the server first, so event 4's row shows its tags.
        assertEquals(listOf("Strike threat", "Wage arrears", "Ongoing"),
            listOf(R.id.txtTagType, R.id.txtTagCause, R.id.txtTagStatus).map { list.row(1).findViewById<TextView>(it)!!.text.toString() })
        val page = activity.page().requireView()
        assertEquals(View.GONE, page.findViewById<View>(R.id.tabFavorites)!!.visibility)
        assertEquals("Filters", page.findViewById<TextView>(R.id.tabFilters)!!.text.toString())
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.txtNoData)!!.visibility)

        // A pushed news item sends the local "update" broadcast: the label shows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(MainActivity.UPDATE_DATA).putExtra(MainActivity.UPDATE_DATA, true))
        waitFor { list.requireView().findViewById<View>(R.id.txtUpdate)!!.visibility == View.VISIBLE }

        // Pull to refresh loads the first page again, with the post added meanwhile on top, once.
        server.server.add("news", 104, nowSeconds())
        list.pullToRefresh()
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

    @Test
    fun aSavedFilterMarksTheFiltersTabAndNoMatchShowsTheEmptyText() {
        setting.setFilter(Filter().apply { fulltext = "no such words" })
        val activity = start()
        val list = activity.list(0)
        val empty = list.requireView().findViewById<View>(R.id.txtNoData)!!
        waitFor { empty.visibility == View.VISIBLE }
        idleFor(1500)
        assertEquals(emptyList<Long>(), list.ids())
        assertEquals("Filters *", activity.page().requireView().findViewById<TextView>(R.id.tabFilters)!!.text.toString())
    }

    @Test
    fun queuedNewsMergedIntoTheModerationQueueStayUnpublished() {
        val queue = feedPage(null, published = false, token = "Bearer a1:admin@strikecom.example")
        assertEquals(listOf(103L, 5L), queue.map { it.id })
        assertEquals(listOf(false, false), queue.map { it.isModerated })
    }

    @Test
    fun signedInUsersGetTheFavouritesTabAndOn401TheFavouritesComeFromTheCache() {
        signIn()
        var activity = start()
        waitFor { activity.list(0).ids().size == 6 }
        assertEquals(View.VISIBLE, activity.page().requireView().findViewById<View>(R.id.tabFavorites)!!.visibility)
        val empty = activity.list(1).requireView().findViewById<TextView>(R.id.txtNoData)!!
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("No favourites yet.", empty.text.toString())

        // The session no longer passes (401 on the favourites) and cannot be renewed: the stored
        // favourites are read from the rows the list saved to the cache.
        FirebaseAuth.getInstance().signOut()
        setting.setSession("expired")
        setting.updateEventFavorite(listOf(4L))
        setting.updateNewsFavorite(listOf(101L))
        setting.saveAll()
        activity = start()
        val favourites = activity.list(1)
        waitFor { favourites.ids().toSet() == setOf(4L, 101L) }
        waitFor { activity.list(0).ids().size == 6 }
        idleFor(2500)
        assertEquals(2, favourites.ids().size)
    }

    @Test
    fun aRecreatedFeedKeepsTheCachedRows() {
        // A row cached earlier that the server no longer lists stays for offline use after a rotation.
        var saved = false
        val events = EventDbService(App.kodein.direct.instance<Db>().eventDao())
        events.save(listOf(Event().apply { id = 7; contentRu = "C7"; dateEvent = 1700000000; date = 1700000000 }), Action { saved = true })
        waitFor { saved }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().list(0).ids().size == 6 }
        controller.recreate()
        waitFor { controller.get().list(0).ids().size == 6 }
        idleFor(1500)
        var cached: List<Event>? = null
        events.loadItemById(7) { cached = it }
        waitFor { cached != null }
        assertEquals(listOf(7L), cached!!.map { it.id })
    }

    @Test
    fun withoutNetworkTheFeedShowsTheCachedRows() {
        // A host name that the resolver refuses at once (over 255 characters), as a lookup fails offline.
        System.setProperty("strikecom.server", "http://" + List(5) { "x".repeat(60) }.joinToString(".") + ".invalid")
        val cached = listOf(7L to 1700000000L, 8L to 1710000000L).map { (id, date) ->
            Event().apply { this.id = id; contentRu = "C$id"; dateEvent = date; this.date = date }
        }
        var saved = false
        EventDbService(App.kodein.direct.instance<Db>().eventDao()).save(cached, Action { saved = true })
        waitFor { saved }
        val list = start().list(0)
        waitFor(30000) { list.ids() == listOf(8L, 7L) }
    }
}

internal val setting get() = App.kodein.direct.instance<Setting>()

/** Runs the main looper for a while, so that late answers arrive too. */
internal fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor { System.currentTimeMillis() > end }
}

internal fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

internal fun MainActivity.page() = supportFragmentManager.findFragmentById(R.id.container) as PostsPageFragment

/** Page 0 (List) or 1 (Favourites) of the feed. */
internal fun MainActivity.list(position: Int): PostsFragment {
    waitFor { page().childFragmentManager.fragments.size > position }
    return page().childFragmentManager.fragments.filterIsInstance<PostsFragment>()
        .first { it.requireArguments().getBoolean("page") == (position == 1) }
}

internal fun PostsFragment.ids(): List<Long> {
    val adapter = requireView().findViewById<RecyclerView>(R.id.rvMain)!!.adapter as PostsFastAdapter
    return (0 until adapter.itemCount).map { adapter.getItem(it).id }
}

internal fun nowSeconds() = System.currentTimeMillis() / 1000

/** Puts a published event or news item straight into the server replacement's store. */
internal fun StubServer.add(kind: String, id: Long, createdAt: Long, conflictId: Long? = null, photos: List<String> = emptyList()) {
    val api = javaClass.getDeclaredField("api").apply { isAccessible = true }.get(this)
    @Suppress("UNCHECKED_CAST")
    val map = api.javaClass.getDeclaredField(kind).apply { isAccessible = true }.get(api) as MutableMap<Long, JsonObject>
    map[id] = JsonParser.parseString("""{"id":$id,"createdAt":$createdAt,"date":$createdAt,"published":true,
        "views":0,"titleRu":"T$id","contentRu":"C$id","photoUrls":${Gson().toJson(photos)},"tags":[],"videos":[]
        ${if (conflictId == null) "" else ",\"conflictId\":$conflictId"}}""").asJsonObject
}

/** The row view at a position, laid out anew so that changed rows are bound again. */
internal fun PostsFragment.row(position: Int): View {
    val rv = requireView().findViewById<RecyclerView>(R.id.rvMain)!!
    rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 480, 2400)
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Pulls the list down to refresh it. */
internal fun PostsFragment.pullToRefresh() {
    val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.sRefresh)!!
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** The first page PostManager.getFullEvents hands on to its listener. */
internal fun feedPage(filter: Filter?, published: Boolean = true, token: String? = null): List<Event> {
    var result: List<Event>? = null
    val listener = object : PostManager.EventsListener {
        override fun onLoad(list: List<Event>, page: Int) { result = list }
        override fun showError(text: String) = throw AssertionError(text)
        override fun showError(text: Int) = throw AssertionError(text)
        override fun showHideProgress(isShowHide: Boolean) {}
        override fun onLoaded() {}
        override fun onDisableNet() = throw AssertionError("offline")
        override fun onAuthError() = throw AssertionError("401")
    }
    PostManager(App.kodein.direct.instance<Api>(), listener).getFullEvents("ru", published, false, filter, 1, token)
    waitFor { result != null }
    return result!!
}
