/*
 * Holds one document entry of a received manifest, filled from the JSON keys named by its
 * annotations and passed between Android components as a Parcelable. Parcel fields are read back
 * in exactly the order writeToParcel writes them, so the two lists must change together.
 */
package com.galritro.apac.easydocs.network.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Document (
    @SerializedName("Acknowledge") val acknowledge: Boolean,
    @SerializedName("Command") val command: String,
    @SerializedName("Description") val description: String,
    @SerializedName("Folders") val folders: List<String>,
    @SerializedName("Id") val id: Int,
    @SerializedName("Link") val link: String?,
    @SerializedName("Name") val name: String,
    @SerializedName("Signature") val signature: String,
    @SerializedName("Version") val version: Int,
    @SerializedName("ErrorMsg") val errorMsg: String? = null
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Document> =
            object : Parcelable.Creator<Document> {
                // Reading by position: a null read back into a non-null field (command,
                // description, folders, name, signature) throws through the !!; only Link and
                // ErrorMsg may be null.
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
        // True is written as 1 and false as 0; on reading, any non-zero value gives true.
        writeInt((if (acknowledge) 1 else 0))
        writeString(command)
        writeString(description)
        writeStringList(folders)
        writeInt(id)
        writeString(link)
        writeString(name)
        writeString(signature)
        writeInt(version)
        writeString(errorMsg)
    }

}
