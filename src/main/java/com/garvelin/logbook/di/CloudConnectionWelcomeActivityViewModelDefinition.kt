/*
 * Builds the cloud connection welcome view model for Koin, handing it the Android context held by
 * the scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.CloudConnectionWelcomeActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CloudConnectionWelcomeActivityViewModelDefinition : Function2<Scope, ParametersHolder, CloudConnectionWelcomeActivityViewModel> {
    /**
     * Any definition parameters passed in are ignored.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = CloudConnectionWelcomeActivityViewModel(scope.androidContext())
}
