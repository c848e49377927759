/*
 * Turns a list of one data type into Stats, either for the whole list or split per day between two
 * dates.
 */
package com.garvelin.stats

import android.content.Context
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.library.datasource.Stats
import java.util.Date

interface StatsComputer<in T> {
    fun getFullStats(context: Context, objects: List<T>, sourceDevices: List<GKSyncDevice>): Stats
    fun getStatsByDay(context: Context, sortedObjects: List<T>, startDate: Date, endDate: Date, sourceDevices: List<GKSyncDevice>): List<Stats>
}
