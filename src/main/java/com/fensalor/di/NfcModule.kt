/*
 * Koin module that wires NFC support into the dependency graph. A factory builds one
 * FensalorNfcDevice per resolution from caller-supplied parameters (a Tag among them), and a
 * single NfcDeviceHandler is shared app-wide. Both draw the connection protocol, the event
 * handler, the extraction handler and the IO dispatcher from the graph.
 */
package com.fensalor.di

import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.tagTech
import com.fensalor.event.FensalorEventHandler
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extraction.FensalorExtractionHandler
import com.fensalor.nfc.FensalorNfcDevice
import com.fensalor.nfc.NfcDeviceHandler
import android.nfc.Tag
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.core.qualifier.named

val nfcModule = module {
    // A factory gives each tag its own device. The bind also makes it resolvable as
    // FensalorDeviceProtocol under the NFC qualifier.
    factory<FensalorNfcDevice>(named(FensalorDeviceProtocolQualifier.NFC)) { args ->
        val ioDispatcher = get<CoroutineContext>(named(DispatcherQualifier.IO))
        val mainDispatcher = get<CoroutineContext>(named(DispatcherQualifier.Main))
        // The base device is resolved anew with the caller's parameter and the IO dispatcher, so
        // each NFC device wraps its own base device.
        val baseDevice = get<FensalorBaseDevice> {
            parametersOf(args.get<Any>(), ioDispatcher)
        }
        val tag = args.get<Tag>()
        // If tagTech() returns null, the non-null assertion in the constructor call throws, so
        // resolution fails for that tag.
        val tagTech = tag.tagTech()
        val disconnectProtocol = get<FensalorDeviceConnectionProtocol>()
        // This requests the concrete FensalorEventHandler type, so that type itself must be
        // declared.
        val eventProtocol = get<FensalorEventHandler>()
        val extractionHandler = get<FensalorExtractionHandler>()
        FensalorNfcDevice(
            disconnectProtocol,
            baseDevice,
            eventProtocol,
            extractionHandler,
            ioDispatcher,
            mainDispatcher,
            tagTech!!,
            tag
        )
    } bind FensalorDeviceProtocol::class
    // Unlike the device factory, this asks for the event handler by its protocol type and also
    // takes the device repository.
    single<NfcDeviceHandler> {
        val ioDispatcher = get<CoroutineContext>(named(DispatcherQualifier.IO))
        val disconnectProtocol = get<FensalorDeviceConnectionProtocol>()
        val deviceRepository = get<FensalorDeviceRepository>()
        val eventProtocol = get<FensalorEventHandlerProtocol>()
        val extractionHandler = get<FensalorExtractionHandler>()
        NfcDeviceHandler(disconnectProtocol, deviceRepository, eventProtocol, extractionHandler, ioDispatcher)
    }
}
