/*
 * Specializes the NFC sync manager for Novopen devices, exposing the medication reference GUID
 * that NfcDeviceCommunication.start passes to the engine; it is null when no Novopen is set.
 */
package com.garvelin.devicesync.metersync.fensalor

import android.content.Context

import com.garvelin.devicesync.meter.Novopen
import com.garvelin.devicesync.metersync.MeterSyncManager

class NovopenSyncManager(saveDataContext: Context, syncDevice: Novopen?, meterSyncManager: MeterSyncManager) :
        NfcSyncManager<Novopen>(saveDataContext, syncDevice, meterSyncManager) {

    val medicationReferenceGuid: String?
        get() = nfcDevice?.medicationReferenceGuid

}
