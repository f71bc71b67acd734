/*
 * The host's part of a run under Robolectric: what Android itself does for the app. It creates
 * DocsService and hands its binder to whoever binds it, and runs the main looper.
 */
package com.galritro.apac.easydocs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import com.galritro.apac.easydocs.service.DocsService
import com.galritro.apac.easydocs.ui.ActivityMain

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object Host {

    fun startService(app: App): ServiceController<DocsService> {
        val intent = Intent(app, DocsService::class.java)
        val service = Robolectric.buildService(DocsService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DocsService::class.java), service.get().onBind(intent)
        )
        return service
    }

    /** The launcher activity as the system starts it, with its service ready to bind. */
    fun launch(app: App, intent: Intent? = null): ActivityController<ActivityMain> {
        startService(app)
        return Robolectric.buildActivity(ActivityMain::class.java, intent).setup()
    }

    /** Runs the main looper until condition holds; false if timeoutMs passed first. */
    fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
