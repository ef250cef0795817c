package org.soldavio.strikecom.map

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.reactivex.schedulers.Schedulers
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.screen.fragment.map.MapsFragment
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    @get:Rule
    val server = ServerRule()

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun MainActivity.mapScreen() = supportFragmentManager.findFragmentById(R.id.container) as? MapsFragment

    /** Stores the server's lookup lists in Room as SettingPresenter.onLoad does (the app loads them only on a language change). */
    private fun loadLookupLists() {
        val api = App.kodein.direct.instance<Api>()
        val lang = App.kodein.direct.instance<Setting>().getCode()
        val list = api.getFields("application/json", lang).subscribeOn(Schedulers.io()).blockingFirst().body()!!.data!!.getFullList()
        App.kodein.direct.instance<Db>().fieldDao().insert(list).subscribeOn(Schedulers.io()).blockingAwait()
    }

    /** Opens the Map tab and waits for its markers; returns the activity and its map. */
    private fun openMap(): Pair<MainActivity, GoogleMap> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        loadLookupLists()
        activity.findViewById<View>(R.id.btnMap)!!.performClick()
        waitFor { activity.mapScreen()?.view != null }
        var map: GoogleMap? = null
        activity.mapScreen()!!.requireView().find<MapView>(R.id.mapMain).getMapAsync { map = it }
        waitFor { map?.markers?.isNotEmpty() == true }
        return activity to map!!
    }

    @Test
    fun showsTheConflictsOfTheLastMonthAndAMarkerOpensItsEvents() {
        val (activity, map) = openMap()
        // The seed's conflicts running in the last 30 days: 3 (Yekaterinburg) and 4 (Karaganda), both "not met".
        val markers = map.markers.sortedBy { it.snippet }
        assertEquals(listOf("3", "4"), markers.map { it.snippet })
        assertTrue(markers.all { it.icon.resourceId == R.drawable.ic_red_power })
        // The camera fits both.
        val camera = map.cameraPosition
        assertTrue(camera.zoom > 2f && camera.target.longitude in 60.6..73.1 && camera.target.latitude in 49.8..56.9)

        assertTrue(map.onMarkerClickListener.onMarkerClick(markers[0]))
        val pager = activity.mapScreen()!!.requireView().find<ViewPager>(R.id.vpMain)
        waitFor { pager.visibility == View.VISIBLE && pager.adapter?.count == 1 && pager.childCount == 1 }
        val page = texts(pager)
        // Event 4 of conflict 3, its type, cause, status and result named from the lookup lists.
        assertTrue(page.toString(), page.containsAll(listOf("Strike threat", "Wage arrears", "Ongoing", "Not met")))
        // The title is the conflict's own name (its Russian title).
        assertEquals("Учителя требуют погасить долги по зарплате",
            activity.mapScreen()!!.requireView().find<android.widget.TextView>(R.id.txtTitle).text.toString())

        pager.getChildAt(0).find<View>(R.id.cardItem).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PostActivity::class.java.name, started.component!!.className)
        assertEquals(4L, started.getLongExtra("id", 0))
    }
}
