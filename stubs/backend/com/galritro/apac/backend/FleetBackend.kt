/*
 * Stand-in for the fleet backend: the comms server (TCP, one JSON object per line:
 * {"id","routingKey","headers","body"}), the service config, the document catalog and the HTTP
 * file server, on 127.0.0.1. Its answers are computed from what the device sends and from
 * config.json, catalog.json and files/ in its data folder. It records every message it receives.
 */
package com.galritro.apac.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.io.Writer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FleetBackend(private val dataDir: File, private val commsPort: Int = 7701, private val filesPort: Int = 7702) {

    /** Every message body received, with its "messageType" added. */
    val received = CopyOnWriteArrayList<JsonObject>()
    /** Every manifest reply sent. */
    val manifests = CopyOnWriteArrayList<JsonObject>()
    private val devices = CopyOnWriteArrayList<Pair<Socket, Writer>>()
    private val gson = Gson()
    private lateinit var comms: ServerSocket
    private var files: HttpServer? = null

    fun start(): FleetBackend {
        comms = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), commsPort))
        }
        Thread({ acceptDevices() }, "backend-comms").apply { isDaemon = true }.start()
        startFiles()
        println("backend: comms on 127.0.0.1:$commsPort, files on 127.0.0.1:$filesPort, data in $dataDir")
        return this
    }

    fun startFiles() {
        files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), filesPort), 0).apply {
            createContext("/files/") { exchange ->
                val file = File(dataDir, "files/" + exchange.requestURI.path.substringAfterLast('/'))
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    fun stopFiles() {
        files?.stop(0)
        files = null
    }

    fun stop() {
        stopFiles()
        if (::comms.isInitialized) comms.close()
        devices.forEach { it.first.close() }
    }

    fun events(recordType: String) = received.filter { it.get("RecordType")?.asString == recordType }

    /** Asks every connected device to fetch its config for the service again. */
    fun requestConfigRefresh(serviceCode: String) =
        devices.forEach { send(it.second, "transtech.config.refresh", JsonObject().apply { addProperty("ServiceCode", serviceCode) }) }

    private fun acceptDevices() {
        while (!comms.isClosed) {
            val socket = try { comms.accept() } catch (e: Exception) { return }
            val device = socket to socket.getOutputStream().bufferedWriter()
            devices.add(device)
            Thread({
                try {
                    socket.getInputStream().bufferedReader().forEachLine { handle(device.second, it) }
                } catch (e: Exception) {
                    // the device went away
                }
                devices.remove(device)
            }, "backend-device").apply { isDaemon = true }.start()
        }
    }

    private fun handle(out: Writer, line: String) {
        val msg = JsonParser.parseString(line).asJsonObject
        val type = msg.getAsJsonObject("headers").get("messageType").asString
        val body = JsonParser.parseString(msg.get("body").asString).asJsonObject
        body.addProperty("messageType", type)
        received.add(body)
        println("backend: received $type ${body.get("RecordType")?.asString} ${body.get("DocumentRef") ?: ""}")
        when {
            type == "transtech.config.request" -> send(out, "transtech.config", config(body))
            type == "transtech.document" && body.get("RecordType").asString == "DOC-MFT" -> send(out, type, manifest(body).also { manifests.add(it) })
        }
    }

    private fun config(request: JsonObject): JsonObject {
        val environment = request.get("Environment").asString
        val enabled = readJson("config.json").asJsonObject.getAsJsonObject(environment)
        val services = JsonArray()
        request.getAsJsonArray("Services").forEach { code ->
            services.add(JsonObject().apply {
                add("Code", code)
                addProperty("Enabled", enabled?.get(code.asString)?.asBoolean ?: false)
            })
        }
        return JsonObject().apply {
            addProperty("Environment", environment)
            add("Services", services)
        }
    }

    /**
     * The commands that bring the device's documents in step with the catalog.
     */
    private fun manifest(request: JsonObject): JsonObject {
        val onDevice = request.getAsJsonArray("Documents").map { it.asJsonObject }.associateBy { it.get("Id").asInt }
        val catalog = readJson("catalog.json").asJsonArray.map { it.asJsonObject }
        val commands = JsonArray()
        for (entry in catalog) {
            val id = entry.get("Id").asInt
            val device = onDevice[id]
            val file = File(dataDir, "files/" + entry.get("File").asString)
            if (!file.isFile) {
                commands.add(document(entry, "ERROR", null, "", "File ${file.name} is missing on the server"))
                continue
            }
            val signature = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            val link = "http://127.0.0.1:$filesPort/files/${file.name}"
            when {
                device == null -> commands.add(document(entry, "ADD", link, signature))
                device.get("Signature").asString != signature -> commands.add(document(entry, "UPDATE", link, signature))
                device.get("Version").asInt != entry.get("Version").asInt -> commands.add(document(entry, "UPDATE", null, signature))
                device.get("Folders").asJsonArray.map { it.asString }.toSet() != entry.get("Folders").asJsonArray.map { it.asString }.toSet() ->
                    commands.add(document(entry, "ADD", null, signature))
            }
        }
        val catalogIds = catalog.map { it.get("Id").asInt }.toSet()
        onDevice.filterKeys { it !in catalogIds }.values.forEach { device ->
            commands.add(document(device, "DELETE", null, device.get("Signature").asString))
        }
        return JsonObject().apply {
            addProperty("RecordType", "DOC-MFT")
            add("DeviceId", request.get("DeviceId"))
            add("DriverId", request.get("DriverId"))
            addProperty("EventDateTime", java.time.OffsetDateTime.now().toString())
            add("Documents", commands)
        }
    }

    private fun document(entry: JsonObject, command: String, link: String?, signature: String, error: String? = null) =
        JsonObject().apply {
            for (key in listOf("Id", "Version", "Name", "Description", "Acknowledge", "Folders")) add(key, entry.get(key))
            addProperty("Command", command)
            addProperty("Link", link)
            addProperty("Signature", signature)
            addProperty("ErrorMsg", error)
        }

    private fun send(out: Writer, type: String, body: JsonObject) {
        val msg = mapOf(
            "id" to UUID.randomUUID().toString(),
            "routingKey" to "device",
            "headers" to mapOf("messageType" to type, "messageFormat" to "application/json"),
            "body" to body.toString()
        )
        synchronized(out) {
            out.write(gson.toJson(msg) + "\n")
            out.flush()
        }
    }

    private fun readJson(name: String) = JsonParser.parseString(File(dataDir, name).readText())
}

/** Runs the backend until it is killed; the data folder is the first argument. */
fun main(args: Array<String>) {
    FleetBackend(File(args.getOrElse(0) { "stubs/backend/data" })).start()
    Thread.currentThread().join()
}
