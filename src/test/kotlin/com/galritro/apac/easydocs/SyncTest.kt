package com.galritro.apac.easydocs

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.service.CommonNotification
import com.galritro.apac.easydocs.service.DocsService
import com.galritro.apac.easydocs.ui.ActivityMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SyncTest : AppTestBase() {

    /**
     * The file names the stock catalog delivers, sorted the way files() returns them.
     */
    private val docs = listOf("fuel-card-policy.pdf", "prestart-checklist.pdf", "safety-induction.pdf")

    @Test
    fun startSyncsEveryCatalogDocumentOnce() {
        launch()
        assertTrue(synced())
        assertEquals(docs, files())
        // Document 2 sits in two folders, so its record lists both; the folder names are sorted
        // before comparing.
        assertEquals(listOf(1 to listOf("Safety"), 2 to listOf("Policies", "Safety"), 3 to listOf("Policies")),
            records().map { r -> r.document.id to r.folders.map { it.name }.sorted() })
        assertTrue(records().all { it.document.isDownloaded })
        for (type in listOf("REGISTRATION", "CONFIG-REQ", "DOC-MFT")) assertTrue(type, backend.events(type).isNotEmpty())
        // Every downloaded document must be confirmed with DOC-RECV; distinct tolerates repeated
        // confirmations.
        assertEquals(listOf(1, 2, 3), backend.events("DOC-RECV").map { it.get("DocumentRef").asInt }.distinct().sorted())
        val mft = backend.events("DOC-MFT").last()
        assertEquals("driver-1", mft.get("DriverId").asString)
        // The last manifest the app sent listed all three local documents for this driver.
        assertEquals(3, mft.getAsJsonArray("Documents").size())
    }

    @Test
    fun catalogChangesUpdateAddAndDelete() {
        // old.pdf is written into the backend's files so that entry 9 downloads in the first sync.
        File(data, "files/old.pdf").writeText("%PDF-1.4 old\n")
        // The folders argument is spliced raw into a JSON array, so Policies\", \"Safety yields
        // two folders.
        catalog(entry(1, 1, "Safety"), entry(2, 3, "Policies\", \"Safety"), entry(3, 1, "Policies"), entry(9, 1, "Old", "old.pdf"))
        launch()
        assertTrue(synced())
        assertEquals(listOf(1, 2, 3, 9), records().map { it.document.id })
        val recv = backend.events("DOC-RECV").size

        File(data, "files/doc1.pdf").appendText("% changed\n")                        // other signature
        catalog(entry(1, 1, "Safety"), entry(2, 4, "Policies\", \"Safety"), entry(3, 1, "Daily")) // version, folders, 9 gone
        // The DOC_MFT_REQ broadcast starts a second sync on the changed catalog without
        // relaunching.
        requestManifest()
        assertTrue(synced())

        val byId = records().associateBy { it.document.id }
        assertEquals(listOf(1, 2, 3), byId.keys.sorted())
        // Document 9 left the catalog, so both its record and its file are removed.
        assertFalse("old.pdf" in files())
        // The file was fetched again even though the version of document 1 did not change.
        assertTrue(File(app.getExternalFilesDir(null), "doc1.pdf").readText().endsWith("% changed\n"))
        assertEquals(4, byId[2]!!.document.version)
        assertEquals(listOf("Policies", "Safety"), byId[2]!!.folders.map { it.name }.sorted())
        assertEquals(listOf("Daily"), byId[3]!!.folders.map { it.name })
        // Only confirmations after the first sync are counted, and all three remaining documents
        // must be confirmed again.
        assertEquals(listOf(1, 2, 3), backend.events("DOC-RECV").drop(recv).map { it.get("DocumentRef").asInt }.distinct().sorted())
    }

    /**
     * Writes a small PDF into the backend's files only if absent, so a changed file is kept, and
     * returns one catalog entry.
     */
    private fun entry(id: Int, version: Int, folders: String, file: String = "doc$id.pdf"): String {
        if (!File(data, "files/$file").exists()) File(data, "files/$file").writeText("%PDF-1.4 $id\n")
        return """{"Id":$id,"Version":$version,"Name":"Doc $id","Description":"","Acknowledge":false,"Folders":["$folders"],"File":"$file"}"""
    }

    private fun catalog(vararg entries: String) = File(data, "catalog.json").writeText(entries.joinToString(",", "[", "]"))

    @Test
    fun missingFileRaisesDownloadErrorNotification() {
        // Without its file the backend cannot serve this document, so notification 101 must be
        // posted. The sync may or may not still end, hence the either-or wait.
        File(data, "files/fuel-card-policy.pdf").delete()
        launch()
        assertTrue(synced() || Host.runUntil { notification(101) != null })
        assertNotNull(notification(101))
        assertFalse("fuel-card-policy.pdf" in files())
    }

    @Test
    fun failedDownloadSendsDocFailAndShowsOffline() {
        val activity = launch()
        // Only file serving stops and the link stays up, so each of the three downloads fails and
        // is reported with DOC-FAIL.
        backend.stopFiles()
        assertTrue(Host.runUntil { backend.events("DOC-FAIL").map { it.get("DocumentRef").asInt }.toSet() == setOf(1, 2, 3) })
        val status = activity.findViewById<TextView>(R.id.update_status)
        assertTrue(status.text.startsWith("Unable to Sync while offline"))
        // The offline text is drawn in transparentRed, and nothing lands in storage.
        assertEquals(app.resources.getColor(R.color.transparentRed), status.currentTextColor)
        assertTrue(files().isEmpty())
    }

    @Test
    fun acknowledgeSendsAckAndReadAndOpensTheDocument() {
        launch()
        assertTrue(synced())
        // After the sync the first started activity is the notification dialog; it is built here
        // by hand from that intent.
        val dialogIntent = shadowOf(app).nextStartedActivity
        assertEquals(NotificationDialogActivity::class.java.name, dialogIntent.component!!.className)
        val dialogActivity = Robolectric.buildActivity(NotificationDialogActivity::class.java, dialogIntent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Safety Induction"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { dialogActivity.isFinishing })
        // OK must send DOC-READ and a single DOC-ACK for document 1, mark the document viewed and
        // then start ActivityMain with DOC_PATH on the downloaded file.
        assertTrue(Host.runUntil { backend.events("DOC-READ").isNotEmpty() && backend.events("DOC-ACK").isNotEmpty() })
        assertEquals(1, backend.events("DOC-ACK").single().get("DocumentRef").asInt)
        assertTrue(Host.runUntil { offMain { app.repo.getDocumentByIdSync(1).lastViewed } != null })
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ActivityMain::class.java.name, open.component!!.className)
        assertTrue(open.getStringExtra("DOC_PATH")!!.endsWith("safety-induction.pdf"))
    }

    @Test
    fun cancelSendsNothing() {
        launch()
        assertTrue(synced())
        Robolectric.buildActivity(NotificationDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // After cancel and 500 ms no DOC-ACK has gone out and lastViewed stays null.
        Host.runUntil(500) { false }
        assertTrue(backend.events("DOC-ACK").isEmpty())
        assertNull(offMain { app.repo.getDocumentByIdSync(1).lastViewed })
    }

    @Test
    fun serviceStartedWithoutBindStillRequestsTheManifest() {
        // The service is created and started directly, never bound, before the backend is up; the
        // manifest request must still go out once comms connect.
        val service = Robolectric.buildService(DocsService::class.java).create().startCommand(0, 1)
        backend.start()
        app.commsThread.reconnect()
        assertTrue(Host.runUntil { app.commsThread.isConnected() })
        requestManifest()
        assertTrue(Host.runUntil { backend.events("DOC-MFT").isNotEmpty() })
        service.destroy()
    }

    @Test
    fun emptyDocumentReplyEndsTheSync() {
        var ended = false
        // An empty body with the document messageType must fire the empty-manifest listener, which
        // ends the sync even with no manifest.
        app.nfy.nfyEmptyMFTResponseListener = { ended = true }
        app.nfy.onMessage(CommsMessage("reply").apply { headers = mapOf("messageType" to "transtech.document"); body = ByteArray(0) })
        assertTrue(ended)
    }

    @Test
    fun vehicleChangeAndConfigRefreshReachDocsNotify() {
        launch()
        assertTrue(synced())
        val registrations = backend.events("REGISTRATION").size
        val configs = backend.events("CONFIG-REQ").size
        // A vehicle change must bring a fresh REGISTRATION and CONFIG-REQ, and a server config
        // refresh must bring one more CONFIG-REQ.
        app.appGPS.changeVehicle("truck-7")
        assertTrue(Host.runUntil { backend.events("REGISTRATION").size > registrations && backend.events("CONFIG-REQ").size > configs })
        backend.requestConfigRefresh("EASYDOCS")
        assertTrue(Host.runUntil { backend.events("CONFIG-REQ").size > configs + 1 })
    }

    @Test
    fun serviceRunsInForegroundAndCommonNotificationIsBuiltOnce() {
        launch()
        // Notification id 1 shows the service went foreground; both calls for the common
        // notification must return the same object.
        assertTrue(Host.runUntil { shadowOf(Host.service!!.get()).lastForegroundNotificationId == 1 })
        val first = CommonNotification.getNotificationForService(app)
        assertSame(first, CommonNotification.getNotificationForService(app))
    }

    /**
     * Sends the local DOC_EVENT broadcast that asks for a new manifest.
     */
    private fun requestManifest() = LocalBroadcastManager.getInstance(app)
        .sendBroadcast(Intent("com.galritro.apac.easydocs.INTENT.DOC_EVENT").putExtra("DOC_EVENT", "DOC_MFT_REQ"))

    /**
     * Returns the posted notification with that id, or null.
     */
    private fun notification(id: Int) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)
}
