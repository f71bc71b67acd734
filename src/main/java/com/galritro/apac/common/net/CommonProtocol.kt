/*
 * Builds the registration and config-request messages the comms link publishes. Both start from
 * the same device record (record type, device id, logged-in driver id, environment, current time)
 * and are wrapped by message, which gives each a fresh random id, JSON headers with its type, and
 * a routing key made of the app's label in lower case plus the route.
 */
package com.galritro.apac.common.net

import android.content.Context

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils

import java.util.Locale
import java.util.UUID

import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * The requests every fleet app sends: registration of the device and config of its services.
 */
class CommonProtocol(private val context: Context) {
    private val utils = Utils(context)

    fun registrationReq(): CommsMessage {
        val obj = deviceRecord("REGISTRATION")
        obj.put("ApplicationName", utils.applicationName())
        return message(MESSAGE_TYPE_REGISTRATION, "registration", obj)
    }

    /**
     * Example: codes ["A", "B"] put "Services":["A","B"] into the body, the services whose config
     * the server should return.
     */
    fun configReq(serviceCodes: Array<String>): CommsMessage {
        val obj = deviceRecord("CONFIG-REQ")
        obj.put("Services", JSONArray(serviceCodes.toList()))
        return message(MESSAGE_TYPE_CONFIG_REQUEST, "config", obj)
    }

    /**
     * With no driver logged in the id is null, and JSONObject.put with a null value removes the
     * key, so the record then carries no DriverId.
     */
    private fun deviceRecord(recordType: String) = JSONObject()
        .put("RecordType", recordType)
        .put("DeviceId", utils.deviceImei())
        .put("DriverId", TNUserManager.getLoggedInUser(context)?.id)
        .put("Environment", utils.environment())
        .put("EventDateTime", DateTime.now().toString())

    private fun message(type: String, route: String, obj: JSONObject) = CommsMessage(UUID.randomUUID().toString()).apply {
        body = obj.toString().toByteArray()
        headers = mapOf("messageId" to id, "messageType" to type, "messageFormat" to "application/json")
        // Example: an app labelled "Easy Docs" and the route "config" give the routing key "easy
        // docs.config"; the label's space is kept.
        routingKey = utils.applicationName().lowercase(Locale.getDefault()) + "." + route
    }

    companion object {
        const val MESSAGE_TYPE_REGISTRATION = "transtech.registration"
        const val MESSAGE_TYPE_CONFIG_REQUEST = "transtech.config.request"
        /** Server -> device: the config of the services asked for. */
        const val MESSAGE_TYPE_CONFIG = "transtech.config"
        /** Server -> device: ask again for the config of one service. */
        const val MESSAGE_TYPE_CONFIG_REFRESH = "transtech.config.refresh"
    }
}
