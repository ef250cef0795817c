/*
 * Plays a single YouTube video whose id comes from the "id" extra. onCreate sets the entry
 * animation and applies the chosen language before inflating the layout, and then starts the
 * player. If the player fails to start, an error is logged and a dialog is shown. The dialog's
 * button opens the video's short link in a Custom Tab. An empty id closes the activity at once.
 */
package org.soldavio.strikecom.activity.other

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.util.DialogUtil
import org.soldavio.strikecom.util.Setting
import java.util.Locale

/**
 * This class extends YouTubeBaseActivity rather than the app's base activities, so it sets its own
 * locale and transitions.
 */
class YouTubeActivity : YouTubeBaseActivity() {
    private val setting: Setting by App.kodein.instance()

    /**
     * Setting.Default.DEF means the system language is kept. Any other value is used as the
     * language code. Unlike BaseWithLocaleActivity, this changes only this activity's resources
     * and leaves the process default locale as it is.
     */
    private fun initLocale() {
        val lang = if (setting.language == Setting.Default.DEF) {
            Locale.getDefault().language
        } else setting.language

        val locale = Locale(lang)
        val config = resources.configuration
        config.locale = locale

        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * A null or empty id finishes the activity, and no player is created.
     */
    private fun initVideos(extra: String?) {
        if (extra.isNullOrEmpty()) {
            finish()
            return
        }

        try {
            val yvMain: YouTubePlayerView? = findViewById(R.id.yvMain)
            // Initialization runs asynchronously. On success the listener loads the video by id.
            // On failure it falls back to the error dialog.
            yvMain?.initialize(getString(R.string.google_key),
                    object : YouTubePlayer.OnInitializedListener {
                        override fun onInitializationSuccess(provider: YouTubePlayer.Provider?,
                                                             player: YouTubePlayer?, wasRestored: Boolean) {
                            player?.loadVideo(extra)
                        }

                        override fun onInitializationFailure(provider: YouTubePlayer.Provider?,
                                                             result: YouTubeInitializationResult?) {
                            showError(extra)
                        }
                    })
        } catch (e: Exception) {
            // Exceptions thrown synchronously while finding or initializing the view also lead to
            // the error dialog.
            showError(extra)
        }
    }

    /**
     * For a null link, finish is called and the `?: return` exits before the tab launches.
     * showError always passes a non-null link.
     */
    private fun openSource(link: String?) {
        link ?: finish()
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.primary_dark))
                .setStartAnimations(this, R.anim.slide_out_bottom, R.anim.slide_nothing)
                .setExitAnimations(this, R.anim.slide_nothing, R.anim.slide_in_top)
                .build()
                .launchUrl(this, Uri.parse(link ?: return))
    }

    private fun showError(link: String) {
        // The message sent to Crashlytics includes the video id.
        FirebaseCrashlytics.getInstance().log("Ошибка инициализации: $link")
        DialogUtil.showWarningErrorDialog(this, getString(R.string.youtube_error),
                DialogInterface.OnClickListener { di, _ ->
                    di?.dismiss()
                    // The id is appended to the short youtu.be URL, so the video opens outside the
                    // embedded player.
                    openSource("https://youtu.be/$link")
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entry transition is set right after super.onCreate, so it applies when the activity
        // opens.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right_slow)

        // The locale must be applied before setContentView, so the inflated layout uses strings in
        // the chosen language.
        initLocale()
        setContentView(R.layout.activity_youtube)
        initVideos(intent.extras?.getString("id"))
    }

    override fun onPause() {
        // The exit transition is set before super.onPause, so it applies as the activity leaves
        // the foreground.
        overridePendingTransition(R.anim.slide_out_left_fast, R.anim.slide_in_left)

        super.onPause()
    }
}
