/*
 * Contract for loading and updating an insulin record by guid, and for looking up the pens,
 * medication references and device data linked to it. getInsulin yields a ready InsulinUi.
 * updateInsulin takes a suspending operation on GKInsulin and reports the outcome as a Result.
 */
package com.garvelin.library.ui

import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.models.CompatiblePenDevice
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.device.FensalorDeviceConfig

interface PenInsulinDoseRepository {

    suspend fun getInsulin(guid: String): InsulinUi

    suspend fun updateInsulin(
        guid: String,
        updateOperation: suspend (GKInsulin) -> Unit
    ): Result<GKInsulin>

    suspend fun getMedicationReferenceByPenId(referencePenId: String): GKMedicationReference?

    suspend fun getCompatiblePenById(referencePenId: String): CompatiblePenDevice?

    suspend fun getFensalorDeviceData(fensalorDeviceConfig: FensalorDeviceConfig): FensalorDeviceData?

    fun getSyncDeviceType(gkInsulin: GKInsulin): SyncDeviceType

    /**
     * Non-suspending counterpart of getSelectableCompatiblePens that returns a plain list instead
     * of a Result.
     */
    fun getCachedSelectableCompatiblePens(syncDeviceType: SyncDeviceType): List<SelectableCompatiblePen>

    suspend fun getSelectableCompatiblePens(syncDeviceType: SyncDeviceType): Result<List<SelectableCompatiblePen>>
}
