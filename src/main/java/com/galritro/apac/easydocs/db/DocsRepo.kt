/*
 * Single access point over the documents database and the shared common database. Single-record
 * update, replace and delete calls are queued on the disk-IO executor. insertDocRecord, deleteById
 * and the non-LiveData reads run on the caller's thread and need a background thread. LiveData
 * reads are run by Room when observed. Service-enabled checks read the common database's config
 * for the current environment.
 */
package com.galritro.apac.easydocs.db

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled
import com.galritro.apac.easydocs.AppExecutors
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.db.model.Folder
import com.galritro.apac.easydocs.util.SERVICE_CODE

class DocsRepo(val context: Context) {

    private val utils = Utils(context)
    private val commonDB = CommonDatabase.get(context)

    private var mDocDao: DocsDao
    private var mFolderDao: FolderDao
    private val executor = AppExecutors()

    init {
        val db = DocsDb.getDatabase(context)!!
        mDocDao = db.docDao()
        // Both DAOs come from the same singleton DocsDb, so documents, folders and links share one
        // database.
        mFolderDao = db.folderDao()
    }

    /**
     * Runs on the caller's thread, unlike update and delete, so it must not be called from the
     * main thread. A record already stored under doc.id is replaced, which drops its folder
     * links. Each folder name is upserted, then linked to doc.id.
     */
    fun insertDocRecord(doc: DocumentRecord, folderNames: List<String>) {
        mDocDao.deleteThenInsert(doc)
        folderNames.forEach {

            val f = Folder(it)
            mFolderDao.insert(f)
            // The folder insert uses a replace-on-conflict strategy, so a repeated name overwrites
            // its row before the link to doc.id is written.
            mDocDao.insertFolderDocs(DatabaseDataHolder.FoldersDocs(doc.id, f.name))
        }
    }

    fun updateDocRecord(doc: DocumentRecord) {
        // Fire-and-forget: returns before the update runs, and no result or error reaches the
        // caller.
        executor.diskIO().execute {
            mDocDao.update(doc)
        }

    }

    fun deleteThenInsert(doc: DocumentRecord) {
        executor.diskIO().execute {
            mDocDao.deleteThenInsert(doc)
        }

    }

    fun delete(doc: DocumentRecord) {
        executor.diskIO().execute {
            mDocDao.delete(doc)
        }

    }

    /**
     * Unlike delete(doc), this runs synchronously on the caller's thread.
     */
    fun deleteById(id: Int) {
        mDocDao.delete(id)
    }

    fun getAllFoldersEager(): LiveData<List<DatabaseDataHolder.FolderDocumentPair>> {

        return mFolderDao.getAllFolderWithAssignedDocs()
    }

    /**
     * Blocking; yields one pair per document-folder link and keeps documents without folders.
     */
    fun getAllDocumentsEager(): List<DatabaseDataHolder.DocumentFolderPair> {

        return mDocDao.getAllWithAssignedFolder()
    }

    fun getAllDocuments(): LiveData<List<DocumentRecord>> {
        return mDocDao.getAll()
    }

    fun getAllFolders(): LiveData<List<Folder>> {
        return mFolderDao.getAll()
    }

    fun getAllFoldersByDocId(docId: Int): List<DatabaseDataHolder.FoldersDocs> {
        return mDocDao.getAllFoldersByDocId(docId)
    }

    /**
     * The DAO matches with LIKE, so % and _ in folderName act as wildcards and ASCII letters match
     * regardless of case.
     */
    fun getDocsForFolder(folderName: String): LiveData<List<DocumentRecord>> {
        return mFolderDao.getDocsForFolder(folderName)
    }

    private fun normalizeFolderName(name: String): String {
        return name.toLowerCase().trim()
    }

    fun getDocumentById(id: Int): LiveData<DocumentRecord> {
        return mDocDao.find(id)
    }

    fun getDocumentByIdSync(id: Int): DocumentRecord {
        return mDocDao.findSync(id)
    }

    /**
     * Blocking check using the fixed SERVICE_CODE and the environment reported by Utils.
     */
    fun isServiceEnabledSync(): Boolean {
        val env = utils.environment()
        return commonDB.configDao().isServiceEnabledSync(env, SERVICE_CODE)
    }

    fun observeIsServiceEnabled(
        lifecycleOwner: LifecycleOwner,
        serviceCode: String,
        enabledAction: () -> Unit,
        disabledAction: () -> Unit
    ) {
        val env = utils.environment()

        // Delegates to the common observer helper, which is bound to lifecycleOwner; the lambdas
        // only forward to the caller's actions.
        observeIsServiceEnabled(
            lifecycleOwner,
            commonDB,
            env,
            serviceCode,
            onEnabled = { enabledAction() },
            onDisabled = { disabledAction() }
        )

    }


}
