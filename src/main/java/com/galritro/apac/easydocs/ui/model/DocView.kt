/*
 * Immutable data class for one document row; equality compares every field.
 */
package com.galritro.apac.easydocs.ui.model

data class DocView(
    val id: Int,
    val title: String,
    val desc: String?,
    val dateAdded: Long,
    val read: Boolean,
    val location: String?,
    val dateLastRead: Long?
)
