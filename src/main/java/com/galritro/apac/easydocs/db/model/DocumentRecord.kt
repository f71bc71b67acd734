/*
 * Defines the Room row for a document. The primary constructor defaults toAck to true, while the
 * ignored secondary constructor passes false for toAck.
 */
package com.galritro.apac.easydocs.db.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "documentTable")
data class DocumentRecord constructor(
    @PrimaryKey val id: Int,
    val title: String,
    val desc: String?,
    val date: Long,
    val version: Int,
    val link: String,
    val signature: String,
    val location: String?,
    var lastViewed: Long? = null,
    val toAck: Boolean = true,
    val isAcknowledged: Boolean = false,
    var isDownloaded: Boolean = false
) {
    @Ignore constructor(id: Int, title: String, desc: String?, date: Long, version: Int, link: String, signature: String, location: String?): this(id, title, desc, date, version, link, signature, location, null, false, false, false)
}
