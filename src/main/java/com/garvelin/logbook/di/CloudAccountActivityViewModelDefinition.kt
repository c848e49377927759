/*
 * Gives Koin a factory that builds the cloud account screen's view model from the application's
 * Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.CloudAccountActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloudAccountActivityViewModelDefinition : Function2<Scope, ParametersHolder, CloudAccountActivityViewModel> {
    /**
     * Definition parameters are never read.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = CloudAccountActivityViewModel(scope.androidContext())
}
