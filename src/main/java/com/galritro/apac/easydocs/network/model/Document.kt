package com.galritro.apac.easydocs.network.model

import android.os.Parcel
import android.os.Parcelable

data class Document (
    val Acknowledge: Boolean,
    val Command: String,
    val Description: String,
    val Folders: List<String>,
    val Id: Int,
    val Link: String?,
    val Name: String,
    val Signature: String,
    val Version: Int,
    val ErrorMsg: String? = null
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Document> =
            object : Parcelable.Creator<Document> {
                // Reads must follow writeToParcel's order and types exactly; the !! reads throw if
                // a non-null field came through as null.
                override fun createFromParcel(source: Parcel): Document = Document(
                    source.readInt() != 0,
                    source.readString()!!,
                    source.readString()!!,
                    source.createStringArrayList()!!,
                    source.readInt(),
                    source.readString(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readString()
                )

                override fun newArray(size: Int): Array<Document?> = arrayOfNulls(size)
            }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Parcel has no boolean write here, so Acknowledge travels as 1 or 0 and is read back as
        // non-zero.
        writeInt((if (Acknowledge) 1 else 0))
        writeString(Command)
        writeString(Description)
        writeStringList(Folders)
        writeInt(Id)
        writeString(Link)
        writeString(Name)
        writeString(Signature)
        writeInt(Version)
        writeString(ErrorMsg)
    }

}
