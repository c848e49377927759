package com.garvelin.logbook.utility

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

/**
 * Reads back an object that ORMLite stored as a SERIALIZABLE column (Java serialization).
 * Null for a null blob.
 */
fun deserializeFromBlob(blob: ByteArray?): Any? =
    blob?.let { bytes -> ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } }
