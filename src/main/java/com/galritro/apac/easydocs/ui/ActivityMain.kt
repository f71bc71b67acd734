/*
 * Runs the document browser screen: it swaps a folders fragment and a documents fragment into one
 * frame, opens PDFs in an outside viewer and drives the DocsService sync. On create it asks for
 * the storage permission. Success checks whether the service is enabled, which leads to a login
 * check, and ensureLogin starts and binds DocsService only when a user is logged in. Once bound,
 * the service's listener callbacks toggle the sync button, the animated status text and the
 * syncing dialog, and a finished update sends a local manifest broadcast. isBound, syncingDialog
 * and loadingTextHandler are shared between these callbacks, the click handlers and the lifecycle
 * methods.
 */
package com.galritro.apac.easydocs.ui

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.permissions.TNPermissionRequest
import com.galritro.apac.common.ui.REQUEST_LOGIN
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showAppMenu
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showLoginRequiredDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.easydocs.App
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.network.DocConstants
import com.galritro.apac.easydocs.service.DocsService
import com.galritro.apac.easydocs.ui.view_model.ViewModelDocs
import com.galritro.apac.easydocs.util.SERVICE_CODE
import com.galritro.apac.easydocs.util.Utils
import java.io.File
import org.jetbrains.anko.doAsync
import timber.log.Timber

class ActivityMain : AppCompatActivity() {

    /**
     * Shared by the fragment loaders and the back click; its back stack count decides whether back
     * pops a fragment or leaves the activity.
     */
    private val fm = supportFragmentManager
    private lateinit var mViewModel: ViewModelDocs

    private var loginDialog: Dialog? = null
    /**
     * Set by each sync click and closed by hideLoadingStatus, by the service's connected listener
     * or by the sync click's timeout.
     */
    var syncingDialog: Dialog? =  null

    /**
     * Holds the handler returned by Utils.loadingTextAnimation, so later calls can clear its
     * pending callbacks and stop the animated text.
     */
    var loadingTextHandler: Handler? = null

    // ---------- DocService ----------

    var isStarted: Boolean = false
    /**
     * Set true as soon as bindService is called, before the connection arrives, so a second
     * initService call does not bind again; onServiceDisconnected and onDestroy clear it.
     */
    var isBound: Boolean = false
    var docService: DocsService? =  null

    /**
     * Attaches the activity's callbacks to the service once connected; each UI change reaches the
     * main thread through runOnUiThread, either here or inside showLoadingStatus and
     * hideLoadingStatus.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only for an in-process service that returns its LocalBinder; any
            // other binder would throw ClassCastException.
            val binder = service as DocsService.LocalBinder
            docService = binder.getService()

            docService?.updateStartedListener = { showLoadingStatus() }

            docService?.updateConnectedListener = {
                runOnUiThread {
                    hideLoadingDialog(syncingDialog)
                }
            }

            // After an update finishes, the idle UI is restored and a manifest request is
            // broadcast so receivers can reload.
            docService?.updateFinishedListener = {
                hideLoadingStatus()
                requestManifestIntent()
            }

            docService?.emptyMFTResponseListener = {
                hideLoadingStatus()

                Timber.d("Empty manifest response received, stopping sync")
            }

            docService?.updateFailedListener = {
                runOnUiThread {
                    // stop loading status
                    hideLoadingStatus()

                    // Clears the animation's pending callbacks so the animated text cannot write
                    // over the error message set below.
                    loadingTextHandler?.removeCallbacksAndMessages(null)

                    // show error message under status
                    findViewById<TextView>(R.id.update_status).visibility = View.VISIBLE
                    // The red error stays visible until the next showLoadingStatus or
                    // hideLoadingStatus call changes the status view.
                    findViewById<TextView>(R.id.update_status).setTextColor(resources.getColor(R.color.transparentRed))
                    findViewById<TextView>(R.id.update_status).text = "Unable to Sync while offline - Please check connection and try again"
                }

                Timber.d("Download failed, stopping sync")
            }

            Timber.e("Activity bound to DocsService - $docService")
        }

        // Only the flag is reset; docService and its listeners stay set, and the next initService
        // call binds again.
        override fun onServiceDisconnected(className: ComponentName?) { isBound = false }
    }

    // ---------- Activity Methods ----------

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)

        mViewModel = ViewModelProvider(this).get(ViewModelDocs::class.java)

        // Passes false here, while onNewIntent passes true; either way the outcome goes to
        // checkServiceEnabled or showSettingsDialog.
        requestDocsPermission(false)

        // Only on a fresh start; after recreation the restored fragment and back stack are kept
        // instead of being replaced by a new folders fragment.
        if (savedInstanceState == null) {
            loadFoldersFrag()
        }

        findViewById<ImageButton>(R.id.btn_documents_back).setOnClickListener(onClickBack)
        findViewById<ImageButton>(R.id.btn_documents_sync).setOnClickListener(onClickSync)
        findViewById<ImageButton>(R.id.header_menu_btn).setOnClickListener { showAppMenu(this) }

        // launch an external document if the intent has an opened doc
        launchExternalDocIfNeeded(intent)
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        requestDocsPermission(true)
        launchExternalDocIfNeeded(newIntent)
    }

    private fun requestDocsPermission(forceShowingPermission: Boolean) {
        TNPermissionRequest.requestAppPermissions(
            this,
            TNPermissionRequest("android.permission.WRITE_EXTERNAL_STORAGE"),
            forceShowingPermission = forceShowingPermission,
            enableSuccessCallback = {
                checkServiceEnabled()
            },
            enableFailureCallback = { showSettingsDialog() }
        )
    }

    private fun launchExternalDocIfNeeded(intent: Intent?) {
        // Path plus name extras win when both forms are present; otherwise a document id is looked
        // up, and an intent with neither does nothing.
        when {
            intent?.hasExtra(DocConstants.EXTRA_DOC_PATH) == true && intent.hasExtra(DocConstants.EXTRA_DOC_NAME) -> {
                // open the document at the path given in the intent
                val docPath = intent.getStringExtra(DocConstants.EXTRA_DOC_PATH)!!
                val docTitle = intent.getStringExtra(DocConstants.EXTRA_DOC_NAME)!!

                openDocExternal(docPath, docTitle)
            }
            intent?.hasExtra("extra.document.id") == true -> {
                // open the document with the id given in the intent
                doAsync {
                    try {
                        // The id extra must be numeric, for example "42" becomes 42; a non-numeric
                        // value throws NumberFormatException, which is caught and logged below.
                        val documentById = mViewModel.getDocumentById(intent.getStringExtra("extra.document.id")!!.toInt())

                        documentById?.let {
                            runOnUiThread {
                                // A document with no location passes an empty path, and
                                // openDocExternal's own catch blocks handle whatever that leads
                                // to.
                                openDocExternal(documentById.location ?: "", documentById.title)
                            }
                        }
                    } catch (exception: Exception) {
                        Timber.e(exception)
                    }
                }
            }
        }
    }

    /**
     * Shares the file as a content URI under the app's FileProvider authority with a read grant,
     * and always declares the type application/pdf.
     */
    internal fun openDocExternal(docPath: String, docTitle: String?) {
        try {
            val file = File(docPath)

            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; the generic catch below only logs it.
            val docUri = FileProvider.getUriForFile(
                applicationContext,
                "com.galritro.apac.easydocs.provider", file
            )

            val intent = Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(DocConstants.EXTRA_DOC_NAME, docTitle)
                    .setDataAndType(docUri, "application/pdf")
            startActivity(intent)

        } catch (e: ActivityNotFoundException) {
            Timber.e("Doc Alert: No application found to open this document")
            showToast(applicationContext, getString(R.string.no_pdf_dialog_msg), Toast.LENGTH_LONG)
        } catch (e: Exception) {
            Timber.e("Doc Alert: There was a problem getting the file $e")
        }
    }

    /**
     * Reached from the enabled action in checkServiceEnabled and again after a login result that
     * is not RESULT_OK.
     */
    private fun ensureLogin() {
        val user = TNUserManager.getLoggedInUser(this)

        // if no user is logged in show the login dialog
        if (user == null) {
            loginRequired()
        } else {
            initService()
        }
    }

    private fun loginRequired() {
        // A login dialog that is still showing is kept, so repeated checks never stack a second
        // one.
        loginDialog?.let {
            if (it.isShowing) {
                return
            }
        }

        loginDialog = showLoginRequiredDialog(this)
    }

    /**
     * Both guards make repeated calls harmless, which matters because the enabled action and login
     * results can each reach here.
     */
    private fun initService() {
        Timber.d("Init service - isStarted = $isStarted - isBound = $isBound")

        if (!this.isStarted) {
            startDocService()
        }

        if (!this.isBound) {
            bindService(Intent(this, DocsService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
            this.isBound = true
        }
    }

    private fun startDocService() {
        startService(Intent(this, DocsService::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, including 101 from the settings screen, is ignored here.
        if (requestCode == REQUEST_LOGIN) {
            if(resultCode == Activity.RESULT_OK) {
                TNUserManager.getLoggedInUser(this)
                initService()
            } else {
                // login not confirmed, re-test login again
                ensureLogin()
            }
        }
    }

    override fun onDestroy() {
        // Unbinding only while bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }

        isStarted = false
        super.onDestroy()
    }

    // ---------- Fragments ----------

    fun loadFoldersFrag() {
        val mFragmentFolders = FragmentFolders()

        // The folders fragment is the root and is not added to the back stack, so back from it
        // leaves the activity.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.main_frame, mFragmentFolders, "TAG_FOLDERS")
                .commit()
    }

    fun loadDocumentsFrag() {
        val mFragmentDocs = FragmentDocs()

        // The documents fragment goes on the back stack, so onClickBack pops back to the folders
        // fragment.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.main_frame, mFragmentDocs, "TAG_DOCS")
                .addToBackStack(mFragmentDocs.javaClass.name)
                .commit()
    }

    // ---------- Views ----------

    fun showLoadingStatus() {
        // Disables sync and starts the status animation, handing the previous handler to Utils and
        // keeping the one it returns.
        runOnUiThread {
            findViewById<ImageButton>(R.id.btn_documents_sync).isEnabled = false
            findViewById<TextView>(R.id.txt_documents_sync).setTextColor(this.resources.getColor(R.color.gray))

            findViewById<TextView>(R.id.update_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.update_status).setTextColor(this.resources.getColor(R.color.colorAccent))
            loadingTextHandler = Utils.loadingTextAnimation(findViewById(R.id.update_status), getString(R.string.updating_document), loadingTextHandler)

            // Each call posts a fresh 30 000 ms timeout that calls hideLoadingStatus whether or
            // not the update has finished; it is not cancelled.
            Handler().postDelayed({
                Timber.e("Docs load timeout")
                hideLoadingStatus()
            }, 30000)
        }
    }

    fun hideLoadingStatus() {
        runOnUiThread {
            findViewById<ImageButton>(R.id.btn_documents_sync).isEnabled = true
            findViewById<TextView>(R.id.txt_documents_sync).setTextColor(this.resources.getColor(R.color.blue))

            findViewById<TextView>(R.id.update_status).visibility = View.GONE
            loadingTextHandler?.removeCallbacksAndMessages(null)

            hideLoadingDialog(syncingDialog)
        }
    }

    fun setHeaderText(str: String) {
        findViewById<TextView>(R.id.txt_documents_header).text = str
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process for
     * INTENT_DOC_EVENT; the type extra marks the event as a manifest request.
     */
    internal fun requestManifestIntent() {
        Timber.d("requestManifestIntent")
        // broadcast a manifest request
        val intent = Intent(DocConstants.INTENT_DOC_EVENT)
        intent.putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_MFT_REQ)
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)
    }

    fun hideBackBtn() {
        findViewById<ImageButton>(R.id.btn_documents_back).visibility = View.GONE
        findViewById<TextView>(R.id.txt_messages_back).visibility = View.GONE
    }

    fun showBackBtn() {
        findViewById<ImageButton>(R.id.btn_documents_back).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txt_messages_back).visibility = View.VISIBLE
    }

    private fun showSettingsDialog() {
        showMsgDialog(this,
                getString(R.string.permissions_title),
                getString(R.string.permissions_body),
                getString(R.string.go_to_settings),
                openPermissionSettings)
    }

    private val onClickBack = View.OnClickListener {
        // With the documents fragment on the stack it is popped; with an empty stack the default
        // back handling runs and finishes the activity.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate()
        } else {
            super.onBackPressed()
        }
    }

    private val onClickSync = View.OnClickListener {
        // Each click replaces the stored dialog reference before asking for the manifest.
        syncingDialog = showLoadingDialog(this, this.getString(R.string.syncing))

        requestManifestIntent()

        // The lambda reads syncingDialog when it fires 30 000 ms later, so it hides whichever
        // dialog is stored at that moment.
        Handler().postDelayed({
            Timber.e("Docs sync timeout")
            hideLoadingDialog(syncingDialog)
        }, 30000)
    }

    private fun checkServiceEnabled() {
        // An enabled service continues to the login check; a disabled one triggers region
        // detection, shows a dialog holding a PendingIntent that relaunches this activity, then
        // finishes.
        mViewModel.observeIsServiceEnabled(this,
            SERVICE_CODE,
            enabledAction = {
                ensureLogin()
            },
            disabledAction = {
                (application as App).detectRegionAndReconnect()
                val intent = Intent(this, ActivityMain::class.java)
                val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)

                showServiceDisabledDialog(this, SERVICE_CODE,
                    pendingIntent = pendingIntent)

                finish()
            })
    }

    /**
     * Run from the settings dialog's button; it opens this app's details page using a "package"
     * URI built from packageName.
     */
    private val openPermissionSettings = Runnable {
        // Send the user to the app settings to enable the permissions manually
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }
}
