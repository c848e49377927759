package com.garvelin.logbook.di

import com.garvelin.library.provider.EventProvider.GKEventMetaData
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.new
import org.koin.dsl.module

/**
 * Provides providers.
 */
internal val providerModule: Module = module {

    /**
     * This is the default content resolver as a Factory.
     */
    factory { androidContext().contentResolver }

    /**
     * This is the GK Event meta data as a Singleton.
     */
    single { new(::GKEventMetaData) }
}
