/*
 * Koin definition that builds a CloudConnectionErrorActivityViewModel from the resolving scope's
 * Android context and ignores any injection parameters.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.CloudConnectionErrorActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloudConnectionErrorActivityViewModelFactory :
    Function2<Scope, ParametersHolder, CloudConnectionErrorActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CloudConnectionErrorActivityViewModel {
        // androidContext() needs Koin to have been started with an Android context, otherwise
        // resolution fails here.
        return CloudConnectionErrorActivityViewModel(
            scope.androidContext()
        )
    }
}
