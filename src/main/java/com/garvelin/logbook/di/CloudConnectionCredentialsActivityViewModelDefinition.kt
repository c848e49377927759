/*
 * Gives Koin a factory that builds the cloud connection credentials view model from the Android
 * context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.CloudConnectionCredentialsActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloudConnectionCredentialsActivityViewModelDefinition : Function2<Scope, ParametersHolder, CloudConnectionCredentialsActivityViewModel> {
    /**
     * Fails unless an Android context was registered when Koin started.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = CloudConnectionCredentialsActivityViewModel(scope.androidContext())
}
