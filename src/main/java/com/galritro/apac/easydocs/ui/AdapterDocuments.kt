/*
 * Shows a list of documents in a RecyclerView, one row per DocView, and reports row taps through
 * OnDocClickListener. setData swaps in a new list and redraws every row. Each newly created holder
 * refreshes the user's region, which bind uses to format the date. A document's read flag picks
 * its icon and the backgrounds of its three row parts.
 */
package com.galritro.apac.easydocs.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.time.Utils
import com.galritro.apac.easydocs.R
import com.galritro.apac.easydocs.ui.model.DocView

class AdapterDocuments(
        val context: Context,
        private val listener: OnDocClickListener) : RecyclerView.Adapter<AdapterDocuments.DocViewHolder>() {

    /**
     * Set only in onCreateViewHolder, so it stays empty until the first row view is created; every
     * bind uses whatever value it holds at that moment.
     */
    private var region: String = ""

    private var mDocs: ArrayList<DocView> = ArrayList()

    /**
     * Keeps the given list itself rather than a copy, then rebinds all rows.
     */
    fun setData(docs: ArrayList<DocView>) {
        mDocs = docs
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
        region = TNUserManager.getRegion(context)

        return DocViewHolder(LayoutInflater.from(context).inflate(R.layout.item_doc, parent, false))
    }

    override fun getItemCount(): Int {
        return mDocs.size
    }

    override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
        val doc = mDocs[position]
        holder.bind(doc, listener, region)
    }

    class DocViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.txt_doc_item_title)
        private val desc: TextView = view.findViewById(R.id.txt_doc_item_desc)
        private val date: TextView = view.findViewById(R.id.txt_doc_item_date)
        private val icon: ImageView = view.findViewById(R.id.img_doc_item_icon)
        private val bg: View = view.findViewById(R.id.view_doc_item_txt_bg)
        private val dateBg: View = view.findViewById(R.id.view_date_bg)

        /**
         * Sets every field on each call because views are recycled. A read document gets the plain
         * icon and inverse selectors; an unread one gets the new-document icon and normal
         * selectors.
         */
        fun bind(doc: DocView, listener: OnDocClickListener, region: String) {
            title.text = doc.title
            desc.text = doc.desc
            date.text = Utils.longToShortDateShortTimeString(doc.dateAdded, region)
            icon.setImageResource(if (doc.read) {
                R.drawable.icon_document
            } else {
                R.drawable.icon_new_document
            })
            getBgSelector(doc, ICON)?.let { icon.setBackgroundResource(it) }
            getBgSelector(doc, DESC)?.let { bg.setBackgroundResource(it) }
            getBgSelector(doc, DATE)?.let { dateBg.setBackgroundResource(it) }

            // Replaces the listener from any earlier bind, so a recycled row reports the document
            // it shows now.
            view.setOnClickListener {
                listener.onDocClick(doc)
            }
        }

        /**
         * Maps a row part to its drawable according to the read flag. Any key other than the three
         * constants gives null, and the caller then leaves that background unchanged.
         */
        private fun getBgSelector(doc: DocView, type: String): Int? {
            return when (type) {
                ICON -> if (doc.read) R.drawable.list_item_left_container_inverse_selector else R.drawable.list_item_left_container_selector
                DESC -> if (doc.read) R.drawable.list_item_main_container_inverse_selector else R.drawable.list_item_main_container_selector
                DATE -> if (doc.read) R.drawable.list_item_right_container_inverse_selector else R.drawable.list_item_right_container_selector
                else -> null
            }
        }

        companion object {
            private const val ICON = "icon"
            private const val DESC = "desc"
            private const val DATE = "date"
        }

    }

    interface OnDocClickListener {
        fun onDocClick(doc: DocView)
    }
}
