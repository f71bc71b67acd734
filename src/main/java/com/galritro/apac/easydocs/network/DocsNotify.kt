/*
 * Connects the messaging channel to the rest of the app for the document service. After onInit
 * hands in the publisher, a connect with registration sends registration and config requests. If
 * the service is enabled and a user is logged in, it also sends a manifest request built from the
 * locally stored documents. Replies of type "transtech.document" are parsed as a manifest, each
 * listed document is sent out as a local broadcast, and optional callbacks report start, reply and
 * empty results.
 */
package com.galritro.apac.easydocs.network

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsPublisher
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.db.DocsRepo
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.Folder
import com.galritro.apac.easydocs.network.model.DocManifest
import com.galritro.apac.easydocs.network.model.Document
import com.galritro.apac.easydocs.network.model.ManifestPayloadDoc
import com.galritro.apac.easydocs.util.SERVICE_CODE

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

class DocsNotify(val context: Context): CommsNotify{
  private val commonProto: CommonProtocol = CommonProtocol(context)
  internal val protocol: DocsProtocol = DocsProtocol(context)
  internal val repo: DocsRepo = DocsRepo(context)
  /**
   * Stays null until onInit runs; every publish goes through ?., so requests made before then are
   * silently dropped.
   */
  internal var publisher: CommsPublisher? = null
  /**
   * Set on a background thread by requestMFT; reading it before the first manifest request throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var docRecords: List<ManifestPayloadDoc>

  var nfyEmptyMFTResponseListener: (() -> Unit)? = null
  var nfyUpdateConnectedListener: (() -> Unit)? = null
  var nfyUpdateStartedListener: (() -> Unit)? = null

  override fun onInit(p: CommsPublisher) {
    this.publisher = p
  }

  override fun onConnect(sendReg: Boolean): Boolean {
    Timber.e("Comms Connected")
    if (sendReg) {
      requestRegistration()
      requestConfig()

      // request document manifest
      doAsync {
        val isServiceEnabled = repo.isServiceEnabledSync()
        uiThread {
          if (isServiceEnabled) {
            var loginResult = TNUserManager.getLoggedInUser(context) != null
            Timber.i("Check if user is login before requesting manifest: $loginResult")
            if (loginResult) requestMFT()
          } else {
            Timber.e("EasyDocs service is not enabled for this device")
          }
        }
      }
    }
    return sendReg
  }

  override fun onDisconnect() {
    Timber.e("Comms Disconnected")
  }

  override fun onMessage(msg: CommsMessage) {
    val headers = msg.headers
    // A missing header map or key becomes the string "null", which matches no case below, so such
    // messages are only logged.
    val messageType = headers?.get("messageType").toString()
    Timber.e("Received message: $messageType, routing-key:${msg.routingKey}, body: ${msg.body}")

    when (messageType.toLowerCase()) {
      "transtech.document" -> handleResponse(msg)
    }
  }

  override fun requestRegistration() {
    publisher?.publish(commonProto.registrationReq())
  }

  override fun requestConfig(externalServices: ArrayList<String>) {
    // Ignores externalServices and always asks for this app's own service code only.
    publisher?.publish(commonProto.configReq(arrayOf(SERVICE_CODE)))
  }

  override fun requestConfigOnRequestedService(serviceCode: String, externalServices: ArrayList<String>) {
    if (serviceCode == SERVICE_CODE) {
      requestConfig(externalServices)
    }
  }

  fun requestMFT() {
    // Fires before the database read, so the start is reported before the request is published.
    nfyUpdateStartedListener?.invoke()
    Timber.e("Requesting documents manifest")
    doAsync {
      val documentFolderPairs = repo.getAllDocumentsEager()
      Timber.i("Payload size" + documentFolderPairs.size)
      docRecords = toManifestPayloadDoc(documentFolderPairs)
      uiThread {
        publisher?.publish(protocol.docsMFTReq(docRecords))
      }
    }
  }

  fun publishEvent(docId: Int, docVersion: Int, eventType: String) {
    Timber.e("Publishing documents $eventType Event")
    publisher?.publish(protocol.docsEvents(docId, docVersion, eventType))
  }

  internal fun toManifestPayloadDoc(documents: List<DatabaseDataHolder.DocumentFolderPair>): ArrayList<ManifestPayloadDoc> {
    // groupDocuments turns the document-folder pairs into entries that each carry one document and
    // a list of folders, and each entry becomes one payload record.
    val groupedDocuments = DatabaseDataHolder.groupDocuments(documents)
    val manifestPayloadDocs = arrayListOf<ManifestPayloadDoc>()

    groupedDocuments.forEach {
      manifestPayloadDocs.add(
          ManifestPayloadDoc(it.document.id, it.document.version, it.document.title,
              it.document.signature, it.document.desc, it.document.toAck,
              getFoldersList(it.folders)))
    }
    return manifestPayloadDocs
  }

  private fun getFoldersList(folders: List<Folder>): ArrayList<String> {
    val folderList = arrayListOf<String>()
    folders.forEach { folderList.add(it.name) }
    return folderList
  }


  private fun handleResponse(msg: CommsMessage) {
    val header = msg.headers
    val body = msg.body?.let { String(it, Charsets.UTF_8) }

    // A null or empty body makes Gson return null, which is handled the same way as an empty
    // manifest.
    val docManifest = Gson().fromJson<DocManifest?>(body, DocManifest::class.java)
    Timber.e("Header: $header")
    Timber.e("Body: $body")
    // Reported for every reply, whether or not it parses, before any document is handled.
    nfyUpdateConnectedListener?.invoke()
    if (docManifest != null) {
      // One error broadcast is sent if any document carries an error message; all documents are
      // still processed afterwards.
      docManifest.documents.any {
        it.errorMsg != null
      }.also {
        if (it) {
          broadcastError(context.getString(R.string.download_error_title), context.getString(R.string.download_error_msg))
        }
      }
      if (docManifest.documents.isEmpty()) {
        nfyEmptyMFTResponseListener?.invoke()
      }
      docManifest.documents.forEach {
        Timber.e("Document name: ${it.name} | ${it.command} | Link is ${it.link}")
        process(it)
      }
    } else {
      nfyEmptyMFTResponseListener?.invoke()
    }
  }

  private fun broadcastError(title: String, msg: String) {
    val intent = Intent(DocConstants.INTENT_DOC_ERROR)
    intent.putExtra(DocConstants.EXTRA_ERROR_TITLE, title)
    intent.putExtra(DocConstants.EXTRA_ERROR_MSG, msg)
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
  }

  private fun process(doc: Document) {
    val intent = Intent(DocConstants.INTENT_DOC_MFT)
    // Each document goes out as its own broadcast, so receivers handle one manifest entry per
    // intent.
    intent.putExtra(DocConstants.EXTRA_DOC, doc)
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
  }

}
