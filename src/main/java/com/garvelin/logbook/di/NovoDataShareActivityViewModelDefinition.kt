/*
 * Gives Koin a factory for the NovoDataShareActivityViewModel, built from the Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.NovoDataShareActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NovoDataShareActivityViewModelDefinition : Function2<Scope, ParametersHolder, NovoDataShareActivityViewModel> {
    /**
     * Each call returns a freshly constructed instance.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = NovoDataShareActivityViewModel(scope.androidContext())
}
