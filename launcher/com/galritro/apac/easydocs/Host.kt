/*
 * The host's part of a run under Robolectric: what Android itself does for the app. Once the app
 * starts DocsService, it creates the service and binds it, and it runs the main looper.
 */
package com.galritro.apac.easydocs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper

import java.time.Duration

import com.galritro.apac.easydocs.service.DocsService
import com.galritro.apac.easydocs.ui.ActivityMain

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object Host {

    var service: ServiceController<DocsService>? = null
    var created = false
        private set

    /** The launcher activity as the system starts it; its binds reach DocsService. */
    fun launch(app: App, intent: Intent? = null): ActivityController<ActivityMain> {
        val docsService = Robolectric.buildService(DocsService::class.java, Intent(app, DocsService::class.java))
        service = docsService
        created = false
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DocsService::class.java), docsService.get().LocalBinder()
        )
        return Robolectric.buildActivity(ActivityMain::class.java, intent).setup()
    }

    /** Runs the main looper until condition holds; false if timeoutMs passed first. */
    fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // the main looper's clock keeps pace with the wall clock, so frames and delays come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
            if (!created && started?.component?.className == DocsService::class.java.name) {
                created = true
                service?.create()?.bind()
                continue
            }
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
