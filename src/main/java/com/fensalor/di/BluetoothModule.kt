/*
 * Registers with Koin the Bluetooth pieces the engine resolves. The platform manager and adapter,
 * a hot flow of the Bluetooth feature state, the scanner and the device handler are each single
 * instances. Devices come from a factory that builds a new FensalorBluetoothDevice on every
 * resolution. That device wraps a FensalorBaseDevice built from the config it is given.
 * Dispatchers and shared preferences are chosen by qualifier, so each one must be registered under
 * that name in the Koin graph.
 */
package com.fensalor.di

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.core.content.ContextCompat
import com.fensalor.ble.BluetoothDeviceHandler
import com.fensalor.ble.FensalorBluetoothDevice
import com.fensalor.ble.FensalorBluetoothScanner
import com.fensalor.ble.FensalorBluetoothScannerProtocol
import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.extensions.BluetoothFeature
import com.fensalor.extensions.bluetoothAvailable
import com.fensalor.extensions.bluetoothEnableFeature
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The Bluetooth side of the engine: the platform services, the Bluetooth state, the scanner, the
 * handler and a factory of devices (called with the BluetoothDevice, then the config).
 */
val bluetoothModule = module {
    // requireNotNull makes the first resolution fail with IllegalArgumentException when the
    // platform returns no Bluetooth service, instead of handing out null.
    single<BluetoothManager> {
        requireNotNull(ContextCompat.getSystemService(androidContext(), BluetoothManager::class.java))
    }
    // Resolved through the single manager above and then cached as a single for the lifetime of
    // the Koin graph.
    single<BluetoothAdapter> { get<BluetoothManager>().adapter }

    // stateIn turns the availability flow into a StateFlow that starts collecting at once on an IO
    // scope. Until its first emission it holds the current enable feature. The scope is not
    // cancelled here, so collection lasts as long as the single.
    single<StateFlow<BluetoothFeature>> {
        val context = androidContext()
        context.bluetoothAvailable().stateIn(
            CoroutineScope(SupervisorJob() + get<CoroutineContext>(named(DispatcherQualifier.IO))),
            SharingStarted.Eagerly,
            context.bluetoothEnableFeature()
        )
    }

    // The bind also registers this instance under FensalorBluetoothScannerProtocol, so both
    // lookups return the same scanner.
    single {
        // Arguments are positional: the four dispatchers must stay in this order (main immediate,
        // IO, default, main) to match the constructor. The unqualified get() calls resolve by
        // parameter type.
        FensalorBluetoothScanner(
            get(named(DispatcherQualifier.MainImmediate)),
            get(named(DispatcherQualifier.IO)),
            get(named(DispatcherQualifier.Default)),
            get(named(DispatcherQualifier.Main)),
            androidContext(),
            get(),
            get(named(SharedPrefsQualifier.ENCRYPTED)),
            get(),
            get()
        )
    } bind FensalorBluetoothScannerProtocol::class

    single {
        // This handler gets the encrypted preferences, while the USB handler is given the default
        // ones.
        BluetoothDeviceHandler(
            get(named(DispatcherQualifier.Main)),
            get(named(DispatcherQualifier.IO)),
            androidContext(),
            get(),
            get(named(SharedPrefsQualifier.ENCRYPTED)),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    factory<FensalorDeviceProtocol>(named(FensalorDeviceProtocolQualifier.BLUETOOTH)) { args ->
        val ioDispatcher = get<CoroutineContext>(named(DispatcherQualifier.IO))
        // The base device is resolved with the config and the same IO dispatcher that is passed to
        // FensalorBluetoothDevice, so both do their IO work on one context.
        val baseDevice = get<FensalorBaseDevice> { parametersOf(args.get<FensalorDeviceConfig>(), ioDispatcher) }
        FensalorBluetoothDevice(
            args.get<BluetoothDevice>(),
            baseDevice,
            get(),
            androidContext(),
            get(),
            ioDispatcher,
            get(named(DispatcherQualifier.Main)),
            get(),
            get()
        )
    }
}
