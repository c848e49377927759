package com.garvelin.logbook.utility

import com.annimon.stream.function.Predicate
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType

/**
 * Filters for the meter lists of the sync tutorials.
 */
object FilterUtility {

    /**
     * The meters that sync through the meter sync cable, the only ones the cable tutorials list.
     */
    @JvmStatic
    fun getDevicesPredicate(): Predicate<SyncDeviceType> = Predicate {
        it.transportType == TransportType.MICROCONTROLLER && it != SyncDeviceType.NO_METER
    }
}
