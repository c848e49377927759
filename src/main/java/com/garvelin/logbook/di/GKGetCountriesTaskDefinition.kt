/*
 * Builds a GKGetCountriesTask from Koin's Android context, which must be set at Koin start-up. The
 * parameters holder is ignored.
 */
package com.garvelin.logbook.di

import com.garvelin.library.servertasks.GKGetCountriesTask
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val GKGetCountriesTaskDefinition: Scope.(ParametersHolder) -> GKGetCountriesTask = {
    GKGetCountriesTask(androidContext())
}
