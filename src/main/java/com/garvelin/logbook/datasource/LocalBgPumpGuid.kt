/*
 * Function value that returns the pump guid stored on a glucose value.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.cgms.GKEgv

internal object LocalBgPumpGuid : (GKEgv) -> String? {
    override fun invoke(egv: GKEgv): String? =
            egv.pumpGuid
}
