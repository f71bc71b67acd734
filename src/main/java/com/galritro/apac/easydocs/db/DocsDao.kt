/*
 * Room data access for document records and their folder links: inserts, deletes by entity or id,
 * live and blocking lookups, and a join of documents with their folders.
 */
package com.galritro.apac.easydocs.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord

@Dao
interface DocsDao {

    @Insert
    fun insert(doc: DocumentRecord)

    @Insert
    fun insertFolderDocs(fd: DatabaseDataHolder.FoldersDocs)

    @Delete
    fun delete(doc: DocumentRecord)

    @Query("DELETE from documentTable where id = :id")
    fun delete(id: Int)

    @Query("select * from documentTable")
    fun getAll(): LiveData<List<DocumentRecord>>

    /**
     * LEFT JOINs keep documents that have no folder; a document linked to several folders appears
     * once per link.
     */
    @Query("select * from documentTable LEFT JOIN foldersDocsTable ON foldersDocsTable.docId = documentTable.id LEFT JOIN folderTable ON folderTable.name = foldersDocsTable.nameFolderFk")
    fun getAllWithAssignedFolder(): List<DatabaseDataHolder.DocumentFolderPair>

    @Query("SELECT * FROM documentTable WHERE id = :id")
    fun find(id: Int): LiveData<DocumentRecord>

    /**
     * Blocking twin of find; the database builder does not allow main-thread queries, so callers
     * need a background thread.
     */
    @Query("SELECT * FROM documentTable WHERE id = :id")
    fun findSync(id: Int): DocumentRecord

    @Update
    fun update(doc: DocumentRecord)

    @Query("SELECT * FROM foldersDocsTable where docId =:docId")
    fun getAllFoldersByDocId(docId: Int): List<DatabaseDataHolder.FoldersDocs>

    /**
     * Deletes by primary key first so that insert, with the default abort-on-conflict strategy,
     * does not fail on an existing id; the two steps are not wrapped in a transaction.
     */
    fun deleteThenInsert(doc: DocumentRecord){
        delete(doc)
        insert(doc)
    }


}
