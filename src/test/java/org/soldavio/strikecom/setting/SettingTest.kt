/*
 * Holds the helpers shared by the setting tests and checks the settings tab itself. signInAs
 * creates a FirebaseAuth user and copies it into Setting. serverMe fetches the server's profile
 * with the stored auth token. openSettings builds MainActivity and switches it to SettingFragment.
 * Tests call these helpers in that order. The tab tests cover language, theme, the about and
 * privacy links, log-out, and the moderation counters an admin sees. The default Locale is
 * captured when the class is built and restored after each test, because picking a language
 * changes it.
 */
package org.soldavio.strikecom.setting

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.other.AboutActivity
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.model.FilterPush
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.fragment.setting.SettingFragment
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

/** Signs in through the FirebaseAuth stand-in and stores the user the way AuthPresenter.initUser does. */
fun signInAs(email: String): Setting {
    // The e-mail doubles as the password, so later code can sign in again with the same string;
    // the task result is read at once.
    val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, email).result
    val setting = App.kodein.direct.instance<Setting>()
    // Copies the Firebase user into Setting, which the other helpers and the screens then read.
    setting.updateUser(user)
    return setting
}

/** The profile the server holds for the signed-in user. */
fun serverMe(server: ServerRule): JsonObject {
    // Reads the profile under the en path; the Authorization header carries Setting's stored
    // token, so the call depends on a user having been signed in first.
    val c = URL(server.server.url() + "/api/v2/en/me").openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", App.kodein.direct.instance<Setting>().authToken)
    // Returns only the data object; an HTTP error status makes inputStream throw, and a non-JSON
    // body fails in the parser.
    return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.getAsJsonObject("data")
}

/** Main screen opened on its Settings tab. */
fun openSettings(): Pair<MainActivity, SettingFragment> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The fragment switch is not immediate, so the helper waits for SettingFragment in the
    // container before casting it.
    activity.findViewById<View>(R.id.btnSetting)!!.performClick()
    waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) is SettingFragment }
    return activity to activity.supportFragmentManager.findFragmentById(R.id.container) as SettingFragment
}

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    @get:Rule
    val server = ServerRule()
    /**
     * Captured when the class is built, before any test changes the default.
     */
    private val locale = Locale.getDefault()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        FirebaseMessaging.resetForTests()
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun settingsTabChangesLanguageThemeShowsVersionAboutPrivacyAndLogsOut() {
        val setting = signInAs("worker@mail.example")
        val (activity, fragment) = openSettings()
        val root = fragment.requireView()
        // The tab must show the app's version string.
        assertEquals("Version 3.2.6", root.findViewById<TextView>(R.id.txtVersion)!!.text.toString())
        assertEquals("worker@mail.example", setting.email)
        assertTrue(root.findViewById<View>(R.id.llLogged)!!.isShown)

        // Language: the stored code, the lookup lists (through the checksum), the topics and the screens follow it.
        val spinner = root.findViewById<Spinner>(R.id.spLang)!!
        // The position of the en item; calling the listener directly makes the change run at once.
        val en = (0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as FieldItem).type == "en" }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, en, 0)
        assertEquals("en", setting.getCode())
        // summ holds the lookup checksum; after it is set, the types list is read again from the
        // database until an English name appears, for up to 5000 ms.
        waitFor { setting.summ != null }
        val types = mutableListOf<FieldItem>()
        waitFor(5000) {
            FieldDbService(App.kodein.direct.instance<Db>().fieldDao()).loadListByType("types") { types.clear(); types.addAll(it) }
            types.any { it.name == "Strike" }
        }
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(listOf("events_en", "news_en")))
        // Both the fragment's configuration and the JVM default locale must follow the choice.
        assertEquals("en", fragment.resources.configuration.locales[0].language)
        assertEquals("en", Locale.getDefault().language)

        // Day/night: stored and kept.
        root.findViewById<SwitchCompat>(R.id.swMain)!!.performClick()
        // The theme switch must set isTheme, and a fresh Setting built on the activity must read
        // it back, so the value was persisted and not only held in memory.
        assertTrue(setting.isTheme)
        assertTrue(Setting(activity).isTheme)

        root.findViewById<View>(R.id.rlAbout)!!.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        root.findViewById<View>(R.id.rlPolytics)!!.performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        // The privacy link may come as an id extra or as the intent data, so either one is
        // accepted.
        assertTrue((privacy.getStringExtra("id") ?: privacy.dataString)!!.endsWith("privacy_policy.html"))

        // Log out: the signed-in state, with the push filter, is cleared; the screen shows the sign-in row.
        setting.setFilter(FilterPush().apply { regions = mutableListOf(1L) })
        root.findViewById<View>(R.id.btnLogOut)!!.performClick()
        waitFor { setting.isNoAuth }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(Setting(activity).email)
        assertTrue(Setting(activity).getFilterPush().isDefaultRegion())
        assertTrue(root.findViewById<View>(R.id.llSignIn)!!.isShown)
        assertFalse(root.findViewById<View>(R.id.llLogged)!!.isShown)
        // The chosen language survives log-out.
        assertEquals("en", setting.getCode())
    }

    @Test
    fun anAdminSeesTheModerationCountersFromTheServer() {
        val setting = signInAs("admin@strikecom.example")
        // The local admin role makes the moderation row visible; its numbers come from the
        // server's seed data.
        setting.setAdmin(Setting.Param.PER_ADMIN)
        setting.saveAll()
        val (_, fragment) = openSettings()
        val root = fragment.requireView()
        assertTrue(root.findViewById<View>(R.id.rlMessages)!!.isShown)
        // seed: one unpublished event and one unpublished news; one comment with claims
        waitFor { root.findViewById<TextView>(R.id.txtMessages)!!.text.toString() == "2" }
        assertEquals("1", root.findViewById<TextView>(R.id.txtComplains)!!.text.toString())
    }
}
