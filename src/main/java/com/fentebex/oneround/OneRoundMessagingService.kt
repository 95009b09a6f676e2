/*
 * Stores push tokens in a private preferences file and turns incoming messages into notifications
 * that open MainActivity. A message is dropped if it names another app variant or if notifications
 * are not allowed. Title, body and link come from the data payload first, then from the
 * notification payload, then from fixed defaults.
 */
package com.fentebex.oneround

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OneRoundMessagingService : FirebaseMessagingService() {
    override fun onNewToken(installationId: String) {
        super.onNewToken(installationId)
        // The new token is saved as pending and the registered id is cleared, so the token counts
        // as not yet registered.
        getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(PREF_PENDING_INSTALLATION_ID, installationId)
            .remove(PREF_REGISTERED_INSTALLATION_ID)
            .apply()
    }

    /**
     * Clears all three push keys, including the registration time that onNewToken keeps.
     */
    fun onUnregistered(installationId: String) {
        getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE)
            .edit()
            .remove(PREF_PENDING_INSTALLATION_ID)
            .remove(PREF_REGISTERED_INSTALLATION_ID)
            .remove(PREF_REGISTERED_AT)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val variant = message.data["app_variant"].orEmpty()
        // A blank variant reaches every build; only a non-blank variant that differs is dropped.
        if (variant.isNotBlank() && variant != BuildConfig.APP_VARIANT) return
        // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission; without it
        // the message is silently ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        createNotificationChannel()
        val title = message.data["title"]
            ?: message.notification?.title
            ?: getString(R.string.app_name)
        val body = message.data["body"]
            ?: message.data["message"]
            ?: message.notification?.body
            ?: "새 업무 알림이 있습니다."
        // A missing or blank link_url falls back to the notifications page path.
        val linkUrl = message.data["link_url"].orEmpty().ifBlank { "/order/notifications.php" }
        val destination = Uri.Builder()
            .scheme(BuildConfig.DEEP_LINK_SCHEME)
            .authority("open")
            .appendQueryParameter("url", linkUrl)
            .build()
        val activityIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = destination
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top and passes it the
            // link through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Order: a numeric notification_id, else the hash of the message id, else the current time
        // cut to Int; a non-numeric id falls through.
        val notificationId = message.data["notification_id"]?.toIntOrNull()
            ?: message.messageId?.hashCode()
            ?: System.currentTimeMillis().toInt()
        // Using the notification id as the request code keeps each notification's intent separate;
        // a repeated id gets its data replaced.
        val pending = PendingIntent.getActivity(
            this,
            notificationId,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, notificationChannelId())
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(ContextCompat.getColor(this, R.color.brand_primary))
            .setContentTitle(title.take(80))
            .setContentText(body.take(180))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(500)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            notificationChannelId(),
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_description)
            enableLights(true)
            lightColor = Color.rgb(8, 127, 91)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun notificationChannelId(): String = "oneround_seller_work"

    companion object {
        const val PUSH_PREFERENCES = "oneround_native_push"
        const val PREF_PENDING_INSTALLATION_ID = "pending_installation_id"
        const val PREF_REGISTERED_INSTALLATION_ID = "registered_installation_id"
        const val PREF_REGISTERED_AT = "registered_at"
    }
}
