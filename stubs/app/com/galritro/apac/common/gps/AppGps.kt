/*
 * Stand-in for the vehicle's GPS and odometer unit: it keeps the last fix and odometer reading
 * that the unit reported, and announces a change of vehicle to the apps.
 */
package com.galritro.apac.common.gps

import android.content.Context
import android.content.Intent
import android.location.Location

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galritro.apac.common.application.BaseApplication

class AppGps(private val context: Context) {

    @Volatile var odo: Long = 0

    fun report(location: Location, odometer: Long) {
        lastFix = location
        odo = odometer
    }

    fun changeVehicle(vehicleId: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(BaseApplication.ACTION_VEHICLE_CHANGED).putExtra(BaseApplication.EXTRA_VEHICLE_ID, vehicleId)
        )
    }

    companion object {
        @Volatile private var lastFix: Location? = null

        fun currentGps(): Location? = lastFix
    }
}
