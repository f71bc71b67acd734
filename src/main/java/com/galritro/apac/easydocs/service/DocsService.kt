/*
 * Runs as a foreground lifecycle service that turns manifest documents from local broadcasts into
 * downloads, database writes and file deletions, and reports progress to a bound client through
 * five optional callback fields. A manifest doc goes from docReceiver to handleDoc, which compares
 * it with the stored DocumentRecord by signature and version and then calls downloadDocument,
 * updateDocDb, checkDocFolders or deleteRecordAndFile. These paths end by invoking
 * updateFinishedListener or, when a download or file write fails, updateFailedListener. Document
 * events (ack, read, fail, manifest request) are passed to nfy, and taps on notification buttons
 * mark a document read and open it. Receivers are registered in onCreate and removed in onDestroy,
 * and the nfy callbacks are joined to the client fields only once a client binds.
 */
package com.galritro.apac.easydocs.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.EasyDocsNotification
import com.galritro.apac.common.drivernotification.models.Notification
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.net.TNNetworkServiceGenerator
import com.galritro.apac.common.notification.createServiceNotificationChannel
import com.galritro.apac.common.notification.getServiceNotificationBuilder
import com.galritro.apac.easydocs.App
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.db.DocsRepo
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.db.model.Folder
import com.galritro.apac.easydocs.network.DocConstants
import com.galritro.apac.easydocs.network.DocsNotify
import com.galritro.apac.easydocs.network.DownloadService
import com.galritro.apac.easydocs.network.model.Document
import com.galritro.apac.easydocs.network.model.ManifestPayloadDoc
import com.galritro.apac.easydocs.ui.ActivityMain
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.uiThread
import org.joda.time.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class DocsService : LifecycleService() {

    /**
     * Returned from every onBind; getService hands the client this instance so it can set the
     * listener fields below.
     */
    private val binder = LocalBinder()

    /**
     * Set by a bound client and invoked with ?., so an unset listener is simply skipped. Several
     * are invoked from doAsync background threads, not the main thread.
     */
    var updateStartedListener: (() -> Unit)? = null
    var updateFinishedListener: (() -> Unit)? = null
    var updateConnectedListener: (() -> Unit)? = null
    var emptyMFTResponseListener: (() -> Unit)? = null
    var updateFailedListener: (() -> Unit)? = null

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var utils: Utils

    private lateinit var nfy: DocsNotify
    private lateinit var commsThread: CommsThread

    private lateinit var repo: DocsRepo

    /**
     * Returns the service object directly, so it is only usable by clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DocsService = this@DocsService
    }

    override fun onCreate() {
        Timber.e("onCreate Called")
        super.onCreate()
        // repo, nfy and commsThread come from the App object, so their state is shared with other
        // components that use them.
        repo = (application as App).repo
        utils = Utils(this)
        nfy = (application as App).nfy
        commsThread = (application as App).commsThread

        // These three receivers only get broadcasts sent through LocalBroadcastManager in this
        // process; each is removed again in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(docReceiver, IntentFilter(DocConstants.INTENT_DOC_MFT))
        LocalBroadcastManager.getInstance(this).registerReceiver(docEventReceiver, IntentFilter(DocConstants.INTENT_DOC_EVENT))
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, IntentFilter(DocConstants.INTENT_DOC_ERROR))
        // Registered with the context rather than LocalBroadcastManager, and not exported, so
        // other apps cannot send these two actions to it.
        ContextCompat.registerReceiver(this, notificationBroadcastReceiver, IntentFilter().apply {
            addAction("com.galritro.easy.docs.ack")
            addAction("com.galritro.easy.docs.cancel")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)

        /* Creating and starting the Service Notification */
        createServiceNotificationChannel(this)
        // Foreground notification id 1; displayNotification uses ids 101 and 102, so error notices
        // never replace this one.
        startForeground(1, getServiceNotificationBuilder(
                this,
                R.drawable.icon_notif,
                "Northwind Easy Docs",
                "Easy Documents",
                PendingIntent.getActivity(this, 0, Intent(this, ActivityMain::class.java), 0)
        ).build())
    }

    /**
     * nfy and commsThread are set in onCreate, so a DOC_EVENT broadcast that arrives before the
     * first bind finds them; initComms, which runs on every bind, joins their listeners.
     */
    override fun onBind(intent: Intent) : IBinder? {
        super.onBind(intent)
        initComms()
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Timber.e("onStartCommand Called")
        Timber.e("Service has been started: $this")

        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which is why intent is nullable.
        return START_STICKY
    }

    private fun initComms() {
        Timber.e("initComms called")
        val application = application as App
        // Re-read from App on every bind, the same source as onCreate.
        nfy = application.nfy
        commsThread = application.commsThread
        application.createVehicleChangeListener(nfy)
        application.detectRegionAndReconnect()

        // A started update is reported as started only while commsThread says it is connected;
        // otherwise the client is told the update failed.
        nfy.nfyUpdateStartedListener = {
            val listener = if (commsThread.isConnected()) {
                updateStartedListener
            } else {
                updateFailedListener
            }
            listener?.invoke()
        }
        nfy.nfyEmptyMFTResponseListener = {
            emptyMFTResponseListener?.invoke()
        }
        nfy.nfyUpdateConnectedListener = {
            updateConnectedListener?.invoke()
        }
        // The three nfy listeners are assigned before requestConfig, so a reply that triggers them
        // finds them set.
        nfy.requestConfig()
    }

    /**
     * Receives documents from the manifest broadcast and passes them to `handleDoc`
     */
    private val docReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) {
            // Every INTENT_DOC_MFT broadcast must carry EXTRA_DOC; without it the read of doc.name
            // fails.
            val doc = intent.getParcelableExtra<Document>(DocConstants.EXTRA_DOC)
            Timber.e("Doc received in service ${doc.name}")
            handleDoc(doc)
        }
    }

    private val docEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) {
            val event = intent.getStringExtra(DocConstants.EXTRA_DOC_EVENT_TYPE)
            Timber.e("$event Event received in service")
            // DOC-FAIL, which downloadDocument broadcasts on this same action, goes to the server
            // like ACK and READ. Other values fall through with no effect here.
            when (event) {
                DocConstants.EVENT_DOC_ACK -> {
                    // A missing extra gives -1, and that -1 is passed on to publishEvent
                    // unchanged.
                    val docId = intent.getIntExtra(DocConstants.EXTRA_DOC_ID, -1)
                    val docVersion = intent.getIntExtra(DocConstants.EXTRA_DOC_VERSION, -1)
                    // LocalBroadcastManager delivers onReceive on the main thread, so publishEvent
                    // is moved to a new thread.
                    thread { nfy.publishEvent(docId, docVersion, event) }
                }
                DocConstants.EVENT_DOC_READ, DocConstants.EVENT_DOC_FAIL -> {
                    val docId = intent.getIntExtra(DocConstants.EXTRA_DOC_ID, -1)
                    val docVersion = intent.getIntExtra(DocConstants.EXTRA_DOC_VERSION, -1)
                    thread { nfy.publishEvent(docId, docVersion, event) }
                }
                DocConstants.EVENT_DOC_MFT_REQ -> {
                    Timber.d("EVENT_DOC_MFT_REQ")
                    // The manifest is only requested while connected; otherwise
                    // updateFailedListener tells the client straight away.
                    if (commsThread.isConnected()) {
                        nfy.requestMFT()
                    } else {
                        updateFailedListener?.invoke()
                    }
                }
            }
        }
    }

    private val errorReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent gives a null title and message, and the notification is still posted.
            // Reusing id 101 makes each new error replace the previous one.
            val title = intent?.getStringExtra(DocConstants.EXTRA_ERROR_TITLE)
            val msg = intent?.getStringExtra(DocConstants.EXTRA_ERROR_MSG)
            displayNotification(title, msg, 101)
        }
    }

    private var notificationBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.galritro.easy.docs.ack" -> {
                    // The id extra is text; parseInt turns it back into the Int key, e.g. "42" to
                    // 42, and throws on non-numeric text.
                    if (intent != null && intent.hasExtra("com.galritro.easy.docs.notification.id")) {
                        // The database lookup runs on a background thread, and the steps that
                        // start activities and send broadcasts run back on the main thread.
                        doAsync {
                            val id: String = intent.getStringExtra("com.galritro.easy.docs.notification.id")
                            val doc: DocumentRecord? = repo.getDocumentByIdSync(Integer.parseInt(id))
                            uiThread {
                                if (doc != null) {
                                    // Order: ACK broadcast, then markAsRead (READ broadcast and
                                    // lastViewed update), then the document is opened. Both
                                    // broadcasts reach docEventReceiver and go to nfy.
                                    publishAckEvent(doc)
                                    markAsRead(doc)
                                    openDoc(doc)
                                }
                            }
                        }
                    }
                }
                "com.galritro.easy.docs.cancel" -> {
                    // cancelling the notification needs no action
                }
            }
        }
    }

    private fun handleDoc(doc: Document) {
        // Only the three commands below are handled; any other command is ignored. A different
        // signature means different file content, while a version change alone only touches the
        // database.
        when (doc.command) {
            DocConstants.ADD_COMMAND -> doAsync {
                // Example: stored v2 with signature S and manifest v3 with signature S goes to
                // updateDocDb only; manifest v3 with signature T goes to downloadDocument.
                val existingDoc: DocumentRecord? = repo.getDocumentByIdSync(doc.id)
                uiThread {
                    /* If the doc doesn't actually exist, we should download it from the server */
                    if (existingDoc == null) {
                        downloadDocument(doc)
                    }
                    /* If the doc already exists, we have to check if we already have the correct version */
                    else {
                        /* If we get here, the signature differs. Need to download the doc */
                        if (existingDoc.signature != doc.signature) {
                            downloadDocument(doc)
                        }
                        /* Same file but a different version number: only the DB record needs updating */
                        else if (existingDoc.version != doc.version) {
                            updateDocDb(doc)
                        } else {
                            // Same version and signature: only the document's folder membership
                            // can still differ.
                            checkDocFolders(doc)
                        }
                    }
                }
            }
            // Unlike ADD, a changed signature first deletes the old record, and an unchanged
            // document finishes without comparing folders.
            DocConstants.UPDATE_COMMAND -> doAsync {
                val existingDoc: DocumentRecord? = repo.getDocumentByIdSync(doc.id)
                uiThread {
                    if (existingDoc == null) {
                        /* Doc wasn't on device, just download it */
                        downloadDocument(doc)
                    } else {
                        if (existingDoc.signature != doc.signature) {
                            /* Signature differs: delete the old record and download the Doc again */
                            val docToDel = parseDocToDocRecord(doc)
                            repo.delete(docToDel)
                            downloadDocument(doc)
                        } else if (existingDoc.version != doc.version) {
                            updateDocDb(doc)
                        } else {
                            updateFinishedListener?.invoke()
                        }
                    }
                }
            }
            DocConstants.DELETE_COMMAND -> {
                deleteRecordAndFile(doc)
            }
        }
    }

    private fun deleteRecordAndFile(doc: Document) {
        Timber.e("Attempting to Delete Record and File")
        // The record is read before deleteById so its file location is still known after the row
        // is gone.
        doAsync {
            val docToBeDeleted = repo.getDocumentByIdSync(doc.id)
            repo.deleteById(doc.id)
            uiThread {
                try {
                    // When no record existed there is no file to delete, and the update is
                    // finished all the same.
                    docToBeDeleted?.location?.let { File(it).delete() }
                    updateFinishedListener?.invoke()
                } catch (ex: Exception) {
                    if (ex is IOException) {
                        Timber.e("FIle not found. Could not delete")
                    } else if (ex is NullPointerException) {
                        Timber.e("NPE was thrown")
                    }
                }
            }
        }
    }

    private fun getFoldersList(folders: List<Folder>): ArrayList<String> {
        val res = ArrayList<String>()
        folders.forEach {
            res.add(it.name)
        }
        return res
    }

    private fun toManifestPayloadDoc(documents: List<DatabaseDataHolder.DocumentFolderPair>): ArrayList<ManifestPayloadDoc> {
        val groupedDocs = DatabaseDataHolder.groupDocuments(documents)
        val res = ArrayList<ManifestPayloadDoc>()
        groupedDocs.forEach {
            res.add(ManifestPayloadDoc(
                    it.document.id,
                    it.document.version,
                    it.document.title,
                    it.document.signature,
                    it.document.desc,
                    it.document.toAck,
                    getFoldersList(it.folders)
            ))
        }
        return res
    }

    /* Compares two folder lists regardless of order; both lists are sorted in place */
    fun equalLists(a: List<String>?, b: List<String>?): Boolean {
        if (a == null && b == null) {
            return true
        }
        if (a == null || b == null || a.size != b.size) {
            return false
        }

        Collections.sort(a)
        Collections.sort(b)
        return a == b
    }

    private fun checkDocFolders(doc: Document) {
        doAsync {
            val folders = repo.getAllFoldersByDocId(doc.id)
            uiThread {
                // Local names come from the stored folder rows. A null manifest folder list never
                // equals this non-null list, so it leads to updateDocDb.
                val localDocFolders = folders.map { it.folderName }
                val mftDocFolders = doc.folders
                if (!equalLists(localDocFolders, mftDocFolders)) {
                    updateDocDb(doc)
                } else {
                    updateFinishedListener?.invoke()
                }
            }
        }
    }

    /**
     * Insert a Doc into the DB. `updateFinishedListener` will be
     * invoked after successful writing to DB.
     */
    private fun updateDocDb(mftDoc: Document) {
        doAsync {
            val doc: Document
            /* If doc has a null link, it means we have an older version of it already on the device */
            if (mftDoc.link == null) {
                val storedDoc = repo.getDocumentByIdSync(mftDoc.id)
                // Every field is copied from the manifest except the link, which comes from the
                // stored record, or "" if there is none. The link matters because
                // parseDocToDocRecord derives the file location from it.
                doc = Document(mftDoc.acknowledge, mftDoc.command, mftDoc.description, mftDoc.folders, mftDoc.id, storedDoc?.link
                        ?: "", mftDoc.name, mftDoc.signature, mftDoc.version, mftDoc.errorMsg)
            } else {
                doc = mftDoc
            }
            val docRecord = parseDocToDocRecord(doc)

            /* Marking the file as having been downloaded */
            docRecord.isDownloaded = true
            // The record is written together with the manifest's folder names.
            repo.insertDocRecord(docRecord, folderNames = doc.folders)
            /* Publish the doc received event */
            nfy.publishEvent(doc.id, doc.version, DocConstants.EVENT_DOC_RECV)
            /* Notify that the DB write has finished */
            updateFinishedListener?.invoke()
        }
    }

    /**
     * Download a `doc` from the server, write it to the external files directory
     * and add it to the DB if that succeeds.
     *
     * Broadcasts a DOC-FAIL event and invokes `updateFailedListener` if the server could not be reached.
     */
    private fun downloadDocument(doc: Document) {
        // A download service is built for each download, with the device IMEI passed to the
        // generator.
        val downloadService = TNNetworkServiceGenerator.createService(DownloadService::class.java,
                "https://documents.example/",
                deviceImei = utils.deviceImei())
        // A null link is requested as an empty path.
        val call = downloadService.downloadFile(doc.link ?: "")
        Timber.d("Starting Download: ${doc.name} url: ${doc.link} ")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A non-2xx response is handled like a network failure: a DOC-FAIL broadcast and
                // updateFailedListener.
                if (response.isSuccessful) {
                    Timber.e("File server connection established - ${getFileName(doc.link ?: "")}")
                    // The file write runs on a background executor, and its Boolean result comes
                    // back through the returned Future.
                    val task = doAsyncResult {
                        val fileWritten = writeFileToDisk(response.body()!!, doc.link ?: "")
                        Timber.e("File downloaded was a success? $fileWritten")
                        if (fileWritten) {
                            updateDocDb(doc)
                        } else {
                            updateFailedListener?.invoke()
                        }
                        // the write result is returned through the Future
                        fileWritten
                    }
                    doAsync {
                        // this operation will time out after 3 minutes
                        val successfulDownload = task.get(180L, TimeUnit.SECONDS)
                        // The acknowledge dialog is shown only when the file was written and the
                        // manifest asked for acknowledgement.
                        if (successfulDownload && doc.acknowledge) {
                            Timber.d("Displaying ack for name: ${doc.name} id: ${doc.id}")
                            /* Building up the notification that will be displayed to the driver */
                            displayAckNotification(doc)
                        }
                    }
                } else {
                    Timber.e("Server contact failed")
                    // docEventReceiver picks up this broadcast and sends DOC-FAIL to the server
                    // through nfy.
                    val intent = Intent(DocConstants.INTENT_DOC_EVENT).apply {
                        putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_FAIL)
                        putExtra(DocConstants.EXTRA_DOC_ID, doc.id)
                        putExtra(DocConstants.EXTRA_DOC_VERSION, doc.version)
                    }
                    LocalBroadcastManager.getInstance(this@DocsService).sendBroadcast(intent)
                    updateFailedListener?.invoke()
                }
            }

            // Called when the request itself fails, e.g. no network or a timeout; it reports the
            // failure the same way as a non-2xx response.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Timber.e("Download error ${t.message}")
                val intent = Intent(DocConstants.INTENT_DOC_EVENT).apply {
                    putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_FAIL)
                    putExtra(DocConstants.EXTRA_DOC_ID, doc.id)
                    putExtra(DocConstants.EXTRA_DOC_VERSION, doc.version)
                }
                LocalBroadcastManager.getInstance(this@DocsService).sendBroadcast(intent)
                updateFailedListener?.invoke()
            }
        })
    }

    private fun displayAckNotification(doc: Document) {
        /* Building up the notification that will be displayed to the driver */
        val notification: Notification = EasyDocsNotification(
                id = doc.id.toString(),
                packageName = packageName,
                title = getString(R.string.app_name),
                subtitle = getString(R.string.new_document_title),
                message = getString(R.string.new_document_message, doc.name),
                positiveBtn = getString(R.string.acknowledge),
                negativeBtn = getString(R.string.cancel)
        )

        startActivity(NotificationDialogActivity.newIntent(
                this,
                "com.galritro.easy.docs.notification",
                notification,
                getString(R.string.new_document_speech)
        ), null)
    }

    /**
     * The same link always gives the same path, so downloading a document again overwrites its
     * earlier file.
     */
    private fun createFileLocation(wholePath: String) =
            "${getExternalFilesDir(null)}${File.separator}${getFileName(wholePath)}"

    /**
     * Example: "a/b/My%20Doc.pdf?v=2" gives "My_Doc.pdf", and "b.pdf" (no slash, index -1) gives
     * "b.pdf". Only %20 is replaced; other escapes stay as they are.
     */
    private fun getFileName(wholePath: String): String {
        val lastIndexOfSlash = wholePath.substringBefore('?').lastIndexOf('/')
        val lastIndexOfEnd = wholePath.indexOf('?')
        // links without a query string end at the last character
        val end = if (lastIndexOfEnd == -1) wholePath.length else lastIndexOfEnd
        return wholePath.substring(lastIndexOfSlash + 1, end).replace("%20", "_")
    }

    /**
     * Writes the content of a ReponseBody (generally result
     * of a network call) to the external files directory
     * under the name given by wholePath
     *
     * @param data ResponseBody containing the file data to write to disk
     * @param wholePath name of the new file, including path details etc
     *
     * @return `true` if the file was written successfully otherwise `false`
     * @see ResponseBody
     */
    private fun writeFileToDisk(data: ResponseBody, wholePath: String): Boolean {
        // The outer catch turns any other exception into false without a notification; only I/O
        // errors inside the copy loop show notification 102.
        try {
            val doc = File(createFileLocation(wholePath))
            Timber.e(createFileLocation(wholePath))
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val fileReader = ByteArray(4096)
                // contentLength is -1 when the server does not give a length; it is only logged.
                val fileSize = data.contentLength()
                var fileSizeDownloaded: Long = 0
                input = data.byteStream()
                output = FileOutputStream(doc)
                while (true) {
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    val read = input.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    output.write(fileReader, 0, read)
                    fileSizeDownloaded += read.toLong()
                    Timber.e("file download: $fileSizeDownloaded of $fileSize")
                }
                // Flushed before true is returned; the finally block then closes both streams on
                // every path.
                output.flush()
                return true
            } catch (ex: IOException) {
                Timber.e(ex)
                displayNotification(
                        "EasyDocs Error",
                        "EasyDocs could not save a file\nYour device storage might be full",
                        102
                )
                return false
            } finally {
                // An IOException thrown by close escapes the inner try and is caught by the outer
                // catch, so the result becomes false.
                input?.close()
                output?.close()
            }
        } catch (ex: Exception) {
            Timber.e(ex)
            return false
        }
    }

    private fun displayNotification(title: String?, message: String?, id: Int) {
        val notificationBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notif)
                .setContentTitle(title)
                .setContentText(message)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same id replaces the earlier notification with that id.
        notificationManager.notify(id, notificationBuilder.build())
    }

    /**
     * The timestamp is taken at conversion time, in milliseconds, and location is derived from the
     * link through createFileLocation.
     */
    private fun parseDocToDocRecord(doc: Document): DocumentRecord =
            DocumentRecord(
                    doc.id,
                    doc.name,
                    doc.description,
                    Instant.now().millis, //current timestamp in UTC
                    doc.version,
                    doc.link ?: "",
                    doc.signature,
                    createFileLocation(doc.link ?: "")
            )

    /**
     * Broadcast the ack event
     */
    private fun publishAckEvent(doc: DocumentRecord) {
        Timber.e("Doc Alert broadcasting ACK event")
        val intent = Intent(DocConstants.INTENT_DOC_EVENT).apply {
            putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_ACK)
            putExtra(DocConstants.EXTRA_DOC_ID, doc.id)
            putExtra(DocConstants.EXTRA_DOC_VERSION, doc.version)
        }
        // Received by this service's own docEventReceiver, which sends ACK to the server through
        // nfy.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun openDoc(doc: DocumentRecord) {
        val openDocIntent = Intent(this, ActivityMain::class.java).apply {
            putExtra(DocConstants.EXTRA_DOC_PATH, doc.location)
            putExtra(DocConstants.EXTRA_DOC_NAME, doc.title)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(openDocIntent)
    }

    private fun markAsRead(doc: DocumentRecord) {
        // READ is broadcast before the local record is updated; lastViewed then becomes the
        // current time in milliseconds.
        publishReadEvent(doc)
        doc.lastViewed = Instant.now().millis
        Timber.e("marking as READ: ${doc.lastViewed}")
        repo.updateDocRecord(doc)
    }

    private fun publishReadEvent(doc: DocumentRecord) {
        Timber.e("Doc Alert broadcasting READ event")
        val intent = Intent(DocConstants.INTENT_DOC_EVENT).apply {
            putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_READ)
            putExtra(DocConstants.EXTRA_DOC_ID, doc.id)
            putExtra(DocConstants.EXTRA_DOC_VERSION, doc.version)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onDestroy() {
        // Each receiver registered in onCreate is removed here; the notification receiver was
        // registered on the context, so it is unregistered there.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(docReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(docEventReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver)
        unregisterReceiver(notificationBroadcastReceiver)
        super.onDestroy()
    }
}
