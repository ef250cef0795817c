/*
 * Robolectric tests for ChooseLocationActivity, run against the stub server that ServerRule
 * supplies. The screen is opened with latitude and longitude extras, and the test drives the
 * GoogleMap it gets back from getMapAsync. It checks that the map centre is turned into the
 * address text, and that Send returns the chosen point and address as the activity result. It also
 * checks that a failed lookup shows a toast and hides the address, and that closing the screen
 * releases its MapView.
 */
package org.soldavio.strikecom.other

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.other.ChooseLocationActivity
import org.soldavio.strikecom.isReleased
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class ChooseLocationTest {
    /**
     * The stub server is where the address lookups go; the failure test stops it through
     * server.server.
     */
    @get:Rule
    val server = ServerRule()

    /** Starts the screen as the post editor does (its point, or -1 for none, and its address) and returns it with its map. */
    private fun start(lat: Double, lng: Double): Triple<ChooseLocationActivity, GoogleMap, TextView> {
        // The bundle carries "extraId" as an explicit null, the same key the result intent later
        // uses for the chosen address.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChooseLocationActivity::class.java)
            .putExtras(bundleOf("latitude" to lat, "longitude" to lng, "extraId" to null))
        val screen = Robolectric.buildActivity(ChooseLocationActivity::class.java, intent).setup().get()
        // The map comes through a callback, so the test polls until it is set; without the wait,
        // map!! could throw and the camera moves would have no map to act on.
        var map: GoogleMap? = null
        screen.findViewById<MapView>(R.id.mapMain)!!.getMapAsync { map = it }
        waitFor { map != null }
        return Triple(screen, map!!, screen.findViewById(R.id.txtAddress)!!)
    }

    @Test
    fun theMapCentreIsTurnedIntoAnAddressAndSaveReturnsIt() {
        // Opened on a given point: the camera goes there and its address is asked for.
        val (screen, map, address) = start(56.8389, 60.6057)
        // The target must equal the given point exactly, so the screen centres on it with no
        // offset.
        assertEquals(LatLng(56.8389, 60.6057), map.cameraPosition.target)
        // The lookup answers asynchronously, so the wait checks both visibility and the text
        // ending. Visibility alone could pass while the text is still empty or stale.
        waitFor { address.visibility == View.VISIBLE && address.text.endsWith("Yekaterinburg") }
        assertEquals("Russia, Sverdlovsk Oblast, Yekaterinburg", address.text.toString())

        // Moving the map centre asks again.
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(49.81, 73.1)))
        // Waiting for the new town shows that a camera move alone starts a fresh lookup, with no
        // button press.
        waitFor { address.visibility == View.VISIBLE && address.text.endsWith("Karaganda") }

        // Send must finish the screen and set result code 1245 with the current centre and
        // address.
        screen.findViewById<View>(R.id.btnSend)!!.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(1245, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        // A delta of 0.0 requires the exact doubles passed to moveCamera to come back unchanged.
        assertEquals(49.81, result.getDoubleExtra("latitude", 0.0), 0.0)
        assertEquals(73.1, result.getDoubleExtra("longitude", 0.0), 0.0)
        // "extraId" carries the address text shown on screen, not a server id.
        assertEquals(address.text.toString(), result.getStringExtra("extraId"))
    }

    @Test
    fun aFailedAddressLookupIsToldAndLeavesTheAddressHidden() {
        // Starting with -1, -1 gives no initial point, so the only lookup is the one that
        // moveCamera triggers below.
        val (_, map, address) = start(-1.0, -1.0)
        // The server is stopped before the move, so that lookup request fails.
        server.server.stop()
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(56.8389, 60.6057)))
        // The failure is signalled by a toast, and the address view stays GONE.
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals(View.GONE, address.visibility)
    }

    @Test
    fun closingTheScreenReleasesItsMap() {
        // The screen is built directly, without "extraId", because only the MapView's release is
        // checked.
        val screen = Robolectric.buildActivity(ChooseLocationActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChooseLocationActivity::class.java)
                .putExtras(bundleOf("latitude" to -1.0, "longitude" to -1.0))).setup()
        val mapView = screen.get().findViewById<MapView>(R.id.mapMain)!!
        screen.get().onBackPressed()
        // The lifecycle is driven through pause, stop and destroy after the back press, so the
        // map's teardown callbacks run before isReleased is asked.
        screen.pause().stop().destroy()
        assertTrue(isReleased(mapView))
    }
}
