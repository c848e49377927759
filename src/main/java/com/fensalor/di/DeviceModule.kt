/*
 * Registers device-layer objects in a Koin module. A factory builds a new FensalorBaseDevice for
 * each request from the caller's config and coroutine context plus the extraction handler, event
 * handler and repository resolved from the container. A single connection handler gets the main
 * and IO dispatchers and a lambda. That lambda turns a connection type and config into a
 * FensalorDeviceProtocol by resolving the definition named for Bluetooth, USB or NFC. It passes
 * the device object for that connection type as a parameter.
 */
package com.fensalor.di

import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.ConnectDeviceType
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionHandler
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extraction.FensalorExtractionHandler
import kotlin.coroutines.CoroutineContext
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.ext.getFullName

val deviceModule = module {
    // A new device per request; the caller must pass both a FensalorDeviceConfig and a
    // CoroutineContext, or resolution fails with DefinitionParameterException.
    factory<FensalorBaseDevice> { parameters ->
        val config = parameters.getOrNull<FensalorDeviceConfig>() ?: throw DefinitionParameterException("No value found for type '${FensalorDeviceConfig::class.getFullName()}'")
        val coroutineContext = parameters.getOrNull<CoroutineContext>() ?: throw DefinitionParameterException("No value found for type '${CoroutineContext::class.getFullName()}'")
        val extractionHandler = get<FensalorExtractionHandler>()
        val fensalorEventHandler = get<FensalorEventHandlerProtocol>()
        val fensalorDeviceRepository = get<FensalorDeviceRepository>()
        FensalorBaseDevice(config, coroutineContext, extractionHandler, fensalorEventHandler, fensalorDeviceRepository)
    }
    // One handler for the whole container, also resolvable as FensalorDeviceConnectionProtocol
    // through the bind below.
    single<FensalorDeviceConnectionHandler> {
        // Dispatchers are passed main first, then IO.
        FensalorDeviceConnectionHandler(
            get(named(DispatcherQualifier.Main)),
            get(named(DispatcherQualifier.IO))
        ) { deviceType, fensalorDeviceConfig ->
            when (deviceType) {
                is ConnectDeviceType.Bluetooth -> get<FensalorDeviceProtocol>(named(FensalorDeviceProtocolQualifier.BLUETOOTH)) {
                    // The Bluetooth branch passes the device before the config, while the USB and
                    // NFC branches pass the config first.
                    parametersOf(deviceType.bluetoothDevice, fensalorDeviceConfig)
                }

                is ConnectDeviceType.Usb -> get<FensalorDeviceProtocol>(named(FensalorDeviceProtocolQualifier.USB)) {
                    parametersOf(fensalorDeviceConfig, deviceType.usbDevice)
                }

                is ConnectDeviceType.Nfc -> get<FensalorDeviceProtocol>(named(FensalorDeviceProtocolQualifier.NFC)) {
                    parametersOf(fensalorDeviceConfig, deviceType.tag)
                }
            }
        }
    } bind (FensalorDeviceConnectionProtocol::class)
}
