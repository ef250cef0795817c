/*
 * Turns Firebase data messages into local notifications. onMessageReceived clears this app's
 * notifications when a message has no data. Otherwise it parses the "data" entry into a PushObject
 * through getPushObject and hands it to sendNotification. That method drops the push according to
 * the user's Setting, picks a notification id and a tap target, and posts it. News-class pushes
 * also send a local "update" broadcast through the broadcaster set in onCreate.
 */
package org.soldavio.strikecom.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.json.JSONObject
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.MainActivity
import org.soldavio.strikecom.activity.post.PostActivity
import org.soldavio.strikecom.net.response.PushObject
import org.soldavio.strikecom.util.Setting

class StrikeMessagingService : FirebaseMessagingService() {
    /**
     * Assigned in onCreate; while it is null, sendUpdate sends nothing.
     */
    private var broadcaster: LocalBroadcastManager? = null


    /**
     * Any exception from Gson or from deriving kind makes this return null, and sendNotification
     * ignores a null push.
     */
    private fun getPushObject(data: String?): PushObject? {
        Log.d("OkHttp", "From: $data")
        val obj: PushObject?
        try {
            val gson = Gson()
            obj = gson.fromJson(data, PushObject::class.java)
            // Without a pushed type, kind is derived from coordinates: both lat and lng present
            // means STRIKE, otherwise POST.
            obj.kind = obj.kind ?: if (obj.lat != null && obj.lng != null) STRIKE else POST
        } catch (e: Exception) {
            return null
        }

        return obj
    }

    private fun sendNotification(data: PushObject?) {
        if (data == null) {
            return
        }
        val kind = data.kind
        val setting = Setting(this@StrikeMessagingService)
        // Skips pushes the signed-in user created; when isNoAuth is set, this creator check is
        // bypassed.
        if (!setting.isNoAuth && data.creatorId == setting.getUserId()) {
            return
        }
        if (!setting.isSubsPush()) {
            return
        }
        // requestCode serves as the notification id and as the fallback PendingIntent request
        // code. ADMIN maps to 2222 and MODERATED to 3333; any other kind, including "news",
        // "strike" or null, maps to 1111.
        var requestCode = when (kind) {
            Setting.Param.ADMIN -> ADMIN
            Setting.Param.MODERATED -> MODERATED
            else -> NEWS
        }
        // Admin pushes reach only admin users.
        if (!setting.isUserAdmin() && requestCode == ADMIN) {
            return
        }
        var text: String = ""
        if (requestCode == ADMIN) {
            text = getString(R.string.push_title_admin, data.creatorName?:"")
        } else {
            text = data.getTitle(setting.getCode()) ?: ""
        }

        // Filter chain for news-class pushes, where each failing check returns early. Example: a
        // "strike" push whose region is in the region filter is dropped even when it is near,
        // because the region check comes before the distance check.
        if (requestCode == NEWS) {
            if (!setting.isNewsPush() && data.kind.equals(POST, ignoreCase = false)) {
                return
            }
            if (!setting.isPostPush() && data.kind.equals(STRIKE, ignoreCase = false)) {
                return
            }
            if (setting.isPostPush() && data.kind.equals(STRIKE, ignoreCase = false)
                    && setting.isExistRegionFilter(data.regionId)) {
                return
            }
            // A radius of -1 means no distance limit; otherwise pushes whose latLng is not near
            // are dropped.
            if (setting.radius != -1 && !setting.isNear(data.latLng)) {
                return
            }
            if (setting.isPostPush() && data.kind.equals(STRIKE, ignoreCase = false)
                    && setting.isExistFilter(data.eventTypeId)) {
                return
            }
            if (setting.radius != -1 && setting.isNear(data.latLng)
                    && data.kind.equals(STRIKE, ignoreCase = false)
                    && setting.isExistFilter(data.eventTypeId)) {
                return
            }
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var isNew = true
        // activeNotifications needs API 23. Only a shown notification with id 1111 counts, meaning
        // one posted for a push without an eventTypeId. When one is found, the text becomes a
        // summary string and the tap opens MainActivity instead of one post.
        if (requestCode == NEWS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            val arr = manager.activeNotifications
            var i = 0
            val size = arr.size
            while (i < size) {
                val notify = arr[i]
                if (notify.id == NEWS) {
                    isNew = false
                    text = getString(R.string.push_news_few)
                    break
                }
                i++
            }
        }
        // Sent for every news-class push that passed the filters, whether or not it is grouped.
        if (requestCode == NEWS) {
            sendUpdate()
        }

        val pendingIntent: PendingIntent
        if (kind == Setting.Param.MODERATED) {
            requestCode = MODERATED
            // This intent carries no extras, so its shared request code 1243 rewrites nothing. A
            // post's intent takes the notification's id as its request code (see below), so each
            // shown notification keeps its own post.
            pendingIntent = PendingIntent.getActivity(this, 1243/* Request code */, Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            // A new item opens PostActivity with the post id, the text, and a "kind" flag that is
            // true for strikes. A grouped item opens MainActivity without the flag.
            val intent = Intent(this, if (isNew) PostActivity::class.java else MainActivity::class.java)
            intent.putExtra("id", data.id?.toLong())
            intent.putExtra("extraId", text)
            if (isNew) {
                intent.putExtra("kind", data.kind.equals(STRIKE, ignoreCase = false))
            }
            // Without an eventTypeId, every news push shares request code 1111, so
            // FLAG_UPDATE_CURRENT overwrites the earlier intent's extras with the latest ones.
            pendingIntent = PendingIntent.getActivity(this, data.eventTypeId?.toInt() ?: requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        // The channel id is the push kind, or NEWS_RU when kind is null.
        val notificationBuilder = NotificationCompat.Builder(this, kind?:Setting.Param.NEWS_RU)
                .setSmallIcon(R.mipmap.ic_push)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is the current notification text.
            val channel = NotificationChannel(kind, text, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
        // Admin and moderated pushes first remove every notification this app is showing.
        if (kind == Setting.Param.ADMIN || kind == Setting.Param.MODERATED) {
            manager.cancelAll()
        }
        // An existing notification with the same id is cancelled, so the new one is posted afresh
        // rather than updated in place.
        val id = data.eventTypeId
        if (id != null) {
            manager.cancel(id.toInt())
        }
        manager.notify(id?.toInt() ?: requestCode, notificationBuilder.build())
    }

    private fun sendUpdate() {
        // Only receivers registered for action "update" with LocalBroadcastManager get this.
        val intent = Intent("update")
        intent.putExtra("update", true)
        broadcaster?.sendBroadcast(intent)
    }

    override fun onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("OkHttp", "From: " + remoteMessage.from)

        if (remoteMessage.notification != null) {
            Log.d("OkHttp", "Message Notification Body: " + remoteMessage.notification!!.body)
        }

        // A message with an empty data payload clears all of this app's notifications and shows
        // nothing.
        if (remoteMessage.data == null || remoteMessage.data.isEmpty()) {
            val notificationManager = applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            return
        }
        // The "data" entry holds a JSON string, which is parsed into a JSONObject and serialized
        // back before Gson reads it.
        val data = JSONObject(remoteMessage.data["data"])
        val jsonObj = data.toString()
        val obj = getPushObject(jsonObj)
        sendNotification(obj)
    }

    override fun onNewToken(token: String) {
        // The refreshed token is only logged here.
        Log.d("OkHttp", "Refreshed token: " + token)
    }

    /**
     * POST and STRIKE are kind strings. NEWS, ADMIN and MODERATED are notification ids and request
     * codes.
     */
    companion object {
        private const val POST = "news"
        private const val STRIKE = "strike"
        private const val NEWS = 1111
        private const val ADMIN = 2222
        private const val MODERATED = 3333
    }
}
