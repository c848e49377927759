package com.garvelin.logbook.di

import com.garvelin.logbook.utility.AssetsUtil
import flavor.FactoryRegistry
import org.koin.core.definition.Definition

/**
 * Defines the [AssetsUtil] instance.
 */
internal val AssetsUtilDefinition: Definition<AssetsUtil> = {
    FactoryRegistry.get(AssetsUtil::class.java)
}
