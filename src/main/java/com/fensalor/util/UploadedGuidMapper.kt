/*
 * Keeps a process-wide, thread-safe map from old GUIDs to new ones, written by addUpdatedGuid and
 * read by getUpdatedGuid.
 */
package com.fensalor.util

import java.util.concurrent.ConcurrentHashMap

object UploadedGuidMapper {

    private val updatedGuids = ConcurrentHashMap<String, String>()

    fun addUpdatedGuid(oldGuid: String, newGuid: String) {
        updatedGuids[oldGuid] = newGuid
    }

    fun getUpdatedGuid(guid: String): String? {
        val uploadedGuid = updatedGuids[guid]
        // A GUID mapped to itself counts as unchanged and yields null, the same as a GUID never
        // added.
        return if (uploadedGuid == guid){
            null
        } else {
            uploadedGuid
        }
    }
}
