/*
 * Signs the user into Firebase through Google, Twitter, VK or a generated account, then registers
 * that user with the app's backend. The VK and generated-account paths first fill the email,
 * displayName and photo fields; baseSignIn then tries an e-mail sign-in and falls back to signUp
 * and updateUser when the account does not exist yet. Google and Twitter sign in with provider
 * credentials instead. After a sign-in succeeds, initUser saves the Firebase user into setting,
 * and loadUser sends the FCM token to UserManager, whose onLoad(UserInfo) callback calls the
 * view's onAuth. initData must run first, because it creates both sign-in clients and starts the
 * asynchronous FCM token fetch.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.TwitterAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKScope
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.ApiUser
import org.soldavio.strikecom.net.manager.fields.GenUserManager
import org.soldavio.strikecom.net.manager.user.UserManager
import org.soldavio.strikecom.net.request.UpdateUserRequest
import org.soldavio.strikecom.net.response.generate.UserGen
import org.soldavio.strikecom.net.response.setting.UserInfo
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.setting.AuthView

class AuthPresenter(view: AuthView) : BasePresenter(view), GenUserManager.LoadListener,
    UserManager.UserListener {

    private var mTwitterAuthClient: TwitterAuthClient? = null

    private var googleSignInClient: GoogleSignInClient? = null

    private var tokenFcm: String? = null

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    private var email: String? = null
    private var displayName :String? = null
    private var photo: String? = null


    /**
     * Reads the email field, so the VK or generated-account path must fill it first; when it is
     * null, only the progress indicator is shown. Success sets lastAuth to 0. A non-Firebase
     * failure shows the error message, while other Firebase error codes only hide progress.
     */
    private fun baseSignIn() {
        showHideProgress(true)

        // The e-mail is used as the account password as well
        email?.let {
            auth
                .signInWithEmailAndPassword(it, it)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        setting.lastAuth = 0
                        initUser(auth.currentUser)
                        loadUser()
                    }
                }
                .addOnFailureListener { e ->
                    if (e is FirebaseAuthException) {
                        // A missing user means this e-mail has never signed in, so the account is
                        // created instead.
                        if (e.errorCode == "ERROR_USER_NOT_FOUND")
                            signUp()
                        else
                            showHideProgress(false)
                    } else showErrorAuth()
                }
        }
    }

    /**
     * Runs before every loadUser call and before onAuth in updateUser, so the current Firebase
     * user is stored and saved first.
     */
    private fun initUser(user: FirebaseUser?) {
        setting.updateUser(user)
        setting.saveAll()
    }

    /**
     * The result comes back through onLoad(UserInfo). tokenFcm is still null if the token request
     * from initData has not completed.
     */
    private fun loadUser() {
        UserManager(api, this)
            .getUser(setting.getCode(), UpdateUserRequest().apply {
                fcm = tokenFcm
            }, setting.authToken)
    }

    private fun showErrorAuth() {
        showHideProgress(false)
        getView<AuthView>()?.let {
            it.showMessageError(R.string.setting_log_error)
        }
    }

    /**
     * A new account continues to updateUser rather than loadUser. On this path the view's onAuth
     * is reached after the profile update, without a backend fetch.
     */
    private fun signUp() {
        showHideProgress(true)
        email?.let {
            auth.createUserWithEmailAndPassword(it, it)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        setting.lastAuth = 0
                        updateUser(auth.currentUser)
                    } else {
                        showErrorAuth()
                        showHideProgress(false)
                    }
                }
        }
    }

    /**
     * Copies the stored displayName and photo onto the Firebase profile; a null photo gives a null
     * URI. Progress is hidden whether or not the update succeeds, and onAuth is called only on
     * success.
     */
    private fun updateUser(user: FirebaseUser?) {
        showHideProgress(true)

        val profileCr = UserProfileChangeRequest.Builder()
            .setDisplayName(displayName)
            .setPhotoUri(if (photo == null) null else Uri.parse(photo))
            .build()

        user?.updateProfile(profileCr)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    setting.setAdmin(0)
                    initUser(auth.currentUser)
                    getView<AuthView>()?.onAuth()
                }
                showHideProgress(false)
            }
    }

    fun authWithGoogle(activity: Activity, acct: GoogleSignInAccount?) {
        showHideProgress(true)

        // The e-mail is saved before the sign-in result is known, so it persists even if the
        // sign-in fails.
        setting.email = acct?.email
        setting.saveAll()
        // Only the ID token is used and no access token is passed; a null account passes a null
        // token.
        val credential = GoogleAuthProvider.getCredential(acct?.idToken, null)

        auth.signInWithCredential(credential)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    setting.lastAuth = 1
                    initUser(auth.currentUser)
                    loadUser()
                } else {
                    showErrorAuth()
                }
            }
    }

    /**
     * Completion arrives only if the host forwards its activity result through onActivityResult to
     * the Twitter client.
     */
    fun authWithTwitter(activity: Activity) {
        getView<AuthView>()?.showHideProgress(true)
        mTwitterAuthClient?.authorize(activity, object : Callback<TwitterSession>() {
            override fun failure(exception: TwitterException?) {
                showErrorAuth()
            }

            override fun success(result: Result<TwitterSession>) {
                handleTwitterSession(activity, result.data)
            }
        })
    }

    fun authWithVk(res: VKAccessToken) {
        showHideProgress(true)


        photo = null
        email = if (res.email.isNullOrEmpty()) "${res.userId}@users.example" else res.email
        displayName = email

        baseSignIn()
    }



    fun handleTwitterSession(activity: Activity, session: TwitterSession) {

        val credential = TwitterAuthProvider.getCredential(
            session.authToken.token,
            session.authToken.secret
        )

        auth.signInWithCredential(credential)
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // Each path records its own lastAuth value: 0 after e-mail sign-in or sign-up,
                    // 1 for Google, 2 for Twitter.
                    setting.lastAuth = 2
                    initUser(auth.currentUser)
                    loadUser()
                } else {
                    showErrorAuth()
                }
            }
            .addOnFailureListener {
                showErrorAuth()
            }
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        // Loads the device id that onLoad(UserGen) later uses to build the generated e-mail.
        loadDeviceId(context)

        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            tokenFcm = it
        }

        // The ID token request is required, because authWithGoogle builds its credential from
        // acct.idToken.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(context, gso)
        mTwitterAuthClient = TwitterAuthClient()
    }

    fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        mTwitterAuthClient?.onActivityResult(requestCode, responseCode, intent)
    }

    override fun onLoad(result: UserGen?) {
        showHideProgress(true)
        photo = result?.getImage()
        displayName = result?.getFullName()
        email = "${getDeviceId() ?: result?.getNameGen()}@users.example"

        baseSignIn()
    }

    override fun onLoad(user: UserInfo?) {
        setting.updateUser(user)
        getView<AuthView>()?.onAuth()
    }

    fun sigInGoogle() {
        // The intent is null until initData has created googleSignInClient.
        getView<AuthView>()?.signInGoogle(googleSignInClient?.signInIntent)
    }

    fun signIn() {
        GenUserManager(apiUser, this).getGUser()
    }

    private val apiUser: ApiUser by App.kodein.instance()

    fun signInVk(activity: Activity) {
        // Requests e-mail, wall and photo scopes; the resulting token is expected to arrive
        // through authWithVk.
        VK.login(activity, arrayListOf(VKScope.EMAIL, VKScope.WALL, VKScope.PHOTOS))
    }

    companion object {
        const val RC_SIGN_IN = 1242
    }
}
