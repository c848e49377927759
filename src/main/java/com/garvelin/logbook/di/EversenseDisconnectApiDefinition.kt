/*
 * Builds an EversenseDisconnectTask from the Koin scope's Context and exposes it through the
 * EversenseDisconnectApi type. The parameters holder is never read.
 */
package com.garvelin.logbook.di

import android.content.Context
import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.EversenseDisconnectTask
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val EversenseDisconnectApiDefinition: Scope.(ParametersHolder) -> EversenseDisconnectApi = {
    EversenseDisconnectTask(get<Context>())
}
