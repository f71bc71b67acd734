/*
 * Shows the documents of the folder selected in the shared view model as a sortable list, and
 * opens a tapped document in an external PDF viewer. The view model's live list of records is
 * converted to view items, sorted in place by the index chosen in the sort dropdown, and handed to
 * the adapter. Both a new list and a new dropdown choice rerun that step. Tapping a document
 * builds a content URI for its file, marks it as read and launches a viewer. Marking reloads the
 * record off the main thread, then broadcasts a read event within the app and updates the record.
 */
package com.galritro.apac.easydocs.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.network.DocConstants
import com.galritro.apac.easydocs.ui.model.DocView
import com.galritro.apac.easydocs.ui.view_model.ViewModelDocs
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber
import java.io.File

class FragmentDocs : Fragment(), AdapterDocuments.OnDocClickListener {

    private lateinit var mDocs : ArrayList<DocView>
    private lateinit var mViewModel : ViewModelDocs
    private lateinit var adapter: AdapterDocuments;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_docs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ActivityMain).showBackBtn()

        // Scoped to the activity, so the selected folder and sort choice are shared with the
        // activity's other screens.
        mViewModel = ViewModelProvider(activity!!).get(ViewModelDocs::class.java)
        // Setup stops once the folders screen is requested, as there is no folder to list.
        if(mViewModel.getSelectedFolder()==null){
            //no folder selected: this should never happen but if from some reason the app thinks no folder in focus, return back to folders screen
            (activity as ActivityMain).loadFoldersFrag()
            return
        }
        (activity as ActivityMain).setHeaderText(mViewModel.getSelectedFolder()?.name?:"");

        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_docs).setLayoutManager(layoutManager)
        adapter = AdapterDocuments(context!!, this)
        requireView().findViewById<RecyclerView>(R.id.rv_docs).setAdapter(adapter)

        val spinner = requireView().findViewById<CustomInputDropDown>(R.id.spinner_sort)

        // Starts empty until the observer delivers the first list, so a dropdown selection made
        // before data arrives sorts an empty list instead of reading an uninitialised field.
        mDocs = ArrayList()
        mViewModel.getDocsForSelectedFolder().observe(this, Observer { docsList ->
            mDocs = mViewModel.docsToDocView(docsList)
            updateDocList(spinner)
        })
        spinner.setStringValues(arrayListOf(
            getString(R.string.sort_name),
            getString(R.string.sort_date),
            getString(R.string.sort_last_viewed))
        )
        spinner.setOnItemSelectedEvent( Runnable {
            // The choice is only stored in the view model; the order shown here comes from the
            // selected index in updateDocList.
            mViewModel.setSortParam(spinner.getSelectedValue())
            updateDocList(spinner)
        } )
    }

    private fun updateDocList(spinner : CustomInputDropDown){
        // Index order matches the dropdown values set above: 0 is name, 1 is date added, 2 is last
        // viewed. Any other index leaves the list in its current order.
        when( spinner.getSelectedIndex() ){
            0 -> sortByName()
            1 -> sortByDate()
            2 -> sortByLastViewed()
        }

        adapter.setData(mDocs)
    }

    private fun sortByLastViewed() {
        // Lists with zero or one item are already in order, so sorting is skipped.
        if(mDocs.size>1){
            // Arguments are reversed, so the most recently read document comes first.
            mDocs.sortWith(Comparator { o1, o2 -> compareValues(o2.dateLastRead, o1.dateLastRead) })
        }
        Timber.e("sorted by last read")
    }

    private fun sortByDate() {
        if(mDocs.size>1){
            // Ascending, so the oldest added document comes first.
            mDocs.sortWith(Comparator { o1, o2 -> compareValues(o1.dateAdded, o2.dateAdded) })
        }
        Timber.e("sorted by date")
    }

    private fun sortByName() {
        if(mDocs.size>1){
            mDocs.sortWith(Comparator { o1, o2 -> compareValues(o1.title, o2.title) })
        }
        Timber.e("sorted by name")
    }

    override fun onDocClick(doc: DocView) {
        openDocWithExternal(doc)
    }

    // ***** DOCUMENT OPENER FUNCTIONS ***** //

    private fun openDocWithExternal(doc: DocView) {
        // The file must lie under a path declared for this FileProvider authority. Otherwise
        // getUriForFile throws, and the generic catch below only logs it.
        try{
            //get URI for the file
            val docUri: Uri = FileProvider.getUriForFile(
                activity!!.applicationContext,
                "com.galritro.apac.easydocs.provider",
                File(doc.location))

            //try to open this URI
            val intent = Intent(Intent.ACTION_VIEW)
            // Lets the receiving viewer read the content URI without holding its own storage
            // permission.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.putExtra(DocConstants.EXTRA_DOC_NAME, doc.title)
            intent.setDataAndType(docUri, "application/pdf");
            markAsRead(doc)
            startActivity(intent)
        }
        catch(e: ActivityNotFoundException){
            Timber.e("No application found to open this document")
            showMsgDialog(activity!!, getString(R.string.no_pdf_dialog_title), getString(R.string.no_pdf_dialog_msg))
        }
        catch(e : Exception){
            Timber.e("There was a problem getting the file "+e)
        }
    }

    private fun markAsRead(doc : DocView){
        doAsync {
            // The record is fetched on a background thread. A null result means nothing is
            // broadcast and nothing is marked.
            val docToRead = mViewModel.getCurrentDoc(doc.id)
            uiThread {
                if(docToRead!=null){
                    // The event is sent before the record is marked as read.
                    publishReadEvent(docToRead)
                    mViewModel.markDocAsRead(docToRead)
                }
            }
        }
    }

    internal fun publishReadEvent(doc : DocumentRecord){
        //notify consumers of the doc read event
        Timber.e("Broadcasting READ event")
        val intent = Intent(DocConstants.INTENT_DOC_EVENT)
        intent.putExtra(DocConstants.EXTRA_DOC_EVENT_TYPE, DocConstants.EVENT_DOC_READ)
        intent.putExtra(DocConstants.EXTRA_DOC_ID, doc.id)
        intent.putExtra(DocConstants.EXTRA_DOC_VERSION, doc.version)
        // LocalBroadcastManager delivers only to receivers registered in this app process. The
        // record's id and version identify which document was read.
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
    }
}
