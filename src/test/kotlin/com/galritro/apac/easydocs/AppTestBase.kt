package com.galritro.apac.easydocs

import android.Manifest
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galritro.apac.backend.FleetBackend
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.easydocs.db.DocsDb
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.ui.ActivityMain
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The app with the backend stand-in on a copy of its data, a driver logged in and storage granted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: App
    lateinit var data: File
    lateinit var backend: FleetBackend

    @Before
    fun boot() {
        app = RuntimeEnvironment.getApplication() as App
        data = Files.createTempDirectory("backend").toFile()
        File("stubs/backend/data").copyRecursively(data)
        backend = FleetBackend(data)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TNUserManager.login(app, "driver-1", "AU")
        while (shadowOf(app).nextStartedService != null) Unit // left by an earlier test
    }

    @After
    fun shutdown() {
        app.commsThread.close()
        app.commsThread.join(5000)
        backend.stop()
        if (::controller.isInitialized) {
            controller.pause().stop().destroy()
            if (Host.created) Host.service?.destroy()
        }
        // the app's singletons outlive the test in Robolectric's class loader
        for (db in listOf(DocsDb::class.java, CommonDatabase::class.java)) {
            db.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    lateinit var controller: ActivityController<ActivityMain>

    /** Starts the backend on the data as the test left it, unless offline, then the app's activity. */
    fun launch(intent: Intent? = null, offline: Boolean = false): ActivityMain {
        if (!offline) backend.start()
        app.commsThread.reconnect()
        controller = Host.launch(app, intent)
        return controller.get()
    }

    /** Runs until the backend has answered a manifest with nothing to do. */
    fun synced(): Boolean = Host.runUntil { backend.manifests.lastOrNull()?.getAsJsonArray("Documents")?.size() == 0 }
        .also { Host.runUntil(300) { false } }

    fun files(): List<String> = app.getExternalFilesDir(null)!!.list()!!.sorted()

    fun records(): List<DatabaseDataHolder.DocumentAndItsFolders> =
        offMain { DatabaseDataHolder.groupDocuments(app.repo.getAllDocumentsEager()).sortedBy { it.document.id } }

    /** Room refuses blocking queries on the main thread, which runs the tests. */
    fun <T> offMain(query: () -> T): T = Executors.newSingleThreadExecutor().submit(query).get()
}
