/*
 * Backs the document screens. Folder/document pairs from DocsRepo become FolderView rows with
 * document and unread counts, and DocumentRecords become DocView items. The selected folder is
 * held here, and a non-null folder must be set before getDocsForSelectedFolder, which reads its
 * name. markDocAsRead stamps lastViewed with the current time and writes the record back through
 * the repo, which is what makes both mappings treat it as read. Service enablement observation is
 * passed straight through to the repo.
 */
package com.galritro.apac.easydocs.ui.view_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.galritro.apac.easydocs.db.DocsRepo
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.ui.model.DocView
import com.galritro.apac.easydocs.ui.model.FolderView
import org.joda.time.Instant
import timber.log.Timber

class ViewModelDocs(val app: Application) : AndroidViewModel(app) {

    private val mRepo = DocsRepo(app)
    private var mSortParam: String = ""
    private var selectedFolder: FolderView? = null

    fun getAllFoldersEager(): LiveData<List<DatabaseDataHolder.FolderDocumentPair>> = mRepo.getAllFoldersEager()

    /**
     * Groups the flat pairs by folder, builds one row per folder, then sorts the rows by name
     * using case-sensitive String order, so folders Tax and Bills come out as Bills, Tax.
     */
    fun getFolderViews(allFoldersList: List<DatabaseDataHolder.FolderDocumentPair>): ArrayList<FolderView> {
        val folders = DatabaseDataHolder.groupFolders(allFoldersList)

        val foldersList = arrayListOf<FolderView>()
        folders.forEach {
            // count is the folder's document count; unread counts the documents whose
            // lastViewed is null, meaning never opened.
            val folderView = FolderView(
                name = it.folder.name,
                count = it.documents.size,
                unread = it.documents.filter { it.lastViewed == null }.count()
            )
            foldersList.add(folderView)
        }

        // sort alphabetically
        if (foldersList.size > 1) {
            foldersList.sortBy { it.name }
        }

        return foldersList
    }

    fun getDocsForSelectedFolder() = mRepo.getDocsForFolder(selectedFolder!!.name)

    fun setSelectedFolder(folder: FolderView?) {
        selectedFolder = folder
    }

    fun getSelectedFolder(): FolderView? = selectedFolder


    /**
     * Convert database documentRecord objects into easy to consume view objects.
     */
    fun docsToDocView(fullDocList: List<DocumentRecord>): ArrayList<DocView> {
        val docViewList = arrayListOf<DocView>()
        fullDocList.forEach {
            docViewList.add(
                DocView(
                    it.id,
                    it.title,
                    it.desc,
                    it.date,
                    it.lastViewed.isRead(),
                    it.location,
                    it.lastViewed
                )
            )
        }

        return docViewList
    }

    /**
     * Check if document was viewed or not
     */
    private fun Long?.isRead(): Boolean {
        // returns true if doc has been read else false
        return (this != null)
    }

    fun setSortParam(selectedValue: String) {
        mSortParam = selectedValue
    }

    fun getCurrentDocAsync(id: Int): LiveData<DocumentRecord> {
        return mRepo.getDocumentById(id)
    }

    fun getCurrentDoc(id: Int): DocumentRecord {
        return mRepo.getDocumentByIdSync(id)
    }

    fun getDocumentById(id: Int): DocumentRecord {
        return mRepo.getDocumentByIdSync(id)
    }

    fun markDocAsRead(doc: DocumentRecord) {
        // The passed record itself is changed before it is saved, so any caller holding it sees
        // the new timestamp at once.
        doc.lastViewed = Instant.now().millis
        // update doc read time into database.
        Timber.e("marking as READ: ${doc.lastViewed}")
        mRepo.updateDocRecord(doc)
    }

    fun observeIsServiceEnabled(
        lifecycleOwner: LifecycleOwner,
        serviceCode: String,
        enabledAction: () -> Unit,
        disabledAction: () -> Unit
    ) {
        mRepo.observeIsServiceEnabled(
            lifecycleOwner = lifecycleOwner,
            serviceCode = serviceCode,
            enabledAction = enabledAction,
            disabledAction = disabledAction
        )
    }
}
