/*
 * Drives the profile screen through generating a name, taking an avatar from the album or the
 * camera, cropping it, saving, deleting the account and renewing a refused session. Picture flows
 * are played by hand. Each started activity is taken from the shadow, and its result is sent back
 * with a small PNG written to the cache directory, so the screen's handlers run as if the picker,
 * camera or cropper had answered. A successful save or removal shows as result code 1313, which
 * the settings tab then receives. The FileProvider cache is cleared before each test so the
 * camera's output folder is found for the current application.
 */
package org.soldavio.strikecom.setting

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.soldavio.strikecom.R
import org.soldavio.strikecom.ServerRule
import org.soldavio.strikecom.activity.setting.UpdateUserActivity
import org.soldavio.strikecom.waitFor

@RunWith(RobolectricTestRunner::class)
class UpdateUserTest {
    @get:Rule
    val server = ServerRule()

    @Before
    fun reset() {
        // Every test starts signed out.
        FirebaseAuth.resetForTests()
        // FileProvider keeps the folders of the first test that used it in a static: a later test's camera file is outside them.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Writes the embedded PNG bytes to the named file so that decoding and cropping get a real
     * image; the file is returned for building a Uri.
     */
    private fun png(dir: File, name: String) = File(dir, name).apply {
        writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT))
    }

    /**
     * Waits until the confirmation dialog shows, then presses its positive button; the cast
     * expects an appcompat AlertDialog.
     */
    private fun confirmDialog() {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun editsNameAndCroppedAlbumAvatarThenSettingsShowsThem() {
        val setting = signInAs("worker@mail.example")
        val (main, settings) = openSettings()
        settings.requireView().findViewById<View>(R.id.btnProfile)!!.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The profile screen is opened for a result with request code 1313, the same value it sets
        // as its result code on success.
        assertEquals(1313, started.requestCode)
        val screen = Robolectric.buildActivity(UpdateUserActivity::class.java, started.intent).setup().get()
        val name = screen.findViewById<EditText>(R.id.edtName)!!
        assertEquals("worker@mail.example", screen.findViewById<EditText>(R.id.edtEmail)!!.text.toString())

        // The avatar tap opens the album/camera menu under the form; back folds it first, and only then closes.
        val form = screen.findViewById<View>(R.id.rlBilled)!!
        screen.findViewById<View>(R.id.imgMain)!!.performClick()
        assertEquals(R.id.llAddFile, (form.layoutParams as ConstraintLayout.LayoutParams).bottomToTop)
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (form.layoutParams as ConstraintLayout.LayoutParams).bottomToBottom)

        // Generate: a random identity from the random user replacement fills the name.
        screen.findViewById<View>(R.id.btnGenerate)!!.performClick()
        // The generated name arrives asynchronously, and the space in it marks its arrival.
        waitFor { name.text.contains(" ") }

        // Avatar from the album, cropped 1:1.
        screen.findViewById<View>(R.id.imgGallery)!!.performClick()
        // The picker intent is not started immediately, so peek waits for it without using it up;
        // nextStartedActivityForResult then takes it.
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The album answers with a file Uri, and the screen must then start the cropper on it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(screen.cacheDir, "album.png"))))
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        assertEquals(CropImageActivity::class.java.name, crop.intent.component?.className)
        // An aspect of 1 by 1 means a square crop; the extras are read by their string keys.
        assertEquals(1, crop.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_X", 0))
        assertEquals(1, crop.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_Y", 0))
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(screen.cacheDir, "cropped.png"))))

        // Or from the camera, which writes the photo where the intent says, then the same crop.
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<View>(R.id.imgCamera)!!.performClick()
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The screen names the photo's destination in EXTRA_OUTPUT as a FileProvider Uri; its last
        // path segment is the file name inside cacheDir/paparazzo.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // (the camera app's part: the photo lands in the file the FileProvider Uri names)
        png(File(screen.cacheDir, "paparazzo"), output.lastPathSegment!!)
        // The camera answers without data, so the screen must read the photo from the file it
        // named.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val cropPhoto = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, cropPhoto.requestCode)
        assertEquals(1, cropPhoto.intent.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_X", 0))
        shadowOf(screen).receiveResult(cropPhoto.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(screen.cacheDir, "cropped2.png"))))

        // Save: the avatar goes to the image replacement, the profile takes name and link.
        name.setText("Ivan Petrov")
        // Save uploads the avatar and stores the name and the image link; the link must start with
        // the local server's URL and equal the Firebase user's photoUrl.
        screen.findViewById<View>(R.id.btnUpdate)!!.performClick()
        waitFor { shadowOf(screen).resultCode == 1313 }
        assertTrue(screen.isFinishing)
        assertEquals("Ivan Petrov", setting.name)
        assertTrue(setting.image!!.startsWith(server.server.url()))
        assertEquals(setting.image, FirebaseAuth.getInstance().currentUser!!.photoUrl.toString())

        // Passes 1313 to the main activity so the settings tab shows the new name.
        shadowOf(main).receiveResult(started.intent, 1313, null)
        assertEquals("Ivan Petrov", settings.requireView().findViewById<TextView>(R.id.txtDateEvent)!!.text.toString())
    }

    @Test
    fun anAlbumOrCameraImageThatCannotBeReadShowsTheError() {
        signInAs("worker@mail.example")
        // Built directly rather than for a result; only the error path is checked here.
        val screen = Robolectric.buildActivity(UpdateUserActivity::class.java).setup().get()
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<View>(R.id.imgMain)!!.performClick()
        // Both sources get a Uri for gone.png, a file that is never written, and must fail the
        // same way.
        for (button in listOf(R.id.imgGallery, R.id.imgCamera)) {
            // Toast history is cleared so that each round sees only its own toast.
            ShadowToast.reset()
            screen.findViewById<View>(button)!!.performClick()
            waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
            val pick = shadowOf(screen).nextStartedActivityForResult
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(screen.cacheDir, "gone.png"))))
            // The shared base_error text must appear within 5000 ms.
            waitFor(5000) { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.base_error) }
        }
    }

    @Test
    fun removingTheAccountDeletesItOnTheServerAndInSignInThenLogsOut() {
        val setting = signInAs("leaving@mail.example")
        val screen = Robolectric.buildActivity(UpdateUserActivity::class.java).setup().get()
        // Removal asks for confirmation first; once confirmed, the account is deleted and result
        // 1313 is set.
        screen.findViewById<View>(R.id.btnRemove)!!.performClick()
        confirmDialog()
        waitFor { shadowOf(screen).resultCode == 1313 }
        assertTrue(setting.isNoAuth)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing in again with the same e-mail and password must fail, which shows the Firebase
        // account is gone.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("leaving@mail.example", "leaving@mail.example").isSuccessful)
    }

    @Test
    fun aRefusedSessionOrAnOldSignInRenewsTheSessionAndKeepsTheUser() {
        val setting = signInAs("old@mail.example")
        val user = FirebaseAuth.getInstance().currentUser!!
        val screen = Robolectric.buildActivity(UpdateUserActivity::class.java).setup().get()

        // The server answers 401 to a stale session: a fresh ID token is taken and stored.
        setting.setSession("stale")
        screen.findViewById<View>(R.id.btnRemove)!!.performClick()
        confirmDialog()
        // The renewed session must equal the current user's ID token, read without forcing a
        // refresh.
        waitFor { setting.getSession() != "stale" }
        assertEquals(user.getIdToken(false).result!!.token, setting.getSession())

        // Sign-in older than 5 minutes: the sign-in stand-in refuses the deletion, the session is renewed.
        FirebaseUser::class.java.getDeclaredField("lastSignIn").apply { isAccessible = true }.setLong(user, 0L)
        screen.findViewById<View>(R.id.btnRemove)!!.performClick()
        confirmDialog()
        // The sleep and the wait for the progress bar to hide let the refused deletion and the
        // renewal finish before the checks.
        Thread.sleep(1500)
        waitFor { !screen.findViewById<View>(R.id.pbLoad)!!.isShown }
        // The user stays signed in, the account still accepts its password, and the screen sets no
        // 1313 result.
        assertFalse(setting.isNoAuth)
        assertEquals(user, FirebaseAuth.getInstance().currentUser)
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("old@mail.example", "old@mail.example").isSuccessful)
        assertNotEquals(1313, shadowOf(screen).resultCode)
    }
}
