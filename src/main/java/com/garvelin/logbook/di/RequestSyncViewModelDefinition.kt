/*
 * Koin factory for RequestSyncViewModel that takes no dependencies and returns a new instance on
 * each call, ignoring both scope and parameters.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.RequestSyncViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RequestSyncViewModelDefinition : (Scope, ParametersHolder) -> RequestSyncViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RequestSyncViewModel {
        return RequestSyncViewModel()
    }
}
