/*
 * Registers four utilities as Koin singletons, each built once on first lookup and then shared.
 */
package com.garvelin.logbook.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides utilities.
 */
internal val utilModule: Module = module {

    // Obtained from FactoryRegistry rather than constructed directly.
    single(definition = AssetsUtilDefinition)

    single(definition = NavigationUtilDefinition)

    single(definition = DiagnosticsUtilDefinition)

    single(definition = GarvelinActivityLifecycleObserverDefinition)
}
