package com.galritro.apac.common.application

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsThread

import timber.log.Timber

/**
 * Holds what every fleet app shares: the comms thread, the vehicle unit and the activity
 * lifecycle callbacks.
 */
open class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {

    lateinit var appGPS: AppGps

    private var thread: CommsThread? = null
    val commsThread: CommsThread
        get() = thread!!

    private var vehicleChangeReceiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        appGPS = AppGps(this)
        registerActivityLifecycleCallbacks(this)
    }

    fun setCommsThread(commsThread: CommsThread) {
        thread = commsThread
    }

    /**
     * The server for the user's region may differ: drop the connection so the comms thread
     * connects again, which sends registration and config afresh.
     */
    fun detectRegionAndReconnect() {
        Timber.i("Region ${TNUserManager.getRegion(this)}: reconnecting comms")
        thread?.reconnect()
    }

    /**
     * A new vehicle means a new registration and config for this device; only the latest
     * listener is kept.
     */
    fun createVehicleChangeListener(nfy: CommsNotify) {
        val lbm = LocalBroadcastManager.getInstance(this)
        vehicleChangeReceiver?.let { lbm.unregisterReceiver(it) }
        vehicleChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Timber.i("Vehicle changed to ${intent?.getStringExtra(EXTRA_VEHICLE_ID)}")
                Thread {
                    nfy.requestRegistration()
                    nfy.requestConfig()
                }.start()
            }
        }
        lbm.registerReceiver(vehicleChangeReceiver!!, IntentFilter(ACTION_VEHICLE_CHANGED))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        const val ACTION_VEHICLE_CHANGED = "com.galritro.apac.common.VEHICLE_CHANGED"
        const val EXTRA_VEHICLE_ID = "vehicleId"
    }
}
