/*
 * Wires the SDK's singletons as a Koin module: the database and its DAO, the native engine, two
 * preference stores, and the handlers, uploader, repository and managers built from them by
 * constructor injection. Each get() resolves a dependency by type. Where several bindings share a
 * type, or the dispatcher is needed, it resolves by named qualifier. Every definition here is a
 * single, so each consumer shares one instance.
 */
package com.fensalor.di

import com.fenlevio.fensalor.jni.INativeEngine
import com.fenlevio.fensalor.network.FensalorJniUploader
import com.fenlevio.fensalor.jni.StandInNativeEngine
import com.fenlevio.fensalor.jni.HttpUploadClient
import com.fensalor.config.FensalorEngineConfigurationManager
import com.fensalor.device.FensalorDeviceManager
import com.fensalor.device.FensalorDeviceManagerProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.event.FensalorEventHandler
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extraction.FensalorExtractionHandler
import com.fensalor.network.FensalorPhoneInformation
import com.fensalor.network.FensalorPhoneInformationProvider
import com.fensalor.network.FensalorUploader
import com.fensalor.storage.DeviceDao
import com.fensalor.storage.FensalorDatabase
import com.fensalor.util.preferences.DefaultFensalorPreferences
import com.fensalor.util.preferences.EncryptedFensalorPreferences
import com.fensalor.util.preferences.FensalorPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * With createdAtStart false, each singleton is built on first resolution, so an error in a
 * definition surfaces only when something first asks for it.
 */
val fensalorModules = module(createdAtStart = false) {
    single<FensalorDatabase> { FensalorDatabase.getInstance(androidContext()) }

    // The DAO is taken from the database singleton, so every DAO user works against that same
    // database instance.
    single<DeviceDao> { get<FensalorDatabase>().deviceDao() }

    // bind lets the same engine instance resolve as INativeEngine; native-lib is not available, so its stand-in is bound.
    single { StandInNativeEngine() } bind INativeEngine::class

    // Both stores share the FensalorPreferences type, so consumers must name a qualifier. An
    // unqualified get<FensalorPreferences>() matches neither.
    single<FensalorPreferences>(named(SharedPrefsQualifier.ENCRYPTED)) {
        EncryptedFensalorPreferences(androidContext())
    }
    single<FensalorPreferences>(named(SharedPrefsQualifier.DEFAULT)) {
        DefaultFensalorPreferences(androidContext())
    }

    // The unqualified get() calls are filled by the constructor's parameter types.
    single {
        FensalorExtractionHandler(
            get(named(DispatcherQualifier.IO)),
            get(),
            get()
        )
    }

    // The bind makes this instance also resolve as FensalorPhoneInformationProvider, which is how
    // FensalorUploader receives it.
    single {
        FensalorPhoneInformation(
            androidContext(),
            get(named(SharedPrefsQualifier.ENCRYPTED))
        )
    } bind FensalorPhoneInformationProvider::class

    single { FensalorEngineConfigurationManager() }

    // Definition order does not matter here: FensalorJniUploader is declared below but resolved
    // lazily. It supplies the CA cert path, which is read once when this singleton is built;
    // native-lib is not available, so its upload stand-in uploads.
    single {
        val jniUploader = get<FensalorJniUploader>()
        FensalorUploader(
            get<FensalorPhoneInformationProvider>(),
            get<FensalorEngineConfigurationManager>(),
            HttpUploadClient(),
            jniUploader.getCaCertPath(androidContext()),
            get(named(DispatcherQualifier.IO))
        )
    }

    single { FensalorJniUploader() }

    single { FensalorDeviceRepository(get(), get(named(DispatcherQualifier.IO))) }

    single {
        FensalorEventHandler(
            androidContext(),
            get(named(DispatcherQualifier.IO)),
            get()
        )
    } bind FensalorEventHandlerProtocol::class

    // The three unqualified get() calls resolve from the constructor's parameter types.
    single {
        FensalorDeviceManager(
            get(),
            get(),
            get(),
            get(named(DispatcherQualifier.IO))
        )
    } bind FensalorDeviceManagerProtocol::class
}
