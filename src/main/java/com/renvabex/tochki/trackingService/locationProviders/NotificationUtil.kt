/*
 * Builds the low-importance, ongoing notification that shows the tracking state from WorkSchedule
 * under the app's name. A tap opens the app. From API 26 the channel is created on each call
 * before the builder is bound to it; older versions use the builder without a channel. The text is
 * read once per call, so a caller must build and post a new notification to refresh it.
 */
package com.renvabex.tochki.trackingService.locationProviders

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.renvabex.tochki.util.ApiCompat
import com.renvabex.tochki.workSchedule.WorkSchedule

/**
 * Уведомление о работе отслеживания: его держит TrackingService (startForeground) и HMS
 * (enableBackgroundLocation). Текст - текущее состояние отслеживания по расписанию.
 */
object NotificationUtil {
    /**
     * Posted notifications are tied to this id, so changing it leaves the old channel on the
     * device and makes a new one.
     */
    private const val CHANNEL_ID = "TRACKING_CHANNEL"
    private const val CHANNEL_NAME = "Tracking"

    fun getNotification(context: Context): Notification {
        // Notification channels and channel-bound builders exist only from API 26.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists changes nothing.
            notificationManager.createNotificationChannel(
                ApiCompat.newNotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW))
            ApiCompat.newNotificationBuilder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        // A tap opens the app as its launcher icon does.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        // Without a launch intent the notification gets no tap action at all.
        val contentIntent = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // intent; an explicit mutability flag is required from Android 12.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // An icon of 0 means the app declares none, so a system location icon is used instead.
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_menu_mylocation

        // Ongoing keeps the user from swiping it away while the service holds it.
        return builder
            .setSmallIcon(icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(WorkSchedule.trackingState(context).first)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }
}
