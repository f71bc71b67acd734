/*
 * A folder's name, document count and unread count, compared by value.
 */
package com.galritro.apac.easydocs.ui.model

data class FolderView(
    val name: String,
    val count: Int,
    val unread: Int
)
