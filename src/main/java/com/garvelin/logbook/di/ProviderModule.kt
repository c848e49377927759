package com.garvelin.logbook.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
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
     * This is the GK Event meta data as a Singleton: the one the event provider made.
     */
    single(definition = GkEventMetaDataDefinition)
}
