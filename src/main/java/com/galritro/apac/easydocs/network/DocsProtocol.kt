/*
 * Builds the JSON messages the app sends about documents: a DOC-MFT manifest listing the documents
 * held on the device, and one-document event records. Both carry the device id, the logged-in
 * driver id, the current time, the current GPS fix and the odometer from the App's GPS. Each is
 * wrapped in a CommsMessage with the same fixed headers and a routing key made from the
 * application name plus ".document". The context must be the App instance, since the constructor
 * casts it.
 */
package com.galritro.apac.easydocs.network

import android.content.Context

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.easydocs.App
import com.galritro.apac.easydocs.network.model.ManifestPayloadDoc

import java.util.Locale
import java.util.UUID

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class DocsProtocol(context: Context) {
    val mContext = context
    /**
     * Throws ClassCastException at construction if any other Context is passed.
     */
    private val appGps = (context as App).appGPS
    val utils = Utils(context)

    fun docsMFTReq(localDocs: List<ManifestPayloadDoc>): CommsMessage {
        // Returned empty if building the manifest message fails
        val message =  CommsMessage(UUID.randomUUID().toString())
        // Converted before the try, so an exception while converting reaches the caller instead of
        // producing the fallback message.
        var docList = localDocs.toJsonArrayFromList()

        try {
            val manifestMessage = CommsMessage(UUID.randomUUID().toString())
            Timber.e("The available documents are - " + localDocs.size)

            val obj = JSONObject()
            obj.put("RecordType", "DOC-MFT")
            obj.put("DeviceId", utils.deviceImei())
            obj.put("EventDateTime", DateTime.now().toString())
            // With no logged-in user the id is null, and org.json's put with a null value leaves
            // DriverId out of the object.
            obj.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
            obj.put("Documents", docList)
            obj.put("GPS", utils.toJsonGps(AppGps.currentGps()))
            obj.put("Odo", appGps.odo)

            // Backslashes are removed only from this log text; the body below is built separately.
            Timber.e("Object is " + obj.toString().replace("\\", ""))


            // JSONObject.toString escapes "/" as "\/"; only that escape is undone, so plain slashes
            // go out and every other escape stays.
            manifestMessage.body = obj.toString().replace("\\/", "/").toByteArray()
            manifestMessage.headers = mapOf(
                "messageId" to UUID.randomUUID().toString(),
                "applicationName" to "Easydocs",
                "applicationVersion" to "1.8.7",
                "messageType" to "transtech.document",
                "messageVersion" to "1.0.0",
                "messageFormat" to "application/json"
            )
            // For example, an application name of "EasyDocs" gives "easydocs.document"; lowercase
            // uses the device's default locale.
            manifestMessage.routingKey = utils.applicationName().lowercase(Locale.getDefault()) + ".document"
            return manifestMessage

        } catch (e: Exception) {
            // After logging, control falls through to return the fallback, which gets no body,
            // headers or routing key here.
            Timber.e(e)
        }
        return message
    }

    /**
     * The event string is sent as RecordType. Unlike the manifest, the body keeps org.json's "\/"
     * escapes. No exception is caught here.
     */
    fun docsEvents(docId: Int, docVersion: Int, event: String): CommsMessage {
        var message = CommsMessage(UUID.randomUUID().toString())

        val obj = JSONObject()
        obj.put("DeviceId", utils.deviceImei())
        obj.put("DriverId", TNUserManager.getLoggedInUser(mContext)?.id)
        obj.put("RecordType", event)
        obj.put("EventDateTime", DateTime.now().toString())
        obj.put("DocumentRef", docId)
        obj.put("DocumentVer", docVersion)
        obj.put("GPS", utils.toJsonGps(AppGps.currentGps()))
        obj.put("Odo", appGps.odo)

        message.body = obj.toString().toByteArray()
        message.headers = mapOf(
            "messageId" to UUID.randomUUID().toString(),
            "applicationName" to "Easydocs",
            "applicationVersion" to "1.8.7",
            "messageType" to "transtech.document",
            "messageVersion" to "1.0.0",
            "messageFormat" to "application/json"
        )
        message.routingKey = utils.applicationName().lowercase(Locale.getDefault()) + ".document"

        return message
    }

    /**
     * Keeps list order, and an empty list gives an empty array. Each entry's Folders strings are
     * copied into their own JSONArray.
     */
    private fun List<ManifestPayloadDoc>.toJsonArrayFromList() : JSONArray {
        var docList = JSONArray()
        this.forEach {
            val folderList = JSONArray()
            it.Folders.forEach { folder ->
                folderList.put(folder)
            }
            val obj = JSONObject()
            obj.put("Id", it.Id)
            obj.put("Version", it.Version)
            obj.put("Name", it.Name)
            obj.put("Signature", it.Signature)
            // A null Description is sent as an empty string, so the key is always present.
            obj.put("Description", it.Description ?: "")
            obj.put("Acknowledge", it.Acknowledge)
            obj.put("Folders", folderList)

            docList.put(obj)
        }
        return docList
    }
}
