/*
 * Robolectric tests of the push service. push builds the service and hands it a RemoteMessage that
 * carries the JSON as one string under "data". It then returns the content texts of every
 * notification the NotificationManager shadow holds. Between pushes the tests change the Setting
 * switches, the push filter, the radius, the session and the admin level, and count the
 * notifications that appear. They also check that each notification's PendingIntent opens
 * PostActivity with the post id and a kind flag.
 */
package org.soldavio.strikecom.gcm

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.model.FilterPush
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class StrikeMessagingServiceTest {
    @get:Rule
    val server = ServerRule()

    /**
     * A getter rather than a stored value, so each call reads the current application's service.
     */
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val setting get() = App.kodein.direct.instance<Setting>()

    /** Hands the push to the service as the messaging stand-in does; returns the texts of the shown notifications. */
    private fun push(json: String, clear: Boolean = true): List<String> {
        // Clearing first makes the returned list hold only this push's notifications; clear =
        // false lets them pile up, as in eachShownNotificationOpensItsOwnPost.
        if (clear) manager.cancelAll()
        val service = Robolectric.buildService(StrikeMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "/topics/events_ru"); putString("data", json) }))
        return shadowOf(manager).allNotifications.map { shadowOf(it).contentText.toString() }
    }

    @Test
    fun newsPushShowsANotificationOpeningThePostAndTheFeedShowsTheUpdate() {
        // The main activity is started first so the feed's update banner can be watched after the
        // push.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.txtUpdate) != null }
        // The title follows the language (the default here is the system English).
        assertEquals(listOf("News"), push("""{"id":"7","titleRu":"Общая новость","titleEn":"News"}"""))
        val notification = shadowOf(manager).allNotifications[0]
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PostActivity::class.java.name, intent.component?.className)
        assertEquals(7L, intent.getLongExtra("id", 0))
        // The default of true makes this check that news pushes carry kind set to false.
        assertFalse(intent.getBooleanExtra("kind", true))
        waitFor { main.findViewById<View>(R.id.txtUpdate)?.visibility == View.VISIBLE }
    }

    @Test
    fun pushesAreFilteredByTheSettings() {
        // A push with a place, region 1, type 1 and creator "4"; the news push has none of these.
        val strike = """{"id":"9","titleRu":"Забастовка","lat":55.76,"lng":37.63,"regionId":1,"eventTypeId":1,"creatorId":"4"}"""
        val news = """{"id":"8","titleRu":"Новость"}"""
        val s = setting
        assertEquals(1, push(strike).size)
        // Strike pushes open the post as an event.
        assertTrue(shadowOf(shadowOf(manager).allNotifications[0].contentIntent).savedIntent.getBooleanExtra("kind", false))

        // Switches.
        s.setNewsPush(false); s.saveAll()
        assertEquals(0, push(news).size)
        assertEquals(1, push(strike).size)
        s.setNewsPush(true); s.setPostPush(false); s.saveAll()
        assertEquals(0, push(strike).size)
        assertEquals(1, push(news).size)
        s.setPostPush(true); s.setSubsPush(false); s.saveAll()
        assertEquals(0, push(news).size)
        s.setSubsPush(true); s.saveAll()

        // Regions and types of the push filter.
        s.setFilter(FilterPush().apply { regions = mutableListOf(2L) })
        assertEquals(0, push(strike).size)
        s.setFilter(FilterPush().apply { regions = mutableListOf(1L); types = mutableListOf(2L) })
        assertEquals(0, push(strike).size)
        s.setFilter(FilterPush().apply { regions = mutableListOf(1L); types = mutableListOf(1L, 2L) })
        assertEquals(1, push(strike).size)

        // Radius around the chosen centre (10 km): near passes, far is dropped; news have no place.
        s.radius = 10; s.setLat(55.75); s.setLng(37.62); s.saveAll()
        assertEquals(1, push(strike).size)
        assertEquals(0, push(strike.replace("55.76", "59.93")).size)
        assertEquals(1, push(news).size)
        // Being inside the radius does not help once the type filter excludes type 1.
        s.setFilter(FilterPush().apply { types = mutableListOf(2L) })
        assertEquals(0, push(strike).size)
    }

    @Test
    fun eachShownNotificationOpensItsOwnPost() {
        push("""{"id":"9","titleRu":"Забастовка","lat":55.76,"lng":37.63,"eventTypeId":1}""")
        // Both pushes are kept, so the second must not replace the first, and each notification's
        // intent carries its own id.
        push("""{"id":"10","titleRu":"Стачка","lat":55.76,"lng":37.63,"eventTypeId":2}""", clear = false)
        assertEquals(mapOf("Забастовка" to 9L, "Стачка" to 10L), shadowOf(manager).allNotifications.associate {
            shadowOf(it).contentText.toString() to shadowOf(it.contentIntent).savedIntent.getLongExtra("id", 0) })
    }

    @Test
    fun ownAdminAndModerationPushes() {
        val s = setting
        val strike = """{"id":"9","titleRu":"Забастовка","lat":55.76,"lng":37.63,"creatorId":"4","creatorName":"Oleg"}"""
        // Own posts are not shown to their author.
        s.setSession("uid:me@mail.example"); s.updateUser(com.google.gson.Gson().fromJson("""{"id":4}""",
            org.soldavio.strikecom.net.response.setting.UserInfo::class.java))
        assertEquals(0, push(strike).size)
        // Replacing the quoted "4" changes only creatorId, since no other value in the JSON is the
        // string "4".
        assertEquals(1, push(strike.replace("\"4\"", "\"5\"")).size)

        // Admin pushes reach admins only, with their own text.
        val admin = """{"id":"9","type":"admin","creatorId":"5","creatorName":"Oleg"}"""
        assertEquals(0, push(admin).size)
        s.setAdmin(Setting.Param.PER_ADMIN); s.saveAll()
        // The admin text is push_title_admin formatted with the creator's name, not a title from
        // the JSON.
        val adminText = RuntimeEnvironment.getApplication().getString(R.string.push_title_admin, "Oleg")
        assertEquals(listOf(adminText), push(admin))
        assertEquals(1, push("""{"id":"9","type":"moderated","titleRu":"Опубликовано","creatorId":"5"}""").size)
    }
}
