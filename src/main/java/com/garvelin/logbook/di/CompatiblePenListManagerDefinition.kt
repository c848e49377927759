/*
 * Returns the CompatiblePenListManagerImpl object itself rather than constructing one, so each
 * call yields that same single instance.
 */
package com.garvelin.logbook.di

import com.garvelin.localpersistence.CompatiblePenListManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val CompatiblePenListManagerDefinition: Scope.(ParametersHolder) -> CompatiblePenListManagerImpl = {
    CompatiblePenListManagerImpl
}
