package com.galritro.apac.common.time

import java.util.Locale

import org.joda.time.format.DateTimeFormat

object Utils {

    /** Short date and time in the way the region (a country code, e.g. AU or US) writes them. */
    fun longToShortDateShortTimeString(millis: Long, region: String): String =
        DateTimeFormat.shortDateTime().withLocale(Locale("en", region)).print(millis)
}
