package com.galritro.apac.easydocs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.easydocs.ui.ActivityMain
import com.galritro.apac.easydocs.ui.FragmentDocs
import com.galritro.apac.easydocs.ui.FragmentFolders
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTestBase() {

    @Test
    fun startOpensTheFoldersScreen() {
        val activity = launch()
        // Waits for both a connected link and two folder tiles; the header, back, sync and menu
        // buttons then describe the top-level folders screen.
        assertTrue(Host.runUntil { app.commsThread.isConnected() && folderTiles(activity).size == 2 })
        assertTrue(activity.supportFragmentManager.findFragmentByTag("TAG_FOLDERS") is FragmentFolders)
        assertEquals("Folders", text(activity.window.decorView, R.id.txt_documents_header))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_documents_back).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_documents_sync).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.header_menu_btn).visibility)
    }

    @Test
    fun deniedPermissionShowsSettingsDialogThatOpensAppDetails() {
        // Denying before launch makes the activity request the permission, and the result is then
        // fed back by hand as denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.permissions_body), text(dialog.window!!.decorView, android.R.id.message))
        // The positive button must open the app's own details page in system settings, identified
        // by the package URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.galritro.apac.easydocs", settings.dataString)
        // Without the permission the activity never binds DocsService.
        assertFalse(activity.isBound)
    }

    @Test
    fun disabledServiceShowsItsDialogAndFinishes() {
        // The backend is set to report EASYDOCS disabled for PROD; the activity must then show the
        // disabled dialog, finish and never bind.
        File(data, "config.json").writeText("""{ "PROD": { "EASYDOCS": false } }""")
        val activity = launch()
        assertTrue(Host.runUntil { activity.isFinishing })
        assertEquals(app.getString(R.string.service_disabled_title), text(latestDialog().window!!.decorView, androidx.appcompat.R.id.alertTitle))
        assertFalse(activity.isBound)
    }

    @Test
    fun noConfigYetNeitherStartsNorCloses() {
        // In offline mode the backend is never started, so no config reaches the app. For 1500 ms
        // the activity must then neither finish, nor show a dialog, nor bind.
        val activity = launch(offline = true)
        Host.runUntil(1500) { false }
        assertFalse(activity.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.isBound)
    }

    @Test
    fun loginIsAskedOnceUntilTheSignInAnswersOk() {
        // Logged out, launch shows a login dialog.
        TNUserManager.logout(app)
        val activity = launch()
        assertTrue(Host.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val login = latestDialog()
        // A new intent while the dialog is up must not show a second one, so the shown-dialog
        // count stays 1.
        controller.newIntent(Intent())
        Host.runUntil(500) { false }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The sign-in is started for a result, with the action and request code checked below.
        assertTrue(Host.runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TNUserManager.ACTION_LOGIN, signIn.intent.action)
        assertEquals(10001, signIn.requestCode)
        // A cancelled sign-in asks again, making a second dialog, and the activity stays unbound.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertFalse(activity.isBound)

        // With a user logged in, an OK result must bind the activity and start DocsService.
        TNUserManager.login(app, "driver-2", "US")
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null)
        assertTrue(activity.isBound)
        assertEquals(DocsServiceName, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun foldersDocumentsSortOpenAndBack() {
        val activity = launch()
        assertTrue(synced())
        assertTrue(Host.runUntil { folderTiles(activity).size == 2 })
        // Each tile reads as name, count in brackets and unread badge, or a dash when the badge is
        // hidden. After the first sync, every document in both folders is unread.
        assertEquals(listOf("Policies ( 2 ) 2", "Safety ( 2 ) 2"), folderTiles(activity).map { tile(it) })

        // Tiles are in name order, so index 0 is Policies.
        folderTiles(activity)[0].performClick()
        assertTrue(Host.runUntil { docRows(activity).size == 2 })
        assertEquals("Policies", text(activity.window.decorView, R.id.txt_documents_header))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_documents_back).visibility)
        // Documents first show in ascending title order.
        assertEquals(listOf("Fuel Card Policy", "Pre-start Checklist"), docTitles(activity))

        // Tapping Pre-start Checklist must launch a PDF viewer on a content URI from the app's
        // FileProvider with read permission granted. It must also report DOC-READ for document 3
        // and set its lastViewed.
        docRows(activity)[1].performClick()
        val view = startedView()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertTrue(view.dataString!!.matches(Regex("content://com.galritro.apac.easydocs.provider/documents/prestart-checklist.pdf")))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(Host.runUntil { backend.events("DOC-READ").any { it.get("DocumentRef").asInt == 3 } })
        assertTrue(Host.runUntil { offMain { app.repo.getDocumentByIdSync(3).lastViewed } != null })

        // The expected date order is computed from the stored records, because the dates come from
        // the sync and not from the test.
        val byDate = offMain { listOf(2, 3).map { app.repo.getDocumentByIdSync(it) } }.sortedBy { it.date }.map { it.title }
        // Sort index 1 orders by date; index 2 reverses the title order seen first.
        sortBy(activity, 1)
        assertEquals(byDate, docTitles(activity))
        sortBy(activity, 2)
        assertEquals(listOf("Pre-start Checklist", "Fuel Card Policy"), docTitles(activity))

        activity.findViewById<ImageButton>(R.id.btn_documents_back).performClick()
        // Back returns to the folders, where Policies now shows one unread after document 3 was
        // read; a second back from the top level finishes the activity.
        assertTrue(Host.runUntil { folderTiles(activity).map { tile(it) } == listOf("Policies ( 2 ) 1", "Safety ( 2 ) 2") })
        activity.findViewById<ImageButton>(R.id.btn_documents_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun documentsScreenWithNoFolderGoesBackToFolders() {
        val activity = launch()
        // Called with no folder chosen, the documents screen must fall back to the folders
        // fragment in the main frame.
        activity.loadDocumentsFrag()
        assertTrue(Host.runUntil { activity.supportFragmentManager.findFragmentById(R.id.main_frame) is FragmentFolders })
        assertEquals("Folders", text(activity.window.decorView, R.id.txt_documents_header))
    }

    @Test
    fun noViewerShowsTheNoPdfDialog() {
        val activity = launch()
        assertTrue(synced())
        // checkActivities(true) makes a start fail when no activity resolves the intent, as when
        // no PDF viewer is installed. The tap then shows the no-PDF dialog but still reports
        // DOC-READ.
        shadowOf(app).checkActivities(true)
        assertTrue(Host.runUntil { folderTiles(activity).size == 2 })
        folderTiles(activity)[1].performClick()
        assertTrue(Host.runUntil { docRows(activity).size == 2 })
        docRows(activity)[0].performClick()
        assertEquals(app.getString(R.string.no_pdf_dialog_msg), text(latestDialog().window!!.decorView, android.R.id.message))
        assertTrue(Host.runUntil { backend.events("DOC-READ").isNotEmpty() })
    }

    @Test
    fun openByIntentReachesTheViewerOrToasts() {
        // The DOC_PATH and DOC_NAME extras open the file straight away, before any sync has
        // finished.
        val path = File(app.getExternalFilesDir(null), "fuel-card-policy.pdf").path
        launch(Intent().putExtra("DOC_PATH", path).putExtra("DOC_NAME", "Fuel"))
        assertTrue(startedView()!!.dataString!!.matches(Regex("content://com.galritro.apac.easydocs.provider/documents/fuel-card-policy.pdf")))
        assertTrue(synced())
        // extra.document.id names a document by its id as a string; after the sync, id 3 opens
        // prestart-checklist.pdf.
        controller.newIntent(Intent().putExtra("extra.document.id", "3"))
        var view: Intent? = null
        assertTrue(Host.runUntil { startedView()?.also { view = it } != null })
        assertTrue(view!!.dataString!!.endsWith("/prestart-checklist.pdf"))

        // Once viewer lookup is checked, the same path intent shows a toast with the no-PDF text
        // rather than a dialog.
        shadowOf(app).checkActivities(true)
        controller.newIntent(Intent().putExtra("DOC_PATH", path).putExtra("DOC_NAME", "Fuel"))
        assertEquals(app.getString(R.string.no_pdf_dialog_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncButtonShowsLoadingThenOfflineStatus() {
        val activity = launch()
        assertTrue(synced())
        val status = activity.findViewById<TextView>(R.id.update_status)
        var loading = ""
        val service = Host.service!!.get()
        // The service's listener is wrapped rather than replaced, so the app's own start handling
        // still runs.
        val started = service.updateStartedListener
        // read once the first animation frame, posted by the started listener, has run
        service.updateStartedListener = { started?.invoke(); status.post { loading = "${status.visibility == View.VISIBLE} ${status.text}" } }
        // Counting manifests before the click lets the wait below tell this sync's DOC-MFT apart
        // from earlier ones.
        val manifests = backend.events("DOC-MFT").size
        activity.findViewById<ImageButton>(R.id.btn_documents_sync).performClick()
        // A dialog shows during the sync and must be gone once the status line hides.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(Host.runUntil { backend.events("DOC-MFT").size > manifests && status.visibility == View.GONE })
        // The captured text is the updating string followed by one to three dots; the message
        // argument shows what was captured if the check fails.
        assertTrue(loading, loading.matches(Regex("true ${app.getString(R.string.updating_document)}\\.{1,3}")))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // With the backend stopped and the link down, a sync click shows the offline status
        // instead.
        backend.stop()
        assertTrue(Host.runUntil { !app.commsThread.isConnected() })
        activity.findViewById<ImageButton>(R.id.btn_documents_sync).performClick()
        assertTrue(Host.runUntil { status.visibility == View.VISIBLE })
        assertTrue(status.text.startsWith("Unable to Sync while offline"))
    }

    @Test
    fun menuListsTheFleetApps() {
        val activity = launch()
        activity.findViewById<ImageButton>(R.id.header_menu_btn).performClick()
        val menu = latestDialog()
        // The menu's first entry is this app.
        assertEquals("EasyDocs", menu.listView.adapter.getItem(0).toString())
    }

    /**
     * Drains every started activity and keeps the last ACTION_VIEW one, so other starts do not
     * hide it. It returns null when there is none and empties the queue for later checks.
     */
    private fun startedView(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW }

    private val DocsServiceName = "com.galritro.apac.easydocs.service.DocsService"

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun folderTiles(activity: ActivityMain) = children(activity, R.id.rv_folders)

    private fun docRows(activity: ActivityMain) = children(activity, R.id.rv_docs)

    /**
     * Returns only the children laid out now, not the adapter's item count, and an empty list when
     * the list is not on screen.
     */
    private fun children(activity: ActivityMain, id: Int): List<View> {
        val rv = activity.findViewById<RecyclerView?>(id) ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * For example, Policies ( 2 ) 1 is the title, the count text and a visible badge of 1; a
     * hidden badge prints a dash.
     */
    private fun tile(v: View) = "${text(v, R.id.txt_folder_title)} ${text(v, R.id.txt_count)} " +
        (if (v.findViewById<View>(R.id.txt_badge).visibility == View.VISIBLE) text(v, R.id.txt_badge) else "-")

    private fun docTitles(activity: ActivityMain) = docRows(activity).map { text(it, R.id.txt_doc_item_title) }

    /**
     * Runs the looper for 300 ms so the re-sorted list is laid out before it is read.
     */
    private fun sortBy(activity: ActivityMain, index: Int) {
        activity.findViewById<CustomInputDropDown>(R.id.spinner_sort).setSelection(index)
        Host.runUntil(300) { false }
    }
}
