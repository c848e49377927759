/*
 * Reads the last sync timestamp and the server offset straight from AppPreferences. It passes the
 * possibly null context through unchanged, and either result may be null.
 */
package com.garvelin.library.database

import android.content.Context
import com.garvelin.data.database.TimestampsProvider
import app.preferences.AppPreferences

object GarvelinTimestampsProvider : TimestampsProvider {
    override fun getLastSyncTimestamp(context: Context?): Long? = AppPreferences.getLastSyncDate(context)
    override fun getServerOffset(context: Context?): Long? = AppPreferences.getServerOffset(context)
}
