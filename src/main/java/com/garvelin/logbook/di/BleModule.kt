/*
 * Registers single instances of the Bluetooth adapter wrapper and the paired-device storage, both
 * built on the Android application context.
 */
package com.garvelin.logbook.di

import android.bluetooth.BluetoothManager
import android.content.Context
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.glookoble.util.BluetoothAdapterImpl
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the Bluetooth adapter (absent on a phone without Bluetooth) and the paired-device
 * storage.
 */
val bleModule: Module = module {
    single<BluetoothAdapterInterface> {
        // The nullable cast passes a missing Bluetooth service on as a null adapter instead of
        // failing here.
        val manager = androidContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        BluetoothAdapterImpl(manager?.adapter)
    }
    single { GarvelinBleDeviceStorage(androidContext()) }
}
