package com.galritro.apac.common.net

/**
 * One message on the comms link: headers say what it is (messageType), body is its JSON text.
 */
class CommsMessage(val id: String) {
    var routingKey: String? = null
    var headers: Map<String, Any?>? = null
    var body: ByteArray? = null
}

interface CommsPublisher {
    fun publish(msg: CommsMessage)
}
