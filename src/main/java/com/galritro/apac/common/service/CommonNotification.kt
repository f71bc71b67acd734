/*
 * Builds one foreground-service notification and caches it in object fields for the whole process.
 * getNotificationForService makes sure the channel exists, then calls createOrUpdateNotification.
 * The first call creates the builder and the Notification, and every later call returns that
 * cached Notification.
 */
package com.galritro.apac.common.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat

import com.galritro.apac.common.R
import com.galritro.apac.common.notification.createServiceNotificationChannel
import com.galritro.apac.common.notification.getServiceNotificationBuilder

object CommonNotification {
    const val NOTIFICATION_COMMON_NOTIFY = 15101
    private var ivuNotification: Notification? = null
    private var notificationPendingIntent: PendingIntent? = null
    var notificationBuilder: NotificationCompat.Builder? = null
    private fun createOrUpdateNotification(
        context: Context?,
        icon: Int,
        title: String?,
        text: String?,
        isUpdate: Boolean
    ) {
        // First call only: builds from the arguments, which must all be non-null or the !! throws.
        if (notificationBuilder == null) {
            notificationBuilder =
                getServiceNotificationBuilder(context!!, icon, title!!, text!!, notificationPendingIntent)
            ivuNotification = notificationBuilder!!.build()
        } else if (isUpdate) {
            notificationBuilder!!.setSmallIcon(icon)
            notificationBuilder!!.setContentTitle(title)
            notificationBuilder!!.setContentText(text)
            ivuNotification = notificationBuilder!!.build()
        }
    }

    fun getNotificationForService(context: Context?): Notification? {
        createServiceNotificationChannel(context!!)
        // isUpdate is false, so after the first call these fixed values are ignored and the cached
        // notification comes back.
        createOrUpdateNotification(
            context,
            R.drawable.icon_btn_vehicle,
            "Acme Fleet Common",
            "Monitoring Logoff",
            false
        )
        return ivuNotification
    }
}
