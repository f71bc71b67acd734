/*
 * Sets up the low-importance channel and the builder for the ongoing notifications the fleet apps'
 * services show.
 */
package com.galritro.apac.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

const val SERVICE_CHANNEL_ID = "com.galritro.apac.common.SERVICE"

fun createServiceNotificationChannel(context: Context) {
    // Channels exist only from Android 8.0 (API 26); on older versions the builder's channel id is
    // ignored. Calling this again with the same id keeps the one channel rather than adding
    // another.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(SERVICE_CHANNEL_ID, "Fleet services", NotificationManager.IMPORTANCE_LOW)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}

fun getServiceNotificationBuilder(
    context: Context,
    icon: Int,
    title: String,
    text: String,
    pendingIntent: PendingIntent?
): NotificationCompat.Builder =
    NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
