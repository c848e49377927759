/*
 * Gives Koin a factory function that builds a DevActivityViewModel from the CloudConnectionsApi
 * resolved in the calling scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.DevActivityViewModel
import com.garvelin.networking.CloudConnectionsApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DevActivityViewModelDefinition : (Scope, ParametersHolder) -> DevActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DevActivityViewModel {
        // CloudConnectionsApi must already be declared in the graph, or this lookup fails when the
        // view model is created.
        return DevActivityViewModel(
            scope.get<CloudConnectionsApi>(),
        )
    }
}
