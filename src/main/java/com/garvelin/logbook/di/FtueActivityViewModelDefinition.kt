/*
 * Builds the Ftue view model for Koin from the Android context registered with the container.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FtueActivityViewModelDefinition : Function2<Scope, ParametersHolder, FtueActivityViewModel> {
    /**
     * Parameters passed at lookup are ignored.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = FtueActivityViewModel(scope.androidContext())
}
