/*
 * Sign-in screen that offers a login button plus Google, Twitter and VK buttons. Each button only
 * reaches the presenter when the network check passes and the agreement switch is on. Results from
 * the external sign-in flows return through onActivityResult: VK handling is tried first, then the
 * Google request code, and any other result goes to the presenter. When the presenter reports
 * success through onAuth, the host activity gets result 1313 and goes back. Button and background
 * colours follow night mode.
 */
package org.soldavio.strikecom.screen.fragment.setting

import android.content.Intent
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import kotlinx.android.synthetic.main.fragment_auth.*
import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.setting.AuthPresenter
import org.soldavio.strikecom.screen.view.setting.AuthView
import org.soldavio.strikecom.util.isNight

class AuthFragment : BaseFragment(), AuthView {

    override fun getLayout(): Int = R.layout.fragment_auth

    init {
        setPresenter(
            App.kodein.direct.instance<AuthView, AuthPresenter>(
                arg = this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A new callback is built for each result. A VK token goes to the presenter, and a failed
        // VK login only hides the progress indicator.
        val callback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                (presenter as AuthPresenter?)?.authWithVk(token)
            }

            override fun onLoginFailed(errorCode: Int) {
                showHideProgress(false)
            }
        }

        // If VK handles the result, nothing else runs. When data is null, the VK check is skipped
        // and the request code decides what happens.
        if (data != null && VK.onActivityResult(requestCode, resultCode, data, callback)) {
            return
        }

        // 1242 is the Google sign-in request code
        if (requestCode == 1242) {
            // getResult throws ApiException when Google sign-in failed, and the catch then hides
            // progress. With no activity, the code returns without authenticating.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                (presenter as AuthPresenter?)?.authWithGoogle(activity ?: return, account)

            } catch (e: ApiException) {
                showHideProgress(false)
            }
        } else {
            (presenter as AuthPresenter?)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * With no network it returns false and shows no message. With the network on and the switch
     * off, it shows the agree error and returns false. Otherwise it returns true.
     */
    private fun isAgree(): Boolean {
        if (checkNetwork()) {
            if (swAgree?.isChecked == false) {
                showMessageError(R.string.sign_in_agree)
            }
            return swAgree.isChecked
        }
        return false
    }

    /**
     * Each sign-in helper below stops here unless isAgree passes.
     */
    private fun sigInGoogle() {
        if (!isAgree()) {
            return
        }
        (presenter as AuthPresenter?)?.sigInGoogle()
    }

    private fun signIn() {
        if (!isAgree()) {
            return
        }
        (presenter as AuthPresenter?)?.signIn()
    }

    private fun signInTWitter() {
        if (!isAgree()) {
            return
        }
        (presenter as AuthPresenter?)?.authWithTwitter(activity ?: return)
    }

    /**
     * The VK flow needs the host activity, so it is skipped when there is none.
     */
    private fun signInVk() {
        if (!isAgree()) {
            return
        }
        (presenter as AuthPresenter?)?.signInVk(activity ?: return)
    }

    /**
     * The result is set before going back, so the previous screen receives it.
     */
    override fun onAuth() {
        activity?.setResult(1313)
        activity?.onBackPressed()
    }

    /**
     * A null intent from the presenter is ignored. Otherwise it is launched with the same request
     * code that onActivityResult checks for Google.
     */
    override fun signInGoogle(intent: Intent?) {
        if (intent == null) {
            return
        }
        activityCallback.openResultActivity(intent, 1242)
    }

    override fun initViews() {
        super.initViews()
        // The VK button is shown only on Lollipop and later.
        btnVk?.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) View.VISIBLE else View.GONE
    }

    override fun updateTheme() {
        super.updateTheme()
        // This is a resource id, not a resolved colour, because setBackgroundResource takes an id.
        val color = if (isNight()) R.color.progress_night else R.color.progress

        llSocial?.setBackgroundResource(color)

        // Without an activity, the function returns here and no text colours are changed.
        val colorText = ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.accent)
        btnGoogle?.setTextColor(colorText)
        btnTwitter?.setTextColor(colorText)
        btnVk?.setTextColor(colorText)
        btnLogIn?.setTextColor(colorText)

        val colorLink = ContextCompat.getColor(activity ?: return, if (isNight()) R.color.white else R.color.colorPrimaryDark)
        btnAgree?.setTextColor(colorLink)
    }

    override fun initListeners() {
        btnLogIn?.setOnClickListener {
            signIn()
        }
        btnGoogle?.setOnClickListener {
            sigInGoogle()
        }
        btnTwitter?.setOnClickListener {
            signInTWitter()
        }
        btnVk?.setOnClickListener {
            signInVk()
        }
        // Opens the privacy policy in a custom tab so the user can read it before turning on the
        // switch.
        btnAgree?.setOnClickListener {
            openInCustomTab("https://app.example/apk/privacy_policy.html")
        }
    }
}
