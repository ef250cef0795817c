package org.soldavio.strikecom.activity.source

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Where no Custom Tab can be had, the link opens in the app's own WebView screen.
 */
class WebviewFallback {
    fun openUri(activity: Activity, uri: Uri) {
        // SourceFragment reads the url from the "id" argument.
        activity.startActivity(Intent(activity, SourceActivity::class.java).putExtra("id", uri.toString()))
    }
}
