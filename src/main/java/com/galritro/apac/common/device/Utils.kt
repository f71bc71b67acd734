/*
 * Gathers facts about this device and app for outgoing messages: its backend environment, its id,
 * its app label and a location as JSON.
 */
package com.galritro.apac.common.device

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.provider.Settings

import com.galritro.apac.common.R

import org.json.JSONObject

class Utils(private val context: Context) {

    /** The backend environment this device belongs to, a setting of the build. */
    fun environment(): String = context.getString(R.string.environment)

    /** The id the backend knows this device by. */
    @SuppressLint("HardwareIds")
    fun deviceImei(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    fun applicationName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * An absent location gives an empty object rather than null, so callers can always attach it;
     * speed and bearing go out as doubles and Time as epoch milliseconds.
     */
    fun toJsonGps(location: Location?): JSONObject {
        val gps = JSONObject()
        location?.let {
            gps.put("Lat", it.latitude)
            gps.put("Lon", it.longitude)
            gps.put("Speed", it.speed.toDouble())
            gps.put("Heading", it.bearing.toDouble())
            gps.put("Time", it.time)
        }
        return gps
    }
}
