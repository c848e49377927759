/*
 * Builds an AppConfigTask from the Context resolved in the Koin scope and exposes it as
 * AppConfigApi. Any passed parameters are ignored.
 */
package com.garvelin.logbook.di

import android.content.Context
import com.garvelin.library.servertasks.v3.AppConfigApi
import com.garvelin.library.servertasks.v3.AppConfigTask
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val AppConfigApiDefinition: Scope.(ParametersHolder) -> AppConfigApi = {
    AppConfigTask(get<Context>())
}
