/*
 * Room folder entity, keyed and compared solely by name.
 */
package com.galritro.apac.easydocs.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folderTable")
data class Folder(
    @PrimaryKey var name: String
)
