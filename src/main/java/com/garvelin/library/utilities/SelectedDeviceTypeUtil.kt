/*
 * Works out the SelectedDeviceType for a meter from its serial number. The serial is read from the
 * meter table by GUID, with stored sync devices used as a fallback. The device family then decides
 * which serial substrings are checked. Helper methods list the types for a family and classify a
 * selection.
 */
package com.garvelin.library.utilities

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType

object SelectedDeviceTypeUtil {

    /**
     * Checks are made in order, so a serial containing both substrings gives F057. A null serial
     * gives NONE.
     */
    private fun getSelectedShineConnexFromSerial(serialNumber: String?): SelectedDeviceType {
        return when {
            serialNumber?.contains("F057") == true -> SelectedDeviceType.F057
            serialNumber?.contains("F087") == true -> SelectedDeviceType.F087
            else -> SelectedDeviceType.NONE
        }
    }

    /**
     * F088 is checked before F051. A null serial gives NONE.
     */
    private fun getSelectedPremierBluFromSerial(serialNumber: String?): SelectedDeviceType {
        return when {
            serialNumber?.contains("F088") == true -> SelectedDeviceType.F088
            serialNumber?.contains("F051") == true -> SelectedDeviceType.F051
            else -> SelectedDeviceType.NONE
        }
    }

    /**
     * Matches on the enum name of each type's syncDeviceType. Types with a null syncDeviceType are
     * never included.
     */
    fun getTypesForDevice(toDevice: SyncDeviceType) = SelectedDeviceType.values().filter {
        it.syncDeviceType?.name == toDevice.name
    }

    /**
     * A null guid returns NONE before any database access.
     */
    fun getSelectedDeviceType(context: Context, deviceConnancialType: SyncDeviceType?, guidId: String?):
            SelectedDeviceType {
        if (guidId == null) {
            return SelectedDeviceType.NONE
        }

        val helper = DatabaseHelper.getHelper(context)
        // Looks up the meter whose _id equals the guid. If there is no row, the result is null.
        val meter = helper.meterDao.queryBuilder().where().eq("_id", guidId).queryForFirst() as GKMeter?

        var serialNumber = meter?.serialNumber

        // If the meter is missing or has no serial, the serial of the first stored device that has
        // one is used. That device is taken from the whole list, not matched to this guid.
        if (serialNumber.isNullOrEmpty()) {

            val storedDevice = SyncDeviceStorageManager.getDevicesWithGuids(context).firstOrNull {
                !it.serialNumber.isNullOrEmpty()
            }

            if (storedDevice != null) {
                serialNumber = storedDevice.serialNumber
            }

        }

        // Only the two supported families look at the serial. Any other type, including null,
        // gives NONE even when a serial was found.
        return when (deviceConnancialType) {
            SyncDeviceType.GLUCOCARD_SHINE_CONNEX -> getSelectedShineConnexFromSerial(serialNumber)
            SyncDeviceType.RELION_PREMIER_BLU -> getSelectedPremierBluFromSerial(serialNumber)
            else -> SelectedDeviceType.NONE
        }
    }

    /**
     * Only F087 and F088 return true. null and every other type return false.
     */
    fun isGenericTutorial(selectedDeviceType: SelectedDeviceType?): Boolean {
        return when (selectedDeviceType) {
            SelectedDeviceType.F087, SelectedDeviceType.F088 -> true
            else -> false
        }
    }

    /**
     * null and NONE are the only values rejected.
     */
    fun isSelectedTypeValid(selectedDeviceType: SelectedDeviceType?): Boolean {
        return selectedDeviceType != null && selectedDeviceType != SelectedDeviceType.NONE
    }

}
