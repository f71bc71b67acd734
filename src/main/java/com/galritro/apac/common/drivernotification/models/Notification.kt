package com.galritro.apac.common.drivernotification.models

import java.io.Serializable

/**
 * What the driver is shown and asked: the buttons' texts are the answers.
 */
open class Notification(
    val id: String,
    val packageName: String,
    val title: String,
    val subtitle: String,
    val message: String,
    val positiveBtn: String,
    val negativeBtn: String
) : Serializable

class EasyDocsNotification(
    id: String,
    packageName: String,
    title: String,
    subtitle: String,
    message: String,
    positiveBtn: String,
    negativeBtn: String
) : Notification(id, packageName, title, subtitle, message, positiveBtn, negativeBtn)
