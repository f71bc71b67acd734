/*
 * Collects the fixed strings that name broadcast actions, intent extras, manifest commands, sort
 * options and document event types, so that every sender and receiver matches on the same value.
 */
package com.galritro.apac.easydocs.network

object DocConstants {
    const val EXTRA_DOC = "com.galritro.apac.easydocs.EXTRA_DOC"
    const val ADD_COMMAND = "ADD"
    const val UPDATE_COMMAND = "UPDATE"
    const val DELETE_COMMAND = "DELETE"
    const val SORT_NAME = "Name"
    const val SORT_DATE = "Date"
    const val SORT_LAST_VIEWED = "Last Viewed"
    const val EXTRA_DOC_EVENT_TYPE = "DOC_EVENT"
    const val EVENT_DOC_ACK = "DOC-ACK"
    const val EVENT_DOC_READ = "DOC-READ"
    const val EVENT_DOC_RECV = "DOC-RECV"
    const val EVENT_DOC_FAIL = "DOC-FAIL"
    const val EVENT_DOC_MFT_REQ = "DOC_MFT_REQ"

    //Extras
    const val INTENT_DOC_EVENT = "com.galritro.apac.easydocs.INTENT.DOC_EVENT"
    /**
     * Action of the local broadcast that DocsNotify sends once for each manifest document, with
     * the document under EXTRA_DOC.
     */
    const val INTENT_DOC_MFT = "com.galritro.apac.easydocs.INTENT.DOC_MFT"
    const val INTENT_DOC_ERROR = "com.galritro.apac.easydocs.INTENT.DOC_ERROR"
    const val EXTRA_ERROR_TITLE = "error_title"
    const val EXTRA_ERROR_MSG = "error_msg"
    const val EXTRA_DOC_ID = "docId"
    const val EXTRA_DOC_VERSION = "docVersion"
    const val EXTRA_DOC_NAME = "DOC_NAME"
    const val EXTRA_DOC_PATH = "DOC_PATH"
}
