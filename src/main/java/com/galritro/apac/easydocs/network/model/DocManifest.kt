package com.galritro.apac.easydocs.network.model

import com.google.gson.annotations.SerializedName

/**
 * Each property is read from the JSON key of the DOC-MFT record that its annotation names.
 */
data class DocManifest(
    @SerializedName("DeviceId") val deviceId: String,
    @SerializedName("Documents") val documents: List<Document>,
    @SerializedName("DriverId") val driverId: String,
    @SerializedName("EventDateTime") val eventDateTime: String,
    @SerializedName("RecordType") val recordType: String
)
