/*
 * Builds a CloudConnectionsTask from the unqualified Retrofit and the Context in the Koin scope,
 * typed as CloudConnectionsApi. The parameters go unused.
 */
package com.garvelin.logbook.di

import android.content.Context
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.networking.CloudConnectionsTask
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal val CloudConnectionsApiDefinition: Scope.(ParametersHolder) -> CloudConnectionsApi = {
    CloudConnectionsTask(get<Retrofit>(), get<Context>())
}
