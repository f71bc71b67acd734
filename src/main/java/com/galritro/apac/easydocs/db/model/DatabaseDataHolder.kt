/*
 * Turns flat Room join rows, each a folder or document with a possibly null partner, into one
 * entry per folder or per document. Linked maps keep each entry in the order its first row
 * appears. groupFolders drops folders left with no documents, while groupDocuments keeps documents
 * that have no folders. FoldersDocs is the link table, and deleting a document cascades to its
 * links.
 */
package com.galritro.apac.easydocs.db.model

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey

class DatabaseDataHolder {
    companion object {
        fun groupFolders(foldersAndDocs: List<FolderDocumentPair>): List<FoldersAndItsDocuments> {
            val foldersAndItsDocuments = mutableListOf<FoldersAndItsDocuments>()
            // Folder equality comes from its data-class name, so rows (A,d1),(A,null),(B,null)
            // give A:[d1] and B:[], and B is then filtered out.
            val foldersDocumentsMap = linkedMapOf<Folder, MutableList<DocumentRecord?>>()

            for (foldersAndDoc in foldersAndDocs) {
                foldersDocumentsMap.getOrPut(foldersAndDoc.folder) { mutableListOf() }
                        .add(foldersAndDoc.document)
            }

            for ((folder, documents) in foldersDocumentsMap) {
                foldersAndItsDocuments.add(FoldersAndItsDocuments(folder,
                        documents.filterNotNull()))

            }

            return foldersAndItsDocuments.filter { it.documents.isNotEmpty() }
        }

        fun groupDocuments(documentAndFolders: List<DocumentFolderPair>): List<DocumentAndItsFolders> {
            val documentsAndItsFolders = mutableListOf<DocumentAndItsFolders>()
            // DocumentRecord equality compares every field, so two rows with the same id but a
            // different lastViewed become separate entries.
            val documentsFoldersMap = linkedMapOf<DocumentRecord, MutableList<Folder?>>()

            for (documentAndFolder in documentAndFolders) {
                documentsFoldersMap.getOrPut(documentAndFolder.document) { mutableListOf() }
                        .add(documentAndFolder.folder)
            }

            for ((document, folders) in documentsFoldersMap) {
                documentsAndItsFolders.add(DocumentAndItsFolders(document, folders.filterNotNull()))
            }

            return documentsAndItsFolders
        }
    }

    class FolderDocumentPair {
        /**
         * This is lateinit, so reading folder before Room fills it throws.
         */
        @Embedded lateinit var folder: Folder
        @Embedded var document: DocumentRecord? = null
    }

    class DocumentFolderPair {
        @Embedded lateinit var document: DocumentRecord
        @Embedded var folder: Folder? = null
    }

    /**
     * A document's links go with its record.
     */
    @Entity(
        tableName = "foldersDocsTable",
        primaryKeys = ["docId", "nameFolderFk"],
        foreignKeys = [ForeignKey(entity = DocumentRecord::class, parentColumns = ["id"], childColumns = ["docId"], onDelete = ForeignKey.CASCADE)]
    )
    /**
     * The composite key allows each document one link per folder name, and nameFolderFk has no
     * foreign key to folderTable.
     */
    data class FoldersDocs(
        val docId: Int,
        @ColumnInfo(name = "nameFolderFk") val folderName: String
    )

    data class FoldersAndItsDocuments(
        val folder: Folder,
        val documents: List<DocumentRecord>
    )

    data class DocumentAndItsFolders(
        val document: DocumentRecord,
        val folders: List<Folder>
    )
}
