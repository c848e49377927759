/*
 * Builds an IGlucoseDisconnectTask from the Context in the Koin scope and exposes it as
 * IGlucoseDisconnectApi. The parameters are not read.
 */
package com.garvelin.logbook.di

import android.content.Context
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectTask
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val IGlucoseDisconnectApiDefinition: Scope.(ParametersHolder) -> IGlucoseDisconnectApi = {
    IGlucoseDisconnectTask(get<Context>())
}
