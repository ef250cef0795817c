/*
 * Sets up the app process: it enables multidex, registers the image picker, Twitter (through
 * Fabric), Crashlytics and VK, then builds the global Kodein container. The container is stored in
 * the companion's kodein for the rest of the app to read. Because kodein is lateinit, reading it
 * before onCreate finishes throws. Last, it aligns Firebase topic subscriptions with the push
 * preferences saved in Setting.
 */
package org.soldavio.strikecom

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.twitter.sdk.android.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.vk.api.sdk.VK
import io.fabric.sdk.android.Fabric
import io.reactivex.disposables.CompositeDisposable
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton
import org.soldavio.strikecom.db.Db
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.ApiIAddress
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.ApiUser
import org.soldavio.strikecom.util.Setting

class App: MultiDexApplication() {

    // Kodein
    private val screenModule = DI.Module(allowSilentOverride = false, init = ScreenModule)
    /**
     * Each singleton binding is created lazily on first retrieval and then shared for the life of
     * the container.
     */
    private val settingModule = DI.Module(allowSilentOverride = false) {
        bind<Setting>() with singleton { Setting(this@App) }
        bind<Api>() with singleton(creator = ApiProvider)
        bind<ApiImage>() with singleton(creator = ApiImageProvider)
        bind<ApiIAddress>() with singleton(creator = ApiAddressProvider)
        bind<ApiUser>() with singleton(creator = ApiUserProvider)
        bind<CompositeDisposable>() with singleton { CompositeDisposable() }
        // DbProvider gets the application context so the database is tied to the process, not to a
        // screen.
        bind<Db>() with singleton(creator = DbProvider(this@App))
    }

    // Topic
    private fun getTopic(topic: String): String {
        return topic + ""
    }

    /**
     * Reads its own Setting instance rather than the container's singleton, so it does not depend
     * on kodein having been built.
     */
    private fun subscribeTopic() {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        val setting = Setting(context = this)
        // With pushes off, the else branch unsubscribes from all eight language topics, not just
        // the current language's. The admin topic is dropped only when the user is an admin.
        when (setting.isSubsPush()) {
            true -> {
                if (setting.isUserAdmin()) {
                    firebaseMessaging.subscribeToTopic(getTopic(Setting.Param.ADMIN))
                }
                if (setting.isPostPush()) {
                    // For example, a language of ES or GL maps to EVENT_ES. Any value other than
                    // EN, DE, ES or GL falls through to EVENT_RU.
                    val topic = when (setting.language) {
                        Setting.Default.EN -> Setting.Param.EVENT_EN
                        Setting.Default.DE -> Setting.Param.EVENT_DE
                        Setting.Default.ES,
                        Setting.Default.GL -> Setting.Param.EVENT_ES
                        else -> Setting.Param.EVENT_RU
                    }
                    firebaseMessaging.subscribeToTopic(getTopic(topic))
                }
                if (setting.isNewsPush()) {
                    // Uses the same language mapping as the event topic, so news and events always
                    // follow one language.
                    val topic = when (setting.language) {
                        Setting.Default.EN -> Setting.Param.NEWS_EN
                        Setting.Default.DE -> Setting.Param.NEWS_DE
                        Setting.Default.ES,
                        Setting.Default.GL -> Setting.Param.NEWS_ES
                        else -> Setting.Param.NEWS_RU
                    }
                    firebaseMessaging.subscribeToTopic(getTopic(topic))
                }
            }
            else -> {
                if (setting.isUserAdmin()) {
                    firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.ADMIN))
                }
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_EN))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_ES))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_RU))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_DE))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_EN))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_DE))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_ES))
                firebaseMessaging.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_RU))
            }
        }
    }

    override fun attachBaseContext(context: Context?) {
        super.attachBaseContext(context)
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate and
        // the libraries it initialises.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        RxPaparazzo.register(this)
        // The consumer key and secret come from string resources rather than code.
        Fabric.with(this, Twitter(TwitterAuthConfig(
                getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret))))
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        VK.initialize(this)
        // Kodein
        kodein = DI {
            import(settingModule)
            import(screenModule)
        }
        // Runs on every app start, so subscriptions follow whatever push settings were saved last.
        subscribeTopic()
    }

    // Kodein
    companion object { lateinit var kodein: DI }

}
