/*
 * Room data access for folders: insert with replace on conflict, delete, live lists, and joins
 * from folders to their linked documents.
 */
package com.galritro.apac.easydocs.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.db.model.Folder

@Dao
interface FolderDao {

    /**
     * A row that conflicts on a unique key is replaced instead of aborting the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(folder: Folder)

    @Delete
    fun delete(folder: Folder)

    @Query("select * from folderTable")
    fun getAll(): LiveData<List<Folder>>

    /**
     * LIKE comparison, so the name argument may carry wildcards and matches ASCII letters
     * regardless of case.
     */
    @Query("select * from foldersDocsTable INNER JOIN documentTable ON documentTable.id = foldersDocsTable.docId where nameFolderFk like :name")
    fun getDocsForFolder(name: String): LiveData<List<DocumentRecord>>

    @Transaction
    @Query("select * from folderTable LEFT JOIN foldersDocsTable ON foldersDocsTable.nameFolderFk = folderTable.name LEFT JOIN documentTable ON documentTable.id = foldersDocsTable.docId")
    fun getAllFolderWithAssignedDocs(): LiveData<List<DatabaseDataHolder.FolderDocumentPair>>

    @Query("select * from folderTable where name = :name")
    fun find(name: String): Folder


}
