/*
 * Each member marked @RequiresApi passes its arguments straight to a platform constructor or
 * method that exists only from Android O or Q, so callers must check Build.VERSION.SDK_INT first.
 * @JvmStatic lets Java call them as static methods, and no state is kept between calls.
 */
package com.renvabex.tochki.util

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.trackingService.TrackingService

// Wrappers around calls that need a newer API level
object ApiCompat {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun newNotificationBuilder(
        context: Context,
        channelId: String,
    ): Notification.Builder = Notification.Builder(context, channelId)

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun newNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    /**
     * Returns the platform result: the started service's component, or null if that service does
     * not exist.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun startForegroundService(app: MainApplication, trackingIntent: Intent): ComponentName? =
        app.startForegroundService(trackingIntent)

    @JvmStatic
    fun m() {}

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun setTooltipText(
        fab: FloatingActionButton,
        tip: CharSequence?,
    ) {
        fab.tooltipText = tip
    }

    /**
     * The four-argument startForeground exists only from Q, which is why this wrapper needs a
     * higher level than the others.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.Q)
    fun startForeground(
        service: TrackingService,
        notificationId: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(notificationId, notification, foregroundServiceType)
    }

    @JvmStatic
    fun `m$1`() {}
}
