/*
 * Registers with Koin the USB pieces the engine resolves. The platform UsbManager, one flow of
 * permission results and the handler are singles. A factory builds a new FensalorUsbDevice on
 * every resolution, wrapping a FensalorBaseDevice made from the config passed in. That base device
 * shares the factory's IO dispatcher.
 */
package com.fensalor.di

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.extensions.UsbPermissionResult
import com.fensalor.extensions.usbPermission
import com.fensalor.usb.FensalorUsbDevice
import com.fensalor.usb.UsbDeviceHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The USB side of the engine: the platform service, the permission results, the handler and a
 * factory of devices (called with the config, then the UsbDevice).
 */
val usbModule = module {
    // requireNotNull makes resolution fail at once if the platform returns no USB service.
    single<UsbManager> { requireNotNull(ContextCompat.getSystemService(androidContext(), UsbManager::class.java)) }

    // Registered as a single, so every consumer that asks for permission results receives the same
    // Flow instance.
    single<Flow<UsbPermissionResult>> { androidContext().usbPermission() }

    single {
        // This handler reads the default preferences, unlike the Bluetooth handler, which gets the
        // encrypted ones.
        UsbDeviceHandler(
            get(named(DispatcherQualifier.IO)),
            androidContext(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(named(SharedPrefsQualifier.DEFAULT)),
            get()
        )
    }

    factory<FensalorDeviceProtocol>(named(FensalorDeviceProtocolQualifier.USB)) { args ->
        val ioDispatcher = get<CoroutineContext>(named(DispatcherQualifier.IO))
        val baseDevice = get<FensalorBaseDevice> { parametersOf(args.get<FensalorDeviceConfig>(), ioDispatcher) }
        // Arguments are positional. The main dispatcher comes before the IO dispatcher here, the
        // reverse of the handler above, so the order must follow the FensalorUsbDevice
        // constructor.
        FensalorUsbDevice(
            get(),
            get(),
            baseDevice,
            args.get<UsbDevice>(),
            get(),
            get(),
            get(named(DispatcherQualifier.Main)),
            ioDispatcher
        )
    }
}
