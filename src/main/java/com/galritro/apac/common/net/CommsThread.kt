/*
 * Runs the device's side of the comms link on its own thread: run connects, reads one line at a
 * time and dispatches it, and after any drop waits RETRY_MS or a wake-up before connecting again,
 * until close. publish may be called from other threads; it writes under the object's lock and
 * drops the message while no writer exists. Incoming config replies go into CommonDatabase, a
 * refresh request goes back to CommsNotify as a request for that one service, and everything else
 * reaches CommsNotify.onMessage. reconnect and close both work by closing the socket so the
 * blocked read ends.
 */
package com.galritro.apac.common.net

import android.content.Context

import com.galritro.apac.common.R
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.ServiceConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.io.Writer
import java.net.Socket
import java.util.UUID

import timber.log.Timber

/**
 * Keeps one TCP connection to the comms server (host:port from R.string.comms_server), one JSON
 * object per line: {"id", "routingKey", "headers", "body"}. It reconnects when the link drops,
 * stores config replies in CommonDatabase and hands every other message to the CommsNotify.
 */
class CommsThread(private val context: Context, private val notify: CommsNotify) : Thread("CommsThread"), CommsPublisher {

    private val gson = Gson()
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: Writer? = null
    @Volatile private var running = true
    @Volatile private var reconnectNow = false
    private val wake = Object()

    /**
     * True from the moment the writer is set until the drop handling clears it.
     */
    fun isConnected(): Boolean = writer != null

    /** Drops the link; the thread connects again at once. */
    fun reconnect() {
        // Set before closing the socket so the loop skips its retry wait.
        reconnectNow = true
        socket?.close()
        synchronized(wake) { wake.notifyAll() }
    }

    /** Ends the thread for good. */
    fun close() {
        running = false
        socket?.close()
        synchronized(wake) { wake.notifyAll() }
    }

    override fun publish(msg: CommsMessage) {
        val line = gson.toJson(mapOf(
            "id" to msg.id,
            "routingKey" to msg.routingKey,
            "headers" to msg.headers,
            "body" to msg.body?.let { String(it, Charsets.UTF_8) }
        ))
        synchronized(this) {
            val w = writer
            if (w == null) {
                Timber.w("Comms not connected, dropped ${msg.headers?.get("messageType")}")
                return
            }
            try {
                w.write(line + "\n")
                w.flush()
            } catch (e: IOException) {
                Timber.e("Comms publish failed: ${e.message}")
            }
        }
    }

    override fun run() {
        notify.onInit(this)
        // Expects host:port; a value without a colon fails the destructuring and ends the thread
        // before any connection.
        val (host, port) = context.getString(R.string.comms_server).split(":")
        while (running) {
            try {
                Socket(host, port.toInt()).use { s ->
                    socket = s
                    val reader = s.getInputStream().bufferedReader()
                    writer = s.getOutputStream().bufferedWriter()
                    Timber.i("Comms connected to $host:$port")
                    notify.onConnect(true)
                    while (true) {
                        // A null line means the server closed the stream, which ends the read loop
                        // and the connection.
                        receive(reader.readLine() ?: break)
                    }
                }
            } catch (e: Exception) {
                Timber.d("Comms link: ${e.message}")
            }
            socket = null
            // Only a link that got as far as a writer reports onDisconnect, so a failed connect
            // attempt reports nothing.
            if (writer != null) {
                synchronized(this) { writer = null }
                notify.onDisconnect()
            }
            synchronized(wake) {
                // Waits up to RETRY_MS unless reconnect already asked for an immediate retry or
                // close stopped the thread; the flag is cleared either way so the next drop waits
                // again.
                if (running && !reconnectNow) wake.wait(RETRY_MS)
                reconnectNow = false
            }
        }
    }

    private fun receive(line: String) {
        try {
            val json = JsonParser.parseString(line).asJsonObject
            val msg = CommsMessage(json.get("id")?.asString ?: UUID.randomUUID().toString())
            msg.routingKey = json.get("routingKey")?.takeIf { !it.isJsonNull }?.asString
            @Suppress("UNCHECKED_CAST")
            msg.headers = gson.fromJson(json.get("headers"), Map::class.java) as Map<String, Any?>?
            msg.body = json.get("body")?.takeIf { !it.isJsonNull }?.asString?.toByteArray()
            // Parsed only when a branch reads it, so messages passed straight to onMessage need no
            // JSON body.
            val body by lazy { JsonParser.parseString(String(msg.body!!, Charsets.UTF_8)).asJsonObject }
            when (msg.headers?.get("messageType")) {
                CommonProtocol.MESSAGE_TYPE_CONFIG -> storeConfig(body)
                CommonProtocol.MESSAGE_TYPE_CONFIG_REFRESH -> notify.requestConfigOnRequestedService(body.get("ServiceCode").asString)
                else -> notify.onMessage(msg)
            }
        } catch (e: Exception) {
            Timber.e("Comms message not handled: ${e.message}")
        }
    }

    private fun storeConfig(body: JsonObject) {
        val dao = CommonDatabase.get(context).configDao()
        val environment = body.get("Environment").asString
        body.getAsJsonArray("Services").forEach {
            val service = it.asJsonObject
            // Rows are replaced per environment and code, so a reply changes the services it lists
            // and leaves the others as they were.
            dao.insert(ServiceConfig(environment, service.get("Code").asString, service.get("Enabled").asBoolean))
        }
    }

    companion object {
        private const val RETRY_MS = 2000L
    }
}
