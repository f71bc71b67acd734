package com.galritro.apac.easydocs.network.model

/**
 * Property names match the JSON keys of the DOC-MFT record.
 */
data class DocManifest(
    val DeviceId: String,
    val Documents: List<Document>,
    val DriverId: String,
    val EventDateTime: String,
    val RecordType: String
)
