/*
 * Koin definition that builds a SyncSplashActivityViewModel from the Android Application, not a
 * plain context; injection parameters are ignored.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncSplashActivityViewModelFactory : Function2<Scope, ParametersHolder, SyncSplashActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncSplashActivityViewModel {
        // androidApplication() requires the context registered with Koin to be an Application
        // instance.
        return SyncSplashActivityViewModel(
            scope.androidApplication()
        )
    }
}
