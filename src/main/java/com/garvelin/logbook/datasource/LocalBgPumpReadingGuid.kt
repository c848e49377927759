/*
 * Function value that returns the pump guid of a pump reading, which may be null.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.pumps.GKPumpReading

internal object LocalBgPumpReadingGuid : (GKPumpReading) -> String? {
    override fun invoke(reading: GKPumpReading): String? =
            reading.pumpGuid
}
