/*
 * Posts a high-priority alert notification, returning silently when notifications are turned off
 * or, on Android 13 and later, when the POST_NOTIFICATIONS permission is missing. On Android 8 and
 * later it first registers the alert channel, then builds an auto-cancelling notification whose
 * body expands in full.
 */
package com.soldedex.hvhwebapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object CityAlertNotifier {
    fun show(context: Context, title: String, body: String) {
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; re-creating an existing channel id keeps the
        // importance the user has set, so repeating this on every alert changes nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                ALERT_CHANNEL_ID,
                "Tour city alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Tour city alerts from Jane Doe"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }

        val notification = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .build()

        // The id comes from title and body, so an identical alert replaces the earlier one rather
        // than stacking; the sum simply wraps on Int overflow.
        NotificationManagerCompat.from(context).notify(
            title.hashCode() + body.hashCode(),
            notification
        )
    }
}
