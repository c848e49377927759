/*
 * Builds the connect apps view model for Koin, passing the Android context taken from the scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.ConnectAppsActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConnectAppsActivityViewModelDefinition : Function2<Scope, ParametersHolder, ConnectAppsActivityViewModel> {
    /**
     * Fails if Koin was started without an Android context.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = ConnectAppsActivityViewModel(scope.androidContext())
}
