package org.soldavio.strikecom.map

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.other.GalleryActivity
import org.soldavio.strikecom.activity.other.YouTubeActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.adapter.map.MapPostPageAdapter
import org.soldavio.strikecom.isReleased
import org.soldavio.strikecom.post.ids
import org.soldavio.strikecom.post.list
import org.soldavio.strikecom.screen.fragment.map.MapsFragment
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

internal fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

/** Signs a new user in through the FirebaseAuth stand-in and stores it as the app does after sign-in. */
internal fun signIn(email: String = "reader@strikecom.example") {
    FirebaseAuth.resetForTests()
    val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, email).result
    App.kodein.direct.instance<Setting>().updateUser(user)
}

/** POSTs JSON to the main API of the server replacement as the seed's admin; returns the id of what it made. */
internal fun ServerRule.post(path: String, json: String): Long {
    val c = URL(server.url() + "/api/v2/ru/" + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.setRequestProperty("Authorization", "Bearer test-admin:admin@strikecom.example")
    c.outputStream.use { it.write(json.toByteArray()) }
    return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject["data"].asJsonObject["id"].asLong
}

/** Picks a day in the shown date dialog and confirms it. */
internal fun pickDate(day: Calendar) {
    waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor { !dialog.isShowing }
}

internal fun day(year: Int, month: Int, dayOfMonth: Int): Calendar = Calendar.getInstance().apply { set(year, month - 1, dayOfMonth) }

internal fun MainActivity.mapScreen() = supportFragmentManager.findFragmentById(R.id.container) as? MapsFragment

/** Opens the Map tab and waits for its markers; returns the activity and its map. */
internal fun openMap(): Pair<MainActivity, GoogleMap> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { activity.list(0).ids().isNotEmpty() } // as a user taps Map once the feed shows, its lookup lists stored
    activity.findViewById<View>(R.id.btnMap)!!.performClick()
    waitFor { activity.mapScreen()?.view != null }
    var map: GoogleMap? = null
    activity.mapScreen()!!.requireView().find<MapView>(R.id.mapMain).getMapAsync { map = it }
    waitFor { map?.markers?.isNotEmpty() == true }
    return activity to map!!
}

internal fun GoogleMap.snippets() = markers.map { it.snippet }.sorted()

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    @get:Rule
    val server = ServerRule()

    private fun MainActivity.pager() = mapScreen()!!.requireView().find<ViewPager>(R.id.vpMain)

    private fun GoogleMap.tap(snippet: String) = onMarkerClickListener.onMarkerClick(markers.first { it.snippet == snippet })

    @Test
    fun showsTheConflictsOfTheLastMonthAndAMarkerOpensItsEvents() {
        val (activity, map) = openMap()
        // The seed's conflicts running in the last 30 days: 3 (Yekaterinburg) and 4 (Karaganda), both "not met".
        assertEquals(listOf("3", "4"), map.snippets())
        assertTrue(map.markers.all { it.icon.resourceId == R.drawable.ic_red_power })
        // The camera fits both.
        val camera = map.cameraPosition
        assertTrue(camera.zoom > 2f && camera.target.longitude in 60.6..73.1 && camera.target.latitude in 49.8..56.9)

        assertTrue(map.tap("3"))
        val pager = activity.pager()
        waitFor { pager.visibility == View.VISIBLE && pager.adapter?.count == 1 && pager.childCount == 1 }
        val page = texts(pager)
        // Event 4 of conflict 3, its type, cause and status named from the lookup lists; no result while it is ongoing.
        assertTrue(page.toString(), page.containsAll(listOf("Strike threat", "Wage arrears", "Ongoing")))
        assertFalse(page.toString(), page.contains("Not met"))
        // The title is the conflict's own name (its Russian title).
        assertEquals("Учителя требуют погасить долги по зарплате",
            activity.mapScreen()!!.requireView().find<TextView>(R.id.txtTitle).text.toString())

        pager.getChildAt(0).find<View>(R.id.cardItem).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PostActivity::class.java.name, started.component!!.className)
        assertEquals(4L, started.getLongExtra("id", 0))
    }

    @Test
    fun pagerButtonsFavouriteShowImagesPlayVideoFollowTheLinkAndShare() {
        signIn()
        val id = server.post("events", """{"conflictId": 3, "eventTypeId": 2, "eventStatusId": 1, "titleRu": "Пикет",
            "contentRu": "Подробности: https://example.org/news", "photoUrls": ["${server.server.url()}/i/s1.png"],
            "videos": [{"url": "https://www.youtube.com/watch?v=M7lc1UVf-VE", "previewUrl": "", "videoTypeId": 1}]}""")
        val (activity, map) = openMap()
        map.tap("3")
        val pager = activity.pager()
        waitFor { pager.adapter?.count == 2 && pager.childCount == 2 }
        // Newest first within the conflict: the new event is the first page.
        val page = (0 until 2).map { pager.getChildAt(it) }.first { texts(it).any { t -> t.startsWith("Подробности") } }
        val setting = App.kodein.direct.instance<Setting>()
        assertTrue(texts(page).containsAll(listOf("Ended", "Not met"))) // an ended event shows its conflict's result

        page.find<View>(R.id.ivFavorites).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertTrue(setting.idsFavorites.contains(id))
        // A second tap takes it off again, and the star shows so.
        page.find<ImageView>(R.id.ivFavorites).performClick()
        assertEquals(R.drawable.bg_star_dis_selector, shadowOf(page.find<ImageView>(R.id.ivFavorites).drawable).createdFromResId)
        assertFalse(setting.idsFavorites.contains(id))
        page.find<View>(R.id.ivImage).performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(GalleryActivity::class.java.name, it.component!!.className)
            assertEquals(listOf("${server.server.url()}/i/s1.png"), it.getSerializableExtra("id"))
        }
        page.find<View>(R.id.ivVideo).performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(YouTubeActivity::class.java.name, it.component!!.className)
            assertEquals("M7lc1UVf-VE", it.getStringExtra("id"))
        }
        page.find<View>(R.id.ivLink).performClick()
        // No custom tab app here, so the in-app web page takes the link.
        assertEquals("https://example.org/news", shadowOf(activity).nextStartedActivity.getStringExtra("id"))
        page.find<View>(R.id.ivShare).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun aClusterOpensTheEventsOfAllItsConflicts() {
        // A second conflict at the place of conflict 3, with one event.
        val other = server.post("conflicts", """{"titleRu": "Соседи", "latitude": 56.8389, "longitude": 60.6057}""")
        server.post("events", """{"conflictId": $other, "eventTypeId": 1, "eventStatusId": 1, "titleRu": "Соседи бастуют"}""")
        val (activity, map) = openMap()
        waitFor { map.markers.size == 2 }
        val cluster = map.markers.first { it.snippet == null }
        map.onMarkerClickListener.onMarkerClick(cluster)
        val pager = activity.pager()
        waitFor { pager.adapter?.count == 2 }
        // By conflict: event 4 of conflict 3 first; the camera goes to the cluster.
        assertEquals(listOf(4L, 3L), (0 until 2).map { (pager.adapter as MapPostPageAdapter).getItem(it).run { listOf(id, conflictId) } }.first())
        assertEquals(other, (pager.adapter as MapPostPageAdapter).getItem(1).conflictId)
        waitFor { map.cameraPosition.target == cluster.position }
    }

    @Test
    fun markerColourFollowsTheResult() {
        // No result gives black, result 3 red, any other green.
        val none = server.post("conflicts", """{"titleRu": "Без итога", "latitude": 41.3874, "longitude": 2.1686}""")
        val met = server.post("conflicts", """{"titleRu": "Выполнены", "latitude": -33.87, "longitude": 151.21, "conflictResultId": 1}""")
        val (_, map) = openMap()
        waitFor { map.markers.size == 4 }
        val icons = map.markers.associate { it.snippet to it.icon.resourceId }
        assertEquals(mapOf("$none" to R.drawable.ic_black_power, "$met" to R.drawable.ic_green_power,
            "3" to R.drawable.ic_red_power, "4" to R.drawable.ic_red_power), icons)
    }

    @Test
    fun dateRangeDialogReloadsTheMapAndKeepsTheRangeWithinAYear() {
        val (activity, map) = openMap()
        val tabStart = activity.mapScreen()!!.requireView().find<TextView>(R.id.tabStart)
        val tabEnd = activity.mapScreen()!!.requireView().find<TextView>(R.id.tabEnd)
        // An end before the start moves the start to 30 days before it: only conflict 2 (March 2025) runs then.
        tabEnd.performClick()
        pickDate(day(2025, 4, 15))
        waitFor { map.snippets() == listOf("2") }
        assertTrue(tabStart.text.contains("16.03.25") && tabEnd.text.contains("15.04.25"))
        assertEquals(R.drawable.ic_green_power, map.markers[0].icon.resourceId)
        // A start over a year before the end is moved to 365 days before it.
        tabStart.performClick()
        pickDate(day(2024, 1, 1))
        waitFor { map.snippets() == listOf("1", "2") }
        assertTrue(tabStart.text.toString(), tabStart.text.contains("15.04.24"))
        // An end over a year after the start is moved to 365 days after it.
        tabEnd.performClick()
        pickDate(Calendar.getInstance())
        waitFor { tabEnd.text.contains("15.04.25") }
        waitFor { map.snippets() == listOf("1", "2") }
    }

    @Test
    fun leavingTheMapTabReleasesItsMap() {
        val (activity, _) = openMap()
        val maps = activity.mapScreen()!!
        val mapView = maps.requireView().find<MapView>(R.id.mapMain)
        activity.findViewById<View>(R.id.btnMain)!!.performClick()
        waitFor { maps.view == null }
        assertTrue(isReleased(mapView))
    }
}
