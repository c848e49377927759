/*
 * Holds a guid and a last sync timestamp, both kept as strings.
 */
package com.fensalor.network

data class FensalorUploadResponse(val guid: String, val lastSyncTimestamp: String)
