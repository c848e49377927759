/*
 * Orders sync device models newest first by last sync date, comparing rhs against lhs.
 */
package com.garvelin.logbook.viewmodel.sync

import com.garvelin.library.models.SyncDeviceListModel

class SyncSplashViewModelSortedByDescending<T> : Comparator<T> {

    override fun compare(lhs: T, rhs: T): Int {
        // Both arguments are cast to SyncDeviceListModel, so elements of any other type throw
        // ClassCastException.
        val rhsComparation = (rhs as SyncDeviceListModel).lastSyncTimestampAsDate
        val lhsComparation = (lhs as SyncDeviceListModel).lastSyncTimestampAsDate
        // compareValues ranks null below any date, so devices without a date sort last.
        return compareValues(rhsComparation, lhsComparation)
    }

}
