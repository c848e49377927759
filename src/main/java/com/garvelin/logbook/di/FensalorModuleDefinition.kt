package com.garvelin.logbook.di

import com.garvelin.devicesync.fensalor.FensalorDeviceMigration
import com.garvelin.devicesync.fensalor.FensalorDeviceMigrationManager
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.glookoble.FensalorDeviceManager
import com.garvelin.library.viewmodel.FensalorServerSyncRepository
import com.garvelin.library.viewmodel.FensalorServerSyncRepositoryImpl
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin module body to be applied inside a module block; it registers the three Fensalor
 * singletons.
 */
val FensalorModuleDefinition: Module.() -> Unit = {
    single<FensalorDeviceManager> {
        FensalorDeviceManagerDefinition.invoke(this, it)
    } bind DeviceManagerProtocol::class
    single<FensalorDeviceMigrationManager> { FensalorDeviceMigrationManagerDefinition.invoke(this, it)} bind
      FensalorDeviceMigration::class
    single<FensalorServerSyncRepositoryImpl> {
        FensalorServerSyncRepositoryDefinition.invoke(
            this,
            it
        )
    } bind FensalorServerSyncRepository::class
}

/** The Fensalor singletons, as the module MyApplication starts Koin with. */
val fensalorModule: Module = module(moduleDeclaration = FensalorModuleDefinition)
