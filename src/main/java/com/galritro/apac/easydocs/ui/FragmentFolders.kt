/*
 * Shows the folders as a three-column grid and opens a folder's documents on tap. ViewModelDocs is
 * scoped to the activity, not the fragment, so the folder chosen here stays in the shared model
 * after this fragment is replaced by the documents screen.
 */
package com.galritro.apac.easydocs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.ui.model.FolderView
import com.galritro.apac.easydocs.ui.view_model.ViewModelDocs

class FragmentFolders : Fragment(), AdapterFolders.OnFolderTileClickListener {

    private lateinit var mViewModel: ViewModelDocs

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_folders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ActivityMain).hideBackBtn()
        (activity as ActivityMain).setHeaderText(getString(R.string.folders))

        mViewModel = ViewModelProvider(requireActivity()).get(ViewModelDocs::class.java)

        val adapter = AdapterFolders(requireContext(), this)
        val rvFolders = view.findViewById<RecyclerView>(R.id.rv_folders)
        rvFolders.layoutManager = GridLayoutManager(context, 3)
        rvFolders.adapter = adapter

        // Bound to the view's lifecycle, so the observer stops when the view is destroyed and a
        // fresh one is added when it is recreated; each emission rebuilds the tile list.
        mViewModel.getAllFoldersEager().observe(viewLifecycleOwner, Observer { folders ->
            adapter.setData(mViewModel.getFolderViews(folders))
        })
    }

    override fun onTileClick(folder: FolderView) {
        // Set before switching screens so the selection is already in place when the next fragment
        // reads it.
        mViewModel.setSelectedFolder(folder)
        (activity as ActivityMain).loadDocumentsFrag()
    }
}
