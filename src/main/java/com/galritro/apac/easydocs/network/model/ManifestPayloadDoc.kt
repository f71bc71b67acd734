/*
 * Holds the local document fields that DocsProtocol turns into one entry of the manifest's
 * Documents array.
 */
package com.galritro.apac.easydocs.network.model

data class ManifestPayloadDoc(
    val Id: Int,
    val Version: Int,
    val Name: String,
    val Signature: String,
    val Description: String?,
    val Acknowledge: Boolean,
    val Folders: ArrayList<String>
)
