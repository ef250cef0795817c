/*
 * Robolectric tests of the map filter, driven end to end through the UI. The filter helper taps
 * Filters on the map and takes the started-for-result request. It builds the filter screen from
 * that intent, runs the test's steps, presses search and hands the screen's result code and intent
 * back to the main activity. The tests then poll the map's sorted marker snippets until they match
 * the expected conflicts. chooseLocation does the same round trip for the location picker opened
 * from inside the filter screen, and the last test checks FilterMap's query getters with no UI.
 */
package org.soldavio.strikecom.filter

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.filter.FilterMapActivity
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.map.day
import org.soldavio.strikecom.map.find
import org.soldavio.strikecom.map.mapScreen
import org.soldavio.strikecom.map.openMap
import org.soldavio.strikecom.map.pickDate
import org.soldavio.strikecom.map.snippets
import org.soldavio.strikecom.model.FilterMap
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

/** Runs the location screen from its request, centres its map on the point and saves; returns the result intent. */
internal fun chooseLocation(request: Intent, point: LatLng): Intent {
    // Building from the request intent gives the location screen the same extras the filter screen
    // passed, such as the mode flag the radius test checks.
    val screen = Robolectric.buildActivity(ChooseLocationActivity::class.java, request).setup().get()
    var map: GoogleMap? = null
    // getMapAsync delivers the map through a callback, so map stays null until it runs and the
    // next line polls for it.
    screen.findViewById<MapView>(R.id.mapMain)!!.getMapAsync { map = it }
    waitFor { map != null }
    map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12f))
    // Waiting until the camera target equals the point makes sure the save below sees the moved
    // centre rather than the initial one.
    waitFor { map!!.cameraPosition.target == point }
    screen.findViewById<View>(R.id.btnSend)!!.performClick()
    assertTrue(screen.isFinishing)
    // This is the code the radius test passes on to the filter screen's receiveResult.
    assertEquals(ChooseLocationActivity.CODE_GET_LOCATION, shadowOf(screen).resultCode)
    return shadowOf(screen).resultIntent
}

@RunWith(RobolectricTestRunner::class)
class FilterMapTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Searches only the laid-out children, so first throws if the chip is not drawn yet; filter
     * waits for childCount > 0 for this reason.
     */
    private fun chip(list: RecyclerView, name: String) =
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == name }

    /** Taps Filters on the map, runs the filter screen with the given steps, saves and hands the result back. */
    private fun filter(activity: MainActivity, steps: (FilterMapActivity) -> Unit) {
        activity.mapScreen()!!.requireView().find<View>(R.id.tabFilters).performClick()
        // Consumes the recorded start, so a later call sees only starts made after it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The same request intent is passed back to receiveResult at the end, so the main activity
        // matches the result to this request.
        assertEquals(1283, request.requestCode)
        val screen = Robolectric.buildActivity(FilterMapActivity::class.java, request.intent).setup().get()
        val causes = screen.findViewById<RecyclerView>(R.id.rvCauses)!!
        val results = screen.findViewById<RecyclerView>(R.id.rvResults)!!
        // Waits for both lookup lists from the server, 4 causes and 3 results, and for the causes
        // list to lay out rows that chip can find.
        waitFor { causes.adapter?.itemCount == 4 && results.adapter?.itemCount == 3 && causes.childCount > 0 }
        steps(screen)
        screen.findViewById<View>(R.id.btnSearch)!!.performClick()
        assertTrue(screen.isFinishing)
        // Delivers the result as the system would after the screen finishes; this is what makes
        // the map reload.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun aCauseFilterIsSavedAndTheMapFollows() {
        val (activity, map) = openMap()
        val tabFilters = activity.mapScreen()!!.requireView().find<TextView>(R.id.tabFilters)
        assertEquals("Filters", tabFilters.text.toString())
        // Cause "Layoffs": only conflict 4 (Karaganda).
        filter(activity) { chip(it.findViewById(R.id.rvCauses)!!, "Layoffs").performClick() }
        // Reloading is asynchronous, so the snippets are polled rather than read once.
        waitFor { map.snippets() == listOf("4") }
        // The tab gains " *" once a non-default filter is saved.
        assertEquals("Filters *", tabFilters.text.toString())
    }

    @Test
    fun aRadiusAroundAChosenPointIsSavedAndTheMapFollows() {
        val (activity, map) = openMap()
        // 100 km around a point chosen near Yekaterinburg: only conflict 3.
        filter(activity) { screen ->
            screen.findViewById<View>(R.id.txtPlace)!!.performClick()
            val request = shadowOf(screen).nextStartedActivityForResult
            // The default of true makes this fail if the extra is missing, so the picker must be
            // opened with mode explicitly false.
            assertFalse(request.intent.getBooleanExtra("mode", true))
            shadowOf(screen).receiveResult(request.intent, ChooseLocationActivity.CODE_GET_LOCATION,
                chooseLocation(request.intent, LatLng(56.9, 60.7)))
            // The map preview shows once a place has been set.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.imgMap)!!.visibility)
            screen.findViewById<CheckBox>(R.id.cnbRadius)!!.isChecked = true
            // Progress 100 is the 100 km radius; as the last test shows, FilterMap exposes lat and
            // lng only while a radius is set.
            screen.findViewById<android.widget.SeekBar>(R.id.sbRadius)!!.progress = 100
        }
        waitFor { map.snippets() == listOf("3") }
    }

    @Test
    fun clearDropsTheSavedFilterAndDatesFollow() {
        // The filter is saved before the activity starts, so the map opens already filtered to
        // conflict 4 and the Layoffs chip starts selected, drawn in white.
        App.kodein.direct.instance<Setting>().setFilter(FilterMap().apply { reasons = mutableListOf(2L) })
        val (activity, map) = openMap()
        assertEquals(listOf("4"), map.snippets())
        val tabFilters = activity.mapScreen()!!.requireView().find<TextView>(R.id.tabFilters)
        assertEquals("Filters *", tabFilters.text.toString())
        // The saved cause shows selected; clear it, and an end date in April 2025 (the start goes 30 days before it):
        // only conflict 2, and the tab loses its mark, as dates alone are no filter.
        filter(activity) { screen ->
            assertEquals(screen.getColor(R.color.white), chip(screen.findViewById(R.id.rvCauses)!!, "Layoffs").currentTextColor)
            screen.findViewById<View>(R.id.btnClear)!!.performClick()
            screen.findViewById<View>(R.id.btnDateTo)!!.performClick()
            // 15 April 2025 minus 30 days is 16 March 2025, shown as 16.03.25.
            pickDate(day(2025, 4, 15))
            assertTrue(screen.findViewById<TextView>(R.id.btnDateFrom)!!.text.contains("16.03.25"))
        }
        waitFor { map.snippets() == listOf("2") }
        assertTrue(activity.mapScreen()!!.requireView().find<TextView>(R.id.tabStart).text.contains("16.03.25"))
        // The star goes because the dates are saved but the causes are cleared.
        assertEquals("Filters", tabFilters.text.toString())
    }

    @Test
    fun queryValuesJoinIdsGiveSecondsAndSendThePlaceOnlyWithARadius() {
        val filter = FilterMap()
        assertTrue(filter.isDefault())
        assertNull(filter.result)
        assertNull(filter.reason)
        assertNull(filter.start)
        filter.dateStart = 1_700_000_999L
        filter.dateEnd = 1_700_900_500L
        // The getters divide by 1000 and drop the remainder: 1_700_000_999 becomes 1_700_000 and
        // 1_700_900_500 becomes 1_700_900.
        assertEquals(1_700_000L, filter.start)
        assertEquals(1_700_900L, filter.end)
        // Dates alone still count as the default filter.
        assertTrue(filter.isDefault())
        filter.results = mutableListOf(1L, 3L)
        filter.reasons = mutableListOf(2L)
        // The ids are joined with commas and no spaces.
        assertEquals("1,3", filter.result)
        assertEquals("2", filter.reason)
        assertFalse(filter.isDefault())
        filter.latitude = 56.9
        filter.longitude = 60.7
        // The place stays unsent until a radius is set.
        assertNull(filter.lat)
        assertNull(filter.lng)
        filter.radius = 100
        assertEquals(56.9, filter.lat!!, 0.0)
        assertEquals(60.7, filter.lng!!, 0.0)
    }
}
