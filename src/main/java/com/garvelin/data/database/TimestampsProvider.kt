/*
 * Contract for reading a last sync timestamp and server offset, both nullable.
 */
package com.garvelin.data.database

import android.content.Context

interface TimestampsProvider {
    fun getLastSyncTimestamp(context: Context?): Long?
    fun getServerOffset(context: Context?): Long?
}
