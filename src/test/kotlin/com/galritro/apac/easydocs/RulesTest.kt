/*
 * Checks the app's pure rules without running a sync. These are the grouping of join rows into
 * folders and documents, the view model's counts and read flags, folder-list comparison, file
 * names taken from links, manifest JSON out and in, and region-dependent dates. The class extends
 * AppTestBase only to get a booted App, which ViewModelDocs and DocsProtocol take; no test here
 * calls launch, so the backend is never started.
 */
package com.galritro.apac.easydocs

import com.galritro.apac.common.time.Utils
import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.db.model.Folder
import com.galritro.apac.easydocs.network.DocsProtocol
import com.galritro.apac.easydocs.network.model.DocManifest
import com.galritro.apac.easydocs.network.model.ManifestPayloadDoc
import com.galritro.apac.easydocs.service.DocsService
import com.galritro.apac.easydocs.ui.model.FolderView
import com.galritro.apac.easydocs.ui.view_model.ViewModelDocs
import com.google.gson.Gson
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTestBase() {

    /**
     * Builds a record filled from its id alone; only lastViewed varies. The assertions below show
     * that a null lastViewed counts as unread.
     */
    private fun doc(id: Int, title: String, lastViewed: Long? = null) =
        DocumentRecord(id, title, null, id.toLong(), 1, "", "s$id", "/docs/$id.pdf", lastViewed)

    /**
     * Builds one row of the folder-to-document join; a null document stands for a folder that
     * holds none.
     */
    private fun folderPair(folder: String, document: DocumentRecord?) =
        DatabaseDataHolder.FolderDocumentPair().apply { this.folder = Folder(folder); this.document = document }

    @Test
    fun foldersGroupCountAndSortByName() {
        val a = doc(1, "A")
        val b = doc(2, "B", lastViewed = 5)
        // Document A sits in two folders and Empty has no document, so grouping must merge rows by
        // folder and also drop the empty folder.
        val rows = listOf(folderPair("safety", a), folderPair("Policies", a), folderPair("Policies", b), folderPair("Empty", null))
        // groupFolders keeps first-seen order, safety before Policies, and leaves out Empty.
        assertEquals(listOf("safety", "Policies"), DatabaseDataHolder.groupFolders(rows).map { it.folder.name })
        // Views come sorted by name and count as unread the documents without lastViewed. Policies
        // holds A and B with only B viewed, giving 2 and 1; safety holds A alone, giving 1 and 1.
        assertEquals(
            listOf(FolderView("Policies", 2, 1), FolderView("safety", 1, 1)),
            ViewModelDocs(app).getFolderViews(rows)
        )
    }

    @Test
    fun documentsKeepEveryFolderAndThoseWithNone() {
        // Document 1 arrives in two rows, x and y, and document 2 arrives in one row with no
        // folder.
        val pairs = listOf(doc(1, "A") to "x", doc(1, "A") to "y", doc(2, "B") to null).map { (d, f) ->
            DatabaseDataHolder.DocumentFolderPair().apply { document = d; folder = f?.let { Folder(it) } }
        }
        val grouped = DatabaseDataHolder.groupDocuments(pairs)
        // Grouping merges the rows of the same document in order and keeps document 2 with an
        // empty folder list rather than dropping it.
        assertEquals(listOf(listOf("x", "y"), emptyList()), grouped.map { g -> g.folders.map { it.name } })
        val views = ViewModelDocs(app).docsToDocView(listOf(doc(1, "A"), doc(2, "B", lastViewed = 9)))
        // read follows whether lastViewed is set, and dateLastRead carries that value: null for A,
        // 9 for B.
        assertEquals(listOf(false, true), views.map { it.read })
        assertEquals(listOf(null, 9L), views.map { it.dateLastRead })
    }

    @Test
    fun folderListsCompareWithoutOrder() {
        val service = DocsService()
        // Order is ignored, two nulls are equal and null against a list is not. Duplicates count,
        // so [a, a] differs from [a, b] despite the same size.
        assertTrue(service.equalLists(mutableListOf("b", "a"), mutableListOf("a", "b")))
        assertTrue(service.equalLists(null, null))
        assertFalse(service.equalLists(listOf("a"), null))
        assertFalse(service.equalLists(mutableListOf("a", "a"), mutableListOf("a", "b")))
    }

    @Test
    fun fileNameIsTheLinksLastSegmentWithoutQuery() {
        // getFileName is private, so the test reaches it by reflection.
        val getFileName = DocsService::class.java.getDeclaredMethod("getFileName", String::class.java).apply { isAccessible = true }
        // Fuel%20Card.pdf?token=1 loses its query, and its encoded space becomes an underscore,
        // giving Fuel_Card.pdf.
        assertEquals("Fuel_Card.pdf", getFileName.invoke(DocsService(), "http://h/files/Fuel%20Card.pdf?token=1"))
        assertEquals("a.pdf", getFileName.invoke(DocsService(), "http://h/a.pdf"))
        // The slash inside the query does not count as a path segment, so the name stays a.pdf.
        assertEquals("a.pdf", getFileName.invoke(DocsService(), "http://h/a.pdf?from=x/y"))
    }

    @Test
    fun manifestGoesOutAndComesBackWithCapitalisedKeys() {
        // The description is null, the name holds quotes and the folder holds a slash, to test how
        // each is encoded.
        val local = ManifestPayloadDoc(4, 2, "Doc \"4\"", "sig", null, true, arrayListOf("F/1"))
        val message = DocsProtocol(app).docsMFTReq(listOf(local))
        val body = JSONObject(String(message.body!!))
        assertEquals("DOC-MFT", body.getString("RecordType"))
        assertEquals("driver-1", body.getString("DriverId"))
        // The routing key and the messageType header carry the message; RecordType in the body
        // marks it as a manifest.
        assertEquals("easydocs.document", message.routingKey)
        assertEquals("transtech.document", message.headers!!["messageType"])
        val sent = body.getJSONArray("Documents").getJSONObject(0)
        // The null description goes out as an empty string, not as JSON null.
        assertEquals("", sent.getString("Description"))
        // The quotes in the name and the slash in the folder come back unchanged after JSON
        // escaping.
        assertEquals("Doc \"4\"", sent.getString("Name"))
        assertEquals("F/1", sent.getJSONArray("Folders").getString(0))

        // The reply uses capitalised keys, including Command and ErrorMsg, and the assertions
        // check that Gson fills the lower-case properties from them.
        val reply = """{"RecordType":"DOC-MFT","Documents":[{"Id":4,"Version":3,"Name":"Doc","Description":"d",
            "Acknowledge":true,"Folders":["F"],"Command":"UPDATE","Link":null,"Signature":"sig","ErrorMsg":"gone"}]}"""
        val received = Gson().fromJson(reply, DocManifest::class.java).documents.single()
        assertEquals(listOf(4, 3), listOf(received.id, received.version))
        assertEquals(listOf("UPDATE", "Doc", "gone"), listOf(received.command, received.name, received.errorMsg))
    }

    @Test
    fun datesFollowTheRegion() {
        // The same instant prints day before month for AU and month before day for US; only the
        // date prefix is compared.
        val millis = DateTime(2026, 1, 2, 15, 4).millis
        assertTrue(Utils.longToShortDateShortTimeString(millis, "AU").startsWith("2/1/26"))
        assertTrue(Utils.longToShortDateShortTimeString(millis, "US").startsWith("1/2/26"))
    }
}
