/*
 * Shows a remote version's description and offers three ways forward: continue to the main screen
 * when the update is optional, open the app's store page, or download and install the apk
 * directly. The update button first gets storage read and write permissions through
 * openPermission. That method either calls the listener at once or asks through RxPermissions, and
 * on a permanent denial it offers the app's settings page. Once granted, loadNewVersion enqueues a
 * DownloadManager request to a fixed file in the public Downloads folder. It also registers a
 * one-shot receiver that launches the installer and finishes the activity.
 */
package org.soldavio.strikecom.activity.splash

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.base.BaseWithLocaleActivity
import org.soldavio.strikecom.activity.base.PermissionListener
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.util.DialogUtil

class VersionActivity : BaseWithLocaleActivity() {

    /**
     * Set when a download is enqueued and cleared by the completion receiver. loadNewVersion
     * returns early while it is true, so repeated onComplete calls start only one download;
     * requestEach emits once per permission.
     */
    private var isLoadNew = false
    /**
     * True while the go-to-settings dialog is showing, so another permanently denied result does
     * not open a second one.
     */
    private var isStartSetting = false


    /**
     * Returns false at the first permission not granted. With no arguments it returns true.
     */
    private fun isPermissionGranted(vararg permissions: String): Boolean {
        permissions.asSequence().forEach {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Downloads the apk to a fixed path in public Downloads and hands it to the installer when an
     * ACTION_DOWNLOAD_COMPLETE broadcast arrives.
     */
    private fun loadNewVersion() {
        if (isLoadNew) {
            return
        }
        isLoadNew = true
        val apkStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
        val to = "$apkStorage/strikecom.apk"
        val outputFileUri = Uri.parse("file://$to")
        val f = File(to)
        // An earlier copy is removed first, since every download reuses the same fixed path.
        if (f.exists()) {
            f.delete()
        }
        val uri = Uri.parse("https://downloads.example/apk/strikecom.apk")
        val request = DownloadManager.Request(uri)
        request.setDescription(getString(R.string.version_button))
        request.setTitle(getString(R.string.app_name))
        request.setDestinationUri(outputFileUri)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // id is kept to look up the MIME type of the finished file on platforms below API 24.
        val id = manager.enqueue(request)

        // Once the download completes, start the installer for the downloaded apk
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(ctxt: Context, intent: Intent) {
                runOnUiThread {
                    try {
                        Toast.makeText(this@VersionActivity, "The file has been sent to $to", Toast.LENGTH_LONG).show()
                        val mimeType: String?
                        val sdkVersion = Build.VERSION.SDK_INT
                        var i = Intent(if (sdkVersion >= 24) Intent.ACTION_INSTALL_PACKAGE else Intent.ACTION_VIEW)
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (sdkVersion >= 24) {
                            i.data = FileProvider.getUriForFile(this@VersionActivity, "org.soldavio.strikecom.provider", f)
                        } else {
                            mimeType = manager.getMimeTypeForDownloadedFile(id)
                            i.setDataAndType(outputFileUri, mimeType)
                        }
                        // When no activity resolves the intent, a chooser is started instead. An
                        // ActivityNotFoundException that still occurs is only logged.
                        if (i.resolveActivity(packageManager) == null) {
                            i = Intent.createChooser(i, getString(R.string.version_button))
                        }
                        startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                        Log.e(VersionActivity::class.java.simpleName, e.message, e)
                    }
                }
                // The receiver removes itself so it handles one completion only, then resets
                // isLoadNew and closes the activity.
                unregisterReceiver(this)
                isLoadNew = false
                finish()
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Calls onComplete directly when every permission is already held; otherwise it starts a
     * request with isRepeat set to false.
     */
    private fun openPermission(listener: PermissionListener, vararg permissions: String) {
        if (isPermissionGranted(*permissions)) {
            listener.onComplete()
        } else {
            openPermissionBase(false, listener, *permissions)
        }
    }

    /**
     * A denial that still allows a rationale calls onError when isRepeat is false and otherwise
     * checks again through openPermission. A denial without a rationale calls onError and shows a
     * dialog whose positive button opens this app's details settings.
     */
    private fun openPermissionBase(isRepeat: Boolean, listener: PermissionListener, vararg permissions: String) {
        RxPermissions(this)
                .requestEach(*permissions)
                .subscribe { permission ->
                    if (permission.granted) {
                        listener.onComplete()
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        if (!isRepeat) {
                            listener.onError()
                            return@subscribe
                        }
                        openPermission(listener, *permissions)
                    } else if (!isStartSetting) {
                        isStartSetting = true
                        listener.onError()
                        DialogUtil.showErrorPermissionDialog(this@VersionActivity, { dialog, _ ->
                            val uri = Uri.parse("package:$packageName")
                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                            dialog.dismiss()
                            isStartSetting = false
                        }, { dialog, _ ->
                            dialog.dismiss()
                            listener.onError()
                            isStartSetting = false
                        })
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLocale()
        setContentView(R.layout.activity_version)

        findViewById<ImageView>(R.id.imgLoad)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))

        // The Version comes from the starting intent under ARGUMENT_MAIN. When it is absent, the
        // text is empty and btnLose stays disabled.
        val versionRemote: Version? = intent?.extras?.getParcelable(ARGUMENT_MAIN)

        findViewById<TextView>(R.id.txtInfo)?.text = versionRemote?.description ?: ""

        // Skipping the update is allowed only for a known version that is not marked required.
        findViewById<Button>(R.id.btnLose)?.isEnabled = versionRemote != null && !versionRemote.required

        findViewById<Button>(R.id.btnLose)?.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.btnPlay)?.setOnClickListener {
            try {
                // Tries the store app's market: URI first and falls back to the web page when no
                // activity can open it.
                val uri = Uri.parse("market://details?id=$packageName")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        findViewById<TextView>(R.id.btnUpdate)?.setOnClickListener {
            // Both storage permissions are needed before the download starts; a refusal shows a
            // toast.
            openPermission(object : PermissionListener {
                override fun onComplete() {
                    loadNewVersion()
                }

                override fun onError() {
                    Toast.makeText(this@VersionActivity, R.string.error_full_permission, Toast.LENGTH_SHORT).show()
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        try {
            // When the unknown-sources setting is not 1, the security settings screen opens. A
            // missing setting is logged and ignored.
            if (Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS) != 1) {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        } catch (e: Settings.SettingNotFoundException) {
            Log.e(VersionActivity::class.java.simpleName, e.message, e)
        }
        // Installs a VM policy built with no detections, replacing the policy that was active
        // before.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }

    companion object {
        /**
         * Intent extra key under which the caller passes the Version.
         */
        const val ARGUMENT_MAIN = "argument"
    }
}
