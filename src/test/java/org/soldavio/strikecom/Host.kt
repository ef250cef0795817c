package org.soldavio.strikecom

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.MapView
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.util.DialogUtil
import stubserver.StubServer

/** Starts a fresh server replacement for each test and points the app at it through the server setting. */
class ServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // DialogUtil's one dialog and Db's instance are statics, which would outlive an earlier test's screen and files.
        DialogUtil::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(null, null)
        Db::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        server = StubServer.start()
        System.setProperty("strikecom.server", server.url())
    }

    override fun after() {
        System.clearProperty("strikecom.server")
        server.stop()
    }
}

/** Runs the main looper (where Rx hands results back) until the condition holds. */
fun waitFor(timeoutMs: Long = 30000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** The texts of the shown TextViews under a view, in layout order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Whether the map view was destroyed: a destroyed one hands out no map. */
fun isReleased(mapView: MapView): Boolean {
    var handedOut = false
    mapView.getMapAsync { handedOut = true }
    waitFor { true }
    return !handedOut
}
