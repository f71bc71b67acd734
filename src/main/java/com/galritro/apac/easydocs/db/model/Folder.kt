package com.galritro.apac.easydocs.db.model

/**
 * Equality uses only name; renaming a folder used as a map key breaks lookups.
 */
data class Folder(
    var name: String
)
