/*
 * Builds a HediaWebViewActivityViewModel for Koin from two scope lookups, the Android Application
 * and then the CloudConnectionsApi.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.hedia.HediaWebViewActivityViewModel
import com.garvelin.networking.CloudConnectionsApi
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object HediaWebViewActivityViewModelDefinition : (Scope, ParametersHolder) -> HediaWebViewActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HediaWebViewActivityViewModel {
        // Both lookups run on every call, and creation fails if either one has no definition.
        return HediaWebViewActivityViewModel(
            scope.androidApplication(),
            scope.get<CloudConnectionsApi>(),
        )
    }
}
