package com.garvelin.logbook.di

import com.garvelin.logbook.utility.GarvelinActivityLifecycleObserver
import com.garvelin.logbook.utility.GarvelinActivityLifecycleObserverImpl
import org.koin.core.definition.Definition

/**
 * Defines the [GarvelinActivityLifecycleObserver] instance.
 */
internal val GarvelinActivityLifecycleObserverDefinition: Definition<GarvelinActivityLifecycleObserver> = { GarvelinActivityLifecycleObserverImpl() }
