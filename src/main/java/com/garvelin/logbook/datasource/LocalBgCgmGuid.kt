/*
 * Function value that returns the CGM guid stored on a glucose value.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.gkmodels.cgms.GKEgv

internal object LocalBgCgmGuid : (GKEgv) -> String? {
    override fun invoke(egv: GKEgv): String? =
            egv.cgmGuid
}
