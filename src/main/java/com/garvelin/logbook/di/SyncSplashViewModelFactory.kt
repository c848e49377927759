/*
 * Koin definition that assembles a SyncSplashViewModel from the Application plus three API
 * dependencies, each looked up by type in the resolving scope; injection parameters are ignored.
 */
package com.garvelin.logbook.di

import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel
import com.garvelin.networking.CloudConnectionsApi
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncSplashViewModelFactory : Function2<Scope, ParametersHolder, SyncSplashViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncSplashViewModel {
        // Every get() needs a matching Koin definition, and the Application must be registered,
        // otherwise resolving this view model fails.
        return SyncSplashViewModel(
            scope.androidApplication(),
            scope.get<CloudConnectionsApi>(),
            scope.get<EversenseDisconnectApi>(),
            scope.get<IGlucoseDisconnectApi>()
        )
    }
}
