/*
 * Shows folders as tiles in a RecyclerView and reports tile taps through
 * OnFolderTileClickListener. setData swaps in a new list and redraws all tiles, and each bind
 * fills one tile from a FolderView.
 */
package com.galritro.apac.easydocs.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galritro.apac.common.ui.TextViewEqualWH
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.ui.model.FolderView
import com.galritro.apac.easydocs.util.resolveVisibility

class AdapterFolders(
        val context: Context,
        private val listener: OnFolderTileClickListener) : RecyclerView.Adapter<AdapterFolders.FolderViewHolder>() {

    private var mFolders: ArrayList<FolderView> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        return FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder_tile, parent, false))
    }

    override fun getItemCount(): Int {
        return mFolders.size
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val folder = mFolders[position]
        holder.bind(folder, listener)
    }

    /**
     * Stores the given list itself, not a copy, then rebinds every tile.
     */
    fun setData(folders: ArrayList<FolderView>) {
        mFolders = folders
        notifyDataSetChanged()
    }

    class FolderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looks up the child views on every bind rather than holding them in fields.
         */
        fun bind(folder: FolderView, listener: OnFolderTileClickListener) {
            view.findViewById<TextView>(R.id.txt_folder_title).text = folder.name
            // A count of 3 is shown as "( 3 )".
            view.findViewById<TextView>(R.id.txt_count).text = "( ${folder.count} )"
            view.findViewById<TextViewEqualWH>(R.id.txt_badge).text = folder.unread.toString()
            // The badge text is always set, but its visibility depends on unread being above zero.
            view.findViewById<TextViewEqualWH>(R.id.txt_badge).resolveVisibility(folder.unread > 0)

            // Replaced on each bind, so a recycled tile reports its current folder.
            view.setOnClickListener {
                listener.onTileClick(folder)
            }
        }
    }

    interface OnFolderTileClickListener {
        fun onTileClick(folder: FolderView)
    }
}
