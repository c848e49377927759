/*
 * Posts a battery optimisation warning to the main activity when a Dexcom transmitter is paired or
 * a Solo Smart pen is among the Fensalor devices, and battery optimisation is on. The warning
 * names the app for the Cro or the default config, along with the device that triggered it.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.logbook.model.activity.MainActivityAction
import com.garvelin.strings.R
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.BatteryUtility
import com.garvelin.util.GKConfig

suspend fun showBatteryWarningIfNeeded(
    context: Context,
    viewModel: MainActivityViewModel
) {
    val hasDexcom = BlePairingUtility.isDexcomTransmitterPaired(context)
    // Looks up stored data for each current Fensalor device and checks whether any of them is
    // SANOFI_SOLOSMART. Devices with null data do not count.
    val hasSolo = viewModel.fensalorDeviceManager.devices.value.map {
        viewModel.penInsulinDoseRepository.getFensalorDeviceData(it)
    }.any { it?.syncDeviceType == SyncDeviceType.SANOFI_SOLOSMART }

    if (hasDexcom || hasSolo) {
        if (BatteryUtility.isBatteryOptimizationOn(context)) {
            val appName = if (GKConfig.isCro(context)) {
                context.getString(R.string.app_name_cro)
            } else {
                context.getString(R.string.app_name)
            }
            // When both devices are present, the Dexcom name is used.
            val deviceName = if (hasDexcom) {
                context.getString(R.string.dexcom_transmitter)
            } else {
                context.getString(R.string.pen_name_solo_smart)
            }
            // postValue allows this to run off the main thread. The LiveData observer receives the
            // action later, on the main thread.
            viewModel._action.postValue(MainActivityAction.ShowBatteryOptimisationWarning(appName, deviceName))
        }
    }
}
