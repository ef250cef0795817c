/*
 * Exercises the push-settings screen reached from the settings tab. The news switch, radius bar,
 * type chips, map centre and region picker build a FilterPush that Save writes to Setting. The
 * chosen language and the admin role decide which FirebaseMessaging topics are subscribed. Topic
 * names join the content kind and the language, as in events_ru, and admins get an extra admin
 * topic. Type chips need the lookup lists, so the first test picks ru and waits for setting.summ
 * before opening the screen. FirebaseAuth and FirebaseMessaging are reset before each test, so the
 * user and the topic set start empty.
 */
package org.soldavio.strikecom.setting

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.setting.SettingPushActivity
import org.soldavio.strikecom.activity.setting.SettingRegionsActivity
import org.soldavio.strikecom.isReleased
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.fragment.setting.SettingFragment
import org.soldavio.strikecom.texts
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class SettingPushTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        FirebaseMessaging.resetForTests()
    }

    /**
     * Finds the position whose FieldItem type equals the code and calls the listener directly, so
     * the language change runs at once; first throws if no item has that code.
     */
    private fun chooseLanguage(settings: SettingFragment, code: String) {
        val spinner = settings.requireView().findViewById<Spinner>(R.id.spLang)!!
        val at = (0 until spinner.adapter.count).first { (spinner.adapter.getItem(it) as FieldItem).type == code }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, at, 0)
    }

    /**
     * A RecyclerView creates child rows only after layout, so measure and a 1080 by 5000 layout
     * are forced; rows past that height would not be returned.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun pushSettingsWithRadiusTypesAndRegionsAreSavedAndSubscribed() {
        val setting = signInAs("worker@mail.example")
        val (main, settings) = openSettings()
        chooseLanguage(settings, "ru") // loads the lookup lists the type chips show
        // summ being set shows the lookup checksum arrived; the sleep gives the lists time to be
        // stored before the type chips are read.
        waitFor { setting.summ != null }
        Thread.sleep(1500)
        settings.requireView().findViewById<View>(R.id.btnPush)!!.performClick()
        // The push screen is started without a result request, so it is built from the main
        // activity's next started intent.
        val push = Robolectric.buildActivity(SettingPushActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rvTypes = push.findViewById<RecyclerView>(R.id.rvTypes)!!
        waitFor { (rvTypes.adapter?.itemCount ?: 0) > 0 }

        // Save later expects isNewsPush false, so this click turns an enabled news switch off.
        push.findViewById<SwitchCompat>(R.id.swNews)!!.performClick()
        push.findViewById<SeekBar>(R.id.sbRadius)!!.progress = 50
        // Moving the radius bar ticks the radius checkbox by itself; the chip tapped next is the
        // only type in the saved filter, which then holds type 3.
        assertTrue(push.findViewById<CheckBox>(R.id.cnbRadius)!!.isChecked)
        (rows(rvTypes).first { (it as TextView).text == "Голодовка" }).performClick()
        // The camera target becomes the stored filter centre, checked below to within 0.01
        // degrees.
        push.findViewById<MapView>(R.id.mapMain)!!.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLng(LatLng(55.75, 37.62))) }
        waitFor { true }

        // Regions: grouped by country under sticky headers, several chosen, handed back.
        push.findViewById<View>(R.id.llRegions)!!.performClick()
        // Regions are picked in a separate screen started for a result with its own request code.
        val started = shadowOf(push).nextStartedActivityForResult
        assertEquals(SettingRegionsActivity.CODE_REGIONS, started.requestCode)
        val regions = Robolectric.buildActivity(SettingRegionsActivity::class.java, started.intent).setup().get()
        val rv = regions.findViewById<RecyclerView>(R.id.rvMain)!!
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        // A single item decoration draws the sticky country headers.
        assertEquals(1, rv.itemDecorationCount)
        // Expected order is each country followed by its regions, read from the laid-out rows.
        assertEquals(listOf("Испания", "Каталония", "Казахстан", "Карагандинская область", "Россия", "Москва",
            "Санкт-Петербург", "Свердловская область"), texts(rv.also { rows(it) }))
        // Rows are matched by their checkbox text but clicked on vMain, the row's click target.
        rows(rv).filter { r -> r.findViewById<CheckBox>(R.id.chnMain)?.text.toString() in listOf("Москва", "Санкт-Петербург") }
            .forEach { it.findViewById<View>(R.id.vMain)!!.performClick() }
        regions.findViewById<View>(R.id.btnSend)!!.performClick()
        assertTrue(regions.isFinishing)
        // The region screen's result is passed back by hand, and the push screen sums up the two
        // picks as "2 regions".
        shadowOf(push).receiveResult(started.intent, shadowOf(regions).resultCode, shadowOf(regions).resultIntent)
        assertEquals("2 regions", push.findViewById<TextView>(R.id.txtRegions)!!.text.toString())

        push.findViewById<View>(R.id.btnSend)!!.performClick()
        assertTrue(push.isFinishing)
        val stored = Setting(push)
        assertFalse(stored.isNewsPush())
        assertTrue(stored.isPostPush())
        assertEquals(50, stored.radius)
        assertEquals(55.75, stored.getLat().toDouble(), 0.01)
        assertEquals(37.62, stored.getLng().toDouble(), 0.01)
        assertEquals(listOf(3L), stored.getFilterPush().types)
        // The two chosen regions are saved as ids 1 and 2, in any order.
        assertEquals(setOf(1L, 2L), stored.getFilterPush().regions!!.toSet())
        // Only the ru events topic is subscribed, because news was switched off and this user has
        // no admin role.
        assertEquals(setOf("events_ru"), FirebaseMessaging.getSubscribedTopics())
        // The token upload is asynchronous, so the check waits for the fcm field to appear in the
        // server profile.
        waitFor { serverMe(server).has("fcm") }
        assertEquals(FirebaseMessaging.getInstance().token.result, serverMe(server).get("fcm").asString)
    }

    @Test
    fun topicsFollowTheLanguageTheSwitchesAndTheAdminRole() {
        // Stores the admin role locally; saveAll persists it before the settings tab reads it.
        val setting = signInAs("admin@strikecom.example")
        setting.setAdmin(Setting.Param.PER_ADMIN)
        setting.saveAll()
        val (_, settings) = openSettings()
        // Worked case: gl subscribes with the es suffix, while en keeps its own.
        chooseLanguage(settings, "gl")
        assertEquals(setOf("admin", "events_es", "news_es"), FirebaseMessaging.getSubscribedTopics())
        chooseLanguage(settings, "en")
        assertEquals(setOf("admin", "events_en", "news_en"), FirebaseMessaging.getSubscribedTopics())

        // Push off unsubscribes every topic.
        val push = Robolectric.buildActivity(SettingPushActivity::class.java).setup().get()
        // Turning push off and saving must drop every topic, admin included, and clear isSubsPush.
        push.findViewById<SwitchCompat>(R.id.swPush)!!.performClick()
        push.findViewById<View>(R.id.btnSend)!!.performClick()
        assertEquals(emptySet<String>(), FirebaseMessaging.getSubscribedTopics())
        assertFalse(setting.isSubsPush())

        // Reopened, the switch shows off, and an untouched Save keeps it off.
        val again = Robolectric.buildActivity(SettingPushActivity::class.java).setup().get()
        // A newly built screen must read the off state back from Setting, and an unchanged Save
        // must not subscribe again.
        assertFalse(again.findViewById<SwitchCompat>(R.id.swPush)!!.isChecked)
        again.findViewById<View>(R.id.btnSend)!!.performClick()
        assertEquals(emptySet<String>(), FirebaseMessaging.getSubscribedTopics())
        assertFalse(Setting(again).isSubsPush())
    }

    @Test
    fun closingTheScreenReleasesItsMap() {
        // Keeps the controller so that, after back is pressed, the screen can still be driven
        // through pause, stop and destroy.
        val screen = Robolectric.buildActivity(SettingPushActivity::class.java).setup()
        val mapView = screen.get().findViewById<MapView>(R.id.mapMain)!!
        screen.get().onBackPressed()
        screen.pause().stop().destroy()
        // Once the activity is destroyed, the MapView must count as released.
        assertTrue(isReleased(mapView))
    }
}
