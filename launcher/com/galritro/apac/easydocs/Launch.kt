/*
 * The start: boots the manifest's Application and launcher activity in Robolectric, with the
 * backend stand-in running, a driver logged in and the storage permission granted; runs the main
 * looper until the first sync ends and writes the window to target/easydocs.png.
 * Run through start.sh (mvn test -Dtest=Launch); it is no test.
 */
package com.galritro.apac.easydocs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location

import com.galritro.apac.common.authentication.TNUserManager

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp")
class Launch {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        var syncEnded = false
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if ("stopping sync" in message || "Docs load timeout" in message) syncEnded = true
            }
        })
        val app = RuntimeEnvironment.getApplication() as App
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TNUserManager.login(app, "driver-1", "AU")
        app.appGPS.report(Location("gps").apply { latitude = -33.87; longitude = 151.21 }, 120345)

        val activity = Host.launch(app).get()
        println("launch: first sync " + if (Host.runUntil(90000) { syncEnded }) "ended" else "did not end in 90 s")
        Host.runUntil(1000) { false }

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/easydocs.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("launch: window written to target/easydocs.png; documents in ${app.getExternalFilesDir(null)}: " +
            app.getExternalFilesDir(null)?.list()?.sorted())
    }
}
