/*
 * Robolectric tests for AboutActivity's link rows. installBrowser uses the package manager shadow
 * to register a browser activity that takes http and https VIEW intents, plus a service that
 * answers the Custom Tabs action. With it installed, a link opens in that package. Without it, the
 * link starts SourceActivity, whose WebView settings and client are then checked. The rate row
 * starts a market: URI first, and falls back to the store's web page when activity checking is on
 * and nothing takes that URI.
 */
package org.soldavio.strikecom.other

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.other.AboutActivity
import org.soldavio.strikecom.activity.source.SourceActivity

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule
    val server = ServerRule()

    // As SettingFragment.openAboutScreen starts it
    private fun about() = Robolectric.buildActivity(AboutActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)).setup().get()

    /** A browser that takes http links and offers the Custom Tabs service. */
    private fun installBrowser() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val activity = ComponentName("org.browser.example", "org.browser.example.Main")
        pm.addActivityIfNotPresent(activity)
        // DEFAULT must be present, as implicit VIEW intents only reach activities whose filter has
        // that category.
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
        val service = ComponentName("org.browser.example", "org.browser.example.Tabs")
        pm.addServiceIfNotPresent(service)
        // A service matching this action is what marks the package as one that offers Custom Tabs.
        pm.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    @Test
    fun aLinkOpensInACustomTabOfTheBrowserThatOffersThem() {
        installBrowser()
        val activity = about()
        activity.findViewById<View>(R.id.txtTwitter)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The intent is pinned to the browser package instead of going to a chooser.
        assertEquals("org.browser.example", started.`package`)
        assertEquals(Uri.parse("https://twitter.com/examplecollective"), started.data)
    }

    @Test
    fun withoutACustomTabTheLinkLoadsInTheWebViewScreenAndLinksInsideItLoadToo() {
        val activity = about()
        activity.findViewById<View>(R.id.txtWeb)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // No Custom Tabs service is registered here, so the link goes to the in-app WebView
        // screen.
        assertEquals(SourceActivity::class.java.name, started.component!!.className)

        // The started intent is reused, so SourceActivity gets the URL extra the about screen put
        // in.
        val source = Robolectric.buildActivity(SourceActivity::class.java, started).setup().get()
        // The toolbar shows the URL's host, not the full address.
        assertEquals("www.collective.example", source.findViewById<TextView>(R.id.toolbar)!!.text.toString())
        val web = source.findViewById<WebView>(R.id.wvMain)!!
        assertEquals("https://www.collective.example/about", shadowOf(web).lastLoadedUrl)
        assertEquals(true, web.settings.javaScriptEnabled)

        // A tapped link: the client lets the WebView load it, with the spinner shown until the page is drawn
        val client = shadowOf(web).webViewClient
        // A hand-built main-frame GET request with a user gesture, as a tapped link would give.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://www.collective.example/contacts")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // false means the client does not take over, so the WebView loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, link))
        val spinner = source.findViewById<View>(R.id.pbLoad)!!
        assertEquals(View.VISIBLE, spinner.visibility)
        // The spinner stays visible from the load until this callback hides it.
        client.onPageCommitVisible(web, link.url.toString())
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun rateOpensTheStoreAppOrElseTheStorePage() {
        val activity = about()
        activity.findViewById<View>(R.id.txtPlay)!!.performClick()
        // Activity checking is off by default, so the market: start is recorded even though
        // nothing handles it.
        assertEquals(Uri.parse("market://details?id=${activity.packageName}"), shadowOf(activity).nextStartedActivity.data)

        // No store app: only a browser takes the link
        installBrowser()
        // Now an intent with no matching activity fails, which sends the code to the https
        // fallback the browser takes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.txtPlay)!!.performClick()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}"),
            shadowOf(activity).nextStartedActivity?.data)
        // Only the fallback start is recorded; the failed market: attempt leaves nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
