/*
 * Drives the sign-in screen under Robolectric against the local server from ServerRule. Each
 * sign-in route must end with the screen finishing on result code 1313. The user, the role, the
 * last sign-in method and the push token must then be in Setting and on the server. Every test
 * starts from a cleared FirebaseAuth and a fixed ANDROID_ID, which the generated sign-up turns
 * into the account e-mail. Screens are opened either through the settings tab's result request or
 * directly with startAuth. The tap helper sets the agreement switch before every click, so each
 * press runs with a known agreement state.
 */
package org.soldavio.strikecom.setting

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.vk.api.sdk.VK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.setting.AuthActivity
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Runs the local server for each test; serverMe reads the signed-in profile from it.
     */
    @get:Rule
    val server = ServerRule()

    /**
     * This is a getter, not a stored value, so each read fetches Setting from the App's Kodein
     * container at that moment instead of capturing it when the class is built.
     */
    private val setting get() = App.kodein.direct.instance<Setting>()

    @Before
    fun reset() {
        // Clears any signed-in user so each test starts signed out.
        FirebaseAuth.resetForTests()
        // Fixes ANDROID_ID to device1; the generated sign-up below expects exactly this value as
        // the local part of the account e-mail.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device1")
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and click
     * listeners exist before tap is called.
     */
    private fun startAuth(): AuthActivity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /**
     * Always writes the agreement switch before clicking, defaulting to agreed, so a switch state
     * left by an earlier scenario never decides the outcome.
     */
    private fun AuthActivity.tap(id: Int, agree: Boolean = true) {
        findViewById<SwitchCompat>(R.id.swAgree)!!.isChecked = agree
        findViewById<View>(id)!!.performClick()
    }

    /**
     * Binds the shared serverMe helper to this class's server rule.
     */
    private fun serverMe() = serverMe(server)

    @Test
    fun generatedUserSignsUpThenSignsInAndSettingsShowsTheUser() {
        val (main, settings) = openSettings()
        // Enters from the settings tab so that the result path back into SettingFragment is
        // covered too, not only the sign-in screen.
        settings.requireView().findViewById<View>(R.id.btnLogIn)!!.performClick()
        // The settings button must start AuthActivity for a result; the same intent builds the
        // screen and later carries the result back.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, started.intent.component?.className)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, started.intent).setup().get()

        // Without the agreement nothing starts.
        auth.tap(R.id.btnLogIn, agree = false)
        // The sleep and the always-true waitFor give any work the refused tap might have queued a
        // chance to run, so the null check is not passing merely because it came too early.
        Thread.sleep(300)
        waitFor { true }
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A new user: random identity, e-mail sign-in fails, sign-up with the identity.
        auth.tap(R.id.btnLogIn)
        // Success is reported as result code 1313 plus finish; waiting on the code avoids racing
        // the asynchronous sign-up.
        waitFor { shadowOf(auth).resultCode == 1313 }
        assertTrue(auth.isFinishing)
        val user = FirebaseAuth.getInstance().currentUser!!
        // The identity comes from the device id set in reset: device1 becomes the local part of
        // the e-mail.
        assertEquals("device1@users.example", user.email)
        assertTrue(user.displayName!!.contains(" "))
        assertEquals(user.displayName, setting.name)
        assertFalse(setting.isNoAuth)

        // Passes 1313 back to the main activity as the system would; the settings tab then shows
        // the user's name in txtDateEvent and reveals llLogged.
        shadowOf(main).receiveResult(started.intent, 1313, null)
        assertEquals(user.displayName, settings.requireView().findViewById<TextView>(R.id.txtDateEvent)!!.text.toString())
        assertTrue(settings.requireView().findViewById<View>(R.id.llLogged)!!.isShown)

        // The same device again: e-mail sign-in, then the profile is loaded and the push token sent.
        FirebaseAuth.getInstance().signOut()
        // Both the FirebaseAuth user and the app's own Setting state are cleared before the second
        // sign-in.
        setting.logOut()
        val again = startAuth()
        again.tap(R.id.btnLogIn)
        waitFor { shadowOf(again).resultCode == 1313 }
        // The device id is the same, so e-mail sign-in finds the existing account instead of
        // creating one: the uid must match.
        assertEquals(user.uid, FirebaseAuth.getInstance().currentUser!!.uid)
        val me = serverMe()
        // The server's profile id and push token must match the client's, and lastAuth is 0 for
        // this route, against 1 for Google and 2 for Twitter below.
        assertEquals(me.get("id").asString, setting.getUserId())
        assertEquals(FirebaseMessaging.getInstance().token.result, me.get("fcm").asString)
        assertEquals(0, setting.lastAuth)
    }

    @Test
    fun googleTwitterAndVkSignInThroughTheirAnsweredIntents() {
        // Google, with the admin's address: the server's role reaches the settings.
        var auth = startAuth()
        // Google sign-in is launched for a result with request code 1242; the test answers it with
        // the extras the Google client returns.
        auth.tap(R.id.btnGoogle)
        var started = shadowOf(auth).nextStartedActivityForResult
        assertEquals(1242, started.requestCode)
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_ID, "g-1").putExtra(GoogleSignIn.EXTRA_EMAIL, "admin@strikecom.example")
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Admin"))
        waitFor { shadowOf(auth).resultCode == 1313 }
        assertEquals("admin@strikecom.example", FirebaseAuth.getInstance().currentUser!!.email)
        // The admin role is not set by the test; it has to come from the server profile for this
        // e-mail.
        assertTrue(setting.isUserAdmin())
        assertEquals(1, setting.lastAuth)
        assertEquals(FirebaseMessaging.getInstance().token.result, serverMe().get("fcm").asString)

        // Twitter: a failed authorisation leaves the user signed out, a token signs in.
        FirebaseAuth.getInstance().signOut(); setting.logOut()
        // A new screen instance for each provider, after both sign-outs.
        auth = startAuth()
        auth.tap(R.id.btnTwitter)
        started = shadowOf(auth).nextStartedActivityForResult
        assertEquals(TwitterAuthClient.ACTION_AUTHORIZE, started.intent.action)
        // A cancelled authorisation must leave no user, and a second tap must launch the authorise
        // intent again.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        waitFor { true }
        assertNull(FirebaseAuth.getInstance().currentUser)
        auth.tap(R.id.btnTwitter)
        started = shadowOf(auth).nextStartedActivityForResult
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-token").putExtra(TwitterAuthClient.EXTRA_SECRET, "tw-secret"))
        waitFor { shadowOf(auth).resultCode == 1313 }
        // Twitter records lastAuth 2; a non-admin role and a server id other than "0" show that
        // the profile was loaded.
        assertEquals(2, setting.lastAuth)
        assertFalse(setting.isUserAdmin())
        assertNotEquals("0", setting.getUserId())

        // VK: its user id makes the e-mail of a new account.
        FirebaseAuth.getInstance().signOut(); setting.logOut()
        auth = startAuth()
        auth.tap(R.id.btnVk)
        started = shadowOf(auth).nextStartedActivityForResult
        assertEquals(VK.ACTION_LOGIN, started.intent.action)
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(VK.EXTRA_USER_ID, 55L).putExtra(VK.EXTRA_ACCESS_TOKEN, "vk-token"))
        waitFor { shadowOf(auth).resultCode == 1313 }
        // VK supplies no e-mail here, so user id 55 becomes the e-mail's local part, and that
        // e-mail is also stored as the name.
        assertEquals("55@users.example", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals("55@users.example", setting.name)
        assertFalse(setting.isNoAuth)
    }
}
