/*
 * Gives Koin a factory for the food confirmation view model, constructed with the Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.ConfirmFoodActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConfirmFoodActivityViewModelDefinition : Function2<Scope, ParametersHolder, ConfirmFoodActivityViewModel> {
    /**
     * Each call constructs a new view model.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = ConfirmFoodActivityViewModel(scope.androidContext())
}
