/*
 * Callback contract for a comms layer: lifecycle hooks for init, connect, disconnect and incoming
 * messages, plus outgoing requests for config and registration.
 */
package com.galritro.apac.common.net

import java.util.ArrayList

import org.json.JSONException

interface CommsNotify {
    fun onInit(p: CommsPublisher)

    @Throws(JSONException::class)
    fun onConnect(sendReg: Boolean): Boolean

    fun onDisconnect()

    @Throws(JSONException::class)
    fun onMessage(msg: CommsMessage)

    //Requests
    fun requestConfig(
        externalServices: ArrayList<String> = ArrayList()
    )

    /**
     * Config request scoped to one service code; the external services list defaults to empty.
     */
    fun requestConfigOnRequestedService(
        serviceCode: String,
        externalServices: ArrayList<String> = ArrayList()
    )

    @Throws(JSONException::class)
    fun requestRegistration()
}
