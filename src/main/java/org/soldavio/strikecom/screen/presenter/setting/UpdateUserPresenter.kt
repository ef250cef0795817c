/*
 * Drives a profile-edit screen whose shared state is displayName and photo. On init they are read
 * from stored settings, falling back to the Firebase user, and pushed to the view. Saving either
 * uploads a picked image first, with the update continuing once onImage delivers the string, or
 * goes straight to a Firebase profile update whose completion re-syncs settings and notifies the
 * view. onGenerate fills both fields from a GenUserManager result without saving. Removal runs in
 * order: confirmation dialog, UserManager remove, then the onRemove() callback deletes the
 * Firebase user and either logs out or asks for re-authentication.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.ApiImage
import org.soldavio.strikecom.net.ApiUser
import org.soldavio.strikecom.net.manager.fields.GenUserManager
import org.soldavio.strikecom.net.manager.fields.ImageUploadManager
import org.soldavio.strikecom.net.manager.user.UserManager
import org.soldavio.strikecom.net.response.generate.UserGen
import org.soldavio.strikecom.screen.presenter.base.BaseImagePresenter
import org.soldavio.strikecom.screen.view.setting.UpdateUserView
import org.soldavio.strikecom.util.DialogUtil

class UpdateUserPresenter(view: UpdateUserView) : BaseImagePresenter(view),
    GenUserManager.LoadListener, UserManager.RemoveListener, ImageUploadManager.LoadListener {

    private val apiUser: ApiUser by App.kodein.instance()
    private val apiImage: ApiImage by App.kodein.instance()

    /**
     * user is captured once in initData, so updateProfile and delete act on that snapshot, while
     * onUpdate reads auth.currentUser afresh.
     */
    private var auth = FirebaseAuth.getInstance()
    private var user: FirebaseUser? = null

    private var displayName: String? = null
    private var photo: String? = null

    /**
     * Set asynchronously when the token task succeeds, and stays null until then or if the task
     * fails.
     */
    private var tokenFCM: String? = null

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        loadDeviceId(context)
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            tokenFCM = it
        }

        user = auth.currentUser
        // Stored settings take priority: with setting.name "Ann" and a Firebase name "Bob", the
        // field shows "Ann".
        displayName = setting.name ?: user?.displayName
        photo = setting.image ?: user?.photoUrl?.toString()
        initFields()
    }

    override fun onImage(img: String) {
        photo = img
        // The fields are refreshed with the new photo while the Firebase update is still in
        // flight.
        update()
        initFields()
    }

    private fun removeUser() {
        UserManager(api, this).remove(setting.getCode(), setting.authToken)
    }

    private fun update() {
        clearDisposables()
        updateUser()
    }

    private fun updateUser() {
        val request = UserProfileChangeRequest.Builder()
            .setDisplayName(displayName)
            .setPhotoUri(photo?.let { Uri.parse(it) })
            .build()

        user?.updateProfile(request)?.addOnCompleteListener(
            OnCompleteListener<Void?> { task ->
                if (!task.isSuccessful) {
                    showError(R.string.base_error)
                }
                // This runs after failures too, so settings are re-read and the view is notified
                // either way.
                onUpdate()
                showHideProgress(false)
            })
    }

    fun onGenerate() {
        showHideProgress(true)
        GenUserManager(apiUser, this).getGUser()
    }

    /**
     * A null result clears both the name and the photo, because the safe calls yield null.
     */
    override fun onLoad(result: UserGen?) {
        photo = result?.getImage()
        displayName = result?.getFullName()
        initFields()
        showHideProgress(false)
    }

    override fun onRemove() {
        showHideProgress(true)
        // The complete listener hides progress on success or failure, and the failure listener
        // chooses between re-authentication and a generic error.
        user?.delete()
            ?.addOnCompleteListener(OnCompleteListener<Void?> { task ->
                if (task.isSuccessful) {
                    logOut()
                }
                showHideProgress(false)
            })
            ?.addOnFailureListener(OnFailureListener { e ->
                if (e is FirebaseAuthRecentLoginRequiredException) {
                    needReAuth()
                } else {
                    showError(R.string.base_error)
                }
            })
    }

    /**
     * Progress and server removal start only when the dialog is confirmed, and the server callback
     * then deletes the Firebase account.
     */
    fun onRemove(context: Context) {
        DialogUtil.showRemoveUser(
            context
        ) { dialog, _ ->
            showHideProgress(true)
            dialog?.dismiss()
            removeUser()
        }
    }

    fun onSave(name: String?) {
        // A null or empty name returns before the progress indicator is shown.
        if (name == null || name.isEmpty()) return

        displayName = name
        showHideProgress(true)
        // With a picked image, the upload runs first and update waits for onImage; otherwise
        // update runs immediately.
        getImage()?.let {
            ImageUploadManager(apiImage, this).uploadImage(
                it
            )
        } ?: update()
    }

    private fun initFields() {
        (view as? UpdateUserView)?.let {
            // Email also prefers settings over the Firebase user.
            it.initFields(displayName, setting.email ?: user?.email, photo)
        }
    }

    private fun onUpdate() {
        setting.updateUser(auth.currentUser)
        setting.saveAll()
        (view as? UpdateUserView)?.onUpdate()
    }

    /**
     * A null file still reaches super, but the early return skips initImage.
     */
    override fun setImageBase(img: File?) {
        super.setImageBase(img)
        (view as? UpdateUserView)?.let {
            it.initImage(
                img ?: return
            )
        }
    }

    override fun logOut() {
        super.logOut()
        (view as? UpdateUserView)?.onUpdate()
    }
}
