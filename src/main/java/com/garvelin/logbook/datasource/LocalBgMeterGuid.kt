/*
 * Function value that returns the guid of the meter a reading belongs to.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.GKReading

internal object LocalBgMeterGuid : (GKReading) -> String? {
    override fun invoke(reading: GKReading): String? =
            reading.meter.guid
}
